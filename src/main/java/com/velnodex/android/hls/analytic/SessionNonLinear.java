package com.velnodex.android.hls.analytic;

import android.util.Log;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.xml.VastParser;
import com.velnodex.android.xml.VastPayload;
import com.velnodex.android.xml.VmapParser;
import com.velnodex.android.xml.VmapPayload;
import com.velnodex.hls.player.PlaybackState;
import com.velnodex.hls.player.PlayerState;
import com.velnodex.util.ConversionUtils;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.net.HttpUtils;
import com.velnodex.util.net.YoHttpRequest;
import com.velnodex.util.net.YoHttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Session that derives advert break and advert events from VMAP break timings and playhead
 * updates. It does not use in-stream metadata.
 */
public class SessionNonLinear extends Session
{

	/**
	 * SessionNonLinearProperties; a Builder pattern configuration object for SessionNonLinear.
	 */
	public static class SessionNonLinearProperties extends SessionProperties<SessionNonLinearProperties>
	{

		private String mSource;
		private Integer mStreamId;

		private String mHost;
		private String mSuffix;

		/**
		 * Creates a new, empty instance of SessionNonLinearProperties
		 */
		public SessionNonLinearProperties()
		{
		}

		/**
		 * Creates a new instance of SessionNonLinearProperties which duplicates the values in given instance.
		 * 
		 * @param properties
		 *            Supplies the values to duplicate.
		 */
		public SessionNonLinearProperties(SessionNonLinearProperties properties)
		{
			this.mHost = properties.mHost;
			this.mSuffix = properties.mSuffix;
			this.mSource = properties.mSource;
			this.mStreamId = properties.mStreamId;
		}

		String getHost()
		{
			return mHost;
		}

		String getSource()
		{
			return mSource;
		}

		Integer getStreamId()
		{
			return mStreamId;
		}

		String getSuffix()
		{
			return mSuffix;
		}

		/**
		 * Sets the yo_host parameter for non-CSM urls
		 * 
		 * @param host
		 *            the yo_host value to use
		 * @return Returns this SessionNonLinearProperties instance for the purpose chained calls
		 */
		public SessionNonLinearProperties host(String host)
		{
			mHost = host;
			return this;
		}

		/**
		 * Sets the manifest Url to be used.
		 * 
		 * @param sourceUrl
		 *            the Url
		 * @return Returns this SessionNonLinearProperties instance for the purpose chained calls
		 */
		public SessionNonLinearProperties sourceUrl(String sourceUrl)
		{
			mSource = sourceUrl;
			return this;
		}

		/**
		 * Sets the VelnoDex stream id
		 * 
		 * @param streamId
		 *            VelnoDex stream id
		 * @return Returns this SessionNonLinearProperties instance for the purpose chained calls
		 */
		public SessionNonLinearProperties streamId(Integer streamId)
		{
			mStreamId = streamId;
			return this;
		}

		/**
		 * Sets the yo_session_variable suffix
		 * 
		 * Sets the yo_session_variable suffix for non-CSM urls.
		 * 
		 * @param suffix
		 *            the yo_session_variable suffix to use.
		 * @return Returns this SessionNonLinearProperties instance for the purpose chained calls
		 */
		public SessionNonLinearProperties suffix(String suffix)
		{
			mSuffix = suffix;
			return this;
		}
	}

	/*
	 * Attributes...
	 */
	private static Pattern mPatternNode = Pattern.compile("://(.+?)/");
	private static Pattern mPatternSession = Pattern.compile(";jsessionid=([^?]+)");

	private int mDuration;

	String mHostNode;
	long mPlayhead = 0;

	/**
	 * Creates an instance of SessionNonLinear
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

		// The constructor does blocking HTTP fetches, so it runs on EXECUTOR. The callback always
		// receives the session, even when initialisation stopped early and the state is still
		// NO_ANALYTICS.
		EXECUTOR.submit(new Runnable() {
			public void run() {
				 SessionNonLinear session = new SessionNonLinear(properties);
					callback
					.handle(new Event<Session>(session));
			}
		});

	}

	/**
	 * find current break - returns null if not currently in a break
	 * 
	 * @return AdBreak object related to current break
	 */
	private AdBreak currentBreak(long playhead)
	{
		for (AdBreak ab : mAdBreaks)
		{
			// A break covers the half-open range [start, start + duration). With start 30000 and
			// duration 15000, playhead 44999 is inside and 45000 is not.
			if (ab.getStartMillis() <= playhead && playhead < ab.getStartMillis() + ab.getDuration())
				return ab;
		}
		return null;
	}

