/*
 * Checks how player states reach advert tracking and VAST polling. On a live session, pausing and
 * restarting during advert A1 send pause and resume, and FINISHED followed by PLAYING makes the
 * session poll again and receive a second VAST. Shutdown then closes the running advert. On a VOD
 * session, touched states and a stop before playback has begun send no pause or closeLinear pings.
 */
package com.velnodex.android.hls.analytic;

import static com.velnodex.android.hls.analytic.CsmFixture.ad;
import static com.velnodex.android.hls.analytic.CsmFixture.vast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnodex.hls.TimedMetadata;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.hls.player.PlayerState;
import com.velnodex.util.event.EventSourceImpl;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerStateTest
{
    @Rule
    public final CsmFixture csm = new CsmFixture();

    private final EventSourceImpl<PlayerState> mPlayer = new EventSourceImpl<PlayerState>();

    private void state(PlaybackState state)
    {
        // Playhead 0 with a false third argument, so these are ordinary, untouched states.
        mPlayer.notify(new PlayerState(state, 0, false));
    }

    @Test
    public void playerStatesPingTheAdvertAndStopAndRestartPolling() throws Exception
    {
        SessionLive.create(csm.creation, csm.live(ad("A1", "00:00:30.000", "")));
        SessionLive session = csm.session();
        session.setPlayerStateSource(mPlayer);
        csm.awaitEvent("vast");
        state(PlaybackState.PLAYING);
        // The metadata goes straight to the session rather than through a source, and starts A1.
        session.onTimedMetadata(TimedMetadata.createFromId3Tags("A1", "1:3", "S", "1.0"));

        state(PlaybackState.PAUSED);
        csm.awaitEvent("pause A1");
        session.onPlaybackStart();
        csm.awaitEvent("resume A1");

        // FINISHED stops the polling; the new VAST is written before PLAYING so that the poll
        // restarted by PLAYING returns B1.
        state(PlaybackState.FINISHED);
        csm.write("csm/analytics", vast(ad("B1", "00:00:30.000", "")));
        state(PlaybackState.PLAYING);
        CsmFixture.await("second VAST", () -> csm.vasts.size() == 2);
        assertEquals("B1", csm.vasts.get(1).getAdverts().get(0).getVelnodexId());
        // Two analytics requests in all: the first poll and the one after PLAYING.
        assertEquals(2, csm.requests("/csm/analytics").size());

        // Shutting down while A1 is still running sends its closeLinear ping and ends the advert.
        session.shutdown();
        csm.awaitRequest("/t/A1/closeLinear");
        assertTrue(csm.events.contains("advertEnd A1"));
    }

    @Test
    public void touchedStatesAndAStopBeforePlaybackSendNoPings() throws Exception
    {
        SessionNonLinear session = VodAdTrackingTest.vod(csm, mPlayer);
        // Playhead 10000 starts the break and A1.
        mPlayer.notify(new PlayerState(PlaybackState.PLAYHEAD_UPDATE, 10000, false));
        session.onPlaybackStop();
        // A touched PAUSED neither pings nor changes the state, which stays STOPPED from the stop
        // before it.
        mPlayer.notify(new PlayerState(PlaybackState.PAUSED, 10000, true));
        assertEquals(PlaybackState.STOPPED, session.getPlaybackState());
        // An untouched PAUSED sends the pause ping, and the stop after it sends closeLinear; these
        // are the only two pings of those kinds expected, pause first.
        state(PlaybackState.PAUSED);
        session.onPlaybackStop();
        // Pings run in order, so once the mute ping has arrived the others have too.
        session.onVolumeChange(true);
        csm.awaitRequest("/t/A1/mute");
        List<String> pings = csm.requests("/t/A1/");
        pings.removeIf(ping -> !ping.matches("/t/A1/(pause|closeLinear).*"));
        assertEquals(2, pings.size());
        assertTrue(pings.get(0).startsWith("/t/A1/pause"));
    }
}
