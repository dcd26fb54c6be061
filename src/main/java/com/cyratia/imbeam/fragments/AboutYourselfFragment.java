/*
 * Collects the second step of sign-up (spirit, business, bio and gender) for a BeamAccount handed
 * over by the first step, then creates or updates that account on the server. In onCreateView it
 * loads the spirit and business lists in the background, pre-selects the account's current values
 * and registers a local receiver for login broadcasts. Pressing finish copies the form, plus
 * birthdate and country from shared preferences, into the account. Creating a new account is
 * followed by a login. Updating an existing one stores the result on the activity and announces it
 * with a local broadcast.
 */
package com.cyratia.imbeam.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.MainActivity;
import com.cyratia.imbeam.NotLoggedInActivity;
import com.cyratia.imbeam.R;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.tasks.LoginTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.transport.model.Business;
import com.cyratia.imbeam.transport.model.Session;
import com.cyratia.imbeam.transport.model.Spirit;
import com.cyratia.imbeam.views.BusinessSpinner;
import com.cyratia.imbeam.views.SpiritSpinner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Expects to be built through newInstance, because onCreateView reads fields of account straight
 * away.
 */
public class AboutYourselfFragment extends BeamFragment {

    private static final String TAG = AboutYourselfFragment.class.getCanonicalName();
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it only listens while the
     * view exists.
     */
    private BroadcastReceiver joinReceiver;
    /**
     * Read from the arguments in onCreate; finishCreateAccount writes the form values into this
     * same object before sending it.
     */
    private BeamAccount account;

    public static AboutYourselfFragment newInstance(BeamAccount account) {
        AboutYourselfFragment fragment = new AboutYourselfFragment();

        Bundle args = new Bundle();
        // Stored as a Serializable under "account" so onCreate can read it back, including after
        // the fragment is re-created from its arguments.
        args.putSerializable("account", account);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Becomes null when no arguments were set, for example when the fragment is built directly
        // instead of through newInstance.
        account = (BeamAccount) (getArguments() != null ? getArguments().getSerializable("account") : null);
    }

