/*
 * Describes a linear ad creative by an asset URI and a list of industry icons, on top of the ids,
 * tracking reports and video clicks kept by Creative. The creative always counts as active,
 * because setActive is ignored and isActive returns true. toString builds a multi-line debug dump:
 * the asset URI, then one block per icon, then whatever Creative.toString adds.
 */
package com.velnodex.android.hls.analytic.advert;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class LinearCreative extends Creative
{
    /**
     * The constructor stores the caller's list by reference. toString calls size() on it, so it
     * must be non-null; an empty list is fine.
     */
    private final List<IndustryIcon> mIcons;
    private final String             mAssetUri;

    public LinearCreative(final String id, final String adId, final int sequence, final String adParameters, final Map<String, TrackingReport> trackingReports, final VideoClicks videoClicks, final List<IndustryIcon> icons, final String assetUri)
    {
        super(id, adId, sequence, adParameters, trackingReports, videoClicks);
        mIcons = icons;
        mAssetUri = assetUri;
    }

    public List<IndustryIcon> getIndustryIcons()
    {
        // Returns the same list the constructor received, so any change a caller makes to it also
        // changes what toString prints.
        return mIcons;
    }

    public String getAssetUri()
    {
        return mAssetUri;
    }

    /**
     * A linear creative is always active.
     */
    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public boolean isLinear()
    {
        return true;
    }

    @Override
    public void setActive(boolean isActive)
    {
        // no-op
    }

    @Override
    public String toString()
    {
        // build list of industry icons
        StringBuilder iconSections = new StringBuilder("");
        // With no icons the section stays empty, and the output goes straight from the asset URI
        // to the Creative part.
        if (mIcons.size() > 0)
        {
            iconSections.append("\n  **Industry Icon(s) - ");
            for (IndustryIcon icon : mIcons)
            {
                // Each icon starts with width, height, x and y in that order; an icon 60 by 20 at
                // 10,5 prints "(60,20,10,5) Program:" followed by the program.
                iconSections.append("\n    (");
                iconSections.append(icon.getWidth());
                iconSections.append(",");
                iconSections.append(icon.getHeight());
                iconSections.append(",");
                iconSections.append(icon.getXPosition());
                iconSections.append(",");
                iconSections.append(icon.getYPosition());
                iconSections.append(") Program:");
                iconSections.append(icon.getProgram());
                iconSections.append(" Offset:");
                iconSections.append(icon.getOffset());
                iconSections.append(" Duration:");
                iconSections.append(icon.getDuration());
                // An empty or null framework, click-through URL or source appends a single space
                // instead of a labelled line, so the icon's line simply ends.
                iconSections.append(TextUtils.isEmpty(icon.getApiFramework()) ? " " : "\n - APIFramework:" + icon.getApiFramework());
                iconSections.append(TextUtils.isEmpty(icon.getVideoClicks().getClickThroughUrl()) ? " " : "\n - ClickThroughUrl:" + icon.getVideoClicks().getClickThroughUrl());
                iconSections.append(TextUtils.isEmpty(((StaticResource) icon.getResource()).getUrl()) ? " " : "\n - Source:" + ((StaticResource) icon.getResource()).getUrl());

                // if there are any click tracking events
                if (icon.getVideoClicks().getClicktrackings().size() > 0)
                {
                    iconSections.append("\n    *Icon click tracking - ");
                    for (String url : icon.getVideoClicks().getClicktrackings())
                    {
                        iconSections.append("\n     Url:");
                        iconSections.append(url);
                    }
                }

                // if there are any view tracking events
                if (icon.getViewTrackings().size() > 0)
                {
                    iconSections.append("\n    *Icon view tracking - ");
                    for (String url : icon.getViewTrackings())
                    {
                        iconSections.append("\n     Url:");
                        iconSections.append(url);
                    }
                }
            }
        }
        StringBuilder linearCreative = new StringBuilder();
        // Order matters for reading the dump: asset URI first, then the icon section, then the
        // base class's fields.
        linearCreative.append("\n*Linear Creative:\n - assetUri:");
        linearCreative.append(mAssetUri);
        linearCreative.append(iconSections);
        linearCreative.append(super.toString());
        return linearCreative.toString();
    }
}
