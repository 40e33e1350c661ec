/*
 * Shows the shared settings screen, fills its checkboxes and lists from the static values in
 * clsShared, and writes the chosen values to SharedPreferences when the user goes back. The update
 * button runs staged checks on the UI thread (storage mounted, online, on WiFi). A background
 * thread then asks wsAdapter how many items changed since the last check and returns to the UI
 * thread to offer the update or report none. clsShared.inUpdate ties these steps together: it is
 * raised when the button is pressed, lowered on every exit path except an accepted update, and
 * blocks back navigation while it is set.
 */
package com.telralor.tga.shared.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.adapters.wsAdapter;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsUpdater;

public class Preferences extends PreferenceActivity {
	
	/**
	 * Preferences Activity for all TGA apps
	 @class Preferences
	 */
	
	private static clsUpdater _updater;
	
	/**
	 * Progress dialog shown while the background check runs; it is created on the UI thread and
	 * dismissed and nulled by whichever UI-thread branch handles the result.
	 */
	private ProgressDialog _dlgProg;
	
	private CheckBoxPreference _chkSounds;
	private CheckBoxPreference _chkNearestMe;
	private CheckBoxPreference _chkWeb;
	private CheckBoxPreference _chkAutoUpdate;
	private CheckBoxPreference _chkPush;
	private ListPreference _lstDistances;
	private ListPreference _lstDirections;
	private Button _cmdUpdate;
	
	/**
	 * Static so it can be handed to clsUpdater; it reaches the running update only through the
	 * static _updater field and does nothing if no update was started.
	 */
	static private View.OnClickListener cancelUpdate_Click = new View.OnClickListener() {
		
		public void onClick(View v) {
			clsShared.Vib.vibrate(40);
			if (_updater != null) {
				_updater.cancelMe();
			}
		}
	};
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // The preference XML, the layout and later the button are looked up by resource name through
	  // clsShared.getResourceID rather than by compiled R constants.
	  addPreferencesFromResource(clsShared.getResourceID(this, "pref_vals", "xml"));
	  setContentView(clsShared.getResourceID(this, "settings", "layout"));
	  _chkSounds = (CheckBoxPreference) findPreference("chkSounds");
	  _chkPush = (CheckBoxPreference) findPreference("chkPush");
	  _chkNearestMe = (CheckBoxPreference) findPreference("chkNearestMe");
	  _chkWeb = (CheckBoxPreference) findPreference("chkExternalWeb");
	  _lstDistances = (ListPreference) findPreference("lstDistances");
	  _lstDirections = (ListPreference) findPreference("lstDirections");
	  _chkAutoUpdate = (CheckBoxPreference) findPreference("chkAutoUpdate");
	  
	  //Check values of view
	  _chkNearestMe.setChecked(clsShared.NearestMe);
	  _chkSounds.setChecked(clsShared.Sounds);
	  _chkPush.setChecked(clsShared.getPushEnabled());
	  _chkWeb.setChecked(clsShared.WebExt);
	  _chkAutoUpdate.setChecked(clsShared.AutoUpdate);
	  // The lists hold one-letter codes: UseMiles true selects "M", otherwise "K"; UseDriving true
	  // selects "D", otherwise "W". onBackPressed saves these same codes.
	  if (clsShared.UseMiles) {
		  _lstDistances.setValue("M");
	  } else {
		  _lstDistances.setValue("K");
	  }
	  
	  if (clsShared.UseDriving) {
		  _lstDirections.setValue("D"); 
	  } else {
		  _lstDirections.setValue("W");
	  }
	  
