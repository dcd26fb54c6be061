/*
 * Shows a form for choosing a new password, sends it to the server for the current account and
 * then logs in again with it. A confirmation mismatch is sent as a local broadcast that the
 * fragment's own receiver turns into an alert dialog. A successful-login broadcast is passed to
 * the hosting NotLoggedInActivity. The receiver is registered when the view is created and
 * unregistered when it is destroyed.
 */
package com.cyratia.imbeam.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.NotLoggedInActivity;
import com.cyratia.imbeam.R;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.tasks.LoginTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.transport.model.Session;

public class ChangePasswordFragment extends BeamFragment {
	
	public static final String ACTION_SUCCESSFUL_LOGIN = "Action.SuccessfulLogin";
	public static final String ACTION_PASSWORD_MISMATCH = "Action.PasswordMismatch";
	
	private BroadcastReceiver changePasswordReceiver;
	
	public static ChangePasswordFragment newInstance() {
		return new ChangePasswordFragment();
	}
	
	/**
	 * Handles only the two actions registered in onCreateView; a null action or any other action
	 * is ignored.
	 */
	protected class ChangePasswordReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action != null){
				if(action.equals(ACTION_PASSWORD_MISMATCH)){
					getBeamActivity().showAlertDialog(R.string.somethings_not_right,R.string.passwords_dont_match,
							R.string.ok, -1, null, null);
				}else if(action.equals(ACTION_SUCCESSFUL_LOGIN)){
					((NotLoggedInActivity)getActivity()).handleSuccessfulLogin((Session) intent.getExtras().getParcelable("session"));
				}
			}
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		final View rootView = inflater.inflate(R.layout.change_password, null);
		
		changePasswordReceiver = new ChangePasswordReceiver();
		
		IntentFilter intents = new IntentFilter();
		intents.addAction(ACTION_SUCCESSFUL_LOGIN);
		intents.addAction(ACTION_PASSWORD_MISMATCH);

		// Registered on the application-wide LocalBroadcastManager, so broadcasts sent with these
		// action strings from anywhere in the app reach this receiver while the view exists.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
			.registerReceiver(changePasswordReceiver, intents);
		
		Typeface font = ((BeamApplication)getActivity().getApplication()).getFont(BeamApplication.SCRIPT_FONT);
        ((TextView)rootView.findViewById(R.id.reset_password)).setTypeface(font);
		
		rootView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final String password = ((EditText)rootView.findViewById(R.id.password)).getText().toString();
				String passwordConfirmation = ((EditText)rootView.findViewById(R.id.password_confirmation)).getText().toString();
				
				// The check is an exact string match; two empty fields count as matching and are
				// sent on.
				if(password.equals(passwordConfirmation)){
					new BeamAsyncTask<Void, BeamAccount>(getSherlockActivity(), "Changing password..."){
						@Override
						protected BeamAccount handleDoInBackground(BeamTransport beamTransport, Void... params) {
							// Changes the password for the account held by the hosting activity,
							// then logs in with the returned email and the new password.
							return beamTransport.changePassword(getBeamAccount().getId(), password);
						}

						@Override
						protected void handlePostExecute(BeamAccount result) {
							new LoginTask(getActivity(), result.getEmail(), password).execute();
						}
					}.execute((Void) null);
				}else{
					// The mismatch goes out as a broadcast instead of a direct dialog;
					// ChangePasswordReceiver above receives it and shows the alert.
					LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(ACTION_PASSWORD_MISMATCH));
				}
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.unregisterReceiver(changePasswordReceiver);
	}

}
