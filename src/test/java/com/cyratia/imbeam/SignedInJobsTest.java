/*
 * Drives the tour, the family tab's member trees and profiles, profile photo loading and
 * SettingsActivity under Robolectric, against a server reached through BeamTransport("test").
 * newMember creates and logs in a fresh account, and signedIn turns its transport into a
 * MainActivity intent carrying the session, account, spirits and businesses; settings() reuses
 * that intent for SettingsActivity. Content appears after the triggering call returns, so helpers
 * poll with waitUntil. awaitTop waits until the current tab's top fragment has the wanted type and
 * a view, and awaitMembers scrolls a member list to its end until it holds an exact count.
 * Settings changes are checked through the preference summaries and then again through a fresh
 * login that reads the stored account.
 */
package com.cyratia.imbeam;

import static com.cyratia.imbeam.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyratia.imbeam.fragments.LargePhotoFragment;
import com.cyratia.imbeam.fragments.MemberFragment;
import com.cyratia.imbeam.fragments.MemberTreeFragment;
import com.cyratia.imbeam.fragments.ProfileLaunchFragment;
import com.cyratia.imbeam.fragments.TourFragment;
import com.cyratia.imbeam.prefs.TextPreference;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.transport.model.FamilyMember;
import com.cyratia.imbeam.transport.model.Session;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 9, 10 and 15: the tour, the family tab and the settings, signed in against the replacement
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedInJobsTest {

	@Before
	public void setUp() throws Exception {
		startClean();
	}

	/** A member who has just joined, signed in; returns the transport holding the session. */
	private static BeamTransport newMember(String email, String password) {
		// The account is created and then logged in. The returned transport already holds the
		// session that signedIn reads.
		BeamTransport transport = new BeamTransport("test");
		transport.createAccount(new BeamAccount("New", "Member", "40004", email, password));
		transport.setSession(login(email, password));
		return transport;
	}

	private static Intent signedIn(BeamTransport transport) {
		Session session = transport.getSession();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra(BeamActivity.EXTRA_SESSION_DATA, session);
		// The account comes from the server lookup rather than the local object, so the extras
		// carry the server's view of the member.
		intent.putExtra(BeamActivity.EXTRA_BEAM_ACCOUNT, transport.lookupAccount(session.getFamilyMemberId()));
		intent.putExtra(BeamActivity.EXTRA_BEAM_SPIRITS, transport.getSpirits());
		intent.putExtra(BeamActivity.EXTRA_BEAM_BUSINESSES, transport.getBusinesses());
		return intent;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T awaitTop(final MainActivity main, final Class<T> type) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Fragment top = main.getCurrentTabInfo().getStack().peek();
				// A view is required as well as the type, so callers can look up views on the
				// returned fragment at once.
				return type.isInstance(top) && top.getView() != null;
			}
		});
		// The unchecked cast is covered by the isInstance check that the poll just passed.
		return (T) main.getCurrentTabInfo().getStack().peek();
	}

	private static ListView awaitMembers(MainActivity main, final int count) throws Exception {
		final ListView list = (ListView) view(awaitTop(main, MemberTreeFragment.class), R.id.member_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Scrolls to the end, as the member would to see more
				list.setSelection(list.getAdapter().getCount() - 1);
				return list.getAdapter().getCount() == count;
			}
		});
		return list;
	}

	private static String name(ListView list, int position) {
		FamilyMember member = (FamilyMember) list.getAdapter().getItem(position);
		return member.getFirstName() + " " + member.getLastName();
	}

	private static String text(Fragment fragment, int id) {
		return ((TextView) view(fragment, id)).getText().toString();
	}

	@Test
	public void theTourFollowsJoiningMovesByArrowsAndSwipesAndClosesIntoThePhoto() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				signedIn(newMember("tourist" + System.nanoTime() + "@example.com", "tourpass"))).setup().get();
		Intent tourIntent = awaitStarted(main);
		assertEquals(TourActivity.class.getName(), tourIntent.getComponent().getClassName());
		assertTrue(BeamApplication.getSharedPreferences(main).getBoolean(MainActivity.TOUR_SEEN, false));

		TourActivity tour = Robolectric.buildActivity(TourActivity.class, tourIntent).setup().get();
		TourFragment fragment = (TourFragment) tour.getSupportFragmentManager().findFragmentByTag("Tour");
		ViewFlipper flipper = (ViewFlipper) tour.findViewById(R.id.flipper);
		ViewGroup dots = (ViewGroup) tour.findViewById(R.id.flipper_dots);
		// Dot i+1 stands for frame i: frame 0 enables dot 1, and after one step to the right, dot
		// 2.
		assertTrue(dots.getChildAt(1).isEnabled());
		assertFalse(dots.getChildAt(2).isEnabled());
		// At the first frame the left arrow is hidden.
		assertEquals(View.INVISIBLE, tour.findViewById(R.id.left_arrow).getVisibility());

		tour.findViewById(R.id.right_arrow).performClick();
		// Flip animations do not run by themselves in tests, so each step is driven to its end
		// before the displayed child is read.
		animate(flipper);
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(dots.getChildAt(2).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
		assertEquals(View.VISIBLE, tour.findViewById(R.id.left_arrow).getVisibility());

		// A swipe to the right goes back, and at the first frame it goes nowhere
		for (int i = 0; i < 2; i++) {
			// Moving from x 100 to 300 with positive velocity is a swipe to the right.
			fragment.onFling(touch(100), touch(300), 1000, 0);
			animate(flipper);
			assertEquals(0, flipper.getDisplayedChild());
		}
		// Swipes to the left go forward up to the last frame, where the right arrow goes
		for (int i = 0; i < 4; i++) {
			// Four swipes to the left from frame 0 end at frame 3; at the last frame a further
			// swipe leaves the displayed child at 3.
			fragment.onFling(touch(300), touch(100), -1000, 0);
			animate(flipper);
		}
		assertEquals(3, flipper.getDisplayedChild());
		assertTrue(dots.getChildAt(4).isEnabled());
		assertEquals(View.INVISIBLE, tour.findViewById(R.id.right_arrow).getVisibility());

		tour.findViewById(R.id.left_arrow).performClick();
		animate(flipper);
		assertEquals(2, flipper.getDisplayedChild());

		((ViewGroup) tour.findViewById(R.id.simple_fragment).getParent()).getChildAt(1).performClick();
		assertTrue(tour.isFinishing());
		// Closing the tour of a member without a photo opens the camera
		shadowOf(main).receiveResult(tourIntent, android.app.Activity.RESULT_OK, null);
		// The new member has no photo, so the tour's result starts CameraActivity.
		assertEquals(CameraActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
	}

	/** Runs the flip's animation to its end, as the screen's frames would. */
	private static void animate(ViewFlipper flipper) {
		Animation in = flipper.getInAnimation();
		long now = AnimationUtils.currentAnimationTimeMillis();
		// Computing the in-animation at now and at one second later carries it past its end.
		// Idling the main looper then runs the callbacks posted when it ends.
		in.getTransformation(now, new Transformation());
		in.getTransformation(now + 1000, new Transformation());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MotionEvent touch(float x) {
		// Both events are ACTION_MOVE at y 200, so only the x values distinguish a left swipe from
		// a right one.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 200, 0);
	}

	@Test
	public void theFamilyTabShowsTheTreesAndProfiles() throws Exception {
		MainActivity main = signIn(DEMO_EMAIL, DEMO_PASSWORD);
		Fragment launch = awaitTop(main, ProfileLaunchFragment.class);

		tap(launch, R.id.my_ancestors);
		// The demo member has six ancestors, listed from Fred Noe to Johannes Beam.
		ListView ancestors = awaitMembers(main, 6);
		assertEquals("Fred Noe", name(ancestors, 0));
		assertEquals("Johannes Beam", name(ancestors, 5));
		main.onBackPressed();

		// The descendants come in two pages as the list is shown and scrolled
		tap(awaitTop(main, ProfileLaunchFragment.class), R.id.my_descendants);
		// All fourteen descendants appear only after the second page loads, which the scrolling in
		// awaitMembers triggers.
		ListView descendants = awaitMembers(main, 14);
		assertEquals("Anna Member", name(descendants, 0));
		main.onBackPressed();

		tap(awaitTop(main, ProfileLaunchFragment.class), R.id.the_beam_family);
		final ListView family = (ListView) view(awaitTop(main, MemberTreeFragment.class), R.id.member_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The poll asks for at least ten rows rather than an exact count.
				return family.getAdapter().getCount() >= 10;
			}
		});
		assertEquals("David Beam", name(family, 0));
		// Tapping a member opens that member's profile on the same tab
		family.performItemClick(null, 0, 0);
		final Fragment david = awaitTop(main, MemberFragment.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(david, R.id.first_name).equals("David");
			}
		});
		assertEquals("Beam", text(david, R.id.last_name));
		// popToTop returns to the launch fragment before the next tap.
		main.popToTop();

		tap(awaitTop(main, ProfileLaunchFragment.class), R.id.my_profile);
		final Fragment profile = awaitTop(main, MemberFragment.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The poll waits for the descendant count, and the other fields are then read from
				// the loaded profile.
				return text(profile, R.id.descendant_count).equals("14");
			}
		});
		assertEquals("Demo", text(profile, R.id.first_name));
		assertEquals("6", text(profile, R.id.ancestor_count));
		assertEquals("Bourbon", text(profile, R.id.spirit));

		// Tapping the ancestor count opens the same six-member list.
		tap(profile, R.id.ancestor_count);
		awaitMembers(main, 6);
		main.onBackPressed();
		tap(awaitTop(main, MemberFragment.class), R.id.member_photo);
		awaitTop(main, LargePhotoFragment.class);
		// The stack holds three entries: the launch root, the profile and the large photo.
		assertEquals(3, main.getCurrentTabInfo().getStack().size());
	}

	@Test
	public void aPhotoKeepsTheTourFromTheCameraAndOnlyTheMembersOwnPhotoOpensLarge() throws Exception {
		MainActivity main = signIn(DEMO_EMAIL, DEMO_PASSWORD);
		// Request code 1 stands for the tour's result. The demo member has a photo, so nothing
		// starts, unlike the new member in the tour test.
		main.onActivityResult(1, android.app.Activity.RESULT_OK, null); // the tour's result
		assertNull(shadowOf(main).getNextStartedActivity());

		main.pushFragment(main.getCurrentTabInfo(), MemberFragment.newInstance(6));
		final Fragment fred = awaitTop(main, MemberFragment.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(fred, R.id.first_name).equals("Fred");
			}
		});
		assertEquals("\u221e", text(fred, R.id.descendant_count));
		// performClick returns false because another member's photo has no click listener, and the
		// stack stays unchanged.
		assertFalse(view(fred, R.id.member_photo).performClick());
		assertSame(fred, main.getCurrentTabInfo().getStack().peek());
	}

	@Test
	public void aPhotoThatFailsToLoadEndsTheProgressAndKeepsThePlaceholder() throws Exception {
		String email = "damaged" + System.nanoTime() + "@example.com";
		BeamTransport transport = newMember(email, "damagedpass");
		// Turning off invalid image data makes BitmapFactory fail on these bytes.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: it does not decode
		// The stored photo is text bytes, which will not decode as an image.
		acceptPhoto(transport, "not a photo".getBytes("UTF-8"));

		// TOUR_SEEN is committed before launch, so the tour does not cover the profile.
		BeamApplication.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(MainActivity.TOUR_SEEN, true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, signedIn(transport)).setup().get();
		tap(awaitTop(main, ProfileLaunchFragment.class), R.id.my_profile);
		final Fragment profile = awaitTop(main, MemberFragment.class);
		// The progress indicator hides even when loading fails, and the placeholder drawable
		// stays.
		waitUntil(() -> view(profile, R.id.image_progress).getVisibility() == View.GONE);
		ImageView photo = (ImageView) view(profile, R.id.member_photo);
		assertEquals(R.drawable.member_nophoto, shadowOf(photo.getDrawable()).getCreatedFromResId());
		// The member's own photo still opens large after a failed load, and the progress there
		// must end too.
		tap(profile, R.id.member_photo);
		final Fragment large = awaitTop(main, LargePhotoFragment.class);
		waitUntil(() -> view(large, R.id.image_progress).getVisibility() == View.GONE);
	}

	private static SettingsActivity settings(Intent signedIn) {
		// The copy keeps all the signed-in extras and only changes the target class.
		Intent intent = new Intent(signedIn).setClass(RuntimeEnvironment.getApplication(), SettingsActivity.class);
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	@SuppressWarnings("deprecation")
	private static AlertDialog open(SettingsActivity settings, String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Clicking the preference through its screen opens its dialog, which getDialog then
		// returns.
		screen.findPreference(key).performClick(screen);
		return (AlertDialog) ((DialogPreference) screen.findPreference(key)).getDialog();
	}

	private static void confirm(final SettingsActivity settings, AlertDialog dialog, final String key, final String summary)
			throws Exception {
		// Positive saves, and the poll waits until the summary shows the value the server
		// accepted.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(new Callable<Boolean>() {
			@SuppressWarnings("deprecation")
			public Boolean call() {
				return summary.equals(String.valueOf(settings.findPreference(key).getSummary()));
			}
		});
	}

	private static void type(AlertDialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsChangeTheAccountOnTheServerAndOpenThePages() throws Exception {
		String email = "settler" + System.nanoTime() + "@example.com";
		SettingsActivity settings = settings(signedIn(newMember(email, "settlepass")));

		AlertDialog dialog = open(settings, "email");
		type(dialog, R.id.text1, "moved" + email);
		type(dialog, R.id.text2, "mistyped" + email);
		// The email dialog needs matching entries; a mismatch keeps the positive button disabled.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		type(dialog, R.id.text2, "moved" + email);
		confirm(settings, dialog, "email", "moved" + email);

		dialog = open(settings, "password");
		type(dialog, R.id.text1, "newsettlepass");
		type(dialog, R.id.text2, "newsettlepass");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final String movedEmail = "moved" + email;
		// The password change is checked by polling a login with the moved email and the new
		// password.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login(movedEmail, "newsettlepass") != null;
			}
		});

		dialog = open(settings, "postal");
		type(dialog, R.id.address1, "2 Bourbon Way");
		type(dialog, R.id.city, "Clermont");
		type(dialog, R.id.state, "KY");
		type(dialog, R.id.postal_code, "40110");
		// The summary joins the address parts with commas and appends the country.
		confirm(settings, dialog, "postal", "2 Bourbon Way, Clermont, KY, 40110, United States");

		TextPreference bio = (TextPreference) settings.findPreference("bio");
		dialog = open(settings, "bio");
		// The bio is typed into the TextPreference's own EditText rather than a view found in the
		// dialog.
		bio.getEditText().setText("Fond of rye");
		confirm(settings, dialog, "bio", "Fond of rye");

		for (String key : new String[] { "spirit", "business" }) {
			dialog = open(settings, key);
			// Position 1 of each list selects "Rye Whiskey" for spirit and "Bar" for business.
			dialog.getListView().performItemClick(null, 1, 1);
			confirm(settings, dialog, key, key.equals("spirit") ? "Rye Whiskey" : "Bar");
		}

		BeamTransport transport = new BeamTransport("test");
		// A fresh login with the new credentials confirms that the server stored every change made
		// above.
		transport.setSession(login("moved" + email, "newsettlepass"));
		BeamAccount stored = transport.lookupAccount(transport.getSession().getFamilyMemberId());
		assertEquals("2 Bourbon Way, Clermont, KY, 40110, United States", stored.getPostalAddress());
		assertEquals("Fond of rye", stored.getBio());
		assertEquals("Rye Whiskey", stored.getSpirit().getName());
		assertEquals("Bar", stored.getBusiness().getName());

		// Each pair maps a preference key to the URL its page must load.
		String[][] pages = { { "marketing", WebActivity.MARKETING_CODE_URL }, { "terms", WebActivity.TERMS_OF_SERVICE_URL },
				{ "privacy", WebActivity.PRIVACY_POLICY_URL } };
		for (String[] page : pages) {
			PreferenceScreen screen = settings.getPreferenceScreen();
			screen.findPreference(page[0]).performClick(screen);
			Intent web = awaitStarted(settings);
			ActivityController<WebActivity> activity = Robolectric.buildActivity(WebActivity.class, web).setup();
			// The WebView must load exactly the configured URL.
			assertEquals(page[1], shadowOf((android.webkit.WebView) activity.get().findViewById(R.id.web_view)).getLastLoadedUrl());
			// Leaving before the page has loaded takes its progress dialog along
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// pause, stop and destroy run the full teardown before the page has finished loading.
			activity.pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}
}
