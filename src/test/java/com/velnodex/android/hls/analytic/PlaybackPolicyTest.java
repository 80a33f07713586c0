/*
 * Checks that once a PolicyHandler is set, a session's playback policy answers come from it, and
 * that the handler gets the current playhead and the session's ad breaks. Refusing records each
 * question with the playhead and breaks it was given, answers no to everything and redirects seeks
 * to 42. The first test compares a VOD session's answers before and after setting the handler. The
 * second sets the handler in a live session's creation handler, so its prefetch choices govern
 * which advert resources are fetched.
 */
package com.velnodex.android.hls.analytic;

import static com.velnodex.android.hls.analytic.CsmFixture.ad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.policy.PolicyHandler;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.hls.player.PlayerState;
import com.velnodex.util.event.EventSourceImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackPolicyTest
{
    @Rule
    public final CsmFixture csm = new CsmFixture();

    /** Refuses everything, seeks to 42, and records each question with the playhead and breaks it got. */
    static class Refusing implements PolicyHandler
    {
        /**
         * Questions in call order, each as its text, "@" and the playhead; willSeekTo receives no
         * playhead, so -1 is recorded for it.
         */
        final List<String> asked = new ArrayList<String>();
        /**
         * Holds the breaks from the latest question only, since each call overwrites it.
         */
        List<AdBreak> breaks;

        private boolean ask(String question, long playhead, List<AdBreak> adBreaks)
        {
            asked.add(question + "@" + playhead);
            breaks = adBreaks;
            return false;
        }

        public boolean canChangeFullScreenMode(boolean fullScreen, long playhead, List<AdBreak> adBreaks) { return ask("fullScreen " + fullScreen, playhead, adBreaks); }
        public boolean canClickThrough(String url, long playhead, List<AdBreak> adBreaks) { return ask("clickThrough " + url, playhead, adBreaks); }
        public boolean canExpandCreative(long playhead, List<AdBreak> adBreaks) { return ask("expand", playhead, adBreaks); }
        public boolean canMute(long playhead, List<AdBreak> adBreaks) { return ask("mute", playhead, adBreaks); }
        public boolean canPause(long playhead, List<AdBreak> adBreaks) { return ask("pause", playhead, adBreaks); }
        public boolean canSeek(long playhead, List<AdBreak> adBreaks) { return ask("seek", playhead, adBreaks); }
        public boolean canStart(long playhead, List<AdBreak> adBreaks) { return ask("start", playhead, adBreaks); }
        public boolean canStop(long playhead, List<AdBreak> adBreaks) { return ask("stop", playhead, adBreaks); }
        /**
         * Whatever target is asked, the answer is 42, so a session using this handler seeks to 42.
         */
        public long willSeekTo(long seekTo, List<AdBreak> adBreaks) { ask("seekTo " + seekTo, -1, adBreaks); return 42; }
        /**
         * Static images are not prefetched and iframe resources are; the live test checks that
         * A1.html is fetched and A1.png is not.
         */
        public boolean shouldPrefetchNonLinearStaticResources() { return false; }
        public boolean shouldPrefetchIFrameResources() { return true; }
    }

    private static boolean anyAllowed(PlaybackPolicy policy)
    {
        // The non-short-circuit | makes all eight calls run in this order, even once an answer is
        // known, so the handler hears every question.
        return policy.canChangeFullScreenMode(true) | policy.canClickThrough("http://landing") | policy.canExpandCreative()
            | policy.canMute() | policy.canPause() | policy.canSeek() | policy.canStart() | policy.canStop();
    }

    @Test
    public void thePolicyHandlerAnswersWithTheSessionsBreaks() throws Exception
    {
        EventSourceImpl<PlayerState> player = new EventSourceImpl<PlayerState>();
        SessionNonLinear session = VodAdTrackingTest.vod(csm, player);
        // With & all eight run as well; with no handler every answer is yes and the seek target is
        // kept as asked.
        assertTrue(session.canChangeFullScreenMode(true) & session.canClickThrough("http://landing") & session.canExpandCreative()
            & session.canMute() & session.canPause() & session.canSeek() & session.canStart() & session.canStop());
        assertEquals(5000, session.willSeekTo(5000));

        Refusing handler = new Refusing();
        session.setPlayerPolicy(handler);
        // In content, far from the break at 10000.
        player.notify(new PlayerState(PlaybackState.PLAYHEAD_UPDATE, 3000, false));

        assertFalse(anyAllowed(session));
        // The handler's 42 replaces the requested 5000.
        assertEquals(42, session.willSeekTo(5000));
        // Every question gets the playhead 3000 from the last player update.
        assertEquals("[fullScreen true@3000, clickThrough http://landing@3000, expand@3000, mute@3000, pause@3000, "
            + "seek@3000, start@3000, stop@3000, seekTo 5000@-1]", handler.asked.toString());
        // The breaks handed to the handler equal the session's own list.
        assertEquals(session.getAdBreaks(), handler.breaks);
    }

    @Test
    public void prefetchChoicesComeFromThePolicyHandler() throws Exception
    {
        Refusing handler = new Refusing();
        SessionLive.create(event -> {
            // Set before the fixture's own handling, so the handler already governs the
            // prefetching of the first VAST's resources.
            event.getPayload().setPlayerPolicy(handler);
            csm.creation.handle(event);
        }, csm.live(ad("A1", "00:00:10.000", "")));
        SessionLive session = csm.session();

        csm.awaitRequest("/res/A1.html");
        // A1.png is checked to be absent once A1.html has been fetched, matching the handler's two
        // prefetch answers.
        assertTrue(csm.requests("/res/A1.png").isEmpty());
        assertFalse(anyAllowed(session));
        // Each question in anyAllowed passed the handler the single break built from the live
        // VAST's one advert.
        assertEquals(1, handler.breaks.size());
    }
}
