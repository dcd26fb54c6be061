/*
 * Reset-password screen. Submit sends the typed email to the transport in the background and
 * reports the outcome as a local broadcast. The fragment's own receiver turns that broadcast into
 * an alert. The "sent" alert carries ACTION_SIGNIN as its button action, and the receiver handles
 * that action by popping the back stack. The receiver is registered in onCreateView and
 * unregistered in onDestroyView, so each view has exactly one registration.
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

import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.R;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.FamilyMember;

public class ResetPasswordFragment extends BeamFragment {

    /**
     * These actions travel only between this fragment and its receiver, and their strings differ
     * from the sign-in actions. ACTION_SIGNIN is also handed to showAlertDialog as a button
     * action.
     */
    public static final String ACTION_INVALID_EMAIL = "Action.InvalidEmail";
    public static final String ACTION_MESSAGE_SENT = "Action.MessageSent";
    public static final String ACTION_SIGNIN = "Action.Signin";
    /**
     * Replaced with a new instance on every onCreateView; onDestroyView unregisters the current
     * one.
     */
    private BroadcastReceiver resetPasswordReceiver;

    public ResetPasswordFragment() {
        // Required empty public constructor
    }

    public static ResetPasswordFragment newInstance() {
        ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        resetPasswordFragment.setArguments(args);
        return resetPasswordFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.reset_password, null);

        // Registered against the application context through LocalBroadcastManager, so only
        // broadcasts sent inside this app process reach it.
        resetPasswordReceiver = new ResetPasswordReceiver();
        IntentFilter intents = new IntentFilter();
        intents.addAction(ACTION_INVALID_EMAIL);
        intents.addAction(ACTION_MESSAGE_SENT);
        intents.addAction(ACTION_SIGNIN);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
                resetPasswordReceiver, intents);

        TextView resetPassword = (TextView) rootView.findViewById(R.id.reset_password);
        // The cast requires the application to be a BeamApplication.
        resetPassword.setTypeface(((BeamApplication) getActivity().getApplication()).getFont(BeamApplication.SCRIPT_FONT));

        rootView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view is read here, on the main thread, so the email is what the field holds
                // when submit is tapped.
                final String email = ((EditText) rootView.findViewById(R.id.email)).getText().toString();
                new BeamAsyncTask<Void, FamilyMember>(getSherlockActivity(), "Finding...") {
                    @Override
                    protected void handleNotFound(BeamTransport.TransportException te) {
                        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(
                                new Intent(ACTION_INVALID_EMAIL));
                    }

                    @Override
                    protected FamilyMember handleDoInBackground(BeamTransport beamTransport, Void... voids) {
                        return beamTransport.resetPasswordRequest(email);
                    }

                    @Override
                    protected void handlePostExecute(FamilyMember familyMember) {
                        // The returned member is ignored; only the fact of success is signalled.
                        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(
                                new Intent(ACTION_MESSAGE_SENT));
                    }
                }.execute((Void) null);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so a rebuilt view never leaves a second
        // receiver registered.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
                resetPasswordReceiver);
    }

    /**
     * An inner class, so each branch acts on this fragment's activity and fragment manager when
     * the broadcast arrives.
     */
    protected class ResetPasswordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_INVALID_EMAIL)) {
                    getBeamActivity().showAlertDialog(
                            R.string.invalid_password, R.string.email_not_valid,
                            R.string.ok, -1, null, null);
                } else if (action.equals(ACTION_MESSAGE_SENT)) {
                    getBeamActivity().showAlertDialog(
                            R.string.check_your_email, R.string.reset_message,
                            R.string.sign_in, -1, ACTION_SIGNIN, null);
                } else if (action.equals(ACTION_SIGNIN)) {
                    // SignInFragment adds this screen with addToBackStack, so popping returns to
                    // the sign-in form.
                    getFragmentManager().popBackStack();
                }
            }
        }
    }
}
