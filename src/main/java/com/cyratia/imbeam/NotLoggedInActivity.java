/*
 * Runs the logged-out flow and automatic login. On first creation it reads preferences to show age
 * verification, the intro, or a splash screen followed by a login with the stored session. An
 * account lookup reports its outcome as a local broadcast, and AccountReceiver turns each action
 * into the next step: change password, verify account, load seed data, or hand off to
 * MainActivity. Broadcasts are received only between onStart and onStop.
 */
package com.cyratia.imbeam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyratia.imbeam.fragments.ChangePasswordFragment;
import com.cyratia.imbeam.fragments.LPAFragment;
import com.cyratia.imbeam.fragments.PointOfEntryFragment;
import com.cyratia.imbeam.fragments.SplashFragment;
import com.cyratia.imbeam.fragments.VerifyAccountFragment;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.tasks.GetSeedDataTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.transport.model.Business;
import com.cyratia.imbeam.transport.model.Session;
import com.cyratia.imbeam.transport.model.Spirit;

import java.util.ArrayList;

/**
 * Activity that contains non-logged in content.
 *
 */
public class NotLoggedInActivity extends BeamActivity {

	public static final String ACTION_ACCOUNT_VERIFY = "Action.AccountVerify";
	public static final String ACTION_ACCOUNT_FORCE_RESET = "Action.AccountForceReset";
	public static final String ACTION_SEED_DATA_LOOKUP_SUCCESS = "Action.SpiritLookupSuccess";
	public static final String ACTION_ACCOUNT_LOOKUP_SUCCESS = "Action.AccountLookupSuccess";

