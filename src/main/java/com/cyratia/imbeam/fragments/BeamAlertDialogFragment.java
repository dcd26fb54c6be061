/*
 * The two factories store the texts and the handler in the fragment's arguments Bundle under fixed
 * keys. onCreateDialog reads the same keys back and builds an AlertDialog from them, so the dialog
 * can be rebuilt from its arguments alone. Each button click calls the handler with the
 * application context and the clicked dialog.
 */
package com.cyratia.imbeam.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyratia.imbeam.utils.DialogHandler;

/**
 * Alert with a title, a message and one or two buttons; the buttons call the DialogHandler. A
 * null negative text leaves the negative button out.
 */
public class BeamAlertDialogFragment extends DialogFragment {

    /**
     * Title, body and positive ids are always resolved through the context, so each must be a
     * valid string id. Only the negative id may be -1, and it then becomes a null negative text,
     * which gives a one-button alert.
     */
    public static BeamAlertDialogFragment newInstance(Context context, int title, int body, int positive, int negative,
                                                      DialogHandler handler) {
        return newInstance(context.getString(title), context.getString(body), context.getString(positive),
                negative == -1 ? null : context.getString(negative), handler);
    }

    public static BeamAlertDialogFragment newInstance(String title, String body, String positive, String negative,
                                                      DialogHandler handler) {
        BeamAlertDialogFragment fragment = new BeamAlertDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("body", body);
        args.putString("positive", positive);
        args.putString("negative", negative);
        // The handler goes in as a Serializable, so it must be serializable. The keys written here
        // must match the ones read in onCreateDialog.
        args.putSerializable("handler", handler);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Kept final so both anonymous click listeners can capture it.
        final DialogHandler handler = (DialogHandler) args.getSerializable("handler");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("body"))
                .setPositiveButton(args.getString("positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The handler gets the application context, which outlives the activity
                        // that showed the dialog.
                        handler.onPositive(getActivity().getApplicationContext(), dialog);
                    }
                });
        // The negative key is null when the factory got -1 or a null text, and then no negative
        // button is added.
        if (args.getString("negative") != null) {
            builder.setNegativeButton(args.getString("negative"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.onNegative(getActivity().getApplicationContext(), dialog);
                }
            });
        }
        return builder.create();
    }
}
