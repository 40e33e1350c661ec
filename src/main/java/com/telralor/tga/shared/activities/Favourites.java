/*
 * Builds a portrait favourites screen from the items that clsShared.TGA_DBase.getFavouriteItems
 * returns for one town, grouped under section headers, and lets the user open or delete them.
 * onCreate reads the town ID and then calls setupFavouritesPage, which wires the top-bar buttons
 * and calls refreshList to build every row and record it in _arrOfItems. In normal mode a row tap
 * goes to item_click, which highlights that row, restores the previously tapped one and opens the
 * item's details. setupEdit swaps each row's indicator for a delete icon, and finish_click
 * reverses that. A delete saves the favourites, then closes the screen when none remain or
 * otherwise rebuilds the list in edit mode.
 */
package com.telralor.tga.shared.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.classes.clsFavItem;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsTownItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Favourites extends Activity {
	
	/**
	 * Shown in normal mode and hidden while editing; setupEdit and finish_click swap its
	 * visibility with _cmdFinish.
	 */
	private ImageButton _cmdEdit;
	private ImageButton _cmdFinish;
	/**
	 * Rows built by the last refreshList, in display order. Section header TextViews are not
	 * included, so setupEdit and finish_click loop over item rows only.
	 */
	private ArrayList<LinearLayout> _arrOfItems= new ArrayList<LinearLayout>();
	/**
	 * Row highlighted by the last tap, kept so its plain background can be restored on the next
	 * tap; null until the first tap.
	 */
	private LinearLayout _lastItem;
	private LinearLayout _favsLayout;
	/**
	 * Stays -1 when the intent has no action; it is passed to getFavouriteItems either way.
	 */
	private int townID=-1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try	
		{
			setContentView(clsShared.getResourceID(this, "favourites", "layout"));
		}
		catch(Exception e)
		{
			Log.d("sdsad","dsfdsf");
		}
		// The intent action doubles as the key of the int extra that holds the town ID.
		String strGetName = getIntent().getAction();
		if (strGetName != null) {
			Bundle bundle = getIntent().getExtras();
			townID = bundle.getInt(strGetName);		
		}
		// Must be found before setupFavouritesPage runs, because refreshList clears and fills this
		// container.
		_favsLayout= (LinearLayout) findViewById(clsShared.getResourceID(this, "llMain", "id"));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setupFavouritesPage();		
	}
	@Override  
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Opens the Flurry session that onEndSession closes in onStop.
		FlurryAgent.onStartSession(this, getString(clsShared.getResourceID(this, "flurryKey", "string")));
	}
		
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	// Web links open in the in-app browser; "###"-prefixed data is unwrapped before launching
	@Override
	public void startActivity(Intent intent) {
		try	{
			// If anything here throws, for example getAction() returning null, the exception is
			// swallowed and the intent is launched unchanged below.
			if (intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null) {
				String strData = intent.getDataString();
				if (strData.startsWith("http") || strData.startsWith("https") || strData.startsWith("www")) {
					clsShared.showWebPage(this, strData,"Favorites");
					return;
				}
				else if (strData.startsWith("###")) {
					// replace strips every "###", not only the prefix, so "###tel:123" becomes
					// "tel:123".
					Uri u = Uri.parse(strData.replace("###",""));
					intent.setData(u);
				}	
			}
		}
		catch (Exception ex) {
		}
		// Reached for non-web intents and after unwrapping; web links return before this line.
		super.startActivity(intent);
	}	
		
	private void setupFavouritesPage(){
		
		ImageButton cmdHome = (ImageButton) findViewById(clsShared.getResourceID(this, "cmdHome", "id"));
		if (cmdHome != null)
		{
			cmdHome.setTag(this);
			cmdHome.setOnClickListener(home_click);
		}
		EditText txtSearch = (EditText) findViewById(clsShared.getResourceID(this, "txtSearch", "id"));
		if (txtSearch != null)
		{
			txtSearch.setVisibility(View.INVISIBLE);
		}
		ImageButton cmdSearch = (ImageButton) findViewById(clsShared.getResourceID(this, "cmdSearch", "id"));
		if (cmdSearch != null)
		{
			cmdSearch.setVisibility(View.GONE);
		}
		_cmdEdit = (ImageButton) findViewById(clsShared.getResourceID(this, "cmdEdit", "id"));
		if (_cmdEdit != null)
		{
			_cmdEdit.setVisibility(View.VISIBLE);
			_cmdEdit.setOnClickListener(edit_click);
		}
		_cmdFinish= (ImageButton) findViewById(clsShared.getResourceID(this, "cmdFinish", "id"));
		// Used without a null check, so the layout must contain cmdFinish.
		_cmdFinish.setOnClickListener(finish_click);
		// The first build is always in normal mode.
		refreshList(false);
	}
	
	
	private void refreshList(boolean inEdit){
		
		// Both are cleared together so _arrOfItems holds only rows that are on screen; stale rows
		// would otherwise receive the edit and finish listeners again.
		_arrOfItems.clear();
		_favsLayout.removeAllViews();
        // Keys are section titles in insertion order, since the map is a LinkedHashMap; each key
        // maps to that section's items.
        LinkedHashMap<String, ArrayList<clsTownItem>> favs = clsShared.TGA_DBase.getFavouriteItems(townID);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        for (String xKey : favs.keySet()) {
			TextView tv= new TextView(this);
			tv.setLayoutParams(lp);
			tv.setBackgroundResource(clsShared.getResourceID(this,"section","drawable"));
			tv.setText(xKey);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
			tv.setTextColor(Color.WHITE);
			tv.setTypeface(null, android.graphics.Typeface.BOLD);
			tv.setGravity(Gravity.CENTER);
			_favsLayout.addView(tv);
			
			ArrayList<clsTownItem> tgis = favs.get(xKey);
			for (int i=0;i<tgis.size();i++)	{
				clsTownItem tgi = tgis.get(i);
				LinearLayout favItem = (LinearLayout)inflater.inflate(clsShared.getResourceID(this,"fav_item","layout"),null);
				simpleFavItem sfi = new simpleFavItem();
				// The default is kept only for a one-item section, and that row keeps the inflated
				// layout's own background.
				sfi.set_imageID("topandbottomrow");
				sfi.set_tgi(tgi);
				favItem.setOnClickListener(item_click);
				// Position picks the background. With 3 items: i=0 gets toprow, i=1 middlerow, i=2
				// bottomrow. With 2 items the rows get toprow and bottomrow. The name is stored in
				// sfi so item_click can restore it.
				if (tgis.size()!=1) {
					if (i==0) {
						sfi.set_imageID("toprow");
						favItem.setBackgroundResource(clsShared.getResourceID(this,"toprow","drawable"));
					}
					else if (i==tgis.size()-1) {
						sfi.set_imageID("bottomrow");
						favItem.setBackgroundResource(clsShared.getResourceID(this,"bottomrow","drawable"));
					}
					else {
						sfi.set_imageID("middlerow");
						favItem.setBackgroundResource(clsShared.getResourceID(this,"middlerow","drawable"));
					}
				}
				ImageView imgView = (ImageView) favItem.findViewById(clsShared.getResourceID(this, "imgItemImage", "id"));
				// A bundled drawable with the item's image name is tried first. If getResourceID
				// returns 0, clsShared.dataPath + name + ".jpg" is loaded when that file exists;
				// otherwise the image view is left as inflated.
				if (!tgi.get_imageName().equals("")) {
					int rID = clsShared.getResourceID(this,tgi.get_imageName(),"drawable");
					if (rID == 0) {
						String filePath = clsShared.dataPath + tgi.get_imageName() + ".jpg";
						File f = new File(filePath);
						if (f.exists())	{
							Bitmap bitmap = BitmapFactory.decodeFile(filePath);
							imgView.setImageBitmap(bitmap);
							imgView.setTag(bitmap);
						}
					}
					else {
						imgView.setImageResource(rID);
						imgView.setTag(rID);							
					}
				}		
				TextView txtName = (TextView) favItem.findViewById(clsShared.getResourceID(this, "txtName", "id"));
				txtName.setText(tgi.get_name());	
				
				TextView txtPhone = (TextView) favItem.findViewById(clsShared.getResourceID(this, "txtPhone", "id"));
				// An empty phone string shows a placeholder instead of a blank line.
				if (tgi.get_phone().equals("")) {
					txtPhone.setText("(none supplied)");
				}
				else {
					txtPhone.setText(tgi.get_phone());
				}
				// item_click and setupEdit both read this tag back as a simpleFavItem.
				favItem.setTag(sfi);
				_favsLayout.addView(favItem);
				_arrOfItems.add(favItem);
			}
		}
		// Runs only after every row exists, so edit mode covers all of them. A delete calls
		// refreshList(true) so the rebuilt list stays in edit mode.
		if (inEdit) {
			setupEdit();
		}
	}
		
	private View.OnClickListener home_click = new View.OnClickListener() {
		public void onClick(View view) {
			clsShared.Vib.vibrate(40);
			Favourites.this.finish();
		}
	};
	
	private View.OnClickListener edit_click = new View.OnClickListener() {
		public void onClick(View view) {
			// setupEdit vibrates itself, so this handler does not.
			setupEdit();
		}
	};
	
	private View.OnClickListener finish_click = new View.OnClickListener() {
		public void onClick(View view) {
			clsShared.Vib.vibrate(40);
			_cmdEdit.setVisibility(View.VISIBLE);
			_cmdFinish.setVisibility(View.GONE);
			// Each row gets its tap listener back, and its delete icon is hidden and loses its
			// listener.
			for (LinearLayout ll: _arrOfItems) {
				ll.setOnClickListener(item_click);
				ImageView imgInd = (ImageView) ll.findViewById(clsShared.getResourceID( Favourites.this,"imgIndicator","id"));
				ImageView imgDel = (ImageView) ll.findViewById(clsShared.getResourceID( Favourites.this,"imgDelete","id"));
				imgDel.setOnClickListener(null);			
				imgInd.setVisibility(View.VISIBLE);
				imgDel.setVisibility(View.GONE);
			}			
		}
	};
	
	private View.OnClickListener item_click = new View.OnClickListener() {
		public void onClick(View view) {
			clsShared.Vib.vibrate(40);
			// Restores the earlier row's background from its stored imageID. If the same row is
			// tapped again, it is restored here and re-selected just below.
			if (_lastItem!=null) {
				simpleFavItem sfi =((simpleFavItem)_lastItem.getTag());
				if (sfi.get_imageID().equals("toprow"))	{
					_lastItem.setBackgroundResource(clsShared.getResourceID(Favourites.this,"toprow","drawable"));
				}
				else if (sfi.get_imageID().equals("middlerow"))	{
					_lastItem.setBackgroundResource(clsShared.getResourceID(Favourites.this,"middlerow","drawable"));
				}
				else if (sfi.get_imageID().equals("bottomrow"))	{
					_lastItem.setBackgroundResource(clsShared.getResourceID(Favourites.this,"bottomrow","drawable"));
				}	
				else if (sfi.get_imageID().equals("topandbottomrow"))	{
					_lastItem.setBackgroundResource(clsShared.getResourceID(Favourites.this,"topandbottomrow","drawable"));
				}					
			}
            // The selected drawable is the stored name plus "selected", e.g. "middlerow" becomes
            // "middlerowselected".
            simpleFavItem sfi =((simpleFavItem)view.getTag());
			if (sfi.get_imageID().equals("toprow"))	{
				view.setBackgroundResource(clsShared.getResourceID(Favourites.this,"toprowselected","drawable"));
			}
			else if (sfi.get_imageID().equals("middlerow"))	{
				view.setBackgroundResource(clsShared.getResourceID(Favourites.this,"middlerowselected","drawable"));
			}
			else if (sfi.get_imageID().equals("bottomrow"))	{
				view.setBackgroundResource(clsShared.getResourceID(Favourites.this,"bottomrowselected","drawable"));
			}
			else if (sfi.get_imageID().equals("topandbottomrow"))	{
				view.setBackgroundResource(clsShared.getResourceID(Favourites.this,"topandbottomrowselected","drawable"));
			}
			_lastItem=(LinearLayout)view;
            // Items flagged get_isInfo open a text dialog; all others open the info box.
            if (!sfi.get_tgi().get_isInfo()) {
                clsShared.showInfoBox(Favourites.this,sfi.get_tgi(), false);
            }
            else
                clsShared.showTextDialog(Favourites.this,sfi.get_tgi(), false);
		}
	};
	
		
	private void setupEdit() {	
		clsShared.Vib.vibrate(40);
		_cmdEdit.setVisibility(View.GONE);
		_cmdFinish.setVisibility(View.VISIBLE);
		
		for (LinearLayout ll: _arrOfItems) {
			// Rows stop opening details while editing, so a tap can only reach the delete icon.
			ll.setOnClickListener(null);
			simpleFavItem sfi = ((simpleFavItem)ll.getTag());			
			ImageView imgInd = (ImageView) ll.findViewById(clsShared.getResourceID(this, "imgIndicator", "id"));
			ImageView imgDel = (ImageView) ll.findViewById(clsShared.getResourceID(this, "imgDelete", "id"));
			imgInd.setVisibility(View.GONE);
			imgDel.setVisibility(View.VISIBLE);	
			// The listener reads the favourite from the icon's tag at click time, so setting the
			// tag after this call still works.
			imgDel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view)
				{
					clsFavItem favItem = (clsFavItem)view.getTag();
					clsShared.removeFavItem(favItem);
					clsShared.saveFavourites(Favourites.this);
					// When no favourites remain after the removal, the screen closes instead of
					// showing an empty list. Otherwise the list is rebuilt in edit mode, and
					// setupEdit vibrates again.
					if (clsShared.myFavourites.size()==0) {
						Favourites.this.finish();
					}
					else
						refreshList(true);
				}
			});
			imgDel.setTag(sfi.get_tgi().getFavItem());
		}		
	}	

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * Row tag pairing the item with the name of its unselected background drawable, so item_click
	 * can switch between that drawable and its "selected" variant.
	 */
	private class simpleFavItem {

		clsTownItem _tgi;
		public clsTownItem get_tgi() {
			return _tgi;
		}
		public void set_tgi(clsTownItem _tgi) {
			this._tgi = _tgi;
		}

		String _imageID="";
		public String get_imageID() {
			return _imageID;
		}
		public void set_imageID(String _imageID) {
			this._imageID = _imageID;
		}
		
	}
}
