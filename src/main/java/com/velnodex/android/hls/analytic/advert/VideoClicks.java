/*
 * Immutable click data of a Linear creative, an Icon or a NonLinear; VastParser passes null custom
 * clicks for icons and non-linears, and the constructor turns that into an empty list.
 */
package com.velnodex.android.hls.analytic.advert;

import java.util.Collections;
import java.util.List;

/**
 * Holds the click through URL and the click tracking URLs of a creative or an icon.
 */
public class VideoClicks {
    /**
     * URL opened when the creative is clicked
     */
    private final String mClickThroughUrl;
    /**
     * URLs pinged when the creative is clicked
     */
    private final List<String> mClicktrackings;
    /**
     * URLs of custom clicks
     */
    private final List<String> mCustomclicks;

    /**
     * Constructor
     * @param clickThroughUrl URL opened when the creative is clicked
     * @param clicktrackings  URLs pinged when the creative is clicked
     * @param customclicks    URLs of custom clicks
     */
    public VideoClicks(String clickThroughUrl, List<String> clicktrackings, List<String> customclicks) {
        // May be null when no ClickThrough element was read.
        mClickThroughUrl = clickThroughUrl;
        // A null list becomes empty, so the getters never return null.
        mClicktrackings = clicktrackings == null ? Collections.<String>emptyList() : Collections.unmodifiableList(clicktrackings);
        // Non-null lists are wrapped as read-only views, not copied, so later changes the caller
        // makes to its own list still show through the getters.
        mCustomclicks = customclicks == null ? Collections.<String>emptyList() : Collections.unmodifiableList(customclicks);
    }

    public String getClickThroughUrl() {
        return mClickThroughUrl;
    }

    public List<String> getClicktrackings() {
        return mClicktrackings;
    }

    public List<String> getCustomclicks() {
        return mCustomclicks;
    }
}
