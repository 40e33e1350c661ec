/*
 * Shows a compose dialog that posts the user's message together with a map link to their last
 * known position, using a background thread. tweet fills the static fields the listeners read,
 * restores any draft kept in clsShared.TwitterMessage, and returns without showing the dialog when
 * neither GPS nor network gives a fix. On send, a signed-in user's message is posted and the draft
 * is cleared. Otherwise the text is saved as the draft and an alert offers to open the Social
 * activity to log in, so the draft is still there when the dialog is reopened.
 */
package com.telralor.tga.shared.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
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

import com.telralor.tga.shared.activities.Social;
import com.telralor.tga.shared.misc.TwitterUtils;
import com.google.android.maps.GeoPoint;

public class clsTwitterLoc {
	static Activity mActivity = null;
	static Dialog _tweet = null;
	static EditText mEditText;
	private static TextView mTextView;
	static SharedPreferences mPrefs;
	static String mapsURL;
	private static LocationManager _locMan;
	
	/**
	 * The counter compares against a fixed 105, the same value used for the LengthFilter in tweet.
	 */
	private static final TextWatcher mTextEditWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		  //This sets a TextView to the current length
		  mTextView.setText(String.valueOf(s.length()) + "/" + 105);
		}
		public void afterTextChanged(Editable s) {
		}
	};
	
	final static Handler mTwitterHandler = new Handler();
	
	final static Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			Toast.makeText(mActivity.getBaseContext(), "Tweet sent !", Toast.LENGTH_LONG).show();
		}
	};
	
	public static void tweet(Activity act,SharedPreferences prefs) {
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
		
		// See if we have a piece of text we were typing before...
		if (!clsShared.TwitterMessage.equals("")) {
			mEditText.setText(clsShared.TwitterMessage);
		}
		
		ImageButton cmdClose = (ImageButton) layout.findViewById(clsShared.getResourceID(act, "cmd_tweet_close", "id"));cmdClose.setOnClickListener(tweet_Close);
		Button cmdTweet = (Button) layout.findViewById(clsShared.getResourceID(act, "cmd_tweet_send", "id"));cmdTweet.setOnClickListener(tweet_Send);
		
		WindowManager.LayoutParams wmlp = _tweet.getWindow().getAttributes();
		wmlp.gravity = Gravity.TOP;
		wmlp.width = WindowManager.LayoutParams.FILL_PARENT;
		wmlp.height= WindowManager.LayoutParams.FILL_PARENT;
		
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (hasFocus) {
		        	_tweet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		    }
		});
		
		mEditText.requestFocus();

		// Now set a URI that users can click to get where they were when sending a tweet
		// check For last known location
		if (clsGeoStuff.MyLocation == null) {
			_locMan = (LocationManager)(act.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
			clsGeoStuff.MyLocation = _locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);	
		}
		if (clsGeoStuff.MyLocation == null) {
			clsGeoStuff.MyLocation = _locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);	
		}
		// Without any fix the user is told and the dialog is never shown, so mapsURL keeps the
		// value from an earlier call.
		if (clsGeoStuff.MyLocation == null) {
			clsShared.showLocationUnavailable(act);
			return;
		}
		
		// Converts degrees to integer micro-degrees for GeoPoint; 51.5074 becomes 51507400, and
		// the cast truncates toward zero, dropping any digits past the sixth decimal place.
		int lat = (int)(clsGeoStuff.MyLocation.getLatitude() *1000000); 
		int lng = (int) (clsGeoStuff.MyLocation.getLongitude() *1000000);
		GeoPoint point = new GeoPoint(lat, lng);

		// Divides back to degrees for a link at zoom 19 with the "t=h" map type, for example
		// "...q=loc:51.5074+-0.1278".
		mapsURL = "https://maps.google.com/maps?z=" + 19 + "&t=h&q=loc:" + (point.getLatitudeE6()/1000000d) + "+" + (point.getLongitudeE6() /1000000d);
		
		mTextView.setText("0/" + 105);
		// The 105-character limit leaves room for the map link and hashtag that are appended on
		// send.
		int maxLength = 105;
		mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		
		mEditText.setHint("This is where I am right now...");
		_tweet.show();
	}

	private static View.OnClickListener tweet_Close = new View.OnClickListener() {
		public void onClick(View v) {
			_tweet.dismiss();
		}
	};
	
	private static View.OnClickListener tweet_Send = new View.OnClickListener() {
		public void onClick(View v) {
	        Thread t = new Thread() {
				public void run() {
	                // The sign-in check runs on the worker thread together with the send.
	                if (TwitterUtils.isSignedIn(mPrefs)) {
		        		try {
		        			if (!mEditText.getText().toString().equals("")) {
		        				TwitterUtils.sendTweet(mPrefs,  mEditText.getText().toString() + " " + mapsURL + " #TownGuideApps", mActivity);
		        			}
		        			else {
		        				TwitterUtils.sendTweet(mPrefs,  mEditText.getHint().toString() + " " + mapsURL + " #TownGuideApps", mActivity);
		        			}
		        			mTwitterHandler.post(mUpdateTwitterNotification);
		        			// The draft is cleared only after a send that did not throw, so a
		        			// failed send keeps it.
		        			clsShared.TwitterMessage = "";
		        			_tweet.dismiss();
		        		} 
		                catch (Exception ex) {
		                	ex.printStackTrace();
		                }
	                }
	                else {
		    			// Show an alert to ask user to log in
		    			if (!mEditText.getText().toString().equals("")) {
		    				clsShared.TwitterMessage = mEditText.getText().toString();
		    			}

		    			// Dialogs must be built on the UI thread
		    			mActivity.runOnUiThread(new Runnable() {
		    				public void run() {
				    			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				    			builder.setTitle("You are not logged in to Twitter!");
				    			builder.setMessage("This feature requires you to be logged in to Twitter. You're message has been stored. Would you like to be taken to the log in page?");
				    			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
				    				public void onClick(DialogInterface dialogInterface, int which) { 
				    					// Start connect activity
				    					Intent connectIntent = new Intent(mActivity, Social.class);
				    					mActivity.startActivity(connectIntent);
				    				} 
				    			}); 
				    			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
				    				public void onClick(DialogInterface dialogInterface, int which) { 
				    					// Cancel closes the compose dialog, but the draft saved
				    					// above stays in clsShared.TwitterMessage.
				    					_tweet.dismiss();
				    				} 
				    			});
				                Dialog alertDialog = builder.create();
				                // Show the dialog.
				                alertDialog.setCanceledOnTouchOutside(true);
				    			alertDialog.show();
		    				}
		    			});
	                }
	            }
	        };
	        t.start();
		}
	};
}
