/*
 * Lists food businesses from the shared database, either as expandable category groups or, when
 * the shared nearest-me flag is set, as a flat list sorted by distance with a category filter.
 * onCreate reads an optional town ID and calls refreshView, which clears the list and schedules a
 * one-off timer task that runs renderFoods off the UI thread. Rows are built on that thread and
 * added to _llMain on the UI thread through foodHandler messages or runOnUiThread; a final message
 * closes the progress dialog. The rendered list is kept in SearchList, which doSearch walks with a
 * wrap-around index. The menu key opens a bottom dialog whose social actions are gated on network,
 * location providers and sign-in state.
 */
package com.telralor.tga.shared.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.R;
import com.telralor.tga.shared.classes.clsDBase;
import com.telralor.tga.shared.classes.clsFacebookLoc;
import com.telralor.tga.shared.classes.clsGeoStuff;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsSimpleCategory;
import com.telralor.tga.shared.classes.clsTownItem;
import com.telralor.tga.shared.classes.clsTwitterLoc;
import com.telralor.tga.shared.extenders.exActivity;
import com.telralor.tga.shared.extenders.exScrollView;
import com.telralor.tga.shared.extenders.exTableLayout;
import com.telralor.tga.shared.extenders.exTableLayout.enumType;
import com.telralor.tga.shared.misc.AlertDialogManager;
import com.telralor.tga.shared.misc.ConnectionDetector;
import com.telralor.tga.shared.misc.TwitterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Food extends exActivity {
	
		
	/**
	 * Timer for the current load; each refreshView makes a new one, and cancelling the old one
	 * drops its pending task but does not stop a renderFoods call already running.
	 */
	private Timer tmrFood;
	private int _lastHeight = 0;
	/**
	 * Lowercased text of the previous search; doSearch compares against it to decide whether to
	 * continue from the last hit or start again at 0.
	 */
	private String _lastSearch = "";
	/**
	 * Index in SearchList of the last match; the next search with the same text starts one past
	 * it.
	 */
	private int _lastIndex = 0;
	private LinearLayout _llMain;
	
	private ProgressDialog _progDialog;

	/**
	 * Stays -1 unless the intent carries an action; any value above 0 limits rows and category
	 * counts to businesses whose appID matches.
	 */
	private int townID = -1;
	
	private int topImage;
	FilterMenu FilterMenu;
	/**
	 * Category names of the rows shown in nearest-me mode, rebuilt by each renderFoods.
	 */
	private ArrayList<String> catNames;
	/**
	 * Categories ticked in the filter popup; null or empty means no category filtering in
	 * nearest-me mode.
	 */
	private ArrayList<String> filterCats;
	/**
	 * Filled from catNames only the first time the filter popup opens, so the choices stay those
	 * of that first render even after a filter narrows catNames.
	 */
	private ArrayList<String> dynamicnames;
	
	/**
	 * Business list from the last renderFoods, in the order it was sorted there; doSearch indexes
	 * into it.
	 */
	private ArrayList<clsTownItem> SearchList;
	/**
	 * Item count of the category currently being rendered, written by both getCatSize overloads;
	 * renderFoods uses it to spot the last item of a category and resets it to 0 there.
	 */
	int catSize = 0;
	
	private ConnectionDetector cd;
	/**
	 * Created on the first menu key press and reused afterwards.
	 */
	MenuDialog customMenuDialog;
	private SharedPreferences prefs;
	AlertDialogManager alert = new AlertDialogManager();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(clsShared.getResourceID(this, "food", "layout"));
		}
		catch (Exception ex)
		{
			Log.d("sdsad","dsfdsf");
		}
		
		// The intent action string doubles as the key of the int extra that holds the town ID.
		String strGetName = getIntent().getAction();
		if (strGetName != null)
		{
			Bundle b = this.getIntent().getExtras();
			this.townID = b.getInt(strGetName);
		}
		
		
		// force orientation to 'portrait'
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        // Keeps the keyboard closed on entry even though the search field is on screen.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        
        _llMain = (LinearLayout)this.findViewById(clsShared.getResourceID(this, "llFoodList", "id"));
		
		setupHomeAndSearch(true, false, false);
		
		// setup the layers...
		setupLayers();
				
		TableLayout searchBar = (TableLayout)findViewById(clsShared.getResourceID(this, "llNavBar", "id"));
		topImage = R.drawable.v_food_title;
		searchBar.setBackgroundResource(topImage);
		// Starts the first background load.
		refreshView();
		return;
		
	}
	
	
	private void resizeThing(int height)
	{
		
		super.resizeRegions(height);
		return;
	}
	
	@Override
	public void onBackPressed() { 
		super.onBackPressed();
		this.finish();
	}
	
	/**
	 * Each start opens an analytics session keyed by the flurryKey string resource, and onStop
	 * ends it, so sessions pair with the activity being visible.
	 */
	@Override
    public void onStart() {
      super.onStart();
      // Flurry Analytics..
      FlurryAgent.onStartSession(this, this.getString(clsShared.getResourceID(this, "flurryKey", "string")));
    }
	
	@Override
	public void onStop() {
	   super.onStop();
	   // Flurry Analytics..
	   FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Every startActivity from this activity passes through here. A VIEW intent whose data begins
	 * with http or www opens the in-app web page titled "Food & Leisure" instead of launching;
	 * data beginning with "###" has the marker removed and is re-parsed before a normal launch.
	 */
	@Override
	public void startActivity(Intent intent)
	{
		try
		{
			if (intent.getAction().equals(Intent.ACTION_VIEW) && (intent.getData() != null))
			{
				String strData = intent.getDataString();
				if (strData.startsWith("http") || strData.startsWith("https") || strData.startsWith("www"))
				{
					clsShared.showWebPage(this, strData, "Food & Leisure");
					return;
				}
				else if (strData.startsWith("###"))
				{
					// For "###" followed by a URI, every "###" is stripped and the remainder
					// becomes the intent data.
					strData = strData.replace("###", "");
					Uri u = Uri.parse(strData);
					intent.setData(u);
				}
			}
		}
		catch (Exception ex)
		{
		}
		// Reached for all other intents, including ones with a null action, whose
		// NullPointerException is swallowed above.
		super.startActivity(intent);
		
	}
	
	/**
	 * Handles only the menu key, and only when the menu_enabled string resource is empty;
	 * otherwise the event is left unconsumed and false is returned. Other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		boolean retVal = false;
		String menu_enabled = this.getString(clsShared.getResourceID(this, "menu_enabled", "string"));
		if (keyCode == KeyEvent.KEYCODE_MENU) 
		{
			if (customMenuDialog == null)
			{
				customMenuDialog = new MenuDialog(this);
			}
			// Window attributes are set before show so the menu appears docked at the bottom with
			// its natural height.
			WindowManager.LayoutParams wmlp = customMenuDialog.getWindow().getAttributes();
			wmlp.gravity = Gravity.BOTTOM;
			wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;  //  WRAP_CONTENT or MATCH_PARENT
			if (menu_enabled.equals(""))
			{	
				customMenuDialog.show();
				// Disable/grey-out menu items not applicable to this page
				Button options = (Button)customMenuDialog.findViewById(R.id.Options);
				// The dialog's buttons are looked up after show(), once its content view is in
				// place, and their state is reset on every press.
				options.setOnClickListener(menu_showOptions);
				options.setEnabled(false);
				Drawable drawableTop = getResources().getDrawable(R.drawable.mnu_options_dis); 
				options.setCompoundDrawablesWithIntrinsicBounds(null,drawableTop,null,null);
				Button help = (Button)customMenuDialog.findViewById(R.id.Help);
				help.setOnClickListener(menu_showHelp);
				
				
				//Social Connect Menu..
				ImageButton connect = (ImageButton) customMenuDialog.findViewById(R.id.Connect);
				connect.setOnClickListener(menu_showConnect);
				// Tweet Menu..
				ImageButton tweetloc = (ImageButton) customMenuDialog.findViewById(R.id.TweetLocation);
				tweetloc.setOnClickListener(menu_showTweetLoc);
				// Tweeting is enabled only while the saved preferences show a Twitter sign-in.
				if (TwitterUtils.isSignedIn(this.prefs))
				{
					tweetloc.setImageResource(R.drawable.social_item7);
					tweetloc.setEnabled(true);
				}
				else
				{
					tweetloc.setImageResource(R.drawable.social_item7_dis);
					tweetloc.setEnabled(false);	
				}
				// FB Post Stuff..
				final ImageButton fbpost = (ImageButton) customMenuDialog.findViewById(R.id.Post);
				// The plain Facebook post button is always shown disabled on this page.
				fbpost.setEnabled(false);
				fbpost.setImageResource(R.drawable.social_item2_dis);
				
				final ImageButton fbpostloc = (ImageButton) customMenuDialog.findViewById(R.id.PostLocation);
				fbpostloc.setOnClickListener(menu_showPostLoc);
				Session session = Session.getActiveSession();
				// Posting the location needs an active, opened Facebook session.
				if (session != null && (session.isOpened()))
				{
					fbpostloc.setImageResource(R.drawable.social_item4);
					fbpostloc.setEnabled(true);
				}
				else
				{
					fbpostloc.setEnabled(false);
					fbpostloc.setImageResource(R.drawable.social_item4_dis);
				}
				retVal = true;	
			}
			
		}
		else
		{
			retVal = super.onKeyUp(keyCode, event);	
		}
		return retVal;
	}
	private View.OnClickListener menu_showOptions = new View.OnClickListener() {
		public void onClick(View v) {	                
			Intent prefIntent = new Intent(Food.this, Preferences.class);
            startActivity(prefIntent);
		}
	};
	private View.OnClickListener menu_showHelp = new View.OnClickListener() {
		public void onClick(View v) {	                
			Intent helpIntent = new Intent(getBaseContext(),Help.class);
			// Tells Help which page's content to show.
			helpIntent.putExtra(clsShared.PackageName + ".currentPage","food");
	    	startActivity(helpIntent);
		}
	};
	private View.OnClickListener menu_showConnect = new View.OnClickListener() {
		public void onClick(View v) {	                
			// first make sure that we have an active Internet connection..
			cd = new ConnectionDetector(getApplicationContext());
			if (!cd.isConnectingToInternet())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Food.this);
		    	builder.setTitle("Requires Network Connection");
		    	builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialogInterface, int i) {
		    			// Launch Wireless Settings menu..
		    			Intent intent=new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		    			startActivity(intent);
		    			
		    		}});
		    	Dialog alertDialog = builder.create();
		    	// Touching outside does not dismiss this prompt; the back key still can.
		    	alertDialog.setCanceledOnTouchOutside(false); 
		    	alertDialog.show();
			} 
			else
			{
				Intent connectIntent = new Intent(Food.this, Social.class);
			    startActivity(connectIntent);
			    customMenuDialog.dismiss();	
			}
			
		}
	};
	private View.OnClickListener menu_showTweetLoc = new View.OnClickListener() {
		public void onClick(View v) 
		{	                
			// first make sure that we have an active Internet connection..
			cd = new ConnectionDetector(getApplicationContext());
			if (!cd.isConnectingToInternet())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Food.this);
		    	builder.setTitle("Requires Network Connection");
		    	builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialogInterface, int i) {
		    			// Launch Wireless Settings menu..
		    			Intent intent=new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		    			startActivity(intent);
		    			
		    		}});
		    	Dialog alertDialog = builder.create();
		    	alertDialog.setCanceledOnTouchOutside(false); 
		    	alertDialog.show();
			} 
			else
			{
				LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// Both GPS and network providers must be enabled, otherwise the user is sent to
				// the location settings request instead.
				if (locMan.isProviderEnabled(LocationManager.GPS_PROVIDER) && locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				{
					// The menu is dismissed only after a tweet was actually sent.
					if (TwitterUtils.isSignedIn(prefs))
					{
						clsTwitterLoc.tweet(Food.this, prefs);
						customMenuDialog.dismiss();	
					}
				}
				else
				{
					// open the location services..
					clsGeoStuff.requestLocationService(Food.this);
				}
			}
		}
	};
	private View.OnClickListener menu_showPostLoc = new View.OnClickListener() {
	 	public void onClick (View v)
	 	{
	 		// first make sure that we have an active Internet connection..
			cd = new ConnectionDetector(getApplicationContext());
			if (!cd.isConnectingToInternet())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Food.this);
		    	builder.setTitle("Requires Network Connection");
		    	builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialogInterface, int i) {
		    			// Launch Wireless Settings menu..
		    			Intent intent=new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		    			startActivity(intent);
		    			
		    		}});
		    	Dialog alertDialog = builder.create();
		    	alertDialog.setCanceledOnTouchOutside(false); 
		    	alertDialog.show();
			} 
			else
			{
				LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locMan.isProviderEnabled(LocationManager.GPS_PROVIDER) && locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				{
					Session session = Session.getActiveSession();
					if (session != null && (session.isOpened()))
					{
					
						// Replaces the shared database object with a new one and reloads all items
						// before fetching the "location" item to publish.
						clsShared.TGA_DBase = new clsDBase(Food.this);
						clsShared.TGA_DBase.openDatabase(null);
						clsShared.TGA_DBase.getAllItems();
						clsTownItem tgi = clsShared.TGA_DBase.getTGItem("location");
						clsFacebookLoc.publishStory(tgi,Food.this);
					}
				}
				else
				{
					// open the location services..
					clsGeoStuff.requestLocationService(Food.this);
				}
			}
	 	}
	 };

	private void refreshView()
	{
		// The progress dialog stays up until message 99 from the load task.
		this._progDialog = ProgressDialog.show(this, "", "One moment please...", true);
		// Clears old rows first, since the load only appends.
		Food.this._llMain.removeAllViews();
		
		// one load at a time: the timer of the last one is let go
		if (tmrFood != null)
			tmrFood.cancel();
		tmrFood = new Timer();
		// A 1 ms delay just moves the load onto the timer's own thread.
		tmrFood.schedule(new tmrLoadFoods(), 1);
	}
	/**
	 * One-off task that builds the list on the timer thread, then queues the close of the progress
	 * dialog.
	 */
	class tmrLoadFoods extends TimerTask {

		public void run() {
			renderFoods();
			// Message 2 has no case in the handler and is ignored; 99 is queued after every row
			// message and row Runnable, so the dialog closes once all rows are added.
			foodHandler.sendEmptyMessage(2);
			foodHandler.sendEmptyMessage(99);
			
		}
	};
	/**
	 * Created as a field of the activity, so it handles messages on the main thread: what 1
	 * appends the exTableLayout in obj to the list, and what 99 closes the progress dialog.
	 */
	Handler foodHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
		       case 1:
		       {
		    	   exTableLayout catTable = (exTableLayout)msg.obj;
		    	   Food.this._llMain.addView(catTable);
		    	   break;
		       }
		       case 99:
		       {
		    	   Food.this._progDialog.dismiss();
	 	           Food.this._progDialog = null;
	 	           break;
		       }
		       
			}
		}
	};
	/**
	 * Search moves through SearchList one hit at a time, wrapping back to the start. Blank input
	 * only shows a toast. Otherwise the start index is one past the last hit, reset to 0 when it
	 * runs past the end or the text changed.
	 */
	@Override
	public void doSearch(View v) {

		TextView txtSearch = (TextView) findViewById(clsShared.getResourceID(this, "txtSearch", "id"));
		String toSearch = txtSearch.getText().toString().toLowerCase();
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

		if (toSearch.trim().equals(""))
		{
			Toast msg = Toast.makeText(Food.this, "Please enter some text into the 'Search' field.", Toast.LENGTH_LONG);
			msg.show();
		}
		else
		{
			boolean found = false;
			// Example with 10 items: a previous hit at 4 with the same text starts at 5; a
			// previous hit at 9 gives 10, which is past the end, so the search starts at 0.
			this._lastIndex++;
			if (this._lastIndex > this.SearchList.size() - 1)
			{
				this._lastIndex = 0;
			}
			else if (!toSearch.toLowerCase().equals(this._lastSearch.toLowerCase()))
			{
				this._lastIndex = 0;
			}
			
			this._lastSearch = toSearch;
			
			exScrollView sv = (exScrollView)this.findViewById(clsShared.getResourceID(this, "scrlMain", "id"));
			int retVal = clsShared.findInList(this.SearchList, this._lastIndex, toSearch, sv, false);
			if (retVal != -1) // found!
			{
				found = true;
				this._lastIndex = retVal;
			}
			else
			{
				// No hit from the start index, so the whole list is tried again from 0 before
				// giving up.
				this._lastIndex = 0;
				retVal = clsShared.findInList(this.SearchList, 0, toSearch, sv, false);
				if (retVal != -1) // found!
				{
					found = true;
					this._lastIndex = retVal;
				}
			}
			
			if (!found)
			{
				Toast msg = Toast.makeText(Food.this, "Sorry, no items found containing the text you specified.", Toast.LENGTH_LONG);
				msg.show();
			}	
		}
	
	}
	
	/**
	 * Click on a category header: ignores other views, vibrates for 40 ms when sounds are on,
	 * marks the header selected and flips its expanded state.
	 */
	private View.OnClickListener exCol_Click = new View.OnClickListener() {
		public void onClick(View v) {	
			if (!(v instanceof exTableLayout))
			{
				return;
			}
			
			if (clsShared.Sounds)
			{
				clsShared.Vib.vibrate(40);
			}
			
			exTableLayout item = (exTableLayout)v;
			
			item.set_isSelectedLoc(true);
			item.set_isSelected(true);
			
			if (item.get_isExpanded())
			{
				item.set_isExpanded(false);
			}
			else
			{
				item.set_isExpanded(true);
			}
	
		}
	};
	
	/**
	 * Click on a business row or info button: the business comes from the row itself or from the
	 * button's tag. Items without an info pane get the info box; items with one get the text
	 * dialog.
	 */
	private View.OnClickListener info_ClickLoc = new View.OnClickListener() {
		public void onClick(View v) 
		{
			clsTownItem business;
				
			if (clsShared.Sounds)
			{
				clsShared.Vib.vibrate(40);
			}
			if (v instanceof exTableLayout)
			{
				exTableLayout tbl = (exTableLayout)v;
				tbl.set_isSelectedLoc(true);
				business = tbl.get_business();
			}
			else
			{
				Button cmdInfo = (Button)v;
				business = (clsTownItem)cmdInfo.getTag();
			}
			// does this location have an Info pane?
			if (!business.get_isInfo())
			{
				clsShared.showInfoBox(Food.this, business, false);	
			}
			else
			{	
				clsShared.showTextDialog(Food.this, business, false);
			}
		}
	};
	private View.OnClickListener cmdFilterClick = new View.OnClickListener() {
		public void onClick(View v) 
		{
			openPopupMenu(v);
		}
	};
	private View.OnClickListener cmdRefreshClick = new View.OnClickListener() {
		public void onClick(View v) 
		{
			refreshView();
		}
	};
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	/**
	 * Runs on the timer thread. It picks the businesses, sorts them and inflates one row per
	 * business, then hands the rows to the UI thread. In nearest-me mode it builds a flat
	 * distance-ordered list; otherwise it builds category headers, each followed by its hidden
	 * item rows.
	 */
	private void renderFoods()
	{
		// Gives this timer thread a Looper, which Android requires of a thread that creates a
		// Handler. Each load gets a fresh Timer thread, so this runs once per thread.
		Looper.prepare();
		ArrayList<exTableLayout> _catItems = new ArrayList<exTableLayout>();
		ArrayList<exTableLayout> _itemItems = new ArrayList<exTableLayout>();
		ArrayList<clsTownItem> businesses;
		// A shared TownsID other than -1 keeps only businesses of that app ID; this is separate
		// from the activity's own townID check further down.
		if (clsShared.TownsID != -1)
		{
			ArrayList<clsTownItem> multitownitems = clsShared.TGA_DBase.allFoods;
			
			businesses = new ArrayList<clsTownItem>();
			for(clsTownItem mti : multitownitems)
			{
				if(clsShared.TownsID == mti.get_appID())
				{
					businesses.add(mti);
				}
			}
			
		}
		else
		{
			// Here businesses is the shared allFoods list itself, so the sorts below reorder that
			// list in place.
			businesses = clsShared.TGA_DBase.allFoods;
		}
		this.SearchList = businesses;
		ArrayList<clsSimpleCategory> cats = new ArrayList<clsSimpleCategory>();
		
		// create an ArrayList of Category Names
		catNames = new ArrayList<String>();
		
		exTableLayout subTable;

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		int i = 0;
		int c = 0;
		Boolean nearestme = clsShared.NearestMe;
		// Nearest-me mode swaps the search box and button for the title, refresh and filter
		// buttons; this runs on the UI thread because views are changed.
		if (nearestme)
		{
			runOnUiThread(new Runnable() {
				public void run() {
					EditText txtSearch = (EditText) findViewById(clsShared.getResourceID(Food.this, "txtSearch", "id"));
					txtSearch.setVisibility(View.GONE);
					ImageButton cmdSearch = (ImageButton) findViewById(clsShared.getResourceID(Food.this, "cmdSearch", "id"));
					cmdSearch.setVisibility(View.GONE);
					
					TextView lblTemp = (TextView) findViewById(clsShared.getResourceID(Food.this, "txtTitle", "id"));
					lblTemp.setVisibility(View.VISIBLE);
					
					ImageButton cmdRefresh = (ImageButton) findViewById(clsShared.getResourceID(Food.this, "cmdRefresh", "id"));
					cmdRefresh.setVisibility(View.VISIBLE);
					cmdRefresh.setOnClickListener(cmdRefreshClick);
					
					ImageButton cmdFilter = (ImageButton) findViewById(clsShared.getResourceID(Food.this, "cmdFilter", "id"));
					cmdFilter.setVisibility(View.VISIBLE);
					cmdFilter.setOnClickListener(cmdFilterClick);
				}
			});
			
        	// sort list in order of distance
            class distanceComparator implements Comparator<clsTownItem> {

                @Override
                public int compare(clsTownItem left, clsTownItem right) {
                    return clsGeoStuff.getDistances(Food.this, left).compareTo(clsGeoStuff.getDistances(Food.this, right));
                }
            }
            // Nearest first, by comparing the values clsGeoStuff.getDistances returns for each
            // item.
            Collections.sort(businesses, new distanceComparator());
			
            // check for any duplicate ID's, remove them
            Set<clsTownItem> set = new LinkedHashSet<clsTownItem>();
			// The LinkedHashSet drops items equal under clsTownItem's equals while keeping the
			// first one in distance order.
			for (clsTownItem bidness : businesses) {
				set.add(bidness);	
			}	
			ArrayList<clsTownItem> idList = new ArrayList<clsTownItem>(set);
			ArrayList<clsTownItem> dupeList = new ArrayList<clsTownItem>();
			int p = 0;
			// Items are gathered category by category in filter order, then re-sorted by distance
			// so the list stays nearest first.
			if (filterCats != null)
			{
					if (filterCats.size() != 0)
					{
						ArrayList<clsTownItem> filteredList = new ArrayList<clsTownItem>();
					for (String catname: filterCats)
					{
						for (clsTownItem bidness : idList)
						{
							if (bidness.get_categoryName().equals(catname))
							{
								filteredList.add(bidness);
							}
						
						}
					}
					// sort list in order of distance
					Collections.sort(filteredList, new distanceComparator());
				
					idList.clear();
					idList.addAll(filteredList);
				
					}
			}
			// Catches items whose ID equals that of the item just before them. For example, IDs 5,
			// 5, 7 put the second 5 in dupeList, leaving 5, 7.
			for (clsTownItem bidness : idList) {
				if (p == bidness.get_ID())
				{
					dupeList.add(bidness);
				}
				else
				{
					p = bidness.get_ID();
				}
			}
			for (clsTownItem bidness : dupeList)
			{
				idList.remove(bidness);
			}
			for (clsTownItem bidness : idList)
			{ 
				boolean go = true;
				// Rows of other towns are skipped, but i still counts them, so row position
				// follows idList and not the rows actually shown.
				if (this.townID > 0) 
				{
					if (bidness.get_appID() != this.townID)
					{
						go = false;
					}
				}
				Boolean useMiles = clsShared.UseMiles;
				if (go)
				{
					exTableLayout locationItem;
					locationItem = (exTableLayout)inflater.inflate(clsShared.getResourceID(this, "list_item_location", "layout"), null);
					
					TableRow tablerow = (TableRow) locationItem.findViewById(clsShared.getResourceID(this, "itemRow", "id"));
					tablerow.setBackgroundResource(clsShared.getResourceID(this, "topandbottomrow_item", "drawable"));
					TextView txtDistance = (TextView) locationItem.findViewById(clsShared.getResourceID(this, "txtDistance", "id"));
					txtDistance.setPadding(0, 0, 0, 4);

					TextView txtItemName = (TextView)locationItem.findViewById(clsShared.getResourceID(this, "txtLocItemName", "id"));
					txtItemName.setText(bidness.get_categoryName());
					TextView txtItemTitle = (TextView)locationItem.findViewById(clsShared.getResourceID(this, "txtItemTitle", "id"));
					txtItemTitle.setText(bidness.get_name());
					
					TextView txtItemDistance = (TextView)locationItem.findViewById(clsShared.getResourceID(this, "txtDistance", "id"));
					clsGeoStuff.getDistanceBetween(this, bidness, txtItemDistance, useMiles);
					// Collects each category once for the filter popup.
					if (clsShared.catNameNotAdded(this.catNames,bidness.get_categoryName()))
					{
						this.catNames.add(bidness.get_categoryName());
					}
					locationItem.getBusinessForLoc(bidness);
					locationItem.setTag(bidness); 
					locationItem.setOnClickListener(info_ClickLoc); 
					bidness.set_tableParent(locationItem);
					
					// The view ID and background encode position: 4 with a rounded top and bottom
					// for a lone item, otherwise 1 for the first, 2 for the last and 3 for the
					// middle. Three items give 1, 3, 2.
					locationItem.setId(4);
					if (idList.size() != 1){
						if (i == 0)
						{
							locationItem.setId(1);
							tablerow.setBackgroundResource(clsShared.getResourceID(this, "toprow_item", "drawable"));
							txtDistance.setPadding(0, 0, 0, 0);
						}
						else if (i == idList.size()-1)
						{
							locationItem.setId(2);
							tablerow.setBackgroundResource(clsShared.getResourceID(this, "bottomrow_item", "drawable"));
							txtDistance.setPadding(0, 0, 0, 4);
						}
						else
						{
							locationItem.setId(3);
							tablerow.setBackgroundResource(clsShared.getResourceID(this, "middlerow_item", "drawable"));
							txtDistance.setPadding(0, 0, 0, 0);
						}
					}
					Runnable uiRunable = new Runnable(){
						public void run(){
							Food.this._llMain.addView(locationItem);
						}
					};
					
					// Rows are inflated on this thread but only added to the view tree on the UI
					// thread.
					Food.this.runOnUiThread(uiRunable);
					
				}
				i++;
			}
		}
		else
		{	
			// Collections.sort is stable, so sorting by name and then by category leaves each
			// category's items in name order. Pizza/Cafe, Bistro/Restaurant, Alma/Cafe become Alma
			// and Pizza under Cafe, then Bistro under Restaurant.
			Collections.sort(businesses, new Comparator<clsTownItem>() {
		        @Override
		        public int compare(clsTownItem item1, clsTownItem item2) {
		            return item1.get_name().compareTo(item2.get_name());
		        }
		    });
			Collections.sort(businesses, new Comparator<clsTownItem>() {
		        @Override
		        public int compare(clsTownItem item1, clsTownItem item2) {
		            return item1.get_categoryName().compareTo(item2.get_categoryName());
		        }
		    });
		
			for (clsTownItem bidness : businesses)
			{
				boolean go = true;
				if (this.townID > 0) 
				{
					if (bidness.get_appID() != this.townID)
					{
						go = false;
					}
				}
				
				// At the start of each category, c is 0 and getCatSize counts that category's
				// items with the same town rules as the go check, so c reaches catSize - 1 at its
				// last shown item.
				if (c == 0){
					getCatSize(bidness.get_categoryID());
				}
				Boolean useMiles = clsShared.UseMiles;
				if (go)
				{
						exTableLayout row;
						
						// check the category against the list
						row = clsShared.catNameExists(cats, bidness.get_categoryName());
						// The first item of a category creates its header row, which toggles on
						// click and is sent to the handler before any of its items, so the header
						// sits above them in the list.
						if (row == null){
							row = (exTableLayout)inflater.inflate(clsShared.getResourceID(this, "tree_cat_item", "layout"), null);
							
							
						
	        				row.init(enumType.CATEGORY, bidness, null, bidness.get_categoryName());
	        				row.setDelegates(exCol_Click);
	        				Message msg1 = new Message();
	     		           	msg1.obj = row;
	     		           	msg1.what = 1;
	        				foodHandler.sendMessage(msg1);
	        				cats.add(new clsSimpleCategory(row, bidness.get_categoryName()));
	        				_catItems.add(row);
						}
						subTable =(exTableLayout) inflater.inflate(clsShared.getResourceID(this, "list_item_location", "layout"), null);
						TableRow tablerow = (TableRow) subTable.findViewById(clsShared.getResourceID(this, "itemRow", "id"));
						tablerow.setBackgroundResource(clsShared.getResourceID(this, "topandbottomrow_item", "drawable"));
						TextView txtDistance = (TextView) subTable.findViewById(clsShared.getResourceID(this, "txtDistance", "id"));
						txtDistance.setPadding(0, 0, 0, 4);
						subTable.init(enumType.SUBCATEGORY, bidness, row, bidness.get_name());
						TextView txtItemName = (TextView)subTable.findViewById(clsShared.getResourceID(this, "txtLocItemName", "id"));
						txtItemName.setText(bidness.get_categoryName());
						TextView txtItemTitle = (TextView)subTable.findViewById(clsShared.getResourceID(this, "txtItemTitle", "id"));
						txtItemTitle.setText(bidness.get_name());
						
						TextView txtItemDistance = (TextView)subTable.findViewById(clsShared.getResourceID(this, "txtDistance", "id"));
						clsGeoStuff.getDistanceBetween(this, bidness, txtItemDistance, useMiles);
						subTable.getBusinessForLoc(bidness);
						subTable.setTag(bidness);
						subTable.setDelegates(info_ClickLoc);
						// Item rows start hidden and are registered with their header through
						// addChild below.
						subTable.setVisibility(View.GONE);
	        			_itemItems.add(subTable);
	        			subTable.setId(4);
	        			// Same position encoding as the flat list, but counted within the
	        			// category: a one-item category keeps ID 4 and the rounded top-and-bottom
	        			// background.
	        			if (this.catSize != 1){
							if (c == 0)
							{
								subTable.setId(1);
								tablerow.setBackgroundResource(clsShared.getResourceID(this, "toprow_item", "drawable"));
								txtDistance.setPadding(0, 0, 0, 0);
							}
							else if (c == this.catSize-1)
							{
								subTable.setId(2);
								tablerow.setBackgroundResource(clsShared.getResourceID(this, "bottomrow_item", "drawable"));
								txtDistance.setPadding(0, 0, 0, 4);
							}
							else
							{
								subTable.setId(3);
								tablerow.setBackgroundResource(clsShared.getResourceID(this, "middlerow_item", "drawable"));
								txtDistance.setPadding(0, 0, 0, 0);
							}
	        			}
	        			Message msg2 = new Message();
	        			msg2.obj = subTable;
	        			msg2.what = 1;
	        			foodHandler.sendMessage(msg2);
	        			bidness.set_tableParent(subTable);
						row.addChild(subTable);
						// After the category's last item, c and catSize are reset so the next item
						// recounts its own category.
						if (c == this.catSize-1)
						{
							c = 0;
							this.catSize = 0;
						}else{
							c++;
						}
				}
			}
		}
	}
	/**
	 * Counts the businesses in category cat, after the same TownsID narrowing as renderFoods, that
	 * also pass the townID check (any town when townID is 0 or below). cat is unboxed for the
	 * comparison. The count is stored in catSize as well as returned.
	 */
	public int getCatSize(Integer cat){
		ArrayList<clsTownItem> businesses;
		if (clsShared.TownsID != -1)
		{
			ArrayList<clsTownItem> multitownitems = clsShared.TGA_DBase.allFoods;
			
			businesses = new ArrayList<clsTownItem>();
			for(clsTownItem mti : multitownitems)
			{
				if(clsShared.TownsID == mti.get_appID())
				{
					businesses.add(mti);
				}
			}
			
		}
		else
		{
			businesses = clsShared.TGA_DBase.allFoods;
		}
		catSize = 0;
		for (clsTownItem bidness : businesses) {
			int id = bidness.get_categoryID();
			if (id == cat && (townID <= 0 || bidness.get_appID() == townID))
			{
				catSize++;
			}	
		} 
		return catSize;
	}
	/**
	 * Counts businesses whose category name equals catName. Only TownsID narrows the list here;
	 * townID is not checked. Also overwrites catSize.
	 */
	public int getCatSize(String catName){
		ArrayList<clsTownItem> businesses;
		if (clsShared.TownsID != -1)
		{
			ArrayList<clsTownItem> multitownitems = clsShared.TGA_DBase.allFoods;
			
			businesses = new ArrayList<clsTownItem>();
			for(clsTownItem mti : multitownitems)
			{
				if(clsShared.TownsID == mti.get_appID())
				{
					businesses.add(mti);
				}
			}
			
		}
		else
		{
			businesses = clsShared.TGA_DBase.allFoods;
		}
		catSize = 0;
		for (clsTownItem bidness : businesses) {
			String id = bidness.get_categoryName();
			if (id.equals(catName))
			{
				catSize++;
			}	
			
		} 
		return catSize;
	}
	
	/**
	 * Shows a checkbox per category, each tagged with its name and pre-ticked when it is already
	 * in filterCats. OK rebuilds filterCats and reloads; Cancel leaves the filter as it was.
	 */
	private void openPopupMenu(View v)
	{
		final Dialog dFilter = new Dialog(this);
		final View vi = getLayoutInflater().inflate(R.layout.filter_menu, null);
		dFilter.setContentView(vi);
		dFilter.setCancelable(true);
		dFilter.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dFilter.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		TableLayout table = (TableLayout)vi.findViewById(R.id.rlCategories);
		
		// Sorted once, case-insensitively, when first filled.
		if (dynamicnames == null)
		{
			dynamicnames = new ArrayList<String>();
			dynamicnames.addAll(catNames);
			
		Collections.sort(dynamicnames, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.compareToIgnoreCase(s2);
			}
		});
			
		}
		for (String catName : dynamicnames)
		{
			TableRow row= (TableRow)LayoutInflater.from(this)
			         .inflate(R.layout.filter_item, null);
			 ((CheckBox) row.findViewById(R.id.CatBox)).setTag(catName); 
			 
			 // The label shows the count, for example "Pizza (3)" for three businesses named under
			 // Pizza.
			 Integer FilterCatSize = getCatSize(catName);
			 ((TextView)row.findViewById(R.id.CatName)).setText(catName+" ("+FilterCatSize+")");
		     
		     if (filterCats != null)
		     {
		     		for(String filterCat : filterCats)
		     		{
		     			if(catName.equals(filterCat))
		     			{
		     				 ((CheckBox) row.findViewById(R.id.CatBox)).setChecked(true);
		     			}
		     		}
		     }
		     table.addView(row);
		}
		ImageButton ok = (ImageButton)vi.findViewById(R.id.btnOK);
		ok.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					// filterCats is rebuilt from scratch from the ticked boxes; ticking none
					// leaves it empty, which renderFoods treats as no filter.
					filterCats = new ArrayList<String>();
					TableLayout table = (TableLayout)vi.findViewById(R.id.rlCategories);
					
					int s = table.getChildCount();
					for (int n = 0; n < s; n++)
					{
						View row = table.getChildAt(n);
						CheckBox checkbox = (CheckBox) row.findViewById(R.id.CatBox);
						if(checkbox.isChecked())
						{
							String tag = checkbox.getTag().toString();
							filterCats.add(tag);
						}						
					}
					dFilter.dismiss();
					refreshView();
				}
			});
			
			ImageButton cancel = (ImageButton)vi.findViewById(R.id.btnCancel);
			cancel.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					dFilter.dismiss();
				}
			}); 
	 		dFilter.show();

		
		
		
	}
	/**
	 * Bottom menu built from the menu layout; pressing the menu key while it is open closes it and
	 * consumes the key.
	 */
	private class MenuDialog extends AlertDialog {
        
		public MenuDialog(Context context) {
            super(context);
            final View cus_menu = getLayoutInflater().inflate(R.layout.menu, null);
            setView(cus_menu);
        }
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event){
        	boolean retVal = false;
        	if( keyCode == KeyEvent.KEYCODE_MENU){
        		dismiss();
        		retVal = true;
        	}else{
        		retVal = super.onKeyUp(keyCode, event);
        	}
        	return retVal;
        }
    }
	/**
	 * Alert dialog holding the filter_menu layout on a fully transparent background, since
	 * ColorDrawable(0) has zero alpha.
	 */
	private class FilterMenu extends AlertDialog 
	{
        public FilterMenu(Context context) 
        {
            super(context);
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            View filterMenu = getLayoutInflater().inflate(R.layout.filter_menu, null);
            setView(filterMenu);
        }
	}
}
