package com.velnodex.android.hls.analytic;

import android.util.Log;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.android.hls.analytic.advert.Advert;
import com.velnodex.android.hls.analytic.advert.Creative;
import com.velnodex.android.hls.analytic.advert.HtmlResource;
import com.velnodex.android.hls.analytic.advert.IframeResource;
import com.velnodex.android.hls.analytic.advert.NonLinearCreative;
import com.velnodex.android.hls.analytic.advert.Resource;
import com.velnodex.android.hls.analytic.advert.StaticResource;
import com.velnodex.android.hls.analytic.advert.TrackingReport;
import com.velnodex.android.hls.analytic.advert.VideoClicks;
import com.velnodex.android.xml.VastPayload;
import com.velnodex.android.xml.VmapPayload;

import java.util.List;

/**
 * An analytic event listener implementation that logs events as an aid to debugging.
 */
public class LogAnalyticEventListener implements AnalyticEventListener {

	/**
	 * All three flags start false and are changed only through the chained setters below, so a
	 * bare instance logs callbacks but no payload contents.
	 */
	private boolean mReportAdvertDetails;

	private boolean mReportRawVmap;

	private boolean mReportRawVast;

	/**
	 * Creates an instance with no logging enabled.
	 */
	public LogAnalyticEventListener() {
		mReportAdvertDetails = false;
		mReportRawVmap = false;
		mReportRawVast = false;
	}

	/**
	 * Returns a flag indicating whether the listener will log details of detected ad breaks and adverts.
	 * 
	 * @return Flag indicating whether the listener will log details of detected ad breaks and adverts.
	 */
	public boolean isReportAdvertDetails() {
		return mReportAdvertDetails;
	}
	
	/**
	 * Returns a flag indicating whether the listener will log raw VMAP payloads.
	 * 
	 * @return Flag indicating whether the listener will log raw VMAP payloads.
	 */
	public boolean isReportRawVmap() {
		return mReportRawVmap;
	}

	/**
	 * Returns a flag indicating whether the listener will log raw VAST payloads.
	 * 
	 * @return Flag indicating whether the listener will log raw VAST payloads.
	 */
	public boolean isReportRawVast() {
		return mReportRawVast;
	}

