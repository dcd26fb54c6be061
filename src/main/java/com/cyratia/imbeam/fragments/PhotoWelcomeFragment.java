/*
 * Inflates the photo welcome screen and sets its title in the application's script font. It does
 * nothing more.
 */
package com.cyratia.imbeam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.R;

public class PhotoWelcomeFragment extends BeamFragment {

    public static PhotoWelcomeFragment newInstance() {
        return new PhotoWelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The application object comes through getBeamActivity(), so this fragment needs a host
        // that supports that call.
        BeamApplication app = getBeamActivity().getBeamApplication();

        final View rootView = inflater.inflate(R.layout.photo_welcome, null);

        TextView title = (TextView) rootView.findViewById(R.id.photo_welcome_title);
        // The script font is the same face the sign-in and reset-password titles use.
        title.setTypeface(app.getFont(BeamApplication.SCRIPT_FONT));

        return rootView;
    }

}
