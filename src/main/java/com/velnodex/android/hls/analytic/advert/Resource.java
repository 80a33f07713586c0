/*
 * Base for the places a creative's data comes from. The prefetch flag is fixed when the object is
 * built, and each subclass's fetchResource checks it to decide whether to do any work.
 */
package com.velnodex.android.hls.analytic.advert;

/**
 * Represents a resource for retrieving the creative's data from, which could be a static file or an IFrame.
 * 
 */
public abstract class Resource
{
    /**
     * Public and final, so subclasses and callers can read it directly but never change it after
     * construction.
     */
    public final boolean mPrefetch;

    public Resource(boolean prefetch)
    {
        mPrefetch = prefetch;
    }

    /**
     * Fetches the resource from the network if prefetch is true, otherwise does nothing. If the fetch was attempted but failed, return
     * false, else return true.
     */
    public abstract boolean fetchResource();
}
