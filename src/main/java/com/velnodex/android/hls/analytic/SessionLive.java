package com.velnodex.android.hls.analytic;

import android.util.Log;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.xml.VastPayload;
import com.velnodex.android.xml.VastPoller;
import com.velnodex.hls.TimedMetadata;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.event.EventSource;
import com.velnodex.util.net.HttpUtils;
import com.velnodex.util.net.YoHttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Concrete class implementation of {@link Session}. Represents a Live Session,
 * providing methods to access Live Session specific state information and event
 * notifications.
 * 
 */
@SuppressWarnings("unused")
public class SessionLive extends Session {

	/**
	 * The {@code SessionLiveProperties} contains the live asset settings required to
	 * initialise a new {@code SessionLive}.
	 */
	public static class SessionLiveProperties extends SessionProperties<SessionLiveProperties>
	{
		private String mHost;

		private String mPrimaryUrl;

		private String mQueryString;

		private String mSecondaryUrl;

		private Integer mStreamId;

		/**
		 * Used by hasFillerExpired as the amount consumed per END segment.
		 */
		private int mTargetDuration = 11000;

		/**
		 * Default constructor.
		 */
		public SessionLiveProperties()
		{
			super();
		}

		/**
		 * Copy constructor. Only the live asset settings are copied.
		 *
		 * @param properties
		 *            {@code SessionLiveProperties} to be copied.
		 */
		public SessionLiveProperties(SessionLiveProperties properties)
		{
			// The implicit super() means base-class settings are not copied here.
			mHost = properties.mHost;
			mPrimaryUrl = properties.mPrimaryUrl;
			mQueryString = properties.mQueryString;
			mSecondaryUrl = properties.mSecondaryUrl;
			mStreamId = properties.mStreamId;
			mTargetDuration = properties.mTargetDuration;
		}

		/**
		 * Returns the host domain of the streaming origin.
		 *
		 * @return The host domain, or {@code null} if not set.
		 */
		String getHost()
		{
			return mHost;
		}

		/**
		 * Primary stream origin '.m3u8' playlist URL.
		 *
		 * @return The Uniform Resource Locator of the primary VelnoDex enabled
		 *         '.m3u8' playlist, or {@code null} if not set.
		 */
		public String getPrimaryUrl()
		{
			return mPrimaryUrl;
		}

		/**
		 * URL query string.
		 *
		 * @return The query string, or {@code null} if not set.
		 */
		String getQueryString()
		{
			return mQueryString;
		}

		/**
		 * Secondary stream origin '.m3u8' playlist URL.
		 *
		 * @return The Uniform Resource Locator of the secondary VelnoDex enabled
		 *         '.m3u8' playlist, or {@code null} if not set.
		 */
		String getSecondaryUrl()
		{
			return mSecondaryUrl;
		}

		/**
		 * Stream Identifier.
		 *
		 * @return The Stream ID, or {@code null} if not set.
		 */
		Integer getStreamId()
		{
			return mStreamId;
		}

		/**
		 * Returns the configured target duration for the live asset.
		 * @return The target duration
		 * @see #targetDuration(int)
		 */
		Integer getTargetDuration()
		{
			return mTargetDuration;
		}

		/**
		 * Sets the host domain used to access the streaming origin. This is only required for
		 * legacy support.
		 *
		 * @param host
		 *            The host domain.
		 * @return A reference to the current instance of
		 *         {@code SessionLiveProperties}.
		 */
		public SessionLiveProperties host(String host)
		{
			mHost = host;

			return this;
		}

		/**
		 * Sets the primary stream origin '.m3u8' playlist URL.
		 *
		 * @param url
		 *            The Uniform Resource Locator of the primary VelnoDex
		 *            enabled '.m3u8' playlist.
		 * @return A reference to the current instance of
		 *         {@code SessionLiveProperties}.
		 */
		public SessionLiveProperties primaryUrl(String url)
		{
			mPrimaryUrl = url;

			return this;
		}

		/**
		 * Sets a query string to be appended to the asset URL.
		 *
		 * @param query
		 *            The query string.
		 * @return A reference to the current instance of
		 *         {@code SessionLiveProperties}.
		 */
		public SessionLiveProperties queryString(String query)
		{
			mQueryString = query;

			return this;
		}

		/**
		 * Sets the secondary stream origin '.m3u8' playlist URL.
		 *
		 * @param url
		 *            The Uniform Resource Locator of the secondary VelnoDex
		 *            enabled '.m3u8' playlist.
		 * @return A reference to the current instance of
		 *         {@code SessionLiveProperties}.
		 */
		public SessionLiveProperties secondaryUrl(String url)
		{
			mSecondaryUrl = url;

			return this;
		}

