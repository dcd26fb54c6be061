package com.cyratia.imbeam.sharing;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An invitation to share, with its message and photo. Every share ends by broadcasting
 * ACTION_SHARE_FINISHED, with a "message" extra to show (null for nothing to show).
 */
public abstract class Shareable {

	public static final String ACTION_SHARE_FINISHED = "Shareable.ShareFinished";

	protected Activity activity;
	protected String message;
	protected String photoUrl;

	/**
	 * The activity is held until the share finishes; results are broadcast through its application
	 * context.
	 */
	public Shareable(Activity activity, String message, String photoUrl) {
		this.activity = activity;
		this.message = message;
		this.photoUrl = photoUrl;
	}

	public abstract void share();

	/**
	 * resultMessage may be null. The broadcast is local, so only receivers in this process get it.
	 */
	protected void shareFinished(String resultMessage) {
		Intent intent = new Intent(ACTION_SHARE_FINISHED);
		intent.putExtra("message", resultMessage);
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
	}
}
