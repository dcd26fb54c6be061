/*
 * Stand-in for the Google Cloud Messaging client library (com.google.android.gcm, gcm.jar), which is
 * not served by any Maven registry. It talks to no push service: register() makes up a
 * registration id and hands it to the app's GCMIntentService the way the real service would, and
 * unregister() hands the stored id back. Only the members the app uses are here.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * The stand-in needs no Google services on the device, so every device is supported.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Nothing to check: the stand-in needs no permissions of its own.
	 */
	public static void checkManifest(Context context) {
	}

	/**
	 * Returns the stored registration id, or "" when the device is not registered.
	 */
	public static String getRegistrationId(Context context) {
		// Unlike the real registrar, this stub still returns an id that was stored by an older app
		// version.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Asks for a registration id. The answer arrives, as with the real service, as a REGISTRATION
	 * intent at the app's GCMIntentService, which stores it and calls onRegistered.
	 */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String registrationId = "stub-" + UUID.randomUUID().toString();
		Log.d(TAG, "Registering " + context.getPackageName() + " as " + registrationId);
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
		startIntentService(context, intent);
	}

	/**
	 * Hands the stored registration id back to the app's GCMIntentService with the "unregistered"
	 * extra, which clears it and calls onUnregistered. Does nothing when not registered.
	 */
	public static void unregister(Context context) {
		String registrationId = getRegistrationId(context);
		if (registrationId.length() == 0) {
			Log.d(TAG, "Not registered, nothing to unregister");
			return;
		}
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, registrationId);
		startIntentService(context, intent);
	}

	/**
	 * Starts the app's service, named <package>.GCMIntentService as with the real library.
	 */
	static void startIntentService(Context context, Intent intent) {
		String packageName = context.getPackageName();
		intent.setClassName(packageName, packageName + ".GCMIntentService");
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	static void clearRegistrationId(Context context) {
		getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
