/*
 * An edit-text preference that does not save its value. When its dialog is confirmed, it sends the
 * entered text in an ACTION_UPDATE_ACCOUNT local broadcast under its own key and reports an
 * analytics view.
 */
package com.cyratia.imbeam.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.cyratia.imbeam.SettingsActivity;
import com.cyratia.imbeam.utils.GoogleAnalyticsSessionManager;

public class TextPreference extends EditTextPreference {

    public TextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    protected void init() {
        // Not persisted, so the text is kept only if the broadcast's receiver stores it.
        setPersistent(false);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Only a confirmed dialog broadcasts, and every instance reports the same Bio section
        // label.
        if (positiveResult) {
            Intent intent = new Intent(SettingsActivity.ACTION_UPDATE_ACCOUNT);
            intent.putExtra(getKey(), getEditText().getText().toString());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            //report user viewing
            GoogleAnalyticsSessionManager.sectionShown((Activity)getContext(), "Settings Change Bio View");
        }
    }
}
