/*
 * Holds a static creative, given as a MIME type and a URL, and can download its bytes.
 * fetchResource does a request only when prefetch is set, keeps the body only for a 200 response,
 * and otherwise reports failure. getByteData exposes the downloaded bytes afterwards.
 */
package com.velnodex.android.hls.analytic.advert;

import android.util.Log;

import com.velnodex.util.net.HttpUtils;
import com.velnodex.util.net.YoHttpRequest;
import com.velnodex.util.net.YoHttpResponse;

import org.apache.http.HttpStatus;

/**
 * Represents a static resource such as an image or media file. If prefetch is true, fetchResource retrieves
 * the static data.
 * 
 */
public class StaticResource extends Resource
{
    private final String mCreativeType;
    private final String mUrl;
    /**
     * Stays null until a prefetching fetchResource gets a 200 response; a failed fetch leaves
     * whatever it held before.
     */
    private byte[]       mByteData;

    /**
     * 
     * @param creativeType
     *            the MIME type
     * @param url
     *            url reference
     * @param prefetch
     *            whether this resource should be retrieved by fetchResource
     */
    public StaticResource(final String creativeType, final String url, final boolean prefetch)
    {
        super(prefetch);
        mCreativeType = creativeType;
        mUrl = url;
    }

    @Override
    public boolean fetchResource()
    {
        // Without prefetch no request is made and true is returned, so callers can't tell
        // "skipped" from "fetched" by the result alone.
        if (mPrefetch)
        {
            YoHttpRequest yoReq = new YoHttpRequest(mUrl, "", 2000, 2000);
            YoHttpResponse yoResp = HttpUtils.getAll(yoReq);
            int status = yoResp.getStatus();
            // Any status other than 200, including redirects and 204, counts as a failure and
            // returns false without storing content.
            if (status != HttpStatus.SC_OK)
            {
                Log.e("YoAdManagement", "StaticResource.fetchResource - request failed, url: " + mUrl + ", status: " + status);
                return false;
            }
            mByteData = yoResp.getContent();
        }

        return true;
    }

    public String getCreativeType()
    {
        return mCreativeType;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public byte[] getByteData()
    {
        return mByteData;
    }
}
