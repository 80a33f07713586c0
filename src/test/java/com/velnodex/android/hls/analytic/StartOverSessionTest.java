/*
 * Checks start-over sessions. The session reads a VMAP from sourceUrl, opens an edge session
 * through /csm/session, builds the player URL from the stream URL and the returned session id, and
 * polls that session's VMAP analytics. The create helper writes the VMAP with the given node and
 * URL suffix, then waits for the session through the fixture. The cases cover a stream URL with
 * and without a query, and a session answer that lacks the session header.
 */
package com.velnodex.android.hls.analytic;

import static com.velnodex.android.hls.analytic.CsmFixture.ad;
import static com.velnodex.android.hls.analytic.CsmFixture.vast;
import static com.velnodex.android.hls.analytic.CsmFixture.vmap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnodex.android.hls.analytic.SessionNonLinear.SessionNonLinearProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartOverSessionTest
{
    @Rule
    public final CsmFixture csm = new CsmFixture();

    private SessionNonLinearStartOver create(String node, String urlSuffix) throws Exception
    {
        // The node goes into the VMAP's stream URL, so with "/x" appended the session request and
        // the player URL both move under /x.
        csm.write("so.vmap", vmap(node, urlSuffix, "00:00:20.000", vast(ad("A1", "00:00:20.000", ""))));
        SessionNonLinearStartOver.create(csm.creation, new SessionNonLinearProperties().sourceUrl(csm.url("/so.vmap")).csmUrlPatterns("127\\.0\\.0\\.1"));
        return csm.session();
    }

    @Test
    public void startOverOpensAnEdgeSessionAndPollsItsVmap() throws Exception
    {
        csm.write("csm/vmapanalytics", vmap("{{NODE}}", "/so/master.m3u8", "00:00:30.000", vast(ad("C1", "00:00:30.000", ""))));

        SessionNonLinearStartOver session = create("{{NODE}}", "/so/master.m3u8?yo.ac=true");

        assertEquals(Session.State.INITIALISED, session.getState());
        assertEquals(1, csm.requests("/csm/session").size());
        // The session id is inserted as a jsessionid path parameter before the query; the group
        // captures it, hex digits and hyphens, for the polling URL check.
        Matcher edge = Pattern.compile(Pattern.quote(csm.url("/so/master.m3u8;jsessionid=")) + "([-0-9a-f]+)\\?yo\\.ac=true").matcher(session.getPlayerUrl());
        assertTrue(session.getPlayerUrl(), edge.matches());
        csm.awaitEvent("timeline");
        // Polling uses the same id on the analytics path, once by the time the timeline event is
        // seen.
        assertEquals(1, csm.requests("/csm/vmapanalytics;jsessionid=" + edge.group(1)).size());
        assertEquals(2, session.getAdBreaks().size());
    }

    @Test
    public void anEdgePlayerUrlWithoutAQueryEndsWithTheSessionId() throws Exception
    {
        SessionNonLinearStartOver session = create("{{NODE}}", "/so/master.m3u8");

        String url = session.getPlayerUrl();
        // With no query in the stream URL, nothing follows the session id.
        assertTrue(url, url.matches(Pattern.quote(csm.url("/so/master.m3u8;jsessionid=")) + "[-0-9a-f]+"));
    }

    @Test
    public void aSessionAnswerWithoutTheSessionHeaderFails() throws Exception
    {
        // The session request under /x gets an empty answer, so no session id comes back.
        csm.write("x/csm/session", "");

        SessionNonLinearStartOver session = create("{{NODE}}/x", "/so/master.m3u8?yo.ac=true");

        assertEquals(1, csm.requests("/x/csm/session").size());
        // The session is still created, and its player URL is the VMAP's stream URL unchanged.
        assertEquals(csm.url("/x/so/master.m3u8?yo.ac=true"), session.getPlayerUrl());
    }
}
