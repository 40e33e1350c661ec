/*
 * Downloads one URL into the app folder on a background thread while an AlertDialog shows a
 * progress bar, then opens the saved file with a viewer chosen by its extension. The constructor
 * builds and shows the dialog, so it must run on the UI thread before execute. doInBackground
 * writes the file and reports percent through publishProgress, and onProgressUpdate fills the bar.
 * onPostExecute dismisses the dialog and launches an ACTION_VIEW intent. On cancel, onCancelled
 * and cancelMe delete the file and dismiss the dialog; each nulls _downloadProg after dismissing
 * it, so whichever runs later skips that step.
 */
package com.telralor.tga.shared.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telralor.tga.shared.R;
import com.telralor.tga.shared.classes.clsShared;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class clsDownloader extends AsyncTask<String, Integer, String>{
	private Activity _currActivity;
	private AlertDialog _downloadProg;
	/**
	 * Starts as the URL passed to the constructor and is replaced by the local file path once
	 * doInBackground names the file; cancelMe deletes whatever it holds at that moment.
	 */
	private String _filePath = "";
	
	public clsDownloader(Activity currActivity, String filePath, View.OnClickListener cancelClick, String itemType){
		_currActivity = currActivity;
		_filePath = filePath;
		
	    AlertDialog.Builder iDlg = new AlertDialog.Builder(_currActivity);
	    LayoutInflater inflater = (LayoutInflater)_currActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout1 = inflater.inflate(R.layout.docdownload, (ViewGroup) _currActivity.findViewById(R.id.lbDocRoot));
	    TextView tvDLoad = (TextView)layout1.findViewById(R.id.lblDLoad);
	    tvDLoad.setText("Downloading your " + itemType + "...");
	    Button cmdCancel = (Button)layout1.findViewById(R.id.cmdCancelDoc);
	    // The caller's listener, not this task, decides what the Cancel button does.
	    cmdCancel.setOnClickListener(cancelClick);		    
	    iDlg.setView(layout1);	
	    _downloadProg = iDlg.create();
	    _downloadProg.show();		
    }
	
	@Override
    protected String doInBackground(String... params) {
		String strUrl = params[0];
		
    	try {
    	  URL url = new URL(strUrl);
    	  URLConnection uConn = url.openConnection();
    	  uConn.connect();
    	  
    	  // Lets get the file length for the progress bar
    	  int fLength = uConn.getContentLength();
    	  
          // download the file
    	  int intLastIndex = strUrl.lastIndexOf("/");
    	  // The name is the text after the last slash, with each "%20" turned into "-", so
    	  // .../My%20Guide.pdf is saved as My-Guide.pdf.
    	  String fName = strUrl.substring(intLastIndex + 1);
    	  fName = fName.replace("%20", "-");

          File sFolder = new File(clsShared.getAppPath());
          // mkdir creates only the last folder level, not missing parents.
          if(sFolder.isDirectory() == false && sFolder.exists() == false){
        	  sFolder.mkdir();
          }

      	  _filePath = clsShared.getAppPath() + fName;

      	  // openStream opens a second connection; uConn is used only to read the content length.
      	  InputStream input = new BufferedInputStream(url.openStream());
    	  OutputStream output = new FileOutputStream(_filePath);
    	  
    	  // Reads in 1024-byte chunks. Example: with fLength 512000, 2048 bytes give 204800/512000
    	  // = 0 percent, and the first 1 appears after 5120 bytes. An unknown length of -1 makes
    	  // every value negative.
    	  byte data[] = new byte[1024];
    	  long total = 0;
    	  int count;
    	  while ((count = input.read(data)) != -1) {
    		  total += count;
    		  // publishing the progress....
    		  publishProgress((int) (total * 100 / fLength));
    		  output.write(data, 0, count);
    		  
    		  // The check comes after the write, so the chunk just read is still saved. The method
    		  // then flushes and returns the path, which AsyncTask hands to onCancelled instead of
    		  // onPostExecute.
    		  if(this.isCancelled()){
    			  break;
    		  }
    	  }

    	  output.flush();
    	  output.close();
    	  input.close();
    	  return _filePath;

    	} catch (MalformedURLException e) {
    	  e.printStackTrace();
    	} catch (IOException e) {
    	  e.printStackTrace();
    	} 		
		
		// A null result makes onPostExecute show the failure toast, or reaches onCancelled if the
		// task was cancelled.
		return null;
	}

    protected void onProgressUpdate(Integer... progress) {
    	if(!this.isCancelled()){
	    	try{
			    int val = progress[0];
			    
			    // Zero and negative values leave the bar and label unchanged, which covers the
			    // unknown-length case.
			    if(val > 0){
				    ProgressBar pBar = (ProgressBar)_downloadProg.findViewById(R.id.docPBar);
				    pBar.setProgress(val);
				    TextView lblProg = (TextView)_downloadProg.findViewById(R.id.lblDocProg);
			        lblProg.setText(val + "%");
			    }
	    	}catch(Exception e){};
    	}
    }	
    
    protected void onPostExecute(String result) {
    	_downloadProg.dismiss();
    	_downloadProg = null;

    	if(result != null){
	        File fDoc = new File(result);
	        if(fDoc.exists()) {
	        	Uri uPath = Uri.fromFile(fDoc);
	        	
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            
	            // The check has no dot, so any path ending in these letters matches. A name with
	            // none of the four endings gets an intent with no data or type.
	            if(result.toLowerCase().endsWith("pdf")){
	            	i.setDataAndType(uPath, "application/pdf");	            		
	            }else if(result.toLowerCase().endsWith("epub")){
	            	i.setDataAndType(uPath, "application/epub+zip");	            		
	            }else if(result.toLowerCase().endsWith("3gp")){
	            	i.setDataAndType(uPath, "video/3gpp");	            		
	            }else if(result.toLowerCase().endsWith("mp4")){
	            	i.setDataAndType(uPath, "video/mp4");	            		
	            }
	        	try {
	            	_currActivity.startActivity(i);
	        	} catch (ActivityNotFoundException e) {
	                if(result.toLowerCase().endsWith("pdf")){
	                	Toast.makeText(_currActivity, "No Application Available to View PDF Documents", Toast.LENGTH_LONG).show();
	                }else if(result.toLowerCase().endsWith("epub")){
	                	Toast.makeText(_currActivity, "No Application Available to View EPUB Documents", Toast.LENGTH_LONG).show();
	                }else if(result.toLowerCase().endsWith("3gp")){
	                	Toast.makeText(_currActivity, "No Application Available to View 3GP Videos", Toast.LENGTH_LONG).show();
	                }else if(result.toLowerCase().endsWith("mp4")){
	                	Toast.makeText(_currActivity, "No Application Available to View P4 Videos", Toast.LENGTH_LONG).show();
	                }
	        	}	            
	        }
    	}else{
    		Toast.makeText(_currActivity, "Sorry, the download failed. Please try again later.", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Receives the path returned after the cancel-triggered break, or null if an exception ended
     * doInBackground.
     */
    protected void onCancelled(String result) {
		//clean up the aftermath...
    	if(result != null){
	        File fDoc = new File(result);
	        if(fDoc.exists()) {
	        	fDoc.delete();
	        }
    	}
		
    	if(_downloadProg != null){
	    	_downloadProg.dismiss();
	    	_downloadProg = null;
    	}
    }
	
    /**
     * Called from the cancel listener on the UI thread right after cancel(true). If doInBackground
     * has not yet set the local path, _filePath still holds the URL.
     */
    public void cancelMe(){
		if(_filePath.equals("") == false){
			File fDoc = new File(_filePath);
			if(fDoc.exists()){
				fDoc.delete();
			}
		}
		
    	if(_downloadProg != null){
	    	_downloadProg.dismiss();
	    	_downloadProg = null;	    		
    	}
    }
}