	private static final String TAG = NotLoggedInActivity.class.getCanonicalName();
	/**
	 * A new receiver is created in every onStart and removed in onStop, so broadcasts sent while
	 * the activity is stopped are lost.
	 */
	private BroadcastReceiver accountReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.not_logged_in);

		// Check if the user has verified his birth date. If not then take him there,
		// otherwise take him to login screen
		if (savedInstanceState == null) {
			SharedPreferences prefs = BeamApplication.getSharedPreferences(this);
			boolean ageVerified = prefs.getBoolean("verified_age", false);
			if (ageVerified) {
				String email = BeamApplication.getSharedPreferences(this).getString("email", null);

				// An age-verified user with no stored email has never logged in, so the intro is
				// shown.
				if (email == null) {
					replaceFragment(PointOfEntryFragment.newInstance(), "Intro");
				} else {
					// Show splash screen
					replaceFragment(SplashFragment.newInstance(), "Splash");

					// Log in to existing account
					setSession(new Session(email,
							BeamApplication.getSharedPreferences(this).getLong("familyMemberId", -1),
							BeamApplication.getSharedPreferences(this).getString("token", null), false));
					// The session is rebuilt from stored email, familyMemberId (-1 if missing) and
					// token before the lookup, because the lookup reads getSession().
					lookupBeamAccount();
				}
			} else {
				replaceFragment(LPAFragment.newInstance(), "VerifyAge");
			}
		}
	}

	@Override 
	public void onStart() {
		super.onStart();

		accountReceiver = new AccountReceiver();

		// Setup our intents and register our receiver
		IntentFilter accountIntentFilter = new IntentFilter();
		accountIntentFilter.addAction(ACTION_ACCOUNT_LOOKUP_SUCCESS);
		accountIntentFilter.addAction(ACTION_SEED_DATA_LOOKUP_SUCCESS);
		accountIntentFilter.addAction(ACTION_ACCOUNT_FORCE_RESET);
		accountIntentFilter.addAction(ACTION_ACCOUNT_VERIFY);

		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(accountReceiver, accountIntentFilter);
	}

	@Override 
	public void onStop() {
		super.onStop();

		// Unregister the receiver
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(accountReceiver);
	}

	/**
	 * Saving these three values is what lets onCreate log in automatically on a later launch.
	 */
	public void handleSuccessfulLogin(Session session) {
		// Store the session information in the shared preferences
		BeamApplication.getSharedPreferences(this).edit()
																	.putString("email", session.getEmail())
																	.putString("token", session.getToken())
																	.putLong("familyMemberId", session.getFamilyMemberId()).commit();

		setSession(session);
		lookupBeamAccount();
	}

	public void lookupBeamAccount() {
		BeamAsyncTask<Void, BeamAccount> getAccount = new BeamAsyncTask<Void, BeamAccount>(
				this, "Getting account details") {
			@Override
			protected BeamAccount handleDoInBackground(
					BeamTransport transport, Void... params) {
				return transport.lookupAccount(getSession().getFamilyMemberId());
			}

			@Override
			protected void handlePostExecute(BeamAccount result) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_BEAM_ACCOUNT, result);
				// Force reset is checked first; an account that needs a reset and is also invalid
				// goes to ChangePassword.
				if (result.isForceReset()) {
					intent.setAction(ACTION_ACCOUNT_FORCE_RESET);
				} else if (!result.isValid()) {
					intent.setAction(ACTION_ACCOUNT_VERIFY);
				} else {
					// Lookup the spirit list
					intent.setAction(ACTION_ACCOUNT_LOOKUP_SUCCESS);
				}

				// The outcome goes through a broadcast, so AccountReceiver acts on it only while
				// the activity is started.
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			}
		};
		getAccount.execute((Void) null);
	}

	protected class AccountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			BeamAccount beamAccount = (BeamAccount) intent.getSerializableExtra(EXTRA_BEAM_ACCOUNT);
			// The account is stored before the action is checked, so every branch below can read
			// it.
			if (beamAccount != null) {
				setBeamAccount(beamAccount);
			}

			String action = intent.getAction();
			// Skipping the steps while finishing keeps a late broadcast from changing fragments or
			// starting activities.
			if (action != null && !isFinishing()) {
				if (action.equals(ACTION_ACCOUNT_LOOKUP_SUCCESS)) {		
					Log.d(TAG, "Logged in successfully, sending intent");
					// Lookup seed data
					new GetSeedDataTask(NotLoggedInActivity.this).execute();
				} else if (action.equals(ACTION_ACCOUNT_VERIFY)) {
					Log.d(TAG, "Account validation");
					replaceFragmentFromRight(VerifyAccountFragment.newInstance(), "VerifyAccount");
				} else if (action.equals(ACTION_ACCOUNT_FORCE_RESET)) {
					Log.d(TAG, "Forcing reset");
					replaceFragmentFromRight(ChangePasswordFragment.newInstance(), "ChangePassword");
				} else if (action.equals(ACTION_SEED_DATA_LOOKUP_SUCCESS)) {
					// Send the user to the main activity
					long messageId = getIntent().getLongExtra("message_id", -1L);
					Log.d(TAG, "Message id is (account receiver): " + messageId);
					Log.d(TAG, "Is task root: " + isTaskRoot());
					ArrayList<Spirit> spirits = intent.getParcelableArrayListExtra(EXTRA_BEAM_SPIRITS);
					ArrayList<Business> businesses = intent.getParcelableArrayListExtra(EXTRA_BEAM_BUSINESSES);
					setSpirits(spirits);
					setBusinesses(businesses);
					// When this activity is the task root, MainActivity is started with the
					// account, session, seed data and message id.
					if (isTaskRoot()) {
						// If this app was launched without a task then launch a back stack
						Intent mainIntent = new Intent(NotLoggedInActivity.this, MainActivity.class);
						mainIntent.putExtra(EXTRA_BEAM_ACCOUNT, getBeamAccount());
						mainIntent.putExtra(EXTRA_SESSION_DATA, getSession());
						mainIntent.putExtra(EXTRA_BEAM_SPIRITS, getSpirits());
						mainIntent.putExtra(EXTRA_BEAM_BUSINESSES, getBusinesses());
						mainIntent.putExtra("message_id", messageId);
						startActivity(mainIntent);
					} else if (messageId > 0) {
						// Otherwise send an intent indicating a message push
						LocalBroadcastManager bm = LocalBroadcastManager.getInstance(NotLoggedInActivity.this);
						Intent i = new Intent(MainActivity.ACTION_PUSH_RECEIVED);
						i.putExtra("message_id", messageId);
						bm.sendBroadcast(i);
						Log.d(TAG, "Sending intent for message: " + MainActivity.ACTION_PUSH_RECEIVED);

					}
					// Finishes after every seed-data success, so Back does not return to the login
					// flow.
					finish();
				} 
			}
		}
	}
}
