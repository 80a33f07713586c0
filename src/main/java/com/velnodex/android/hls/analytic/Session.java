package com.velnodex.android.hls.analytic;

import android.util.Log;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.hls.analytic.advert.Creative;
import com.velnodex.android.hls.analytic.advert.IndustryIcon;
import com.velnodex.android.hls.analytic.advert.TrackingReport;
import com.velnodex.android.hls.analytic.policy.PolicyHandler;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.hls.player.PlayerState;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.event.EventSource;
import com.velnodex.util.net.HttpUtils;
import com.velnodex.util.net.YoHttpRequest;
import com.velnodex.util.net.YoHttpResponse;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;

/**
 * Root class for all podmanager implementations, not intended for use by applications.
 *
 */
public abstract class Session implements PlaybackEvents, PlaybackPolicy
{
	
	/* Shared single-thread executor */
	static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
	
	/* Pattern for JSESSIONID */
	private static final Pattern JSESSION_PATTERN = Pattern.compile("(?ms)jsessionid=([^?]+)");
	
	/* Pattern for a line that does not start with a # or blank */
	private static final Pattern URL_PATTERN = Pattern.compile("(?m)^([^#\\s].+?)$");
	
	/**
	 * SDK version - Major.Minor.Patch.
	 */
	private static final String VERSION = "1.1.3";
	
	/**
	 * Base class for Session Properties object. Extends this to provide properties for velnodex session
	 * @param <T> played back to allow the builder pattern to work with inheritance
	 */
	@SuppressWarnings("unchecked")
	public static abstract class SessionProperties<T extends SessionProperties<T>>
	{
		/** The configured connect timeout. */
		private int mConnectTimeout = 2000;
		
		/** A list of regular expressions for any non-VELNODEX urls that should be intercepted and analysed. */
		private List<Pattern> mCsmUrlPatterns;
		
		/** The configured read timeout. */
		private int mReadTimeout = 2000;
		
		/** The configured user agent. */
		private String mUserAgent;
		
		/**
		 * Adds a debug flags value to the current value via an OR operation ie. a==0x10 then a |= 0x20.
		 * @see com.velnodex.util.Constant#DEBUG_FLAGS For descriptions of debug flags
		 * @param debugFlags the flag to add
		 * @return returns this instance
		 */

		public T addDebugFlags(int debugFlags)
		{
			// Changes a process-wide static, so it affects every session, not just this builder.
			// Example: flags 0x10 with 0x20 added gives 0x30.
			com.velnodex.util.Constant.DEBUG_FLAGS |= debugFlags;
			return (T)this;
		}
		/**
		 * The HTTP connect timeout to be used by all connections
		 * @param connectTimeout a timeout in milliseconds
		 * @return returns this instance
		 */
		public T connectTimeout(int connectTimeout)
		{
			mConnectTimeout = connectTimeout;
			return (T)this;
		}
		
		/**
		 * An optional list of patterns to identify if a URL should be captured by velnodex analytic collector. These patterns
		 * should be provided if an app uses alternative velnodex domain names that are not identified by the url patterns
		 * provided by default. Each parameter of this method should be a non-capturing regular expression.
		 * @param patterns variable list of regular expressions as java Strings
		 * @return returns this instance builder pattern
		 */
		public T csmUrlPatterns(String... patterns)
		{
			// A null argument leaves any earlier patterns in place; an empty call replaces them
			// with an empty list.
			if (patterns == null)
			{
				return (T)this;
			}
			List<Pattern> regExPatterns = new ArrayList<Pattern>();
			for (String pattern: patterns)
			{
				// Each pattern is compiled here, so a malformed expression throws from this
				// builder call rather than later during URL matching.
				regExPatterns.add(Pattern.compile(pattern));
			}
			mCsmUrlPatterns = Collections.unmodifiableList(regExPatterns);
			return (T)this;
		}
		
