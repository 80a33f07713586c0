package com.velnodex.android.hls.analytic;

/**
 * Lets the player veto or adjust actions that Analytics wants to perform. Each can... method
 * answers a single request. Returning true lets the event pass through, and returning false means
 * Analytics must ignore it, so an implementation that always returns false blocks every such
 * action. willSeekTo differs by returning a position rather than a flag: the supplied seekTo, a
 * replacement, or -1 to refuse. Because of that, -1 cannot serve as a real seek target. canSeek is
 * a general permission to seek, separate from willSeekTo, which handles one concrete request.
 * canClickThrough receives the URL to be opened, so the decision can depend on the destination.
 * canChangeFullScreenMode receives the requested state, so entering and leaving full screen can be
 * allowed separately.
 */
public interface PlaybackPolicy {

	/**
	 * This method is called if Analytics would like to start the player. Implement this method and
	 * return <code>true</code> if the event should be passed through to Analytics or
	 * <code>false</code> if the event must be ignored.
	 * 
	 * @return <code>true</code> if the player may start. <code>false</code> if the player is unable
	 *         or unwilling.
	 */
	boolean canStart();

	/**
	 * This method is called if Analytics would like to stop the media player. Implement this method
	 * and return <code>true</code> if the event should be passed through to Analytics or
	 * <code>false</code> if the event must be ignored.
	 * 
	 * @return <code>true</code> if the player may stop. <code>false</code> if the player is unwilling
	 *         to comply.
	 */
	boolean canStop();

	/**
	 * This method is called to check whether a seek should be allowed. Use this method to decide to
	 * allow or disallow seek operations over the stream. Implement this method and return
	 * <code>true</code> if the event should be passed through to Analytics or <code>false</code> if
	 * the event must be ignored.
	 * 
	 * @return <code>true</code> if the player may seek. <code>false</code> if the player is unable or
	 *         unwilling.
	 */
	boolean canSeek();

	/**
	 * This method is called if Analytics requests the player to seek. Implement this method and
	 * return the requested seek position (given by <code>seekTo</code>), or a new seek position as
	 * desired, or <code>-1</code> to disallow the seek.
	 * 
	 * @param seekTo Supplied seek position from Analytics. Return this, or a different seek position,
	 *          or return -1 to disallow the seek.
	 * @return <code>seekTo</code> if allowing the seek, or a new seek position, or <code>-1</code>
	 *         to disallow the seek
	 */
	long willSeekTo(long seekTo);

	/**
	 * This method is called if Analytics would like to pause the player. Implement this method and
	 * return <code>true</code> if the event should be passed through to Analytics or
	 * <code>false</code> if the event must be ignored.
	 * 
	 * @return <code>true</code> if the player may pause. <code>false</code> if the player is unable
	 *         or unwilling.
	 */
	boolean canPause();

	/**
	 * This method is called if Analytics would like to change the mute state. Implement this
	 * method and return <code>true</code> if the event should be passed through to Analytics or
	 * <code>false</code> if the event must be ignored.
	 * 
	 * @return <code>true</code> if the player may modify the mute state. <code>false</code> if the
	 *         player is unable or unwilling.
	 */
	boolean canMute();

	/**
	 * This method is called if Analytics would display a video creative full screen
	 * (<code>value=true</code>), or return from this state. Implement this method and return
	 * <code>true</code> if Analytics should be allowed to change the full screen state or
	 * <code>false</code> if Analytics should be prohibited from doing so.
	 * 
	 * @param value Requested full screen state.
	 * @return <code>true</code> if the player user interface may switch state, <code>false</code> if
	 *         unable or unwilling to do so.
	 */
	boolean canChangeFullScreenMode(boolean value);

	/**
	 * This method is called if Analytics would display the video creative over a larger area.
	 * Implement this method and return <code>true</code> if Analytics should be allowed to do so or
	 * <code>false</code> if Analytics should be prohibited from doing so.
	 * 
	 * @return <code>true</code> if the player user interface may change state, <code>false</code> if
	 *         unable or unwilling to do so.
	 */
	boolean canExpandCreative();

	/**
	 * This method is called if Analytics would allow a 'click-through' action, typically opening a
	 * web browser on the client device to display content relating to a creative. Implement this
	 * method and return <code>true</code> if Analytics should be allowed to call the click-through
	 * action or <code>false</code> if Analytics should be prohibited from doing so.
	 * 
	 * @param clickthroughURL the 'click-through' URL to execute if allowed.
	 * @return <code>true</code> if Analytics should be allowed to call the click-through,
	 *         <code>false</code> if Analytics should not call the click-through.
	 */
	boolean canClickThrough(String clickthroughURL);

}