		/**
		 * Sets the Stream ID. This is only required for legacy support and is
		 * deprecated.
		 *
		 * @param streamId
		 *            The Stream Identifier.
		 * @return A reference to the current instance of
		 *         {@code SessionLiveProperties}.
		 */
		@Deprecated
		public SessionLiveProperties streamId(Integer streamId)
		{
			mStreamId = streamId;

			return this;
		}

		/**
		 * Sets the desired target duration on the stream. In general this value
		 * should be provided by the stream for itself. This is an override
		 * only to be used by the code that initialises the session before the
		 * stream itself is accessible.
		 * @param duration The value to be used for the target duration.
		 *
		 * @return A reference to the current instance of
		 *		{@code SessionLiveProperties}.
		 */
		public SessionLiveProperties targetDuration(int duration)
		{
			mTargetDuration = duration;
			return this;
		}
	}

	/**
	 * Regular expression used to capture the analytic URL node.
	 */
	private static Pattern mPatternNode = Pattern.compile("://(.+?)/");

	/**
	 * Regular expression used to capture the scheme prefix of a URL.
	 */
	private static Pattern mPatternScheme = Pattern.compile("(.+?)://");

	/**
	 * Regular expression used to capture the analytic URL session identifier.
	 */
	private static Pattern mPatternSession = Pattern.compile(";jsessionid=([^?]+)");

	/**
	 * Constructs a live analytic video URL.
	 *
	 * @param host
	 *            The host domain of the streaming origin.
	 * @param streamId
	 *            The unique stream identifier.
	 * @param sessionId
	 *            A valid live session identifier.
	 * @param query
	 *            An optional value to append to the video stream query string.
	 * @return The constructed analytic video Uniform Resource Locator.
	 */
	private static String getVideoUrl(String host, Integer streamId, String sessionId, String query)
	{
		String url = "http://" + host + "/csm/live/" + streamId + ".m3u8";

		url += (sessionId != null) ? ( ";jsessionid=" + sessionId ) : ( "" );

		url += "?yo.ac=true";

		url += (query != null) ? ( "&" + query ) : ( "" );

		return url;
	}

	/**
	 * Constructs a Vast Content Server URL.
	 *
	 * @param scheme
	 *            The scheme string. E.g. http or https.
	 * @param host
	 *            The host domain of the content server.
	 * @param sessionId
	 *            A valid live session identifier.
	 * @return The constructed analytic URL.
	 */
	private static String getAnalyticsUrl(String scheme, String host, String sessionId)
	{
		return scheme + host + "/csm/analytics;jsessionid=" + sessionId;
	}

	/**
	 * Initiates the creation of a new live session from the properties provided.
	 *
	 * @param result The callback to be invoked on completion, success or failure.
	 * @param properties The properties to initialise the session from.
	 */
	public static void create(final EventListener<Session> result, final SessionLiveProperties properties)
	{
		// Runs off the caller's thread. The callback fires even when initialisation failed, so
		// callers must check the session state. The poller starts only after the callback returns,
		// so listeners added in the callback see the first VAST.
		Session.EXECUTOR.submit(new Runnable()
		{
			public void run()
			{
				SessionLive session = new SessionLive(properties);

				// return to caller on success or failure
				result.handle(new Event<Session>(session));

				// Does nothing unless initialisation reached INITIALISED with an analytics URL.
				session.initialisePoller();
			}
		});
	}

	/**
	 * Time without advert metadata after which the current advert is ended
	 * on behalf of the player.
	 */
	private static final long sTimedMetadataAdvertEndWatchdogMs = Constant.ADVERT_END_DELAY_MILLIS;

	/**
	 * Time without advert metadata after which the advert break is ended
	 * on behalf of the player.
	 */
	private static final long sTimedMetadataAdvertBreakEndWatchdogMs = Constant.ADVERT_BREAK_END_DELAY_MILLIS;

	/**
	 * A watchdog timer that is used to detect when the advert break has ended
	 * (i.e. no metadata within a certain time window) so that we can generate a
	 * onBreakEnd event on behalf of the player.
	 */
	private Future<?> mAdBreakEndWatchdog;

	/**
	 * A watchdog timer that is used to detect when the advert has ended
	 * (i.e. no metadata within a certain time window) so that we can generate a
	 * onAdvertEnd event on behalf of the player.
	 */
	private Future<?> mAdvertEndWatchdog;

