/*
 * Starts a document download through clsDownloader when the device is online, and measures or
 * deletes the PDF and EPUB files kept in the folder given by clsShared.getAppPath(). getDocument
 * keeps the running task in a static field. The shared cancel listener is wired into that task's
 * dialog and uses the field to stop the task later. Cache size and clearing both scan only the top
 * level of that folder and match names ending in .pdf or .epub, ignoring case.
 */
package com.telralor.tga.shared.download;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import com.telralor.tga.shared.classes.clsShared;

import java.io.File;
import java.io.FilenameFilter;

public class clsDocManager {
	/**
	 * Holds only the latest task, so a second getDocument call replaces it and the cancel listener
	 * reaches just the newest one.
	 */
	private static clsDownloader _dloadDoc;
	private static String _filePath;
	
	public static void getDocument(String strURL, Activity act){
		_filePath = "";
		// When offline, no task is created and _dloadDoc keeps whatever it held before.
		if(clsShared.amIOnline(act) == false){
			clsShared.requestNetwork(act, false);
		}else{	
			// The constructor shows the progress dialog at once, before execute starts the
			// background work.
			_dloadDoc = new clsDownloader(act, strURL, cancelDLoad_Click, "Document");
			_dloadDoc.execute(strURL);	
		}
	}
	
	public static long getDocCacheSize(){
		long iSize = 0;

        // Without mounted external storage the result is 0.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {           	         
            File sFolder = new File(clsShared.getAppPath());
            if(sFolder.isDirectory()){
                FilenameFilter fnameFilter = new FilenameFilter() {
	                public boolean accept(File dir, String name) {
	                    return (name.toLowerCase().endsWith(".pdf") || (name.toLowerCase().endsWith(".epub")));
	                }
	            };
	            // list returns null on an I/O error, leaving the size at 0. Example: a.pdf of 1000
	            // bytes plus B.EPUB of 500 bytes gives 1500, and notes.txt is skipped.
	            String strFiles[] = sFolder.list(fnameFilter);
	            if(strFiles != null){

	            	for(String strFile : strFiles){
	            		File sFile = new File(sFolder, strFile);
	            		
	            		iSize += sFile.length();
	            	}
	            }
            }
        }
		
		return iSize;
	}
	
	public static void clearDocCache(){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {           	         
            File sFolder = new File(clsShared.getAppPath());
            if(sFolder.isDirectory()){
            	FilenameFilter fnameFilter = new FilenameFilter() {
	                public boolean accept(File dir, String name) {
	                    return (name.toLowerCase().endsWith(".pdf") || (name.toLowerCase().endsWith(".epub")));
	                }
	            };
	            String strFiles[] = sFolder.list(fnameFilter);
	            if(strFiles != null){
	            	for(String strFile : strFiles){
	            		File sFile = new File(sFolder, strFile);
	            		// The delete result is not checked, so a file that cannot be removed stays
	            		// and is still counted by getDocCacheSize.
	            		sFile.delete();
	            	}
	            }
            }
        }
	}		
	
	/**
	 * cancel(true) asks the AsyncTask to stop and interrupts its thread, then cancelMe removes the
	 * task's partial file and closes its dialog.
	 */
	private static View.OnClickListener cancelDLoad_Click = new View.OnClickListener(){
		public void onClick(View v) {
			if(_dloadDoc != null){
				_dloadDoc.cancel(true);
				_dloadDoc.cancelMe();
			}

			if(_filePath.equals("") == false){
				File fDoc = new File(_filePath);
				if(fDoc.exists()){
					fDoc.delete();
				}
			}
		}
	};	
}