		/**
		 * Sets the debug flags value.
		 * @see com.velnodex.util.Constant#DEBUG_FLAGS For descriptions of debug flags
		 * @param debugFlags the value to set - see options
		 * @return returns this instance
		 */

		public T debugFlags(int debugFlags)
		{
			// Replaces the process-wide static value outright, discarding flags set earlier by any
			// builder.
			com.velnodex.util.Constant.DEBUG_FLAGS = debugFlags;
			return (T)this;
		}
		
		
		/**
		 * Returns the configured connect timeout
		 * @return a connect timeout in milliseconds
		 */
		int getConnectTimeout()
		{
			return mConnectTimeout;
		}
		
		/**
		 * Returns the csm url patterns for non-velnodex domains which should be captured
		 * @return returns a List of compiled patterns
		 */
		public List<Pattern> getCsmUrlPatterns()
		{
			return mCsmUrlPatterns;
		}
		
		/**
		 * Returns the configured read timeout
		 * @return a read timeout in milliseconds
		 */
		Integer getReadTimeout()
		{
			return mReadTimeout;
		}
		
		/**
		 * Returns the user agent used for all velnodex HTTP calls
		 * @return a user agent value
		 */
		String getUserAgent()
		{
			return mUserAgent;
		}
		
		/**
		 * The HTTP read timeout to be used by all connections
		 * @param readTimeout a timeout in milliseconds
		 * @return returns this instance
		 */
		@SuppressWarnings("unchecked")
		public T readTimeout(int readTimeout)
		{
			mReadTimeout = readTimeout;
			return (T)this;
		}
		
		/**
		 * The user agent to be used for HTTP GET calls to velnodex endpoints in a session
		 * @param userAgent a user agent value
		 * @return returns this instance
		 */
		public T userAgent(String userAgent)
		{
			mUserAgent = userAgent;
			return (T)this;
		}
	}

	/**
	 * Enumeration describing the different stages in the handshake and returns if the initialization was success.
	 */
	public enum State
	{
		/**
		 * The initialization sequence completed successfully and the object fields are set correctly.
		 */
		INITIALISED,
		
		/**
		 * The supplied URL is not an Velnodex CSM playlist source. Data parsed from the URL is unlikely to
		 * be useful.
		 */
		NO_ANALYTICS,
		
		/**
		 * Initialisation has not completed, for example because:<br></br>
		 * 1) the top level playlist could not be retrieved <BR/>
		 * 2) the top level playlist request did not return HTTP 200 (success)<BR></BR>
		 * 3) no media playlist entry could be found in the top level playlist <BR></BR>
		 * 4) no JSESSIONID could be parsed from the media playlist URI
		 */
		NOT_INITIALISED
	};
	
	/** Set of currently registered Analytic Event Listeners. */
	private final Collection<AnalyticEventListener> mListeners = new CopyOnWriteArraySet<AnalyticEventListener>();

	/** Has playback currently started buffering. */
	private boolean mPlaybackBuffering = false;
	
	/** The current state of the associated media player. */
	private PlaybackState mPlaybackState = PlaybackState.INITIALISING;
	
	/** Reference to the player state event listener. */
	private EventListener<PlayerState> mPlayerEventListener;
	
	/** Reference to the player state event source facility. */
	private EventSource<PlayerState> mPlayerEventSource;
	
	/** Current state of the Session object after initialisation. */
	private State mState = State.NOT_INITIALISED;

	/**
	 * User agent for tracking HTTP(S) calls.
	 */
	private final String mUserAgent;
	
	/* Session state fields */
	private String 		mSessionId;
	private String 		mSessionUrl;
	ArrayList<AdBreak> mAdBreaks = new ArrayList<AdBreak>();
	AdBreak 	mCurrentAdBreak;
	Advert 		mCurrentAdvert;
	private String 		mScheme;
	private String 		mNode;
	private String 		mPlayerUrl;
	PolicyHandler mPolicyHandler = null;
	ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
	private boolean mInAdBreak;
	private List<Pattern> mCsmUrlPatterns = Collections.emptyList();
	