	/**
	 * The URL to access this analytic session, obtainable from another analytic
	 * session in order to share VAST payloads.
	 */
	private String mAnalyticsUrl;

	/**
	 * The reference timed metadata delivered from the player.
	 */
	private TimedMetadata mLastTimedMetadata;

	/**
	 * If the advert metadata is received out of order (i.e. the middle of the
	 * advert arrives before the first item has fetched the vast) we store the
	 * metadata here temporarily until the VAST arrives.
	 */
	private TimedMetadata mPendingTimedMetadata;

	/**
	 * Zero for non-filler adverts. Set from the advert duration when a filler starts.
	 */
	private int mFillerCountdown;

	/**
	 * The session will listen for third-party timed metadata events. This is
	 * the calling class method implementing the event listener.
	 */
	private EventListener<TimedMetadata> mTimedMetadataEventListener;

	/**
	 * The live session will listen for third-party timed metadata events. This
	 * is a reference to a class implementing event source.
	 */
	private EventSource<TimedMetadata> mTimedMetadataEventSource;

	/**
	 * Polls the analytics URL for VAST payloads.
	 */
	private VastPoller mVastPoller;

	private int mTargetDuration;

	/**
	 * Constructs a VelnoDex enabled {@code Session} from the initialisation
	 * parameters in {@code SessionLiveProperties}. The session shall either be
	 * initialised with all the parameters required to create an analytic session
	 * or fail.
	 *
	 * @param properties The {@code SessionLiveProperties} instance
	 * containing the session initialisation properties.
	 */
	private SessionLive(SessionLiveProperties properties)
	{
		super(properties);

		initialiseSession(properties);
	}

	/**
	 * Cancels the advert break watchdog thread if active.
	 */
	private synchronized void cancelAdvertBreakEnd()
	{
		if (null != mAdBreakEndWatchdog)
		{
			mAdBreakEndWatchdog.cancel(false);
			mAdBreakEndWatchdog = null;
		}
	}

	/**
	 * Cancels the advert watchdog thread if active.
	 */
	private synchronized void cancelAdvertEnd()
	{
		if (null != mAdvertEndWatchdog)
		{
			mAdvertEndWatchdog.cancel(false);
			mAdvertEndWatchdog = null;
		}
	}

