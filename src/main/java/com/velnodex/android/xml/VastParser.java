/*
 * Turns VAST XML bytes into Advert objects in one SAX pass. parse builds a VastHandler, which
 * keeps each open element on a path stack and buffers its text. As elements close, it fills the
 * per-Ad, per-creative and per-Icon/NonLinear fields, and it builds one Advert at each closing Ad.
 * Before parsing, the raw text is also split at each "</Ad>", and the handler's running Ad index
 * picks the matching piece so its Extensions block can be copied verbatim. Built adverts prefetch
 * their graphics and are then collected into a VastPayload together with the original bytes.
 */
package com.velnodex.android.xml;

import android.util.Log;

import com.velnodex.android.hls.analytic.advert.AdSystem;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.hls.analytic.advert.HtmlResource;
import com.velnodex.android.hls.analytic.advert.IframeResource;
import com.velnodex.android.hls.analytic.advert.IndustryIcon;
import com.velnodex.android.hls.analytic.advert.LinearCreative;
import com.velnodex.android.hls.analytic.advert.NonLinearCreative;
import com.velnodex.android.hls.analytic.advert.Pricing;
import com.velnodex.android.hls.analytic.advert.Resource;
import com.velnodex.android.hls.analytic.advert.StaticResource;
import com.velnodex.android.hls.analytic.advert.TrackingReport;
import com.velnodex.android.hls.analytic.advert.VideoClicks;
import com.velnodex.util.ConversionUtils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Basic VAST parser, will create Advert objects from VAST xml.
 * Each InLine Ad holding a Linear creative becomes an Advert; Wrapper Ads, Ads without a Linear
 * creative and Ads whose id holds no "_YO_" are left out.
 */
