/*
 * Stand-in for the Google Cloud Messaging client library (com.google.android.gcm, gcm.jar), which is
 * not served by any Maven registry. The receiver the manifest declares: it forwards what it
 * receives to the app's <package>.GCMIntentService, as the real one does.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// No wake lock is taken here, unlike the real receiver.
		GCMRegistrar.startIntentService(context, new Intent(intent));
	}
}
