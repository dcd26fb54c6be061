/*
 * Checks the status codes BeamTransport throws for failing calls, then how BeamAsyncTask
 * dispatches them: a 404 to handleNotFound, a 409 to handleConflict, and anything else to an
 * unhandled-error alert. The first test calls a BeamTransport made with "test" directly. The
 * second runs tasks from a live NotLoggedInActivity and records each callback's name in calls. It
 * starts each task only after the previous one has recorded, so the recorded order is fixed.
 */
package com.cyratia.imbeam;

import static com.cyratia.imbeam.AppDriver.*;
import static org.junit.Assert.*;

import com.cyratia.imbeam.fragments.PointOfEntryFragment;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.transport.model.Session;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the account jobs rest on: how the transport maps the server's answers, and how
 * BeamAsyncTask routes a 404, a 409 and any other failure.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportAndTaskRulesTest {

	/**
	 * Callback names in the order the tasks' handlers ran. JUnit makes a new test instance per
	 * method, so each test starts with an empty list.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		startClean();
	}

	/**
	 * Returns the code of the TransportException the call throws. A call that returns normally
	 * fails the test, and any other exception propagates and fails it too.
	 */
	private static int failureCode(Runnable call) {
		try {
			call.run();
		} catch (BeamTransport.TransportException e) {
			return e.getCode();
		}
		throw new AssertionError("No TransportException");
	}

	@Test
	public void theTransportMapsRefusalsUnknownsConflictsAndBadBodiesToCodes() {
		final BeamTransport transport = new BeamTransport("test");
		assertEquals(401, failureCode(() -> transport.login(DEMO_EMAIL, "wrong")));
		assertEquals(404, failureCode(() -> transport.resetPasswordRequest("nobody@example.com")));
		assertEquals(409, failureCode(() -> transport.createAccount(new BeamAccount("A", "B", "1", DEMO_EMAIL, "x"))));
		// Code 0 is the code asserted for a body that cannot be mapped to the class, here a
		// fragment of HTML.
		assertEquals(0, failureCode(() -> transport.mapToClass("<html>", BeamAccount.class)));

		// A session's token authenticates its own member's calls; a made-up one is refused
		Session session = transport.login(DEMO_EMAIL, DEMO_PASSWORD);
		transport.setSession(session);
		assertEquals(DEMO_EMAIL, transport.lookupAccount(session.getFamilyMemberId()).getEmail());
		// Keeps the member id and email but swaps in an invented token, so the 401 below can only
		// come from the token.
		transport.setSession(new Session(DEMO_EMAIL, session.getFamilyMemberId(), "made-up", false));
		assertEquals(401, failureCode(() -> transport.getMessages(session.getFamilyMemberId())));
	}

	/**
	 * On success the task records "done". With handlesNotFoundAndConflict false, the 404 and 409
	 * handlers still record their name but then pass the error to BeamAsyncTask's default
	 * handling.
	 */
	private BeamAsyncTask<Void, BeamAccount> task(NotLoggedInActivity activity, final Runnable call,
			final boolean handlesNotFoundAndConflict) {
		return new BeamAsyncTask<Void, BeamAccount>(activity, "Working...") {
			@Override
			protected BeamAccount handleDoInBackground(BeamTransport transport, Void... params) {
				call.run();
				// An empty account; only whether handlePostExecute runs matters.
				return new BeamAccount();
			}

			@Override
			protected void handlePostExecute(BeamAccount result) {
				calls.add("done");
			}

			@Override
			protected void handleConflict(BeamTransport.TransportException e) {
				calls.add("conflict");
				if (!handlesNotFoundAndConflict) {
					super.handleConflict(e);
				}
			}

			@Override
			protected void handleNotFound(BeamTransport.TransportException e) {
				calls.add("not found");
				if (!handlesNotFoundAndConflict) {
					super.handleNotFound(e);
				}
			}
		};
	}

	@Test
	public void aTaskRoutesNotFoundAndConflictToItsHandlersAndReportsAnyOtherFailure() throws Exception {
		BeamApplication.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("verified_age", true).commit();
		NotLoggedInActivity activity = Robolectric.buildActivity(NotLoggedInActivity.class).setup().get();
		awaitContent(activity, PointOfEntryFragment.class);
		final BeamTransport transport = activity.getBeamApplication().getTransport();

		task(activity, () -> transport.resetPasswordRequest("nobody@example.com"), true).execute();
		// Waiting for the list to grow before the next execute keeps the tasks from racing, which
		// the order-sensitive assertion below relies on.
		waitUntil(() -> calls.size() == 1);
		task(activity, () -> transport.createAccount(new BeamAccount("A", "B", "1", DEMO_EMAIL, "x")), true).execute();
		waitUntil(() -> calls.size() == 2);
		// Expected to succeed, so the three tasks exercise the success path and one handler each.
		task(activity, () -> transport.lookupAccount(1), true).execute();
		waitUntil(() -> calls.size() == 3);
		assertEquals("[not found, conflict, done]", calls.toString());

		// Unhandled, a 404 is shown as an alert like any other failure
		task(activity, () -> transport.resetPasswordRequest("nobody@example.com"), false).execute();
		awaitAlert(R.string.unhandled_error).dismiss();
		// A 401 has no handler of its own, so even with handlers enabled it ends in the alert and
		// adds nothing to calls.
		task(activity, () -> transport.login(DEMO_EMAIL, "wrong"), true).execute();
		awaitAlert(R.string.unhandled_error);
		// The fourth entry comes from the unhandled 404 task, whose handler records its name
		// before deferring to the default.
		assertEquals("[not found, conflict, done, not found]", calls.toString());
	}
}
