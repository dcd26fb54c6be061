/*
 * Signs in with the email and password given at construction, then broadcasts the result locally.
 * A 401 from the server becomes a null session, and handlePostExecute turns that into the
 * invalid-login action.
 */
package com.cyratia.imbeam.tasks;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cyratia.imbeam.R;
import com.cyratia.imbeam.fragments.SignInFragment;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.Session;

/**
 * Signs in and broadcasts the outcome: Action.SuccessfulLogin with the session, or
 * Action.InvalidLogin when the server refuses the email and password.
 */
public class LoginTask extends BeamAsyncTask<Void, Session> {

	private String email;
	private String password;

	public LoginTask(Activity activity, String email, String password) {
		super(activity, activity.getString(R.string.signing_in));
		this.email = email;
		this.password = password;
	}

	@Override
	protected Session handleDoInBackground(BeamTransport transport, Void... params) {
		try {
			return transport.login(email, password);
		} catch (BeamTransport.TransportException e) {
			// A 401 means the credentials were refused. Returning null lets handlePostExecute
			// report that. Any other TransportException is rethrown to the base class.
			if (e.getCode() == 401) {
				return null;
			}
			throw e;
		}
	}

	@Override
	protected void handlePostExecute(Session session) {
		Intent intent;
		if (session == null) {
			intent = new Intent(SignInFragment.ACTION_INVALID_LOGIN);
		} else {
			intent = new Intent(SignInFragment.ACTION_SUCCESSFUL_LOGIN);
			// Session is Parcelable, so it can travel as an extra of the local broadcast.
			intent.putExtra("session", session);
		}
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
	}
}
