package com.velnodex.android.hls.analytic.advert;

import android.text.TextUtils;
import android.util.Log;

import com.velnodex.util.ConversionUtils;
import com.velnodex.util.net.HttpUtils;
import com.velnodex.util.net.YoHttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Contains all the Advert data parsed from a VAST document
 */
public class Advert {
    private static final String VASTERROR_FETCHRESOURCE = "502";
    /**
     * Each Advert owns one single-thread executor, so its prefetch tasks run off the caller's
     * thread and one after another. Its thread ends once idle for a second.
     */
    private ScheduledThreadPoolExecutor mPrefetchExecutor = new ScheduledThreadPoolExecutor(1);
    /**
     * Active state of this Advert
     */
    private boolean mActive;
    /**
     * Contains the contained & wrapped creatives
     */
    private final Map<String, Creative> mCreativeMap;
    /**
     * The duration of the advert in ms
     */
    private final int mDuration;
    /**
     * Combination of the the velnodex Id and the associated non velnodexId
     */
    private final String mId;
    /**
     * The list of impression urls for this Advert
     */
    private final List<String> mImpressionUrls;
    /**
     * Contains information about the VAST creatives
     */
    private final LinearCreative mLinearCreative;
    /**
     * A list of our NonLinearCreative creatives, each entry represents a unique creative Id / URI combination
     */
    private final List<NonLinearCreative> mNonLinearCreatives;
    /**
     * AdId from VAST
     */
    private final String mNonVelnodexId;
    /**
     * The Epoch start time of this Advert in ms
     */
    private long mStartMillis;
    /**
     * Velnodex Id from VAST
     */
    private final String mVelnodexId;
    /**
     * A filler is an Advert whereby where infill has been needed to make up the break duration
     */
    private final boolean mFiller;
    /**
     * The position of this advert in the ad-pod
     */
    private final int mSequence;
    /**
     * Contains information about the price of the transaction
     */
    private final Pricing mPricing;
    /**
     * Contains information holding a description of the advert
     */
    private final String mDescription;
    /**
     * Contains the advertisers title of the advert
     */
    private final String mAdTitle;
    /**
     * Contains the single advertiser associated with the creative
     */
    private final String mAdvertiser;
    /**
     * Contains a URL to a survey associated with the creative
     */
    private final String mSurveyUrl;
    /**
     * The url to use when reporting error codes associated with errors in this Advert
     */
    private final String mErrorUrl;
    /**
     * Contains information about the ad serving platform
     */
    private final AdSystem mAdSystem;
    /**
     * Contains VAST extension information
     */
    private String mExtensionBlock;
    /**
     * An enumeration which describes the relative position of the Advert in a break
     */
    public enum PositionInBreak {
        END, MID, SOLE, START
    }
    /**
     * The time position in the stream (ms since epoch) that a pause control was
     * engaged, used to properly adjust advert start times when resumed, within
     * the AdBreak.
     */
    private long mPausedMillis = -1;

    /**
     * Filled by addErrorPing and sent by fireErrorUrls. Entries are never removed.
     */
    private List<String>  mErrorPings = new ArrayList<String>(); // List of error ping URLs to fire


