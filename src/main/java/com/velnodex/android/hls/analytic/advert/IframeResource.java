package com.velnodex.android.hls.analytic.advert;

import android.util.Log;

import com.velnodex.util.net.HttpUtils;
import com.velnodex.util.net.YoHttpRequest;
import com.velnodex.util.net.YoHttpResponse;

/**
 * Resource referenced by URL. When prefetch is on, fetchResource downloads its content and keeps
 * the bytes.
 */
public class IframeResource extends Resource {
	private final String mUrl;
	private byte[] mByteData;

	/**
	 * Constructor
	 * @param url String data of iframe
	 * @param prefetch Boolean value stating whether the data should be immediately fetched
	 */
	public IframeResource(String url, boolean prefetch) {
		super(prefetch);
		mUrl = url; 
	}
	
    /**
     * Perform the resource prefetch, if prefetch is enabled
     * @return false if the fetch failed, otherwise true
     */
    @Override
    public boolean fetchResource() {
    	// With prefetch off, nothing is fetched, success is returned, and the byte data stays
    	// null.
    	if (mPrefetch) {
    		YoHttpRequest httpReq = new YoHttpRequest(mUrl, "", 2000, 2000);
    		YoHttpResponse httpResp = HttpUtils.getAll(httpReq);
    		int status = httpResp.getStatus();
    		
    		// Only status 200 counts as success, so other 2xx codes fail. A failure leaves
    		// previously fetched bytes in place.
    		if(status != 200){
    			Log.e("YoAdManagement", "IframeResource.fetchResource - request failed, url: " + mUrl + ", status: " + status);
    			return false;
    		}
    		else {
    			mByteData = httpResp.getContent();
    		}
    	}
    		
    	return true;
    }
    
	/**
	 * Getter for the url associated with this iframe asset.
	 * @return String
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * Null until a fetch succeeds.
	 */
	public byte[] getByteData() {
		return mByteData;
	}
}
