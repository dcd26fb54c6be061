/*
 * Edits a postal address in a dialog preference. When the dialog view is bound, the form is filled
 * from the BeamAccount given to setAccount. On confirmation the six values are sent in an
 * ACTION_UPDATE_ACCOUNT local broadcast under fixed extra keys, followed by an analytics report.
 * setAccount must be called before the dialog opens, because binding reads the account's fields.
 */
package com.cyratia.imbeam.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.cyratia.imbeam.R;
import com.cyratia.imbeam.SettingsActivity;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.utils.GoogleAnalyticsSessionManager;
import com.cyratia.imbeam.views.CountrySpinner;

public class PostalAddressPreference extends DialogPreference {

    /**
     * Source of the initial values only; edits are broadcast, not written back to this object.
     */
    private BeamAccount account;
    /**
     * Kept from onBindDialogView so that onDialogClosed can read the edited fields.
     */
    private View dialogView;

    public PostalAddressPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public PostalAddressPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    protected void init() {
        // Not persisted, so the broadcast is the only output.
        setPersistent(false);
    }

    public void setAccount(BeamAccount account) {
        this.account = account;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        dialogView = view;

        EditText address1 = (EditText)view.findViewById(R.id.address1);
        EditText address2 = (EditText)view.findViewById(R.id.address2);
        EditText city = (EditText)view.findViewById(R.id.city);
        EditText state = (EditText)view.findViewById(R.id.state);
        EditText postalCode = (EditText)view.findViewById(R.id.postal_code);
        CountrySpinner country = (CountrySpinner)view.findViewById(R.id.country);
        address1.setText(account.getAddressLine1());
        address2.setText(account.getAddressLine2());
        city.setText(account.getCity());
        state.setText(account.getState());
        postalCode.setText(account.getPostalCode());
        country.setSelectedCountry(account.getCountry());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog sends nothing and reports no analytics.
        if (positiveResult) {
            Intent intent = new Intent(SettingsActivity.ACTION_UPDATE_ACCOUNT);
            // Extra names are fixed rather than taken from getKey, so the receiver must look up
            // these exact keys whatever key this preference has.
            intent.putExtra("address1", ((EditText) dialogView.findViewById(R.id.address1)).getText().toString());
            intent.putExtra("address2", ((EditText) dialogView.findViewById(R.id.address2)).getText().toString());
            intent.putExtra("city", ((EditText) dialogView.findViewById(R.id.city)).getText().toString());
            intent.putExtra("state", ((EditText) dialogView.findViewById(R.id.state)).getText().toString());
            // The country is the spinner's selected item cast to String, so the spinner's items
            // must be strings.
            intent.putExtra("country", (String) ((CountrySpinner) dialogView.findViewById(R.id.country)).getSelectedItem());
            intent.putExtra("postalCode", ((EditText) dialogView.findViewById(R.id.postal_code)).getText().toString());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            //report user viewing
            GoogleAnalyticsSessionManager.sectionShown((Activity)getContext(), "Settings Change Address View");
        }
    }
}
