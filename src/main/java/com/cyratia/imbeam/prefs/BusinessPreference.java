/*
 * Shows businesses by name in a non-persisted list preference. When the user confirms a choice, it
 * broadcasts that business's id in an ACTION_UPDATE_ACCOUNT local broadcast under this
 * preference's key. setBusinesses must be called before the dialog opens, since both the entries
 * and the lookup on close use the stored list.
 */
package com.cyratia.imbeam.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.cyratia.imbeam.SettingsActivity;
import com.cyratia.imbeam.transport.model.Business;
import com.cyratia.imbeam.utils.GoogleAnalyticsSessionManager;

import java.util.List;

public class BusinessPreference extends ListPreference {

    /**
     * Kept so that a selected name can be mapped back to its Business and id.
     */
    List<Business> businesses;

    public BusinessPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    protected void init() {
        // Not persisted, so the choice reaches the app only through the broadcast.
        setPersistent(false);
    }

    public void setBusinesses(List<Business> businesses) {
        this.businesses = businesses;

        String[] businessStrings = new String[businesses.size()];
        for (int x=0; x<businesses.size(); x++) {
            businessStrings[x] = businesses.get(x).getName();
        }

        setEntries(businessStrings);
        // Names serve as both labels and values, so the selection can only be resolved by name.
        setEntryValues(businessStrings);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            String selectedString = (String)getEntry();
            Business selectedBusiness = null;
            // The first match wins, so with two businesses of the same name the earlier one's id
            // is sent.
            for (Business b : businesses) {
                if (selectedString.equals(b.getName())) {
                    selectedBusiness = b;
                    break;
                }
            }
            // A name with no match sends nothing, and the analytics report below runs whether or
            // not the dialog was confirmed.
            if (selectedBusiness != null) {
                Intent intent = new Intent(SettingsActivity.ACTION_UPDATE_ACCOUNT);
                intent.putExtra(getKey(), selectedBusiness.getId());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        }

        //report user viewing
        GoogleAnalyticsSessionManager.sectionShown((Activity)getContext(), "Settings Change Business View");
    }
}
