package com.telralor.tga.shared.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telralor.tga.shared.adapters.wsAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Background task that fetches items changed since params[0], applies them to the local database,
 * then syncs item images, new categories and their images. A modal progress dialog is shown
 * throughout, and the result is always null.
 */
public class clsUpdater  extends AsyncTask<String, Integer, String>    {

	//Class level stuff
	private AlertDialog _updateProg;
	private Activity _currActivity;
	private Button _cmdCancel;
	private String _curInfo;
	private boolean _iAmCancelled = false;
	
	
	/**
	 * Builds and shows the dialog immediately, so this must run on the UI thread. clickL is
	 * attached to the Cancel button. Only cancelMe() sets the cancel flag.
	 */
	public clsUpdater(Activity act, View.OnClickListener clickL)    {
		
		//store a reference to our activity
		_currActivity = act;
		
		//Build our dialog
		AlertDialog.Builder iDlg = new AlertDialog.Builder(_currActivity);
		LayoutInflater inflater = (LayoutInflater) _currActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(clsShared.getResourceID(act, "dlgupdate", "layout"),
				(ViewGroup) _currActivity.findViewById( clsShared.getResourceID(act, "llUpdateRoot", "id"  )));
		// The back key and outside taps cannot close the dialog. The Cancel button is the only way
		// out.
		iDlg.setCancelable(false);
		
		//Set up our button
		this._cmdCancel = (Button) layout.findViewById( clsShared.getResourceID(act, "cmdCancelUpdate", "id"  ));
		this._cmdCancel.setOnClickListener(clickL);
		
		//set the view height and width
		iDlg.setView(layout);
		WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
		 lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		 // LayoutParams.height is in raw pixels, not dp, so 250 looks taller or shorter depending
		 // on screen density.
		 lp.height = 250;
		
		// Create the alert dialog and show it
		this._updateProg = iDlg.create();
		this._updateProg.show();
		
		// Applied after show(), because the dialog sets up its window layout when it is shown.
		this._updateProg.getWindow().setAttributes(lp);
		
		
	}
	