    /**
     * Constructor for the Advert class based on creatives in the VAST
     * 
     * @param id
     *            A string object containing a unique identifier for the Advert
     *            object.
     * @param duration
     *            A string object containing the duration of the Advert.
     * @param sequence
     *            An integer object containing the sequence number of this
     *            Advert within an advert-pod
     * @param pricing
     *            A Pricing object containing the the pricing information for
     *            this Advert
     * @param description
     *            A string containing a description of this advert
     * @param adTitle
     *            A string containing the title associated with this Advert
     * @param advertiser
     *            A string containing the advertiser associated with this Advert
     * @param survey
     *            A string containing a survey URL associated with this Advert
     * @param errorUrl
     *            A string containing a URL to use for error reports associated with this Advert
     * @param adSystem
     *            An AdSystem containing the ad serving information associated
     *            with this Advert
     * @param creative
     *            A Creative object which represents the linearly played out
     *            creative for this Advert
     * @param nlCreatives
     *            A list of Creative objects which represent the non-linear,
     *            contained creative for this Advert
     * @param impressionUrl
     *            A list of url strings to use when reporting impression events
     *            associated with this Advert
     * @param isFiller
     *            A boolean value indicating whether this advert is a filler
     *            (mock) or real advert.
     * @return The new Advert, or null if the id cannot be parsed
     */
    public static Advert create(String id, String duration, int sequence,
            Pricing pricing, String description, String adTitle,
            String advertiser, String survey, String errorUrl, AdSystem adSystem,
            LinearCreative creative, List<NonLinearCreative> nlCreatives,
            List<String> impressionUrl, boolean isFiller) {
        Advert retVal = null;

        // The id must hold exactly one "_YO_" separator, with the non-Velnodex id before it and the
        // Velnodex id after it. For example, "abc_YO_123" gives "abc" and "123". Because split
        // drops trailing empty strings, "abc_YO_" gives one part and is rejected. A null id throws
        // NullPointerException.
        String[] idComponents = id.split("_YO_");

        if (idComponents.length != 2) {
            Log.w("YoUtil", "VastAdvert.newAdvert - Unable to parse id");
        } else {
            // idComponents[1] is the Velnodex id and idComponents[0] the non-Velnodex id, matching
            // the constructor's parameter order.
            retVal = new Advert(id, idComponents[1], idComponents[0],
                    ConversionUtils.timeStringtoMillis(duration), creative,
                    nlCreatives, impressionUrl, sequence, pricing, description,
                    adTitle, advertiser, survey, errorUrl, adSystem, isFiller);
        }

        return retVal;
    }

    /**
     * Private Constructor for the Advert class based on creatives in the VAST
     * 
     * @param id
     *            A string object containing a unique identifier for the Advert
     *            object, this is a combination of the Velnodex Id and an non
     *            Velnodex id.
     * @param velnodexId
     *            A string object containing a unique, Velnodex, identifier for
     *            the Advert object.
     * @param nonVelnodexId
     *            A string object containing a non-Velnodex identifier for the
     *            Advert object.
     * @param durationMillis
     *            the duration of the Advert expressed in ms.
     * @param creative
     *            A LinearCreative object which represents the linearly played
     *            out creative for this Advert
     * @param nlCreatives
     *            A list of Creative objects which represent the non-linear,
     *            contained creative for this Advert
     * @param impressionUrlList
     *            A list of url strings to use when reporting impression events
     *            associated with this Advert
     * @param sequence
     *            An integer object containing the sequence number of this
     *            Advert within an advert-pod, if provided.
     * @param pricing
     *            A Pricing object containing the the pricing information for
     *            this Advert
     * @param description
     *            A string containing a description of this advert
     * @param adTitle
     *            A string containing an advertisers title associated with this
     *            Advert
     * @param advertiser
     *            A string containing the advertiser associated with this Advert
     * @param survey
     *            A string containing a survey URL associated with this Advert
     * @param errorUrl
     *            A string containing a URL to use for error reports associated
     *            with this Advert
     * @param adSystem
     *            An AdSystem containing the ad serving information associated
     *            with this Advert
     * @param isFiller
     *            A boolean value indicating whether this advert is a filler
     *            (mock) or real advert.
     */
    private Advert(String id, String velnodexId, String nonVelnodexId,
            int durationMillis, LinearCreative creative,
            List<NonLinearCreative> nlCreatives, List<String> impressionUrlList,
            int sequence, Pricing pricing, String description, String adTitle,
            String advertiser, String survey, String errorUrl, AdSystem adSystem,
            boolean isFiller) {

        mLinearCreative = creative;
        // Wraps rather than copies, so changes to the caller's list show through. A null list
        // becomes empty.
        mNonLinearCreatives = nlCreatives == null ? Collections.<NonLinearCreative> emptyList()
                : Collections.unmodifiableList(nlCreatives);
        mDuration = durationMillis;
        // Null or empty text fields are stored as "". The Velnodex id is stored as given.
        mId = TextUtils.isEmpty(id) ? "" : id;
        mImpressionUrls = impressionUrlList == null ? Collections.<String> emptyList()
                : Collections.unmodifiableList(impressionUrlList);
        mNonVelnodexId = TextUtils.isEmpty(nonVelnodexId) ? "" : nonVelnodexId;
        mVelnodexId = velnodexId;

        /*
         * Optional fields are made null-safe with appropriate defaults.
         */
        mSequence = sequence;
        mPricing = pricing;
        mDescription = TextUtils.isEmpty(description) ? "" : description;
        mAdTitle = TextUtils.isEmpty(adTitle) ? "" : adTitle;
        mAdvertiser = TextUtils.isEmpty(advertiser) ? "" : advertiser;
        mSurveyUrl = TextUtils.isEmpty(survey) ? "" : survey;
        mErrorUrl = TextUtils.isEmpty(errorUrl) ? "" : errorUrl;
        mAdSystem = adSystem;
        mFiller = isFiller;

        Map<String, Creative> creativeMap = new HashMap<String, Creative>();
        // creative must be non-null. Creatives are keyed by id, so a non-linear creative sharing
        // an id with the linear one or with an earlier one replaces it in the map.
        // mNonLinearCreatives still holds all of them.
        creativeMap.put(creative.getId(), creative);

        for (NonLinearCreative nlc : mNonLinearCreatives) {
            creativeMap.put(nlc.getId(), nlc);
        }

        mCreativeMap = Collections.unmodifiableMap(creativeMap);
        // Every advert starts active.
        mActive = true;

        mPrefetchExecutor.setKeepAliveTime(1, TimeUnit.SECONDS);
        mPrefetchExecutor.allowCoreThreadTimeOut(true);

    }