	  _cmdUpdate = (Button) findViewById(clsShared.getResourceID(this, "cmdUpdate", "id"));
	  _cmdUpdate.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			// Raised first so back presses are ignored for the whole check; each early-exit branch
			// below lowers it again.
			clsShared.inUpdate = true;
			clsShared.updateFailed = false;
			clsShared.Vib.vibrate(40);
			String strState = Environment.getExternalStorageState();
			// Updates need mounted external storage; without it the user is told and the flag is
			// lowered.
			if (!strState.equals(Environment.MEDIA_MOUNTED)) {
				clsShared.showOKMessage(Preferences.this, "NO SD Card", "Unfortunately, this app will not update if your phone does not have an installed SD card. Please contact help@appsupport.example for further information.", null);
				clsShared.inUpdate = false;
			} else {
				if (clsShared.amIOnline(Preferences.this)) {
					//See if we are on WiFi
					if (clsShared.isWiFi(Preferences.this)) {
						//We are on WiFi, so we can proceed
						_dlgProg = ProgressDialog.show(Preferences.this, "Checking for Updates", "One moment please...\nChecking for updates.\nPlease be patient.");
						
						// The network check runs off the UI thread, and every UI change it makes
						// goes through runOnUiThread.
						Thread thread = new Thread(new Runnable() {
							
							public void run() {
								try {
									// Fixed two-second pause before the check; an interrupt only
									// ends the pause early.
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									
								}
								//Get the date that the user last checked for an update
								SharedPreferences prefs = getSharedPreferences(clsShared.SettingsID, 0);
								// Mode 0 is MODE_PRIVATE. If no lastUpdateCheck is saved, the
								// database creation date becomes the baseline date sent to the
								// server.
								final String dateLastChecked = prefs.getString("lastUpdateCheck", clsShared.TGA_DBase.getDateCreated());
								wsAdapter webAdapter = new wsAdapter();
								final int num = webAdapter.checkForUpdates(Preferences.this, dateLastChecked);
								if (num > 0) {
									runOnUiThread(new Runnable() {
										
										public void run() {
											String strMsg = "";
											// A count of 1 gives the singular wording; a count of
											// 3 gives "There are 3 items that can be updated...".
											if (num == 1) {
												strMsg = "There is 1 item that can be updated at this time.\n\nDo you want to proceed with the update?";
											} else {
												strMsg = "There are " + String.valueOf(num) + " items that can be updated at this time.\n\nDo you want to proceed with the update?";
											}
											_dlgProg.dismiss();
											_dlgProg = null;
											clsShared.showYesNoMessage(Preferences.this, "Updates Available", strMsg, new DialogInterface.OnClickListener() {
												
												public void onClick(DialogInterface dialog, int which) {
														
														// Accepting starts clsUpdater with the same baseline
														// date that produced the count. inUpdate stays
														// raised here, and Cancel taps reach the update
														// through cancelUpdate_Click.
														_updater = new clsUpdater(Preferences.this, cancelUpdate_Click);
														_updater.execute(new String[] {dateLastChecked});
												}
											}, new DialogInterface.OnClickListener() {
												
												public void onClick(DialogInterface dialog, int which) {
													clsShared.inUpdate = false;
													//User does not want to proceed.
													endUpdate();
												}
											});
											
										}
									});
									
								} else {
									// A count of zero or below is treated as no updates.
									runOnUiThread(new Runnable() {
										
										public void run() {
											clsShared.inUpdate = false;
											_dlgProg.dismiss();
											_dlgProg = null;
											clsShared.showOKMessage(Preferences.this, "No Updates", "There are no updates at this time.", null);
											endUpdate();
										}
									});
									
								}
							}
						});
						thread.start();
					} else {
						//We are not on WiFi. So alert the user.
						clsShared.showOKMessage(Preferences.this, "No WiFi Connection", "Sorry but due to the fact that this process can potentially involve the download of large ammounts of data, " +
								"the update process requires you to have a working WiFi connection.\nPlease try again once you have a WiFi connection.\nIf this problem persists, please contact "+
								"help@appsupport.example for assistance.", null);
						clsShared.inUpdate = false;
					}
				} else {
					//We don't have an Active Internet connection.
					//So notify the user and exit.
					clsShared.requestNetwork(Preferences.this, true);
					clsShared.inUpdate = false;
				}
			}
		}
	});
	  
	 }
	
	@Override
	public void onBackPressed() {
		// While inUpdate is set, back presses are ignored, so the screen cannot close mid-update.
		if (!clsShared.inUpdate) {
			//Save values entered on View
			SharedPreferences sharedPrefs = this.getSharedPreferences(clsShared.SettingsID, MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = sharedPrefs.edit();
			// Values are stored under keys that differ from the preference keys (chkSounds is
			// stored as "Sounds"). Of the clsShared values, only push is also updated in memory
			// here.
			prefEditor.putBoolean("Sounds", _chkSounds.isChecked());
			prefEditor.putBoolean("EnablePush", _chkPush.isChecked());
			clsShared.setPushEnabled(_chkPush.isChecked());
			prefEditor.putBoolean("NearestMe", _chkNearestMe.isChecked());
			prefEditor.putBoolean("WebExt", _chkWeb.isChecked());
			prefEditor.putString("Distances", _lstDistances.getValue());
			prefEditor.putString("Directions", _lstDirections.getValue());
			prefEditor.putBoolean("AutoUpdate", _chkAutoUpdate.isChecked());
			// commit writes synchronously, so the values are on disk before the activity closes.
			prefEditor.commit();
			super.onBackPressed();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		//Start a new flurry session
		FlurryAgent.onStartSession(this, this.getString(clsShared.getResourceID(this, "flurryKey", "string")));
	}
	
	@Override 
	public void onStop() {
		super.onStop();
		// Stop the flurry session
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Dismisses the progress dialog if one is still held; the null check makes repeat calls
	 * harmless.
	 */
	private void endUpdate() {
		if (_dlgProg != null) {
			_dlgProg.dismiss();
			_dlgProg = null;
		}
	}

}
