package com.velnodex.android.hls.analytic.advert;

/**
 * Class wraps the html string data associated with creatives.
 *
 * @see Resource
 */
public class HtmlResource extends Resource {

	private final boolean mEncoded;
	private final String mStringData;
	
	/**
	 * Constructor
	 * @param stringData String
	 * @param encoded boolean
	 */
	public HtmlResource(String stringData, boolean encoded) {
		// Markup is held inline, so prefetch is always off and fetchResource has nothing to load.
		super(false);
		mStringData = stringData;
		// The encoded flag is only stored. This class never decodes mStringData.
		mEncoded = encoded; 
	}
	
    /**
     * Returns true, no work is required.
     */
    @Override
    public boolean fetchResource(){return true;}
    
    /**
	 * Getter for the data represented by this html asset.
	 * @return String
	 */
	public String getStringData() {
		return mStringData;
	}
	
	/**
	 * Getter indicating whether the string data is encoded or not.
	 * @return boolean
	 */
	public boolean isEncoded() {
		return mEncoded;
	}
}
