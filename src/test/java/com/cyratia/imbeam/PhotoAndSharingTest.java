/*
 * Exercises CameraActivity, the grow family tab of MainActivity and CameraHelper under
 * Robolectric, against a server reached through BeamTransport("test"). Helpers create a member
 * with a unique email, build launch intents carrying an account and a session, and read back the
 * account an activity returned. JpegCamera replaces Robolectric's camera shadow only in the
 * capture test, so the picture callback receives real JPEG bytes from jpeg(). The sharing tests
 * first open the grow tab with growTab, which waits until the loading text is replaced. They then
 * drive the email, Twitter and Facebook flows, checking chooser intents, stored tokens and
 * confirmation alerts. The last two tests call CameraHelper's preview size and orientation methods
 * directly with chosen inputs.
 */
package com.cyratia.imbeam;

import static com.cyratia.imbeam.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.cyratia.imbeam.fragments.GrowFamilyFragment;
import com.cyratia.imbeam.fragments.PhotoPreviewFragment;
import com.cyratia.imbeam.fragments.PhotoWelcomeFragment;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.transport.model.Session;
import com.cyratia.imbeam.utils.CameraHelper;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/**
 * Jobs 11 and 12: the label photo (capture, processing, accept or leave) and the grow family tab
 * (per picture state, the sharing policy, invites by email, Twitter and Facebook), then the camera
 * rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoAndSharingTest {

	/** Robolectric's camera hands the picture callback no bytes; this one hands it a real JPEG. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Only the JPEG callback is called, synchronously, with bytes from jpeg() and a null
		 * camera; the shutter and raw callbacks are ignored.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(jpeg(), null);
		}
	}

	/**
	 * Re-read in every setUp after startClean. Tests use it to pre-agree to the sharing policy,
	 * mark the tour as seen and read Twitter tokens.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		startClean();
		prefs = BeamApplication.getSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Encodes an all-black 64x48 RGB image as JPEG. It is package-private, and the sharing test
	 * also uses it as the accepted photo.
	 */
	static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
		} catch (IOException e) {
			// Writing to an in-memory stream is not expected to fail, so an IOException becomes an
			// AssertionError and callers need no throws clause.
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}

	private static String newMember() {
		// System.nanoTime makes the email unique, so repeated runs against the same server do not
		// collide with accounts made earlier.
		String email = "photo" + System.nanoTime() + "@example.com";
		BeamAccount account = new BeamAccount("Pho", "To", "40004", email, "photopass");
		account.setSpiritId(1);
		// The account is only created here, not signed in; callers log in later with "photopass".
		new BeamTransport("test").createAccount(account);
		return email;
	}

	private static BeamTransport transport(Session session) {
		BeamTransport transport = new BeamTransport("test");
		transport.setSession(session);
		return transport;
	}

	/**
	 * Both extras are set, as MainActivity and CameraActivity expect an account and a session.
	 */
	private static Intent launch(Class<?> type, BeamAccount account, Session session) {
		return new Intent(RuntimeEnvironment.getApplication(), type).putExtra(BeamActivity.EXTRA_BEAM_ACCOUNT, account)
				.putExtra(BeamActivity.EXTRA_SESSION_DATA, session);
	}

	private static Camera.CameraInfo camera(int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		return info;
	}

	/** Taps the button showing the given text, whose android:onClick calls the activity. */
	private static void press(Activity activity, int text) {
		// Exactly one view may show the text, so ambiguous text fails instead of clicking the
		// wrong button. performClick returns true only when a click listener ran.
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		assertTrue(found.get(0).performClick());
	}

	private static BeamAccount returned(Activity activity) throws Exception {
		// The result can be read only after the activity finishes; it must be RESULT_OK carrying
		// the account extra.
		waitUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return (BeamAccount) shadowOf(activity).getResultIntent().getSerializableExtra(BeamActivity.EXTRA_BEAM_ACCOUNT);
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void aCapturedPhotoIsProcessedPreviewedAndAcceptedAsPending() throws Exception {
		// Camera id 0 faces back and id 1 faces front. Because these ids equal the facing
		// constants (BACK 0, FRONT 1), the test can compare getLastOpenedCameraId with those
		// constants.
		ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
		ShadowCamera.addCameraInfo(1, camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
		MainActivity main = signIn(newMember(), "photopass");
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
				launch(CameraActivity.class, main.getBeamAccount(), main.getSession())).setup().get();
		awaitContent(activity, PhotoWelcomeFragment.class);

		// The first press on take photo opens the front camera.
		press(activity, R.string.take_photo);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		press(activity, R.string.switch_camera);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		// The second press captures through JpegCamera and moves on to the preview fragment.
		press(activity, R.string.take_photo);
		awaitContent(activity, PhotoPreviewFragment.class);
		// previewId is private, so it is read through reflection; it becomes positive once the
		// processed preview is ready.
		Field previewId = CameraActivity.class.getDeclaredField("previewId");
		previewId.setAccessible(true);
		waitUntil(() -> previewId.getLong(activity) > 0);

		// Accepting returns the account as PENDING. The server stores a processed image URL ending
		// in "/preview-<id>.png" (previewId 12 gives "/preview-12.png"), and the raw capture file
		// is deleted.
		press(activity, R.string.accept);
		assertEquals("PENDING", returned(activity).getPictureState());
		BeamAccount stored = transport(main.getSession()).lookupAccount(main.getBeamAccount().getId());
		assertEquals("PENDING", stored.getPictureState());
		assertTrue(stored.getProcessedImage().getUrl().endsWith("/preview-" + previewId.getLong(activity) + ".png"));
		assertFalse(new File(activity.getRawImagePath()).exists());
	}

	@Test
	public void anExistingPhotoOpensInPreviewAndLeavingKeepsIt() throws Exception {
		Session session = login(DEMO_EMAIL, DEMO_PASSWORD);
		BeamTransport transport = transport(session);
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
				launch(CameraActivity.class, transport.lookupAccount(session.getFamilyMemberId()), session)).setup().get();
		awaitContent(activity, PhotoPreviewFragment.class);
		// Leaving returns the account unchanged, with APPROVED both in the result and on the
		// server.
		press(activity, R.string.leave);
		assertEquals("APPROVED", returned(activity).getPictureState());
		assertEquals("APPROVED", transport.lookupAccount(session.getFamilyMemberId()).getPictureState());
	}

	/** Opens MainActivity for the member (as the sign-in does) on its second tab, grow family. */
	private ActivityController<MainActivity> growTab(String email, String password) throws Exception {
		Session session = login(email, password);
		// TOUR_SEEN is committed before the activity starts, so the tour does not open over the
		// tab.
		prefs.edit().putBoolean(MainActivity.TOUR_SEEN, true).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				launch(MainActivity.class, transport(session).lookupAccount(session.getFamilyMemberId()), session)).setup();
		// Navigation item 1 is the grow family tab.
		main.get().getSupportActionBar().setSelectedNavigationItem(1);
		GrowFamilyFragment grow = awaitContent(main.get(), GrowFamilyFragment.class);
		String loading = main.get().getString(R.string.loading);
		// share_message first shows the loading string; the poll waits until the picture state has
		// replaced it.
		waitUntil(() -> !loading.equals(((TextView) view(grow, R.id.share_message)).getText().toString()));
		return main;
	}

	private void assertGrowTab(String email, String password, int message, int buttons) throws Exception {
		GrowFamilyFragment grow = (GrowFamilyFragment) content(growTab(email, password).get());
		assertEquals(grow.getString(message), ((TextView) view(grow, R.id.share_message)).getText().toString());
		// The sharing buttons and the trademark share one visibility: VISIBLE only when invites
		// are offered, otherwise GONE.
		assertEquals(buttons, view(grow, R.id.sharing_buttons).getVisibility());
		assertEquals(buttons, view(grow, R.id.trademark).getVisibility());
	}

	@Test
	public void theGrowTabOffersInvitesOnlyForAnApprovedPhoto() throws Exception {
		// Three states: demo's approved photo offers invites, a new member without a photo does
		// not, and after acceptPhoto the pending photo still does not.
		assertGrowTab(DEMO_EMAIL, DEMO_PASSWORD, R.string.invite_your_friends, View.VISIBLE);
		String email = newMember();
		assertGrowTab(email, "photopass", R.string.sharing_image_no_photo, View.GONE);

		acceptPhoto(transport(login(email, "photopass")), jpeg());
		assertGrowTab(email, "photopass", R.string.sharing_image_not_approved, View.GONE);
	}

	@Test
	public void theFirstShareAsksToAgreeToThePolicyThenEmailInvitesWithThePhoto() throws Exception {
		MainActivity main = growTab(DEMO_EMAIL, DEMO_PASSWORD).get();
		GrowFamilyFragment grow = (GrowFamilyFragment) content(main);
		tap(grow, R.id.email);
		// The first share shows the policy, and its negative button is the one labelled agree.
		AlertDialog policy = awaitAlert(R.string.sharing_policy_message);
		assertEquals(main.getString(R.string.agree), policy.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		policy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent chooser = awaitStarted(main);
		// Agreeing saves the flag before the email chooser starts.
		assertTrue(prefs.getBoolean(GrowFamilyFragment.SHARING_DISCLAIMER_AGREED_PREF, false));
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("https://api.service.example/invitations/"));
		// The shared stream must point to a non-empty file, the member's photo.
		assertTrue(new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		// Once the policy is agreed, a second tap goes straight to the chooser. The latest dialog
		// is still the same policy instance, so no new one was shown.
		tap(grow, R.id.email);
		assertEquals(Intent.ACTION_CHOOSER, awaitStarted(main).getAction());
		assertSame(policy, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void twitterSignsInThroughTheBrowserKeepsTheTokenAndTweetsThePhoto() throws Exception {
		// Pre-agreeing to the policy skips its dialog.
		prefs.edit().putBoolean(GrowFamilyFragment.SHARING_DISCLAIMER_AGREED_PREF, true).commit();
		ActivityController<MainActivity> main = growTab(DEMO_EMAIL, DEMO_PASSWORD);
		tap(content(main.get()), R.id.twitter);
		Intent browser = awaitStarted(main.get());
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The authorize URL is fetched without following redirects, so the 302's Location header
		// can be handed to the activity through newIntent, as a browser returning to the app would
		// do.
		HttpURLConnection authorize = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		authorize.setInstanceFollowRedirects(false);
		assertEquals(302, authorize.getResponseCode());
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location"))));
		awaitAlert(R.string.shared_on_twitter);
		// After the tweet, the user token and secret are kept in preferences.
		assertNotNull(prefs.getString(BeamApplication.PREFS_TWITTER_USER_TOKEN, null));
		assertNotNull(prefs.getString(BeamApplication.PREFS_TWITTER_USER_SECRET, null));
	}

	@Test
	public void facebookLogsInToPublishThenPostsToTheFeed() throws Exception {
		prefs.edit().putBoolean(GrowFamilyFragment.SHARING_DISCLAIMER_AGREED_PREF, true).commit();
		MainActivity main = growTab(DEMO_EMAIL, DEMO_PASSWORD).get();
		tap(content(main), R.id.facebook);
		Intent login = awaitStarted(main);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// What the SDK's LoginActivity returns once the member logs in and grants publish_actions
		Method tokenResult = Class.forName("com.facebook.AuthorizationClient$Result").getDeclaredMethod("createTokenResult",
				Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest"), AccessToken.class);
		// The result classes are not public in the SDK, so createTokenResult is reached through
		// reflection with setAccessible.
		tokenResult.setAccessible(true);
		// The token expires an hour from now (3600000 ms) and grants publish_actions, the
		// permission posting needs.
		AccessToken token = AccessToken.createFromExistingAccessToken("facebook-token", new Date(System.currentTimeMillis() + 3600000),
				new Date(), AccessTokenSource.WEB_VIEW, Arrays.asList("publish_actions"));
		// The result is paired with the request taken from the login intent and stored under the
		// extra key LoginActivity uses.
		Intent data = new Intent().putExtra("com.facebook.LoginActivity:Result",
				(Serializable) tokenResult.invoke(null, login.getSerializableExtra("request"), token));
		// Delivering the result as if LoginActivity had finished lets the fragment post and show
		// the Facebook alert.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, data);
		awaitAlert(R.string.shared_on_facebook);
	}

	@Test
	public void theOptimalSizeKeepsTheAspectRatioElseTheNearestHeight() {
		// Camera.Size is an inner class, so a Camera instance from Shadow.newInstanceOf is needed
		// to build sizes. The size selection runs with a null activity here.
		Camera camera = Shadow.newInstanceOf(Camera.class);
		CameraHelper helper = new CameraHelper(null);
		// Target 640x480 is 4:3. Both 800x600 and 320x240 match that ratio; 800x600 wins because
		// its height is 120 from 480, while 320x240's is 240.
		assertEquals(camera.new Size(800, 600), helper.getOptimalPreviewSize(Arrays.asList(camera.new Size(854, 480),
				camera.new Size(1280, 720), camera.new Size(800, 600), camera.new Size(320, 240)), 640, 480));
		// No size is 4:3, so the nearest height wins: 360 is 120 from 480, 720 is 240 away and
		// 1080 is 600 away, giving 640x360.
		assertEquals(camera.new Size(640, 360), helper.getOptimalPreviewSize(Arrays.asList(camera.new Size(1920, 1080),
				camera.new Size(1280, 720), camera.new Size(640, 360)), 640, 480));
	}

	@Test
	public void theMirroredFrontCameraTurnsAgainstTheDisplay() {
		// Both cameras report orientation 270.
		ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_BACK, 270));
		ShadowCamera.addCameraInfo(1, camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CameraHelper helper = new CameraHelper(activity);
		// At rotation 0 the back camera gives (270 - 0 + 360) % 360 = 270. The mirrored front
		// camera gives (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90.
		assertEquals(270, helper.getCameraDisplayOrientation(activity, 0));
		assertEquals(90, helper.getCameraDisplayOrientation(activity, 1));
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// At rotation 90 the back camera gives (270 - 90 + 360) % 360 = 180. The front camera
		// gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
		assertEquals(180, helper.getCameraDisplayOrientation(activity, 0));
		assertEquals(0, helper.getCameraDisplayOrientation(activity, 1));
	}
}
