package com.cyratia.imbeam.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * Provides an easy way to manage when a session starts and stops, considered
 * 1 minute after the last screen was viewed.
 *
 */
public class GoogleAnalyticsSessionManager {

  private static final String TAG = GoogleAnalyticsSessionManager.class.getCanonicalName();

 // The session timeout is 1 minute.
  private static long sessionTimeout = 60 * 1000;

  public static final String ANALYTICS_ID = "UA-XXXXXXXX-X";

  public static final int DISPATCH_PERIOD = 30;

  public static void setupTracker(Context context) {
    Tracker tracker = getTracker(context);

    // Setup runs only when no default tracker exists or it uses another ID, so repeated calls do
    // not stack exception handlers.
    if (tracker == null || !tracker.getTrackingId().equals(ANALYTICS_ID)) {
      // Private tracker
      GoogleAnalytics instance = GoogleAnalytics.getInstance(context);
      Tracker t = instance.getTracker(ANALYTICS_ID);
      // Add an exception handler with tracking and dispatching to old handler
      Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
          t,
          GAServiceManager.getInstance(),
          Thread.getDefaultUncaughtExceptionHandler(),
          context);

      Thread.setDefaultUncaughtExceptionHandler(myHandler);

      instance.setDefaultTracker(t);

      // Set the period of time GA will dispatch messages in the background
      GAServiceManager.getInstance().setDispatchPeriod(DISPATCH_PERIOD);
    }
  }

  public static void fragmentShown(Fragment fragment) {
    checkSession(fragment.getActivity().getApplication());

    String fragmentName = nameForFragment(fragment);

    getTracker(fragment.getActivity().getApplicationContext()).sendView(fragmentName);
  }

  /**
   * Just views the activity on this path
   * 
   * @param activity
   */
  public static void activityShown(Activity activity) {
    checkSession(activity.getApplication());

    String activityName = nameForActivity(activity);

    getTracker(activity.getApplication()).sendView(activityName);
  }

  /**
   * Shows a sub section of an activity, such as gallery, bio, edit, etc.
   * 
   * @param activity The parent activity
   * @param section The title to show as the "view"
   */
  public static void sectionShown(Activity activity, String section) {
    checkSession(activity.getApplication());

    getTracker(activity.getApplication()).sendView(section);
  }

  /**
   * Tracks a particular path is viewed.
   *
   * @param screenName the name of this particular screen or activity.
   */
  public static void trackView(Activity activity, String screenName) {
    // Unlike the *Shown methods this skips checkSession, so it neither starts a session nor
    // refreshes the idle time.
    getTracker(activity.getApplication()).sendView(screenName);
  }

  /**
   * Tracks an event that occurs.
   *
   * @param category
   * @param event
   * @param label
   * @param number
   */
  public static void trackEvent(Activity activity, String category, String event, String label, long number) {
    getTracker(activity.getApplication()).sendEvent(category, event, label, number);
  }

  public static void trackException(Activity activity, Throwable throwable) {
    // getMessage() may be null for exceptions built without a message.
    getTracker(activity.getApplication()).sendException(throwable.getMessage(), throwable, false);
  }

  /**
   * Helper method to determine the state of the session
   * @param context
   */
  public static void checkSession(Context context) {
    // With lastActivity at 0 the first call always starts a session. Example: views 30 s apart
    // share a session, 61 s apart start a new one.
    if (System.currentTimeMillis() - lastActivity > sessionTimeout) {
      // Start a new session
      getTracker(context).setStartSession(true);
    }

    // Updated on every call, so the timeout counts from the most recent view, not the session
    // start.
    lastActivity = System.currentTimeMillis();
  }

  //
  // Support to make sure that we always send in the correct session information
  //
  private static long lastActivity = 0;

  /**
   * Gets the default tracker.
   * @param context
   * @return
   */
  public static Tracker getTracker(Context context) {
    return GoogleAnalytics.getInstance(context).getDefaultTracker();
  }

  public static void dispatch() {
    GAServiceManager.getInstance().dispatch();
  }

  private static String nameForFragment(Fragment fragment) {
    // Always map the fragment names to somethign more friendly
    String name = fragment.getClass().getSimpleName();
    // Example: "FamilyTreeFragment" becomes "FamilyTreeView", then "Family Tree View".
    name = name.replace("Fragment", "View");
    // Space out based on capital letters
    name = name.replaceAll("([a-z])([A-Z])", "$1 $2");

    return name;
  }

  private static String nameForActivity(Activity activity) {
    // Always map the activity names to somethign more friendly
    String name = activity.getClass().getSimpleName();
    name = name.replace("Activity", "View");
    // Space out based on capital letters
    name = name.replaceAll("([a-z])([A-Z])", "$1 $2");

    return name;
  }

}
