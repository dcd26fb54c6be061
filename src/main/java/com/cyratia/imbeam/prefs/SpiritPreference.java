/*
 * Lists spirits by name in a list preference that stores nothing itself. A confirmed selection is
 * turned back into its Spirit, and that spirit's id is broadcast as ACTION_UPDATE_ACCOUNT under
 * the preference key. The list must be set through setSpirits before the dialog is used.
 */
package com.cyratia.imbeam.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.cyratia.imbeam.SettingsActivity;
import com.cyratia.imbeam.transport.model.Spirit;
import com.cyratia.imbeam.utils.GoogleAnalyticsSessionManager;

import java.util.List;

public class SpiritPreference extends ListPreference {

    /**
     * Holds the objects behind the shown names so the id can be found after selection.
     */
    List<Spirit> spirits;

    public SpiritPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    protected void init() {
        // Turned off so the selected name is never saved to shared preferences.
        setPersistent(false);
    }

    public void setSpirits(List<Spirit> spirits) {
        this.spirits = spirits;

        String[] spiritString = new String[this.spirits.size()];

        for (int x=0; x<this.spirits.size(); x++) {
            spiritString[x] = this.spirits.get(x).getName();
        }

        setEntries(spiritString);
        // Entry values equal the labels, which is why selection is matched by name below.
        setEntryValues(spiritString);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            String selectedString = (String)getEntry();
            Spirit selectedSpirit = null;
            // Stops at the first spirit with the selected name, so of two same-named spirits the
            // earlier id is sent.
            for (Spirit s : spirits) {
                if (selectedString.equals(s.getName())) {
                    selectedSpirit = s;
                    break;
                }
            }
            // No match means no broadcast, while the analytics call after this block runs on every
            // close, confirmed or cancelled.
            if (selectedSpirit != null) {
                Intent intent = new Intent(SettingsActivity.ACTION_UPDATE_ACCOUNT);
                intent.putExtra(getKey(), selectedSpirit.getId());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        }

        //report user viewing
        GoogleAnalyticsSessionManager.sectionShown((Activity)getContext(), "Settings Change Spirit View");
    }
}
