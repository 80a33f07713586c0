/*
 * JUnit rule that serves test-written files over HTTP through CsmServer, hands each created
 * Session to the test and records its analytic callbacks as short strings. before() creates a
 * fresh temporary folder and server for each test, and after() shuts down every session, stops the
 * server and restores DEBUG_FLAGS. Tests write playlists and VAST with write, ad and vast, wait
 * with awaitEvent and awaitRequest, then inspect events, advertEvents and requests.
 */
package com.velnodex.android.hls.analytic;

import static org.junit.Assert.assertTrue;

import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.xml.VastPayload;
import com.velnodex.android.xml.VmapPayload;
import com.velnodex.util.event.EventListener;

import csm.CsmServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in CSM server on a folder of files that a test writes, creates sessions as an app
 * does, and records the events that a session hands to its listener.
 */
public class CsmFixture extends ExternalResource implements AnalyticEventListener
{
    /**
     * Every event name becomes one Tracking element in ad(), pinging /t/<id>/<event> with the
     * playhead, cache-busting and asset macros.
     */
    public static final String[] EVENTS = { "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile",
        "complete", "pause", "resume", "closeLinear", "fullscreen", "expand", "exitFullscreen", "collapse", "mute", "unmute" };

    /** A master playlist whose media playlist is the stand-in's, with session id LIVE1. */
    public static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhttp://{{NODE}}/csm/live/1.m3u8;jsessionid=LIVE1?yo.ac=true\n";

    /**
     * Copy-on-write lists let a test read these while listener calls append to them from other
     * threads.
     */
    public final List<String> events = new CopyOnWriteArrayList<String>();
    public final List<VastPayload> vasts = new CopyOnWriteArrayList<VastPayload>();
    /**
     * Sessions passed to creation wait here, in creation order, until session() takes them.
     */
    private final BlockingQueue<Session> mCreated = new LinkedBlockingQueue<Session>();
    private final List<Session> mSessions = new CopyOnWriteArrayList<Session>();
    /** Hands each created session to the test, listened to by this fixture, and shuts it down after the test. */
    public final EventListener<Session> creation = event -> {
        // Registers this fixture as the analytic listener before the session is queued for
        // session().
        event.getPayload().addAnalyticListener(this);
        mSessions.add(event.getPayload());
        mCreated.add(event.getPayload());
    };
    /**
     * Read when the rule is built, so after() can undo any DEBUG_FLAGS change a test makes.
     */
    private final int mDebugFlags = com.velnodex.util.Constant.DEBUG_FLAGS;
    public File folder;
    public CsmServer server;

    @Override
    protected void before() throws Throwable
    {
        // A new temporary folder per test keeps files written by one test away from the next.
        folder = Files.createTempDirectory("csm").toFile();
        server = new CsmServer(folder, 0);
    }

    @Override
    protected void after()
    {
        // Sessions are shut down before the server stops, and every session created during the
        // test is included.
        mSessions.forEach(Session::shutdown);
        server.stop();
        com.velnodex.util.Constant.DEBUG_FLAGS = mDebugFlags;
    }

    public String url(String path)
    {
        return "http://" + server.getNode() + path;
    }

