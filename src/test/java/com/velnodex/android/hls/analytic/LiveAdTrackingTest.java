/*
 * Drives a live session with ID3 timed metadata and checks the break and advert events, tracking
 * pings and timers that follow. The live helper creates the session through the fixture and waits
 * for its first VAST. Only then does it attach an EventSourceImpl as the timed metadata source, so
 * each id3 call reaches the session through notify. The tests cover normal tags, unreadable,
 * repeated and out-of-order tags, metadata that arrives before its VAST, the watchdog timeouts
 * when tags stop, and a filler advert that ends by counting target durations.
 */
package com.velnodex.android.hls.analytic;

import static com.velnodex.android.hls.analytic.CsmFixture.ad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnodex.android.hls.analytic.SessionLive.SessionLiveProperties;
import com.velnodex.hls.TimedMetadata;
import com.velnodex.util.event.EventSourceImpl;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveAdTrackingTest
{
    @Rule
    public final CsmFixture csm = new CsmFixture();

    /**
     * The session subscribes to this source in live(); the assertions made straight after each id3
     * call rely on the advert events being raised within notify.
     */
    private final EventSourceImpl<TimedMetadata> mPlayer = new EventSourceImpl<TimedMetadata>();

    /** A live session on the given properties, following the player's timed metadata. */
    private SessionLive live(SessionLiveProperties properties) throws Exception
    {
        SessionLive.create(csm.creation, properties);
        SessionLive session = csm.session();
        // Waiting for the VAST first means the adverts are known before any metadata, so tags are
        // acted on at once rather than held, unlike in metadataBeforeItsVastIsHeldAndReplayed.
        csm.awaitEvent("vast");
        session.setTimedMetadataSource(mPlayer);
        return session;
    }

    private void id3(String ymid, String yseq, String ytyp)
    {
        mPlayer.notify(TimedMetadata.createFromId3Tags(ymid, yseq, ytyp, "1.0"));
    }

    @Test
    public void timedMetadataRaisesBreakAndAdvertEventsAndPacesPings() throws Exception
    {
        live(csm.live(ad("A1", "00:00:04.000", ""), ad("B1", "00:00:01.000", "")));

        // The clock starts at the first tag, so the sleep below places the mid tag 2.2 s after the
        // advert start, however long the awaits in between took.
        long started = System.currentTimeMillis();
        id3("A1", "1:2", "S");
        // Events up to advertStart are checked without waiting because they are raised during
        // notify; the pings go out later, hence the awaits.
        assertEquals(Arrays.asList("vast", "breakStart", "advertStart A1"), csm.advertEvents());
        csm.awaitEvent("start A1");
        assertTrue(csm.events.containsAll(Arrays.asList("impression A1", "creativeView A1")));
        csm.awaitRequest("/t/A1/impression");

        // Metadata 2.2 s into the advert makes its first quartile and midpoint due.
        Thread.sleep(Math.max(0, started + 2200 - System.currentTimeMillis()));
        id3("A1", "1:2", "M");
        csm.awaitEvent("midpoint A1");
        assertTrue(csm.events.contains("firstQuartile A1"));
        // The third quartile of the 4 s advert falls at 3 s, beyond the 2.2 s reached, so it stays
        // outstanding until the end tag.
        assertFalse(csm.events.contains("thirdQuartile A1"));

        id3("A1", "2:2", "E");
        csm.awaitEvent("complete A1");
        assertTrue(csm.events.containsAll(Arrays.asList("thirdQuartile A1", "advertEnd A1")));
        // A1 is the first of two adverts, so its end sends the remaining quartile and ends the
        // advert, but the break stays open until B1 ends.
        assertFalse(csm.events.contains("breakEnd"));

        // B1's start and end tags in turn start and end the last advert, and with it the break.
        id3("B1", "1:1", "S");
        id3("B1", "1:1", "E");
        csm.awaitEvent("breakEnd");
        assertEquals(Arrays.asList("vast", "breakStart", "advertStart A1", "advertEnd A1", "advertStart B1", "advertEnd B1", "breakEnd"),
            csm.advertEvents());
        csm.awaitRequest("/t/B1/complete");
    }

    @Test
    public void malformedDuplicateAndOutOfSequenceMetadata() throws Exception
    {
        live(csm.live(ad("A1", "00:00:01.000", ""), ad("B1", "00:00:01.000", "")));

        // A tag that can't be read reaches the session as null metadata, and is ignored.
        id3("A1", "1-1", "S");
        assertEquals(Arrays.asList("vast"), csm.advertEvents());
        // A repeated start, a mid tag and a further start for the running advert must raise
        // advertStart only once.
        id3("A1", "1:2", "S");
        id3("A1", "1:2", "S");
        id3("A1", "1:2", "M");
        id3("A1", "1:2", "S");
        assertEquals(1, csm.events.stream().filter(e -> e.equals("advertStart A1")).count());

        // Metadata of another advert, not its first, ends the running advert without its pings.
        id3("B1", "1:1", "M");
        assertTrue(csm.events.contains("advertEnd A1"));
        assertFalse(csm.events.contains("advertStart B1"));
        // The sleep gives a late complete event time to appear before the test asserts that it
        // never does.
        Thread.sleep(300);
        assertFalse(csm.events.contains("complete A1"));
    }

    @Test
    public void metadataBeforeItsVastIsHeldAndReplayed() throws Exception
    {
        // This handler runs before the fixture's own handling, so the metadata reaches the session
        // before its first VAST has arrived.
        SessionLive.create(event -> {
            ((SessionLive) event.getPayload()).onTimedMetadata(TimedMetadata.createFromId3Tags("A1", "1:1", "S", "1.0"));
            csm.creation.handle(event);
        }, csm.live(ad("A1", "00:00:01.000", "")));

        csm.session();
        csm.awaitEvent("advertStart A1");
        // The expected list puts advertStart ahead of vast: the held tag is acted on while the
        // VAST is handled, before listeners hear of the VAST.
        assertEquals(Arrays.asList("advertStart A1", "vast"), csm.advertEvents());
        csm.awaitRequest("/t/A1/impression");
    }

    @Test
    public void watchdogsEndTheAdvertAfter7sAndTheBreakAfter8s() throws Exception
    {
        // Adverts of 30 s would end naturally long after the timers fire, so only the watchdogs
        // can end them here.
        live(csm.live(ad("A1", "00:00:30.000", ""), ad("B1", "00:00:30.000", "")));

        id3("A1", "1:3", "S");
        // Both timeouts are measured from this reading, taken between two synchronous notifies and
        // so within milliseconds of the mid tag.
        long lastMetadata = System.currentTimeMillis();
        id3("A1", "1:3", "M");

        csm.awaitEvent("advertEnd A1");
        long advertEnd = System.currentTimeMillis() - lastMetadata;
        csm.awaitEvent("breakEnd");
        long breakEnd = System.currentTimeMillis() - lastMetadata;
        // The advert ends 7 s after the last tag and the break 8 s after it; each window allows 1
        // s of scheduling slack.
        assertTrue(advertEnd + " ms", advertEnd >= 7000 && advertEnd < 8000);
        assertTrue(breakEnd + " ms", breakEnd >= 8000 && breakEnd < 9000);
        // An advert ended by the watchdog sends no complete.
        assertFalse(csm.events.contains("complete A1"));
    }

    @Test
    public void anAdvertWithOnlyItsStartEndsAfter7s() throws Exception
    {
        live(csm.live(ad("A1", "00:00:40.000", ""), ad("B1", "00:00:40.000", "")));

        id3("A1", "1:3", "S");
        long start = System.currentTimeMillis();
        csm.awaitEvent("advertEnd A1");
        long advertEnd = System.currentTimeMillis() - start;
        // The lower bound is 6.9 s because the clock is read just after the start tag was handled,
        // a little later than the watchdog began.
        assertTrue(advertEnd + " ms", advertEnd >= 6900 && advertEnd < 8000);
    }

    @Test
    public void fillerEndsAfterItsCountdownOfTargetDurations() throws Exception
    {
        String filler = "<Extensions><Extension type=\"filler\"/></Extensions>";
        // A 2 s filler with targetDuration(1000) gives a countdown of two target durations.
        live(csm.live(ad("F1", "00:00:02.000", filler)).targetDuration(1000));

        id3("F1", "1:5", "S");
        id3("F1", "1:5", "E");
        assertFalse(csm.events.contains("advertEnd F1"));
        // The first end tag leaves the filler running; this second one ends it and, since it is
        // the only advert, the break too.
        id3("F1", "2:5", "E");
        assertEquals(Arrays.asList("vast", "breakStart", "advertStart F1", "advertEnd F1", "breakEnd"), csm.advertEvents());
    }
}
