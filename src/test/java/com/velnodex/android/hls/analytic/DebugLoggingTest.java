/*
 * Checks that log output from the analytic listeners and from ID3 parsing is switched by listener
 * options and debug flags, by counting Robolectric ShadowLog lines that contain a given text. A
 * live session is created with two LogAnalyticEventListener instances, one plain and one reporting
 * raw VAST and advert details, and the test waits for the first VAST before counting. It then
 * parses timed metadata before and after adding the DEBUG_ID3TAG flag. Finally it feeds one parsed
 * VMAP straight to two listeners, with no session involved.
 */
package com.velnodex.android.hls.analytic;

import static com.velnodex.android.hls.analytic.CsmFixture.ad;
import static com.velnodex.android.hls.analytic.CsmFixture.vast;
import static com.velnodex.android.hls.analytic.CsmFixture.vmap;
import static org.junit.Assert.assertEquals;

import com.velnodex.android.hls.analytic.SessionLive.SessionLiveProperties;
import com.velnodex.android.xml.VmapParser;
import com.velnodex.hls.TimedMetadata;
import com.velnodex.util.Constant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugLoggingTest
{
    @Rule
    public final CsmFixture csm = new CsmFixture();

    private static long logged(String tag, String text)
    {
        // Counts every log line under the tag whose message contains the text anywhere, so each
        // count includes lines logged by all earlier steps of the test.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void logListenerSwitchesAndDebugFlagsGateTheLog() throws Exception
    {
        SessionLive.create(event -> {
            event.getPayload().addAnalyticListener(new LogAnalyticEventListener());
            // This listener adds raw VAST and advert details, so the "Called" line appears twice
            // (once per listener) while the raw XML and advert lines appear once.
            event.getPayload().addAnalyticListener(new LogAnalyticEventListener().reportRawVast(true).reportAdvertDetails(true));
            csm.creation.handle(event);
        }, csm.live(ad("A1", "00:00:10.000", "")).debugFlags(0).addDebugFlags(Constant.DEBUG_LIFECYCLE));
        csm.session();
        csm.awaitEvent("vast");

        assertEquals(2, logged("YoAdManagement", "onVastReceived - Called"));
        assertEquals(1, logged("YoAdManagement", "onVastReceived - <Ad id=\"ext_YO_A1\""));
        assertEquals(1, logged("YoAdManagement", "logAdvertData - Advert id: ext_YO_A1"));
        assertEquals(1, logged("YoAdManagement", "logAdvertData - Non-linear creative static resource: image/png"));
        assertEquals(1, logged("YoUtil", "PollTask.run - Poll commencing for URL: " + csm.url("/csm/analytics;jsessionid=LIVE1")));
        TimedMetadata.createFromId3Tags("A1", "1:1", "S", "1.0");
        assertEquals(0, logged("YoUtil", "AdvertMetadata"));
        // The flag is added through a fresh properties object, and the next parse still logs, so
        // the test expects debug flags to reach beyond the one instance they were set on.
        new SessionLiveProperties().addDebugFlags(Constant.DEBUG_ID3TAG);
        TimedMetadata.createFromId3Tags("A1", "1:1", "S", "1.0");
        assertEquals(1, logged("YoUtil", "AdvertMetadata"));

        byte[] bytes = vmap(csm.server.getNode(), "/vod.m3u8", "00:00:20.000", vast(ad("B1", "00:00:10.000", ""))).getBytes();
        new LogAnalyticEventListener().onTimelineUpdateReceived(VmapParser.parse(bytes));
        new LogAnalyticEventListener().reportRawVmap(true).reportAdvertDetails(true).onTimelineUpdateReceived(VmapParser.parse(bytes));
        // Both listeners log the new duration, giving 2; the stream element and break lines come
        // only from the listener with raw VMAP and details switched on.
        assertEquals(2, logged("YoAdManagement", "onTimelineUpdateReceived - new duration: 600000"));
        assertEquals(1, logged("YoAdManagement", "onTimelineUpdateReceived - <velnodex:Stream id=\"VOD1\""));
        // Start 10000 is where the fixture's VMAP places its break, and duration 20000 is the
        // break length passed to vmap above.
        assertEquals(1, logged("YoAdManagement", "onTimelineUpdateReceived - Adbreak start: 10000 duration: 20000"));
    }
}
