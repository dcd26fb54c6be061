/*
 * Hosts the logged-in screen as three tabs: profile, grow family and messages. It registers the
 * device for cloud messaging, shows the tour on first launch and, after the tour, starts the
 * camera when the account has no photo. A pushed message id arrives either as a launch extra or
 * through the ACTION_PUSH_RECEIVED local broadcast, which only stores it in messageId.
 * onPostResume then passes it to handleMessagePush, which switches to the messages tab.
 */
package com.cyratia.imbeam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.cyratia.imbeam.fragments.GrowFamilyFragment;
import com.cyratia.imbeam.fragments.MessageListFragment;
import com.cyratia.imbeam.fragments.ProfileLaunchFragment;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;

import de.objectccode.persistentfragmenttabs.tabsframework.AbstractTabStackNavigationActivity;
import de.objectccode.persistentfragmenttabs.tabsframework.SwitchTabBackAction;
import de.objectccode.persistentfragmenttabs.tabsframework.TabInfo;

/**
 * Activity that contains tabbed content.
 *
 */
public class MainActivity extends AbstractTabStackNavigationActivity {
	private static final String TAG = MainActivity.class.getCanonicalName();
	/**
	 * Request codes for startActivityForResult; onActivityResult only checks TOUR_RESULT.
	 */
	private static final int TOUR_RESULT = 1;
	private static final int CAMERA_RESULT = 2;
	private static final int SETTINGS_RESULT = 3;
	public static final String TOUR_SEEN = "tour_seen";
	/**
	 * NotLoggedInActivity sends this action when MainActivity already exists beneath it.
	 */
	static final String ACTION_PUSH_RECEIVED = "beam-push-received";
	/**
	 * Pending pushed message id; -1 means none, and handleMessagePush resets it after use.
	 */
	private long messageId = -1L;

