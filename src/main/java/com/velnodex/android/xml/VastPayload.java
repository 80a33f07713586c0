/*
 * Holds a list of parsed adverts together with the raw VAST text they came from. Equality and
 * hashing look only at the raw text, so two payloads match whenever their text matches.
 */
package com.velnodex.android.xml;

import com.velnodex.android.hls.analytic.advert.Advert;

import java.util.Collections;
import java.util.List;

/**
 * Class to wrap parsed VAST in.
 */

public class VastPayload
{
    private List<Advert> mAdverts;
    private String mRaw;

    public VastPayload( List<Advert> adverts, byte [] raw )
    {
        // The bytes are decoded with the platform default charset, and a null array throws before
        // the other constructor runs.
        this( adverts, new String( raw ) );
    }

    public VastPayload( List<Advert> adverts, String raw )
    {
        // A null list becomes an empty list; any other list is wrapped read-only, so callers of
        // getAdverts cannot modify it through this object.
        mAdverts = adverts == null ? Collections.<Advert>emptyList() : Collections.unmodifiableList( adverts );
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
        VastPayload other = ( VastPayload )obj;
        if( mRaw == null )
        {
            if( other.mRaw != null )
                return false;
        }
        else if( !mRaw.equals( other.mRaw ) )
            return false;
        return true;
    }

    public List<Advert> getAdverts()
    {
        return mAdverts;
    }

    public String getRaw()
    {
        return mRaw;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // With null raw text the result is 31 * 1 + 0 = 31, so payloads that compare equal also
        // hash alike.
        result = prime * result + ( ( mRaw == null ) ? 0 : mRaw.hashCode() );
        return result;
    }

}
