/*
 * Immutable pair of an ad system's name and version; VastParser builds it from an AdSystem
 * element, using its text as the name and its version attribute, which may be null, as the
 * version.
 */
package com.velnodex.android.hls.analytic.advert;

/**
 * Holds the ad serving platform of an advert.
 */
public class AdSystem {
    private final String mAdSystemType;
    private final String mVersion;

    /**
     * Constructor
     * @param adSystemType The name of the ad serving platform
     * @param version      Its version
     */
    public AdSystem(String adSystemType, String version) {
        mAdSystemType = adSystemType;
        mVersion = version;
    }

    public String getAdSystemType() {
        return mAdSystemType;
    }

    public String getVersion() {
        return mVersion;
    }
}
