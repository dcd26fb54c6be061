/*
 * Receives cloud messages and shows each message text as a notification that opens
 * NotLoggedInActivity with the message id attached. Registration and unregistration callbacks pass
 * the registration id to BeamTransport on a background AsyncTask. Registration pairs the id with
 * the familyMemberId stored in shared preferences, or -1 when none is stored.
 */
package com.cyratia.imbeam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.cyratia.imbeam.transport.BeamTransport;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = GCMIntentService.class.getCanonicalName();

	public GCMIntentService() {
		super(BeamApplication.SENDER_ID);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "Message received");
		Bundle extras = intent.getExtras();
		Log.d(TAG, "Bundle: " + extras.toString());
		String message = extras.getString("message_text");

		// -1 marks a missing id; NotLoggedInActivity and MainActivity act only on ids above zero.
		long messageId = -1L;
		if (extras.getString("message_id") != null) {
			messageId = Long.valueOf(extras.getString("message_id"));
		}
		// A push without message_text produces no notification, even if it carries an id.
		if (message != null) {
			generateNotification(context, message, messageId);
		} else {
			Log.e(TAG, "No message text received, skipping notification");
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(TAG, "Error received: " + errorId);
	}

	@Override
	protected void onRegistered(Context context, final String registration) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Any exception from the upload is caught and logged, so the background task still
				// completes normally.
				try {
					BeamTransport transport = ((BeamApplication) getApplication()).getTransport();
					transport.setGCMKey(BeamApplication.getSharedPreferences(GCMIntentService.this).getLong("familyMemberId", -1), registration);
				} catch(Exception e) {
					Log.d(TAG, "Issue registering for GCM", e);
				}
				return null;
			}
		}.execute((Void) null);
		Log.d(TAG, "Registration is: " + registration);
	}

	@Override
	protected void onUnregistered(Context context, final String registration) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				BeamTransport transport = ((BeamApplication) getApplication()).getTransport();
				transport.unregisterGCMKey(registration);
				return null;
			}
		}.execute((Void) null);
		Log.d(TAG, "UnRegister received: " + registration);
	}

	private static void generateNotification(Context context, String message, Long messageId) {
		Log.d(TAG, "Message: " + message);
		Log.d(TAG, "Message Id: " + messageId);

		int icon = R.drawable.ic_action_beam_notification;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);

		String title = context.getString(R.string.app_name);	

		// The tap lands in NotLoggedInActivity, which logs in again and then forwards message_id
		// to MainActivity.
		Intent notificationIntent = new Intent(context, NotLoggedInActivity.class);
		notificationIntent.putExtra("message_id", messageId);

		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The message id, cut to int, is the request code, so different ids get different
		// PendingIntents; with flags 0 an existing one with the same code is reused with its old
		// extras.
		PendingIntent intent = PendingIntent.getActivity(context, messageId.intValue(), notificationIntent, 0);

		notification.setLatestEventInfo(context, title, message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The notification id is always 0, so each new push replaces the previous notification.
		notificationManager.notify(0, notification);
	}
}
