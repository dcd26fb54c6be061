/*
 * Subclasses implement handleDoInBackground, which runs on the worker thread with the
 * application's BeamTransport, and handlePostExecute, which runs on the main thread.
 * doInBackground catches any exception into failure and returns null. onPostExecute first ends the
 * busy state or the progress dialog, then dispatches the outcome. Success goes to
 * handlePostExecute. Codes 409 and 404 go to overridable hooks, which by default report like any
 * other failure.
 */
package com.cyratia.imbeam.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyratia.imbeam.BeamActivity;
import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.R;
import com.cyratia.imbeam.fragments.BeamFragment;
import com.cyratia.imbeam.transport.BeamTransport;

/**
 * Runs one call to the server off the main thread. While it runs it shows the progress message,
 * or the fragment's busy indicator. A 409 goes to handleConflict and a 404 to handleNotFound; any
 * other failure is broadcast as BeamActivity.ACTION_UNHANDLED_EXCEPTION, which the foreground
 * BeamActivity shows as an alert.
 */
public abstract class BeamAsyncTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	private static final String TAG = BeamAsyncTask.class.getCanonicalName();

	protected Activity activity;
	private BeamFragment fragment;
	private String progressMessage;
	private ProgressDialog progressDialog;
	/**
	 * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns.
	 */
	private Exception failure;

	public BeamAsyncTask(Activity activity) {
		this.activity = activity;
	}

	public BeamAsyncTask(Activity activity, String progressMessage) {
		this.activity = activity;
		this.progressMessage = progressMessage;
	}

	public BeamAsyncTask(BeamFragment fragment) {
		this.fragment = fragment;
		// The activity is taken at construction, so the fragment must already be attached, or the
		// transport lookup and reportFailure will have no activity.
		this.activity = fragment.getActivity();
	}

	protected abstract Result handleDoInBackground(BeamTransport transport, Params... params);

	protected abstract void handlePostExecute(Result result);

	/**
	 * Override to handle a 409 in place of the generic alert.
	 */
	protected void handleConflict(BeamTransport.TransportException e) {
		reportFailure(e);
	}

	protected void handleNotFound(BeamTransport.TransportException e) {
		reportFailure(e);
	}

	@Override
	protected void onPreExecute() {
		// A fragment task uses the fragment's busy state and never shows a dialog. The dialog is
		// shown only for the activity constructor that takes a message, and not while the activity
		// is finishing.
		if (fragment != null) {
			fragment.setBusy(true);
		} else if (progressMessage != null && !activity.isFinishing()) {
			// The dialog is indeterminate and not cancelable, so Back cannot dismiss it while the
			// call runs.
			progressDialog = ProgressDialog.show(activity, null, progressMessage, true, false);
		}
	}

	@Override
	protected Result doInBackground(Params... params) {
		try {
			return handleDoInBackground(((BeamApplication) activity.getApplication()).getTransport(), params);
		} catch (Exception e) {
			failure = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (fragment != null) {
			fragment.setBusy(false);
		}
		// isShowing is checked in case the dialog was already dismissed before the task finished.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (failure == null) {
			// handlePostExecute runs only when no exception was caught, so its result is null only
			// if handleDoInBackground itself returned null.
			handlePostExecute(result);
		} else if (failure instanceof BeamTransport.TransportException
				&& ((BeamTransport.TransportException) failure).getCode() == 409) {
			handleConflict((BeamTransport.TransportException) failure);
		} else if (failure instanceof BeamTransport.TransportException
				&& ((BeamTransport.TransportException) failure).getCode() == 404) {
			handleNotFound((BeamTransport.TransportException) failure);
		} else {
			reportFailure(failure);
		}
	}

	/**
	 * Logs the exception and broadcasts a fixed title and message. The exception's detail is only
	 * logged and is not put in the broadcast.
	 */
	private void reportFailure(Exception e) {
		Log.e(TAG, "Request failed", e);
		Intent intent = new Intent(BeamActivity.ACTION_UNHANDLED_EXCEPTION);
		intent.putExtra("title", activity.getString(R.string.something_went_haywire));
		intent.putExtra("message", activity.getString(R.string.unhandled_error));
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
	}
}