	/**
	 * Iterates through the advert list for an instance of a particular advert designated
	 * by the velnodexId.
	 *
	 * @param velnodexId unique identifier for the advert within the advert list
	 * @return The index of the advert within the list, or -1 if not found
	 */
	@SuppressWarnings("boxing")
	private synchronized int getFirstAdvertIndex(String velnodexId)
	{
		int index = 0;
		// Relies on initialiseSession having added the break at index 0. An empty or unknown ID
		// returns -1.
		for (Advert advert : this.mAdBreaks.get(0).getAdverts())
		{
			if (advert.getVelnodexId().equals(velnodexId))
			{
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Decrement the filler countdown for the current advert. The value
	 * of the countdown is only meaningful for advert that are marked
	 * as filler opportunities. Otherwise it has the value 0.
	 * @return True if the filler period is now over; false otherwise
	 */
	private boolean hasFillerExpired()
	{
		// Each call consumes one target duration from the countdown, so it must run once per END
		// segment signal. For example, a countdown of 22000 with a target of 11000 gives false on
		// the first call (11000 left) and true on the second (0 left).
		mFillerCountdown -= mTargetDuration;
		Log.d("YoAdManagement", "SessionLive.hasFillerExpired - (" + mTargetDuration + ") countdown: " + mFillerCountdown);
		return mFillerCountdown <= 0;
	}

	/**
	 * Initialises a live session from a VelnoDex analytic URL, extracting the
	 * scheme, node and session identifier from it.
	 *
	 * @param analyticsUrl
	 *            VelnoDex analytic URL.
	 */
	private void initialiseFromAnalyticsUrl(String analyticsUrl)
	{
		mAnalyticsUrl = analyticsUrl;

		// extract values from url
		Matcher matcher = mPatternScheme.matcher(mAnalyticsUrl);
		if (true == matcher.find())
		{
			setScheme(matcher.group(1));
		}

		matcher = mPatternNode.matcher(mAnalyticsUrl);
		if (true == matcher.find())
		{
			setNode(matcher.group(1));
		}

		matcher = mPatternSession.matcher(mAnalyticsUrl);
		if (true == matcher.find())
		{
			setSessionId(matcher.group(1));
		}

		setState(State.INITIALISED);
	}

	/**
	 * Initialises a live session.
	 *
	 * @param url
	 *            The CSM live asset URL.
	 * @param properties
	 *            The properties used to initialise the session.
	 * @return True if a valid session was initialised.
	 */
	@SuppressWarnings("boxing")
	private boolean initialiseFromVideoUrl(String url, SessionLiveProperties properties)
	{
		URL u = HttpUtils.getUrl(url);
		if (u == null)
		{
			// parameter is not a valid url
			return false;
		}

		// there is no way into Velnodex without an analytic URL, do not log an error but
		// behave as if asset URL was supplied
		if (false == isCsmUrl(url))
		{
			setPlayerUrl(url);

			setState(State.NO_ANALYTICS);

			Log.d("YoAdManagement", "SessionLive.initialiseFromVideoUrl - Complete, non CSM url: " + url);

			return true;
		}

		setScheme(u.getProtocol());

		if (false == this.initialise(url, properties.getUserAgent(), properties.getConnectTimeout(), properties.getReadTimeout()))
		{
			Log.d("YoAdManagement", "SessionLive.initialiseFromVideoUrl - Failed, url: " + url);

			return false;
		}

		// getNode and getSessionId are read only after initialise succeeds.
		mAnalyticsUrl = getAnalyticsUrl(getScheme(), getNode(), getSessionId());

		setState(State.INITIALISED);

		Log.d("YoAdManagement", "SessionLive.initialiseFromVideoUrl - Successful, url: " + getPlayerUrl());

		return true;
	}

	/**
	 * Initialise the polling handler
	 */
	private void initialisePoller()
	{
		if ((null != mAnalyticsUrl) && (State.INITIALISED == getState()))
		{
			// Without a policy handler, non-linear static resources are prefetched and iframe
			// resources are not.
			boolean prefetchNls = mPolicyHandler != null ?
				mPolicyHandler.shouldPrefetchNonLinearStaticResources() : true;

			boolean prefetchIframes = mPolicyHandler != null ?
				mPolicyHandler.shouldPrefetchIFrameResources() : false;

			mVastPoller = new VastPoller(mAnalyticsUrl, prefetchNls, prefetchIframes);

			mVastPoller.addListener(new EventListener<VastPayload>()
			{
				public void handle(Event<VastPayload> event)
				{
					onSessionStateChanged(event.getPayload());
				}
			});

			mVastPoller.start();
		}
	}

	/**
	 * Initialise the session.
	 *
	 * @param properties
	 *            The properties used to initialise the session.
	 */
	@SuppressWarnings("boxing")
	private void initialiseSession(SessionLiveProperties properties)
	{
		// The session stays NO_ANALYTICS if no initialisation path succeeds.
		setState(State.NO_ANALYTICS);

		// Live sessions keep one placeholder break at index 0 that holds every live advert.
		// Lookups, removal and policy calls all rely on it existing.
		mCurrentAdBreak = new AdBreak(0L, 0);
		mAdBreaks.add(mCurrentAdBreak);

		// The filler countdown consumes the target duration on every path.
		mTargetDuration = properties.getTargetDuration();

		// constructed with analytic initialisation properties
		if (properties instanceof InitProxySessionLiveProperties)
		{
			String url = ((InitProxySessionLiveProperties) properties).getAnalyticsUrl();

			if ((null != url) && (false == url.isEmpty()))
			{
				initialiseFromAnalyticsUrl(url);
			}
			else
			{
				Log.e("YoAdManagement", "Analytics URL not found");
			}
		}
		else
		{
			String url = properties.getPrimaryUrl();

			if ((null != url) && (false == url.isEmpty()))
			{
				// The secondary URL is tried only when the primary fails. A non-CSM primary counts
				// as success, so the secondary is not tried in that case.
				if (false == initialiseFromVideoUrl(url, properties))
				{
					url = properties.getSecondaryUrl();

					if ((null != url) && (false == url.isEmpty()))
					{
						initialiseFromVideoUrl(url, properties);
					}
				}
			}
			else
			{
				String host = properties.getHost();
				Integer streamId = properties.getStreamId();

				if ((null != host) && (false == host.isEmpty()) && (null != streamId))
				{
					url = getVideoUrl(properties.getHost(), properties.getStreamId(), null, properties.getQueryString());

					initialiseFromVideoUrl(url, properties);
				}
				else
				{
					Log.e("YoAdManagement", "Failed to interpret SessionLiveProperties");
				}
			}
		}
	}

	/**
	 * Whether next timed metadata is in metadata.sequence with current.
	 *
	 * @return true if metadata is in sequence, false otherwise.
	 */
	private boolean isMetadataInSequence(TimedMetadata current, TimedMetadata next) {

		boolean inSequence = true;

		// Metadata held for replay forces out-of-sequence handling until the VAST arrives.
		if ( mPendingTimedMetadata != null )
		{
			Log.d("YoAdManagement", "SessionLive.isMetadataInSequence - Pending metatdata");
			inSequence = false;
		}
		else
		{
			if (!next.isInSequence( current ))
			{
				inSequence = false;
			}
		}

		return inSequence;
	}

	/**
	 * Clearing both the last and the pending metadata means the next advert can start only from a
	 * fresh first-in-sequence signal.
	 */
	private synchronized void onAdvertBreakEnd()
	{
		cancelAdvertBreakEnd();

		for (AnalyticEventListener listener : getListeners())
		{
			listener.onAdvertBreakEnd();
		}

		mLastTimedMetadata = null;

		// ensures we will wait for next valid impression signal
		mPendingTimedMetadata = null;

		setInAdBreak(false);
	}

	private synchronized void onAdvertBreakStart()
	{
		// Repeated starts are ignored so listeners hear onAdvertBreakStart once per break.
		if (isInAdBreak())
		{
			return;
		}

		setInAdBreak(true);

		for (AnalyticEventListener listener : getListeners())
		{
			listener.onAdvertBreakStart();
		}
	}

	// NB - THIS CAN BE CALLED EXTERNALLY AND INTERNALLY
	private synchronized void onAdvertEnd(boolean sendTrackingEvents)
	{
		cancelAdvertEnd();

		// The watchdog is cancelled even when there is no current advert.
		if (null == mCurrentAdvert)
		{
			return;
		}

		// Internal trigger of onAdvertEnd will reset the current filler countdown
		mFillerCountdown = 0;

		if (sendTrackingEvents)
		{
			// Fires pings due up to the advert's end. For example, a start of 2000 and a duration
			// of 15 give 17000.
			scheduleAllDueTrackingPings(mCurrentAdvert.getStartMillis() + mCurrentAdvert.getDuration() * 1000);
		}

		for (AnalyticEventListener listener : getListeners())
		{
			listener.onAdvertEnd(mCurrentAdvert);
		}

		// remove the finished advert from the live break
		mAdBreaks.get(0).removeAdvert(mCurrentAdvert);

		mCurrentAdvert = null;

		Log.d("YoAdManagement", "SessionLive.onAdvertEnd - adverts remaining: " + mAdBreaks.get(0).getAdverts().size());

		// check for exhaustion of adverts - in which case inform listeners that
		// advert break should also end.
		if (mAdBreaks.get(0).getAdverts().isEmpty())
		{
			onAdvertBreakEnd();
		}
	}

	private synchronized void onAdvertStart(Advert advert, long startMillis)
	{
		// Ends any previous advert without its remaining pings, then opens the break if needed.
		onAdvertEnd(false);

		onAdvertBreakStart();

		advert.setStartMillis(startMillis);

		mCurrentAdvert = advert;

		// Re-armed for the advert now current, since ending the previous advert cancelled the
		// watchdog armed on this metadata.
		scheduleAdvertEnd();

		if (advert.isFiller())
		{
			mFillerCountdown = advert.getDuration();
			Log.d("YoAdManagement", "SessionLive.onAdvertStart - filler countdown set to " + mFillerCountdown);
		}

		for (AnalyticEventListener listener : getListeners())
		{
			listener.onAdvertStart(advert);
		}

		for (String impression: advert.getImpressionUrls())
		{
			// Impressions are due at offset 0. The call that follows sends any other events also
			// due at the start.
			scheduleTrackingPing(advert, "impression", impression, 0);
		}

		scheduleAllDueTrackingPings(0L);
	}

	@Override
	public synchronized void onPlaybackBufferingEnd()
	{
		super.onPlaybackBufferingEnd();

		// Buffering that ends while paused does not resume the advert clock. onPlaybackStart does
		// that later.
		if (getPlaybackState() == (PlaybackState.PLAYING))
		{
			if (null != mCurrentAdvert)
			{
				mCurrentAdvert.ResumedAt(System.currentTimeMillis());

				scheduleAdvertEnd();
			}
		}
	}

	@Override
	public synchronized void onPlaybackBufferingStart()
	{
		super.onPlaybackBufferingStart();

		// A pause already recorded PausedAt, so buffering during a pause must not record it again.
		if (getPlaybackState() != (PlaybackState.PAUSED))
		{
			cancelAdvertEnd();
			cancelAdvertBreakEnd();

			if (null != mCurrentAdvert)
			{
				mCurrentAdvert.PausedAt(System.currentTimeMillis());
			}
		}
	}

	@Override
	public synchronized void onPlaybackFinished()
	{
		// Guarded so the poller is shut down only once.
		if (getPlaybackState() != (PlaybackState.FINISHED))
		{
			super.onPlaybackFinished();

			// stop the polling task, which onPlaybackStart restarts
			if ((null != mVastPoller) && (true == mVastPoller.isRunning()))
			{
				mVastPoller.stop();
			}
		}
	}

	@Override
	public synchronized void onPlaybackPause()
	{
		if (getPlaybackState() != (PlaybackState.PAUSED))
		{
			super.onPlaybackPause();

			cancelAdvertEnd();
			cancelAdvertBreakEnd();

			// Note: not ending the advert here, just calculating the current
			// offset.
			if ((null != mCurrentAdvert) && (!isPlaybackBuffering()))
			{
				mCurrentAdvert.PausedAt(System.currentTimeMillis());
			}
		}
	}

	@Override
	public synchronized void onPlaybackStart()
	{
		PlaybackState state = getPlaybackState();

		// Resuming from pause restarts the advert clock and re-arms the watchdogs.
		if (state == (PlaybackState.PAUSED))
		{
			if ((null != mCurrentAdvert) && (!isPlaybackBuffering()))
			{
				mCurrentAdvert.ResumedAt(System.currentTimeMillis());

				scheduleAdvertEnd();
			}
		}

		if (state != (PlaybackState.PLAYING))
		{
			super.onPlaybackStart();

			// restart the polling task
			if ((null != mVastPoller) && (false == mVastPoller.isRunning()))
			{
				mVastPoller.start();
			}
		}
	}

	@Override
	public synchronized void onPlaybackStop()
	{
		super.onPlaybackStop();

		onAdvertEnd(false);
	}

	/**
	 * Called when the session data changes, typically on detecting a session state change. The
	 * session will only change due to a successful service request.
	 */
	synchronized void onSessionStateChanged(VastPayload payload)
	{
		List<Advert> adverts = payload.getAdverts();

		Log.d("YoAdManagement", "SessionLive.onSessionStateChanged - Received: " + adverts.size() + " adverts");

		// An empty payload keeps the previously delivered adverts.
		if (adverts.isEmpty())
		{
			// LiveVast responses may contain 0 adverts
			return;
		}

		// Resolved VAST arrived on another thread
		mAdBreaks.get(0).setAdverts(adverts);

		// do we have any pending timed-metadata waiting from a modified Session state
		if (null != mPendingTimedMetadata)
		{
			Log.d("YoAdManagement", "SessionLive.onSessionStateChanged - Process pending metadata: " + mPendingTimedMetadata);

			// test for pending timed-metadata
			onTimedMetadataImpl(mPendingTimedMetadata);
			mPendingTimedMetadata = null;
		}

		for (AnalyticEventListener listener : getListeners())
		{
			listener.onVastReceived(payload);
		}
	}

	/**
	 * Called when new timed metadata is received from the player.
	 *
	 * @param metadata
	 *            The current timed metadata.
	 */
	public synchronized void onTimedMetadata(TimedMetadata metadata)
	{
		Log.d("YoAdManagement", "SessionLive.onTimedMetadata - Received metadata: " + metadata + ", timestamp: " + (null != metadata ? metadata.getTimestamp() : null));

		onTimedMetadataImpl(metadata);
	}

	private synchronized void onTimedMetadataImpl(TimedMetadata metadata)
	{
		// Metadata that arrives while buffering is discarded, not queued.
		if (isPlaybackBuffering())
		{
			Log.d("YoAdManagement", "SessionLive.onTimedMetadata - Playback buffering");

			return;
		}

		if ((null != metadata) && metadata.isAdvert())
		{
			// Every advert metadata re-arms both watchdogs, duplicates included, so the advert
			// ends 7 s and the break 8 s after the last advert metadata arrives.
			scheduleAdvertEnd();

			// Duplicates are rejected before the advert lookup so a repeated signal cannot restart
			// or end an advert twice.
			if (metadata.isDuplicate(mLastTimedMetadata))
			{
				Log.d("YoAdManagement", "SessionLive.onTimedMetadata - Duplicate metadata: " + metadata);

				// ignore repeated copies of the same metadata
				return;
			}

			String velnodexId = metadata.getMediaId();
			int index = getFirstAdvertIndex(velnodexId);
			// Until the VAST holding this ID arrives, only a first-in-sequence signal is kept for
			// replay. Later signals for the same advert are dropped, but the break is still
			// announced.
			if (index == -1)
			{
				if (metadata.isFirstInSequence())
				{
					// VAST has not arrived yet.
					Log.d("YoAdManagement", "SessionLive.onTimedMetadata - Pending metadata for advert: " + velnodexId);

					mPendingTimedMetadata = metadata;
					mLastTimedMetadata = null;
				}

				// VAST has not arrived yet but we still inform the client that there is an advert
				// break in progress.
				onAdvertBreakStart();
			}
			else
			{
				Advert advert = mAdBreaks.get(0).getAdverts().get(index);

				if (isMetadataInSequence(mLastTimedMetadata, metadata))
				{
					// General clause, all advert activity
					if (metadata.isFirstInSequence())
					{
						onAdvertStart(advert, metadata.getTimestamp());
					}
					else if (metadata.isLastInSequence())
					{
						onAdvertEnd(true);
					}
					else if ((metadata.getTypeWithinSegment() == TimedMetadata.TypeWithinSegment.END)
							&& (null != mCurrentAdvert) && mCurrentAdvert.isFiller())
					{
						// If no content has been fetched within the target duration the filler has ended
						if (hasFillerExpired())
						{
							Log.d("YoAdManagement", "SessionLive.onTimedMetadata - Filler expired, ending advert and break");
							onAdvertEnd(true);
						}
					}
					// Advert is running, not first/last or filler signal, but SCTE has arrived...
					else if (null != mCurrentAdvert)
					{
						// Reminder: current advert started when first processed in onAdvertStart,
						// using metadata.getTimestamp() to subsequently realign with SCTE35 signal,
						// that serves to 'pace' remaining tracking pings.
						long delta = Math.max(metadata.getTimestamp() - mCurrentAdvert.getStartMillis(), 0L);

						scheduleAllDueTrackingPings(delta);
					}

					mLastTimedMetadata = metadata;
				}
				else
				{
					Log.d("YoAdManagement", "SessionLive.onTimedMetadata - Metadata out of sequence");

					mPendingTimedMetadata = null;

					// Out-of-sequence metadata clears any pending replay. It starts an advert only
					// on a first-in-sequence signal, and otherwise only ends a different running
					// advert.
					if (mCurrentAdvert == null && metadata.isFirstInSequence())
					{
						// Metadata did not arrive in sequence, but is first in sequence and
						// we have no current known advert active
						onAdvertStart(advert, metadata.getTimestamp());
					}
					else if (mCurrentAdvert != null
							&& !mCurrentAdvert.getVelnodexId().equals(advert.getVelnodexId()))
					{
						// Metadata did not arrive in sequence and belongs to a different advert:
						// end the current one
						onAdvertEnd(false);
						if (metadata.isFirstInSequence())
						{
							onAdvertStart(advert, metadata.getTimestamp());
						}
					}

					mLastTimedMetadata = metadata;
				}
			}
		}
		else
		{
			Log.d("YoAdManagement", "SessionLive.onTimedMetadata - Non-advert metadata: " + metadata);
		}
	}

	@Override
	void pingUrl(Advert advert, String event, String url, String userAgent, Integer connectTimeout, Integer readTimeout)
	{
		String assetUri = advert.getLinearCreative().getAssetUri();
		try {
			// If encoding fails, the raw asset URI is substituted unchanged.
			assetUri = URLEncoder.encode(assetUri, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Random rnd = new Random();
		// Gives a cache-busting value from 10,000,000 to 109,999,999, so it has 8 or 9 digits and
		// a new one is drawn for each ping.
		String strRnd = Integer.toString(10000000 + rnd.nextInt(100000000));

		url = url.replace("[ASSETURI]", assetUri);
		url = url.replace("[CACHEBUSTING]", strRnd);
		// The content playhead macro is always filled with zero, whatever the real position.
		url = url.replace("[CONTENTPLAYHEAD]", "00:00:00");

		Log.d("YoAdManagement", "Session.pingUrl - Called, url: " + url);

		HttpUtils.getAll(new YoHttpRequest(url, userAgent, connectTimeout, readTimeout));

		for (AnalyticEventListener listener : getListeners())
		{
			listener.onTrackingUrlCalled(advert, event, url);
		}
	}

	private synchronized void scheduleAdvertBreakEnd()
	{
		cancelAdvertBreakEnd();

		// With no executor, no watchdog runs, and adverts end only on metadata or playback calls.
		if (null != mExecutor)
		{
			mAdBreakEndWatchdog = mExecutor.schedule(new MetadataWatchdog(null), sTimedMetadataAdvertBreakEndWatchdogMs, TimeUnit.MILLISECONDS);
		}
	}

	private synchronized void scheduleAdvertEnd()
	{
		cancelAdvertEnd();

		if (null != mExecutor)
		{
			// The watchdog captures the advert current at scheduling time. If there is none, it is
			// built with null and will end the whole break instead.
			mAdvertEndWatchdog = mExecutor.schedule(new MetadataWatchdog(mCurrentAdvert), sTimedMetadataAdvertEndWatchdogMs, TimeUnit.MILLISECONDS);
		}

		scheduleAdvertBreakEnd();
	}

	public void setTimedMetadataSource(EventSource<TimedMetadata> source)
	{
		mTimedMetadataEventSource = source;
		mTimedMetadataEventListener = new EventListener<TimedMetadata>()
		{
			public void handle(Event<TimedMetadata> event)
			{
				onTimedMetadata(event.getPayload());
			}
		};
		// Metadata from the source reaches onTimedMetadata, which is synchronized with the
		// watchdogs and playback callbacks.
		mTimedMetadataEventSource.addListener(mTimedMetadataEventListener);
	}

	@Override
	public synchronized void shutdown()
	{
		super.shutdown();

		if (null != mVastPoller)
		{
			mVastPoller.shutdown();
			mVastPoller = null;
		}

		// A shut down session takes no more timed metadata.
		if (null != mTimedMetadataEventSource)
		{
			mTimedMetadataEventSource.removeListener(mTimedMetadataEventListener);
		}

		Log.d("YoAdManagement", "SessionLive.shutdown - resources released");
	}

	/**
	 * Live session properties carrying an existing analytics URL.
	 */
	public static class InitProxySessionLiveProperties extends SessionLiveProperties
	{
		private final String mAnalyticsUrl;

		public InitProxySessionLiveProperties(SessionLiveProperties properties, String analyticsUrl)
		{
			super(properties);
			mAnalyticsUrl = analyticsUrl;
		}

		public String getAnalyticsUrl()
		{
			return mAnalyticsUrl;
		}
	}

	/**
	 * Ends the watched advert, or the advert break when no advert is given.
	 */
	public class MetadataWatchdog implements Runnable
	{
		private final Advert mAdvert;

		/**
		 * Creates an advert watchdog timer for the advert specified by
		 * {@code advert}.
		 *
		 * @param advert
		 *            The advert to be watched until metadata update received.
		 */
		public MetadataWatchdog(Advert advert)
		{
			mAdvert = advert;
		}

		public void run()
		{
			if (null == mAdvert)
			{
				onAdvertBreakEnd();
			}
			else
			{
				// Ends whichever advert is current when the timer fires, with no tracking pings.
				onAdvertEnd(false);
			}
		}
	}

	@Override
	public boolean canChangeFullScreenMode(boolean fullScreen)
	{
		// With no policy handler every action is allowed. The live break is always passed as index
		// 0.
		return mPolicyHandler != null ?
			mPolicyHandler.canChangeFullScreenMode(fullScreen, 0, mAdBreaks) : true;
	}

	@Override
	public boolean canClickThrough(String location)
	{
		return mPolicyHandler != null ?
				mPolicyHandler.canClickThrough(location, 0, mAdBreaks) : true;
	}

	@Override
	public boolean canExpandCreative()
	{
		return mPolicyHandler != null ?
				mPolicyHandler.canExpandCreative(0, mAdBreaks) : true;
	}

	@Override
	public boolean canMute()
	{
		return mPolicyHandler != null ?
				mPolicyHandler.canMute(0, mAdBreaks) : true;
	}

	@Override
	public boolean canPause()
	{
		return mPolicyHandler != null ?
				mPolicyHandler.canPause(0, mAdBreaks) : true;
	}

	@Override
	public boolean canSeek()
	{
		return mPolicyHandler != null ?
				mPolicyHandler.canSeek(0, mAdBreaks) : true;
	}

	@Override
	public boolean canStart()
	{
		return mPolicyHandler != null ?
				mPolicyHandler.canStart(0, mAdBreaks) : true;
	}

	@Override
	public boolean canStop()
	{
		return mPolicyHandler != null ?
				mPolicyHandler.canStop(0, mAdBreaks) : true;
	}

	@Override
	public long willSeekTo(long position)
	{
		// Without a policy handler the requested position is returned unchanged.
		return mPolicyHandler != null ?
				mPolicyHandler.willSeekTo(position, mAdBreaks) : position;
	}

}
