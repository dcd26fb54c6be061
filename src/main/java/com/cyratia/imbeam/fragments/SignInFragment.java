/*
 * Sign-in form. Submit starts a LoginTask with the typed email and password. Results arrive as
 * local broadcasts that LoginReceiver handles. An invalid login shows an alert whose reset button
 * carries ACTION_RETRIEVE_PASSWORD. That action and the forgot link both open
 * ResetPasswordFragment through handleResetPassword. A successful login passes the broadcast's
 * Session to NotLoggedInActivity. The receiver is registered in onCreateView and unregistered in
 * onDestroyView.
 */
package com.cyratia.imbeam.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.NotLoggedInActivity;
import com.cyratia.imbeam.R;
import com.cyratia.imbeam.tasks.LoginTask;
import com.cyratia.imbeam.transport.model.Session;

public class SignInFragment extends BeamFragment {

    private BroadcastReceiver loginReceiver;
    /**
     * The three actions the receiver listens for; their strings differ from the reset-password
     * actions, so neither receiver acts on the other's broadcasts.
     */
    public static final String ACTION_SUCCESSFUL_LOGIN = "Action.SuccessfulLogin";
    public static final String ACTION_INVALID_LOGIN = "Action.InvalidLogin";
    public static final String ACTION_RETRIEVE_PASSWORD = "Action.RetrievePassword";

    public SignInFragment() {
        // Required empty public constructor
    }

    public static SignInFragment newInstance() {
        SignInFragment loginFragment = new SignInFragment();
        Bundle args = new Bundle();
        loginFragment.setArguments(args);
        return loginFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.login_form, null);

        TextView loginTitle = (TextView) rootView.findViewById(R.id.please_sign_in);
        loginTitle.setTypeface(((BeamApplication) getActivity().getApplication()).getFont(BeamApplication.SCRIPT_FONT));

        rootView.findViewById(R.id.forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleResetPassword();
            }
        });

        rootView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are read on the main thread at tap time, so the values are whatever
                // the fields hold at that moment.
                String email = ((EditText) rootView.findViewById(R.id.email)).getText().toString();
                String password = ((EditText) rootView.findViewById(R.id.password)).getText().toString();
                // No result is read here; outcomes are handled only by the receiver registered
                // below for the three actions.
                new LoginTask(getActivity(), email, password).execute();
            }
        });

        // Registered against the application context, so the unregister call in onDestroyView must
        // use the same manager instance, which it does.
        loginReceiver = new LoginReceiver();
        IntentFilter loginIntents = new IntentFilter();
        loginIntents.addAction(ACTION_INVALID_LOGIN);
        loginIntents.addAction(ACTION_RETRIEVE_PASSWORD);
        loginIntents.addAction(ACTION_SUCCESSFUL_LOGIN);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(loginReceiver, loginIntents);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(loginReceiver);
    }

    /**
     * Replaces android.R.id.content with the reset screen under the tag "resetPassword". The four
     * animations cover entering, leaving and the reverse on back. addToBackStack(null) lets the
     * reset screen's popBackStack bring this form back.
     */
    private void handleResetPassword() {
        ResetPasswordFragment resetPasswordFragment = ResetPasswordFragment.newInstance();
        SherlockFragmentActivity activity = getSherlockActivity();
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(android.R.id.content, resetPasswordFragment, "resetPassword")
                .addToBackStack(null)
                .commit();
    }

    protected class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The success branch needs a NotLoggedInActivity host and a "session" extra holding a
            // Session Parcelable.
            if (action != null) {
                if (action.equals(ACTION_INVALID_LOGIN)) {
                    // The reset button carries ACTION_RETRIEVE_PASSWORD, which comes back to the
                    // branch below.
                    getBeamActivity().showAlertDialog(
                            R.string.invalid_password, R.string.invalid_password_message,
                            R.string.reset, R.string.try_again, ACTION_RETRIEVE_PASSWORD, null);
                } else if (action.equals(ACTION_RETRIEVE_PASSWORD)) {
                    handleResetPassword();
                } else if (action.equals(ACTION_SUCCESSFUL_LOGIN)) {
                    ((NotLoggedInActivity) getActivity()).handleSuccessfulLogin((Session)intent.getExtras().getParcelable("session"));
                }
            }
        }
    }
}
