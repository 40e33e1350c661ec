/*
 * Shows the Twitter sign-in state, read from the default shared preferences through TwitterUtils,
 * with one button that switches between signing in and signing out. Signing in starts
 * PrepareRequestTokenActivity, and signing out deletes the stored OAuth token and secret. onResume
 * repeats the check from onCreateView and relies on prefs, name and login having been set there
 * first.
 */
package com.telralor.tga.shared.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telralor.tga.shared.R;
import com.telralor.tga.shared.misc.PrepareRequestTokenActivity;
import com.telralor.tga.shared.misc.TwitterUtils;

public class Twitter extends Fragment {
	public static String twitter_username = "";
	public static String twitter_picURL = "";
	private Activity activity;
	private SharedPreferences prefs;
	private Button login;
	private TextView name;
	private ImageView userpic;
	private Bitmap profilepicture;

	public static Fragment newInstance(Context context) {

		Twitter f = new Twitter();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.twitter, null);
		activity = getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		login = (Button) root.findViewById(R.id.btnTwitterLogin);
		name = (TextView) root.findViewById(R.id.twitterstatus);
		userpic = (ImageView) root.findViewById(R.id.userpic);
		if (TwitterUtils.isSignedIn(prefs)) {
			name.setText("Signed In");

			login.setOnClickListener(twitter_logout);
			login.setText("Sign out");
		} else {
			// When signed out, the status text keeps whatever the layout gives it; only the
			// sign-out handler writes "Not Signed In".
			login.setOnClickListener(twitter_login);
			login.setText("Sign in");
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refresh the sign-in state each time the fragment is shown.
		if (TwitterUtils.isSignedIn(prefs)) {
			name.setText("Signed In");
			login.setOnClickListener(twitter_logout);
			login.setText("Sign out");
		} else {
			login.setOnClickListener(twitter_login);
			login.setText("Sign in");
		}
	}

	private View.OnClickListener twitter_login = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// No result comes back from this activity; the new state is picked up by the
			// preference check in onResume.
			Intent i = new Intent(activity.getApplicationContext(),
					PrepareRequestTokenActivity.class);
			startActivity(i);
		}
	};

	private View.OnClickListener twitter_logout = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // commit writes the removal synchronously, so both keys are gone before the button is
            // switched back to signing in.
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove("oauth_token");
            edit.remove("oauth_token_secret");
            edit.commit();

			login.setOnClickListener(twitter_login);
			login.setText("Sign in");
			name.setText("Not Signed In");
			userpic.setVisibility(View.INVISIBLE);
		}

	};
}