	/**
	 * Each advert must have a linear creative, because its id is read without a null check. Video
	 * clicks and non-linear resources are checked first. An empty list logs nothing.
	 */
	private void logAdvertData(List<Advert> adverts) {
		for (Advert ad : adverts) {
			Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.logAdvertData - Advert id: " + ad.getId());
			Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.logAdvertData - Advert duration: " + ad.getDuration());
			Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.logAdvertData - Advert Velnodex id: " + ad.getVelnodexId());

			Creative lc = ad.getLinearCreative();
			Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.logAdvertData - Linear creative id: " + lc.getId());

			for (String url : ad.getImpressionUrls()) {
				Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.logAdvertData - Advert: " + ad.getId() + ", type: impression, url:" + url);
			}

			// The schedule's values are used as event types to look up reports. A type stored
			// under several keys is logged once per occurrence.
			for (String type : ad.getTrackingSchedule().values()) {
				for (TrackingReport report : ad.getTrackingReports(type)) {
					for (String url : report.getTrackingUrls()) {
						Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.logAdvertData - Advert: " + ad.getId() + ", type: " + type + ", url: " + url);
					}
				}
			}

			VideoClicks vc = lc.getVideoClicks();
			if (vc != null) {
				Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.logAdvertData - Linear creative click through: " + vc.getClickThroughUrl());
			}

			for (NonLinearCreative nlc : ad.getNonLinearCreatives()) {
				Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.logAdvertData - Non-linear creative id: " + nlc.getId());

				if (nlc.getVideoClicks() != null) {
					Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.logAdvertData - Non-linear creative click through: " + nlc.getVideoClicks().getClickThroughUrl());
				}

				// Only the three known resource kinds are logged. A null resource or any other
				// subclass produces no line.
				Resource r = nlc.getResource();
				if (r != null) {
					if (r instanceof StaticResource) {
						StaticResource sr = (StaticResource) r;
						Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.logAdvertData - Non-linear creative static resource: " + sr.getCreativeType() + " " + sr.getUrl());
					} else if (r instanceof IframeResource) {
						IframeResource ir = (IframeResource) r;
						Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.logAdvertData - Non-linear creative iFrame resource: " + ir.getUrl());
					} else if (r instanceof HtmlResource) {
						HtmlResource hr = (HtmlResource) r;
						Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.logAdvertData - Non-linear creative HTML resource( " + (hr.isEncoded() ? "encoded):" : "unencoded):") + hr.getStringData());
					}
				}
			}
		}
	}

	@Override
	public void onAdvertBreakEnd() {
		Log.i(Constant.LOG_TAG, "LogAnalyticEventListener.onAdvertBreakEnd - Called");
	}

	@Override
	public void onAdvertBreakStart() {
		Log.i(Constant.LOG_TAG, "LogAnalyticEventListener.onAdvertBreakStart - Called");
	}

	@Override
	public void onAdvertEnd(Advert advert) {
		// The advert must be non-null, since its id is read directly. The same holds in
		// onAdvertStart and onTrackingUrlCalled.
		Log.i(Constant.LOG_TAG, "LogAnalyticEventListener.onAdvertEnd - Called, advert: " + advert.getId());
	}

	@Override
	public void onAdvertStart(Advert advert) {
		Log.i(Constant.LOG_TAG, "LogAnalyticEventListener.onAdvertStart - Called, advert: " + advert.getId());
	}

	@Override
	public void onTimelineUpdateReceived(VmapPayload vmap) {
		// The stream duration is logged on every update, whatever the flags say.
		Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.onTimelineUpdateReceived - new duration: " + vmap.getStreamDuration());

		if (mReportRawVmap) {
			// Splitting between adjacent tags gives each element its own log entry. For example,
			// "<a><b/></a>" becomes the three lines "<a>", "<b/>" and "</a>". Tags separated by
			// whitespace stay on one line.
			String formatted = vmap.getRaw().replaceAll("><", ">\n<");
			for (String line : formatted.split("\n")) {
				Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.onTimelineUpdateReceived - " + line);
			}
		}

		// Advert details are logged independently of raw VMAP logging, so either, both or neither
		// may appear.
		if (mReportAdvertDetails) {
			for (AdBreak adbreak : vmap.getAdBreaks()) {
				Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.onTimelineUpdateReceived - Adbreak start: " + adbreak.getStartMillis() + " duration: " + adbreak.getDuration());
				logAdvertData(adbreak.getAdverts());
			}
		}
	}

	@Override
	public void onTrackingUrlCalled(Advert advert, String type, String url) {
		Log.i(Constant.LOG_TAG, "LogAnalyticEventListener.onTrackingUrlCalled - Called, advert: " + advert.getId() + ", type: " + type + ", url: " + url);
	}

	@Override
	public void onVastReceived(VastPayload vast) {
		Log.i(Constant.LOG_TAG, "LogAnalyticEventListener.onVastReceived - Called");

		if (mReportRawVast) {
			// Uses the same tag-splitting as VMAP, so "<x><y/></x>" becomes three lines.
			String formatted = vast.getRaw().replaceAll("><", ">\n<");
			for (String line : formatted.split("\n")) {
				Log.d(Constant.LOG_TAG, "LogAnalyticEventListener.onVastReceived - " + line);
			}
		}

		if (mReportAdvertDetails) {
			logAdvertData(vast.getAdverts());
		}
	}

	/**
	 * Sets a flag indicating whether this listener should log details of detected ad breaks and adverts. Returns
	 * a reference to this listener.
	 * 
	 * @return Reference to this listener.
	 */
	public LogAnalyticEventListener reportAdvertDetails(boolean reportAdvertDetails) {
		// Returning this allows chained setup, e.g. new
		// LogAnalyticEventListener().reportRawVast(true).reportAdvertDetails(true).
		this.mReportAdvertDetails = reportAdvertDetails;
		return this;
	}

	/**
	 * Sets a flag indicating whether this listener should log raw VAST payloads. Returns
	 * a reference to this listener.
	 * 
	 * @return Reference to this listener.
	 */
	public LogAnalyticEventListener reportRawVast(boolean reportRawVast) {
		this.mReportRawVast = reportRawVast;
		return this;
	}

	/**
	 * Sets a flag indicating whether this listener should log raw VMAP payloads. Returns
	 * a reference to this listener.
	 * 
	 * @return Reference to this listener.
	 */
	public LogAnalyticEventListener reportRawVmap(boolean reportRawVmap) {
		this.mReportRawVmap = reportRawVmap;
		return this;
	}

}
