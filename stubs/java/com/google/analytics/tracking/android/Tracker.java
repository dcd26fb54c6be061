/*
 * Stand-in for the Google Analytics for Android v2 library (com.google.analytics.tracking.android,
 * libGoogleAnalyticsV2.jar), which is not served by any Maven registry. It sends nothing and only
 * logs what would have been sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private static final String TAG = "GoogleAnalytics";

	private final String trackingId;
	private boolean startSession;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public void setStartSession(boolean startSession) {
		this.startSession = startSession;
	}

	public void sendView(String appScreen) {
		Log.d(TAG, "view " + appScreen + session());
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value + session());
	}

	public void sendException(String description, Throwable throwable, boolean fatal) {
		Log.d(TAG, "exception " + description + (fatal ? " (fatal)" : "") + session(), throwable);
	}

	/**
	 * The session flag goes with the next hit only, as with the real tracker.
	 */
	private String session() {
		String text = startSession ? " [new session]" : "";
		startSession = false;
		return text;
	}
}
