package ie.tordenor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.ServerUtilities;

import ie.PackageUtilities;

/**
 * Each new push becomes a read receipt plus one notification that broadcasts the TAKE_ACTION
 * intent when tapped.
 */
public class ElementWaveGcmService extends GCMBaseIntentService {

	private String TAG = "ElementWaveGcmService";
	
	//Static fields for Push Notifications
	public static final String k_text = "text";
	public static final String k_video = "video";
	public static final String k_web = "web";
	public static final String k_sound = "sound";
	public static final String k_msg_id = "msg_id";

	/**
	 * Static and kept between pushes: a push with none of web, video or text leaves the previous
	 * push's values in place.
	 */
	public static String action = null;
	public static String value = null;
	public static String title = null;
 
	@Override
	protected void onRegistered(Context context, String registrationId) {
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		ServerUtilities.unregister(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		
		// Check if we have seen this message before, some can come through twice.
		String message_id = bundle.getString("msg_id"); 
		// Only the last id is kept, so a repeat is caught only when it directly follows its
		// original.
		String previous_message_id = ElementWavePrefs.getPreference(context, "PREVIOUS_MESSAGE_ID");
		ElementWavePrefs.setPreference(context, "PREVIOUS_MESSAGE_ID", message_id);

		// Pushes without msg_id are never treated as duplicates.
		if ((message_id != null) && (previous_message_id != null) && message_id.equals(previous_message_id)) {
			if (ElementWavePrefs.getBooleanPreference(context, "TEST_MODE"))
				Log.d(TAG, "Duplicate message, aborting");
		}
		else {
			//removing message id from the incoming intent
			intent.removeExtra(k_msg_id);
			String TAKE_ACTION = ElementWavePrefs.getPreference(context, "TAKE_ACTION");
			// A fixed id lets buildReadReceipt, which needs a non-null id, still run for pushes
			// without msg_id.
			if(message_id == null)
				message_id = "0123456789";
			
			if(ElementWavePrefs.getBooleanPreference(context, "TEST_MODE"))
				Log.d(TAG , "Sending read receipt " );
			
			//sending read receipt
			ElementWaveCommUdp.sendMessage((byte) 4, ElementWavePacketGenerator.buildReadReceipt(message_id),context);
			
			if(ElementWavePrefs.getBooleanPreference(context, "TEST_MODE"))
				Log.d(TAG, "keyset = " + bundle.keySet());
			
			String sound_flag = bundle.getString(k_sound);
			// The package-scoped action stored by ElementWave; the app's receiver for it gets the
			// extras set below.
			Intent myIntent = new Intent(TAKE_ACTION);

			// Checking for Action
			String webAction = bundle.getString(k_web);
			String videoAction = bundle.getString(k_video);
			String textAction = bundle.getString(k_text);

			// Add the action type to the local intent
			if (webAction != null) {
				// Web wins over video, and video over text; the title is the text when present,
				// otherwise the link.
				action = "Web";
				// Becomes the notification body, so it is null when only a link arrived.
				value = textAction;
				if (textAction != null)
					title = textAction;
				else
					title = webAction;

				intent.removeExtra(k_web);
				myIntent.putExtra(k_web, webAction);
				myIntent.putExtra(k_text, title);
				myIntent.putExtra(k_msg_id, message_id);
			} else if (videoAction != null) {
				action = "Video";
				value = textAction;
				if (textAction != null)
					title = textAction;
				else
					title = videoAction;

				intent.removeExtra(k_video);
				myIntent.putExtra(k_video, videoAction);
				myIntent.putExtra(k_text, title);
				myIntent.putExtra(k_msg_id, message_id);
			} else if (textAction != null) {
				action = "Text";
				value = textAction;
				intent.removeExtra(k_text);
				myIntent.putExtra(k_text, textAction);
				myIntent.putExtra(k_msg_id, message_id);
			}

			generateNotification(context, myIntent, value, sound_flag);

			if (ElementWavePrefs.getBooleanPreference(context,"TEST_MODE"))
				Log.d(TAG, "Action: " + action);
		}
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private void generateNotification(Context context, Intent notificationIntent, String message, String sound) {
		// The app label, not the push title worked out in onMessage.
		String title = PackageUtilities.getApplicationName(context);
		int icon = android.R.drawable.ic_dialog_email;
		
		PackageManager pm = context.getPackageManager();
		String pkg = context.getPackageName();
		
		try {
			ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
			icon = ai.icon;
		} catch (PackageManager.NameNotFoundException e) {}
		
		// this is the intent that is supposed to be called when the 
		// user clicks the notification in the panel
		int ts = (int) (System.currentTimeMillis() / 1000);
		// ts in seconds is both request code and notification id; two pushes within one second
		// share them.
		PendingIntent intent = PendingIntent.getBroadcast(context, ts, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		/*--Using Notification Builder method to generate notifications--*/
		Notification notification = null;
		//Checking build version of the device
		if(Build.VERSION.SDK_INT > 15){ // Notification.Builder.build() is there from API 16
			notification = new Notification.Builder(context)
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(intent)
			.setSmallIcon(icon)
			.setAutoCancel(true)
			.build();
		}
		else{
			// generating the notification
			long when = System.currentTimeMillis();
			notification = new Notification(icon, message, when);

			// Make the notification be sticky/autocancel
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// construct the notification message and set latest event
			notification.setLatestEventInfo(context, title, message, intent);
		}

		//setting sound if sent via push
		if(sound != null){
			// Any sound key turns on sound and vibration (wait 100 ms, buzz 200, wait 100, buzz
			// 200); "default" keeps the system sound, other values are parsed as a sound URI.
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.vibrate = new long[]{100, 200, 100, 200};
			if(!sound.equals("default"))
				notification.sound = Uri.parse(sound);
		}

		//final test output
		if (ElementWavePrefs.getBooleanPreference(context, "TEST_MODE"))
			Log.d(TAG, notification.toString());

		// show the notification
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
 
		// clearing old notifications
		notificationManager.cancelAll();

		// showing the new notfication
		notificationManager.notify(ts, notification);
	}
}