	/**
	 * Determines whether the host is a velnodex csm host (Velnodex caching peer) 
	 * @param host the host name to check
	 * @return true if the host is Velnodex cache peer
	 */
	protected static boolean isCsmHost(String host)
	{
		// A null host is never a CSM host. The host may start with either prefix or end with the
		// domain suffix; any one is enough.
		return host != null && (host.startsWith("csm-e") || host.startsWith("vod-e") || host.endsWith("velnodex.com"));
	}
	
	/**
	 * Constructor of Session class.
	 * @param properties the properties to configure a session object
	 */
	public Session(SessionProperties<?> properties)
	{
		Log.i("YoAdManagement", "Session - version: " + VERSION);
		mUserAgent = properties.getUserAgent();
		// Null patterns become an empty list so that isCsmUrl can iterate without a null check.
		// Only the user agent and patterns are kept here; the timeouts are passed to initialise
		// separately.
		this.mCsmUrlPatterns = properties.getCsmUrlPatterns() == null? Collections.<Pattern>emptyList() : properties.getCsmUrlPatterns();
	}

	/**
	 * Add an Analytic event Listener to the Session.
	 * @param listener Listener to add.
	 */
	public void addAnalyticListener(final AnalyticEventListener listener)
	{
		// The set is copy-on-write, so a listener added twice is kept once, and listeners can be
		// added or removed while another thread iterates.
		mListeners.add(listener);
	}
	
	/**
	 * Returns the session cookie store that is used by all network calls relating to session
	 * @return a cookie store of currently acquired cookies
	 */
	public CookieStore getCookieStore()
	{
		// This store is static and shared by every session in the process.
		return HttpUtils.COOKIE_STORE;
	}
	
	/**
	 * Get registered listeners for this Session.
	 * @return Listeners.
	 */
	Collection<AnalyticEventListener> getListeners()
	{
		return mListeners;
	}
	
	/**
	 * Getter method to retrieve the node used for this Session.
	 * 
	 * @return Node used for CSM requests.
	 */
	String getNode()
	{
		return mNode;
	}
	
	/**
	 * @return the playbackState
	 */
	public PlaybackState getPlaybackState()
	{
		return mPlaybackState;
	}
	
	/**
	 * Getter method to retrieve Modified Media Playlist URL.
	 * 
	 * @return URL passed to Podmanager
	 */
	public String getPlayerUrl()
	{
		return mPlayerUrl;
	}

	/**
	 * Getter method to retrieve CSM connection scheme.
	 * 
	 * @return Scheme used for CSM connection.
	 */
	String getScheme()
	{
		return mScheme;
	}
	
	/**
	 * Getter method to retrieve session ID.
	 * 
	 * @return Session ID.
	 */
	String getSessionId()
	{
		return mSessionId;
	}
	
	/**
	 * Getter method to retrieve Session URL.
	 * 
	 * @return Session URL.
	 */
	String getSessionUrl()
	{
		return mSessionUrl;
	}
	
	/**
	 * Returns the current state of this Session.
	 * @return current associated state of this Session object
	 */
	public State getState()
	{
		return mState;
	}

