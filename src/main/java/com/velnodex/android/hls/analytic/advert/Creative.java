package com.velnodex.android.hls.analytic.advert;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Abstract class holds information about creatives
 */
public abstract class Creative {
    /**
     * The advert Id associated with this creative
     */
	private final String mAdvertId;
    /**
     * The identifier of this creative
     */
	private final String mId;
    /**
     * The position of this creative in the ad-pod 
     */
	private final int mSequence;
    /**
     * The list of tracking objects indexed by the event
     */
	private final Map<String, TrackingReport> mTrackingMap;
	/**
     * Data used to hold details of the clicks associated with this creative
     */
    private final VideoClicks mVideoClicks;
    /**
     * Extension parameter block used to contain proprietry extension.
     */
    private String mExtensionBlock;

	/**
     * Optional adParameters for specific ad plugins
     */
    private final String mAdParameters;

    /**
     * Constructor for Creative super class
     * @param id                A string object containing the creative id
     * @param adId              A string object containing the parents Advert Id
     * @param sequence          An integer object containing the creative position in the ad-pod
     * @param adParameters      A string object containing optional ad parameters
     * @param map               A Map object containing a map of tracking events indexed by event name
     * @param videoClicks       A VideoClicks object containing the click data for this creative
     */
	Creative(String id, String adId, 
                int sequence, 
                String adParameters, 
                Map<String, TrackingReport> map,
                VideoClicks videoClicks) {

		mAdvertId = TextUtils.isEmpty(adId) ? "" : adId;
		// The id is stored as given and may be null. Advert uses it as the key in its creative
		// map.
		mId = id;
		mSequence = sequence;
		// Wraps rather than copies the caller's map, and a null map becomes empty. Only the
		// reports inside it change state, through onTrackingTypePinged.
		mTrackingMap = map == null ? Collections.<String,TrackingReport>emptyMap() : Collections.unmodifiableMap(map);
		mVideoClicks = videoClicks;
        mAdParameters = TextUtils.isEmpty(adParameters) ? "" : adParameters;
	}

    /**
     * Accessor for the ad Parameters associated with this creative, if present
     * @return String
     */
    public String getAdParameters() {
        return mAdParameters;
    }

    /**
	 * Gets the parents Advert Id
	 * @return A string object containing the Advert Id
	 */
	String getAdvertId() { 
		return mAdvertId;
	}
	
	/**
	 * Accessor for the raw extension block if present in the <code>Creative</code> element.
	 * 
	 * @return A String object containing the extension block, ready for parsing.
	 */
	public String getExtensionBlock() {
        return mExtensionBlock;
    }
	
	/**
	 * Gets the creatives Id
	 * @return A string object containing the Creative Id
	 */
	public String getId(){
		return mId;
	}
	
	/**
	 * Method is used internally, returns the complete tracking map.
	 * 
	 * @return Map containing all tracking associated with this Creative.
	 */
	Map<String, TrackingReport> getTrackingMap(){
	    // Read-only view of the tracking map.
	    return mTrackingMap;
	}
	
	/**
	 * Gets the creatives position in an ad-pod
	 * @return A integer object containing the position
	 */
	public int getSequence(){
		return mSequence;
	}

	/**
	 * Tracking is usually represented in a simple URL.
	 * <p/>
	 * This method retrieves the full TrackingReport object for the event.
	 *
	 * @param eventName
	 * @return Null if the eventName doesn't exist.
	 */
	TrackingReport getTrackingReport(String eventName) {
		// Returns null when the event is absent, unlike getTrackingUrl.
		return mTrackingMap.get(eventName);
	}

	/**
	 * Retrieves a List of tracking urls for the event specified.
	 * <p/>
	 * An empty list will be returned if the eventName doesn't exist.
	 *
	 * @param eventName
	 * @return List containing URL pointing to tracking.
	 */
	public List<String> getTrackingUrl(String eventName) {
		
		TrackingReport tracking = mTrackingMap.get(eventName);
		List<String> trackingList = null;
		
		if(tracking == null){
			// Absent events give an empty list, never null, so callers can iterate without a
			// check.
			trackingList = Collections.emptyList();
		}
		else{
			trackingList = tracking.getTrackingUrls();
		}
		
		return trackingList;
	}
	
