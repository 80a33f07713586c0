/*
 * Each can-method answers whether one player action is allowed, returning true to allow it, while
 * willSeekTo instead maps a requested seek position to the position to use. The two prefetch flags
 * take no arguments, so their answers cannot depend on the playhead or the breaks.
 */
package com.velnodex.android.hls.analytic.policy;

import com.velnodex.android.hls.analytic.advert.AdBreak;

import java.util.List;

/**
 * Implemented by an application and handed to Session.setPlayerPolicy, to answer the session's
 * playback policy questions. Each method receives the current playhead (ms) and the session's
 * advert breaks.
 */
public interface PolicyHandler {

	/**
	 * The fullScreen argument gives the mode being asked for.
	 */
	boolean canChangeFullScreenMode(boolean fullScreen, long playhead, List<AdBreak> adBreaks);

	boolean canClickThrough(String url, long playhead, List<AdBreak> adBreaks);

	boolean canExpandCreative(long playhead, List<AdBreak> adBreaks);

	boolean canMute(long playhead, List<AdBreak> adBreaks);

	boolean canPause(long playhead, List<AdBreak> adBreaks);

	boolean canSeek(long playhead, List<AdBreak> adBreaks);

	boolean canStart(long playhead, List<AdBreak> adBreaks);

	boolean canStop(long playhead, List<AdBreak> adBreaks);

	/**
	 * @return the position to seek to: seekTo, another position, or -1 to refuse the seek.
	 */
	long willSeekTo(long seekTo, List<AdBreak> adBreaks);

	/**
	 * @return true if the non-linear static resources of parsed adverts are to be prefetched.
	 */
	boolean shouldPrefetchNonLinearStaticResources();

	/**
	 * @return true if the iframe resources of parsed adverts are to be prefetched.
	 */
	boolean shouldPrefetchIFrameResources();
}
