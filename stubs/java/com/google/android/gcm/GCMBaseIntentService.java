/*
 * Stand-in for the Google Cloud Messaging client library (com.google.android.gcm, gcm.jar), which is
 * not served by any Maven registry. Like the real class it is the IntentService the app extends,
 * turning registration, unregistration, error and message intents into callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {
	private static final String TAG = "GCMBaseIntentService";

	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	public final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		if (context == null) {
			context = this;
		}
		String action = intent.getAction();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			handleRegistration(context, intent);
		} else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			// Every message goes to onMessage here; the real class sends deleted-messages notices
			// to onDeletedMessages instead.
			onMessage(context, intent);
		} else {
			Log.d(TAG, "Ignoring intent with action " + action);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
		String error = intent.getStringExtra(EXTRA_ERROR);
		if (unregistered != null) {
			GCMRegistrar.clearRegistrationId(context);
			onUnregistered(context, unregistered);
		} else if (error != null) {
			// Every error reaches onError directly here; the real library retries
			// SERVICE_NOT_AVAILABLE with backoff, asking onRecoverableError first.
			onError(context, error);
		} else if (registrationId != null) {
			GCMRegistrar.setRegistrationId(context, registrationId);
			onRegistered(context, registrationId);
		} else {
			Log.d(TAG, "Registration intent without id, error or unregistered extra");
		}
	}
}
