/*
 * Shows the account's details as a screen of preferences and sends edits back through a background
 * update task. onCreate takes the account, session, spirit list and business list from the
 * launching intent, lets saved state override the account and session, fills the preferences
 * through setPrefValues and then registers a local broadcast receiver. An ACTION_UPDATE_ACCOUNT
 * broadcast carries changed fields as extras, which the receiver merges into the one shared
 * account object before starting UpdateAccountTask. ACTION_UPDATE_SUCCESSFUL re-runs setPrefValues
 * so the summaries show the new values. On back, the account and session are handed to the caller
 * as the activity result.
 */
package com.cyratia.imbeam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyratia.imbeam.prefs.BusinessPreference;
import com.cyratia.imbeam.prefs.ConfirmTextPreference;
import com.cyratia.imbeam.prefs.PostalAddressPreference;
import com.cyratia.imbeam.prefs.SpiritPreference;
import com.cyratia.imbeam.prefs.TextPreference;
import com.cyratia.imbeam.tasks.UpdateAccountTask;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.transport.model.Business;
import com.cyratia.imbeam.transport.model.Session;
import com.cyratia.imbeam.transport.model.Spirit;

import java.util.ArrayList;

/**
 * Settings activity uses Preferences to change user info
 * 
 *
 */
public class SettingsActivity extends SherlockPreferenceActivity {
	
	private static final String TAG = SettingsActivity.class.getSimpleName();
	
	/**
	 * These two actions are the only ones the receiver's filter accepts; the update action carries
	 * field extras, while the success action only triggers a refresh.
	 */
	public static final String ACTION_UPDATE_ACCOUNT = "SettingsActivity.UpdateAccount";
	public static final String ACTION_UPDATE_SUCCESSFUL = "SettingsActivity.UpdateSuccessful";
		
	/**
	 * Filled only from the launching intent; the receiver uses them to turn an id from a broadcast
	 * into the matching object, and the chooser preferences are given them as options.
	 */
	private ArrayList<Spirit> spirits;
	private ArrayList<Business> businesses;
	/**
	 * The single account instance that the receiver edits in place, so the summaries, the update
	 * task and the back result all see the same changes.
	 */
	private BeamAccount beamAccount;
	private Session session;
	private BroadcastReceiver settingsReceiver;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Take the account, session and lists from the launching intent,
		// then restore account and session from saved state if we were recreated
		Intent intent = getIntent();
		if (intent.hasExtra(BeamActivity.EXTRA_BEAM_ACCOUNT)) {
			setBeamAccount((BeamAccount) intent.getSerializableExtra(BeamActivity.EXTRA_BEAM_ACCOUNT));
		}
		
		if (intent.hasExtra(BeamActivity.EXTRA_SESSION_DATA)) {
			setSession((Session) intent.getParcelableExtra(BeamActivity.EXTRA_SESSION_DATA));
		}
		
		if (intent.hasExtra(BeamActivity.EXTRA_BEAM_SPIRITS)) {
			ArrayList<Spirit> spirits = intent.getParcelableArrayListExtra(BeamActivity.EXTRA_BEAM_SPIRITS);
			setSpirits(spirits);
		}
		
		if (intent.hasExtra(BeamActivity.EXTRA_BEAM_BUSINESSES)) {
			ArrayList<Business> businesses = intent.getParcelableArrayListExtra(BeamActivity.EXTRA_BEAM_BUSINESSES);
			setBusinesses(businesses);
		}
		
		// Runs after the intent reads, so on recreation the saved account and session win over the
		// intent's copies, which may predate edits made before the activity went away.
		if(savedInstanceState != null){
			setBeamAccount((BeamAccount) savedInstanceState.getSerializable(BeamActivity.EXTRA_BEAM_ACCOUNT));
			setSession((Session) savedInstanceState.getParcelable(BeamActivity.EXTRA_SESSION_DATA));
		}
		
		addPreferencesFromResource(R.xml.settings);
		
