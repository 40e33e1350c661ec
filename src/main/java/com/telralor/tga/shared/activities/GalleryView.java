/*
 * Shows every entry of clsShared.galleryItems as a tappable thumbnail inside the FlowLayout named
 * flowGallery. Each thumbnail is a square tile with a border drawable under the image. A tap
 * vibrates and opens GalleryImageView, passing the item's file name and description joined by "#".
 * setupGalleryPage then connects the shared header's home button to finish() and hides its search
 * and refresh controls, while onStart and onStop open and close a Flurry analytics session around
 * the visible lifetime.
 */
package com.telralor.tga.shared.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.galleryItem;
import com.telralor.tga.shared.extenders.FlowLayout;
import com.telralor.tga.shared.extenders.exActivity;

public class GalleryView extends exActivity  {
	private OnClickListener home_click = new OnClickListener() {
		public void onClick(View v) {
			clsShared.Vib.vibrate(40);
			GalleryView.this.finish();
		}
	};
	
	private OnClickListener galleryImageClicked = new OnClickListener() {
		public void onClick(View v) {
			clsShared.Vib.vibrate(40);			
			galleryItem gi = (galleryItem)v.getTag();
			// The file name and description travel as one extra joined by "#", for example "a.png"
			// and "Front" give "a.png#Front".
			String sDetails = gi.get_fileName() + "#" + gi.get_description();
			Intent which = new Intent(GalleryView.this,GalleryImageView.class);
			// The action string and the extra key are the same literal.
			which.setAction("com.telralor.gallery.iid");
			which.putExtra("com.telralor.gallery.iid", sDetails);
			GalleryView.this.startActivity(which);		 
		}		
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    try {   	
	    	setContentView(clsShared.getResourceID(this,"gallery","layout"));	    		    	
	    } catch(Exception ex) {    	
	    	Log.d("sdsad","dsfdsf");
	    }
	    
	    FlowLayout fl = (FlowLayout)findViewById(clsShared.getResourceID(this,"flowGallery","id"));
	    
	    // If galleryItems is empty, no tiles are added and the FlowLayout stays empty.
	    for(String sKey: clsShared.galleryItems.keySet()) {	    	
	    	galleryItem gi = clsShared.galleryItems.get(sKey);
	    	
	    	Bitmap bmp = gi.get_image();
	    	
	    	final int iWidth = bmp.getWidth()+4;
	    	FrameLayout root = new FrameLayout(this); 
	    	FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(iWidth,iWidth);
	    	root.setLayoutParams(lp);
	    	
	    	ImageView border = new ImageView(this);
	    	// The border and the image share these params, so both fill the whole tile.
	    	FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(iWidth,iWidth);
	    	border.setLayoutParams(flp);
	    	border.setScaleType(ScaleType.FIT_XY);
	    	border.setImageResource(clsShared.getResourceID(this, "imgborder", "drawable"));
	    	// The border is added before the image, so the FrameLayout draws it underneath and
	    	// only its 2-pixel rim shows around the thumbnail.
	    	root.addView(border);
	    	 
	    	ImageView iv = new ImageView(this);
	    	iv.setImageBitmap(bmp);
	    	iv.setLayoutParams(flp);
	    	iv.setScaleType(ScaleType.FIT_CENTER);
	    	iv.setPadding(2, 2, 2, 2);
	    	iv.setTag(gi);
	    	iv.setOnClickListener(galleryImageClicked);
	    	root.addView(iv);
	    	
	    	fl.addView(root);
	    	
	    }
			
    	// This has to run after setContentView, because it finds the header controls by id; any
    	// control not found is skipped.
    	setupGalleryPage();
    }
    
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    	finish();
    }
	
	@Override
	public void onStart()
	{	
		super.onStart();
		FlurryAgent.onStartSession(this, getString(clsShared.getResourceID(this,"flurryKey","string")));
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
    private void setupGalleryPage()
    {
    	ImageButton cmdHome = (ImageButton)findViewById(clsShared.getResourceID(this,"cmdHome","id"));
    	if(cmdHome!=null)
    		{
    			cmdHome.setTag(this);
    			cmdHome.setOnClickListener(home_click);
    		}    	
    	EditText txtSearch = (EditText)findViewById(clsShared.getResourceID(this,"txtSearch","id"));
        if(txtSearch!=null)          
          txtSearch.setVisibility(View.INVISIBLE);
        
        ImageButton cmdSearch = (ImageButton)findViewById(clsShared.getResourceID(this,"cmdSearch","id"));
        if(cmdSearch!=null)
        	cmdSearch.setVisibility(View.INVISIBLE);
        
        ImageButton cmdRefresh = (ImageButton)findViewById(clsShared.getResourceID(this,"cmdRefresh","id"));
        if(cmdRefresh!=null)
        	cmdRefresh.setVisibility(View.INVISIBLE);            
    }
    
}
