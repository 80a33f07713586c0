package com.velnodex.android.hls.analytic;

/**
 * Holds constants shared across the analytic package. The private constructor stops instantiation,
 * so every member is read through the class name.
 */
public class Constant {

	/**
	 * Prevent instantiation of this class.
	 */
	private Constant() {
	}

	/**
	 * Defines an application-wide tag to be used for Android log messages originating
	 * from the YOADManagement library.
	 */
	public static final String LOG_TAG = "YoAdManagement";

	/**
	 * Delay in milliseconds associated with the end of an advert.
	 */
	public static final int ADVERT_END_DELAY_MILLIS = 7000;

	/**
	 * Delay in milliseconds associated with the end of an advert break.
	 */
	public static final int ADVERT_BREAK_END_DELAY_MILLIS = 8000;

	/**
	 * Tolerance window of a trackable event's occurrence while seeking
	 */
	public static final int EVENT_CUEPOINT_TOL = 10;

	/**
	 * Expected number of milliseconds between receipt of heartbeats from session.
	 */
	public static final int HEARTBEAT_RANGE = 1000;

}