	/**
	 * Method to determine what action to take for each heartbeat...
	 */
	private void handleHeartbeat(long playhead)
	{
		Log.d("YoAdManagement", "SessionNonLinear.handleHeartbeat, playhead: " + playhead);

		// are we currently in a break.
		AdBreak ab = currentBreak(playhead);

		// we weren't in a break but we are now
		if (mCurrentAdBreak == null)
		{
			if (ab != null)
			{
				// we have encountered a new break - heuristically inform
				// advert break start and advert start
				Log.d("YoAdManagement", "SessionNonLinear.handleHeartbeat, CONTENT -> BREAK");
				// Break start must come first because it sets mCurrentAdBreak. Entry always starts
				// the break's first advert, which relies on the break holding at least one advert.
				onAdvertBreakStart(ab);
				onAdvertStart(ab.getAdverts().get(0));
			}
		}
		else if (ab == null)
		{
			// we were in a break and we aren't any longer
			Log.d("YoAdManagement", "SessionNonLinear.handleHeartbeat, BREAK -> CONTENT");
			// On exit the break's last advert is ended, whichever advert was current. The advert
			// end must precede the break end, which clears mCurrentAdBreak.
			onAdvertEnd(mCurrentAdBreak.getAdverts().get(mCurrentAdBreak.getAdverts().size() - 1));
			onAdvertBreakEnd(mCurrentAdBreak);
		}
		else
		{
			// we are still in a break but what advert are we in.
			Advert ad = mCurrentAdBreak.getCurrentAdvert((int) playhead);
			if (ad != null)
			{
				if (ad != mCurrentAdvert)
				{
					Log.d("YoAdManagement", "SessionNonLinear.handleHeartbeat, ADVERT -> ADVERT");
					// we still in a break but not in the same advert
					// send an advert termination for the previous advert
					// send an advert start for the current
					onAdvertEnd(mCurrentAdvert);
					onAdvertStart(ad);
				}
				else
				{
					// advert is the same - still heartbeating for time
					long delta = Math.max(playhead - mCurrentAdvert.getStartMillis(), 0);
					scheduleAllDueTrackingPings(delta);
				}
			}

		}

	}

	/**
	 * Called from the constructor; fetches and parses the VMAP document for CSM urls.
	 * 
	 * @param properties
	 *            same as used in create
	 */
	void initialiseSession(SessionNonLinearProperties properties)
	{

        // Set first so every early return below leaves the session in NO_ANALYTICS. Only a full
        // pass reaches INITIALISED.
        setState(Session.State.NO_ANALYTICS);

		String url = properties.getSource();

		// A non-CSM url goes to the player unchanged, with no ad breaks loaded.
		if (!isCsmUrl(url))
		{
			setPlayerUrl(url);
            Log.d("YoAdManagement",  "SessionNonLinear.initialiseSession - Complete, non CSM url: "+url);
			return;
		}

		YoHttpRequest request = new YoHttpRequest(url, properties.getUserAgent(), properties.getConnectTimeout(), properties.getReadTimeout());
		final YoHttpResponse response = HttpUtils.getAll(request);
		int status = response.getStatus();
		if (status != HttpURLConnection.HTTP_OK) {
			Log.e("YoAdManagement", "SessionNonLinear.initialiseSession - VMAP request failed, url: "+url+", status: "+status);
			return;
		}

		final VmapPayload  vmapResponse = VmapParser.parse(response.getContent());

		if (vmapResponse == null)
		{
            Log.d("YoAdManagement", "SessionNonLinear.initialiseSession - unable to parse VMAP data");
			return;
		}

		// Update the list of AdBreaks with the contents of the vmap document
		mAdBreaks = new ArrayList<AdBreak>(vmapResponse.getAdBreaks());

		// Set host node, player URL and session id
		setHostNode(vmapResponse.getHostNode());
		setPlayerUrl("http://"+mHostNode+vmapResponse.getHostSuffix());
		setSessionId(vmapResponse.getSessionIdentifier());

		// Set stream duration
		setDuration(vmapResponse.getStreamDuration());

		// Without a policy handler, static non-linear resources are prefetched and iFrame
		// resources are not.
		final boolean prefetchStatics = mPolicyHandler != null ? mPolicyHandler.shouldPrefetchNonLinearStaticResources() : true;
		final boolean prefetchiFrames = mPolicyHandler != null ? mPolicyHandler.shouldPrefetchIFrameResources() : false;
		
		for (AdBreak adbreak:mAdBreaks)
		{
			VastPayload vastResponse = VastParser.parse(adbreak.getVastBytes(), prefetchStatics, prefetchiFrames);
			if (vastResponse == null) {
				Log.d("YoAdManagement", "SessionNonLinear.initialiseSession - unable to parse VAST data for adbreak, start:" + adbreak.getStartMillis());
				// One unparsable VAST aborts initialisation. Earlier breaks keep their adverts,
				// later ones get none, and the state stays NO_ANALYTICS.
				return;
			}
			adbreak.setAdverts(vastResponse.getAdverts());
		}

		setState(Session.State.INITIALISED);

	}

