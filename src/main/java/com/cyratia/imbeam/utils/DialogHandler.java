package com.cyratia.imbeam.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;

/**
 * Helper class for handling dialog callbacks
 * 
 */
public class DialogHandler implements Serializable {

	private String positiveAction;
	private String negativeAction;
	
	/**
	 * Named constructor
	 * 
	 * @param positiveAction The broadcast action of a positive button
	 * @param negativeAction The broadcast action of a negative button
	 */
	public DialogHandler(String positiveAction, String negativeAction) {
		this.positiveAction = positiveAction;
		this.negativeAction = negativeAction;
	}
	
	/**
	 * Calls back on the positive action
	 * 
	 * @param context
	 * @param dialog
	 */
	public void onPositive(Context context, DialogInterface dialog) {
		// The dialog is dismissed before the broadcast, so receivers run with it already closed.
		dialog.dismiss();
		
		if (positiveAction != null) {
			// Local broadcast stays inside this app's process; receivers must register for the
			// exact action string.
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(positiveAction));
		}
	}
	
	/**
	 * Calls back on the negative action
	 * 
	 * @param context
	 * @param dialog
	 */
	public void onNegative(Context context, DialogInterface dialog) {
		dialog.dismiss();
		
		if (negativeAction != null) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(negativeAction));
		}
	}
}