	/**
	 * The receiver only records the id; the tab switch waits until the next onPostResume, when the
	 * tab UI can be changed.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!isFinishing()) {
				Log.d(TAG, "Local broadcast receiver hit.");
				messageId = intent.getLongExtra("message_id", -1L);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Main activity onCreate");

		// Registered here and removed in onDestroy, so a broadcast sent while the activity is
		// paused still sets messageId.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(ACTION_PUSH_RECEIVED));

		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			final String regId = GCMRegistrar.getRegistrationId(this);
			// An empty id means the device is not registered yet; the result arrives later in
			// GCMIntentService.onRegistered.
			if (regId.equals("")) {
				Log.d(TAG, "Registering");
				GCMRegistrar.register(this, BeamApplication.SENDER_ID);
			} else {
				Log.d(TAG, "Already registered");
			}
		} catch(Exception e) {
			Log.d(TAG, "Error setting up cloud messaging", e);
		}

		// See if the activity was launched by a push notification
		handleMessagePush(getIntent().getLongExtra("message_id", -1L));

		SharedPreferences prefs = BeamApplication.getSharedPreferences(this);
		// The flag is written as soon as the tour starts, so an abandoned tour does not come back
		// on its own; the tour menu item can still open it.
		if (!prefs.getBoolean(TOUR_SEEN, false)) {
			startActivityForResult(TourActivity.class, TOUR_RESULT);
			prefs.edit().putBoolean(TOUR_SEEN, true).commit();
		}
	}

	@Override
	protected void onPostResume() {
		Log.d(TAG, "onPostResume called");
		// Handles an id that the broadcast receiver stored while the activity was in the
		// background.
		super.onPostResume();

		// See if the activity was resumed by a push notification
		handleMessagePush(messageId);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "Destroy called");

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		if (uri != null) {
			String uriString = uri.toString();
			// Only the Twitter sign-in callback URI is relayed, as a local
			// "TwitterShare.TokenReceived" broadcast with the URI; other URIs are ignored.
			if (uriString.startsWith("beamtwitter://auth/")) {
				Intent twitterShareIntent = new Intent("TwitterShare.TokenReceived");
				twitterShareIntent.putExtra("uri", uri);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(twitterShareIntent);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook SDK's login activity answers with its own request code; the result must be
		// forwarded to the active session.
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		} else if (requestCode == TOUR_RESULT) {
			// After the user completes the tour, start photo taking flow, if applicable
			String pictureState = getBeamAccount().getPictureState();
			// A null state is treated like "NO_PHOTO", so the camera also opens when the account
			// has never reported a picture state.
			if (pictureState == null || pictureState.equals("NO_PHOTO")) {
				startActivityForResult(CameraActivity.class, CAMERA_RESULT);
			}
		}
	}

	private void handleMessagePush(long messageId) {
		Log.d(TAG, "Message id is " + messageId);
		// Ids of 0 or below, including the -1 default, do nothing.
		if (messageId > 0) {
			// Mark the message id as done
			this.messageId = -1L;
			// Index 2 is the messages tab, the third tab added in createTabs; the check compares
			// objects.
			boolean wasOnDifferentTab = getCurrentTabInfo() != getTabInfoAt(2);
			if (wasOnDifferentTab) {
				// The back action lets Back return to the tab the user was on before the switch.
				pushBackAction(new SwitchTabBackAction(this, getCurrentTabInfo().getTag()));
				getSupportActionBar().setSelectedNavigationItem(getTabInfoAt(2).getTag());
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		TabInfo currentTab = getCurrentTabInfo();
		// Hides Home when the current tab is already at its root, with a stack of one fragment or
		// fewer.
		if (currentTab != null && currentTab.getStack().size() <= 1) {
			MenuItem homeItem = menu.findItem(R.id.menu_home);
			if (homeItem != null) {
				homeItem.setVisible(false);
			}
		}
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledEvent;
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivityForResult(SettingsActivity.class, SETTINGS_RESULT);
			handledEvent = true;
			break;
		case R.id.menu_logoff:
			getBeamApplication().logoff(this);
			handledEvent = true;
			break;
		case R.id.menu_contact_us:
			startActivity(Intent.createChooser(
					new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@company.example?subject=I'm Beam App Contact")),
					"Send email"));
			handledEvent = true;
			break;
		case R.id.menu_tour:
			startActivityForResult(TourActivity.class, TOUR_RESULT);
			handledEvent = true;
			break;
		case R.id.menu_home:
			popToTop();
			handledEvent = true;
			break;
		case R.id.menu_camera:
			// Refreshes the account from the server before opening the camera, so CameraActivity
			// sees the current account.
			BeamAsyncTask<Void, BeamAccount> getAccount = new BeamAsyncTask<Void, BeamAccount>(this) {
				@Override
				protected BeamAccount handleDoInBackground(BeamTransport transport, Void... params) {
					return transport.lookupAccount(getBeamAccount().getId());
				}

				@Override
				protected void handlePostExecute(BeamAccount result) {
					setBeamAccount(result);
					startActivityForResult(CameraActivity.class, CAMERA_RESULT);
				}
			};
			getAccount.execute((Void) null);

			handledEvent = true;
			break;
		default:
			// Other items, and their return value, are handled by the tab framework.
			handledEvent = super.onOptionsItemSelected(item);
		}
		return handledEvent;
	}

	@Override
	protected void createTabs() {
		// Tab order matters: handleMessagePush expects messages at index 2.
		addTab(R.drawable.tab_img_tree, ProfileLaunchFragment.newInstance());
		addTab(R.drawable.tab_img_grow, GrowFamilyFragment.newInstance());
		addTab(R.drawable.tab_img_messages, MessageListFragment.newInstance());
	}

	/**
	 * Builds an icon-only action bar tab and hands it with its fragment to the base class.
	 */
	public void addTab(int idResource, Fragment fragment) {
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setIcon(idResource);

		addTab(tab, fragment);
	}
}
