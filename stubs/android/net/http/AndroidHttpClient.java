/*
 * Stand-in for the platform class android.net.http.AndroidHttpClient, which Android 35 no longer
 * carries. Only the members that the library calls; the work is handed on to the Apache
 * DefaultHttpClient, which sends the given user agent.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient
{
    /**
     * DefaultHttpClient follows redirects and has no timeouts, unlike the platform class, which
     * turns redirects off and sets timeouts.
     */
    private final DefaultHttpClient mDelegate = new DefaultHttpClient();

    private AndroidHttpClient( String userAgent )
    {
        HttpProtocolParams.setUserAgent( mDelegate.getParams(), userAgent );
    }

    public static AndroidHttpClient newInstance( String userAgent )
    {
        return new AndroidHttpClient( userAgent );
    }

    public HttpParams getParams()
    {
        return mDelegate.getParams();
    }

    public HttpResponse execute( HttpUriRequest request, HttpContext context ) throws IOException
    {
        return mDelegate.execute( request, context );
    }

    public void close()
    {
        mDelegate.getConnectionManager().shutdown();
    }
}