	/*
	 * Determines whether the playhead lies within one second either side of an active ad break.
	 */
	private boolean isPlayheadCloseToActiveBreak(long playhead)
	{
		// Take a copy of the list to avoid ConcurrentModificationException
		final List<AdBreak> copy = new ArrayList<AdBreak>(mAdBreaks);

		for (AdBreak adbreak : copy)
		{
			// A one-second margin on each side lets a heartbeat just after the break's end reach
			// handleHeartbeat and fire BREAK -> CONTENT. With start 30000 and duration 15000,
			// playheads 29000 to 45999 qualify. Only active breaks count.
			if (playhead >= (adbreak.getStartMillis() - Constant.HEARTBEAT_RANGE) && playhead < (adbreak.getStartMillis() + adbreak.getDuration() + Constant.HEARTBEAT_RANGE))
			{
				if (adbreak.isActive())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Notifies listeners that the current advert break has ended.
	 * 
	 * @param adbreak
	 *            AdBreak object that has ended
	 */
	private synchronized void onAdvertBreakEnd(AdBreak adbreak)
	{
		for (AnalyticEventListener listener : getListeners()) {
			listener.onAdvertBreakEnd();
		}
		// Cleared after notifying, so the next heartbeat inside a break can start a new one.
		mCurrentAdBreak = null;
	}

	/**
	 * Notifies listeners that an advert break has started.
	 * 
	 * @param adbreak
	 *            AdBreak object that has started
	 */
	private void onAdvertBreakStart(AdBreak adbreak)
	{
		// Duplicate break starts are ignored while a break is current.
		if (mCurrentAdBreak != null) {
			return;
		}

		mCurrentAdBreak = adbreak;

		for (AnalyticEventListener listener : getListeners()) {
			listener.onAdvertBreakStart();
		}
	}

	/**
	 * Notifies listeners that an advert has ended.
	 * 
	 * @param advert
	 *            Advert object that has ended
	 */
	private synchronized void onAdvertEnd(Advert advert)
	{
		// Pings still due up to the end of the advert that played, complete included, are sent.
		if (advert == mCurrentAdvert)
		{
			scheduleAllDueTrackingPings(advert.getDuration());
		}
		for (AnalyticEventListener listener : getListeners()) {
			listener.onAdvertEnd(advert);
		}
		advert.setActive(false);
		mCurrentAdvert = null;
	}

	/**
	 * Notifies listeners that an advert has started and schedules its impression and due tracking pings.
	 * 
	 * @param advert
	 *            The Advert object that has started
	 */
	private void onAdvertStart(Advert advert)
	{
		// Duplicate starts are ignored while an advert is current. Callers must end the previous
		// advert first.
		if (mCurrentAdvert != null) {
			return;
		}
		mCurrentAdvert = advert;

		for (AnalyticEventListener listener : getListeners()) {
			listener.onAdvertStart(advert);
		}

		for (String url : advert.getImpressionUrls())
		{
			// Impressions are scheduled at offset 0, together with any tracking events due at the
			// advert's start.
			scheduleTrackingPing(advert, "impression", url, 0);
		}

		scheduleAllDueTrackingPings(0);
	}

	/**
	 * Player State Handler.
	 */
	@Override
	protected synchronized void onPlayerStateChange(PlayerState state)
	{

		// Only playhead updates near an active break, or during a break, drive advert events, so a
		// seek out of a break ends it. Every state is still forwarded to the base class.
		if (state.getPlaybackState() == PlaybackState.PLAYHEAD_UPDATE) {
			long position = state.getPlaybackPosition();
			// Stored before any events fire, so tracking macros and policy queries see this playhead.
			mPlayhead = position;
			if (mCurrentAdBreak != null || isPlayheadCloseToActiveBreak(position)) {
				handleHeartbeat(position);
			}
		}

		// Pass the state to the base class for further processing
		super.onPlayerStateChange(state);
	}

	/**
	 * Internal method to ping call tracking Urls from the VAST document
	 * 
	 * @param advert
	 *            The advert that the event relates to
	 * @param type
	 *            The type of event the tracking url if for
	 * @param url
	 *            The tracking url
	 */
	@Override
	void pingUrl(Advert advert, String type, String url, String userAgent, Integer connectTimeout, Integer readTimeout)
	{
		//expand macros...
		String assetUri = advert.getLinearCreative().getAssetUri();
		try {
			// If encoding fails, the raw asset URI is substituted. UTF-8 is a charset every Java
			// platform must support.
			assetUri=URLEncoder.encode(assetUri,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Random rnd = new Random();
		// nextInt(100000000) gives 0 to 99999999, so the value ranges from 10000000 to 109999999.
		String strRnd = Integer.toString(10000000 + rnd.nextInt(100000000));
		String timeStr = ConversionUtils.millisToTimeString(mPlayhead);

		// String.replace substitutes every occurrence of each macro. The playhead is the last
		// playhead update.
		url = url.replace("[ASSETURI]", assetUri).replace("[CACHEBUSTING]", strRnd).replace("[CONTENTPLAYHEAD]", timeStr);

		Log.d("YoAdManagement", "Session.pingUrl - Called, url: " + url);

		// The response is discarded, and listeners are told the URL was called whatever the
		// outcome.
		HttpUtils.getAll(new YoHttpRequest(url, userAgent, connectTimeout, readTimeout));

		for (AnalyticEventListener listener : getListeners()) {
			listener.onTrackingUrlCalled(advert, type, url);
		}
	}

	/**
	 * Constructor invoked internally by SessionNonLinear.create()
	 * 
	 * @param properties
	 *            Same as used in create().
	 */
	public SessionNonLinear(SessionNonLinearProperties properties)
	{
		super(properties);
		// Initialisation, including network I/O, runs inside the constructor. A subclass override
		// runs before the subclass's own constructor body.
		initialiseSession(properties);
	}

	/**
	 * Sets the stream duration.
	 * 
	 * @param duration
	 *            stream duration
	 */
	public void setDuration(int duration)
	{
		mDuration = duration;
	}

	/**
	 * @param node
	 *            control node hostname
	 */
	public void setHostNode(String node)
	{
		mHostNode = node;
	}

	/**
	 * With no policy handler, each can... check below allows the action.
	 */
	@Override
	public boolean canChangeFullScreenMode(final boolean fullscreen) {
		return mPolicyHandler != null ? mPolicyHandler.canChangeFullScreenMode(fullscreen, mPlayhead, mAdBreaks) : true;
	}

	@Override
	public boolean canClickThrough(final String url) {
		return mPolicyHandler != null ? mPolicyHandler.canClickThrough(url, mPlayhead, mAdBreaks) : true;
	}

	@Override
	public boolean canExpandCreative() {
		return mPolicyHandler != null ? mPolicyHandler.canExpandCreative(mPlayhead, mAdBreaks) : true;
	}

	@Override
	public boolean canMute()
	{
		return mPolicyHandler != null ? mPolicyHandler.canMute(mPlayhead, mAdBreaks) : true;
	}

	@Override
	public boolean canPause()
	{
		return mPolicyHandler != null ? mPolicyHandler.canPause(mPlayhead, mAdBreaks) : true;
	}

	@Override
	public boolean canSeek() {
		return mPolicyHandler != null ? mPolicyHandler.canSeek(mPlayhead, mAdBreaks) : true;
	}

	@Override
	public boolean canStart()
	{
		return mPolicyHandler != null ? mPolicyHandler.canStart(mPlayhead, mAdBreaks) : true;
	}

	@Override
	public boolean canStop()
	{
		return mPolicyHandler != null ? mPolicyHandler.canStop(mPlayhead, mAdBreaks) : true;
	}

	public List<AdBreak> getAdBreaks()
	{
		// A read-only view that reflects later additions to mAdBreaks.
		return Collections.unmodifiableList(mAdBreaks);
	}

	public int getDuration()
	{
		return mDuration;
	}

	@Override
	public long willSeekTo(long target) {
		// With no policy handler, the seek proceeds to the requested target.
		return mPolicyHandler != null ? mPolicyHandler.willSeekTo(target, mAdBreaks) : target;
	}
}
