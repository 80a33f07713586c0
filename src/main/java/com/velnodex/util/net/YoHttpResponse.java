package com.velnodex.util.net;

import android.net.http.AndroidHttpClient;

import com.velnodex.util.ConversionUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * <p>
 * The HTTP response encapsulation class.
 */
public class YoHttpResponse
{
    /**
     * <p>
     * The Android HTTP client.
     */
    private AndroidHttpClient mClient;

    /**
     * <p>
     * The response content.
     */
    private byte[] mContent;

    /**
     * <p>
     * The response header map.
     */
    private Map<String,String> mHeaders;

    /**
     * <p>
     * The delegated HTTP response.
     */
    private HttpResponse mResponse;

    /**
     * <p>
     * The response status code.
     */
    int mStatus = 0;

    /**
     * <p>
     * Close the response.
     */
    public void close()
    {
        // Consuming the entity releases the underlying connection. The fields are nulled
        // afterwards, so a second call does nothing.
        if( ( mResponse != null ) && ( mResponse.getEntity() != null ) )
        {
            try
            {
                mResponse.getEntity().consumeContent();
            }
            catch( IOException ie )
            {
                // Do nothing.
            }
        }

        mResponse = null;

        if( mClient != null )
        {
            // This closes the client even when the caller supplied it.
            mClient.close();
        }

        mClient = null;
    }

    /**
     * <p>
     * Accessor for the Android HTTP client.
     *
     * @return The Android HTTP client.
     */
    public AndroidHttpClient getClient()
    {
        return mClient;
    }

    /**
     * <p>
     * Accessor for the response content.
     *
     * @return The response content.
     */
    public byte[] getContent()
    {
        return mContent;
    }

    /**
     * <p>
     * Accessor for the content length.
     *
     * @return The content length.
     */
    public Integer getContentLength()
    {
        if( mContent != null )
        {
            // The buffered body length takes precedence over the header, so after getAll this is
            // the number of bytes actually read.
            return mContent.length;
        }
        
        String v = getHeader( "Content-Length" );
        // Null when no Content-Length header was received.
        return ( v == null ) ? null : ConversionUtils.toInteger( v );
    }

    /**
     * <p>
     * Accessor for the content type.
     *
     * @return The content type.
     */
    public String getContentType()
    {
        return getHeader( "Content-Type" );
    }

    /**
     * <p>
     * Accessor for a response header.
     *
     * @param name  The header name.
     *
     * @return The response header value.
     */
    public String getHeader( String name )
    {
        // The lookup ignores the case of the name; null before any response.
        return ( mHeaders == null ) ? null : mHeaders.get( name );
    }

    /**
     * <p>
     * Accessor for the response headers.
     *
     * @return The response headers.
     */
    public Map<String,String> getHeaders()
    {
        return mHeaders;
    }

    /**
     * <p>
     * Accessor for the HTTP response.
     *
     * @return The HTTP response.
     */
    public HttpResponse getResponse()
    {
        return mResponse;
    }

    /**
     * <p>
     * Access the response status.
     *
     * @return The response status.
     */
    public int getStatus()
    {
        return mStatus;
    }

    /**
     * <p>
     * Determine whether the response failed.
     *
     * @return true if the response failed, false if the response succeeded.
     */
    public boolean isFailed()
    {
        return !isSuccess();
    }

    /**
     * <p>
     * Determine whether the response succeeded.
     *
     * @return true if the response succeeded, false if the response failed.
     */
    public boolean isSuccess()
    {
        // Status 0 before any response and 500 after a transport failure both count as failed.
        return ( mStatus >= 200 ) && ( mStatus < 300 );
    }

    /**
     * <p>
     * Mutator for the Android HTTP client.
     *
     * @param client  The Android HTTP client.
     */
    public void setClient( AndroidHttpClient client )
    {
        mClient = client;
    }

    /**
     * <p>
     * Mutator for the response content.
     *
     * @param content  The response content.
     */
    public void setContent( byte[] content )
    {
        mContent = content;
    }

    /**
     * <p>
     * Mutator for the HTTP response, its status and the response header map.
     *
     * @param response   The HTTP response.
     */
    public void setResponse( HttpResponse response )
    {
        mResponse = response;
        // Status and headers are copied here so they stay available after close().
        mStatus   = response.getStatusLine().getStatusCode();

        // Header names are case-insensitive, so the map is too.
        mHeaders  = new TreeMap<String, String>( String.CASE_INSENSITIVE_ORDER );
        for( Header header : response.getAllHeaders() )
        {
            // For repeated header names the last value wins.
            mHeaders.put( header.getName(), header.getValue() );
        }
    }
}
