package com.velnodex.android.hls.analytic.advert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An advert break represents a logical grouping of adverts which should be played out in a single time slot.
 */
public class AdBreak {

    /**
     * The list of models this class wraps
     */
    private final ArrayList<Advert> mAdverts = new ArrayList<>();
    /**
     * Break duration (ms)
     */
    private int mDuration;
    /**
     * Epoch time when break starts (ms)
     */
    private long mStartMillis;
    /**
     * Optional byte array container for affiliated VAST content
     */
    private byte[] mVastBytes;

    /**
     * Constructor
     * @param startMs  Epoch time when break starts (ms)
     * @param duration Duration of break (ms)
     */
    public AdBreak(long startMs, int duration) {
        mStartMillis = startMs;
        mDuration = duration;
    }

    /**
     * Accessor for list of adverts in this break
     * @return List of adverts in this break.
     */
    public List<Advert> getAdverts() {
        // Returns a read-only view, so later calls to setAdverts or removeAdvert show through to
        // the caller.
        return Collections.unmodifiableList(mAdverts);
    }

    /**
     * Identifies the active Advert in this AdBreak, based on the provided playhead time.
     *
     * @param playheadMs Integer which represents the Epoch playhead time in milliseconds.
     * @return The current Advert, returns null if no Advert found.
     */
    public Advert getCurrentAdvert(Integer playheadMs) {

        Advert retVal = null;

        for (Advert advert : mAdverts) {

            // The range is half-open, from start up to but not including start + duration. For
            // example, start 1000 and duration 500 match playheads 1000 to 1499, and 1500 belongs
            // to the next advert. A null playhead throws NullPointerException on unboxing whenever
            // the break has adverts.
            if (advert.getStartMillis() <= playheadMs && playheadMs < (advert.getStartMillis() + advert.getDuration())) {

                retVal = advert;
                // The first match in list order wins, so overlapping adverts resolve to the
                // earlier one.
                break;
            }

        }

        return retVal;
    }

    /**
     * Accessor for the duration of this break (ms).
     * @return Duration (ms).
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Accessor for Epoch time when this break starts in the video (ms).
     * @return Time (ms).
     */
    public long getStartMillis() {
        return mStartMillis;
    }

    /**
     * Accessor for the VAST content wrapped by this AdBreak.
     *
     * @return The byte array object or null if the data is unavailable/not found.
     */
    public byte[] getVastBytes() {
        return mVastBytes;
    }

    /**
     * Returns a boolean value indicating whether this break is currently active.
     * <p/>
     * Returns true if any underlying Advert <code>isActive()</code> property is true.
     *
     * @return boolean value
     */
    public boolean isActive() {
        // An empty break is never active.
        for (Advert advert : mAdverts) {
            if(advert.isActive()){
                return true;
            }
        }
        return false;
    }

    /**
     * Removes an advert from the AdBreak
     * @param advert Advert to remove
     * @return true of advert removed
     */
    public boolean removeAdvert(Advert advert){
        return mAdverts.remove(advert);
    }
    /**
     * Sets the active state of the AdBreak.
     *
     * @param active The active state
     */
    public void setActive(boolean active) {
        for (Advert advert : mAdverts) {
            advert.setActive(active);
        }
    }
    /**
     * Adds adverts to the break, recalculates start time for all adverts in break
     *
     * @param adverts - adverts to be added to break
     */
    public void setAdverts(List<Advert> adverts) {

        // Appends rather than replaces, so adverts already in the break are kept and retimed
        // below.
        mAdverts.addAll(adverts);

        // Start times are rebuilt back to back from the break start. For example, break 10000 with
        // durations 3000 and 2000 gives 10000 and 13000. This overwrites any earlier shift made by
        // ResumedAt.
        long advertStartTimeMs = mStartMillis;

        // ensure sequential start times
        for (Advert advert : mAdverts) {
            advert.setStartMillis(advertStartTimeMs);
            advertStartTimeMs += advert.getDuration();
        }
    }

    /**
     * Sets the duration of the AdBreak.
     *
     * @param duration Time in milliseconds
     */
    public void setDuration(Integer duration) {
        // A null duration throws NullPointerException on unboxing.
        mDuration = duration.intValue();
    }

    /**
     * Sets the VAST content wrapped by this AdBreak.
     *
     * @param vastBytes Byte array containing the VAST content
     */
    public void setVastBytes(byte[] vastBytes) {
        mVastBytes = vastBytes;
    }
}
