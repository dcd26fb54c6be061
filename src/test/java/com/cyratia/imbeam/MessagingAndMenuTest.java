/*
 * Drives MainActivity, GCMIntentService and BeamApplication under Robolectric to check message
 * reading and deleting, push notifications and registration, the options menu, start-up wiring and
 * the per-tab fragment stacks. setUp calls startClean before every test, and most tests then sign
 * in the demo member with signIn. Results such as list loads, server registration and fragment
 * changes arrive after the triggering call returns, so the tests poll with waitUntil, awaitContent
 * and awaitStarted. Private helpers do three jobs: they build a fresh menu and select items
 * through the activity's own callbacks, they run a service intent on the test thread, and they
 * read registrations straight from the server with HTTP Basic auth. Server state is often
 * cross-checked through a separate BeamTransport logged in as the same member.
 */
package com.cyratia.imbeam;

import static com.cyratia.imbeam.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.cyratia.imbeam.fragments.GrowFamilyFragment;
import com.cyratia.imbeam.fragments.MemberFragment;
import com.cyratia.imbeam.fragments.MessageListFragment;
import com.cyratia.imbeam.fragments.ProfileLaunchFragment;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.transport.model.Message;
import com.cyratia.imbeam.transport.model.Session;
import com.cyratia.imbeam.utils.GoogleAnalyticsSessionManager;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.objectccode.persistentfragmenttabs.tabsframework.SwitchTabBackAction;
import de.objectccode.persistentfragmenttabs.tabsframework.TabInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 13, 14, 16 and 17: messages and their push notifications, push registration, the menu and
 * start-up, plus the tab stack they rest on. This class owns demo's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingAndMenuTest {

	/**
	 * Taken from Robolectric again in every setUp; tests use it for shared preferences, the
	 * notification manager and started intents, and cast it to BeamApplication.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		startClean();
		app = RuntimeEnvironment.getApplication();
	}

	/** Runs an intent the GCM stand-in (or a push) sent to the app's GCMIntentService. */
	private static void runService(Intent intent) {
		// Fails at once if the intent targets another component, instead of letting
		// GCMIntentService handle an intent meant for something else.
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not run started services by itself. The service is therefore built and
		// created, and onHandleIntent is called directly on this thread, so handling is complete
		// when runService returns.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	/**
	 * A new MenuBuilder is built and both create and prepare run on every call, so item visibility
	 * reflects the activity's state at that moment rather than a menu built earlier.
	 */
	private static Menu menu(MainActivity main) {
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void select(MainActivity main, int item) {
		// The assertion requires the activity to report the item as handled; an id missing from
		// the inflated menu gives a null item here.
		assertTrue(main.onOptionsItemSelected(menu(main).findItem(item)));
	}

	/** The registration ids the server holds for the member (a test-only server call). */
	private static String registrations(Session session) throws Exception {
		// The path is built from the member's family member id; for example, id 42 gives
		// URI_PREFIX + "/family_members/42/push_notification_registrations.json".
		HttpURLConnection c = (HttpURLConnection) new URL(BeamTransport.URI_PREFIX + "/family_members/"
				+ session.getFamilyMemberId() + "/push_notification_registrations.json").openConnection();
		// The Basic credentials are "email:token" encoded as UTF-8 bytes and then Base64, using
		// the session's token rather than a password.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
				.encodeToString((session.getEmail() + ":" + session.getToken()).getBytes("UTF-8")));
		// The \A delimiter matches only at the start of input, so next() returns the whole
		// response body as one string.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void messagesListOpenMarksReadAndDeleteRemoves() throws Exception {
		MainActivity main = signIn(DEMO_EMAIL, DEMO_PASSWORD);
		// Navigation item 2 is the messages tab, the same tab that getTabInfoAt(2) returns
		// elsewhere in this class.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		final ListView list = (ListView) view(awaitContent(main, MessageListFragment.class), R.id.message_list);
		// The demo inbox must settle at exactly three messages before the rows are read.
		waitUntil(() -> list.getAdapter().getCount() == 3);
		String[] subjects = {"Welcome to the family", "Your photo was approved", "A new family member"};
		for (int i = 0; i < 3; i++) {
			TextView subject = (TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
			assertEquals(subjects[i], subject.getText().toString());
			// Only the first message starts out read. Rows 1 and 2 must be bold, and row 0 must
			// not be; a null typeface counts as not bold.
			assertEquals(i > 0, subject.getTypeface() != null && (subject.getTypeface().getStyle() & Typeface.BOLD) != 0);
		}
		final Message approved = (Message) list.getAdapter().getItem(1);
		// The click passes position 1 and the message id as the row id, as a real ListView tap
		// would.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, approved.getId());
		// Opening a message shows an alert whose message is the body and whose title is the
		// subject.
		AlertDialog alert = awaitAlert(approved.getBody());
		assertEquals(approved.getSubject(), shadowOf(alert).getTitle().toString());
		BeamTransport server = new BeamTransport("test");
		server.setSession(login(DEMO_EMAIL, DEMO_PASSWORD));
		// Opening the message alone marked it read on the server, before any dialog button is
		// pressed.
		assertTrue(server.getMessage(main.getBeamAccount().getId(), approved.getId()).isRead());

		// The negative button deletes. The list drops to two rows, and the server's list no longer
		// contains the id.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		for (Message m : server.getMessages(main.getBeamAccount().getId())) {
			assertNotEquals(approved.getId(), m.getId());
		}
	}

	@Test
	public void tappingAPushNotificationOpensTheMessagesTabAndBackReturns() throws Exception {
		// The extras follow a GCM payload: message_text becomes the ticker text, and message_id
		// arrives as the string "3" but is later read back as a long.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService.class)
				.putExtra("message_text", "You have a new message").putExtra("message_id", "3");
		runService(push);
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("You have a new message", String.valueOf(notification.tickerText));
		// Firing the content intent starts NotLoggedInActivity, not MainActivity; the push path
		// goes through the sign-in entry point first.
		notification.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(NotLoggedInActivity.class.getName(), tap.getComponent().getClassName());

		Session session = login(DEMO_EMAIL, DEMO_PASSWORD);
		// The preference values are written and committed before NotLoggedInActivity is built, so
		// it finds a stored session for the demo member.
		BeamApplication.getSharedPreferences(app).edit().putBoolean("verified_age", true)
				.putBoolean(MainActivity.TOUR_SEEN, true).putString("email", DEMO_EMAIL)
				.putString("token", session.getToken()).putLong("familyMemberId", session.getFamilyMemberId()).commit();
		Intent started = awaitStarted(Robolectric.buildActivity(NotLoggedInActivity.class, tap).setup().get());
		// The id reaches MainActivity as a long extra; -1 is only the default for a missing extra.
		assertEquals(3L, started.getLongExtra("message_id", -1));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		awaitContent(main, MessageListFragment.class);
		// A message push opens on the messages tab.
		assertSame(main.getTabInfoAt(2), main.getCurrentTabInfo());
		// Back from a tab reached by a push returns to tab 0's root instead of finishing the
		// activity.
		main.onBackPressed();
		awaitContent(main, ProfileLaunchFragment.class);
		assertSame(main.getTabInfoAt(0), main.getCurrentTabInfo());
		assertFalse(main.isFinishing());
	}

	@Test
	public void signingInRegistersForPushAndLoggingOffUnregisters() throws Exception {
		MainActivity main = signIn(DEMO_EMAIL, DEMO_PASSWORD);
		// Signing in started a registration intent for GCMIntentService. Running it stores the id
		// that GCMRegistrar then reports.
		runService(shadowOf(app).getNextStartedService());
		final String id = GCMRegistrar.getRegistrationId(main);
		final Session session = login(DEMO_EMAIL, DEMO_PASSWORD);
		// The poll looks for the id wrapped in quotes, that is, as a complete JSON string in the
		// body.
		waitUntil(() -> registrations(session).contains("\"" + id + "\""));

		select(main, R.id.menu_logoff);
		// Logging off starts an unregister intent. Once it runs, the local id is the empty string,
		// and the server list loses the id.
		runService(shadowOf(app).getNextStartedService());
		assertEquals("", GCMRegistrar.getRegistrationId(main));
		waitUntil(() -> !registrations(session).contains(id));
	}

	@Test
	public void menuGoesHomeOpensCameraSettingsTourAndContactAndLogsOff() throws Exception {
		MainActivity main = signIn(DEMO_EMAIL, DEMO_PASSWORD);
		// On a tab's root the home item is hidden; it becomes visible only once fragments sit
		// above the root.
		assertFalse(menu(main).findItem(R.id.menu_home).isVisible());
		Fragment root = awaitContent(main, ProfileLaunchFragment.class);
		// Pushing members 7 and 6 gives a stack of three; home must pop both and return the same
		// root instance.
		main.pushFragment(main.getCurrentTabInfo(), MemberFragment.newInstance(7));
		main.pushFragment(main.getCurrentTabInfo(), MemberFragment.newInstance(6));
		awaitContent(main, MemberFragment.class);
		assertTrue(menu(main).findItem(R.id.menu_home).isVisible());
		select(main, R.id.menu_home);
		assertSame(root, awaitContent(main, ProfileLaunchFragment.class));
		assertEquals(1, main.getCurrentTabInfo().getStack().size());

		// The local account gets a bio the server does not have. The camera intent must not carry
		// "stale", so the account it passes differs from this in-memory copy.
		main.getBeamAccount().setBio("stale");
		select(main, R.id.menu_camera);
		Intent camera = awaitStarted(main);
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		assertNotEquals("stale", ((BeamAccount) camera.getSerializableExtra(BeamActivity.EXTRA_BEAM_ACCOUNT)).getBio());
		// The camera starts for a result with a positive request code, so its result comes back
		// through onActivityResult.
		assertTrue(shadowOf(main).getNextStartedActivityForResult().requestCode > 0);

		select(main, R.id.menu_settings);
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// Settings also starts for a result, and it carries the signed-in account.
		assertEquals(DEMO_EMAIL, ((BeamAccount) settings.getSerializableExtra(BeamActivity.EXTRA_BEAM_ACCOUNT)).getEmail());
		select(main, R.id.menu_tour);
		assertEquals(TourActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
		select(main, R.id.menu_contact_us);
		// Contact us wraps an ACTION_SENDTO mailto intent in a chooser.
		Intent chooser = awaitStarted(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertTrue(email.getData().toString().startsWith("mailto:contact@company.example"));

		SharedPreferences prefs = BeamApplication.getSharedPreferences(app);
		// Twitter credentials are stored first so the logoff can be checked to remove them along
		// with the session.
		prefs.edit().putString(BeamApplication.PREFS_TWITTER_USER_TOKEN, "t")
				.putString(BeamApplication.PREFS_TWITTER_USER_SECRET, "s").commit();
		select(main, R.id.menu_logoff);
		// Each listed key must be gone from preferences after logoff.
		for (String key : new String[] {"email", "token", "familyMemberId", "userToken", "userSecret"}) {
			assertFalse(key, prefs.contains(key));
		}
		// Logoff also clears the shared transport's session, opens NotLoggedInActivity and
		// finishes MainActivity.
		assertNull(((BeamApplication) app).getTransport().getSession());
		assertEquals(NotLoggedInActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void startUpSetsUpTransportFontsImageCacheAnalyticsAndCrashReporting() throws Exception {
		BeamApplication beam = (BeamApplication) app;
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] passedOn = new Throwable[1];
		try {
			// Start up again with a known crash handler and without the cache and tracker that
			// earlier start-ups in this process left behind.
			Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> passedOn[0] = crash);
			// Destroying the loader first means isInited afterwards proves that onCreate
			// initialised it again.
			ImageLoader.getInstance().destroy();
			// Clearing the default tracker means the tracking id checked below must come from
			// onCreate.
			GoogleAnalytics.getInstance(app).setDefaultTracker(null);
			beam.onCreate();

			assertFalse(beam.getTransport().getSpirits().isEmpty());
			// Fonts 0 to 2 exist and font 3 is null, so getFont has exactly three slots.
			for (int font = 0; font < 3; font++) {
				assertNotNull(beam.getFont(font));
			}
			assertNull(beam.getFont(3));
			assertTrue(ImageLoader.getInstance().isInited());
			assertEquals(GoogleAnalyticsSessionManager.ANALYTICS_ID,
					GoogleAnalytics.getInstance(app).getDefaultTracker().getTrackingId());
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			// onCreate made ExceptionReporter the default handler. Passing it a crash must reach
			// the lambda installed earlier, which shows that it chains to the previous default.
			assertTrue(handler instanceof ExceptionReporter);
			Throwable crash = new IllegalStateException("crash");
			handler.uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, passedOn[0]);
			assertNotNull(ACRA.getErrorReporter());
		} finally {
			// The original handler is restored even if an assertion fails, so later tests in the
			// same process keep it.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void tabsKeepTheirStacksAndBackRunsPushedActionsBeforePopping() throws Exception {
		MainActivity main = signIn(DEMO_EMAIL, DEMO_PASSWORD);
		TabInfo family = main.getCurrentTabInfo();
		Fragment root = awaitContent(main, ProfileLaunchFragment.class);
		main.pushFragment(family, MemberFragment.newInstance(7));
		Fragment member = awaitContent(main, MemberFragment.class);

		// Switching to the messages tab and back must show the same MemberFragment instance, so
		// each tab keeps its own stack.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		awaitContent(main, MessageListFragment.class);
		main.getSupportActionBar().setSelectedNavigationItem(0);
		assertSame(member, awaitContent(main, MemberFragment.class));

		// A pushed back action runs before any pop. Back switches to tab 1 and leaves the family
		// stack at two entries.
		main.pushBackAction(new SwitchTabBackAction(main, 1));
		main.onBackPressed();
		awaitContent(main, GrowFamilyFragment.class);
		assertSame(main.getTabInfoAt(1), main.getCurrentTabInfo());
		assertEquals(2, family.getStack().size());

		main.getSupportActionBar().setSelectedNavigationItem(0);
		assertSame(member, awaitContent(main, MemberFragment.class));
		// With no back action left, back pops the family stack to its root, and the activity stays
		// open.
		main.onBackPressed();
		assertSame(root, awaitContent(main, ProfileLaunchFragment.class));
		assertEquals(1, family.getStack().size());
		assertFalse(main.isFinishing());
	}

	@Test
	public void recreationShowsTheSelectedTabStackOnce() throws Exception {
		ActivityController<MainActivity> controller = signInController(DEMO_EMAIL, DEMO_PASSWORD);
		// Tapping My profile pushes a MemberFragment, so the recreated activity has a stack deeper
		// than its root.
		tap(awaitContent(controller.get(), ProfileLaunchFragment.class), R.id.my_profile);
		awaitContent(controller.get(), MemberFragment.class);

		MainActivity main = controller.recreate().get();
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		Fragment member = awaitContent(main, MemberFragment.class);
		// After recreation the content view must hold exactly one child, the top fragment's view,
		// so restored stacks are not shown twice.
		assertEquals(1, content.getChildCount());
		assertSame(member.getView(), content.getChildAt(0));

		main.onBackPressed();
		Fragment root = awaitContent(main, ProfileLaunchFragment.class);
		// After popping, the root's view is the only child again.
		assertEquals(1, content.getChildCount());
		assertSame(root.getView(), content.getChildAt(0));
		assertFalse(main.isFinishing());
	}
}
