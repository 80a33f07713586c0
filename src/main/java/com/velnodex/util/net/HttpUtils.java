package com.velnodex.util.net;

import android.net.http.AndroidHttpClient;

import com.velnodex.util.YoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * <p>
 * Simple HTTP utilities.
 */
public class HttpUtils
{
    /**
     * <p>
     * The static shared cookie store.
     */
    public static CookieStore COOKIE_STORE = new BasicCookieStore();

    /**
     * <p>
     * The default user-agent.
     */
    private static String USER_AGENT = "Velnodex-Android-ClientSdk";

    /**
     * <p>
     * Close the input stream.
     *
     * @param is  The input stream.
     */
    private static void close( InputStream is )
    {
        // An IOException on close is swallowed so that a call from a finally block cannot replace
        // an exception already in flight.
        if( is != null )
        {
            try
            {
                is.close();
            }
            catch( IOException ie )
            {
                // Do nothing.
            }
        }
    }

    /**
     * <p>
     * Make an HTTP(S) GET request.
     *
     * @param context         The HTTP context.
     * @param client          The Android HTTP client.
     * @param userAgent       The user agent.
     * @param cookieStore     The cookie store.
     * @param url             The URL.
     * @param headerMap       The HTTP headers.
     * @param connectTimeout  The connection timeout.
     * @param readTimeout     The read timeout.
     * @param response        The host to receive the response.
     */
    public static void get( HttpContext context, AndroidHttpClient client, String userAgent, CookieStore cookieStore, String url, Map<String,String> headerMap, Integer connectTimeout, Integer readTimeout, YoHttpResponse response )
    {
        // A null context means a new one per call, so cookies carry over only through the cookie
        // store that getClient puts on it.
        context = getHttpContext( context );
        client  = getClient( context, client, userAgent, cookieStore );
        // The response owns the client from here: response.close() closes it, even one the caller
        // passed in.
        response.setClient( client );

        HttpGet req = new HttpGet( url );
        if( headerMap != null )
        {
            for( Map.Entry<String, String> entry : headerMap.entrySet() )
            {
                // setHeader replaces any header of the same name already on the request.
                req.setHeader( entry.getKey(), entry.getValue() );
            }
        }

        // Params are attached only when a timeout is given; otherwise the client's defaults apply.
        // Values are milliseconds, and 0 means no timeout.
        if( ( connectTimeout != null ) || ( readTimeout != null ) )
        {
            HttpParams httpParameters = new BasicHttpParams();
            if( connectTimeout != null )
            {
                HttpConnectionParams.setConnectionTimeout( httpParameters, connectTimeout );
            }

            if( readTimeout != null )
            {
                HttpConnectionParams.setSoTimeout( httpParameters, readTimeout );
            }

            req.setParams( httpParameters );
        }

        try
        {
            response.setResponse( client.execute( req, context ) );
        }
        catch( Throwable t )
        {
            // Any failure, unchecked ones included, becomes status 500 with no response. The
            // client is closed here, whether created or supplied, and detached so a later
            // response.close() does not close it again.
            YoLog.w( "YoUtil", "HttpUtils.get - Failed, " + t.getMessage() );
            client.close();
            response.mStatus = 500;
            response.setClient( null );
        }
    }

    /**
     * <p>
     * Make an HTTP(S) GET request.
     *
     * @param url  The URL.
     *
     * @return The HTTP response.
     */
    public static YoHttpResponse get( String url )
    {
        YoHttpResponse response = new YoHttpResponse();
        get( null, null, null, null, url, null, null, null, response );
        return response;
    }

    /**
     * <p>
     * Make an HTTP(S) GET request.
     *
     * @param request  The HTTP request.
     *
     * @return The HTTP response.
     */
    public static YoHttpResponse get( YoHttpRequest request )
    {
        YoHttpResponse response = new YoHttpResponse();
        get( request, response );
        return response;
    }

    /**
     * <p>
     * Make an HTTP(S) GET request.
     *
     * @param request   The HTTP request.
     * @param response  The HTTP response.
     */
    public static void get( YoHttpRequest request, YoHttpResponse response )
    {
        get( request.mContext, request.mClient, request.mUserAgent, request.mCookieStore, request.mUrl, request.mHeaderMap, request.mConnectTimeout, request.mReadTimeout, response );
    }

    /**
     * <p>
     * Resolve a relative URL against an absolute base URL.
     *
     * @param relativeUrl      The relative URL.
     * @param absoluteBaseUrl  The absolute base URL.
     *
     * @return The absolute URL.
     */
    public static String getAbsolute( String relativeUrl, String absoluteBaseUrl )
    {
        try
        {
            URL   bUrl = new URL( absoluteBaseUrl );
            URL   aUrl = new URL( bUrl, relativeUrl );
            return aUrl.toString();
        }
        catch( Throwable t )
        {
            // Any failure, malformed or null input included, reaches the caller as an unchecked
            // exception rather than a null result as in getUrl.
            throw new RuntimeException( t );
        }
    }

