package com.velnodex.util.net;

import android.net.http.AndroidHttpClient;

import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.protocol.HttpContext;

/**
 * <p>
 * The HTTP request encapsulation class.
 */
public class YoHttpRequest
{
    /**
     * <p>
     * The HTTP Android client.
     */
    public AndroidHttpClient mClient;

    /**
     * <p>
     * The connection timeout.
     */
    public Integer mConnectTimeout;

    /**
     * <p>
     * The HTTP context.
     */
    public HttpContext mContext;

    /**
     * <p>
     * The HTTP cookie store.
     */
    public CookieStore mCookieStore;

    /**
     * <p>
     * The HTTP header map.
     */
    public Map<String,String> mHeaderMap;

    /**
     * <p>
     * The read timeout.
     */
    public Integer mReadTimeout;

    /**
     * <p>
     * The request URL.
     */
    public String mUrl;

    /**
     * <p>
     * The user agent.
     */
    public String mUserAgent;

    /**
     * <p>
     * Default constructor.
     */
    public YoHttpRequest()
    {
        // Do nothing.
    }

    /**
     * <p>
     * Parameterise the request URL.
     *
     * @param url  The request URL.
     */
    public YoHttpRequest( String url )
    {
        // Every field left null falls back in HttpUtils: a new client and context per request, the
        // default user agent, the shared cookie store, no extra headers and the client's own
        // timeouts.
        mUrl = url;
    }

    /**
     * <p>
     * Parameterise the request URL, user-agent, connection timeout and read timeout.
     *
     * @param url             The request URL.
     * @param userAgent       The user agent.
     * @param connectTimeout  The connection timeout.
     * @param readTimeout     The read timeout.
     */
    public YoHttpRequest( String url, String userAgent, Integer connectTimeout, Integer readTimeout )
    {
        // Chains through the two-argument and then the one-argument constructor, so the URL and
        // user agent are set before the timeouts.
        this( url, userAgent );
        mConnectTimeout = connectTimeout;
        mReadTimeout    = readTimeout;
    }

    /**
     * <p>
     * Parameterise the request URL and user-agent.
     *
     * @param url        The request URL.
     * @param userAgent  The user agent.
     */
    public YoHttpRequest( String url, String userAgent )
    {
        this( url );
        mUserAgent = userAgent;
    }
}
