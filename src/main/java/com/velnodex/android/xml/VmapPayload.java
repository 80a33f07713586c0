/*
 * Holds the ad breaks, session identifier, stream duration, host node and host suffix read from
 * one VMAP document, along with its raw text. Equality and hashing depend on the raw text alone,
 * so payloads built from identical text compare equal even if their other fields differ.
 */
package com.velnodex.android.xml;

import com.velnodex.android.hls.analytic.advert.AdBreak;

import java.util.Collections;
import java.util.List;

/**
 * Class to wrap parsed VMAP in.
 */

public class VmapPayload
{
    private List<AdBreak> mAdBreaks;
    private String mSessionIdentifier;
    private String mRaw;
    private String mHostNode;
    private String mHostSuffix;
    /**
     * Stored unchanged; VmapParser passes milliseconds here and never passes zero.
     */
    private int mStreamDuration;

    public VmapPayload( List<AdBreak> adbreaks,
        String sessionIdentifier,
        int streamDuration,
        String hostNode,
        String hostSuffix,
        byte[] raw )
    {
        // The bytes are decoded with the platform default charset, and a null array throws before
        // the other constructor runs.
        this( adbreaks, sessionIdentifier, streamDuration, hostNode, hostSuffix, new String( raw ) );
    }

    public VmapPayload( List<AdBreak> adbreaks, String sessionIdentifier,
        int streamDuration, String hostNode, String hostSuffix, String raw )
    {
        // A null list becomes an empty list; any other list is wrapped read-only, so getAdBreaks
        // callers cannot modify it through this object.
        mAdBreaks = adbreaks == null ? Collections.<AdBreak> emptyList() : Collections.unmodifiableList( adbreaks );
        mSessionIdentifier = sessionIdentifier;
        mStreamDuration = streamDuration;
        mHostNode = hostNode;
        mHostSuffix = hostSuffix;
        mRaw = raw;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        VmapPayload other = ( VmapPayload )obj;
        // A null raw text matches only another null raw text; the ad breaks, session and host
        // fields are never compared.
        if( mRaw == null )
        {
            if( other.mRaw != null )
                return false;
        }
        else if( !mRaw.equals( other.mRaw ) )
            return false;
        return true;
    }

    public List<AdBreak> getAdBreaks()
    {
        return mAdBreaks;
    }

    public String getHostNode()
    {
        return mHostNode;
    }

    public String getHostSuffix()
    {
        return mHostSuffix;
    }

    public String getRaw()
    {
        return mRaw;
    }

    public String getSessionIdentifier()
    {
        return mSessionIdentifier;
    }

    public int getStreamDuration()
    {
        return mStreamDuration;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // For null raw text the result is 31 * 1 + 0 = 31; otherwise it is 31 plus the text's
        // hash, matching the single field that equals compares.
        result = prime * result + ( ( mRaw == null ) ? 0 : mRaw.hashCode() );
        return result;
    }
}
