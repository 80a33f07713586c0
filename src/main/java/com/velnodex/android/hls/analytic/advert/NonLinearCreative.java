/*
 * Describes a non-linear ad creative: display size, expanded size, scaling flags, API framework,
 * minimum duration and a Resource that supplies its content, on top of the Creative base data.
 * Unlike the linear kind, its active flag is real state: it starts false and only setActive
 * changes it. toString prints the dimensions and flags on one line, then one line chosen by the
 * resource's concrete type, then the Creative part.
 */
package com.velnodex.android.hls.analytic.advert;

import android.text.TextUtils;

import java.util.Map;

public class NonLinearCreative extends Creative
{
    private final Resource mResource;
    private final int      mWidth;
    private final int      mHeight;
    private final int      mExpandedWidth;
    private final int      mExpandedHeight;
    private final boolean  mScalable;
    private final boolean  mMaintainAspectRatio;
    private final String   mApiFramework;
    private final int      mMinimumDuration;

    /**
     * Starts inactive, so a new nonlinear creative counts as not shown until setActive(true) is
     * called.
     */
    private boolean        mActive = false;

    public NonLinearCreative(final String id, final String adId, final int sequence, final String adParameters, final Map<String, TrackingReport> trackingReports, final VideoClicks videoClicks, final Resource resource, final int width, final int height, final int expandedWidth, final int expandedHeight, final boolean scalable, final boolean maintainAspectRatio, final String apiFramework, final int minimumDuration)
    {
        super(id, adId, sequence, adParameters, trackingReports, videoClicks);
        mResource = resource;
        mWidth = width;
        mHeight = height;
        mExpandedWidth = expandedWidth;
        mExpandedHeight = expandedHeight;
        mScalable = scalable;
        mMaintainAspectRatio = maintainAspectRatio;
        // A null or empty framework is stored as "", so getApiFramework never returns null and the
        // toString check treats both cases the same way.
        mApiFramework = TextUtils.isEmpty(apiFramework) ? "" : apiFramework;
        mMinimumDuration = minimumDuration;
    }

    public int getMinimumDuration()
    {
        return mMinimumDuration;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public int getExpandedWidth()
    {
        return mExpandedWidth;
    }

    public int getExpandedHeight()
    {
        return mExpandedHeight;
    }

    public boolean isScalable()
    {
        return mScalable;
    }

    public boolean isMaintainAspectRatio()
    {
        return mMaintainAspectRatio;
    }

    public String getApiFramework()
    {
        return mApiFramework;
    }

    public Resource getResource()
    {
        return mResource;
    }

    @Override
    public boolean isActive()
    {
        return mActive;
    }

    @Override
    public boolean isLinear()
    {
        return false;
    }

    @Override
    public void setActive(boolean isActive)
    {
        // This is the only writer of mActive; nothing in this class resets it.
        mActive = isActive;
    }

    @Override
    public String toString()
    {
        StringBuilder nonLinearCreative = new StringBuilder();

        // For width 300, height 50, expanded 600 by 100, scalable and no aspect lock, the header
        // reads "(w:300,h:50,xw:600,xh:100,scalable,do not maintain aspect) minimumDuration:"
        // followed by the duration.
        nonLinearCreative.append("\n*Nonlinear creative - (w:");
        nonLinearCreative.append(mWidth);
        nonLinearCreative.append(",h:");
        nonLinearCreative.append(mHeight);
        nonLinearCreative.append(",xw:");
        nonLinearCreative.append(mExpandedWidth);
        nonLinearCreative.append(",xh:");
        nonLinearCreative.append(mExpandedHeight);
        nonLinearCreative.append(mScalable ? ",scalable" : ",not scalable");
        nonLinearCreative.append(mMaintainAspectRatio ? ",maintain aspect" : ",do not maintain aspect");
        nonLinearCreative.append(") minimumDuration:");
        nonLinearCreative.append(mMinimumDuration);
        // An empty framework appends one space instead of its own line, the same way
        // LinearCreative prints icons.
        nonLinearCreative.append(TextUtils.isEmpty(mApiFramework) ? " " : "\n - APIFramework:" + mApiFramework);

        // Only three resource kinds get a line; a null resource or any other subclass appends
        // nothing, and output goes straight on to the base part.
        if (mResource instanceof StaticResource)
        {
            StaticResource sr = (StaticResource) mResource;
            nonLinearCreative.append("\n - Static Resource, MIME type:");
            nonLinearCreative.append(sr.getCreativeType());
            nonLinearCreative.append(", Url:");
            nonLinearCreative.append(sr.getUrl());
        }
        else if (mResource instanceof HtmlResource)
        {
            HtmlResource hr = (HtmlResource) mResource;
            nonLinearCreative.append("\n - HTML Resource ");
            // For HTML only the encoding flag is printed, not the markup itself.
            nonLinearCreative.append(hr.isEncoded() ? "(encoded data)" : "(unencoded)");
        }
        else if (mResource instanceof IframeResource)
        {
            IframeResource ir = (IframeResource) mResource;
            nonLinearCreative.append("\n - IFrame Resource, Url: ");
            nonLinearCreative.append(ir.getUrl());
        }

        nonLinearCreative.append(super.toString());
        return nonLinearCreative.toString();
    }
}
