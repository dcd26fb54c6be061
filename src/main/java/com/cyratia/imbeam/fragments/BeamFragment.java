/*
 * Base fragment for the app's screens. It reports each resume to the analytics session manager and
 * refreshes the options menu whenever a view is created or the busy state changes. It tracks
 * attachment in its own flag and offers typed access to the hosting activity and its account.
 */
package com.cyratia.imbeam.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyratia.imbeam.BeamActivity;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.utils.GoogleAnalyticsSessionManager;

import de.objectccode.persistentfragmenttabs.tabsframework.AbstractTabStackNavigationActivity;

public class BeamFragment extends SherlockFragment {

	/**
	 * Set in onAttach and cleared in onDetach, so it follows the attach lifecycle rather than the
	 * presence of a view.
	 */
	private boolean attached;
	
	@Override
	public void onResume() {
		super.onResume();
		GoogleAnalyticsSessionManager.fragmentShown(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getSherlockActivity().supportInvalidateOptionsMenu();
    	return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	public AbstractTabStackNavigationActivity getTabStack(){
		return (AbstractTabStackNavigationActivity)getActivity();
	}
	
	public BeamActivity getBeamActivity(){
		return (BeamActivity)getActivity();
	}
	
	protected BeamAccount getBeamAccount(){
		return getBeamActivity().getBeamAccount();
	}
	
	/**
	 * Does nothing when no activity is attached; otherwise it toggles the indeterminate progress
	 * spinner and rebuilds the menu in both cases.
	 */
	public void setBusy(boolean isBusy){
    	
		if(getSherlockActivity() != null){
    		if(isBusy){
    			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
    			getSherlockActivity().invalidateOptionsMenu();
        	}else{
        		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        		getSherlockActivity().invalidateOptionsMenu();
        	}
        }
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attached = true;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		attached = false;
	}
	
	public boolean isAttached(){
		return attached;
	}
	
	/**
	 * True only when the fragment is attached, has both an activity and a view, and the hosting
	 * BeamActivity itself reports active; the checks run in that order, so getBeamActivity is
	 * reached only when an activity exists.
	 */
	public boolean isActive(){
		return attached && getActivity() != null && getView() != null && getBeamActivity().isActive();
	}
}