    /**
     * Ignores every action except a successful login and passes the session extra to the hosting
     * activity, which must be a NotLoggedInActivity or the cast fails.
     */
    protected class JoinReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action != null && action.equals(SignInFragment.ACTION_SUCCESSFUL_LOGIN)){
                NotLoggedInActivity loginActivity = ((NotLoggedInActivity) getActivity());
                loginActivity.handleSuccessfulLogin((Session) intent.getExtras().getParcelable("session"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        joinReceiver = new JoinReceiver();

        IntentFilter joinIntentFilter = new IntentFilter();
        joinIntentFilter.addAction(SignInFragment.ACTION_SUCCESSFUL_LOGIN);

        // Uses the application context's LocalBroadcastManager, so only broadcasts sent inside
        // this app under SignInFragment.ACTION_SUCCESSFUL_LOGIN reach this receiver.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).
                registerReceiver(joinReceiver, joinIntentFilter);

        final View rootView = inflater.inflate(R.layout.join_2, null);

        Typeface font = ((BeamApplication) getActivity().getApplication()).getFont(BeamApplication.SCRIPT_FONT);
        ((TextView)rootView.findViewById(R.id.tell_us)).setTypeface(font);
        ((EditText)rootView.findViewById(R.id.bio)).setText(account.getBio());

        // The spirit and business lists load in two independent tasks and either may finish first;
        // each one fills its own spinner and then selects the id already stored on the account.
        new BeamAsyncTask<Void, List<Spirit>>(this){
            @Override
            protected List<Spirit> handleDoInBackground(BeamTransport btransport, Void... params) {
                return btransport.getSpirits();
            }

            @Override
            protected void handlePostExecute(List<Spirit> result) {
                SpiritSpinner spiritSpinner = (SpiritSpinner)rootView.findViewById(R.id.spirit);
                spiritSpinner.loadContents(result);
                spiritSpinner.setSelectedId(account.getSpiritId());
            }
        }.execute((Void) null);

        new BeamAsyncTask<Void, List<Business>>(this){
            @Override
            protected List<Business> handleDoInBackground(BeamTransport btransport, Void... params) {
                return btransport.getBusinesses();
            }

            @Override
            protected void handlePostExecute(List<Business> result) {
                BusinessSpinner businessSpinner = (BusinessSpinner)rootView.findViewById(R.id.business);
                businessSpinner.loadContents(result);
                businessSpinner.setSelectedId(account.getBusinessId());
            }
        }.execute((Void) null);

        // Only the exact value "F" checks female; any other gender, including null, checks male.
        if("F".equals(account.getGender())){
            ((RadioButton)rootView.findViewById(R.id.female)).setChecked(true);
        }else{
            ((RadioButton)rootView.findViewById(R.id.male)).setChecked(true);
        }

        rootView.findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSherlockActivity().onBackPressed();
            }
        });

        rootView.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCreateAccount();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(joinReceiver);
    }

    /**
     * Validates the form, copies it into account and then either updates or creates the account
     * depending on whether it already has a server id.
     */
    private void finishCreateAccount(){

        Spirit spirit = (Spirit) ((SpiritSpinner)getView().findViewById(R.id.spirit)).getSelectedItem();

        // A spirit is required, so the method shows a dialog and returns before account is
        // changed.
        if(spirit == null){
            getBeamActivity().showAlertDialog(R.string.pick_a_spirit, R.string.pick_a_spirit_message,
                    R.string.ok, -1, null, null);
            return;
        }

        Business business = (Business)((BusinessSpinner)getView().findViewById(R.id.business)).getSelectedItem();

        String bio = ((EditText)getView().findViewById(R.id.bio)).getText().toString();

        String gender;
        if (((RadioButton)getView().findViewById(R.id.male)).isChecked()) {
            gender = "M";
        } else {
            gender = "F";
        }

        account.setSpiritId(spirit.getId());
        // A business is optional; with nothing selected, 0 is stored as its id.
        account.setBusinessId(business == null ? 0 : business.getId());
        account.setBio(bio);
        account.setGender(gender);

        // Birthdate is kept in preferences as epoch milliseconds and defaults to 0 when missing;
        // it is sent formatted as year-month-day.
        long birthdate = BeamApplication.getSharedPreferences(getSherlockActivity()).getLong("birthdate", 0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String birthdate_string = simpleDateFormat.format(new Date(birthdate));
        account.setBirthday(birthdate_string);

        String country = BeamApplication.getSharedPreferences(getSherlockActivity()).getString("country", null);
        account.setCountry(country);

        // A positive id means the account already exists on the server, so it is updated;
        // otherwise a new account is created.
        if(account.getId() > 0){
            new BeamAsyncTask<Void, BeamAccount>(getBeamActivity(), "Updating account"){
                @Override
                protected BeamAccount handleDoInBackground(BeamTransport transport, Void... params) {
                    return transport.updateAccount(account);
                }

                @Override
                protected void handlePostExecute(BeamAccount result) {
                    // The fragment may have left its activity while the request ran, so the result
                    // is applied only while an activity is still present.
                    if(getBeamActivity() != null){
                        getBeamActivity().setBeamAccount(result);
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(NotLoggedInActivity.ACTION_ACCOUNT_LOOKUP_SUCCESS));
                    }
                }
            }.execute((Void) null);
        }else{
            new BeamAsyncTask<Void, BeamAccount>(getBeamActivity(), "Creating account"){
                @Override
                protected void handleConflict(BeamTransport.TransportException e) {
                    // A conflict from the transport is reported as an account that already exists.
                    getBeamActivity().showAlertDialog(R.string.something_went_haywire, R.string.account_exists, R.string.ok, -1, null, null);
                }

                @Override
                protected BeamAccount handleDoInBackground(BeamTransport transport, Void... params) {
                    return transport.createAccount(account);
                }

                @Override
                protected void handlePostExecute(BeamAccount result) {
                    SharedPreferences prefs = BeamApplication.getSharedPreferences(getSherlockActivity());
                    // Resets TOUR_SEEN to false so that a newly created account starts with the
                    // tour not yet seen.
                    prefs.edit().putBoolean(MainActivity.TOUR_SEEN, false).commit();

                    result.setPassword(account.getPassword());
                    // Logs in with the email and password typed during sign-up and taken from the
                    // local account, not from the server result.
                    new LoginTask(activity, account.getEmail(), account.getPassword()).execute();
                }
            }.execute((Void) null);
        }
    }
}
