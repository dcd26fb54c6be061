/*
 * Stand-in for the Google Analytics for Android v2 library (com.google.analytics.tracking.android,
 * libGoogleAnalyticsV2.jar), which is not served by any Maven registry. It sends nothing; only the
 * members the app uses are here.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private Tracker defaultTracker;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * One tracker per id. As with the real library, the first tracker made becomes the default
	 * when there is none yet.
	 */
	public synchronized Tracker getTracker(String trackingId) {
		if (trackingId == null) {
			throw new IllegalArgumentException("trackingId cannot be null");
		}
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			trackers.put(trackingId, tracker);
			if (defaultTracker == null) {
				defaultTracker = tracker;
			}
		}
		return tracker;
	}

	/**
	 * Null until a tracker has been made or set.
	 */
	public synchronized Tracker getDefaultTracker() {
		return defaultTracker;
	}

	public synchronized void setDefaultTracker(Tracker tracker) {
		defaultTracker = tracker;
	}
}
