/*
 * The intro layout is inflated and its title is given the application's script font. The sign-in
 * and join buttons each pass their fragment to show, which replaces the content with slide
 * animations and adds the change to the back stack.
 */
package com.cyratia.imbeam.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.R;

/**
 * The intro: sign in to an existing account or join.
 */
public class PointOfEntryFragment extends BeamFragment {

    public static PointOfEntryFragment newInstance() {
        return new PointOfEntryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.point_of_entry, null);

        ((TextView) rootView.findViewById(R.id.welcome_title))
                .setTypeface(((BeamApplication) getActivity().getApplication()).getFont(BeamApplication.SCRIPT_FONT));

        rootView.findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(SignInFragment.newInstance(), "SignIn");
            }
        });

        rootView.findViewById(R.id.join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(CreateAccountFragment.newInstance(), "CreateAccount");
            }
        });

        return rootView;
    }

    /**
     * The four animations cover entering, exiting, and entering and exiting again on Back. Unlike
     * the age check, this transaction is added to the back stack, so Back returns to the intro.
     */
    private void show(Fragment fragment, String tag) {
        getSherlockActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left,
                        R.anim.slide_out_to_right)
                .replace(android.R.id.content, fragment, tag)
                .addToBackStack(null)
                .commit();
    }
}