    /**
     * <p>
     * Make an HTTP(S) GET request.
     *
     * @param context         The HTTP context.
     * @param client          The Android HTTP client.
     * @param userAgent       The user agent.
     * @param cookieStore     The cookie store.
     * @param url             The URL.
     * @param headerMap       The HTTP headers.
     * @param connectTimeout  The connection timeout.
     * @param readTimeout     The read timeout.
     * @param response        The host to receive the response.
     */
    public static void getAll( HttpContext context, AndroidHttpClient client, String userAgent, CookieStore cookieStore, String url, Map<String,String> headerMap, Integer connectTimeout, Integer readTimeout, YoHttpResponse response )
    {
        get( context, client, userAgent, cookieStore, url, headerMap, connectTimeout, readTimeout, response );

        // Status 500 is how get() marks a failed request; a real 500 from the server takes the
        // same path and its body is not read, but its response is closed.
        if( ( response.getResponse() != null ) && ( response.getStatus() != 500 ) )
        {
            HttpEntity remoteEntity = response.getResponse().getEntity();
            if( remoteEntity == null )
            {
                // With no body the response is closed and the content stays null.
                response.close();
                return;
            }

            InputStream is = null;
            try
            {
                is = remoteEntity.getContent();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // The whole body is held in memory, read in 64 KiB chunks; read returns -1 only at
                // end of stream.
                byte[] buffer = new byte[65536];
                int    c = is.read( buffer );
                while( c != -1 )
                {
                    baos.write( buffer, 0, c );
                    c = is.read( buffer );
                }

                response.setContent( baos.toByteArray() );
            }
            catch( IOException ie )
            {
                // The finally block still runs, so the stream and response are closed before the
                // unchecked exception reaches the caller.
                throw new RuntimeException( ie );
            }
            finally
            {
                close( is );
                // Closing releases the connection and closes the client; the buffered content,
                // status and headers stay readable.
                response.close();
            }
        }
        else
        {
            response.close();
        }
    }

    /**
     * <p>
     * Make an HTTP(S) GET request.
     *
     * @param url  The URL.
     *
     * @return The response content.
     */
    public static byte[] getAll( String url )
    {
        YoHttpResponse response = new YoHttpResponse();
        getAll( null, null, null, null, url, null, null, null, response );
        // Null when the request failed or the response had no body.
        return response.getContent();
    }

    /**
     * <p>
     * Make an HTTP(S) GET request.
     *
     * @param request  The HTTP request.
     *
     * @return The HTTP response.
     */
    public static YoHttpResponse getAll( YoHttpRequest request )
    {
        YoHttpResponse response = new YoHttpResponse();
        getAll( request, response );
        return response;
    }

    /**
     * <p>
     * Make an HTTP(S) GET request.
     *
     * @param request   The HTTP request.
     * @param response  The HTTP response.
     */
    public static void getAll( YoHttpRequest request, YoHttpResponse response )
    {
        getAll( request.mContext, request.mClient, request.mUserAgent, request.mCookieStore, request.mUrl, request.mHeaderMap, request.mConnectTimeout, request.mReadTimeout, response );
    }

    /**
     * <p>
     * Accessor for an Android HTTP client; a new one is created with the cookie store
     * set on the context if none is given.
     *
     * @param context      The HTTP context.
     * @param client       The Android HTTP client.
     * @param userAgent    The user agent.
     * @param cookieStore  The cookie store.
     *
     * @return The HTTP client.
     */
    private static AndroidHttpClient getClient( HttpContext context, AndroidHttpClient client, String userAgent, CookieStore cookieStore )
    {
        // A supplied client is used as is: no user agent, redirect setting or cookie store is
        // applied, and the context keeps whatever cookie store it already had.
        if( client != null )
        {
            return client;
        }

        userAgent   = ( userAgent   == null ) ? USER_AGENT   : userAgent;
        client      = AndroidHttpClient.newInstance( userAgent );

        HttpClientParams.setRedirecting( client.getParams(), true );

        // Without a store, every client created here shares COOKIE_STORE, so cookies persist
        // across requests.
        cookieStore = ( cookieStore == null ) ? COOKIE_STORE : cookieStore;
        context.setAttribute( ClientContext.COOKIE_STORE, cookieStore );

        return client;
    }

    /**
     * <p>
     * Extract the host from the content URL.
     *
     * @param url  The URL to interrogate.
     *
     * @return The host.
     */
    public static String getHost( String url )
    {
        URL u = getUrl( url );
        return ( u == null ) ? null : u.getHost();
    }

    /**
     * <p>
     * Accessor for an HTTP context.
     *
     * @param context  The context.
     *
     * @return The HTTP context.
     */
    private static HttpContext getHttpContext( HttpContext context )
    {
        return ( context == null ) ? new BasicHttpContext() : context;
    }

    /**
     * <p>
     * Accessor for a URL.
     *
     * @param url  The URL string.
     *
     * @return The URL.
     */
    public static URL getUrl( String url )
    {
        try
        {
            return new URL( url );
        }
        catch( Throwable t )
        {
            // Malformed or null input gives null instead of an exception.
            return null;
        }
    }
}
