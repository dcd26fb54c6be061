package com.cyratia.imbeam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.ImagePreview;
import com.cyratia.imbeam.transport.model.Session;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the app as a user would: launches activities, types, taps, and waits with the main looper
 * idled until the replacement server's answers show.
 */
public final class AppDriver {

	public static final String DEMO_EMAIL = "demo@example.com";
	public static final String DEMO_PASSWORD = "demopass";

	private AppDriver() {
	}

	/**
	 * Waits for the server and drops the receivers earlier tests left registered: the local
	 * broadcast manager is a process-wide singleton that outlives each test's application.
	 */
	public static void startClean() throws Exception {
		// The support library keeps the singleton in this private field; renaming it there breaks
		// this reflection.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The field is static, so the target object is null.
		instance.set(null, null);
		awaitServer();
	}

	public static void awaitServer() throws Exception {
		// 300 tries of 100 ms give the server about 30 s.
		for (int i = 0; i < 300; i++) {
			try {
				// Only checks that the port accepts a connection; nothing is sent.
				new Socket("127.0.0.1", 443).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("The API replacement server does not answer on port 443");
	}

	/** Idles the main looper until the condition holds, for at most 30 s. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// 30000 ms is the 30 s limit.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Advancing the clock lets layout passes and animations run too
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Boolean done;
			try {
				// A condition that throws, for example because a view is not there yet, counts as
				// not met.
				done = condition.call();
			} catch (RuntimeException e) {
				done = false;
			}
			if (Boolean.TRUE.equals(done)) {
				return;
			}
			// Checked after the condition, so one that is met right at the deadline still passes.
			assertTrue("Timed out waiting", System.currentTimeMillis() < end);
			// A real sleep gives background threads, such as server calls, time to finish.
			Thread.sleep(50);
		}
	}

	public static Fragment content(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Waits until the content area shows a fragment of the given class, and returns it. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T awaitContent(final FragmentActivity activity, final Class<T> type)
			throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Fragment fragment = content(activity);
				// A non-null view means type and tap can find the fragment's widgets.
				return type.isInstance(fragment) && fragment.getView() != null;
			}
		});
		return (T) content(activity);
	}

	public static void type(Fragment fragment, int id, String text) {
		((TextView) fragment.getView().findViewById(id)).setText(text);
	}

	public static void tap(Fragment fragment, int id) {
		// performClick returns false when no click listener is set, so tapping a dead button fails
		// the test.
		assertTrue(fragment.getView().findViewById(id).performClick());
	}

	/** Waits for an alert whose message is the given string resource, and returns it. */
	public static AlertDialog awaitAlert(final int message) throws Exception {
		return awaitAlert(RuntimeEnvironment.getApplication().getString(message));
	}

	public static AlertDialog awaitAlert(final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// Only the latest dialog counts, and it must still be showing.
				return dialog != null && dialog.isShowing()
						&& message.equals(String.valueOf(shadowOf(dialog).getMessage()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits until the activity starts another one, and returns that intent. */
	public static Intent awaitStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent from the queue, so it is kept in the
				// array for the caller.
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** A member's session straight from the server, for setting up a test's starting point. */
	public static Session login(String email, String password) {
		return new BeamTransport("test").login(email, password);
	}

	/**
	 * Launches the app with the age already verified and signs in through the sign-in screen;
	 * returns the MainActivity that NotLoggedInActivity starts, shown.
	 */
	public static MainActivity signIn(String email, String password) throws Exception {
		return signInController(email, password).get();
	}

	/** As signIn, but returns the controller, which can recreate the activity. */
	public static ActivityController<MainActivity> signInController(String email, String password) throws Exception {
		BeamApplication.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("verified_age", true).putBoolean(MainActivity.TOUR_SEEN, true).commit();
		NotLoggedInActivity activity = Robolectric.buildActivity(NotLoggedInActivity.class).setup().get();
		tap(awaitContent(activity, com.cyratia.imbeam.fragments.PointOfEntryFragment.class), R.id.sign_in);
		Fragment signIn = awaitContent(activity, com.cyratia.imbeam.fragments.SignInFragment.class);
		type(signIn, R.id.email, email);
		type(signIn, R.id.password, password);
		tap(signIn, R.id.submit);
		Intent main = awaitStarted(activity);
		assertNotNull(main.getComponent());
		// Robolectric does not run the started intent, so MainActivity is built here from that
		// intent.
		ActivityController<MainActivity> mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup();
		// Runs the work MainActivity posted during setup before the caller looks at it.
		shadowOf(Looper.getMainLooper()).idle();
		return mainActivity;
	}

	/** Uploads the bytes as the session's member's photo and accepts it once processed: PENDING. */
	public static void acceptPhoto(final BeamTransport transport, byte[] photo) throws Exception {
		File raw = File.createTempFile("raw", ".jpg");
		Files.write(raw.toPath(), photo);
		// The preview is processed on the server; acceptImage is called only after the poll sees
		// it processed.
		final ImagePreview preview = transport.processPreview(raw);
		waitUntil(() -> transport.getImagePreview(preview.getId()).isProcessed());
		transport.acceptImage(transport.getSession().getFamilyMemberId(), preview.getId());
	}

	public static View view(Fragment fragment, int id) {
		return fragment.getView().findViewById(id);
	}
}
