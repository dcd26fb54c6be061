/*
 * Collects a user's first name, last name and postal code, checks that the terms box is ticked and
 * no field is empty, then sends the details to the server on a background task and moves on to
 * AboutYourselfFragment. Failed checks are not shown directly. The click handler sends a local
 * broadcast, and the receiver registered while the view exists turns each action into an alert
 * dialog. The receiver is registered in onCreateView and unregistered in onDestroyView, so the two
 * calls must stay paired on the same field. Known values from the current BeamAccount are copied
 * into the form before it appears.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.R;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VerifyAccountFragment extends BeamFragment {

    /**
     * Set on each onCreateView and read by onDestroyView, so the instance unregistered is the one
     * that was registered.
     */
    private BroadcastReceiver verifyAccountReceiver;
    /**
     * Both action strings are sent by the submit handler and matched in VerifyAccountReceiver, and
     * each must be in the IntentFilter for its dialog to appear.
     */
    public static final String ACTION_MISSING_FIELDS = "Action.MissingFields";
    public static final String ACTION_AGREE_TERMS = "Action.AgreeTerms";

    public static VerifyAccountFragment newInstance() {
        return new VerifyAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View v = inflater.inflate(R.layout.verify_account, null);

        // A new receiver is created for each view, and LocalBroadcastManager keeps these
        // broadcasts inside the app's process.
        verifyAccountReceiver = new VerifyAccountReceiver();
        IntentFilter intents = new IntentFilter();
        intents.addAction(ACTION_MISSING_FIELDS);
        intents.addAction(ACTION_AGREE_TERMS);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(verifyAccountReceiver, intents);


        TextView header = (TextView)v.findViewById(R.id.verify_account);
        BeamApplication application = (BeamApplication)getActivity().getApplication();
        header.setTypeface(application.getFont(BeamApplication.SCRIPT_FONT));

        //populate any values that we already have
        BeamAccount account = getBeamAccount();
        ((EditText)v.findViewById(R.id.first_name)).setText(account.getFirstName());
        ((EditText)v.findViewById(R.id.last_name)).setText(account.getLastName());
        ((EditText)v.findViewById(R.id.postal)).setText(account.getPostalCode());


        v.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are read when the button is pressed, so edits made after the prefill are
                // what get sent; they are final so the anonymous task can capture them.
                final String firstname = ((EditText)v.findViewById(R.id.first_name)).getText().toString();
                final String lastname = ((EditText)v.findViewById(R.id.last_name)).getText().toString();
                final String postal = ((EditText)v.findViewById(R.id.postal)).getText().toString();
                final boolean consumerAgree = ((CheckBox)getView().findViewById(R.id.term_checkbox)).isChecked();

                // Terms are checked before the fields, so with the box unticked and a field empty
                // only the terms dialog appears and nothing is sent.
                if (!consumerAgree) {
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(ACTION_AGREE_TERMS));
                    return;
                }


                // Only emptiness is tested, so a name of a single space passes and goes to the
                // server.
                if (firstname.length() == 0 || lastname.length() == 0 || postal.length() == 0) {
                    //send out the local broadcast to notify our fragment to do a basic validation
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(ACTION_MISSING_FIELDS));
                    return;
                }

                // The task gets the activity and a progress message; the birthday and country
                // fallbacks and the server call all run inside handleDoInBackground with the
                // transport it supplies.
                new BeamAsyncTask<Void, BeamAccount>(getSherlockActivity(), "Updating account...") {

                    @Override
                    protected BeamAccount handleDoInBackground(BeamTransport transport, Void... voids) {
                        String birthDate = getBeamAccount().getBirthday();
                        // When the account has no birthday, the value stored in shared preferences
                        // as milliseconds is formatted as yyyy-MM-dd; the default 0, used when
                        // none is stored, gives the epoch day in the device's time zone.
                        if (birthDate == null || birthDate.length() == 0) {
                            long birthMili = (BeamApplication.getSharedPreferences(getSherlockActivity()).getLong("birthdate", 0l));
                            birthDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(birthMili));
                        }
                        String country = getBeamAccount().getCountry();
                        // A missing country falls back to the stored preference, which may itself
                        // be null and is then passed on as null.
                        if (country == null || country.length() == 0) {
                            country = BeamApplication.getSharedPreferences(getSherlockActivity()).getString("country", null);
                        }
                        // The account id is sent with the form values, and the account returned
                        // here is what handlePostExecute reads.
                        return transport.verifyAccount(getBeamAccount().getId(), firstname, lastname, postal, birthDate, country);
                    }

                    @Override
                    protected void handlePostExecute(BeamAccount beamAccount) {
                        // Only the names and postal code are copied onto the shared account
                        // object, so its other fields keep their current values.
                        BeamAccount existing = getBeamAccount();
                        existing.setFirstName(beamAccount.getFirstName());
                        existing.setLastName(beamAccount.getLastName());
                        existing.setPostalCode(beamAccount.getPostalCode());

                        // Replaces whatever fills the activity's content area with the next step
                        // and adds it to the back stack, so Back returns to this form.
                        getSherlockActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                        .replace(android.R.id.content, AboutYourselfFragment.newInstance(existing), "AboutYourselfFragment")
                        .addToBackStack(null)
                        .commit();
                    }
                }.execute((Void)null);
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(verifyAccountReceiver);
    }


    /**
     * Runs for each matching local broadcast and shows the dialog that fits the action; any other
     * action is ignored.
     */
    protected class VerifyAccountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_MISSING_FIELDS)) {
                    getBeamActivity().showAlertDialog(R.string.you_forgot_something, R.string.verify_fields, R.string.ok, -1, null, null);
                } else if (action.equals(ACTION_AGREE_TERMS)) {
                    getBeamActivity().showAlertDialog(R.string.make_it_official, R.string.must_agree_to_terms, R.string.ok, -1, null, null);
                }
            }
        }
    }
}
