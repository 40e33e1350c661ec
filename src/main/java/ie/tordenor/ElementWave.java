/*
 * Connects an app to a push and analytics backend: the constructor, run from the launch activity,
 * stores the IDs in ElementWavePrefs, finishes duplicate launches, requests GCM registration and
 * starts LocationService. onResume and onPause must be called in pairs from each activity; they
 * share startTime and stopTime and persist stopTime and timeInApp, so screen time builds up across
 * activities. Events go out through ElementWaveCommUdp as a type byte plus a payload from
 * ElementWavePacketGenerator. A receiver passed to setCustomBroadcastReceiver is registered in
 * onResume and unregistered in onPause.
 */
package ie.tordenor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.ServerUtilities;

import ie.DeviceUuidFactory;
import ie.PackageUtilities;

public class ElementWave {

	/**
	 * Static, so they outlive a single activity; onResume reloads stopTime from preferences.
	 */
	private static long startTime = 0;
	private static long stopTime = 0;
	private static long totalTime = 0;

	private static String TAG = "ElementWave class";
	
	//Creating broadcast receiver
	public static IntentFilter customFilter = null;
	/**
	 * Set together by setCustomBroadcastReceiver; both must be non-null before onResume and
	 * onPause touch registration.
	 */
	public static BroadcastReceiver customReceiver = null;

