/*
 * Sends the edited account through the transport and, once that call returns, broadcasts a bare
 * success action to the settings screen.
 */
package com.cyratia.imbeam.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cyratia.imbeam.R;
import com.cyratia.imbeam.SettingsActivity;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;

/**
 * Sends the edited account to the server, then tells the settings screen with
 * SettingsActivity.ACTION_UPDATE_SUCCESSFUL.
 */
public class UpdateAccountTask extends BeamAsyncTask<Void, BeamAccount> {

	private BeamAccount account;

	public UpdateAccountTask(SettingsActivity activity, BeamAccount account) {
		super(activity, activity.getString(R.string.updating_account));
		// The account is held until the background step sends it.
		this.account = account;
	}

	@Override
	protected BeamAccount handleDoInBackground(BeamTransport transport, Void... params) {
		return transport.updateAccount(account);
	}

	@Override
	protected void handlePostExecute(BeamAccount result) {
		// The intent carries only its action. The account the transport returned is not attached.
		LocalBroadcastManager.getInstance(activity.getApplicationContext())
				.sendBroadcast(new Intent(SettingsActivity.ACTION_UPDATE_SUCCESSFUL));
	}
}
