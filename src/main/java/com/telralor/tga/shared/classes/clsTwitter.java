/*
 * Shows a full-screen dialog where the user writes a short message about one town item, then posts
 * it to Twitter on a background thread. tweet must run first, because it fills the static fields
 * that the text watcher and both click listeners read later: activity, preferences, edit box,
 * counter view and suffix text. The suffix is built from the item's name and web address and is
 * added to the message on send, so the editable length is reduced by the suffix's length. A
 * Handler shows a confirmation toast once sendTweet returns without throwing.
 */
package com.telralor.tga.shared.classes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telralor.tga.shared.misc.TwitterUtils;

public class clsTwitter {
	static Activity mActivity = null;
	static Dialog _tweet = null;
	static EditText mEditText;
	private static TextView mTextView;
	static SharedPreferences mPrefs;
	private static Integer mMaxLength;
	static String mAddedText;
	/**
	 * On each edit the counter shows the current length over mMaxLength; for example, 12 typed
	 * characters with a limit of 113 shows "12/113". It depends on tweet having already set
	 * mTextView and mMaxLength.
	 */
	private static final TextWatcher mTextEditWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		  //This sets a TextView to the current length
		  mTextView.setText(String.valueOf(s.length()) + "/" + mMaxLength);
		}
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Created when the class is initialised, so it posts to the looper of the thread that first
	 * touched this class; the send thread uses it to run the toast there.
	 */
	final static Handler mTwitterHandler = new Handler();
	
	final static Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			Toast.makeText(mActivity.getBaseContext(), "Tweet sent !", Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Public constants for the OAuth callback scheme and address and for the request, access and
	 * authorize endpoints.
	 */
	public static final String CALLBACK_SCHEME = "x-oauthflow-twitter";
	public static final String CALLBACK_URL = CALLBACK_SCHEME + "://callback";
	public static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	public static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
	public static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
	public static final String CONSUMER_KEY = "aaa";
	public static final String CONSUMER_SECRET = "bbb";

	/**
	 * Each call builds a new dialog and replaces the static dialog, views, activity and suffix, so
	 * the shared listeners act on the most recently opened dialog.
	 */
	public static void tweet(Activity act,SharedPreferences prefs, clsTownItem bidness) {
		_tweet = new Dialog(act, clsShared.getResourceID(act, "sc_dialog", "style"));
		_tweet.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mActivity = act;
		mPrefs = prefs;

    	LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	View layout = inflater.inflate(clsShared.getResourceID(act, "twitter_tweet", "layout"), null);
    	
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(clsShared.ScreenWidth, LinearLayout.LayoutParams.FILL_PARENT);
		_tweet.setContentView(layout, lp1);
		
		mEditText = (EditText) layout.findViewById(clsShared.getResourceID(act, "tweet_message", "id"));
		mEditText.addTextChangedListener(mTextEditWatcher);
		mTextView = (TextView) layout.findViewById(clsShared.getResourceID(act, "tweet_charcount", "id"));
		ImageButton cmdClose = (ImageButton) layout.findViewById(clsShared.getResourceID(act, "cmd_tweet_close", "id"));cmdClose.setOnClickListener(tweet_Close);
		Button cmdTweet = (Button) layout.findViewById(clsShared.getResourceID(act, "cmd_tweet_send", "id"));cmdTweet.setOnClickListener(tweet_Send);
		
		WindowManager.LayoutParams wmlp = _tweet.getWindow().getAttributes();
		wmlp.gravity = Gravity.TOP;
		wmlp.width = WindowManager.LayoutParams.FILL_PARENT;
		wmlp.height= WindowManager.LayoutParams.FILL_PARENT;
		
		// Forces the soft keyboard visible when the box gains focus; the listener is attached
		// before requestFocus so the first focus also triggers it.
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	_tweet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		    }
		});
		
		mEditText.requestFocus();
		
		// Suffix cases: name and web give "Name (web)", only web gives "(web)", only name gives
		// "Name", and neither leaves it empty.
		mAddedText = "";
		if (!bidness.get_name().equals("")) {
			// At least we have a name
			mAddedText = bidness.get_name();
			if (!bidness.get_web().toString().equals("")) {
				mAddedText = bidness.get_name() + " (" + bidness.get_web() + ")";
			}
		}
		else if (!bidness.get_web().toString().equals("")) {
			mAddedText = "(" + bidness.get_web() + ")";
		}
		
		// Reserves part of a 125-character budget for the suffix; "Cafe (x.com)" has 12
		// characters, so the limit becomes 113.
		mMaxLength = 125 - mAddedText.length();

		mTextView.setText("0/" + mMaxLength);
		// The LengthFilter refuses input beyond the limit, so the counter never shows more than
		// mMaxLength.
		mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});
		
		mEditText.setHint("What is on your mind?");
		_tweet.show();
	}
	
	private static View.OnClickListener tweet_Close = new View.OnClickListener() {
		public void onClick(View v) {
			_tweet.dismiss();
		}
	};
	
	private static View.OnClickListener tweet_Send = new View.OnClickListener() {
		public void onClick(View v) {
	        // The network send runs off the UI thread; the fields it reads are the ones set by the
	        // latest tweet call.
	        Thread t = new Thread() {
				public void run() {
	        		try {
	        			// An empty box sends the hint instead, so a blank send posts "What is on
	        			// your mind? at " followed by the suffix and the hashtag.
	        			if (!mEditText.getText().toString().equals("")) {
	        				TwitterUtils.sendTweet(mPrefs,  mEditText.getText().toString() + " at " + mAddedText + " #TownGuideApps", mActivity);
	        			}
	        			else {
	        				TwitterUtils.sendTweet(mPrefs,  mEditText.getHint().toString() + " at " + mAddedText + " #TownGuideApps", mActivity);
	        			}
	        			// Reached only if sendTweet did not throw; the toast goes through the
	        			// handler because this code runs on the worker thread.
	        			mTwitterHandler.post(mUpdateTwitterNotification);
	        			_tweet.dismiss();
	        		} 
	                catch (Exception ex) {
	                	ex.printStackTrace();
	                }
	            }
	        };
	        t.start();
		}
	};
}