	public ElementWave(Activity c, String gcmProjectNumber, String app_id, String user_id){
		
		// The MULTIPLE_INSTANCES flag is reset to false further down, so allowMultipleInstances
		// only affects the next construction after it is called.
		if(!ElementWavePrefs.getBooleanPreference(c, "MULTIPLE_INSTANCES")){
			// Fixing multiple instance of app
			if ((c.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
				if (ElementWavePrefs.getBooleanPreference(c, "TEST_MODE"))
					Log.d(TAG, "Resuming main activity... ");
				// Returning here skips all of the setup below for this relaunch.
				c.finish();
				return;
			}
			// A non-root activity started with ACTION_MAIN is finished; other actions continue
			// with setup.
			if (!c.isTaskRoot()) {
				Log.w(TAG, "This activity is not task root");
				Intent intent = c.getIntent();
				final String intentAction = intent.getAction();
				if (intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
					c.finish();
					return;
				}
			}
		}

		//storing App_ID and User_ID to local preferences
		ElementWavePrefs.setPreference(c, "project_number", gcmProjectNumber);
		ElementWavePrefs.setPreference(c, "APP_ID", app_id);
		ElementWavePrefs.setPreference(c, "USER_ID", user_id);
		// These flags and the counter are overwritten with defaults on every construction.
		ElementWavePrefs.setPreference(c,"TEST_MODE", false);
		ElementWavePrefs.setPreference(c,"MULTIPLE_INSTANCES", false);
		ElementWavePrefs.setPreference(c,"CUSTOM_NOTIFICATION", false);
		ElementWavePrefs.setPreference(c,"QUEUE_COUNT", 0);
		ElementWavePrefs.setPreference(c,"CUSTOM_BR", false);

		//Setting unique id for each App 
		String action = c.getPackageName() + ".TAKE_ACTION";
		// A package named a.b yields a.b.TAKE_ACTION; ElementWaveGcmService uses it as the
		// notification intent action.
		ElementWavePrefs.setPreference(c, "TAKE_ACTION", action);

		//static field for Project Number
		ElementWavePrefs.PROJECT_NUMBER = gcmProjectNumber;

		//Generating unique id for the device
		new DeviceUuidFactory(c);

		//Generating the application name 
		PackageUtilities.getApplicationName(c);

		//GCM Registration for the Device
		final String regId = GCMRegistrar.getRegistrationId(c);
		// An empty ID means the device is not registered yet; once it is,
		// ElementWaveGcmService.onRegistered forwards the ID to the server.
		if (regId.equals("")) {
			GCMRegistrar.register(c, ElementWavePrefs.PROJECT_NUMBER);
		} 

		try {
			// Loads and initialises the AsyncTask class now; a failure is only printed.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		c.startService(new Intent(c, LocationService.class));
	}
	
	/**
	 * Sends an app-open event only when more than 1000 ms passed since the last pause. Example:
	 * paused at 10000 and resumed at 10500 gives 500, so nothing is sent and timeInApp keeps
	 * adding up; resuming at 12000 gives 2000, so an event is sent and timeInApp restarts at 0.
	 */
	public static final void onResume(Context c) {
		
		ElementWavePrefs.setPreference(c, "APP_ON_SCREEN", true);
		
		String message_id = ElementWavePrefs.getPreference(c, "message_id");
		String savedStop = ElementWavePrefs.getPreference(c, "stopTime");
		
		//To check no stoptime in prefs
		if(savedStop != "")
			stopTime = Long.valueOf(savedStop);
		else
			stopTime = 0;
		
		startTime = System.currentTimeMillis();
		
		// If timing is less than 1 sec, then no need to send
		if(startTime - stopTime > 1000){
			//sending app opens without message id
			ElementWavePrefs.setPreference(c, "timeInApp", "0");
			// The stored message ID is attached only if it parses as an int; otherwise
			// buildAppOpens(null) sends an empty payload.
			if(message_id.equals("") || !isInteger(message_id)){
				if(ElementWavePrefs.getBooleanPreference(c,"TEST_MODE"))
					Log.d(TAG, "Sending app open without id");
				ElementWaveCommUdp.sendMessage((byte) 3, ElementWavePacketGenerator.buildAppOpens(null),c);	
			}
			
			//sending app opens with message id
			else{
				if(ElementWavePrefs.getBooleanPreference(c,"TEST_MODE"))
					Log.d(TAG, "Sending app open with id: " + message_id);
				ElementWaveCommUdp.sendMessage((byte) 3, ElementWavePacketGenerator.buildAppOpens(message_id), c);
			}
		}

		// Written on every resume, including when no event was sent.
		ElementWavePrefs.setPreference(c, "activityStart", String.valueOf(startTime));

		// for stop service
		Intent intent = new Intent(c, LifecycleService.class);
		// LifecycleService runs only while the app is paused; onPause starts it again.
		c.stopService(intent);
		
		//Registering broadcast receiver
		if (customReceiver != null && customFilter != null)
			registerReceiver(c);
	}
	
	public static final void onPause(Context c) {
		
		ElementWavePrefs.setPreference(c, "APP_ON_SCREEN", false);
		stopTime = System.currentTimeMillis();

		// Expects timeInApp to hold a number, as onResume writes. Example: start 5000, stop 8000,
		// stored 2000 gives 5000.
		long previousTime = Long.valueOf(ElementWavePrefs.getPreference(c, "timeInApp"));
		
		totalTime = stopTime - startTime + previousTime;
		
		ElementWavePrefs.setPreference(c, "timeInApp", String.valueOf(totalTime));
		ElementWavePrefs.setPreference(c, "stopTime", String.valueOf(stopTime));
		
		//for Starting service
		Intent intent = new Intent(c, LifecycleService.class);
		c.startService(intent);

		
		// Unregistering receiver
		if (customReceiver != null && customFilter != null)
			unRegisterReceiver(c);
	}
	
	/**
	 * The tag calls use type bytes 6 (add), 7 (remove) and 10 (remove all).
	 */
	public static final void addTag(String tag_name, String tag_id, Context context) {
		byte [] body = ElementWavePacketGenerator.buildAddTag(tag_name, tag_id);
		ElementWaveCommUdp.sendMessage((byte) 6, body, context);
	}

	public static final void removeTag(String tag_name, Context context) {
		byte [] body = ElementWavePacketGenerator.buildRemoveTag(tag_name);
		ElementWaveCommUdp.sendMessage((byte) 7, body, context);
	}

	public static final void removeAllTags(Context context) {
		byte [] body = ElementWavePacketGenerator.buildRemoveAllTags();
		ElementWaveCommUdp.sendMessage((byte) 10, body, context);
	}
	
	public static final void setCustomBroadcastReceiver(Context c, BroadcastReceiver br){
		// On SDK 11 or lower nothing is stored, so the receiver is never registered.
		if(Build.VERSION.SDK_INT > 11){
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.google.android.c2dm.intent.RECEIVE");
			filter.setPriority(1);
			customReceiver = br;
			customFilter = filter;
			
			ElementWavePrefs.setPreference(c, "CUSTOM_BR", true);
		
		}
	}
	
	private static final void registerReceiver(Context c){
		if(ElementWavePrefs.getBooleanPreference(c, "TEST_MODE"))
			Log.d(TAG, "Registering receiver: " + c.toString());
		// Uses the Context passed in; unRegisterReceiver must get the same Context.
		c.registerReceiver(customReceiver, customFilter);
	}
	
	private static final void unRegisterReceiver(Context c){
		if(ElementWavePrefs.getBooleanPreference(c, "TEST_MODE"))
			Log.d(TAG, "Unregistering receiver: " + c.toString());
		c.unregisterReceiver(customReceiver);
	}
	
	/**
	 * Needs an intent with extras, because getExtras() is dereferenced at once.
	 */
	public static final void messageReceived(Context c, Intent i){
		String id = i.getExtras().getString("msg_id"); 
		if(ElementWavePrefs.getBooleanPreference(c, "TEST_MODE"))
			Log.d(TAG , "Sending Read Receipt with id: " + id);
		if(id != null)
			ElementWaveCommUdp.sendMessage((byte) 4, ElementWavePacketGenerator.buildReadReceipt(id),c);
		else
			Log.w(TAG, "Null id (please do not removeExtra('msg_id') on your custom receiver)" + id);
	}
	
	/**
	 * Only consecutive repeats count, because the current ID always replaces the stored one; A, B,
	 * A gives no duplicate.
	 */
	public static final boolean isDuplicatePush(Context c, Intent i){
		boolean isDuplicate = false;
		String message_id = i.getExtras().getString("msg_id");			
		
		String previous_message_id = ElementWavePrefs.getPreference(c, "PREVIOUS_MESSAGE_ID");
		ElementWavePrefs.setPreference(c, "PREVIOUS_MESSAGE_ID", message_id);

		if (message_id != null && previous_message_id != null && message_id.equals(previous_message_id)) {
			Log.d(TAG, "Duplicate message");
			isDuplicate = true;
		}
		return isDuplicate;
	}

	//Setting Username to the server, which we receive from the User of the application
	public static final void setUsername(String user_name, Context context) {
		//sending Username to the server
		ServerUtilities.deviceRegistration(context, user_name);
	}

	public  static final void allowMultipleInstances(Context c) {
		ElementWavePrefs.setPreference(c, "MULTIPLE_INSTANCES", true);
	}

	//parses integer from string, used in onResume
	public static boolean isInteger( String string ){
		boolean retValue = false;
		try{
			Integer.parseInt( string );
			retValue = true;
		}
		catch( NumberFormatException nfe ){
			nfe = null;
		}
		return retValue;
	}
	/**
	 * Turns GCMRegistrar's empty string for an unregistered device into null.
	 */
	public static String getRegId(Context c) {

		String regId = GCMRegistrar.getRegistrationId(c);
		if (regId.equals(""))
			return null;
		return regId;
	}
}
