package com.velnodex.android.hls.analytic.advert;

import android.text.TextUtils;

import com.velnodex.util.ConversionUtils;

import java.util.Collections;
import java.util.List;

/**
 * This class holds information for each industry icon present in a linear
 * creative.
 */
public class IndustryIcon {
	/**
	 * Code that identifies the organisation for which the icon is displayed.
	 */
	private final String mProgram;
	/**
	 * Width of the icon (pixels).  
	 */
	private final int mWidth;
	/**
	 * Height of the icon (pixels).  
	 */
	private final int mHeight;
	/**
	 * Pixel or edge of player based position.  
	 */
	private final String mXPosition;
	/**
	 * Pixel or edge of player based position.  
	 */
	private final String mYPosition;
	/**
	 * Icon offset within video (ms).  
	 */
	private final int mOffset;
	/**
	 * Icon duration (ms).  
	 */
	private final int mDuration;
	/**
	 * Compatible API's on the device capable of displaying the icon.  
	 */
	private final String mApiFramework;
	/**
	 * The data for certain screens (portrait/landscape) and ppi.  
	 */
	private final Resource mResource;
	/**
	 * Icon click through. 
	 */
	private final VideoClicks mVideoClicks;
	/**
	 * URL's that should be polled once the icon is visually displayed.  
	 */
	private final List<String> mViewTrackings;
	
	/**
	 * Constructor for use when building Industry Icons whilst parsing a VAST
	 * document.
	 * @param program String
	 * @param width int
	 * @param height int
	 * @param xPosition String
	 * @param yPosition String
	 * @param offset String
	 * @param duration String
	 * @param apiFramework String
	 * @param resource The resource
	 * @param clicks VideoClicks
	 * @param viewTrackings List of view tracking urls
	 */
	public IndustryIcon(String program, int width, int height,
			 String xPosition, String yPosition, String offset, String duration,
			 String apiFramework, Resource resource, VideoClicks clicks,
			 List<String> viewTrackings) {
	
		// Null or empty text fields are stored as "", so their getters never return null.
		mProgram = TextUtils.isEmpty(program) ? "" : program;
		// Width and height are stored without any range check.
		mWidth = width;
		mHeight = height;
		
		mXPosition = TextUtils.isEmpty(xPosition) ? "" : xPosition;
		mYPosition = TextUtils.isEmpty(yPosition) ? "" : yPosition;
		// Offset and duration arrive as time strings and are converted to ms once here. getOffset
		// and getDuration return these converted values.
		mOffset = ConversionUtils.timeStringtoMillis(offset);
		mDuration = ConversionUtils.timeStringtoMillis(duration);
		mApiFramework = TextUtils.isEmpty(apiFramework) ? "" : apiFramework;
		// The resource and click data are stored as given and may be null. Callers must check
		// before use.
		mResource = resource;
		mVideoClicks = clicks;
		// Wraps rather than copies the caller's list, so later changes to it show through. A null
		// list becomes empty, so getViewTrackings never returns null.
		mViewTrackings = viewTrackings == null ? Collections.<String>emptyList() : Collections.unmodifiableList(viewTrackings);
	}
	
	
	/**
	 * Gets the program code of this particular icon.
	 *
	 * @return An string containing the program.
	 */
	public String getProgram() {
		return mProgram;
	}

	/**
	 * Gets the width of this particular icon.
	 *
	 * @return An int containing the width of the icon in pixels.
	 */
	public int getWidth() {
		return mWidth;
	}
	/**
	 * Gets the height of this particular icon
	 *
	 * @return An int containing the height of the icon in pixels.
	 */
	public int getHeight() {
		return mHeight;
	}
	/**
	 * Gets the x position of this particular icon
	 *
	 * @return An String containing the x position of the icon 
	 */
	public String getXPosition() {
		return mXPosition;
	}

	/**
	 * Gets the y position of this particular icon
	 *
	 * @return An String containing the y position of the icon.
	 */
	public String getYPosition() {
		return mYPosition;
	}

	/**
	 * Gets the offset in ms of this particular icon 
	 *
	 * @return An int containing the time, into the video that the icon should be shown.
	 */
	public int getOffset() {
		return mOffset;
	}
	
	/**
	 * Gets the duration of this particular icon
	 *
	 * @return An int containing the duration in ms which the icon should be shown.
	 */
	public int getDuration() {
		return mDuration;
	}
	/**
	 * Gets any API framework that needs to provide support to the device in order to properly display the icon.
	 *
	 * @return A String object expressing what API framework needs to support the proper display of the icon.
	 */
	public String getApiFramework() {
		return mApiFramework;
	}

	/**
	 * Gets a resource object holding the data associated with the icon.
	 *
	 * @return A Resource object holding the data associated with the creative icon.
	 */
	public Resource getResource() {
		return mResource;
	}
	
	/**
	 * Returns a list of View tracking urls.  These must be polled once the icon
	 * is properly displayed.
	 * @return list of url's to poll
	 */
	public List<String> getViewTrackings() {
		// Read-only, and empty when no view trackings were given.
		return mViewTrackings;
	}
	
	/**
	 * Icons may have a <code>VideoClicks</code> element which holds
	 * click through information.
	 * @return VideoClicks
	 */
	public VideoClicks getVideoClicks() {
		return mVideoClicks;
	}
}
