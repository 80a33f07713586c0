/*
 * Checks how a live session picks its player URL, and whether analytics run, from the playlists it
 * fetches. The create helper adds a CSM URL pattern for the loopback host the fixture serves on,
 * creates the session and waits for it through the fixture. The cases cover a CSM master playlist
 * and URLs that are not CSM or whose media playlist is not. They also cover a failing primary URL
 * falling back to the secondary, a blank line before a media URI, and building the master URL from
 * a host and a stream id.
 */
package com.velnodex.android.hls.analytic;

import static com.velnodex.android.hls.analytic.CsmFixture.ad;
import static org.junit.Assert.assertEquals;

import com.velnodex.android.hls.analytic.SessionLive.SessionLiveProperties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest
{
    @Rule
    public final CsmFixture csm = new CsmFixture();

    private Session create(SessionLiveProperties properties) throws Exception
    {
        // Only URLs matching this pattern are treated as CSM; the origin.example URL below does
        // not match and gets NO_ANALYTICS.
        SessionLive.create(csm.creation, properties.csmUrlPatterns("127\\.0\\.0\\.1"));
        return csm.session();
    }

    @Test
    public void liveSessionPollsVastFromTheMediaPlaylistNode() throws Exception
    {
        Session session = create(csm.live(ad("A1", "00:00:10.000", "")));

        assertEquals(Session.State.INITIALISED, session.getState());
        // The player URL is already known while the state is INITIALISED, before any VAST; polling
        // then runs against the same session's analytics URL.
        assertEquals(csm.url("/csm/live.m3u8;jsessionid=LIVE1?yo.ac=true"), session.getPlayerUrl());
        csm.awaitEvent("vast");
        assertEquals("A1", csm.vasts.get(0).getAdverts().get(0).getVelnodexId());
        // A single request means the first VAST was fetched once before the vast event was raised.
        assertEquals(1, csm.requests("/csm/analytics;jsessionid=LIVE1").size());
    }

    @Test
    public void nonCsmUrlsPassThroughAndFailingPrimaryFallsBack() throws Exception
    {
        // A host outside the pattern is handed to the player unchanged, with no analytics.
        Session plain = create(new SessionLiveProperties().primaryUrl("http://origin.example/live.m3u8"));
        assertEquals(Session.State.NO_ANALYTICS, plain.getState());
        assertEquals("http://origin.example/live.m3u8", plain.getPlayerUrl());

        csm.write("plain.m3u8", "#EXTM3U\nhttp://origin.example/media.m3u8\n");
        // A matching host whose playlist points at a non-CSM media playlist is also passed through
        // unchanged.
        Session plainMedia = create(new SessionLiveProperties().primaryUrl(csm.url("/plain.m3u8")));
        assertEquals(Session.State.NO_ANALYTICS, plainMedia.getState());
        assertEquals(csm.url("/plain.m3u8"), plainMedia.getPlayerUrl());

        csm.write("master.m3u8", CsmFixture.MASTER);
        // missing.m3u8 is never written, so the primary request fails and the secondary master
        // yields the CSM session.
        Session fallback = create(new SessionLiveProperties().primaryUrl(csm.url("/missing.m3u8")).secondaryUrl(csm.url("/master.m3u8")));
        assertEquals(Session.State.INITIALISED, fallback.getState());
        assertEquals(csm.url("/csm/live.m3u8;jsessionid=LIVE1?yo.ac=true"), fallback.getPlayerUrl());

        // A blank line before the media playlist URI is no URI.
        csm.write("blank.m3u8", CsmFixture.MASTER.replace("#EXT-X-STREAM-INF", "\n#EXT-X-STREAM-INF"));
        Session blank = create(new SessionLiveProperties().primaryUrl(csm.url("/blank.m3u8")));
        // The blank line is skipped and the URI after the stream-info tag still gives the same
        // player URL.
        assertEquals(csm.url("/csm/live.m3u8;jsessionid=LIVE1?yo.ac=true"), blank.getPlayerUrl());
    }

    @Test
    public void legacyHostAndStreamIdGiveTheMasterUrl() throws Exception
    {
        csm.write("csm/live/7.m3u8", CsmFixture.MASTER);

        // Host and streamId 7 build the path /csm/live/7.m3u8; yo.ac=true comes first and the
        // caller's queryString a=b is joined after it with &.
        Session session = create(new SessionLiveProperties().host(csm.server.getNode()).streamId(7).queryString("a=b"));

        assertEquals(Session.State.INITIALISED, session.getState());
        assertEquals(1, csm.requests("/csm/live/7.m3u8?yo.ac=true&a=b").size());
    }
}
