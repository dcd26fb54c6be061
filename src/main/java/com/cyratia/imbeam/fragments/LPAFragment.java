/*
 * On submit, the birth date and the spinner position are read and passed to verifyAge. verifyAge
 * adds the country's legal age, looked up by that position in an int array resource, to the birth
 * date and compares the result with the current time. An underage member gets an alert and nothing
 * else happens. Otherwise the verified flag, the birth date in milliseconds and the country name
 * are saved to shared preferences, and the content is replaced by the intro fragment.
 */
package com.cyratia.imbeam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.R;
import com.cyratia.imbeam.views.CountrySpinner;

import java.util.Calendar;

/**
 * Legal purchase age check shown on first launch: a member of age for the chosen country goes on
 * to the intro, anyone younger is refused and nothing is stored.
 */
public class LPAFragment extends BeamFragment {

    public static LPAFragment newInstance() {
        return new LPAFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.lpa, null);

        ((TextView) rootView.findViewById(R.id.verify_age_title))
                .setTypeface(((BeamApplication) getActivity().getApplication()).getFont(BeamApplication.SCRIPT_FONT));

        rootView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePicker datePicker = (DatePicker) rootView.findViewById(R.id.birthdate);
                CountrySpinner country = (CountrySpinner) rootView.findViewById(R.id.country);
                // DatePicker months are zero-based, like Calendar's, so they pass through
                // unchanged. The spinner position indexes legal_purchase_ages, so that array must
                // list the ages in the same order as the spinner's countries.
                verifyAge(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        country.getSelectedItemPosition(), (String) country.getSelectedItem());
            }
        });

        return rootView;
    }

    private void verifyAge(int year, int month, int day, int countryIndex, String country) {
        Calendar birthdate = Calendar.getInstance();
        // clear() zeroes the time fields, so the birth date is at midnight and not at the current
        // time of day.
        birthdate.clear();
        birthdate.set(year, month, day);

        // The member is of age from the birthday on which they reach the country's legal age.
        int legalAge = getResources().getIntArray(R.array.legal_purchase_ages)[countryIndex];
        Calendar ofAge = (Calendar) birthdate.clone();
        // With a legal age of 18, a member whose 18th birthday is tomorrow gets an ofAge one day
        // in the future and is refused. On the birthday itself ofAge is that day's midnight, which
        // is before now, so the member passes. A 29 February birth date lands on 28 February in a
        // non-leap target year, because Calendar.add pins the day.
        ofAge.add(Calendar.YEAR, legalAge);

        // after() is strict, so an ofAge exactly equal to now counts as of age.
        if (ofAge.after(Calendar.getInstance())) {
            getBeamActivity().showAlertDialog(R.string.underage_title, R.string.underage_message,
                    R.string.ok, -1, null, null);
            return;
        }

        // commit() writes synchronously, so the flag is stored before the screen changes.
        BeamApplication.getSharedPreferences(getActivity()).edit()
                .putBoolean("verified_age", true)
                .putLong("birthdate", birthdate.getTimeInMillis())
                .putString("country", country).commit();

        // This transaction is not added to the back stack, so Back does not return to the age
        // check.
        getSherlockActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left,
                        R.anim.slide_out_to_right)
                .replace(android.R.id.content, PointOfEntryFragment.newInstance(), "Intro")
                .commit();
    }
}
