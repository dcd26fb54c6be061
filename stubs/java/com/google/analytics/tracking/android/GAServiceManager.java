/*
 * Stand-in for the Google Analytics for Android v2 library (com.google.analytics.tracking.android,
 * libGoogleAnalyticsV2.jar), which is not served by any Maven registry. There is nothing to
 * dispatch: the stand-in tracker sends nothing.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static GAServiceManager instance;

	private GAServiceManager() {
	}

	public static synchronized GAServiceManager getInstance() {
		if (instance == null) {
			instance = new GAServiceManager();
		}
		return instance;
	}

	public void setDispatchPeriod(int dispatchPeriodInSeconds) {
	}

	/**
	 * Does nothing in this stub, while the real library sends the queued hits.
	 */
	public void dispatch() {
	}
}