    /**
     * Adds an error ping for the given error code
     * @param code
     */
    public void addErrorPing(String code) {
        // Make sure we have anything to do
        if (TextUtils.isEmpty(mErrorUrl) || TextUtils.isEmpty(code)) {
            return;
        }

        if (mErrorUrl.contains("[ERRORCODE]")) { // Substitute the error code
                                                 // into the template
            mErrorPings.add(mErrorUrl.replace("[ERRORCODE]", code));
        } else if (mErrorPings.size() == 0) { // A plain URL is only added
                                              // once
            mErrorPings.add(mErrorUrl);
        }
    }

    /**
     * Adds a list of error codes to the list of error pings
     * @param codes
     */
    public void addErrorPings(List<String> codes){
        // A null list throws NullPointerException.
        for (String code : codes){
            addErrorPing(code);
        }
    }

    /**
     * Helper method used by getTrackingSchedule method to add a scheduled tracking event.
     *
     * @param trackingEvent Start, FirstQuartile, Midpoint, ThirdQuartile, Complete
     * @param offset        A percentage between 0 and 1 inclusively indicating the percentage duration into the video
     * @param schedule      The schedule the event is inserted into.
     */
    private void addTrackingEvent(final String trackingEvent,
                                  final double offset,
                                  final Map<Integer, String> schedule) {

        if (creativeHasTrackingType(trackingEvent)) {
            // The fraction of the duration is truncated to whole ms. For example, 0.25 of 30000
            // gives 7500, and 0.5 of 10001 gives 5000.
            int idx = (int) (offset * mDuration);

            // On a clash the slot moves forward 1 ms so both events are kept. creativeView and
            // start both ask for 0, so creativeView gets 0 and start gets 1. Call order decides
            // who keeps the exact time.
            while (schedule.containsKey(idx)) {
                ++idx;
            }

            schedule.put(idx, trackingEvent);
        }
    }

