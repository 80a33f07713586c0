/*
 * Checks how SessionNonLinear reads a VOD session from a VMAP that the CsmFixture rule serves.
 * Each test writes its VMAP into the fixture before creating the session, because creation fetches
 * the source URL. A readable VMAP gives an INITIALISED session with a player URL, a duration and
 * ad breaks. Any other outcome gives NO_ANALYTICS.
 */
package com.velnodex.android.hls.analytic;

import static com.velnodex.android.hls.analytic.CsmFixture.ad;
import static com.velnodex.android.hls.analytic.CsmFixture.vast;
import static com.velnodex.android.hls.analytic.CsmFixture.vmap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnodex.android.hls.analytic.SessionNonLinear.SessionNonLinearProperties;
import com.velnodex.android.hls.analytic.advert.AdBreak;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VodSessionTest
{
    @Rule
    public final CsmFixture csm = new CsmFixture();

    private SessionNonLinear create(String sourceUrl) throws Exception
    {
        SessionNonLinear.create(csm.creation, new SessionNonLinearProperties().sourceUrl(sourceUrl).csmUrlPatterns("127\\.0\\.0\\.1"));
        return csm.session();
    }

    @Test
    public void vodSessionLoadsItsBreaksFromTheVmap() throws Exception
    {
        csm.write("vod.vmap", vmap("{{NODE}}", "/vod/master.m3u8;jsessionid=VOD1", "00:00:20.000",
            vast(ad("A1", "00:00:10.000", ""), ad("B1", "00:00:10.000", ""))));

        SessionNonLinear session = create(csm.url("/vod.vmap"));

        assertEquals(Session.State.INITIALISED, session.getState());
        assertEquals(csm.url("/vod/master.m3u8;jsessionid=VOD1"), session.getPlayerUrl());
        // 600000 is the 00:10:00.000 duration in the fixture's VMAP template, the string that the
        // second test strips out.
        assertEquals(600000, session.getDuration());
        AdBreak adBreak = session.getAdBreaks().get(0);
        assertEquals(1, session.getAdBreaks().size());
        assertEquals(10000 + "+" + 20000, adBreak.getStartMillis() + "+" + adBreak.getDuration());
        assertEquals("A1 B1", adBreak.getAdverts().get(0).getVelnodexId() + " " + adBreak.getAdverts().get(1).getVelnodexId());
        // The second advert starts where the first ends: the break start of 10000 plus A1's 10000
        // gives 20000.
        assertEquals(20000, adBreak.getAdverts().get(1).getStartMillis());
    }

    @Test
    public void nonCsmUrlFailedFetchAndBadVmapLeaveNoAnalytics() throws Exception
    {
        SessionNonLinear plain = create("http://origin.example/vod.m3u8");
        assertEquals(Session.State.NO_ANALYTICS, plain.getState());
        assertEquals("http://origin.example/vod.m3u8", plain.getPlayerUrl());

        assertEquals(Session.State.NO_ANALYTICS, create(csm.url("/missing.vmap")).getState());

        csm.write("no-duration.vmap", vmap("{{NODE}}", "/vod.m3u8", "00:00:20", vast()).replace("00:10:00.000", ""));
        assertEquals(Session.State.NO_ANALYTICS, create(csm.url("/no-duration.vmap")).getState());

        csm.write("bad-vast.vmap", vmap("{{NODE}}", "/vod.m3u8", "00:00:20", "<![CDATA[no xml]]>"));
        SessionNonLinear badVast = create(csm.url("/bad-vast.vmap"));
        assertEquals(Session.State.NO_ANALYTICS, badVast.getState());
        // The break is still listed even though its VAST failed to parse, just with no adverts.
        assertTrue(badVast.getAdBreaks().get(0).getAdverts().isEmpty());

        // A break without VAST data keeps none, and the next break keeps its own.
        String vast = vast(ad("B1", "00:00:10.000", ""));
        // The inserted break at five seconds comes first, so the written VAST belongs to the break
        // at index 1.
        csm.write("no-vast.vmap", vmap("{{NODE}}", "/vod.m3u8", "00:00:20", vast).replace("<vmap:AdBreak ",
            "<vmap:AdBreak timeOffset=\"00:00:05.000\"><velnodex:AdBreak duration=\"00:00:01\"/></vmap:AdBreak><vmap:AdBreak "));
        SessionNonLinear noVast = create(csm.url("/no-vast.vmap"));
        assertNull(noVast.getAdBreaks().get(0).getVastBytes());
        // The kept bytes match what was written, apart from {{NODE}}, which the served file has
        // replaced with the server's node.
        assertEquals(vast.replace("{{NODE}}", csm.server.getNode()), new String(noVast.getAdBreaks().get(1).getVastBytes()));
    }
}