public class VastParser
{
    /**
     * Returns null when parsing throws, for example when the bytes are no XML. Any Throwable is
     * logged here and not rethrown. A VAST without Ads gives a payload with no adverts.
     */
    public static VastPayload parse(byte[] vastBytes, boolean prefetchStatics, boolean prefetchIFrames)
    {
        try
        {
            // The raw inner text of each Ad's Extensions is cut from the raw text, one piece per
            // Ad in document order, as VmapParser cuts VAST from VMAP.
            VastHandler handler = new VastHandler(prefetchStatics, prefetchIFrames, new String(vastBytes).split("</Ad>"));
            // A fresh SAX parser is made per call, so concurrent parses share no parser state.
            SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(vastBytes), handler);
            return new VastPayload(handler.mAdverts, vastBytes);
        }
        catch (Throwable t)
        {
            Log.e("YoUtil", "VastParser.parse - Failed to parse VAST", t);
            return null;
        }
    }

    /**
     * Collects the fields of each Ad and builds its Advert at the closing Ad. Fields of the
     * current Ad, creative, icon and non-linear are reset when their element starts.
     */
    private static class VastHandler extends DefaultHandler
    {
        private final boolean mPrefetchStatics;
        private final boolean mPrefetchIFrames;
        /**
         * One piece of raw text per Ad, indexed by mAdIndex.
         */
        private final String[] mAdComponents;
        private final List<Advert> mAdverts = new ArrayList<Advert>();
        /**
         * Names of the open elements, innermost first; a name is pushed at start and popped at
         * end.
         */
        private final Deque<String> mPath = new ArrayDeque<String>();
        /**
         * Text of the current element; it is cleared at every start and end, so only a leaf's own
         * text is kept.
         */
        private final StringBuilder mText = new StringBuilder();

        /**
         * Starts at -1 so the first Ad gets index 0; it counts every Ad, Wrapper or dropped, so it
         * stays aligned with the split pieces.
         */
        private int mAdIndex = -1;
        private String mAdId;
        private int mAdSequence;
        /**
         * Set when InLine starts and cleared at each Ad start; while it is false, endElement
         * ignores everything, including the closing Ad.
         */
        private boolean mInLine;
        private boolean mFiller;
        private String mAdTitle, mDescription, mAdvertiser, mSurvey, mError, mDuration;
        private AdSystem mAdSystem;
        private Pricing mPricing;
        private List<String> mImpressions;
        /**
         * Stays null until a Linear closes; endAd drops the Ad if it is still null, and a second
         * Linear replaces the first.
         */
        private LinearCreative mLinear;
        private List<NonLinearCreative> mNonLinears;

        private String mCreativeId, mCreativeAdId;
        private int mCreativeSequence;
        private String mAdParameters, mClickThrough, mAssetUri;
        private List<String> mClickTrackings, mCustomClicks;
        /**
         * Shared by Linear and NonLinearAds; each of them starts a new list.
         */
        private List<String[]> mTracking;
        private List<IndustryIcon> mIcons;
        /**
         * One tracking map per NonLinear of the current NonLinearAds, filled when NonLinearAds
         * closes.
         */
        private List<Map<String, TrackingReport>> mNonLinearMaps;

        /** The attributes of the last element started, and of the current Icon or NonLinear. */
        private Attributes mAttributes;
        /**
         * Copied with AttributesImpl because a SAX parser may reuse the Attributes object after
         * startElement returns.
         */
        private Attributes mElementAttributes;
        /**
         * The last resource read inside the current Icon or NonLinear, or null.
         */
        private Resource mResource;
        private String mElementClickThrough, mElementAdParameters;
        private List<String> mElementClickTrackings, mViewTrackings;

        VastHandler(boolean prefetchStatics, boolean prefetchIFrames, String[] adComponents)
        {
            mPrefetchStatics = prefetchStatics;
            mPrefetchIFrames = prefetchIFrames;
            mAdComponents = adComponents;
        }

        // External entities are never fetched; they resolve to empty content.
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
        {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void characters(char[] characters, int start, int length)
        {
            // SAX may deliver one text node in several chunks, so the chunks are appended.
            mText.append(characters, start, length);
        }

        private boolean inside(String name)
        {
            // Checks every open ancestor; in endElement the closing element has already been
            // popped and does not count.
            return mPath.contains(name);
        }

        private static int toInt(String value)
        {
            Integer i = ConversionUtils.toInteger(value);
            // Missing or non-numeric values become 0, for example an Ad without a sequence
            // attribute.
            return (i == null) ? 0 : i;
        }

        /**
         * Builds one TrackingReport per event name, holding each of its URLs.
         */
        private static Map<String, TrackingReport> addTracking(Map<String, TrackingReport> map, List<String[]> tracking)
        {
            for (String[] eventUrl : tracking)
            {
                // Example: [start,u1], [start,u2], [complete,u3] gives a start report holding u1
                // and u2 and a complete report holding u3.
                if (!map.containsKey(eventUrl[0]))
                {
                    map.put(eventUrl[0], new TrackingReport());
                }
                map.get(eventUrl[0]).addTrackingUrl(eventUrl[1]);
            }
            return map;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes)
        {
            mText.setLength(0);

            if (name.equals("Ad"))
            {
                // Incremented before any field is read, so every Ad start moves on to its own
                // split piece.
                mAdIndex++;
                mAdId = attributes.getValue("id") == null ? "" : attributes.getValue("id");
                mAdSequence = toInt(attributes.getValue("sequence"));
                mInLine = mFiller = false;
                mAdTitle = mDescription = mAdvertiser = mSurvey = mError = mDuration = null;
                mAdSystem = null;
                mPricing = null;
                // Fresh lists per Ad, so values from an earlier Ad never leak into the next
                // Advert.
                mImpressions = new ArrayList<String>();
                mLinear = null;
                mNonLinears = new ArrayList<NonLinearCreative>();
            }
            else if (name.equals("InLine"))
            {
                mInLine = true;
            }
            else if (name.equals("Creative"))
            {
                // Kept for the Linear and NonLinear children of this Creative; a NonLinear reuses
                // AdID and sequence but takes its own id.
                mCreativeId = attributes.getValue("id");
                mCreativeAdId = attributes.getValue("AdID");
                mCreativeSequence = toInt(attributes.getValue("sequence"));
            }
            else if (name.equals("Linear"))
            {
                mAdParameters = mClickThrough = null;
                // Empty rather than null, so the MediaFile case can test isEmpty.
                mAssetUri = "";
                mClickTrackings = new ArrayList<String>();
                mCustomClicks = new ArrayList<String>();
                mTracking = new ArrayList<String[]>();
                mIcons = new ArrayList<IndustryIcon>();
            }
            else if (name.equals("NonLinearAds"))
            {
                mTracking = new ArrayList<String[]>();
                mNonLinearMaps = new ArrayList<Map<String, TrackingReport>>();
            }
            else if (name.equals("Icon") || name.equals("NonLinear"))
            {
                // Icon and NonLinear share these fields; their attributes are read again when the
                // element closes.
                mElementAttributes = new AttributesImpl(attributes);
                mResource = null;
                mElementClickThrough = mElementAdParameters = null;
                mElementClickTrackings = new ArrayList<String>();
                mViewTrackings = new ArrayList<String>();
            }
            else if (name.equals("Extension") && inside("Extensions") && "filler".equals(attributes.getValue("type")))
            {
                mFiller = true;
            }
            // Kept so that a leaf element's attributes are read with its text.
            mAttributes = new AttributesImpl(attributes);
            mPath.push(name);
        }

        @Override
        public void endElement(String uri, String localName, String name)
        {
            // Popped first so that inside() sees only the ancestors of the closing element.
            mPath.pop();
            String text = mText.toString().trim();
            mText.setLength(0);

            // Only InLine Ads are read; Wrapper Ads are left out.
            if (!mInLine)
            {
                return;
            }

            boolean inIcon = inside("Icon");
            boolean inNonLinear = inside("NonLinear");
            switch (name)
            {
                // Example: <AdSystem version="4.1">name</AdSystem> gives AdSystem("name", "4.1").
                case "AdSystem": mAdSystem = new AdSystem(text, mAttributes.getValue("version")); break;
                case "AdTitle": mAdTitle = text; break;
                case "Description": mDescription = text; break;
                case "Advertiser": mAdvertiser = text; break;
                case "Survey": mSurvey = text; break;
                case "Error": mError = text; break;
                case "Pricing": mPricing = new Pricing(mAttributes.getValue("model"), mAttributes.getValue("currency"), text); break;
                case "Impression": mImpressions.add(text); break;
                case "Duration": mDuration = text; break;
                // Only the first non-empty MediaFile is kept; later ones are ignored.
                case "MediaFile": mAssetUri = mAssetUri.isEmpty() ? text : mAssetUri; break;
                case "ClickThrough": mClickThrough = text; break;
                case "ClickTracking": mClickTrackings.add(text); break;
                case "CustomClick": mCustomClicks.add(text); break;
                // Icon and NonLinear click elements fill the same fields, which are reset when an
                // Icon or NonLinear starts.
                case "IconClickThrough":
                case "NonLinearClickThrough": mElementClickThrough = text; break;
                case "IconClickTracking":
                case "NonLinearClickTracking": mElementClickTrackings.add(text); break;
                case "IconViewTracking": mViewTrackings.add(text); break;
                case "AdParameters":
                    // AdParameters inside a NonLinear belong to it; anywhere else, including
                    // inside an Icon, they go to the Linear.
                    if (inNonLinear)
                        mElementAdParameters = text;
                    else
                        mAdParameters = text;
                    break;
                case "Tracking":
                    // Companion tracking is not read.
                    if (inside("Linear") || inside("NonLinearAds"))
                        mTracking.add(new String[] { mAttributes.getValue("event"), text });
                    break;
                case "StaticResource":
                    // A resource outside an Icon or NonLinear leaves mResource unchanged; inside
                    // one, a later resource replaces an earlier one.
                    mResource = (inIcon || inNonLinear) ? new StaticResource(mAttributes.getValue("creativeType"), text, mPrefetchStatics) : mResource;
                    break;
                case "IFrameResource":
                    mResource = (inIcon || inNonLinear) ? new IframeResource(text, mPrefetchIFrames) : mResource;
                    break;
                case "HTMLResource":
                    // A missing xmlEncoded attribute parses as false.
                    mResource = (inIcon || inNonLinear) ? new HtmlResource(text, Boolean.parseBoolean(mAttributes.getValue("xmlEncoded"))) : mResource;
                    break;
                case "Icon":
                    // Width and height become ints, 0 when missing; offset and duration stay as
                    // text, and icons get no custom clicks.
                    mIcons.add(new IndustryIcon(mElementAttributes.getValue("program"),
                        toInt(mElementAttributes.getValue("width")), toInt(mElementAttributes.getValue("height")),
                        mElementAttributes.getValue("xPosition"), mElementAttributes.getValue("yPosition"),
                        mElementAttributes.getValue("offset"), mElementAttributes.getValue("duration"),
                        mElementAttributes.getValue("apiFramework"), mResource,
                        new VideoClicks(mElementClickThrough, mElementClickTrackings, null), mViewTrackings));
                    break;
                case "Linear":
                    // The Linear is built when it closes, with one TrackingReport per event name
                    // taken from its Tracking entries.
                    mLinear = new LinearCreative(mCreativeId, mCreativeAdId, mCreativeSequence, mAdParameters,
                        addTracking(new HashMap<String, TrackingReport>(), mTracking),
                        new VideoClicks(mClickThrough, mClickTrackings, mCustomClicks), mIcons, mAssetUri);
                    break;
                case "NonLinear":
                    // The NonLinearAds' tracking is added to each map when NonLinearAds closes.
                    Map<String, TrackingReport> map = new HashMap<String, TrackingReport>();
                    mNonLinearMaps.add(map);
                    // Example: minSuggestedDuration "00:00:05" becomes 5000 ms, and a missing one
                    // becomes 0.
                    mNonLinears.add(new NonLinearCreative(mElementAttributes.getValue("id"), mCreativeAdId, mCreativeSequence,
                        mElementAdParameters, map, new VideoClicks(mElementClickThrough, mElementClickTrackings, null), mResource,
                        toInt(mElementAttributes.getValue("width")), toInt(mElementAttributes.getValue("height")),
                        toInt(mElementAttributes.getValue("expandedWidth")), toInt(mElementAttributes.getValue("expandedHeight")),
                        Boolean.parseBoolean(mElementAttributes.getValue("scalable")),
                        Boolean.parseBoolean(mElementAttributes.getValue("maintainAspectRatio")),
                        mElementAttributes.getValue("apiFramework"),
                        ConversionUtils.timeStringtoMillis(mElementAttributes.getValue("minSuggestedDuration"))));
                    break;
                case "NonLinearAds":
                    // Every NonLinear gets the same event URLs, but each map holds its own
                    // TrackingReport objects.
                    for (Map<String, TrackingReport> nonLinearMap : mNonLinearMaps)
                    {
                        addTracking(nonLinearMap, mTracking);
                    }
                    break;
                case "Ad":
                    endAd();
                    break;
                default:
                    break;
            }
        }

        private void endAd()
        {
            if (mLinear == null)
            {
                return;
            }

            Advert advert = Advert.create(mAdId, mDuration, mAdSequence, mPricing, mDescription, mAdTitle, mAdvertiser,
                mSurvey, mError, mAdSystem, mLinear, mNonLinears, mImpressions, mFiller);
            // Advert.create may return null, and then the Ad is dropped before its Extensions are
            // read.
            if (advert == null)
            {
                return;
            }

            String component = mAdComponents[mAdIndex];
            // Found by the literal tag text in this Ad's raw piece; for example,
            // "<Extensions><Extension type="filler"/></Extensions>" yields the inner "<Extension
            // type="filler"/>".
            int start = component.indexOf("<Extensions>");
            int end = component.indexOf("</Extensions>");
            if (start != -1 && end != -1)
            {
                String extensions = component.substring(start + "<Extensions>".length(), end);
                advert.setExtensionBlock(extensions);
                // The same block goes to the advert, its Linear and every NonLinear, but not to
                // icons.
                mLinear.setExtensionBlock(extensions);
                for (NonLinearCreative nlc : mNonLinears)
                {
                    nlc.setExtensionBlock(extensions);
                }
            }

            // Fetches the prefetchable resources and fires the error ping of a failed fetch.
            advert.prefetchGraphics();
            // Adverts are kept in document order, one per surviving InLine Ad.
            mAdverts.add(advert);
        }
    }
}