	/**
	 * Convenience method for the creative's VideoClicks object.
	 * <p/>
	 * The video clicks object includes collections of URLs.
	 *
	 * @return VideoClicks object associated with this creative
	 */
	public VideoClicks getVideoClicks() {
		return mVideoClicks;
	}

	/**
	 * Indicates if this creative is used for linear advertising.
	 *
	 * @return Returns true if the creative is a linear type, else returns false if non-linear.
	 */
	public abstract boolean isLinear();

	/**
	 * Provides feedback to the creative object of a tracking event being fired.
	 *
	 * @param eventName Event name fired.
	 */
	public void onTrackingTypePinged(String eventName) {
		TrackingReport report = mTrackingMap.get(eventName);
		if (report != null) {
			// The report stays in the map and is only marked inactive, so getTrackingReport still
			// returns it. Unknown event names are ignored.
			report.setActive(false);
		}
	}

	/**
	 * Accessor for the creative active state.
	 *
	 * @return boolean active state.
	 */
	public abstract boolean isActive();

	/**
	 * Sets the active state of the creative.
     */
    public abstract void setActive(boolean active);

	/**
	 * Sets the extension block of the including advert, use to contain proprietry extension.
	 * 
	 * @param extensions The extension block to be parsed
     */
    public void setExtensionBlock(String extensions) {
        mExtensionBlock = extensions;
    }
	
	/**
	 * Used primarily for debug logging, returns a full object string representation of this class.
	 *
	 * @return string representation of object
	 */
	@Override
	public String toString() {
		// Create tracking
		StringBuilder trackingString = new StringBuilder("");
		if (getTrackingMap().size() > 0) {
			trackingString.append("\n  **Creative tracking events - ");
			for (Map.Entry<String, TrackingReport> entry : getTrackingMap().entrySet()) {
				TrackingReport trackingPoint = entry.getValue();
				// Each report's URL list must be non-null here.
				for(String url:trackingPoint.getTrackingUrls()) {
					trackingString.append("\n    (");
					trackingString.append(entry.getKey());
					trackingString.append(") Url:");
					trackingString.append(url);
				}
			}
		}

		// Create custom clicks data
		StringBuilder videoClicks = new StringBuilder("");
		// mVideoClicks must be non-null here, although the constructor accepts null.
		if (mVideoClicks.getCustomclicks().size() > 0) {
			videoClicks.append("\n  **Creative Custom click(s) - ");
			for (String curl : mVideoClicks.getCustomclicks()) {
				videoClicks.append("\n    Url:");
				videoClicks.append(curl);
			}
		}

		// Create click tracking data
		StringBuilder clicktrackings = new StringBuilder("");
		if (mVideoClicks.getClicktrackings().size() > 0) {
			clicktrackings.append("\n  **Creative click tracking - ");
			for (String curl : mVideoClicks.getClicktrackings()) {
				clicktrackings.append("\n    Url:");
				clicktrackings.append(curl);
			}
		}
		StringBuilder creativeString = new StringBuilder("\n*Creative - Id:");
		creativeString.append(mId);
		creativeString.append(" AdId:");
		creativeString.append(mAdvertId);
		creativeString.append(" Sequence:");
		creativeString.append(mSequence);
        creativeString.append(TextUtils.isEmpty(mAdParameters) ? " " : ("\n - AdParameters:" + mAdParameters));
		creativeString.append(TextUtils.isEmpty(mVideoClicks.getClickThroughUrl()) ? " "
                : ("\n - ClickThroughUrl:" + mVideoClicks.getClickThroughUrl()));
        creativeString.append(TextUtils.isEmpty(mExtensionBlock) ? " " : ("\n - Extensions:" + mExtensionBlock));
		creativeString.append(trackingString);
		creativeString.append(videoClicks);
		creativeString.append(clicktrackings);
		return creativeString.toString();
	}
}
