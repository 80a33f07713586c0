package com.velnodex.android.hls.analytic;

/**
 * Implementing this interface gives the implementor a role in monitoring playback and reporting certain events to
 * the Analytics module.
 */
public interface PlaybackEvents {

	/**
	 * Indicates that the player has switched between normal and full screen operation.
	 * Implement this method to record the event to the analytics module.
	 *
	 * @param toFullScreen <code>true</code> if the new mode is full screen, <code>false</code> if
	 *                     normal.
	 */
	void onFullScreenModeChange(boolean toFullScreen);

	/**
	 * This method is called if the user clicks on a video creative. Implement this method to
	 * notify the analytics module of this event.
	 */
	void onLinearClickThrough();

	/**
	 * This method is called if the user clicks on a view-able non-linear creative. Implement this
	 * method to notify the analytics module of this event.
	 *
	 * @param creativeId This is the String taken from the
	 *                   {@link com.velnodex.android.hls.analytic.advert.NonLinearCreative} that
	 *                   received the click.
	 */
	void onNonlinearClickThrough(String creativeId);

	/**
	 * This method is called when an icon is clicked on. Implement this method to notify the
	 * analytics module of this event.
	 *
	 * @param position Index of the icon that received the click, from 0.
	 */
	void onIconClickThrough(int position);

	/**
	 * This method is called when an icon view is triggered. Implement this method to notify the
	 * analytics module of this event.
	 *
	 * @param position Index of the icon being viewed, from 0.
	 */
	void onIconView(int position);

	/**
	 * Called every time the player reports a change to the stream volume. Implement this
	 * method to notify the analytics module of this event.
	 *
	 * @param muted Mute state: "true" is muted, "false" is not.
	 */
	void onVolumeChange(boolean muted);

}
