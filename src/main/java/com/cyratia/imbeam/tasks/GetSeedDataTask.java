/*
 * Fetches the spirit and business lists from the transport, packs both into one intent and
 * broadcasts it locally. Both lookups finish before the intent is returned, so nothing reaches
 * this method's return if either one throws.
 */
package com.cyratia.imbeam.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cyratia.imbeam.BeamActivity;
import com.cyratia.imbeam.NotLoggedInActivity;
import com.cyratia.imbeam.transport.BeamTransport;

/**
 * Loads the spirits and businesses the signed-in screens offer, and hands them on with
 * NotLoggedInActivity.ACTION_SEED_DATA_LOOKUP_SUCCESS.
 */
public class GetSeedDataTask extends BeamAsyncTask<Void, Intent> {

	public GetSeedDataTask(NotLoggedInActivity activity) {
		super(activity);
	}

	@Override
	protected Intent handleDoInBackground(BeamTransport transport, Void... params) {
		Intent intent = new Intent(NotLoggedInActivity.ACTION_SEED_DATA_LOOKUP_SUCCESS);
		intent.putParcelableArrayListExtra(BeamActivity.EXTRA_BEAM_SPIRITS, transport.getSpirits());
		intent.putParcelableArrayListExtra(BeamActivity.EXTRA_BEAM_BUSINESSES, transport.getBusinesses());
		return intent;
	}

	@Override
	protected void handlePostExecute(Intent intent) {
		// The broadcast goes through the application context's local broadcast manager, so only
		// receivers in this app's process get the lists.
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
	}
}
