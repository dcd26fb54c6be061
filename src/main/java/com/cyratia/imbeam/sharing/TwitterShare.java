package com.cyratia.imbeam.sharing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.R;

import java.io.InputStream;
import java.net.URL;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Invites on Twitter. Without a stored token the member signs in to Twitter in the browser, which
 * calls back to beamtwitter://auth/ (MainActivity passes it on as ACTION_TOKEN_RECEIVED); the token
 * is kept for later shares, then the message is tweeted with the photo.
 */
public class TwitterShare extends Shareable {

	public static final String ACTION_TOKEN_RECEIVED = "TwitterShare.TokenReceived";
	/**
	 * Twitter sends the browser back here after sign-in. The request token is asked for with this
	 * URL.
	 */
	private static final String CALLBACK_URL = "beamtwitter://auth/";
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private static final String TAG = TwitterShare.class.getCanonicalName();

	private Twitter twitter;
	/**
	 * Kept between two task runs: the first run obtains it, the run with the callback URI trades
	 * it for an access token.
	 */
	private RequestToken requestToken;

	public TwitterShare(Activity activity, String message, String photoUrl) {
		super(activity, message, photoUrl);

		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	}

	@Override
	public void share() {
		SharedPreferences prefs = BeamApplication.getSharedPreferences(activity);
		String token = prefs.getString(BeamApplication.PREFS_TWITTER_USER_TOKEN, null);
		String secret = prefs.getString(BeamApplication.PREFS_TWITTER_USER_SECRET, null);
		if (token != null && secret != null) {
			twitter.setOAuthAccessToken(new AccessToken(token, secret));
			// A single null Uri makes the task skip sign-in and tweet at once.
			new TwitterTask().execute((Uri) null);
		} else {
			// Registered before the sign-in page opens, so the callback cannot arrive unheard. It
			// unregisters itself on the first callback, so each share handles one sign-in.
			LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(this);
					new TwitterTask().execute((Uri) intent.getParcelableExtra("uri"));
				}
			}, new IntentFilter(ACTION_TOKEN_RECEIVED));
			// With no arguments the task fetches a request token, and onPostExecute opens the
			// sign-in page.
			new TwitterTask().execute();
		}
	}

	/**
	 * Without arguments it asks for a request token and returns the sign-in page to open; with the
	 * callback URI it trades the verifier for an access token; with a null URI or a stored token it
	 * tweets. Returns the page to open, or the message to show at the end.
	 */
	private class TwitterTask extends AsyncTask<Uri, Void, String> {
		/**
		 * Left false only by the request-token step, so onPostExecute opens the returned URL
		 * instead of ending the share.
		 */
		private boolean finished;

		@Override
		protected String doInBackground(Uri... callback) {
			try {
				// execute() gives an empty array, but execute((Uri) null) gives one null element.
				// That difference picks sign-in or tweet.
				if (callback.length == 0) {
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					return requestToken.getAuthenticationURL();
				}
				if (callback[0] != null) {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken,
							callback[0].getQueryParameter("oauth_verifier"));
					// The tokens are stored so later shares skip sign-in.
					BeamApplication.getSharedPreferences(activity).edit()
							.putString(BeamApplication.PREFS_TWITTER_USER_TOKEN, accessToken.getToken())
							.putString(BeamApplication.PREFS_TWITTER_USER_SECRET, accessToken.getTokenSecret()).commit();
				}
				StatusUpdate update = new StatusUpdate(message);
				// The photo is streamed straight from photoUrl and closed in finally, even if the
				// tweet fails.
				InputStream photo = new URL(photoUrl).openStream();
				try {
					update.setMedia("invitation.jpg", photo);
					twitter.updateStatus(update);
				} finally {
					photo.close();
				}
				finished = true;
				return activity.getString(R.string.shared_on_twitter);
			} catch (Exception e) {
				Log.e(TAG, "Twitter share failed", e);
				finished = true;
				return activity.getString(R.string.share_failed);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (finished) {
				shareFinished(result);
			} else {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result)));
			}
		}
	}
}
