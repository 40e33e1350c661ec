/*
 * Runs Twitter sign-in across two calls. onCreate builds the client and fetches a request token on
 * a background thread, then opens the authorize URL. The callback then comes back as a new intent.
 * onNewIntent swaps the verifier for an access token, also on a background thread, saves its token
 * and secret under TwitterUtils' keys, and finishes. twitter and requestToken are static so both
 * steps see the same client and token.
 */
package com.telralor.tga.shared.misc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telralor.tga.shared.classes.clsTwitter;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/******************************************************************************
 * Twitter sign-in (OAuth 1.0a): gets a request token, sends the user to the
 * authorize page, and on the callback swaps the verifier for an access token
 * that is kept in the default preferences.
 ******************************************************************************/
public class PrepareRequestTokenActivity extends Activity {
	/**
	 * Set by the first thread and read by the second, so onNewIntent relies on onCreate having set
	 * them in the same process.
	 */
	private static Twitter twitter;
	private static RequestToken requestToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The token requests are network calls, which Android does not allow on the main thread.
		new Thread() {
			public void run() {
				try {
					twitter = new TwitterFactory().getInstance();
					twitter.setOAuthConsumer(clsTwitter.CONSUMER_KEY, clsTwitter.CONSUMER_SECRET);
					requestToken = twitter.getOAuthRequestToken(clsTwitter.CALLBACK_URL);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL()));
					// NO_HISTORY keeps the authorize page out of the back stack once the user
					// leaves it.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_FROM_BACKGROUND);
					startActivity(intent);
				} catch (Exception e) {
					Log.e("Twitter", "Error getting the request token", e);
					// Without a request token there is nothing to authorize, so the activity
					// closes.
					finish();
				}
			}
		}.start();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final Uri uri = intent.getData();
		// Intents that are not the callback, or that arrive with no request token, for example
		// after the process restarted, are ignored.
		if (uri == null || !uri.toString().startsWith(clsTwitter.CALLBACK_URL) || requestToken == null)
			return;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		new Thread() {
			public void run() {
				try {
					// The verifier comes from the callback's oauth_verifier query parameter.
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, uri.getQueryParameter("oauth_verifier"));
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString(TwitterUtils.OAUTH_TOKEN, accessToken.getToken());
					edit.putString(TwitterUtils.OAUTH_TOKEN_SECRET, accessToken.getTokenSecret());
					edit.commit();
				} catch (Exception e) {
					Log.e("Twitter", "Error getting the access token", e);
				}
				// Runs after both success and failure; on failure nothing is saved, so isSignedIn
				// stays false.
				finish();
			}
		}.start();
	}
}
