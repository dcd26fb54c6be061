/*
 * Stand-in for the Google Analytics for Android v2 library (com.google.analytics.tracking.android,
 * libGoogleAnalyticsV2.jar), which is not served by any Maven registry. It reports an uncaught
 * exception to the (non-sending) tracker and passes the crash on to the handler it wraps.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Tracker tracker;
	private final GAServiceManager serviceManager;
	private final Thread.UncaughtExceptionHandler originalHandler;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
			Thread.UncaughtExceptionHandler originalHandler, Context context) {
		this.tracker = tracker;
		this.serviceManager = serviceManager;
		this.originalHandler = originalHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			String description = throwable.getClass().getSimpleName() + " (@" + thread.getName() + ")";
			tracker.sendException(description, throwable, true);
			serviceManager.dispatch();
		} catch (RuntimeException e) {
			// Reporting must never keep the crash from reaching the wrapped handler.
		} finally {
			if (originalHandler != null) {
				originalHandler.uncaughtException(thread, throwable);
			}
		}
	}
}
