/*
 * Base activity that carries the signed-in account, session, spirits and businesses from screen to
 * screen through intent extras and the saved-instance bundle. onCreate reads them from the
 * launching intent, and a saved bundle then overrides the account and session. The startActivity
 * helpers write all four values into the next intent, and onActivityResult takes back an updated
 * account or session from a child screen. Setting the session also pushes it into the
 * application's shared transport. While the activity is resumed, a local receiver turns
 * unhandled-exception broadcasts into an alert dialog, and the visible flag tracks that resumed
 * window.
 */
package com.cyratia.imbeam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.AppEventsLogger;
import com.facebook.Settings;
import com.cyratia.imbeam.fragments.BeamAlertDialogFragment;
import com.cyratia.imbeam.fragments.BeamFragment;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.transport.model.Business;
import com.cyratia.imbeam.transport.model.Session;
import com.cyratia.imbeam.transport.model.Spirit;
import com.cyratia.imbeam.utils.DialogHandler;

import java.util.ArrayList;

public class BeamActivity extends SherlockFragmentActivity {

	/**
	 * The same keys are used for intent extras and for the saved-instance bundle, so one key names
	 * a value in either source.
	 */
	public static final String EXTRA_SESSION_DATA = "beamSession";
	public static final String EXTRA_BEAM_ACCOUNT = "beamAccount";
	public static final String EXTRA_BEAM_SPIRITS = "beamSpirits";
	public static final String EXTRA_BEAM_BUSINESSES = "beamBusinesses";

	/**
	 * Local broadcast action handled by BaseReceiver; the sender puts the dialog texts in "title"
	 * and "message" string extras.
	 */
	public static final String ACTION_UNHANDLED_EXCEPTION = "Action.UnhandledException";

