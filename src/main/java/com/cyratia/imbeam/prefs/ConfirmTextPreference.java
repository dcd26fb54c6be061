/*
 * A dialog preference with two text fields that must match before confirmation is allowed, used
 * for entering a value twice such as an email address or password. The positive button is enabled
 * only when the first field is non-empty and equals the second; the check runs once when the
 * dialog appears and again after every edit. On confirmation the first field's text is sent in an
 * ACTION_UPDATE_ACCOUNT local broadcast under this preference's key, and an analytics section is
 * reported according to the password flag.
 */
package com.cyratia.imbeam.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.cyratia.imbeam.R;
import com.cyratia.imbeam.SettingsActivity;
import com.cyratia.imbeam.utils.GoogleAnalyticsSessionManager;

public class ConfirmTextPreference extends DialogPreference {

    /**
     * Saved by onBindDialogView so that onDialogClosed can still read the entered text after the
     * dialog has closed.
     */
    private View dialogView;
    /**
     * Set through setPassword before the dialog opens; it both masks the fields and picks the
     * analytics label.
     */
    private boolean isPassword = false;

    public ConfirmTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public ConfirmTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    protected void init() {
        setPersistent(false);
    }

    public void setPassword(boolean password) {
        this.isPassword = password;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        dialogView = view;

        EditText text1 = (EditText)dialogView.findViewById(R.id.text1);
        EditText text2 = (EditText)dialogView.findViewById(R.id.text2);

        // Only switches to password masking; when the flag is false the layout's own input types
        // stay.
        if (isPassword) {
            text1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            text2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // The same watcher serves both fields, so an edit in either one rechecks the pair.
        text1.addTextChangedListener(textWatcher);
        text2.addTextChangedListener(textWatcher);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            EditText text1 = (EditText)getDialog().findViewById(R.id.text1);
            EditText text2 = (EditText)getDialog().findViewById(R.id.text2);
            String text1String = text1.getText().toString();
            String text2string = text2.getText().toString();

            // For example, "abc" and "abc" enable the button, while "abc" and "ab", or two empty
            // fields, disable it.
            if (text1String.length() > 0 && text1String.equals(text2string)) {
                ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            } else {
                ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
        }
    };

    @Override
    protected void showDialog(Bundle state) {
        // The dialog's buttons exist only once it is shown, so the first check has to follow
        // super.showDialog; without it the button keeps its default state until the first edit.
        super.showDialog(state);

        EditText text1 = (EditText)getDialog().findViewById(R.id.text1);
        EditText text2 = (EditText)getDialog().findViewById(R.id.text2);
        String text1String = text1.getText().toString();
        String text2string = text2.getText().toString();

        if (text1String.length() > 0 && text1String.equals(text2string)) {
            ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        } else {
            ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            //TODO: this is very specific.  Just broadcast the input alone?
            Intent intent = new Intent(SettingsActivity.ACTION_UPDATE_ACCOUNT);
            // Only the first field is sent, and the match rule ensures it equals the second when
            // the positive button was usable.
            intent.putExtra(getKey(), ((EditText)dialogView.findViewById(R.id.text1)).getText().toString());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            //report user viewing
            if (isPassword) {
                GoogleAnalyticsSessionManager.sectionShown((Activity)getContext(), "Settings Change Password View");
            } else {
                GoogleAnalyticsSessionManager.sectionShown((Activity) getContext(), "Settings Change Email View");
            }
        }
    }
}
