/*
 * Robolectric tests that drive the signed-out flows end to end through AppDriver. Each test starts
 * clean, launches NotLoggedInActivity, types and taps through its fragments, and idles the main
 * looper until the server's answers show as alerts, fragment changes or started activities. Shared
 * preferences are the state checked before and after. Some tests also call the transport directly
 * to set up or verify accounts on the server.
 */
package com.cyratia.imbeam;

import static com.cyratia.imbeam.AppDriver.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.DatePicker;

import com.cyratia.imbeam.fragments.AboutYourselfFragment;
import com.cyratia.imbeam.fragments.ChangePasswordFragment;
import com.cyratia.imbeam.fragments.CreateAccountFragment;
import com.cyratia.imbeam.fragments.LPAFragment;
import com.cyratia.imbeam.fragments.PointOfEntryFragment;
import com.cyratia.imbeam.fragments.ResetPasswordFragment;
import com.cyratia.imbeam.fragments.SignInFragment;
import com.cyratia.imbeam.fragments.SplashFragment;
import com.cyratia.imbeam.fragments.VerifyAccountFragment;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.transport.model.Session;
import com.cyratia.imbeam.views.CountrySpinner;
import com.cyratia.imbeam.views.SpiritSpinner;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 1-8: age check, intro, sign in, password reset, forced password change, joining,
 * completing an account and staying signed in, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * The app's preferences, where the flows keep the age check, the tour flag and the session
	 * token.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Must run before any launch, so no receiver registered by an earlier test hears this
		// test's broadcasts.
		startClean();
		prefs = BeamApplication.getSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private NotLoggedInActivity launch() {
		// setup() takes the activity through create, start and resume, so its first fragment can
		// be awaited right away.
		return Robolectric.buildActivity(NotLoggedInActivity.class).setup().get();
	}

	private NotLoggedInActivity launchVerified() {
		// Marks the age check and tour as done, with a fixed birthdate in epoch millis and a
		// country, so the first screen awaited is the point of entry.
		prefs.edit().putBoolean("verified_age", true).putBoolean(MainActivity.TOUR_SEEN, true)
				.putLong("birthdate", 315532800000L).putString("country", "United States").commit();
		return launch();
	}

	private Fragment openSignIn(NotLoggedInActivity activity) throws Exception {
		tap(awaitContent(activity, PointOfEntryFragment.class), R.id.sign_in);
		return awaitContent(activity, SignInFragment.class);
	}

	/**
	 * Fields are typed before the tap, since the submit handler reads them when clicked.
	 */
	private void submitSignIn(Fragment signIn, String email, String password) {
		type(signIn, R.id.email, email);
		type(signIn, R.id.password, password);
		tap(signIn, R.id.submit);
	}

	private Fragment openJoin(NotLoggedInActivity activity) throws Exception {
		tap(awaitContent(activity, PointOfEntryFragment.class), R.id.join);
		return awaitContent(activity, CreateAccountFragment.class);
	}

	/** Fills the first join step, the password "joinpass" confirmed as given. */
	private static void fillJoin(Fragment join, String email, String confirmation) {
		type(join, R.id.first_name, "Jo");
		type(join, R.id.last_name, "Iner");
		type(join, R.id.postal, "40004");
		type(join, R.id.email, email);
		// The password is always joinpass. Passing a different confirmation, such as joinpast,
		// sets up the mismatch alert.
		type(join, R.id.password, "joinpass");
		type(join, R.id.password_confirmation, confirmation);
	}

	private static void pickFirstSpirit(final Fragment aboutYourself) throws Exception {
		final SpiritSpinner spirits = (SpiritSpinner) view(aboutYourself, R.id.spirit);
		// The spinner's list fills after the screen shows. More than one item must be present so
		// that index 1 exists.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return spirits.getAdapter() != null && spirits.getAdapter().getCount() > 1;
			}
		});
		spirits.setSelection(1);
	}

	@Test
	public void freshInstallShowsTheAgeCheckWhichRefusesAMinorAndLetsAnAdultIn() throws Exception {
		NotLoggedInActivity activity = launch();
		LPAFragment ageCheck = awaitContent(activity, LPAFragment.class);

		// 20 is under the legal age of the first country, the United States
		Calendar twentyYearsAgo = Calendar.getInstance();
		// Going back twenty years from now makes the age exactly twenty today, at the date
		// picker's day precision.
		twentyYearsAgo.add(Calendar.YEAR, -20);
		((DatePicker) view(ageCheck, R.id.birthdate)).updateDate(twentyYearsAgo.get(Calendar.YEAR),
				twentyYearsAgo.get(Calendar.MONTH), twentyYearsAgo.get(Calendar.DAY_OF_MONTH));
		tap(ageCheck, R.id.submit);
		awaitAlert(R.string.underage_message);
		assertFalse(prefs.getBoolean("verified_age", false));
		// Same fragment instance: the refusal neither replaced nor recreated the screen.
		assertSame(ageCheck, content(activity));

		((CountrySpinner) view(ageCheck, R.id.country)).setSelectedCountry("United Kingdom");
		// Only the country has changed, so the acceptance below comes from the country's rule, not
		// from a new date.
		tap(ageCheck, R.id.submit);
		awaitContent(activity, PointOfEntryFragment.class);
		assertTrue(prefs.getBoolean("verified_age", false));
		assertEquals("United Kingdom", prefs.getString("country", null));
		// The comparison is strict, against an instant that still carries the current time of day.
		assertTrue(prefs.getLong("birthdate", 0) < twentyYearsAgo.getTimeInMillis());
	}

	@Test
	public void introLeadsToSignInAndToJoin() throws Exception {
		NotLoggedInActivity activity = launchVerified();
		openSignIn(activity);
		// Back returns from sign in to the point of entry, which openJoin awaits.
		activity.onBackPressed();
		openJoin(activity);
	}

	@Test
	public void signInOpensTheMainScreenAndAWrongPasswordOffersAReset() throws Exception {
		NotLoggedInActivity activity = launchVerified();
		submitSignIn(openSignIn(activity), DEMO_EMAIL, "wrong");
		AlertDialog alert = awaitAlert(R.string.invalid_password_message);
		// The alert's positive button is the path from a wrong password to the reset screen.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitContent(activity, ResetPasswordFragment.class);

		// signIn starts its own NotLoggedInActivity, so this part does not depend on the screen
		// left above.
		MainActivity main = signIn(DEMO_EMAIL, DEMO_PASSWORD);
		assertEquals(DEMO_EMAIL, main.getBeamAccount().getEmail());
		assertEquals(main.getBeamAccount().getId(), main.getSession().getFamilyMemberId());
		// The token is persisted so a later launch can sign in again, as the last test exercises.
		assertEquals(main.getSession().getToken(), prefs.getString("token", null));
		assertFalse(main.getSpirits().isEmpty());
	}

	@Test
	public void resetPasswordSendsAMailForAKnownEmailOnly() throws Exception {
		// nanoTime keeps the email unique on each run, so createAccount never meets an existing
		// account.
		String email = "forgetful" + System.nanoTime() + "@example.com";
		new BeamTransport("test").createAccount(new BeamAccount("For", "Getful", "40004", email, "oldpass"));

		NotLoggedInActivity activity = launchVerified();
		tap(openSignIn(activity), R.id.forgot);
		Fragment reset = awaitContent(activity, ResetPasswordFragment.class);
		type(reset, R.id.email, "nobody@example.com");
		tap(reset, R.id.submit);
		// An unknown email gets the email_not_valid alert, and the form stays open for a second
		// try.
		awaitAlert(R.string.email_not_valid);

		type(reset, R.id.email, email);
		tap(reset, R.id.submit);
		awaitAlert(R.string.reset_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitContent(activity, SignInFragment.class);
		// AppDriver.login calls the transport directly, so a refused password surfaces as a
		// TransportException with code 401 instead of LoginTask's null session.
		try {
			login(email, "oldpass");
			fail("The old password still signs in after the reset");
		} catch (BeamTransport.TransportException e) {
			assertEquals(401, e.getCode());
		}
	}

	@Test
	public void forcedPasswordChangeRefusesAMismatchThenSignsIn() throws Exception {
		NotLoggedInActivity activity = launchVerified();
		// This account must exist on the server with a forced reset pending, or sign-in would not
		// open the change-password screen.
		submitSignIn(openSignIn(activity), "reset.member@example.com", "resetpass");
		Fragment change = awaitContent(activity, ChangePasswordFragment.class);
		type(change, R.id.password, "newpass1");
		type(change, R.id.password_confirmation, "newpass2");
		tap(change, R.id.submit);
		awaitAlert(R.string.passwords_dont_match);

		type(change, R.id.password_confirmation, "newpass1");
		tap(change, R.id.submit);
		Intent main = awaitStarted(activity);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The new password signing in with a non-empty token shows the change reached the server.
		assertFalse(login("reset.member@example.com", "newpass1").getToken().isEmpty());
	}

	@Test
	public void joiningChecksTheFormRequiresASpiritAndSignsTheNewMemberIn() throws Exception {
		NotLoggedInActivity activity = launchVerified();
		Fragment join = openJoin(activity);
		// Submitting the empty form checks required fields first. The later taps show the rest of
		// the order: password match, then terms.
		tap(join, R.id.next);
		awaitAlert(R.string.required_fields);

		String email = "joiner" + System.nanoTime() + "@example.com";
		fillJoin(join, email, "joinpast");
		tap(join, R.id.next);
		awaitAlert(R.string.passwords_dont_match);

		type(join, R.id.password_confirmation, "joinpass");
		tap(join, R.id.next);
		awaitAlert(R.string.must_agree_to_terms);

		((CheckBox) view(join, R.id.term_checkbox)).setChecked(true);
		tap(join, R.id.next);
		Fragment about = awaitContent(activity, AboutYourselfFragment.class);
		type(about, R.id.bio, "New to the family");
		// Finishing without a spirit is refused even with a bio filled in.
		tap(about, R.id.finish);
		awaitAlert(R.string.pick_a_spirit_message);

		pickFirstSpirit(about);
		tap(about, R.id.finish);
		Intent main = awaitStarted(activity);
		BeamAccount account = (BeamAccount) main.getSerializableExtra(BeamActivity.EXTRA_BEAM_ACCOUNT);
		assertEquals(email, account.getEmail());
		assertEquals("New to the family", account.getBio());
		assertTrue(account.isValid());
		// launchVerified stored TOUR_SEEN as true, and the default here is true, so this passes
		// only if joining wrote false, not if the key was removed.
		assertFalse(prefs.getBoolean(MainActivity.TOUR_SEEN, true));
	}

	@Test
	public void joiningWithATakenEmailIsRefused() throws Exception {
		NotLoggedInActivity activity = launchVerified();
		Fragment join = openJoin(activity);
		fillJoin(join, DEMO_EMAIL, "joinpass");
		((CheckBox) view(join, R.id.term_checkbox)).setChecked(true);
		// A taken email is not caught on the first step. The refusal comes only when finish sends
		// the account.
		tap(join, R.id.next);
		Fragment about = awaitContent(activity, AboutYourselfFragment.class);
		pickFirstSpirit(about);
		tap(about, R.id.finish);
		awaitAlert(R.string.account_exists);
		// No stored token means the refused join left no session behind.
		assertNull(prefs.getString("token", null));
	}

	@Test
	public void anIncompleteAccountIsCompletedBeforeTheMainScreen() throws Exception {
		NotLoggedInActivity activity = launchVerified();
		submitSignIn(openSignIn(activity), "incomplete@example.com", "incompletepass");
		Fragment verify = awaitContent(activity, VerifyAccountFragment.class);
		// Terms are checked before the empty name and postal fields.
		tap(verify, R.id.submit);
		awaitAlert(R.string.must_agree_to_terms);

		((CheckBox) view(verify, R.id.term_checkbox)).setChecked(true);
		tap(verify, R.id.submit);
		awaitAlert(R.string.verify_fields);

		type(verify, R.id.first_name, "Finally");
		type(verify, R.id.last_name, "Complete");
		type(verify, R.id.postal, "40110");
		tap(verify, R.id.submit);
		Fragment about = awaitContent(activity, AboutYourselfFragment.class);
		pickFirstSpirit(about);
		tap(about, R.id.finish);
		Intent main = awaitStarted(activity);
		BeamAccount account = (BeamAccount) main.getSerializableExtra(BeamActivity.EXTRA_BEAM_ACCOUNT);
		assertTrue(account.isValid());
		Session session = login("incomplete@example.com", "incompletepass");
		// A separate transport with a fresh session reads the account back, confirming the
		// completion was saved on the server and not only in the intent.
		BeamTransport transport = new BeamTransport("test");
		transport.setSession(session);
		BeamAccount stored = transport.lookupAccount(session.getFamilyMemberId());
		assertEquals("Finally", stored.getFirstName());
		assertEquals("40110", stored.getPostalCode());
		assertTrue(stored.isValid());
	}

	@Test
	public void aStoredSessionSignsInAgainThroughTheSplash() throws Exception {
		Session session = login(DEMO_EMAIL, DEMO_PASSWORD);
		// The stored email, token and member id are what the splash path uses instead of the
		// sign-in form.
		prefs.edit().putBoolean("verified_age", true).putString("email", DEMO_EMAIL)
				.putString("token", session.getToken()).putLong("familyMemberId", session.getFamilyMemberId()).commit();
		NotLoggedInActivity activity = launch();
		// Checked at once, without waiting, because the splash must be the first content shown.
		assertTrue(content(activity) instanceof SplashFragment);
		Intent main = awaitStarted(activity);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(DEMO_EMAIL, ((BeamAccount) main.getSerializableExtra(BeamActivity.EXTRA_BEAM_ACCOUNT)).getEmail());
	}
}
