/*
 * Inflates the splash layout and adds no behaviour of its own.
 */
package com.cyratia.imbeam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyratia.imbeam.R;

/**
 * Shown while a stored sign-in is looked up.
 */
public class SplashFragment extends BeamFragment {

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With a null root, the layout's root layout parameters are not applied.
        return inflater.inflate(R.layout.splash, null);
    }
}
