/*
 * share reuses the active session if it is open and already holds publish_actions. Otherwise it
 * creates a new session, makes it the active one and opens it for publishing, and the callback
 * posts once the session opens. post sends the message and the photo URL as a POST to me/feed, and
 * reports shared_on_facebook or share_failed depending on whether the response has an error.
 */
package com.cyratia.imbeam.sharing;

import android.app.Activity;
import android.os.Bundle;

import com.cyratia.imbeam.R;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;

/**
 * Invites on Facebook: a session is opened for publishing from the activity (its login result
 * comes back through the activity's onActivityResult), then the message and picture are posted to
 * the member's feed.
 */
public class FacebookShare extends Shareable {

	public FacebookShare(Activity activity, String message, String photoUrl) {
		super(activity, message, photoUrl);
	}

	@Override
	public void share() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened() && session.getPermissions().contains("publish_actions")) {
			post(session);
			return;
		}

		session = new Session(activity);
		Session.setActiveSession(session);
		session.openForPublish(new Session.OpenRequest(activity)
				.setPermissions(Arrays.asList("publish_actions"))
				.setCallback(new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (state.isOpened()) {
							// The callback is removed before posting, so later state changes of
							// the same session neither post again nor report a failure after the
							// post.
							session.removeCallback(this);
							post(session);
						} else if (state.isClosed()) {
							// A closed state ends the share as failed, and its callback is removed
							// as well.
							session.removeCallback(this);
							shareFinished(activity.getString(R.string.share_failed));
						}
					}
				}));
	}

	private void post(Session session) {
		Bundle params = new Bundle();
		params.putString("message", message);
		// The photo goes to the feed as its URL rather than as an upload.
		params.putString("picture", photoUrl);
		new Request(session, "me/feed", params, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				shareFinished(activity.getString(response.getError() == null ? R.string.shared_on_facebook
						: R.string.share_failed));
			}
		}).executeAsync();
	}
}