    /**
     * Iterates over all creatives and checks the tracking map to establish whether
     * any of the creatives are observing the tracking type in question
     *
     * @param trackingType
     * @return
     */
    private boolean creativeHasTrackingType(String trackingType) {

        boolean retVal = false;

        // Checks every creative, inactive ones included, unlike getAllTrackingUrls.
        for (Creative creative : mCreativeMap.values()) {
            if (creative.getTrackingUrl(trackingType) != null) {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    /**
     * Fires the error pings associated with this Advert
     */
    private void fireErrorUrls() {
        // Make sure we have something to do
        if (mErrorPings.size() == 0)
            return;

        // Requests run on the calling thread, which is the executor thread when reached from
        // prefetchGraphics. The list is not cleared, so each call sends every queued ping again.
        for (String url : mErrorPings) {
            Log.d("YoAdManagement", "Advert.fireErrorUrls - Called, url: " + url);
            HttpUtils.getAll(new YoHttpRequest(url, "", null, null));
        }
    }

    /**
     * Collates together and returns all tracking URLs for a given type from all
     * active creatives in this Advert
     * 
     * @param type
     *            A String object containing the type name
     * @return The tracking URL, or an empty list if not found
     */
    public List<String> getAllTrackingUrls(String type) {

        List<String> trackingUrlList = new ArrayList<String>();

        for (Creative creative : mCreativeMap.values()) {

            // Inactive creatives add no URLs.
            if (!creative.isActive()) {
                continue;
            }

            List<String> creativeTrackingUrls = creative.getTrackingUrl(type);

            if (null != creativeTrackingUrls) {
                trackingUrlList.addAll(creativeTrackingUrls);
            }
        }

        // The creative map is a HashMap, so the order of URLs across creatives is not defined.
        return Collections.unmodifiableList(trackingUrlList);
    }

    /**
     * Gets the ad serving platform information
     * 
     * @return An AdSystem object containing information about the ad serving
     *         platform
     */
    public AdSystem getAdSystem() {
        return mAdSystem;
    }

    /**
     * Gets the title for this Advert
     * 
     * @return A String object containing the advert title
     */
    public String getAdTitle() {
        return mAdTitle;
    }

    /**
     * Gets the advertiser associated with this Advert
     * 
     * @return A String object containing the advertisers name
     */
    public String getAdvertiser() {
        return mAdvertiser;
    }

    /**
     * Gets the description for this Advert
     * 
     * @return a String object containing the Advert description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Gets the duration associated with this Advert
     * 
     * @return An integer containing the duration in ms
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Gets the Main error URL to use when reporting any/all types of error
     * associated with this Advert
     * 
     * @return A string containing the error URL
     */
    public String getErrorUrl() {
        return mErrorUrl;
    }

    /**
     * Accessor for the raw extension block if present in the <code>Advert</code> element.
     *
     * @return A String object containing the extension block, ready for parsing.
     */
    public String getExtensionBlock() {
        return mExtensionBlock;
    }

    /**
     * Gets the combined Velnodex and non Velnodex id
     * 
     * @return The combined identifier
     */
    public String getId() {
        return mId;
    }

    /**
     * Gets the Pricing object associated with this Advert
     * 
     * @return An Pricing object containing the pricing data
     */
    public Pricing getPricing() {
        return mPricing;
    }

    /**
     * Gets the position of this Advert in the ad-pod
     * 
     * @return The sequence number
     */
    public int getSequence() {
        return mSequence;
    }

    /**
     * Gets the survey URL to use when reporting survey events associated with
     * this Advert
     * 
     * @return A string containing the survey URL
     */
    public String getSurveyUrl() {
        return mSurveyUrl;
    }

    /**
     * Gets a list of the impression urls associated with this Advert
     * 
     * @return A list of impressions associated with this Advert
     */
    public List<String> getImpressionUrls() {
        // A read-only view, or an empty list when none were given.
        return mImpressionUrls;
    }

    /**
     * Gets the linear creative for this Advert
     * 
     * @return A LinearCreative object containing the data for the linear
     *         creative
     */
    public LinearCreative getLinearCreative() {
        return mLinearCreative;
    }

    /**
     * Gets a non linear creative by providing the associated creative Id
     * 
     * @return A Creative object containing the data for the non linear creative
     */
    public Creative getNonLinearCreative(String creativeId) {

        // Searches the list, not the map, so among duplicate ids the first one is returned.
        // TextUtils.equals also matches two null ids.
        for (Creative nlc : mNonLinearCreatives) {

            if(TextUtils.equals(nlc.getId(), creativeId)) {
                return nlc;
            }
        }

        return null;
    }

    /**
     * Gets a list of nonlinear creatives for this Advert
     * 
     * @return A list of NonLinearCreative objects containing the data for the
     *         non linear creatives
     */
    public List<NonLinearCreative> getNonLinearCreatives() {
        return mNonLinearCreatives;
    }

    /**
     * Gets the non Velnodex id of this Advert
     * 
     * @return A String object containing the non Velnodex id.
     */
    public String getNonVelnodexId() {
        return mNonVelnodexId;
    }

    /**
     * Accessor for the Epoch start time of this advert.
     * @return Time (ms)
     */
    public long getStartMillis() {
        return mStartMillis;
    }

    /**
     * Gets the tracking reports associated with a specific event for the
     * active creatives of this Advert
     *
     * @param type
     *            A String object containing the type name
     * @return A list of TrackingReport objects for the particular event
     */
    public List<TrackingReport> getTrackingReports(String type) {
        List<TrackingReport> trackingReportList = new ArrayList<TrackingReport>();
        for (Creative creative : mCreativeMap.values()){
          // Only active creatives that have a report for this type contribute.
          if(creative.isActive()){
            TrackingReport creativeTrackingReport = creative.getTrackingReport(type);
            if (null != creativeTrackingReport) {
                trackingReportList.add(creativeTrackingReport);
            }
          }
        }
        return Collections.unmodifiableList(trackingReportList);
    }

    /**
     * Retrieves a collection of all tracking events that are expected to trip in an
     * Advert, along with the time at which they should be fired.
     *
     * @return Returns a collection of timed tracking events.
     */
    public Map<Integer, String> getTrackingSchedule() {

        // TreeMap keeps keys in ascending ms offset from the advert start.
        Map<Integer, String> schedule = new TreeMap<Integer, String>();

        addTrackingEvent("creativeView", 0., schedule);
        addTrackingEvent("start", 0., schedule);
        addTrackingEvent("firstQuartile", 0.25, schedule);
        addTrackingEvent("midpoint", 0.5, schedule);
        addTrackingEvent("thirdQuartile", 0.75, schedule);
        addTrackingEvent("complete", 1.0, schedule);

        return Collections.unmodifiableMap(schedule);
    }

    /**
     * Gets the tracking URL associated with a specific event for a given
     * creative of this Advert
     * 
     * @param creativeId
     *            A string containing the creative id
     * @param eventName
     *            A String object containing the name of the event
     * @return The tracking URLs, or null if the creative is not found
     */
    public List<String> getTrackingUrl(String creativeId, String eventName) {
        List<String> trackingUrls = null;
        // An unknown creative id gives null here, while a known creative without the event gives
        // an empty list from Creative.getTrackingUrl.
        Creative parentCreative = mCreativeMap.get(creativeId);
        if(null != parentCreative){
            trackingUrls = parentCreative.getTrackingUrl(eventName);
        }
        return trackingUrls;
    }

    /**
     * Gets the Velnodex id
     * 
     * @return The Velnodex identifier
     */
    public String getVelnodexId() {
        return mVelnodexId;
    }

    /**
     * Accessor for active state.
     *
     * @return boolean stating active state.
     */
    public boolean isActive() {
        return mActive;
    }

    /**
     * Whether the advert was filler (i.e. did not come from provider and was
     * wholly or partially synthesised in order to fill and maintain duration of
     * break
     * 
     * @return boolean value to indicate filler state
     */
    public boolean isFiller() {
        return mFiller;
    }

    /**
     * Provides feedback to the advert to notify it that a tracking report has
     * been fired, a particular report type should only be fired once.
     * 
     * @param trackingType
     *            A String object containing the tracking identifier
     */
    public void onTrackingTypePinged(String trackingType) {
        for (Creative creative : mCreativeMap.values()) {
            // Applies to every creative, active or not.
            creative.onTrackingTypePinged(trackingType);
        }
    }

    /**
     * Records the time at which a pause control was activated, so that the
     * start time can be adjusted when resumed
     * 
     * @param pausedAtMillis
     *            The time said pause control was activated (ms)
     */
    public synchronized void PausedAt(long pausedAtMillis) {
        // A second pause before a resume overwrites the first pause time.
        mPausedMillis = pausedAtMillis;
    }

    /**
     * Pre fetches any graphics for use with the NonLinearCreatives
     */
    public void prefetchGraphics() {
        if (mPrefetchExecutor == null) { // Executor unavailable
            return;
        }

        // Scheduled with no delay, so this returns at once. Each call schedules another full fetch
        // and fires all queued pings again.
        mPrefetchExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // Download each resource
                for (NonLinearCreative nlc : mNonLinearCreatives) {
                    // Every non-linear creative must have a non-null resource.
                    if (!nlc.getResource().fetchResource()) { // Failed
                        // download
                        addErrorPing(VASTERROR_FETCHRESOURCE);
                    }
                }

                // Sent once after all fetches. With a plain error URL, several failures still give
                // a single ping.
                fireErrorUrls(); // Fire any error pings

            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Adjusts the start time of this advert by taking into account that a
     * previously engaged pause control has been removed, allowing normal video
     * to resume at time 'resumeAtMills', i.e. its actual start time has been
     * delayed to allow for this pause
     * 
     * @param resumeAtMillis
     *            The time said pause control was deactivated (ms)
     */
    public synchronized void ResumedAt(long resumeAtMillis) {

        // The pause gap is applied once, then cleared. For example, paused at 5000 and resumed at
        // 8000 moves the start by 3000. A resume earlier than the pause is clamped to no change.
        if (mPausedMillis != -1) {
            mStartMillis += Math.max(resumeAtMillis - mPausedMillis, 0);
            mPausedMillis = -1;
        }
    }

    /**
     * Sets the active state of the creative with the given creativeId.
     *
     * @param creativeId
     * @param active
     */
    public void setCreativeActive(String creativeId, boolean active) {

        Creative creativeData = mCreativeMap.get(creativeId);

        if(null != creativeData) {
            creativeData.setActive(active);
        }

    }

    /**
     * Sets the active state of the Advert.
     *
     * @param active
     */
    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * Sets the extension block used to contain proprietry extension.
     *
     * @param extensions The extension block to be parsed
     */
    public void setExtensionBlock(String extensions) {
        mExtensionBlock = extensions;
    }

    /**
     * Sets the Epoch start time for this Advert.
     * @param startMillis Time in milliseconds
     */
    public void setStartMillis(long startMillis) {
        mStartMillis = startMillis;
    }

    /**
     * Used primarily for debug logging, returns a full object string
     * representation of this class.
     * 
     * @return string representation of object
     */
    @Override
    public String toString() {

        // Filler adverts print only their duration.
        if (isFiller()) {
            return "\n-----\nAdvert\n-----\n - Filler duration:" + getDuration() + "\n";
        }

        // Create impressions string
        StringBuilder impressions = new StringBuilder("\n*Impression(s) - \n");
        for (String impr : mImpressionUrls) {
            impressions.append(impr);
            impressions.append("\n");
        }

        // Create Non linear creatives string
        StringBuilder nlcString = new StringBuilder("");
        for (Creative nlc : mNonLinearCreatives) {
            nlcString.append(nlc.toString());
        }
        // Create pricing data
        StringBuilder pricingString = new StringBuilder(" ");
        if (null != mPricing) {
            pricingString.append("Pricing:");
            pricingString.append(mPricing.getValue());
            pricingString.append("(");
            pricingString.append(mPricing.getCurrency());
            pricingString.append(",");
            pricingString.append(mPricing.getPricingModel());
            pricingString.append(")");
        }

        // Create AdSystem data
        StringBuilder adSystemString = new StringBuilder(" ");

        if (null != mAdSystem) {
            adSystemString.append("AdSystem:");
            adSystemString.append(mAdSystem.getAdSystemType());
            adSystemString.append("(");
            adSystemString.append(mAdSystem.getVersion());
            adSystemString.append(")");
        }

        StringBuilder advertString = new StringBuilder("\n-----\nAdvert\n-----\n - id:");
        advertString.append(mId);
        advertString.append("(");
        advertString.append(mNonVelnodexId);
        advertString.append(")");
        advertString.append(" duration:");
        advertString.append(mDuration);
        advertString.append(" sequence:");
        advertString.append(mSequence);
        advertString.append(TextUtils.isEmpty(mAdTitle) ? " " : " AdTitle:"
                + mAdTitle);
        advertString.append(TextUtils.isEmpty(mDescription) ? " "
                : " Description:" + mDescription);
        advertString.append(adSystemString.toString());
        advertString.append(TextUtils.isEmpty(mAdvertiser) ? " "
                : " Advertiser:" + mAdvertiser);
        advertString.append(TextUtils.isEmpty(mSurveyUrl) ? " " : " Survey:"
                + mSurveyUrl);

        advertString.append(pricingString);
        advertString.append(TextUtils.isEmpty(mExtensionBlock) ? " "
                : "\nExtensionData:" + mExtensionBlock);
        advertString.append(impressions.toString());
        // mLinearCreative is non-null, because the constructor already called getId on it.
        advertString.append(mLinearCreative.toString());
        advertString.append(nlcString.toString());

        return advertString.toString();
    }
}