	/**
	 * This is the entry point to the podmanager.<br></br> This method retrieves the top level playlist document from the URL
	 * provided and then obtains media playlist URL from that playlist.
	 * 
	 * @param input HTTP URL to use for the handshake.
	 * @param userAgent the user agent for the request
	 * @param connectTimeout connect timeout in milliseconds
	 * @param readTimeout read timeout in milliseconds
	 * @return true if handshake completed successfully.
	 */
	boolean initialise(final String input, String userAgent, int connectTimeout, int readTimeout)
	{
		boolean success = false;
		
		// Reset on each call so that a failed re-initialisation does not leave an earlier state.
		// Success never sets INITIALISED here; the caller must do that through setState.
		mState = State.NOT_INITIALISED;

		if (false == isCsmUrl(input))
		{
			Log.d("YoAdManagement", "Session.initialise - Not a CSM URL: " + input);
			mState = State.NO_ANALYTICS;
		}
		else
		{
			YoHttpRequest request = new YoHttpRequest(input, userAgent, connectTimeout, readTimeout);
			YoHttpResponse responseData = HttpUtils.getAll(request);
			int status = responseData.getStatus();
			if (status != 200)
			{
				Log.e("YoAdManagement", "Session.initialise - Session request failed, url: " + input + ", status: " + status);
			}
			else
			{
				// The first line not starting with '#' is taken as the media playlist URI. Only
				// that first entry is used; later variants are ignored.
				String playlist = new String(responseData.getContent());
				Matcher m = URL_PATTERN.matcher(playlist);

				/* Attempt to load media playlist URI */
				if (!m.find())
				{
					Log.e("YoAdManagement", "Session.initialise - Failed to interpret playlist, url: " + input);
				}
				else
				{
					String modPlayerUrl = m.group(1);

					if (false == isCsmUrl(modPlayerUrl))
					{
						Log.e("YoAdManagement", "Session.initialise - Not a Velnodex media playlist URL: " + modPlayerUrl);
						// The player gets the original input URL, so playback can go ahead without
						// analytics. The method still returns false.
						mState = State.NO_ANALYTICS;
						mPlayerUrl = input;
					}
					else
					{
						/* Extract the session id from the media playlist URL */
						m = JSESSION_PATTERN.matcher(modPlayerUrl);
						// Captures everything after "jsessionid=" up to the first '?', e.g.
						// "a.m3u8;jsessionid=ABC?x=1" yields "ABC".
						if (!m.find())
						{
							Log.e("YoAdManagement", "Session.initialise - Failed to locate sessionId, url: " + modPlayerUrl);
						}
						else
						{
							mSessionId = m.group(1);

							// The authority keeps any port, as the node of the CSM requests.
							mNode = HttpUtils.getUrl(modPlayerUrl).getAuthority();
							if (mNode == null)
							{
								Log.w("YoAdManagement", "Session.initialise - Invalid playlist URL: " + input);
								// Cleared so a session id is not left set while the call reports
								// failure.
								mSessionId = null;
							}
							else
							{
								// Drops a "/<digit>" path segment before ".m3u8;", e.g.
								// ".../live/1.m3u8;jsessionid=ABC" becomes
								// ".../live.m3u8;jsessionid=ABC". The unescaped '.' matches any
								// character.
								mPlayerUrl = modPlayerUrl.replaceFirst("/[\\d].m3u8;", ".m3u8;");
								success = true;
							}
						}
					}
				}
			}
		}
		return success;
	}

	
	/**
	 * Determines whether the URL fits a velnodex playlist url template
	 * @param input the url to check
	 * @return true if a csm url
	 */
	protected boolean isCsmUrl(String input)
	{
		URL url = HttpUtils.getUrl(input);
		
		if (url == null)
		{
			// A string that cannot be parsed as a URL is never treated as CSM, even if a custom
			// pattern would match it.
			return false;
		}
		boolean csmHost = isCsmHost(url.getHost());
		
		if (csmHost)
		{
			return true;
		}
		// Custom patterns use find(), so they may match anywhere in the full URL, not just in the
		// host.
		for (Pattern pattern: mCsmUrlPatterns)
		{
			Matcher matcher = pattern.matcher(input);
			if (matcher.find())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Determines whether there is an active ad break
	 * @return true if in an ad break
	 */
	public boolean isInAdBreak()
	{
		return this.mInAdBreak;
	}

	/**
	 * Indicates whether velnodex session is correctly initialised and ready for playback.
	 * @return true if ready for playback
	 */
	public boolean isInitialised()
	{
		return mState == State.INITIALISED;
	}
	
	/**
	 * @return the playbackBuffering
	 */
	public boolean isPlaybackBuffering()
	{
		return mPlaybackBuffering;
	}
	
	/**
	 * Call this method when the player stops buffering.
	 */
	public synchronized void onPlaybackBufferingEnd()
	{
		mPlaybackBuffering = false;
	}
	
	/**
	 * Call this method when the player starts buffering
	 */
	public synchronized void onPlaybackBufferingStart()
	{
		mPlaybackBuffering = true;
	}
	
	/**
	 * Call this method when playback has reached end of stream (technically same as STOPPED)
	 */
	public synchronized void onPlaybackFinished()
	{
		mPlaybackState = PlaybackState.FINISHED;
	}
	
	/**
	 * Call this method when the player pauses
	 */
	public synchronized void onPlaybackPause()
	{
		if (mPlaybackState != PlaybackState.PAUSED)
		{
			// A ping is sent only on entering PAUSED, so repeated pause calls produce one "pause"
			// event.
			scheduleAllCurrentTrackingPings("pause");
		}
		
		mPlaybackState = PlaybackState.PAUSED;
	}
	
	/**
	 * Call this method when the player starts playing
	 */
	public synchronized void onPlaybackStart()
	{
		// Resume is reported only when coming back from PAUSED or STOPPED. A first start from
		// INITIALISING sends no ping.
		if (mPlaybackState == PlaybackState.PAUSED || mPlaybackState == PlaybackState.STOPPED)
		{
			scheduleAllCurrentTrackingPings("resume");
		}
		
		mPlaybackState = PlaybackState.PLAYING;
	}
	
	/**
	 * Call this method when the player stops playing.
	 */
	public synchronized void onPlaybackStop()
	{
		// Repeated stops, or a stop before playback ever began, send no "closeLinear" ping.
		if (mPlaybackState != PlaybackState.STOPPED && mPlaybackState != PlaybackState.INITIALISING)
		{
			/* this wasn't a stop from the initial state */
			scheduleAllCurrentTrackingPings("closeLinear");
		}
		
		mPlaybackState = PlaybackState.STOPPED;
	}

	/**
	 * Set the user configurable seek policy. This is applicable to both HLS and scheduled stream models.
	 * 
	 * @param playerPolicy Enumeration value defining seek policy.
	 */
	public void setPlayerPolicy(final PolicyHandler playerPolicy)
	{
		mPolicyHandler = playerPolicy;
	}

	/**
	 * Handles any change of PlayerState.
	 * @param playerState the new player state
	 */
	protected synchronized void onPlayerStateChange(PlayerState playerState)
	{
		// A touched state has already been acted on, so it is skipped to avoid firing the same
		// tracking pings twice.
		if (playerState.isTouched())
		{
			/* ignore player state changes that have been acted upon */
			return;
		}
		
		PlaybackState updatedPlaybackState = playerState.getPlaybackState();
		
		// The buffering handlers never change mPlaybackState, so BUFFERING_START and BUFFERING_END
		// always pass this check.
		if (updatedPlaybackState == mPlaybackState)
		{
			/* don't process if the playback state hasn't changed */
			return;
		}
		
		// States without a case, such as INITIALISING, are ignored.
		switch (updatedPlaybackState)
		{
			case BUFFERING_END:
				onPlaybackBufferingEnd();
				break;
			case BUFFERING_START:
				onPlaybackBufferingStart();
				break;
			case FINISHED:
				onPlaybackFinished();
				break;
			case PAUSED:
				onPlaybackPause();
				break;
			case PLAYING:
				onPlaybackStart();
				break;
			case STOPPED:
				onPlaybackStop();
				break;
		}
	}

	/**
	 * Pings all tracking urls for an event on an advert
	 * @param advert advert associated to tracking events
	 * @param trackingEvent the tracking event type
	 * @param userAgent the user agent associated with the request
	 */
	 void pingAllTrackingUrls(Advert advert, String trackingEvent, String userAgent)
	{
		// Runs on the executor thread. Each report is disabled after its URLs are pinged, so a
		// later call for the same event and advert pings nothing. If a ping throws, the report
		// stays active.
		for (TrackingReport trackingReport: advert.getTrackingReports(trackingEvent))
		{
			if (trackingReport.isActive())
			{
				for (String url: trackingReport.getTrackingUrls())
				{
					pingUrl(advert, trackingEvent, url, userAgent);
				}
				trackingReport.setActive(false);
			}
		}
	}

	 /**
	  * Performs a HTTP get to the url provided on the advert, without explicit timeouts
	  * @param advert upstream advert
	  * @param trackingEvent the tracking event type
	  * @param url the url to ping
	  * @param userAgent the user agent to associate with the HTTP request
	  */
	 void pingUrl(Advert advert, String trackingEvent, String url, String userAgent)
	 {
		 pingUrl(advert, trackingEvent, url, userAgent, null, null);
	 }
	 
	 /**
	  * Performs a HTTP get to the url provided on the advert with connect/read timeouts
	  * @param advert upstream advert
	  * @param url the url to ping
	  * @param userAgent the user agent to associate with the HTTP request
	  * @param connectTimeout timeout to apply to connection
	  * @param readTimeout timeout to apply to read
	  */
	 abstract void pingUrl(Advert advert, String trackingEvent, String url, String userAgent, Integer connectTimeout, Integer readTimeout);
	 
	 /**
	 * Remove an Analytic event Listener.
	 * @param listener Listener to remove.
	 */
	public void removeAnalyticListener(final AnalyticEventListener listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * Schedules all tracking pings for the current advert
	 * @param trackingEvent the tracking event type
	 */
	 void scheduleAllCurrentTrackingPings(String trackingEvent)
	{
		Advert advert = mCurrentAdvert;
		if (advert != null)
		{
			// A null current advert means no ad is playing, so nothing is sent.
			scheduleAllTrackingPings(advert, trackingEvent, 0);
		}
	}

	/**
	 * Schedules all tracking events due to be pinged to complete within 10 milliseconds
	 * @param playhead position in ad
	 */
	 void scheduleAllDueTrackingPings(long playhead)
	{
		Advert advert = mCurrentAdvert;
		if (advert != null)
		{
			for (Map.Entry<Integer, String> trackingEventTimer: advert.getTrackingSchedule().entrySet())
			{
				/* schedule any ping due within 10ms */
				if (playhead + Constant.EVENT_CUEPOINT_TOL >= trackingEventTimer.getKey())
				{
					scheduleAllTrackingPings(advert, trackingEventTimer.getValue(), 0);
				}
			}
		}
	}

	/**
	 * Schedule the tracking urls for an event on the working pool of the executor service
	 * @param advert associated with tracking events
	 * @param trackingEvent event type
	 * @param delayMillis time to wait before pinging URLs
	 */
	synchronized void scheduleAllTrackingPings(final Advert advert, final String trackingEvent, int delayMillis)
	{
		// After shutdown the executor is null and new pings are dropped silently. Because this
		// method and shutdown are both synchronized, the check and the schedule cannot interleave
		// with shutdown.
		if (mExecutor == null)
		{
			return;
		}
		// The runnable holds the advert passed in, not whatever is current when it runs. The
		// executor is single-threaded, so pings run one at a time in order of due time.
		mExecutor.schedule(new Runnable(){

			@Override
			public void run()
			{
				pingAllTrackingUrls(advert, trackingEvent, mUserAgent);
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Schedules a tracking ping on the working pool of the executor service
	 * @param advert associated with expand ping
	 * @param delayMillis time to wait before ping
	 */
	synchronized void scheduleTrackingPing(final Advert advert, final String trackingEvent, final String url, int delayMillis)
	{
		if (mExecutor == null)
		{
			return;
		}
		mExecutor.schedule(new Runnable(){

			@Override
			public void run()
			{
				pingUrl(advert, trackingEvent, url, mUserAgent);
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Schedules a tracking ping on the working pool of the executor service
	 * @param advert associated with expand ping
	 * @param delayMillis time to wait before ping
	 * @param userAgent the user agent
	 * @param connectTimeout timeout to apply to URL if timed out
	 * @param readTimeout timeout to apply post server response to get response
	 */
	synchronized void scheduleTrackingPing(final Advert advert, final String trackingEvent, final String url, int delayMillis, String userAgent, Integer connectTimeout, Integer readTimeout)
	{
		if (mExecutor == null)
		{
			return;
		}
		mExecutor.schedule(new Runnable(){

			@Override
			public void run()
			{
				pingUrl(advert, trackingEvent, url, userAgent, connectTimeout, readTimeout);
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Setter method to indicate the thread is in an ad break.
	 * 
	 * @param isInAdBreak Whether HLS thread is in an ad break
	 */
	void setInAdBreak(boolean isInAdBreak)
	{
		this.mInAdBreak = isInAdBreak;
	}

	 /**
	  * Setter method to set the node for this session.
	  * @param node the video node URL
	  */
	 void setNode(final String node)
	 {
		 mNode = node;
	 }
	 
	 /**
	  * Setter method to attach an event source to this Session.
	  * @param player Media Player object to attach
	  */
	 public void setPlayerStateSource(final EventSource<PlayerState> player)
	 {
		 /* Hook up player state change event listener */
		 mPlayerEventSource = player;

		 // Each event's payload goes to onPlayerStateChange on the event source's thread. A null
		 // source throws at addListener.
		 mPlayerEventListener = new EventListener<PlayerState>()
		 {
			 @Override
			 public void handle(Event<PlayerState> event)
			 {
				 onPlayerStateChange(event.getPayload());
			 }
		 };
		 mPlayerEventSource.addListener(mPlayerEventListener);
	 }

	 /**
	  * Setter method to set the modified media playlist URL for this session.
	  * @param playerUrl the modified media playlist url
	  */
	 void setPlayerUrl(final String playerUrl)
	 {
		 mPlayerUrl = playerUrl;
	 }
	 
	 /**
	  * Setter method to set the scheme for this session, appending "://" if missing.
	  * @param scheme the scheme of csm url
	  */
	 void setScheme(final String scheme)
	 {
		 if (!scheme.endsWith("://"))
		 {
			 mScheme = scheme + "://";
		 }
		 else
		 {
			 mScheme = scheme;
		 }
	 }
	 
	/**
	 * Setter method to set the session id for this session.
	 * @param sessionId the session id
	 */
	void setSessionId(final String sessionId)
	{
		mSessionId = sessionId;
	}
	
	/**
	 * Setter method to set the session url for this session.
	 * @param sessionUrl the session url
	 */
	void setSessionUrl(final String sessionUrl)
	{
		this.mSessionUrl = sessionUrl;
	}
	
	/**
	 * Setter method to set the current state of this session.
	 * 
	 * @param state the new state
	 */
	void setState(final State state)
	{
		mState = state;
	}

	/**
	 * Shutdown the Session. If implementing class uses non-daemon threads it should override
	 * this method to shutdown the threads (ie. call thread super method). The Session should NOT be
	 * used once it has been shutdown. To re-initialise the Session, use a new Session object.
	 */
	public synchronized void shutdown()
	{
		// Stop is reported first so that "closeLinear" is queued while the executor still exists.
		onPlaybackStop();

		/* Shutdown internal executor */
		if (mExecutor != null)
		{
			// shutdown(), unlike shutdownNow(), still lets already queued pings run, including the
			// closeLinear above. Nulling the field makes the schedule methods no-ops afterwards.
			mExecutor.shutdown();
			mExecutor = null;
		}

		// A shut down session takes no more player states.
		if (mPlayerEventSource != null)
		{
			mPlayerEventSource.removeListener(mPlayerEventListener);
		}
	}
	
	/**
	 * Call this method when the player toggles it's fullscreen mode with the associated fullscreen
	 * state boolean.
	 * @param fullScreenModeOn if true registers when the player has started played fullscreen
	 */
	@Override
	public void onFullScreenModeChange(boolean fullScreenModeOn)
	{
		if (mCurrentAdvert != null)
		{
			if (fullScreenModeOn)
			{
				// Both event names are sent for the same change, one after the other.
				scheduleAllTrackingPings(mCurrentAdvert, "fullscreen", 0);
				scheduleAllTrackingPings(mCurrentAdvert, "expand", 0);
			}
			else
			{
				scheduleAllTrackingPings(mCurrentAdvert, "exitFullscreen", 0);
				scheduleAllTrackingPings(mCurrentAdvert, "collapse", 0);
			}
		}
	}
	/**
	 * Call this method when the player percieves a linearClickthrough event on the ad
	 */
	@Override
	public void onLinearClickThrough()
	{
		if (mCurrentAdvert != null)
		{
			// Each click URL is pinged twice, once under each event name.
			for (String clicktracking: mCurrentAdvert.getLinearCreative().getVideoClicks().getClicktrackings())
			{
				scheduleTrackingPing(mCurrentAdvert, "ClickTracking", clicktracking, 0);
				scheduleTrackingPing(mCurrentAdvert, "acceptInvitationLinear", clicktracking, 0);
			}
		}
	}
	
	/**
	 * Call this method when the player percieves a nonLinearClickthrough event on the ad
	 * The creativeId identifies the associated nonLinear advert
	 * @param creativeId identifier of the nonLinear creative
	 */
	@Override
	public void onNonlinearClickThrough(String creativeId)
	{
		if (mCurrentAdvert != null)
		{
			// An unknown creativeId yields null and sends nothing.
			Creative nlc = mCurrentAdvert.getNonLinearCreative(creativeId);
			if (nlc != null)
			{
				for (String clicktracking: nlc.getVideoClicks().getClicktrackings())
				{
					scheduleTrackingPing(mCurrentAdvert, "NonLinearClickTracking", clicktracking, 0);
					scheduleTrackingPing(mCurrentAdvert, "acceptInvitation", clicktracking, 0);
				}
			}
		}
	}
	
	/**
	 * Call this method when the player percieves a clickthrough on an industry icon with an index, index position this
	 * index represents the icon the user has clicked on and must start from 0
	 * @param position index of the icon
	 */
	@Override
	public void onIconClickThrough(int position)
	{
		if (mCurrentAdvert != null)
		{
			List<IndustryIcon> icons = mCurrentAdvert.getLinearCreative().getIndustryIcons();
			// Only the upper bound is checked; the position must not be negative.
			if (position < icons.size())
			{
				for (String clicktracking: icons.get(position).getVideoClicks().getClicktrackings())
				{
					scheduleTrackingPing(mCurrentAdvert, "IconClickTracking", clicktracking, 0);
				}
			}
		}
	}

	/**
	 * Call this method when the player percieves a `view` event on an industry icon, index position
	 * represents the icon that was viewed and must start from 0
	 * @param position index of the icon
	 */
	@Override
	public void onIconView(int position)
	{
		if (mCurrentAdvert != null)
		{
			List<IndustryIcon> icons = mCurrentAdvert.getLinearCreative().getIndustryIcons();
			if (position < icons.size())
			{
				for (String clicktracking: icons.get(position).getViewTrackings())
				{
					scheduleTrackingPing(mCurrentAdvert, "IconViewTracking", clicktracking, 0);
				}
			}
		}
	}
	
	/**
	 * Call this method when the player percieves that the volume has been manually toggled with the associated mute state
	 * @param muted mute state where true indicates muted
	 */
	@Override
	public void onVolumeChange(boolean muted)
	{
		if (mCurrentAdvert != null)
		{
			if (muted)
			{
				scheduleAllTrackingPings(mCurrentAdvert, "mute", 0);
			}
			else
			{
				scheduleAllTrackingPings(mCurrentAdvert, "unmute", 0);
			}
		}
	}

}