		// Needs a non-null account: every field is read from it without a null check, so a launch
		// without the account extra fails here.
		setPrefValues();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Register this receiver so it will receive updates from the preferences
		settingsReceiver = new SettingsReceiver();
		IntentFilter settingsIntentFilter = new IntentFilter();
		settingsIntentFilter.addAction(ACTION_UPDATE_ACCOUNT);
		settingsIntentFilter.addAction(ACTION_UPDATE_SUCCESSFUL);
		LocalBroadcastManager
			.getInstance(getApplicationContext())
			.registerReceiver(settingsReceiver, 
					settingsIntentFilter);
	}
	
	@Override
	public void onDestroy() {
		// Don't listen to broadcasts any more
		LocalBroadcastManager.getInstance(getApplicationContext())
			.unregisterReceiver(settingsReceiver);
		
		super.onDestroy();
	}
	
	/**
	 * Save state if we go away due to a call etc
	 */
	@Override
    public void onSaveInstanceState(Bundle bundle){
        // Written under the same keys and types (serializable account, parcelable session) that
        // onCreate reads back.
        bundle.putSerializable(BeamActivity.EXTRA_BEAM_ACCOUNT, beamAccount);
        bundle.putParcelable(BeamActivity.EXTRA_SESSION_DATA, session);
        bundle.putParcelableArrayList(BeamActivity.EXTRA_BEAM_SPIRITS, spirits);
        bundle.putParcelableArrayList(BeamActivity.EXTRA_BEAM_BUSINESSES, businesses);
        super.onSaveInstanceState(bundle);
    }
	
	private void setPrefValues() {
		BeamAccount beamAccount = getBeamAccount();
		
		// Most preference fields look the same, but a few need subclasses
		// so we can do some validation, etc.
		
		// Email
		ConfirmTextPreference email = (ConfirmTextPreference) findPreference("email");
		// The summary shows the current email under the preference title.
		email.setSummary(beamAccount.getEmail());
		email.setDefaultValue(beamAccount.getEmail());
		
		// Password
		ConfirmTextPreference password = (ConfirmTextPreference) findPreference("password");
		// The real password is never put into the summary, only this fixed masking string.
		password.setSummary("•••••");
		password.setPassword(true);
		
		// Postal address
		PostalAddressPreference postalAddress = (PostalAddressPreference) findPreference("postal");
		postalAddress.setAccount(beamAccount);
		postalAddress.setSummary(beamAccount.getPostalAddress());
		
		// Bio
		TextPreference bio = (TextPreference) findPreference("bio");
		bio.setSummary(beamAccount.getBio());
		bio.setText(beamAccount.getBio());
		
		// Spirit
		SpiritPreference spirit = (SpiritPreference) findPreference("spirit");
		spirit.setSpirits(getSpirits());
		// With no spirit on the account, value and summary are left as they are.
		if (beamAccount.getSpirit()!=null) {
			spirit.setValue(beamAccount.getSpirit().getName());
			spirit.setSummary(beamAccount.getSpirit().getName());
		}
		
		// Business
		BusinessPreference business = (BusinessPreference) findPreference("business");
		business.setBusinesses(getBusinesses());
		if (beamAccount.getBusiness()!=null) {
			business.setValue(beamAccount.getBusiness().getName());
			business.setSummary(beamAccount.getBusiness().getName());
		}
		
		// Marketing code
		Preference marketingCode = findPreference("marketing");
		// Each of the three link preferences opens WebActivity with its own action, and that
		// action picks the page shown; returning true marks the click as handled.
		marketingCode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent webIntent = new Intent(SettingsActivity.this, WebActivity.class);
				webIntent.setAction(WebActivity.ACTION_MARKETING_CODE);
				startActivity(webIntent);
				return true;
			}
		});
		
		// Terms of Service
		Preference termsOfService = findPreference("terms");
		termsOfService.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent webIntent = new Intent(SettingsActivity.this, WebActivity.class);
				webIntent.setAction(WebActivity.ACTION_TERMS_OF_SERVICE);
				startActivity(webIntent);
				return true;
			}
		});
		
		// Privacy Policy
		Preference privacyPolicy = findPreference("privacy");
		privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent webIntent = new Intent(SettingsActivity.this, WebActivity.class);
				webIntent.setAction(WebActivity.ACTION_PRIVACY_POLICY);
				startActivity(webIntent);
				return true;
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Only the Up item is handled here; any other item returns false so it can be handled
		// elsewhere.
		switch (item.getItemId()) {
			// up button pushed
			case android.R.id.home: {
				onBackPressed();
				handled = true;
				break;
			}
		}
		
		return handled;
	}
	
	/**
	 * Go back and send the BeamAccount and Session so they can be refreshed
	 */
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives the account and session as edited here.
		Intent returnIntent = new Intent();
		returnIntent.putExtra(BeamActivity.EXTRA_BEAM_ACCOUNT, getBeamAccount());
		returnIntent.putExtra(BeamActivity.EXTRA_SESSION_DATA, getSession());
		setResult(RESULT_OK, returnIntent);
		
		super.onBackPressed();
	}
	
	/**
	 * Private receiver that applies account changes from the preferences
	 * and refreshes them once the update succeeded
	 *
	 */
	private class SettingsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A broadcast with no action is ignored.
			if (action!=null) {
				if (action.equals(ACTION_UPDATE_ACCOUNT)) {
					BeamAccount beamAccount = getBeamAccount();
					
					// Each string field is applied only when its extra is present, so a broadcast
					// can carry any subset; one carrying only "city" changes the city and leaves
					// every other field as it was.
					if (intent.getStringExtra("email")!=null) {
						beamAccount.setEmail(intent.getStringExtra("email"));
					}
					
					if (intent.getStringExtra("password")!=null) {
						beamAccount.setPassword(intent.getStringExtra("password"));
					}
					
					if (intent.getStringExtra("address1")!=null) {
						beamAccount.setAddressLine1(intent.getStringExtra("address1"));
					}
					if (intent.getStringExtra("address2")!=null) {
						beamAccount.setAddressLine2(intent.getStringExtra("address2"));
					}
					if (intent.getStringExtra("city")!=null) {
						beamAccount.setCity(intent.getStringExtra("city"));
					}
					if (intent.getStringExtra("state")!=null) {
						beamAccount.setState(intent.getStringExtra("state"));
					}
					if (intent.getStringExtra("country")!=null) {
						beamAccount.setCountry(intent.getStringExtra("country"));
					}
					if (intent.getStringExtra("postalCode")!=null) {
						beamAccount.setPostalCode(intent.getStringExtra("postalCode"));
					}
					if (intent.getStringExtra("bio")!=null) {
						beamAccount.setBio(intent.getStringExtra("bio"));
					}
					
					// -1 means no spirit was sent
					if (intent.getLongExtra("spirit", -1L)!=-1L) {
						// Example: an extra spirit=7 sets the spirit id to 7, then the loop looks
						// for the spirit whose id is 7 and attaches that object; if none matches,
						// the id changes but the attached spirit object stays the old one.
						long spiritId = intent.getLongExtra("spirit", -1L);
						beamAccount.setSpiritId(spiritId);
						
						for (Spirit spirit : getSpirits()) {
							if (spirit.getId()==spiritId) {
								beamAccount.setSpirit(spirit);
								break;
							}
						}
					}
					
					// -1 means no business was sent
					if (intent.getLongExtra("business", -1L)!=-1L) {
						// Same lookup as for spirits: the id is always stored, and the business
						// object is replaced only when the list holds a matching id.
						long businessId = intent.getLongExtra("business", -1L);
						beamAccount.setBusinessId(businessId);
						for (Business business : getBusinesses()) {
							if (business.getId()==businessId) {
								beamAccount.setBusiness(business);
								break;
							}
						}
					}
					
					
					
					// Update the BeamAccount as a background task.
					new UpdateAccountTask(SettingsActivity.this, beamAccount).execute();
				} else if (action.equals(ACTION_UPDATE_SUCCESSFUL)) {
					// Re-reads the shared account, so the summaries show the merged values.
					setPrefValues();
				}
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

	/**
	 * Also hands the session to the application's transport; onCreate can call this twice, first
	 * with the intent's session and then with the saved one, and the last call decides what the
	 * transport holds.
	 */
	public void setSession(Session session) {
		this.session = session;
		((BeamApplication) getApplication()).getTransport().setSession(session);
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
}
