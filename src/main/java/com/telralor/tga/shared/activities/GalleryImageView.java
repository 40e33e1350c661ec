package com.telralor.tga.shared.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.extenders.exActivity;

public class GalleryImageView extends exActivity {
	
	private WebView _webView;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try	
		{
			setContentView(clsShared.getResourceID(this, "image_viewer", "layout"));
		}
		catch(Exception e)
		{
			Log.d("sdsad","dsfdsf");
		}
		_webView = (WebView) findViewById(clsShared.getResourceID(this, "webImage", "id"));
    	// Built-in zoom, overview mode and a wide viewport together let the user pinch-zoom an
    	// image that first fits the screen width.
    	_webView.getSettings().setSupportZoom(true);
    	_webView.getSettings().setBuiltInZoomControls(true);
    	_webView.getSettings().setJavaScriptEnabled(true);
    	_webView.getSettings().setLoadWithOverviewMode(true);
    	_webView.getSettings().setUseWideViewPort(true);
    	
		// Extra holds "<asset file name>#<description>"
		String strGetName = getIntent().getAction();
		Bundle bundle = getIntent().getExtras();
        String  sDetails = bundle.getString(strGetName);
        // The split limit of 2 keeps later "#" in the description: "map.png#Area #1" gives file
        // "map.png" and description "Area #1". The value must contain at least one "#".
        String strFName = sDetails.split("#", 2)[0];
        String strDesc = sDetails.split("#", 2)[1];
        String iName = "file:///android_asset/" + strFName;
        setupIVPage(strDesc);
        // width='100%' scales the image to the WebView's width, whatever its pixel size.
        String html = "<center><img src='" + iName + "' width='100%' /></center>";

        _webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
        // A fully transparent colour lets the layout's background show around the image.
        _webView.setBackgroundColor(0x00000000);        
	}
	@Override  
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(clsShared.getResourceID(this, "flurryKey", "string")));
	}
		
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Hides search and refresh in the shared top bar and shows the description in galTitle.
	 */
	private void setupIVPage(String title) {
		
		ImageButton cmdHome = (ImageButton) findViewById(clsShared.getResourceID(this, "cmdHome", "id"));
		if (cmdHome != null) {
			cmdHome.setTag(this);
			cmdHome.setOnClickListener(home_click);
		}
		
		EditText txtSearch = (EditText) findViewById(clsShared.getResourceID(this, "txtSearch", "id"));
		if (txtSearch != null)
		{
			txtSearch.setVisibility(View.GONE);
		}

		ImageButton cmdSearch = (ImageButton) findViewById(clsShared.getResourceID(this, "cmdSearch", "id"));
		if (cmdSearch != null)
		{
			cmdSearch.setVisibility(View.GONE);
		}
		
		ImageButton cmdRefresh = (ImageButton) findViewById(clsShared.getResourceID(this, "cmdRefresh", "id"));
		if (cmdRefresh != null)
		{
			cmdRefresh.setVisibility(View.GONE);
		}
		
		TextView txtTitle = (TextView) findViewById(clsShared.getResourceID(this, "galTitle", "id"));
		if (txtTitle != null)
		{
			txtTitle.setVisibility(View.VISIBLE);
			txtTitle.setText(title);
		}
	}
	
	
	private View.OnClickListener home_click = new View.OnClickListener() {
		public void onClick(View view) {
			clsShared.Vib.vibrate(40);
			GalleryImageView.this.finish();
		}
	}; 
}
