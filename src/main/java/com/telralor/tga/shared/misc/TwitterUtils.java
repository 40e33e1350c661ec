/*
 * Reads the token pair that PrepareRequestTokenActivity stores in the given preferences.
 * isSignedIn checks that both values are present, and sendTweet builds a new client on each call
 * from the consumer keys and the stored token and posts one status.
 */
package com.telralor.tga.shared.misc;

import android.app.Activity;
import android.content.SharedPreferences;

import com.telralor.tga.shared.classes.clsTwitter;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterUtils {
	public static final String OAUTH_TOKEN = "oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";

	/**************************************************************************
	 * Signed in when the access token from PrepareRequestTokenActivity is kept
	 **************************************************************************/
	public static boolean isSignedIn(SharedPreferences prefs) {
		// A missing key reads as "", so both the token and the secret must be non-empty to count
		// as signed in.
		return !prefs.getString(OAUTH_TOKEN, "").equals("") && !prefs.getString(OAUTH_TOKEN_SECRET, "").equals("");
	}

	public static void sendTweet(SharedPreferences prefs, String msg, Activity activity) throws Exception {
		AccessToken token = new AccessToken(prefs.getString(OAUTH_TOKEN, ""), prefs.getString(OAUTH_TOKEN_SECRET, ""));
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(clsTwitter.CONSUMER_KEY, clsTwitter.CONSUMER_SECRET);
		twitter.setOAuthAccessToken(token);
		// A blocking network request; any failure, including one caused by a missing token,
		// reaches the caller as the thrown exception.
		twitter.updateStatus(msg);
	}
}
