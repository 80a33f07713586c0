/*
 * Checks the SessionFactory local proxy. The player fetches a playlist through a URL from
 * getPlayerUrl, and the proxy resolves relative media URIs to absolute origin URLs, keeps tag
 * lines, records the stream-info attributes and creates a live session from the analytics URL tag.
 * The proxy thread runs from createWithThread until shutdown. The second test checks that a
 * factory shut down before its thread starts lets that thread end.
 */
package com.velnodex.android.hls.analytic;

import static com.velnodex.android.hls.analytic.CsmFixture.ad;
import static com.velnodex.android.hls.analytic.CsmFixture.vast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velnodex.android.hls.analytic.SessionLive.SessionLiveProperties;
import com.velnodex.util.net.HttpUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalProxyTest
{
    @Rule
    public final CsmFixture csm = new CsmFixture();

    @Test
    public void proxyServesTheMasterPlaylistAndCreatesALiveSession() throws Exception
    {
        // The properties passed below are empty, so this analytics URL tag is what makes the
        // master playlist create a session.
        csm.write("live/master.m3u8", "#EXTM3U\n#EXT-X-VELNODEX-ANALYTICS-URL:\"http://{{NODE}}/csm/analytics;jsessionid=PROXY1\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n");
        csm.write("csm/analytics", vast(ad("A1", "00:00:10.000", "")));

        csm.write("live/low/index.m3u8", "#EXTM3U\n#EXTINF:10,\nseg1.ts\n");

        SessionFactory factory = SessionFactory.createWithThread(csm.creation, new SessionLiveProperties());
        String playlist = new String(HttpUtils.getAll(factory.getPlayerUrl(csm.url("/live/master.m3u8"))));

        // The relative low/index.m3u8 is resolved against the directory of the master URL, /live/.
        assertEquals("#EXTM3U\n#EXT-X-VELNODEX-ANALYTICS-URL:\"" + csm.url("/csm/analytics;jsessionid=PROXY1") + "\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000\n" + csm.url("/live/low/index.m3u8") + "\n", playlist);
        // getMetadata returns the text after the colon of the named tag line.
        assertEquals("BANDWIDTH=800000", factory.getMetadata("#EXT-X-STREAM-INF"));
        Session session = csm.session();
        assertEquals(Session.State.INITIALISED, session.getState());
        csm.awaitEvent("vast");
        assertEquals(1, csm.requests("/csm/analytics;jsessionid=PROXY1").size());

        // The proxy goes on serving after its first request.
        assertEquals("#EXTM3U\n#EXTINF:10,\nseg1.ts\n", new String(HttpUtils.getAll(factory.getPlayerUrl(csm.url("/live/low/index.m3u8")))));
        // Stops the proxy thread that createWithThread started.
        factory.shutdown();
    }

    @Test
    public void aFactoryShutDownBeforeItsThreadRunsEndsTheThread() throws Exception
    {
        // Unlike createWithThread, create starts no thread; the test runs the factory itself as a
        // Runnable on a thread of its own.
        SessionFactory factory = SessionFactory.create(csm.creation, new SessionLiveProperties());
        factory.shutdown();
        Thread thread = new Thread(factory);
        thread.start();
        // The join gives up after 5 s, so a thread that never ends fails the assertion instead of
        // hanging the test.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
