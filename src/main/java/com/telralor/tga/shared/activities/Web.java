/*
 * Shows a web page or an HTML snippet in a WebView, with a home button and a back button driven by
 * the page history. onCreate reads the content from the launching intent, configures the WebView
 * and loads it. wvClient shows a progress dialog while a page loads and dismisses it on finish or
 * error. picListener also dismisses it and enables or disables the back button each time the page
 * draws, sharing ProgDialog and CmdGoBack with the activity.
 */
package com.telralor.tga.shared.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebView.PictureListener;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;

import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.R;
import com.telralor.tga.shared.classes.clsShared;

import java.util.ArrayList;

public class Web extends Activity 
{
	private WebView _webView;
	/**
	 * Public so picListener can dismiss it through its parent reference; it is null whenever no
	 * dialog is showing, which wvClient checks so dialogs do not stack.
	 */
	public ProgressDialog ProgDialog = null;
	/**
	 * URLs of pages started but not yet finished; onPageFinished removes the first matching entry.
	 */
	private ArrayList<String> _lstOfUrls = new ArrayList<String>();
	public ImageButton CmdGoBack = null;

	public void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.web);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       
		TableLayout navBar = (TableLayout )findViewById(clsShared.getResourceID(this, "llNavBar", "id"));

		final ImageButton cmdHome = (ImageButton)navBar.findViewById(clsShared.getResourceID(this, "cmdHome", "id"));
		if(cmdHome != null){
			cmdHome.setTag(this);
			cmdHome.setOnClickListener(home_click);
		}
		
		final EditText txtSearch = (EditText)navBar.findViewById(clsShared.getResourceID(this, "txtSearch", "id"));
		if(txtSearch != null){
			txtSearch.setVisibility(View.INVISIBLE);
		}
		
		final ImageButton cmdSearch = (ImageButton)navBar.findViewById(clsShared.getResourceID(this, "cmdSearch", "id"));
		if(cmdSearch != null){
			cmdSearch.setVisibility(View.GONE);
		}
		
		
		final ImageButton cmdRefresh = (ImageButton)navBar.findViewById(clsShared.getResourceID(this, "cmdRefresh", "id"));
		if(cmdRefresh != null){
			cmdRefresh.setVisibility(View.GONE);
		}
		

		CmdGoBack = (ImageButton)navBar.findViewById(clsShared.getResourceID(this, "cmdGoBack", "id"));
		if(CmdGoBack != null){
			CmdGoBack.setVisibility(View.VISIBLE);
			CmdGoBack.setOnClickListener(cmdGoBack_click);
		}
		
		
		
		String strGetName, url;
		boolean desktopVersion = false;
		boolean html = false;
		
		//get the url
		strGetName = this.getIntent().getAction();

		Bundle bundle2 = this.getIntent().getExtras();
		// The intent action is the key of the string extra holding the URL or HTML. A trailing
		// "#desktop" selects the desktop user agent, and every occurrence of it is then removed,
		// so "page#desktop" loads "page".
		url = bundle2.getString(strGetName);
		if(url.endsWith("#desktop")){
			desktopVersion = true;
			url = url.replace("#desktop", "");
			
		}
		
		// An action name ending in ".html" means the extra holds HTML markup rather than a URL.
		if(strGetName.endsWith(".html"))
		{
			html = true;
		}

		_webView=(WebView) findViewById(clsShared.getResourceID(this, "webMain", "id"));
		
		//setup javascript
		_webView.getSettings().setJavaScriptEnabled(true);

		if(desktopVersion){
			_webView.getSettings()
			.setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
		}else{
			_webView.getSettings()
			.setUserAgentString("Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) "
					+"AppleWebKit/420+ (KHTML, like Gecko) "
					+"Version/3.0 Mobile/1A543a Safari/419.3");
		}

		_webView.getSettings().setDomStorageEnabled(true);
		_webView.getSettings().setBuiltInZoomControls(true);
		_webView.getSettings().setSupportZoom(true);
		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.getSettings().setUseWideViewPort(true);
		
		//Show go back button only if there is a page to go back to
		_webView.setPictureListener(new picListener(this));

		_webView.setWebViewClient(wvClient);

		// load a url, or the given html directly
		if(!html)
		{
			_webView.loadUrl(url);
		}else
		{
			// The HTML is drawn at 145 percent scale, and relative links in the markup resolve
			// against the twitter.com base URL.
			_webView.setInitialScale(145);
			_webView.loadDataWithBaseURL("https://twitter.com", url, "text/html", "utf-8", null);
		}
	}
                                     
	
	OnClickListener home_click
	= new OnClickListener() {
		public void onClick(View v) {
			clsShared.Vib.vibrate(40);
			finish();
		}
	};
	
    OnClickListener cmdGoBack_click
	= new OnClickListener() {
		public void onClick(View v) {
			clsShared.Vib.vibrate(40);
			
			// With no history left, the button is disabled and given the goback_dis background
			// instead of navigating.
			if(_webView.canGoBack()){
				_webView.goBack();
			}else{
				CmdGoBack.setEnabled(false);
				CmdGoBack.setBackgroundResource(clsShared.getResourceID(Web.this, "goback_dis", "drawable"));
			}
		}
	};
        
	class picListener implements PictureListener
	{
		private Web _parent;
		
		public picListener(Web parent)
		{
			_parent = parent;
		}
		
		/**
		 * Runs whenever the WebView draws new content. It hides any progress dialog still showing
		 * and keeps the back button's enabled state and image in step with canGoBack.
		 */
		public void onNewPicture(WebView view, Picture picture) 
		{
			if(_parent.ProgDialog != null)
			{
				_parent.ProgDialog.dismiss();
				_parent.ProgDialog = null;
			}
			
			
			
        	if(view.canGoBack()){
        		_parent.CmdGoBack.setEnabled(true);
        		_parent.CmdGoBack.setImageResource(clsShared.getResourceID(_parent, "goback", "drawable"));
        	}else{
        		_parent.CmdGoBack.setEnabled(false);
        		_parent.CmdGoBack.setImageResource(clsShared.getResourceID(_parent, "goback_dis", "drawable"));
        	}
		}
	}
	
    WebViewClient wvClient = new WebViewClient()
    {
      @Override public void onPageStarted(WebView view, String url, Bitmap favIcon) 
      {
    	  // A page that starts while a dialog is already up reuses that dialog instead of opening
    	  // another.
    	  if(ProgDialog == null)
    	  {
    		  ProgDialog = ProgressDialog.show(Web.this, "", "One moment please...", true);
    	  }
    	  _lstOfUrls.add(url);
      }

      @Override public void onPageFinished(WebView view, String url) 
      {
    	  if(ProgDialog != null)
          {
        	  ProgDialog.dismiss();
        	  ProgDialog = null;
          }
    	 
    	  _lstOfUrls.remove(url);
          
      }
      
      // Load errors only close the dialog, so it does not stay on screen.
      @Override public void onReceivedError(WebView view, int errorCode,
              String description, String failingUrl)
      {
    	  if(ProgDialog != null)
          {
        	  ProgDialog.dismiss();
        	  ProgDialog = null;
          }
      }
      
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
      {
    	  if(ProgDialog != null)
          {
        	  ProgDialog.dismiss();
        	  ProgDialog = null;
          }
      }
      
    };
               
        
        /**
         * Flurry session opened here and closed in onStop, using the key from the string
         * resources.
         */
        @Override public void onStart()
        {
                super.onStart();

                //start flurry
                FlurryAgent.onStartSession(this, getString(clsShared.getResourceID(this, "flurryKey", "string")));

               
        }
                                        
        @Override public void onStop()
        {
                super.onStop();

                //kill flurry
                FlurryAgent.onEndSession(this);
               
        }
}
