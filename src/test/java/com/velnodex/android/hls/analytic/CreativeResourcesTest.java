/*
 * Robolectric tests of advert resource prefetching. One checks which non-linear resources a
 * session fetches and that a failed image fetch sends the advert's error ping with code 502. The
 * other checks that the prefetch threads end once their work is done.
 */
package com.velnodex.android.hls.analytic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.hls.analytic.advert.IframeResource;
import com.velnodex.android.hls.analytic.advert.StaticResource;
import com.velnodex.android.xml.VastParser;
import com.velnodex.util.event.EventSourceImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreativeResourcesTest
{
    @Rule
    public final CsmFixture csm = new CsmFixture();

    @Test
    public void staticResourcesArePrefetchedAndAFailedFetchReports502() throws Exception
    {
        // Only B1's image is written, so A1's image request finds no file.
        csm.write("res/B1.png", "image B1");
        SessionNonLinear session = VodAdTrackingTest.vod(csm, new EventSourceImpl<>());
        Advert b1 = session.getAdBreaks().get(0).getAdverts().get(1);
        StaticResource image = (StaticResource) b1.getNonLinearCreatives().get(0).getResource();

        csm.awaitRequest("/t/A1/error?code=502");
        CsmFixture.await("B1 image", () -> image.getByteData() != null);
        assertEquals("image B1", new String(image.getByteData()));
        // The failed image is requested exactly once.
        assertEquals(1, csm.requests("/res/A1.png").size());
        assertTrue(csm.requests("/res/B1.html").isEmpty());
        // B1's iframe resource stays unfetched, and no error ping is sent for B1.
        assertNull(((IframeResource) b1.getNonLinearCreatives().get(1).getResource()).getByteData());
        assertTrue(csm.requests("/t/B1/error").isEmpty());
    }

    @Test
    public void prefetchThreadsEndOnceIdle() throws Exception
    {
        int before = Thread.activeCount();
        String[] ads = new String[20];
        for (int i = 0; i < ads.length; i++)
        {
            ads[i] = CsmFixture.ad("P" + i, "00:00:10.000", "");
        }
        VastParser.parse(CsmFixture.vast(ads).getBytes(), true, false);
        // Twenty static-prefetching adverts must not leave ten or more extra threads alive.
        CsmFixture.await("prefetch threads to end", () -> Thread.activeCount() < before + 10);
    }
}
