/*
 * Collects tracking URLs for one event, together with an active flag. The flag starts false, and
 * adding any URL turns it on. setActive can later turn it off again without removing the URLs, and
 * duplicate URLs are kept as separate entries.
 */
package com.velnodex.android.hls.analytic.advert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides a list of tracking urls together with an active state.
 * 
 */
public class TrackingReport
{
    private final List<String> mTrackingUrls = new ArrayList<String>();
    private boolean            mActive;

    /**
     * Adds the tracking url, also flags the report as active.
     * 
     * @param urlString
     *            the tracking url
     */
    public void addTrackingUrl(String urlString)
    {
        mTrackingUrls.add(urlString);
        mActive = true;
    }

    /**
     * Gets an unmodifiable list of tracking urls.
     * 
     * @return the list
     */
    public List<String> getTrackingUrls()
    {
        // The returned list is a read-only view, so it shows URLs added after the call, and any
        // attempt to modify it throws.
        return Collections.unmodifiableList(mTrackingUrls);
    }

    /**
     * Whether this tracking report is active.
     * 
     * @return true if active
     */
    public boolean isActive()
    {
        return mActive;
    }

    /**
     * Sets the active state.
     * 
     * @param isActive
     *            true if active
     */
    public void setActive(boolean isActive)
    {
        mActive = isActive;
    }
}