	protected class BaseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_UNHANDLED_EXCEPTION)) {
					String title = intent.getExtras().getString("title");
					String message = intent.getExtras().getString("message");
					// The dialog gets only an OK button and no follow-up actions.
					showAlertDialog(title, message, getString(R.string.ok), null, null, null);
				}
			}
		}
	}

	/**
	 * A new receiver is created on each resume and unregistered on pause, so it listens only while
	 * the activity is in the foreground.
	 */
	private BroadcastReceiver baseReceiver;

	private Session session;
	private BeamAccount beamAccount;
	private ArrayList<Spirit> spirits;
	private ArrayList<Business> businesses;
	/**
	 * True between onResume and onPause; read by isVisible and isActive.
	 */
	private boolean visible;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Each extra is applied only when present, so a field keeps its null default when the
		// launching intent omits it.
		if (intent.hasExtra(EXTRA_BEAM_ACCOUNT)) {
			setBeamAccount((BeamAccount) intent.getSerializableExtra(EXTRA_BEAM_ACCOUNT));
		}

		if (intent.hasExtra(EXTRA_SESSION_DATA)) {
			setSession((Session) intent.getParcelableExtra(EXTRA_SESSION_DATA));
		}

		if (intent.hasExtra(EXTRA_BEAM_SPIRITS)) {
			ArrayList<Spirit> spirits = intent.getParcelableArrayListExtra(EXTRA_BEAM_SPIRITS);
			setSpirits(spirits);
		}

		if (intent.hasExtra(EXTRA_BEAM_BUSINESSES)) {
			ArrayList<Business> businesses = intent.getParcelableArrayListExtra(EXTRA_BEAM_BUSINESSES);
			setBusinesses(businesses);
		}

		// This runs after the intent values are applied, so the saved account and session win over
		// the launch extras. Updates received through onActivityResult before recreation therefore
		// survive. Spirits and businesses are taken only from the intent.
		if (savedInstanceState != null) {
			setBeamAccount((BeamAccount) savedInstanceState.getSerializable(EXTRA_BEAM_ACCOUNT));
			setSession((Session) savedInstanceState.getParcelable(EXTRA_SESSION_DATA));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		visible = true;

		// Facebook app activation is logged only when an attribution id exists. Any exception is
		// swallowed, so analytics cannot stop the screen from resuming.
		try {
			String attributionId = Settings.getAttributionId(getContentResolver());
			if (attributionId != null) {
				AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
			}
		} catch (Exception ex) {

		}

		// This registration with the application context's LocalBroadcastManager is paired with
		// the unregister in onPause.
		IntentFilter baseIntentFilter = new IntentFilter();
		baseIntentFilter.addAction(ACTION_UNHANDLED_EXCEPTION);
		baseReceiver = new BaseReceiver();
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(baseReceiver, baseIntentFilter);

	}

	@Override
	public void onPause() {
		super.onPause();
		visible = false;
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(baseReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The values are stored under the same keys as the intent extras; onCreate reads back only
		// the account and session from the bundle.
		outState.putSerializable(EXTRA_BEAM_ACCOUNT, beamAccount);
		outState.putParcelable(EXTRA_SESSION_DATA, session);
		outState.putParcelableArrayList(EXTRA_BEAM_SPIRITS, spirits);
		outState.putParcelableArrayList(EXTRA_BEAM_BUSINESSES, businesses);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A null result intent leaves the current values untouched; otherwise only the account and
		// session are taken over, each only if present.
		if (intent != null) {
			if (intent.hasExtra(EXTRA_BEAM_ACCOUNT)) {
				setBeamAccount((BeamAccount) intent.getSerializableExtra(EXTRA_BEAM_ACCOUNT));
			}
			if (intent.hasExtra(EXTRA_SESSION_DATA)) {
				setSession((Session) intent.getParcelableExtra(EXTRA_SESSION_DATA));
			}
		}
	}

	public BeamAccount getBeamAccount() {
		return beamAccount;
	}

	public void setBeamAccount(BeamAccount beamAccount) {
		this.beamAccount = beamAccount;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
		// Also hands the session to the shared BeamTransport used by background tasks; a null
		// session is passed on as well, as logoff does.
		getBeamApplication().getTransport().setSession(session);
	}

	public ArrayList<Spirit> getSpirits() {
		return spirits;
	}

	public void setSpirits(ArrayList<Spirit> spirits) {
		this.spirits = spirits;
	}

	public ArrayList<Business> getBusinesses() {
		return businesses;
	}

	public void setBusinesses(ArrayList<Business> businesses) {
		this.businesses = businesses;
	}

	/**
	 * Replaces whatever fragment fills the window's content view; commit schedules the transaction
	 * rather than running it at once.
	 */
	protected void replaceFragment(BeamFragment fragment, String tag) {
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment, tag)
				.commit();
	}

	/**
	 * The new fragment slides in from the right while the old one slides out to the left; the
	 * second pair of animations is for pop transitions.
	 */
	protected void replaceFragmentFromRight(BeamFragment fragment, String tag) {
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(
						R.anim.slide_in_from_right, R.anim.slide_out_to_left,
						R.anim.slide_in_from_left, R.anim.slide_out_to_right)
				.replace(android.R.id.content, fragment, tag)
				.commit();
	}

	/**
	 * Forwards all four shared values so the next activity rebuilds the same state in its
	 * onCreate.
	 */
	protected void startActivity(Class clazz) {
		Intent intent = new Intent(this, clazz);
		intent.putExtra(EXTRA_BEAM_ACCOUNT, getBeamAccount());
		intent.putExtra(EXTRA_SESSION_DATA, getSession());
		intent.putExtra(EXTRA_BEAM_SPIRITS, getSpirits());
		intent.putExtra(EXTRA_BEAM_BUSINESSES, getBusinesses());
		startActivity(intent);
	}

	/**
	 * Same extras as startActivity; the child can return an updated account or session, which
	 * onActivityResult applies.
	 */
	protected void startActivityForResult(Class clazz, int code) {
		Intent intent = new Intent(this, clazz);
		intent.putExtra(EXTRA_BEAM_ACCOUNT, getBeamAccount());
		intent.putExtra(EXTRA_SESSION_DATA, getSession());
		intent.putExtra(EXTRA_BEAM_SPIRITS, getSpirits());
		intent.putExtra(EXTRA_BEAM_BUSINESSES, getBusinesses());
		startActivityForResult(intent, code);
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * True only while resumed and not finishing; lets callers skip UI work on a screen that is
	 * going away.
	 */
	public boolean isActive() {
		return isVisible() && !isFinishing();
	}

	/**
	 * Resource-id variant; the two action strings are wrapped in a DialogHandler for the buttons.
	 * CameraActivity passes ACTION_FINISH as the positive action here.
	 */
	public void showAlertDialog(int titleRes,
								int bodyRes,
								int positiveRes,
								int negativeRes,
								String positiveAction,
								String negativeAction) {

		DialogFragment newFragment = BeamAlertDialogFragment.newInstance(this,
				titleRes,
				bodyRes,
				positiveRes,
				negativeRes,
				new DialogHandler(positiveAction, negativeAction));
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Variant taking literal texts instead of resource ids, used by BaseReceiver for broadcast
	 * messages; unlike the other factory call, it does not take the activity.
	 */
	public void showAlertDialog(String titleRes,
								String bodyRes,
								String positiveRes,
								String negativeRes,
								String positiveAction,
								String negativeAction) {

		DialogFragment newFragment = BeamAlertDialogFragment.newInstance(
				titleRes,
				bodyRes,
				positiveRes,
				negativeRes,
				new DialogHandler(positiveAction, negativeAction));
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * The cast holds only when the manifest names BeamApplication as the application class.
	 */
	public BeamApplication getBeamApplication() {
		return (BeamApplication) getApplication();
	}
}