    public void write(String path, String text) throws Exception
    {
        File file = new File(folder, path);
        // Creates missing parent folders so that paths like "res/B1.png" work; an existing file is
        // overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes the master playlist and a VAST of the ads, and gives live properties that reach them. */
    public SessionLive.SessionLiveProperties live(String... ads) throws Exception
    {
        write("master.m3u8", MASTER);
        write("csm/analytics", vast(ads));
        // The csmUrlPatterns regular expression matches the text 127.0.0.1.
        return new SessionLive.SessionLiveProperties().primaryUrl(url("/master.m3u8")).csmUrlPatterns("127\\.0\\.0\\.1");
    }

    @SuppressWarnings("unchecked")
    public <S extends Session> S session() throws InterruptedException
    {
        // Waits up to 15 seconds and returns null if no session was created; the cast to S is
        // unchecked, so a wrong type fails only where the result is used.
        return (S) mCreated.poll(15, TimeUnit.SECONDS);
    }

    /** Polls the condition every 20 ms for at most 15 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        // The condition is tested once more after the loop, so one that turns true right at the
        // deadline still passes.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    public void awaitEvent(String event) throws InterruptedException
    {
        await(event, () -> events.contains(event));
    }

    public void awaitRequest(String prefix) throws InterruptedException
    {
        // Uses requests(), so a prefix such as "/t/A1/error?code=502" is matched against the start
        // of each request text.
        await(prefix, () -> !requests(prefix).isEmpty());
    }

    /** The events so far, less the tracking pings. */
    public List<String> advertEvents()
    {
        List<String> found = new ArrayList<String>(events);
        // String.matches needs the whole text to match, so "advertStart A1" and "breakEnd" stay,
        // while tracking entries such as "start A1" are dropped.
        found.removeIf(event -> !event.matches("vast|timeline|break.*|advert.*"));
        return found;
    }

    /** The requests that the stand-in received, whose path starts with the prefix. */
    public List<String> requests(String prefix)
    {
        List<String> found = new ArrayList<String>();
        for (String request : server.getRequests())
        {
            // Prefix match: "/t/A1/error" also finds "/t/A1/error?code=502".
            if (request.startsWith(prefix))
                found.add(request);
        }
        return found;
    }

    /** An InLine Ad with an id of velnodex id {@code id}, whose URLs point at the stand-in. */
    public static String ad(String id, String duration, String extensions)
    {
        // t is the base of all tracking URLs for this id; for example, id A1 gives /t/A1/.
        String t = "http://{{NODE}}/t/" + id + "/";
        StringBuilder tracking = new StringBuilder();
        for (String event : EVENTS)
        {
            // &amp; is written escaped so the parsed URL holds a plain & between its query
            // parameters.
            tracking.append("<Tracking event=\"" + event + "\">" + t + event + "?ph=[CONTENTPLAYHEAD]&amp;cb=[CACHEBUSTING]&amp;asset=[ASSETURI]</Tracking>");
        }
        // The Ad id is "ext_YO_" plus the id, so it holds "_YO_". The Ad has one Linear with an
        // icon and three NonLinears (a static image at /res/<id>.png, an iframe at /res/<id>.html
        // and escaped HTML) that share one creativeView tracking. The extensions text is inserted
        // just before the closing InLine.
        return "<Ad id=\"ext_YO_" + id + "\" sequence=\"2\"><InLine><AdSystem version=\"4.1\">stand-in</AdSystem>"
            + "<AdTitle>Title " + id + "</AdTitle><Description>About " + id + "</Description><Advertiser>Maker</Advertiser>"
            + "<Pricing model=\"CPM\" currency=\"EUR\">1.50</Pricing><Survey>" + t + "survey</Survey>"
            + "<Error>" + t + "error?code=[ERRORCODE]</Error><Impression>" + t + "impression</Impression><Creatives>"
            + "<Creative id=\"" + id + "-linear\" AdID=\"ad-" + id + "\" sequence=\"1\"><Linear><Duration>" + duration + "</Duration>"
            + "<AdParameters>param=1</AdParameters><TrackingEvents>" + tracking + "</TrackingEvents>"
            + "<VideoClicks><ClickThrough>" + t + "landing</ClickThrough><ClickTracking>" + t + "click</ClickTracking>"
            + "<CustomClick>" + t + "custom</CustomClick></VideoClicks>"
            + "<MediaFiles><MediaFile type=\"video/mp4\">http://{{NODE}}/media/" + id + ".mp4</MediaFile></MediaFiles>"
            + "<Icons><Icon program=\"AdChoices\" width=\"20\" height=\"10\" xPosition=\"right\" yPosition=\"top\" offset=\"00:00:01\""
            + " duration=\"00:00:02.500\" apiFramework=\"js\"><StaticResource creativeType=\"image/png\">" + t + "icon.png</StaticResource>"
            + "<IconClicks><IconClickThrough>" + t + "icon-landing</IconClickThrough><IconClickTracking>" + t + "icon-click</IconClickTracking>"
            + "</IconClicks><IconViewTracking>" + t + "icon-view</IconViewTracking></Icon></Icons></Linear></Creative>"
            + "<Creative id=\"" + id + "-nonlinear\" AdID=\"ad-" + id + "\"><NonLinearAds>"
            + "<NonLinear id=\"" + id + "-static\" width=\"300\" height=\"50\" expandedWidth=\"600\" expandedHeight=\"100\" scalable=\"true\""
            + " maintainAspectRatio=\"true\" minSuggestedDuration=\"00:00:05\" apiFramework=\"none\">"
            + "<StaticResource creativeType=\"image/png\">http://{{NODE}}/res/" + id + ".png</StaticResource>"
            + "<NonLinearClickThrough>" + t + "nl-landing</NonLinearClickThrough><NonLinearClickTracking>" + t + "nl-click</NonLinearClickTracking></NonLinear>"
            + "<NonLinear id=\"" + id + "-iframe\"><IFrameResource>http://{{NODE}}/res/" + id + ".html</IFrameResource></NonLinear>"
            + "<NonLinear id=\"" + id + "-html\"><HTMLResource xmlEncoded=\"true\">&lt;b&gt;" + id + "&lt;/b&gt;</HTMLResource></NonLinear>"
            + "<TrackingEvents><Tracking event=\"creativeView\">" + t + "nl-view</Tracking></TrackingEvents></NonLinearAds></Creative>"
            + "</Creatives>" + extensions + "</InLine></Ad>";
    }

    public static String vast(String... ads)
    {
        // Ads are joined without separators inside a VAST 3.0 root.
        return "<VAST version=\"3.0\">" + String.join("", ads) + "</VAST>";
    }

    /** A VMAP of a 10 minute stream, its player URL at urlSuffix on the node, with one break at 10 s. */
    public static String vmap(String node, String urlSuffix, String breakDuration, String vast)
    {
        // The VAST is embedded inline in VASTAdData; the break is linear at 00:00:10.000, and its
        // length comes from breakDuration.
        return "<vmap:VMAP xmlns:vmap=\"urn:vmap\" xmlns:velnodex=\"urn:velnodex\" version=\"1.0\">"
            + "<velnodex:Stream id=\"VOD1\" duration=\"00:10:00.000\" urlDomain=\"" + node + "\" urlSuffix=\"" + urlSuffix + "\"/>"
            + "<vmap:AdBreak timeOffset=\"00:00:10.000\" breakType=\"linear\"><velnodex:AdBreak duration=\"" + breakDuration + "\"/>"
            + "<vmap:AdSource><vmap:VASTAdData>" + vast + "</vmap:VASTAdData></vmap:AdSource></vmap:AdBreak></vmap:VMAP>";
    }

    @Override
    public void onVastReceived(VastPayload payload)
    {
        vasts.add(payload);
        // Callbacks record tags: "vast", "timeline", "breakStart", "breakEnd", "advertStart <id>",
        // "advertEnd <id>", and "<eventType> <id>" for tracking pings, where id is the advert's
        // velnodex id.
        events.add("vast");
    }

    @Override
    public void onTimelineUpdateReceived(VmapPayload vmap)
    {
        events.add("timeline");
    }

    @Override
    public void onAdvertBreakStart()
    {
        events.add("breakStart");
    }

    @Override
    public void onAdvertBreakEnd()
    {
        events.add("breakEnd");
    }

    @Override
    public void onAdvertStart(Advert advert)
    {
        events.add("advertStart " + advert.getVelnodexId());
    }

    @Override
    public void onAdvertEnd(Advert advert)
    {
        events.add("advertEnd " + advert.getVelnodexId());
    }

    @Override
    public void onTrackingUrlCalled(Advert advert, String eventType, String url)
    {
        events.add(eventType + " " + advert.getVelnodexId());
    }
}
