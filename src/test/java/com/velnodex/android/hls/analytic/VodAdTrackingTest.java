/*
 * Drives a VOD session with playhead updates and checks the break and advert events and the
 * tracking pings with their query parameters. The vod helper, which the policy, interaction and
 * player state tests share, writes a VMAP, creates the session from its URL and attaches the given
 * EventSourceImpl as the player state source. The cases cover playing into and through the break,
 * jumping back into it, and seeking from inside the break past its end.
 */
package com.velnodex.android.hls.analytic;

import static com.velnodex.android.hls.analytic.CsmFixture.ad;
import static com.velnodex.android.hls.analytic.CsmFixture.vast;
import static com.velnodex.android.hls.analytic.CsmFixture.vmap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnodex.android.hls.analytic.SessionNonLinear.SessionNonLinearProperties;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.hls.player.PlayerState;
import com.velnodex.util.event.EventSourceImpl;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VodAdTrackingTest
{
    @Rule
    public final CsmFixture csm = new CsmFixture();

    private final EventSourceImpl<PlayerState> mPlayer = new EventSourceImpl<PlayerState>();

    /** A VOD session with a 20 s break at 10 s holding adverts A1 and B1, following the player's state. */
    static SessionNonLinear vod(CsmFixture csm, EventSourceImpl<PlayerState> player) throws Exception
    {
        // The break holds two 10 s adverts, so A1 spans 10000 to 20000 ms of the timeline and B1
        // 20000 to 30000 ms.
        csm.write("vod.vmap", vmap("{{NODE}}", "/vod/master.m3u8", "00:00:20.000",
            vast(ad("A1", "00:00:10.000", ""), ad("B1", "00:00:10.000", ""))));
        SessionNonLinear.create(csm.creation, new SessionNonLinearProperties().sourceUrl(csm.url("/vod.vmap")).csmUrlPatterns("127\\.0\\.0\\.1"));
        SessionNonLinear session = csm.session();
        session.setPlayerStateSource(player);
        return session;
    }

    private void playhead(long millis)
    {
        mPlayer.notify(new PlayerState(PlaybackState.PLAYHEAD_UPDATE, millis, false));
    }

    @Test
    public void playheadRaisesBreakAndAdvertEventsAndQuartilePings() throws Exception
    {
        vod(csm, mPlayer);

        playhead(9500);
        // 9500 is before the break at 10000, so nothing is raised.
        assertTrue(csm.events.isEmpty());
        playhead(10000);
        assertEquals(Arrays.asList("breakStart", "advertStart A1"), csm.advertEvents());
        // The ph parameter carries the playhead as hh:mm:ss.mmm, here 00:00:10.000.
        csm.awaitRequest("/t/A1/start?ph=00:00:10.000");
        assertEquals(1, csm.requests("/t/A1/impression").size());

        // 12600 is 2.6 s into the 10 s A1, past its first quartile at 2.5 s but short of the
        // midpoint at 5 s.
        playhead(12600);
        csm.awaitRequest("/t/A1/firstQuartile");
        String ping = csm.requests("/t/A1/firstQuartile").get(0);
        // cb is an 8 or 9 digit number, and asset is the URL-encoded address of A1's media file on
        // the fixture's loopback server.
        assertTrue(ping, ping.matches("/t/A1/firstQuartile\\?ph=00:00:12\\.600&cb=\\d{8,9}&asset=http%3A%2F%2F127\\.0\\.0\\.1%3A\\d+%2Fmedia%2FA1\\.mp4"));
        assertTrue(csm.requests("/t/A1/midpoint").isEmpty());

        // 20000 ends A1 and starts B1, 30000 ends B1 and the break, and 15000 goes back inside the
        // break without raising anything more.
        playhead(20000);
        playhead(30000);
        playhead(15000);
        assertEquals(Arrays.asList("breakStart", "advertStart A1", "advertEnd A1", "advertStart B1", "advertEnd B1", "breakEnd"),
            csm.advertEvents());
        csm.awaitRequest("/t/B1/start");
        assertEquals(1, csm.requests("/t/B1/impression").size());

        // Each advert's complete, due at its end, is sent once as it ends.
        csm.awaitRequest("/t/B1/complete");
        // The sleep leaves time for any second complete ping to arrive before the counts are
        // checked.
        Thread.sleep(300);
        assertEquals(1, csm.requests("/t/A1/complete").size());
        assertEquals(1, csm.requests("/t/B1/complete").size());
    }

    @Test
    public void aSeekFromABreakPastItsEndEndsTheBreak() throws Exception
    {
        vod(csm, mPlayer);

        playhead(10000);
        playhead(20000);
        // From 20000, inside B1, a jump to 60000 passes the break's end at 30000; B1 and the break
        // end just as if played through.
        playhead(60000);
        assertEquals(Arrays.asList("breakStart", "advertStart A1", "advertEnd A1", "advertStart B1", "advertEnd B1", "breakEnd"),
            csm.advertEvents());
    }
}
