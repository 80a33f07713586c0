/*
 * Serves requests from a local HTTP proxy. The path after the leading slash is taken as an
 * upstream URL, fetched, and the response is passed back. When the body is a master playlist,
 * every tag's key and value are saved as metadata and non-tag lines are rewritten through
 * HttpUtils.getAbsolute against the playlist's directory. If a listener is set, a live session is
 * started, carrying any analytics URL found in those tags. getProxyUrl builds the local URL that
 * handle later takes apart, and ByteArrayContentProducer writes the final bytes to the player.
 */
package com.velnodex.android.hls.analytic.impl;

import android.util.Log;

import com.velnodex.android.hls.analytic.Session;
import com.velnodex.android.hls.analytic.SessionLive;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.net.HttpUtils;
import com.velnodex.util.net.YoHttpRequest;
import com.velnodex.util.net.YoHttpResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class RequestHandler implements HttpRequestHandler
{
    /**
     * Filled only by adaptPlaylist and never cleared, so tags from an earlier master playlist
     * remain unless a later one overwrites the same key.
     */
    private final Map<String, String> mMetadata = new HashMap<String, String>();

    Session.SessionProperties         mProperties;

    private final int                 mPort;
    private final EventListener<Session>   mListener;

    private String                    mUrlPrefix;

    public RequestHandler(int port, EventListener<Session> listener, Session.SessionProperties properties)
    {
        super();
        // Clears the shared static cookie store, so each new handler starts from an empty store.
        HttpUtils.COOKIE_STORE.clear();
        mListener = listener;
        mProperties = properties;
        mPort = port;
    }
    
    private void adaptPlaylist(final YoHttpResponse yoResp, final  String masterPlaylist)
    {
        StringBuffer sb = new StringBuffer();
        // Lines split on an optional CR plus one or more LFs, so runs of bare LF produce no empty
        // entries. The rebuilt text always ends each line with a single LF.
        String[] lineArray = masterPlaylist.split("\\r?\\n+");
        String modifiedLine;

        for (String line : lineArray)
        {
            if (line.startsWith("#"))
            {
                // Parse tag into key:value pairs and populate metadata
                int i = line.indexOf(':');
                // Keys keep the leading '#' and everything up to the first colon. For
                // "#EXT-X-FOO:A=1" the key is "#EXT-X-FOO" and the value is "A=1". Tags without a
                // colon are copied but not recorded, and a repeated key keeps its last value.
                if (i != -1)
                    mMetadata.put(line.substring(0, i), line.substring(i + 1));
                
                modifiedLine = line;
            }
            else
                modifiedLine = HttpUtils.getAbsolute(line, mUrlPrefix);
            sb.append(modifiedLine);
            sb.append('\n');
        }
        
        // Replaces the fetched body with the rewritten playlist. String.getBytes() uses the
        // platform default charset.
        yoResp.setContent(sb.toString().getBytes());
    }
    
    /**
     * Gets an item of metadata from the master stream playlist.
     * 
     * @param key
     *            the metadata key
     * @return the corresponding value
     */
    public String getMetadata(String key)
    {
        return mMetadata.get(key);
    }
    
    public String getProxyUrl(String url) {
        return "http://localhost:"+mPort+"/"+url;
    }

    @Override
    public void handle(HttpRequest httpReq, HttpResponse httpResp, HttpContext ctxt) throws HttpException, IOException
    {
        // Get url & user-agent header
        RequestLine rl =  httpReq.getRequestLine();
        // Drops the leading '/' of the request path, so the rest is the upstream URL built by
        // getProxyUrl.
        String url = rl.getUri().substring(1);
        Header userAgentHeader = httpReq.getFirstHeader("User-Agent");
        String userAgent = userAgentHeader != null ? userAgentHeader.getValue() : "";

        // get url content
        YoHttpRequest yoreq = new YoHttpRequest(url, userAgent);
        YoHttpResponse yoresp = HttpUtils.getAll(yoreq);
        if (yoresp.isFailed()) {
            // The player gets the upstream status, 500 when the fetch itself failed.
            httpResp.setStatusCode(yoresp.getStatus());
            return;
        }

        // Handle master-playlist
        String manifest = new String(yoresp.getContent());
        // Only a body with a stream-info tag is treated as a master playlist; media playlists and
        // segments pass through with their bytes unchanged.
        if (manifest.contains("#EXT-X-STREAM-INF:"))
        {
            Log.v("YoAdManagement", "Processing master playlist: "+url);
            int i = url.lastIndexOf("/");
            mUrlPrefix = url.substring(0, i) + "/";
            adaptPlaylist(yoresp, manifest);

            if (mListener != null)
            {
                // read analytics url if found
                String analyticUrl = getMetadata("#EXT-X-VELNODEX-ANALYTICS-URL");
                if (analyticUrl != null)
                    analyticUrl =  analyticUrl.replaceAll("\"", "");
                
                // Create new live session for the listener
                if (mProperties instanceof SessionLive.SessionLiveProperties)
                    SessionLive.create(mListener, new SessionLive.InitProxySessionLiveProperties((SessionLive.SessionLiveProperties) mProperties,analyticUrl));
            }
        }
        
        httpResp.setStatusCode(yoresp.getStatus());

        // Writes exactly the length reported by the response, not necessarily the whole array.
        EntityTemplate body = new EntityTemplate(new ByteArrayContentProducer(yoresp.getContent(), yoresp.getContentLength()));
        body.setContentType(yoresp.getContentType());
        httpResp.setEntity(body);
    }

    public static class ByteArrayContentProducer implements ContentProducer
    {
        private final byte[] mBytes;
        private final int    mLength;

        public ByteArrayContentProducer(final byte[] data, int length)
        {
            mBytes = data;
            mLength = length;
        }

        @Override
        public void writeTo(OutputStream os) throws IOException
        {
            // Writes the first mLength bytes of the array in one call; the length must not exceed
            // the array size.
            os.write(mBytes, 0, mLength);
            os.flush();
        }
    }
}
