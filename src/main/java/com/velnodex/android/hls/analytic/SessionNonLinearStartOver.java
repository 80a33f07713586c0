package com.velnodex.android.hls.analytic;

import android.text.TextUtils;
import android.util.Log;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.xml.VmapPayload;
import com.velnodex.android.xml.VmapPoller;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.net.HttpUtils;
import com.velnodex.util.net.YoHttpRequest;
import com.velnodex.util.net.YoHttpResponse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Start-over variant that opens a CSM session on an edge node and keeps the break list current by
 * polling VMAP analytics.
 */
public class SessionNonLinearStartOver extends SessionNonLinear
{

	/**
	 * No initialiser here. It is assigned by initialiseSession during the superclass constructor,
	 * and an initialiser would reset it afterwards.
	 */
	private String mAnalyticsUrl;
	private VmapPoller mVmapPoller;

	/**
	 * Creates an instance of SessionNonLinearStartOver
	 *
	 * The instance created is built asynchronously and the callback is invoked when it is ready for use.
	 * 
	 * @param callback
	 *            Specifies the completion callback handler to receive the event.
	 * @param properties
	 *            Supplies the configuration arguments for the created SessionNonLinear instance
	 */
	public static void create(final EventListener<Session> callback, final SessionNonLinearProperties properties)
	{

		EXECUTOR.submit(new Runnable() {
			public void run() {

				final SessionNonLinearStartOver session = new SessionNonLinearStartOver(properties);
				
				callback.handle(new Event<Session>(session));
				
				// Started after the callback, so the caller holds the session before any timeline
				// update arrives.
				session.initialisePoller();
			}
		});

	}

	private void initialisePoller()
	{
		// Polling happens only after both base and session initialisation succeeded. Either
		// failure leaves mAnalyticsUrl null.
		if (mAnalyticsUrl == null || getState() != Session.State.INITIALISED) {
			return;
		}
		// Create the poller
		mVmapPoller = new VmapPoller(mAnalyticsUrl);
		mVmapPoller.addListener(new EventListener<VmapPayload>() {
			@Override
			public void handle(Event<VmapPayload> event)
			{
				onSessionStateChanged(event.getPayload());
			}
		});

		// Commence the polling...
		mVmapPoller.start();
	}

	@Override
	void initialiseSession(SessionNonLinearProperties properties)
	{

		// Base initialisation must fetch the VMAP and set mHostNode first. This session request
		// goes to that host.
		super.initialiseSession(properties);

		// Check that the superclass successfully initialised the session object. If not then bail...
		if (getState() == Session.State.INITIALISED)
		{

			String initUrl = "http://" + mHostNode + "/csm/session";
            YoHttpRequest request = new YoHttpRequest(initUrl, properties.getUserAgent(), properties.getConnectTimeout(), properties.getReadTimeout());
            YoHttpResponse response = HttpUtils.getAll(request);
            int status = response.getStatus();
			if (status != HttpURLConnection.HTTP_OK) {
                Log.e("YoAdManagement",  "SessionNonLinearStartOver.initialiseSession - Session request failed, url: "+ initUrl +", status: "+status);
				return;
			}

			// Pull out the session id from the response...
			String sessionId = response.getHeader("X-VELNODEX-CSM-SESSION-ID");
			if (TextUtils.isEmpty(sessionId))
			{
                Log.e("YoAdManagement",  "SessionNonLinearStartOver.initialiseSession - response did not contain SessionId header");
				return;
			}

			String edge = response.getHeader("X-VELNODEX-CSM-NODE");
			if (TextUtils.isEmpty(edge))
			{
                Log.e("YoAdManagement",  "SessionNonLinearStartOver.initialiseSession - response did not contain edge node header");
				return;
			}

			// Populate instance data...
			setHostNode(edge);

			mAnalyticsUrl = "http://" + mHostNode + "/csm/vmapanalytics;jsessionid=" + sessionId;

            Log.i("YoAdManagement", "SessionNonLinearStartOver.initialiseSession - analytics Url: "+mAnalyticsUrl);

			// Update the playerSourceUrl...
			URL url = HttpUtils.getUrl(getPlayerUrl());
			
			String qs = url.getQuery();
			String path = url.getPath();

			setPlayerUrl("http://" + mHostNode + path +";jsessionid="+sessionId+ (null != qs ? "?" + qs : ""));	
		}
		
	}

	/**
	 * Stops a running VMAP poller once playback has finished.
	 */
	@Override
	public synchronized void onPlaybackFinished()
	{
        // Repeated finish notifications are ignored.
        if (getPlaybackState() == PlaybackState.FINISHED) {
            return;
        }

        super.onPlaybackFinished();

        // Stop the poller, which onPlaybackStart restarts
        if (mVmapPoller != null && mVmapPoller.isRunning()) {
            mVmapPoller.stop();
        }
    }

    @Override
    public synchronized void onPlaybackPause()
	{
		super.onPlaybackPause();
    }

	/**
	 * Handles progression of the player back to PLAYING, restarting the VMAP poller if it is not running.
	 */
	@Override
	public synchronized void onPlaybackStart()
	{
		PlaybackState previousState = getPlaybackState();
		// Repeated start notifications are ignored, so the poller restart below only happens on a
		// real transition into playing.
		if (previousState == PlaybackState.PLAYING) {
			return;
		}

		super.onPlaybackStart();

		// Start the poller if not running
		if (mVmapPoller != null && !mVmapPoller.isRunning())
		{
			mVmapPoller.start();
		}
	}

	/**
	 * @param vmap
	 *            payload from the Vmap analytics response
	 */
	synchronized void onSessionStateChanged(VmapPayload vmap)
	{

		List<AdBreak> adbreaks = vmap.getAdBreaks();
		// Each poll replaces the duration.
		setDuration(vmap.getStreamDuration());

        Log.d("YoAdManagement",  "SessionNonLinearStartOver.onSessionStateChanged - Received: " + adbreaks.size() + " adverts, new duration: " + getDuration());
        if (!adbreaks.isEmpty()) {
            // Polled breaks are appended without replacing or de-duplicating existing entries.
            mAdBreaks.addAll(adbreaks);
        }

		for (AnalyticEventListener listener : getListeners())
		{
			listener.onTimelineUpdateReceived(vmap);
		}

	}

	/**
	 * Constructor - called from create as part of the asynchronous build process for SessionNonLinearStartOver.
	 * 
	 * @param properties
	 *            same as used in create().
	 */
	public SessionNonLinearStartOver(SessionNonLinearProperties properties)
	{
		super(properties);
	}


	/**
	 * Shuts down the Session and stops the vmap poller from making further requests.
	 */
	@Override
	public synchronized void shutdown() {
		super.shutdown();

		if (mVmapPoller != null)
		{
			// Stopped after the base shutdown. Nulling it prevents any restart from
			// onPlaybackStart.
			mVmapPoller.shutdown();
			mVmapPoller = null;
		}

      Log.d("YoAdManagement", "SessionNonLinearStartOver.shutdown - resources released");
	}
}
