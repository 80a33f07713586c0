/*
 * Runs a VOD session end to end. It starts the server, creates a session and receives it through a
 * queue, then attaches a logging listener and a player event source. It feeds playhead updates,
 * shuts the session down and prints every request the server recorded.
 */
package com.velnodex.example;

import com.velnodex.android.hls.analytic.LogAnalyticEventListener;
import com.velnodex.android.hls.analytic.Session;
import com.velnodex.android.hls.analytic.SessionNonLinear;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.hls.player.PlayerState;
import com.velnodex.util.event.EventSourceImpl;

import csm.CsmServer;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * What an app does with a VOD session, run on the stand-in CSM server: the folder of stand-in files
 * is stubs/sample, or the one that -Dcsm.folder names.
 */
@RunWith(RobolectricTestRunner.class)
public class VodExample
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        // Port 0 lets the system pick a free port, which getNode reports.
        CsmServer server = new CsmServer(new File(System.getProperty("csm.folder", "stubs/sample")), 0);

        BlockingQueue<Session> created = new ArrayBlockingQueue<Session>(1);
        SessionNonLinear.create(event -> created.add(event.getPayload()),
            new SessionNonLinear.SessionNonLinearProperties()
                .sourceUrl("http://" + server.getNode() + "/vod.vmap")
                .csmUrlPatterns("127\\.0\\.0\\.1"));
        // poll gives null if no session arrives within ten seconds.
        Session session = created.poll(10, TimeUnit.SECONDS);
        System.out.println("Session state: " + session.getState() + ", player URL: " + session.getPlayerUrl());

        session.addAnalyticListener(new LogAnalyticEventListener().reportAdvertDetails(true));
        EventSourceImpl<PlayerState> player = new EventSourceImpl<PlayerState>();
        session.setPlayerStateSource(player);
        // The playhead runs from 9000 to 30500 in 500 ms steps, 44 updates in all, about 2.2
        // seconds of real time.
        for (long playhead = 9000; playhead <= 30500; playhead += 500)
        {
            player.notify(new PlayerState(PlaybackState.PLAYHEAD_UPDATE, playhead, false));
            // A player reports its playhead as it plays; this one plays ten times as fast.
            Thread.sleep(50);
        }
        session.shutdown();

        // Waits until the pings already queued have reached the stand-in.
        int seen = -1;
        // seen starts at -1, so the first round always runs. The loop ends once the count is
        // unchanged after a 500 ms pause, or after 20 rounds, about ten seconds.
        for (int i = 0; i < 20 && seen != server.getRequests().size(); i++)
        {
            seen = server.getRequests().size();
            Thread.sleep(500);
        }
        System.out.println("Requests the stand-in received:");
        for (String request : server.getRequests())
        {
            System.out.println("  " + request);
        }
        server.stop();
    }
}