	@Override
	protected String doInBackground(String... params) {
		//Start by displaying the first message
		if (_iAmCancelled == false)    {
			String dateLastChecked = params[0];
			_curInfo = "Getting Update Data\nPlease be Patient...";
			publishProgress(0);
			
			//ok, get the data from the web service
			wsAdapter ws = new wsAdapter();
			ArrayList<clsTownItem_v2> updateItems = ws.getUpdateData(_currActivity, dateLastChecked);
			
			//we'll keep track of images to get and obsolete images
			ArrayList<String> imagesToGet = new ArrayList<String>();
			ArrayList<String> imagesToDelete = new ArrayList<String>();
			ArrayList<clsSCat> categoriesToGet = new ArrayList<clsSCat>();
			
			
			//Ok, loop through what we got
			if (_iAmCancelled == false)
			{
				int iCount = 0;
				for(clsTownItem_v2 ti : updateItems)
				{
					//Update our progress
					this._curInfo = "Updating '" + ti.get_name() + "' ...";
					iCount++;
					// Cast truncates: item 3 of 8 gives 3/8*100 = 37.5, shown as 37.
					int iToSet = (int) (((float)iCount / (float)updateItems.size()) * 100);
					this.publishProgress(iToSet);
					SystemClock.sleep(100);
					
					//first off, see if we have this item
					clsTownItem existing = clsShared.TGA_DBase.getTGItem(ti.get_guid());
					// An inactive item that is not held locally is skipped, and its categories are
					// never recorded.
					if (existing == null && ti.get_isActive())
					{
						//It's a new one so lets add it
						clsShared.TGA_DBase.addNewItem(ti);
						
						//Also, it it has an image, make a note of it
						if (ti.get_imageName() != null && ti.get_imageName().equals("") == false)
						{
							imagesToGet.add(ti.get_imageName());
						}
					}
					else if (existing != null)
					{
						
						//ok, see if it is deletable
						if (ti.get_isActive() == false)
						{
							//Just delete it
							clsShared.TGA_DBase.removeItem(ti);
							
							//Also, make a note of the image
							if (existing.get_imageName() != null && existing.get_imageName().equals("") == false)
							{
								imagesToDelete.add(existing.get_imageName());
							}
						}
						else
						{
							//Ok, it's obviously not just been added but it might be changed
							clsShared.TGA_DBase.updateItem(ti);
							
							//If it's been changed, make a note of everything
							//This is to deal with when the image name changes
							//So we have to delete the old one and get the new one
							if (compareImages(existing.get_imageName(), ti.get_imageName()) == false)
							{
								imagesToDelete.add(existing.get_imageName());
								
								//Also, it it has an image, make a note of it
								if (ti.get_imageName() != null && ti.get_imageName().equals("") == false)
								{
									imagesToGet.add(ti.get_imageName());
								}
							}
						}
					}
					
					//Ok, it's all done, now just a matter of making a note about the categories
					if (ti.get_isActive())
					{
						for(clsSCat sCat : ti.get_sCats())
						{
							//does it already exist?
							if (clsShared.TGA_DBase.categoryExists(sCat) == false)
							{
								//Just check that there isn't already a note for it
								boolean goAdd = true;
								// Duplicates are checked by ID here because categoryExists only
								// sees the database. New categories are not written until the
								// category phase, so two items sharing an unknown category would
								// otherwise add it twice.
								for(clsSCat cCat : categoriesToGet)
								{
									if (cCat.get_categoryID() == sCat.get_categoryID())
									{
										goAdd = false;
										break;
									}
								}
								if (goAdd)
								{
									categoriesToGet.add(sCat);
								}
							}
						}
					}
					
					//check for a cancellation
					if (_iAmCancelled)
					{
						break;
					}
				}
				
				
				//Ok, first. delete any obsolete images
				if (imagesToDelete.size() > 0)
				{
					this._curInfo = "Deleting Unwanted Images...";
					this.publishProgress(0);
					SystemClock.sleep(1000);
					iCount = 0;
					for(String image : imagesToDelete)
					{
						//Update our progress
						this._curInfo = "Deleting '" + image + "' ...";
						iCount++;
						int iToSet = (int) (((float)iCount / (float)imagesToDelete.size()) * 100);
						this.publishProgress(iToSet);
						
						//Delete the file
						SystemClock.sleep(250);
						// localFile returns null for a name that resolves outside dataPath. Such
						// names are skipped.
						File imageFile = localFile(clsShared.dataPath, image + ".jpg");
						if (imageFile != null && imageFile.exists())
						{
							imageFile.delete();
						}
					}
				}
				
				//Get any images we need
				if (imagesToGet.size() > 0)
				{
					this._curInfo = "Getting New Images...";
					this.publishProgress(0);
					SystemClock.sleep(1000);
					iCount = 0;
					for(String image : imagesToGet)
					{
						//Update our progress
						this._curInfo = "Getting '" + image + "' ...";
						iCount++;
						int iToSet = (int) (((float)iCount / (float)imagesToGet.size()) * 100);
						this.publishProgress(iToSet);
						
						//now get the image
						SystemClock.sleep(250);
						// A failure only sets clsShared.updateFailed. The remaining images are
						// still fetched.
						getImage(clsShared.dataPath, image, false);
					}
				}
				
				//Now for any new categories
				if (categoriesToGet.size() > 0)
				{
					this._curInfo = "Getting New Categories...";
					this.publishProgress(0);
					SystemClock.sleep(1000);
					iCount = 0;
					for(clsSCat sCat : categoriesToGet)
					{
						//Update our progress
						this._curInfo = "Getting '" + sCat.get_categoryName() + "' ...";
						iCount++;
						int iToSet = (int) (((float)iCount / (float)categoriesToGet.size()) * 100);
						this.publishProgress(iToSet);
						
						//Add the cat
						SystemClock.sleep(250);
						clsShared.TGA_DBase.addNewCategory(sCat);
						
						//add the image if it doesn't already exist
						File imageFile = localFile(clsShared.dataPath, sCat.get_categoryImage() + ".png");
						// A null result (rejected name) also reaches getImage, which then flags
						// the failure.
						if (imageFile == null || imageFile.exists() == false)
						{
							getImage(clsShared.dataPath, sCat.get_categoryImage(), true);
						}
						
					}
				}
				
				
				//Now, we finish up and refresh our data
				this._curInfo = "Refreshing Data...";
				this.publishProgress(0);
				SystemClock.sleep(100);
				clsShared.TGA_DBase.getAllItems();
				this._curInfo = "Data Refreshed...";
				this.publishProgress(100);
				SystemClock.sleep(1000);
				
			}
			
			
			
		}
		
		return null;
	}

	
	@Override
	protected void onProgressUpdate(Integer... args)    {
		if (this._iAmCancelled == false)
		{
			try    {
				int val = args[0];
				//Set the progress bar
				ProgressBar pBar = (ProgressBar) _updateProg.findViewById(clsShared.getResourceID(this._currActivity, "pbarUpdate", "id"));
				pBar.setProgress(val);
				
				//Set the text label
				TextView lblProg = (TextView) _updateProg.findViewById(clsShared.getResourceID(this._currActivity, "lblInfo", "id"));
				lblProg.setText(_curInfo);
			} catch (Exception ex)     {
				//ignore any failure while updating the dialog
			}
			
		}
	}
		
	
	@Override
	protected void onPostExecute(String result)    {
		
		if (this._iAmCancelled)    {
			//Remove the dialog
			_updateProg.dismiss();
			_updateProg=null;
			String msg = "You have cancelled the update process.\nPlease try updating again soon.";
			//Show our dialog
			clsShared.showOKMessage(_currActivity, "Update Cancelled", msg, null);
			
			//Reset the indicator to say we're not updating
			clsShared.inUpdate = false;
		} else    {
			this._curInfo = "Updating Complete";
			this.publishProgress(100);
			SystemClock.sleep(2000);
			
			//Now store the time that we last checked for updates
			//but ONLY if the update was ok
			if (clsShared.updateFailed == false)
			{
				SharedPreferences sharedPrefs = _currActivity.getSharedPreferences(clsShared.SettingsID, 0);
				SharedPreferences.Editor prefEditor = sharedPrefs.edit();
				
				//get a UTC date and time
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				String strDate = sdf.format(new Date());
				prefEditor.putString("lastUpdateCheck",strDate);
				prefEditor.commit();
			}
			
			//Remove the dialog
			_updateProg.dismiss();
			_updateProg=null;
			
			String msg = "";
			if (clsShared.updateFailed)
			{
				msg = "The update has finished but there appears to have been a problem during the process.\n" +
						"Please try updating again soon.";
			}
			else
			{
				msg = "Please note that this process only updates the data in the app and not the app itself.\nTo take advantage of new features and enhanced data, please be sure to update the app from the App Store when prompted.";
			}
			
			//Show our dialog
			clsShared.showOKMessage(_currActivity, "Update Complete", msg, null);
			
		}
		
		//Reset the indicator to say we're not updating
		clsShared.inUpdate = false;
		
	}
	
