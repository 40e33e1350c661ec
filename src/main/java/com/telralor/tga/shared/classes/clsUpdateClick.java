/*
 * Starts the content update flow when its view is tapped. On the UI thread it marks an update as
 * running, then requires mounted external storage, a network connection and WiFi; the first failed
 * check clears clsShared.inUpdate and returns. It then shows a progress dialog and starts a
 * background thread that gets the count of items changed since the last check. That count is
 * posted back to the UI thread, which either offers to run clsUpdater or reports that nothing is
 * available.
 */
package com.telralor.tga.shared.classes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;

import com.telralor.tga.shared.adapters.wsAdapter;

class clsUpdateClick implements View.OnClickListener 
{
	private final Activity activity;

	clsUpdateClick(Activity activity) 
	{
		this.activity = activity;
	}

	public void onClick(View v) 
	{
		//Check that there is an SD card present...
		//Check that we have a connection (any kind)
			//Check to see if we are on a WiFi connection.
			//Check for updates and ask before starting the update.

		clsShared.inUpdate = true;
		// Every early return below clears the inUpdate flag that was just set, so a failed check
		// leaves no update marked as running.
		clsShared.updateFailed = false;
		// Vibrates on every tap, without the Sounds check that the add-contact handler makes.
		clsShared.Vib.vibrate(40);

		String extstorage = Environment.getExternalStorageState();  
		if (extstorage.equals(Environment.MEDIA_MOUNTED) == true)
		{
			//It is mounted, carry on
		}
		else
		{
			//It is not mounted or is read only.
			clsShared.showOKMessage
			(
				activity,
				"NO SD Card",
				"Unfortunately, this app will not update if your phone does not have an installed SD card. " +
				"Please contact help@appsupport.example for further information.",
				null
			);
			clsShared.inUpdate = false;
			return;
		}

		boolean Online = clsShared.amIOnline(activity);
		if (!Online)
		{
			clsShared.requestNetwork(activity, true);
			clsShared.inUpdate = false;
			return;
		}

		boolean isWiFi = clsShared.isWiFi(activity);
		if (! isWiFi)
		{
			clsShared.showOKMessage
			(
				activity, 
				"No WiFi Connection",
				"Sorry but due to the fact that this process can potentially involve the download of large ammounts of data, the update process requires you to have a working WiFi connection.\n" +
				"Please try again once you have a WiFi connection.\n" +
				"If this problem persists, please contact help@appsupport.example for assistance.",
				null
			);
			clsShared.inUpdate = false;
			return;
		}

		// The dialog is kept in shared state so the UI-thread callbacks can dismiss it and clear
		// the reference.
		clsShared._dlgProg = ProgressDialog.show (
				activity,
				"Checking for Updates",
				"One moment please...\nChecking for updates.\nPlease be patient.");
		
		Runnable checkForUpdates = new Runnable() 
		{
			@Override
			public void run() 
			{
				// A fixed two-second pause, taken on this worker thread, so the UI thread is not
				// blocked.
				try {Thread.sleep(2000);} catch (InterruptedException e) {}
				SharedPreferences settings = activity.getSharedPreferences(clsShared.SettingsID, 0);
				// With no stored check date, the database creation date is the starting point.
				final String dateLastChecked = settings.getString("lastUpdateCheck", clsShared.TGA_DBase.getDateCreated());
				wsAdapter ws = new wsAdapter();
				// Any count of zero or less takes the no-updates branch.
				final int num = ws.checkForUpdates(activity, dateLastChecked);
				if (num > 0) 
				{
					// Dialogs must be touched on the UI thread, so the result is posted back with
					// runOnUiThread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() 
						{
							String strMsg;
							if (num == 1)
								strMsg = "There is 1 item that can be updated at this time.\n\nDo you want to proceed with the update?";
							else
								strMsg = "There are " + num + " items that can be updated at this time.\n\nDo you want to proceed with the update?";
				
							clsShared._dlgProg.dismiss();
							clsShared._dlgProg = null;
							DialogInterface.OnClickListener clickYes = new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id) 
								{
									String[] parms = new String[] {dateLastChecked};
									// inUpdate stays true on this path; the same start date is
									// passed to the updater together with the shared cancel
									// handler.
									clsShared._updater = new clsUpdater(activity, clsShared.cancelUpdate_Click);
									clsShared._updater.execute(parms);
								}
							};
							DialogInterface.OnClickListener clickNo = new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id) 
								{
									clsShared.inUpdate = false;
									clsShared.endUpdate();
								}
							};
							clsShared.showYesNoMessage(activity,"Updates Available",strMsg,clickYes,clickNo);
						}
					});
				} 
				else 
				{
					activity.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							clsShared.inUpdate = false;
							clsShared._dlgProg.dismiss();
							clsShared._dlgProg = null;
							clsShared.showOKMessage(activity,"No Updates","There are no updates at this time.", null);
							clsShared.endUpdate();
						}
					});
				}
			}
		};
		final Thread tt = new Thread(checkForUpdates);
		tt.start();
	}
}
