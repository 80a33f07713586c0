/*
 * Checks that user interactions reported through PlaybackEvents send the current advert's tracking
 * pings and raise matching events. The same nine interactions run twice on a VOD session: once
 * before any playhead, and once at 10000, the start of the break where A1 plays. Only A1's pings
 * and events are compared. Pings from the advert starting are dropped and query strings are
 * stripped first.
 */
package com.velnodex.android.hls.analytic;

import static org.junit.Assert.assertEquals;

import com.velnodex.hls.player.PlaybackState;
import com.velnodex.hls.player.PlayerState;
import com.velnodex.util.event.EventSourceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerInteractionsTest
{
    @Rule
    public final CsmFixture csm = new CsmFixture();

    private final EventSourceImpl<PlayerState> mPlayer = new EventSourceImpl<PlayerState>();

    /**
     * The order of these calls fixes the order of the expected pings and events.
     */
    private static void interact(PlaybackEvents events)
    {
        events.onFullScreenModeChange(true);
        events.onFullScreenModeChange(false);
        events.onLinearClickThrough();
        events.onNonlinearClickThrough("A1-static");
        events.onIconClickThrough(0);
        events.onIconView(0);
        events.onIconView(1);
        events.onVolumeChange(true);
        events.onVolumeChange(false);
    }

    /** The tracking pings that reached the stand-in, up to the last one, unmute. */
    private List<String> pings() throws Exception
    {
        // unmute is the last interaction, so once its event is seen the earlier ones have been
        // handled too.
        csm.awaitEvent("unmute A1");
        List<String> pings = csm.requests("/t/A1/");
        // These pings come from the advert starting, not from the interactions, so they are
        // removed.
        pings.removeIf(ping -> ping.matches("/t/A1/(impression|creativeView|start|error).*"));
        pings.replaceAll(ping -> ping.replaceFirst("\\?.*", ""));
        return pings;
    }

    @Test
    public void interactionsPingTheCurrentAdvertsTracking() throws Exception
    {
        PlaybackEvents session = VodAdTrackingTest.vod(csm, mPlayer);
        interact(session);
        mPlayer.notify(new PlayerState(PlaybackState.PLAYHEAD_UPDATE, 10000, false));
        interact(session);

        // Each click-through sends two pings to the same path, matching the paired tracking and
        // acceptInvitation events below; only one icon-view is expected, although onIconView is
        // called for indexes 0 and 1.
        assertEquals(Arrays.asList("/t/A1/fullscreen", "/t/A1/expand", "/t/A1/exitFullscreen", "/t/A1/collapse",
            "/t/A1/click", "/t/A1/click", "/t/A1/nl-click", "/t/A1/nl-click", "/t/A1/icon-click", "/t/A1/icon-view",
            "/t/A1/mute", "/t/A1/unmute"), pings());
        List<String> events = new ArrayList<String>(csm.events);
        // Events before the first fullscreen come from the break and advert starting; the first
        // pass, run before any advert, must add none, or the list would be longer.
        events = events.subList(events.indexOf("fullscreen A1"), events.size());
        assertEquals(Arrays.asList("fullscreen A1", "expand A1", "exitFullscreen A1", "collapse A1", "ClickTracking A1",
            "acceptInvitationLinear A1", "NonLinearClickTracking A1", "acceptInvitation A1", "IconClickTracking A1",
            "IconViewTracking A1", "mute A1", "unmute A1"), events);
    }
}