	@Override
	protected void onCancelled(String result)	{
		
	}
	
	/**
	 * Only raises the flag. The task sees it after the current item, so that item still completes.
	 * Touches the button, so call this on the UI thread. Disabling the button stops repeat clicks.
	 */
	public void cancelMe() {
		this._iAmCancelled = true;
		this._cmdCancel.setEnabled(false);
		this._cmdCancel.setText("Cancelling...");
	}
	
	
	//Function to compare two images names
	private boolean compareImages(String i1, String i2)	{
		//Normalise the first name
		if (i1 == null || i1.equals(null))
		{
			i1 = "";
		}
		//A missing second name never matches
		if (i2 == null || i2.equals(null))
		{
			return false;
		}
		
		return (i1.equals(i2));
	}
	
	
	//Builds a file for a name within a folder, or null if it would fall outside that folder
	private File localFile(String folder, String name)	{
		try    {
			// For "/files/", "/files/x" has parent "/files". The separator is added back so
			// "/filesB/..." cannot pass the prefix test.
			String basePath = new File(folder + "x").getAbsoluteFile().getParentFile().getCanonicalPath();
			if (!basePath.endsWith(File.separator))
			{
				basePath += File.separator;
			}
			File target = new File(folder + name);
			if (target.getCanonicalPath().startsWith(basePath))
			{
				return target;
			}
		} catch (IOException ex)    {
			
		}
		return null;
	}
	
	
	//Simple function to get an image and store it locally
	private boolean getImage(String toPath, String imageToGet, boolean isCategory)	{
		
		//work out where the image is stored
		File outFile = localFile(toPath, imageToGet + (isCategory ? ".png" : ".jpg"));
		if (outFile == null)
		{
			clsShared.updateFailed = true;
			return false;
		}
		
		//first off, form a url string
		URL myURL = null;
		try    {
			if (isCategory)
			{
				myURL = new URL("http://www.imagehost.example/data/images/categories/" + imageToGet + ".png");
			}
			else
			{
				myURL = new URL("http://www.imagehost.example/data/images/items/" + imageToGet + ".jpg");
			}
			
		} catch (MalformedURLException ex)    {
			clsShared.updateFailed = true;
			return false;
		}
		
		//Next, open a connection
		InputStream input;
		try    {
    		input = myURL.openStream();
    	} catch (IOException ex)    {
    		clsShared.updateFailed = true;
    		return false;
    	}
		
		OutputStream output;
		try    {
			//open a stream to our output file
			output = new FileOutputStream(outFile);
    		
			try    {
				byte data[] = new byte[1024];
	            int count;
	            // read returns -1 at end of stream. Each chunk is written using its real byte
	            // count, not the buffer length.
	            while ((count = input.read(data, 0, data.length)) >= 0) {
	                output.write(data, 0, count);
	            }
	            
			} catch (IOException ex)    {
				clsShared.updateFailed = true;
				return false;
			} finally    {
				try    {
					output.close();
				} catch (IOException ex)    {
					
				}
			}
			
    	} catch (FileNotFoundException ex)    {
    		try    {
        		input.close();
        	} catch (IOException ex2)    {
        		
        	}
        	clsShared.updateFailed = true;
			return false;
    	}
    	
    	//close both streams
    	try    {
    		output.close();
    		input.close();
    	} catch (IOException ex)    {
    		
    	}
    
    	return true;
	}
	
}
