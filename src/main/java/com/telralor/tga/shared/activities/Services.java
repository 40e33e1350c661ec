/*
 * Shows the town's service businesses from the shared list clsShared.TGA_DBase.allServices. It has
 * two modes: collapsible category groups sorted by category and then by name, or, when
 * clsShared.NearestMe is set, a flat list sorted by distance that the user can filter by category.
 * refreshView shows a progress dialog, clears the container and schedules tmrLoadServices on a
 * timer thread. That task runs renderServices, which inflates the rows there and hands them to the
 * UI thread through runOnUiThread or servicesHandler messages; a final message closes the dialog.
 * doSearch steps through SearchList, which renderServices sets. The Menu key opens a dialog whose
 * buttons open preferences, help or the social page, or share the location, after checking the
 * network and location providers. startActivity is overridden so web addresses open through
 * clsShared.showWebPage.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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
import com.telralor.tga.shared.misc.AlertDialogManager;
import com.telralor.tga.shared.misc.ConnectionDetector;
import com.telralor.tga.shared.misc.TwitterUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;

public class Services extends exActivity {
	
	/**
	 * Timer of the current load; refreshView cancels the previous one and creates a new Timer for
	 * each load, so each load runs on its own timer thread.
	 */
	private Timer tmrServices;
	/**
	 * Set by refreshView; servicesHandler dismisses it and sets it back to null on message 99.
	 */
	private ProgressDialog _progDialog;
	private int _lastHeight = 0;
	/**
	 * Lowercased text of the previous search; doSearch starts again from index 0 when the new text
	 * differs from it.
	 */
	private String _lastSearch = "";
	/**
	 * Index in SearchList of the last match; the next search with the same text starts one past
	 * it.
	 */
	private int _lastIndex = 0;
	private LinearLayout _llMain;
	/**
	 * List built by the latest renderServices; it is null until the first load has run.
	 */
	private ArrayList<clsTownItem> SearchList;
	/**
	 * Town filter taken from the launching Intent; only values above 0 filter rows by appID, and
	 * -1 means every town.
	 */
	private int townID = -1;
	private int topImage;
	private SharedPreferences prefs;
	/**
	 * Number of rows in the current category, filled by getCatSize; renderServices resets it to 0
	 * after a category's last row and compares it with its counter c to pick the row backgrounds.
	 */
	int catSize = 0;
	/**
	 * Distinct category names gathered while a nearest-me list is built; the filter dialog reads
	 * them.
	 */
	private ArrayList<String> catNames;
	/**
	 * Case-insensitive sorted copy of catNames, built only the first time the filter dialog opens
	 * and reused afterwards.
	 */
	private ArrayList<String> dynamicnames;
	/**
	 * Category names ticked in the filter dialog; null or empty means the nearest-me list is not
	 * filtered.
	 */
	private ArrayList<String> filterCats;
	AlertDialogManager alert = new AlertDialogManager();
	private ConnectionDetector cd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			// The layout is looked up by name at runtime; if that fails the exception is only
			// logged and onCreate carries on.
			setContentView(clsShared.getResourceID(this, "services", "layout"));	
		}
		catch (Exception e)
		{
			Log.d("sdsad", "dsfdsf");
		}

		// The Intent's action string also serves as the key of the int extra that holds the town
		// ID; with no action, townID stays -1.
		String strD = getIntent().getAction();
		if (strD != null) {
			Bundle bits = getIntent().getExtras();
			townID = bits.getInt(strD);
		}
		
		// Set the orientation to portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Keeps the soft keyboard closed when the screen opens, even though the nav bar contains a
		// search field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		_llMain = (LinearLayout)findViewById(clsShared.getResourceID(this, "llServicesList", "id"));

		
		setupHomeAndSearch(true,false,false);
		
		setupLayers();
		
		TableLayout searchBar = (TableLayout)findViewById(clsShared.getResourceID(this, "llNavBar", "id"));
		// The nav bar background is the food title drawable, set before the first load starts.
		topImage = R.drawable.v_food_title;
		searchBar.setBackgroundResource(topImage); 
		// Starts the first background load; SearchList and catNames are filled only once it has
		// run.
		refreshView();
	}
	private void resizeThing(int iChange)
	{

		super.resizeRegions(iChange);
	
	}
	
	/**
	 * Menu button that opens the Preferences screen.
	 */
	private OnClickListener menu_showOptions = new OnClickListener() {
        @Override
        public void onClick(View v) {       
            //open the preferences
            Intent prefIntent = new Intent(Services.this, Preferences.class);
            startActivity(prefIntent);
        }
    };
	    
    private OnClickListener menu_showHelp = new OnClickListener() {
        @Override
        public void onClick(View v) {           
            //open the help page
            Intent helpIntent = new Intent(getBaseContext(), Help.class);
            // The extra key is the package name plus ".currentPage"; its value tells Help which
            // page to show.
            helpIntent.putExtra(clsShared.PackageName + ".currentPage", "services");
            startActivity(helpIntent);
        }
        
    };
    
    /**
     * Opens the Social screen only when ConnectionDetector reports a connection. Without one it
     * offers the wireless settings and returns early, so the menu stays open.
     */
    private OnClickListener menu_showConnect = new OnClickListener() {
        @Override
        public void onClick(View v) {
            
        	cd = new ConnectionDetector(getApplicationContext());
        	if (!cd.isConnectingToInternet())
        	{
        		AlertDialog.Builder builder = new AlertDialog.Builder(Services.this);
    			builder.setTitle("Requires Network Connection");
    			builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
    			
    			builder.setPositiveButton("OK",
    			    new DialogInterface.OnClickListener() {
    			        @Override
    			        public void onClick(DialogInterface dialogInterface, int i) {         
    			           Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    			           startActivity(intent);
    			        }

    			    });
    			
    			AlertDialog alertDialog = builder.create();
    			// Touching outside does not close the prompt; it stays until OK or the back key.
    			alertDialog.setCanceledOnTouchOutside(false);
    			alertDialog.show();
        		return;
        	}
        	
        	//open the connection page
            Intent connectIntent = new Intent(Services.this, Social.class);
            startActivity(connectIntent);
            // The menu closes only after the Social screen has been started.
            customMenuDialog.dismiss();
        }
        
    };
    /**
     * Created lazily on the first Menu key press in onKeyUp and reused after that; the menu
     * listeners dismiss it, so they work only once it exists.
     */
    MenuDialog customMenuDialog;
    
	/**
	 * Tweets the location in three stages: it needs a network connection, then both the GPS and
	 * network location providers, then a signed-in Twitter account. If it is not signed in,
	 * nothing happens and the menu stays open.
	 */
	private OnClickListener menu_showTweetLoc= new OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	cd = new ConnectionDetector(getApplicationContext());
        	if (!cd.isConnectingToInternet())
        	{
        		AlertDialog.Builder builder = new AlertDialog.Builder(Services.this);
    			builder.setTitle("Requires Network Connection");
    			builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
    			
    			builder.setPositiveButton("OK",
    			    new DialogInterface.OnClickListener() {
    			        @Override
    			        public void onClick(DialogInterface dialogInterface, int i) {         
    			           Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    			           startActivity(intent);
    			        }

    			    });
    			
    			AlertDialog alertDialog = builder.create();
    			alertDialog.setCanceledOnTouchOutside(false);
    			alertDialog.show();
        		return;
        	}
        	
        	LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        	boolean gps_enabled = false;
        	boolean network_enabled = false;
 
        	gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        	network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
 
        	// Both providers must be on; for example, GPS on and network off still asks for
        	// location services and returns.
        	if(!gps_enabled || !network_enabled){
        		clsGeoStuff.requestLocationService(Services.this);
        		return;
        	}
        	
    		if (TwitterUtils.isSignedIn(prefs)) {
    		clsTwitterLoc.tweet(Services.this, prefs);
    		customMenuDialog.dismiss();
    		}
        }
        
    };
    
    /**
     * Posts the location story in stages: it needs a network connection, both location providers
     * and an open Facebook session. The menu is not dismissed here.
     */
    private OnClickListener menu_showPostLoc = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	cd = new ConnectionDetector(getApplicationContext());
        	if (!cd.isConnectingToInternet())
        	{
        		AlertDialog.Builder builder = new AlertDialog.Builder(Services.this);
    			builder.setTitle("Requires Network Connection");
    			builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
    			
    			builder.setPositiveButton("OK",
    			    new DialogInterface.OnClickListener() {
    			        @Override
    			        public void onClick(DialogInterface dialogInterface, int i) {         
    			           Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    			           startActivity(intent);
    			        }

    			    });
    			
    			AlertDialog alertDialog = builder.create();
    			alertDialog.setCanceledOnTouchOutside(false);
    			alertDialog.show();
        		return;
        	}
        	
        	LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        	boolean gps_enabled = false;
        	boolean network_enabled = false;
 
        	gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        	network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
 
        	if(!gps_enabled || !network_enabled){
        		clsGeoStuff.requestLocationService(Services.this);
        		return;
        	}
        	
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				// Assigns a fresh clsDBase to the shared static field, replacing whatever instance
				// other screens were using; it then opens the database and loads every item before
				// the "location" item is read.
				clsShared.TGA_DBase = new clsDBase(Services.this);
				clsShared.TGA_DBase.openDatabase(null);
				clsShared.TGA_DBase.getAllItems();
				clsTownItem tgi = clsShared.TGA_DBase.getTGItem("location");
				  clsFacebookLoc.publishStory(tgi, Services.this);
			}
        }
        
    };
	
	/**
	 * Built without a Looper argument, so it is bound to the thread that creates the activity.
	 * Messages are handled in the order they are sent. what 1 adds the exTableLayout in msg.obj to
	 * the list, and what 99 closes the progress dialog, so rows queued before 99 are already added
	 * by then. Other codes, such as the 2 sent by tmrLoadServices, match no case and are ignored.
	 */
	Handler servicesHandler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
			
			   switch (msg.what) {
			   case 1:
				   exTableLayout catTable = (exTableLayout)msg.obj;
				    _llMain.addView(catTable);
				   break;
			   case 99:
				   _progDialog.dismiss();
				   _progDialog = null;
				   break;
			   }
		 }
	};
	
	/**
	 * Click on a category header: vibrates for 40 ms when sounds are on, marks the header selected
	 * and flips its expanded flag.
	 */
	private OnClickListener exCol_Click = new OnClickListener() 
	{
	    public void onClick(View v) 
	    { 
	        if (v instanceof exTableLayout)
	        {
	        	if (clsShared.Sounds)
	        		clsShared.Vib.vibrate(40);
	        	exTableLayout item = (exTableLayout)v;
	        	item.set_isSelectedLoc(true);
	        	item.set_isSelected(true);
	        	if (item.get_isExpanded())
	        		item.set_isExpanded(false);
	        	else 
	        		item.set_isExpanded(true);
	        }
	    }
	};
	
	/**
	 * Click on a business row. The business comes from get_business when the view is an
	 * exTableLayout, otherwise from the tag of the Button that was clicked. get_isInfo then picks
	 * the text dialog or the info box.
	 */
	private View.OnClickListener info_ClickLoc = new View.OnClickListener(){
	    public void onClick(View v) 
	    {
	     	clsTownItem business;
	     	if (clsShared.Sounds)
	     		clsShared.Vib.vibrate(40);
	     	
	     	if (v instanceof exTableLayout)
	     	{
	     		exTableLayout item = (exTableLayout)v;
	     		item.set_isSelectedLoc(true);
	     		business = item.get_business();		     	
	     	}
	     	else
	     	{
	     		// Get the business for the sender
	     		Button cmdInfo = (Button) v;
	     		business = (clsTownItem) cmdInfo.getTag();
	     	}
	     	if (!business.get_isInfo()) 
	     	{
	     		clsShared.showInfoBox(Services.this, business, false);
	     	}
	     	else {
        		clsShared.showTextDialog(Services.this, business, false);
		   	}
	     }
	};
    
    @Override
  	public void onBackPressed() {
  	  super.onBackPressed();
  	  finish();
  	}
    
	@Override
	public void onStart() {
	  super.onStart();
	  // The analytics session key comes from the "flurryKey" string resource; the session is ended
	  // in onStop.
	  FlurryAgent.onStartSession(this, getString(clsShared.getResourceID(this, "flurryKey", "string")));
	}
	
	@Override
	public void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Every startActivity call from this activity passes through here, including those in the menu
	 * handlers.
	 */
	@Override
	public void startActivity(Intent intent) {
		// Web addresses open in the in-app browser; a leading '###' is stripped from the Uri
		try {
			// An Intent with no action, such as one built with a target class, throws here; the
			// catch swallows that, and the Intent is started unchanged.
			if (intent.getAction().equals(Intent.ACTION_VIEW)) {
				if (intent.getData() != null) {
					String strData = intent.getDataString();
					if (strData.startsWith("http") || strData.startsWith("https") || strData.startsWith("www"))
					{
						clsShared.showWebPage(this, strData, "Services");
						return;
					}
					if (strData.startsWith("###")) {
						// replace removes every "###" in the string, not only a leading one; for
						// example, "###tel:123" becomes "tel:123".
						Uri u = Uri.parse(strData.replace("###", ""));
						intent.setData(u);
					}
				}
			}
		}
		catch (Exception exx) {
			
		}
	    super.startActivity(intent);
	}
	
	/**
	 * AlertDialog with a transparent window background and the filter_menu layout as its view.
	 */
	private class FilterMenu extends AlertDialog{

		public FilterMenu(Context context) {
			super(context);
			this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			View filterMenu = getLayoutInflater().inflate(R.layout.filter_menu, null);
			setView(filterMenu);
			
		}
		
		
	}
	   
	   /**
	    * Custom menu built from the menu layout; pressing Menu while it is showing closes it.
	    */
	   private class MenuDialog extends AlertDialog {
		   
			public MenuDialog(Context context) {
				super(context);
				View cus_menu = getLayoutInflater().inflate(R.layout.menu, null);
				setView(cus_menu);
			}
			
			@Override
			public boolean onKeyUp(int keyCode, KeyEvent event) {
				boolean bHandled = false;
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					this.dismiss();
				    bHandled = true;
				}
				else
					bHandled = super.onKeyUp(keyCode, event);
				return bHandled;
			}
		}
	   
	   @Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean bHandled = false;
			// The menu opens only when the menu_enabled string resource is empty. Otherwise the
			// Menu key is reported as not handled, and super is not called either.
			String menu_enabled = getString(clsShared.getResourceID(this, "menu_enabled", "string"));
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				if (customMenuDialog == null)
					customMenuDialog = new MenuDialog(this);
				
				// Pins the menu window to the bottom of the screen with its height wrapping its
				// content; these attributes are set before show.
				WindowManager.LayoutParams wmlp = 
					        customMenuDialog.getWindow().getAttributes();
				    wmlp.gravity = Gravity.BOTTOM;
				    wmlp.height=LayoutParams.WRAP_CONTENT;//setheight
				    
				if (menu_enabled.equals("")){
					 Button options = null;
				     ImageButton tweetloc = null;
				     ImageButton connect = null;
				     ImageButton post = null;
				     ImageButton postloc = null;
				     Button help = null;
				     // Shown before the buttons are looked up, because an AlertDialog builds its
				     // content view when it is first shown; before that, findViewById on it finds
				     // nothing.
				     customMenuDialog.show();
				     
				     options = (Button) customMenuDialog.findViewById(R.id.Options);
				     options.setOnClickListener(menu_showOptions); 
				     // Options gets a listener but is then disabled and given the greyed icon, so
				     // it cannot be pressed.
				     options.setEnabled(false);    
				     Drawable drawableTop = getResources().getDrawable(R.drawable.mnu_options_dis);
			         options.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
				     
				     help = (Button) customMenuDialog.findViewById(R.id.Help);
				     help.setOnClickListener(menu_showHelp); 
				     
				     connect = (ImageButton) customMenuDialog.findViewById(R.id.Connect);
				     connect.setOnClickListener(menu_showConnect);
				     
				     tweetloc = (ImageButton) customMenuDialog.findViewById(R.id.TweetLocation);
				     tweetloc.setOnClickListener(menu_showTweetLoc);
				     
				     // The buttons are re-wired each time Menu is pressed, so the enabled state
				     // follows the current Twitter sign-in.
				     if(TwitterUtils.isSignedIn(prefs)){
				    	 tweetloc.setImageResource(R.drawable.social_item7);
				    	 tweetloc.setEnabled(true);
				     }else {
				    	 tweetloc.setImageResource(R.drawable.social_item7_dis);
				    	 tweetloc.setEnabled(false);
				     }
				     
				     // Post has no listener, and it is disabled with the greyed icon.
				     post = (ImageButton) customMenuDialog.findViewById(R.id.Post);	     
				     post.setEnabled(false);
				     post.setImageResource(R.drawable.social_item2_dis);
				     
				     postloc  = (ImageButton) customMenuDialog.findViewById(R.id.PostLocation);
				     postloc.setOnClickListener(menu_showPostLoc);
				     
				     // Post-location is enabled only while a Facebook session is open.
				     Session session = Session.getActiveSession();
						if (session != null && session.isOpened()) {
						      postloc.setImageResource(R.drawable.social_item4);
						      postloc.setEnabled(true);
						}else{
							 postloc.setEnabled(false);
						     postloc.setImageResource(R.drawable.social_item4_dis);
						}
				     
				     
				 bHandled = true;
				}
			}
			else
				bHandled = super.onKeyUp(keyCode, event);
			return bHandled;
		}
	    
		/**
		 * Shows an indeterminate progress dialog, clears the list and schedules the load on a new
		 * Timer after 1 ms. The rows are then built off the UI thread, and the dialog closes when
		 * message 99 arrives.
		 */
		private void refreshView() {
			_progDialog = ProgressDialog.show( this, "", "One moment please...", true);
			_llMain.removeAllViews();
			long doLater = 1;
			// one load at a time: the timer of the last one is let go
			if (tmrServices != null)
				tmrServices.cancel();
			tmrServices = new Timer();
			tmrServices.schedule(new tmrLoadServices(), doLater);
		}
		
		@Override
		public void doSearch(View v) {

			TextView txtSearch = (TextView)findViewById(clsShared.getResourceID(this, "txtSearch", "id"));
	    	String toSearch = txtSearch.getText().toString().toLowerCase();
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

	    	// Only blank text is rejected; the keyboard has already been hidden either way.
	    	if (toSearch.trim().equals("")) {
	    		Toast.makeText(this, "Please enter some text into the 'Search' field.", Toast.LENGTH_LONG).show();
	    	}
	    	else
	    	{
	    		boolean found = false;
	    		
	    		// Ok, let's get the position we need to load
	    		_lastIndex++;
	    		// Do we need to wrap back around to the start?
	    		if (_lastIndex > SearchList.size() - 1)
	    			// Yarp
	    			_lastIndex = 0;
	    		else
	    		{
	    			// Nope, but has the text changed?
	    			if (toSearch.toLowerCase().equals(_lastSearch.toLowerCase()) == false) {
	    				// yarp, so set the start from the beginning
	    				_lastIndex = 0;
	    			}
	    		}
	    		// Store off search text
	    		_lastSearch = toSearch;
	    		
	    		exScrollView sv = (exScrollView)findViewById(clsShared.getResourceID(this, "scrlMain", "id"));
	    		int retVal = 0;
	    		// The result becomes _lastIndex, so pressing search again with the same text moves
	    		// to the next match.
	    		retVal = clsShared.findInList(SearchList, _lastIndex, toSearch, sv, false);
	    		
	    		if (retVal != -1) {
	    			found = true;
	    			_lastIndex = retVal;
	    		}
	    		else
	    		{
					// Reset the search index
					_lastIndex = 0;
					// Let's start from the beginning
		    		retVal = clsShared.findInList(SearchList, _lastIndex, toSearch, sv, false);
		    		if (retVal != -1) {
		    			found = true;
		    			_lastIndex = retVal;
		    		}
	    		}

	    		if (found == false) {
	    			Toast.makeText(this, "Sorry, no items found containing the text you specified.", Toast.LENGTH_LONG).show();
	    		}
	    	}
		}
		
		/**
		 * Runs on the Timer's thread. It builds all rows, then queues 2 (which no handler case
		 * matches) and 99, which closes the progress dialog after the row messages.
		 */
		class tmrLoadServices extends TimerTask {
			public void run() {
					renderServices(); 
					servicesHandler.sendEmptyMessage(2);
					servicesHandler.sendEmptyMessage(99);  //dispose dialog
			}
		}
		
			private void renderServices() {
				
				// Gives the timer thread a Looper. prepare may run only once per thread, which
				// holds because refreshView creates a new Timer, and so a new thread, for each
				// load.
				Looper.prepare();
				ArrayList<exTableLayout> _catItems = new ArrayList<exTableLayout>();
				ArrayList<exTableLayout> _itemItems = new ArrayList<exTableLayout>();
				LinkedHashSet<clsTownItem> hs;
				ArrayList<clsTownItem> businesses;
				ArrayList<clsTownItem> multitownitems;
				// With a multi-town ID, only items of that app ID are copied into a new list.
				// Otherwise the shared list itself is used, so the sorts below reorder
				// clsShared.TGA_DBase.allServices in place.
				if (clsShared.TownsID != -1) {
					multitownitems = clsShared.TGA_DBase.allServices;
					businesses = new ArrayList<clsTownItem>();
					for (clsTownItem mti : multitownitems) {	
						if (clsShared.TownsID == mti.get_appID()) {
							businesses.add(mti);
						}
					}
				} else { 
					businesses = clsShared.TGA_DBase.allServices;
				}
				// SearchList is the same list object, so the sorting below also orders the search.
				// The duplicate removal and category filter in the nearest-me branch work on
				// copies and do not change it.
				SearchList = businesses;
				ArrayList<clsSimpleCategory> cats = new ArrayList<clsSimpleCategory>();
				catNames = new ArrayList<String>();
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				int i = 0;
				int c = 0;
				Boolean nearestme = clsShared.NearestMe;
				if (nearestme) {
					// View changes must run on the UI thread. In nearest-me mode the search box
					// and button are hidden, and the title, refresh and filter buttons are shown.
					runOnUiThread(new Runnable() {
						public void run() {
							EditText txtSearch = (EditText)findViewById(clsShared.getResourceID(Services.this, "txtSearch", "id"));
							txtSearch.setVisibility(View.GONE);
							ImageButton cmdSearch = (ImageButton)findViewById(clsShared.getResourceID(Services.this, "cmdSearch", "id"));
							cmdSearch.setVisibility(View.GONE);
							TextView lblTemp = (TextView)findViewById(clsShared.getResourceID(Services.this, "txtTitle", "id"));
							lblTemp.setVisibility(View.VISIBLE);
							ImageButton cmdRefresh = (ImageButton)findViewById(clsShared.getResourceID(Services.this, "cmdRefresh", "id"));
							cmdRefresh.setVisibility(View.VISIBLE);
							cmdRefresh.setOnClickListener(cmdRefreshClick);
							ImageButton cmdFilter = (ImageButton)findViewById(clsShared.getResourceID(Services.this, "cmdFilter", "id"));
							cmdFilter.setVisibility(View.VISIBLE);
							cmdFilter.setOnClickListener(cmdFilterClick);
						}
					});
					
					// Sort the view by distance
					class distanceComparator implements Comparator<clsTownItem> {
					    public int compare(clsTownItem left, clsTownItem right) {
					        // Each comparison calls getDistances once for each side and compares
					        // the two results with compareTo.
					        return clsGeoStuff.getDistances(Services.this, left).compareTo(clsGeoStuff.getDistances(Services.this, right));
					    }
					}
					Collections.sort(businesses, new distanceComparator());
					//Remove the possible duplicates
					hs = new LinkedHashSet<clsTownItem>();
					for (clsTownItem l : businesses)
					{
						hs.add(l);
					}
					ArrayList<clsTownItem> idList = new ArrayList<clsTownItem>(hs);
					ArrayList<clsTownItem> dupeList = new ArrayList<clsTownItem>();
					int p = 0;
					
					// Items are appended one ticked category at a time, which groups them by
					// category; for example, filter [Pizza, Bars] gives all pizza then all bars.
					// The second sort restores distance order.
					if (filterCats != null){
						if (filterCats.size() != 0){
								
							ArrayList<clsTownItem> filteredList = new ArrayList<clsTownItem>();
							 
							for (String catname : filterCats) {
								for(clsTownItem bidness: idList){
									if (bidness.get_categoryName().equals(catname))
										filteredList.add(bidness);
								}
							}
							
							Collections.sort(filteredList, new distanceComparator());
							idList.clear();
							idList.addAll(filteredList);
							
						}
					}
					
					// p holds the previous item's ID, so only an item whose ID matches the one
					// just before it is flagged. For example, IDs 7, 7, 3 flag the second 7. p
					// starts at 0, so a first item with ID 0 is also flagged.
					for (clsTownItem id : idList) 
					{
						if (p == id.get_ID())
						{
							dupeList.add(id);
						}
						else
						{
							p = id.get_ID();
						}
					}
					for (clsTownItem id : dupeList)
					{
						// remove(Object) drops the first element equal to each flagged one, so one
						// entry goes per adjacent repeat.
						idList.remove(id);
					}
					
					// Tie list to new list (previously sorted distances will be preserved)					
					for (clsTownItem bidness : idList) {
						boolean go = true;
						// Skip items belonging to another town
						if (townID > 0)
						{
							if (bidness.get_appID() != townID)
							{
								go = false;																			
							}
						}						
						Boolean useMiles = clsShared.UseMiles;
						if (go) {
							exTableLayout locationItem = (exTableLayout)inflater.inflate(clsShared.getResourceID(this, "list_item_location", "layout"), null);
							TableRow tablerow = (TableRow)locationItem.findViewById(clsShared.getResourceID(this, "itemRow", "id"));
							tablerow.setBackgroundResource(clsShared.getResourceID(this, "topandbottomrow_item", "drawable"));
							TextView txtDistance = (TextView)locationItem.findViewById(clsShared.getResourceID(this, "txtDistance", "id"));
							txtDistance.setPadding(0, 0, 0, 4);
					        TextView txtItemName = (TextView)locationItem.findViewById(clsShared.getResourceID(this, "txtLocItemName", "id"));
					        txtItemName.setText(bidness.get_categoryName());
	
					        TextView txtItemTitle = (TextView)locationItem.findViewById(clsShared.getResourceID(this, "txtItemTitle", "id"));
					        txtItemTitle.setText(bidness.get_name());
					        
					        //bind distance between current location and location
						    TextView txtItemDistance = (TextView)locationItem.findViewById(clsShared.getResourceID(this, "txtDistance", "id"));
						    clsGeoStuff.getDistanceBetween(this, bidness, txtItemDistance, useMiles);
					        
	
						    // catNameNotAdded keeps catNames free of repeats; these names feed the
						    // filter dialog.
						    if (clsShared.catNameNotAdded(catNames, bidness.get_categoryName()))
								catNames.add(bidness.get_categoryName());
						    
					        locationItem.getBusinessForLoc(bidness);
					        // Tie the business up and the delegate
					        locationItem.setTag (bidness);
					        locationItem.setOnClickListener (info_ClickLoc);
					        // tie the business table back to the business
		        			bidness.set_tableParent(locationItem);
		        			locationItem.setId(4);
					        if (idList.size() != 1)
					        {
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
					        // A final copy is needed for the Runnable; the view is attached on the
					        // UI thread, in the order posted.
					        final exTableLayout finalTable = locationItem;
					        runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									_llMain.addView(finalTable);
									
								}
							});
	
						}
						i++;
					}
				}
				else
				{
				
				// Build list of fields to sort the view on
				Collections.sort(businesses, new Comparator<clsTownItem>(){
					public int compare(clsTownItem item1, clsTownItem item2){//sort an arraylist of tgi items alphabetically by name
						return item1.get_name().compareTo(item2.get_name());				
					}
				});
				Collections.sort(businesses, new Comparator<clsTownItem>(){
					public int compare(clsTownItem item1, clsTownItem item2){//sort an arraylist of tgi items alphabetically by category, i.e. pizza, clothing ...
						return item1.get_categoryName().compareTo(item2.get_categoryName());				
					}
				});
				
	
				// c is the position within the current category. At c == 0, getCatSize counts that
				// category by ID, even when the item is then skipped for another town; c moves on
				// only for rows that are shown.
				for (clsTownItem bidness : businesses) {
					boolean go = true;
					// Skip items belonging to another town
					if (townID > 0)
					{
						if (bidness.get_appID() != townID)
						{
							go = false;																			
						}
					}
					if(c == 0)
					getCatSize(bidness.get_categoryID());
					Boolean useMiles = clsShared.UseMiles;
					if (go) {
						// Looks for an existing header by category name in cats. A new header is
						// inflated, queued for display with message 1 before its first row, and
						// recorded in cats.
						exTableLayout catTable = clsShared.catNameExists(cats, bidness.get_categoryName());
						if (catTable == null) {
							catTable = (exTableLayout)inflater.inflate(clsShared.getResourceID(this, "tree_cat_item", "layout"), null);
							catTable.init(exTableLayout.enumType.CATEGORY, bidness, null, bidness.get_categoryName());
							// Add an on click handler
							catTable.setDelegates(exCol_Click);
							Message msg1 = new Message();
							msg1.obj = catTable;
							msg1.what = 1;
							servicesHandler.sendMessage(msg1);
							cats.add(new clsSimpleCategory(catTable, bidness.get_categoryName()));
							_catItems.add(catTable);
						}
						// Add the actual locations now
						exTableLayout locationItem = (exTableLayout)inflater.inflate(clsShared.getResourceID(this, "list_item_location", "layout"), null);
						TableRow tablerow = (TableRow)locationItem.findViewById(clsShared.getResourceID(this, "itemRow", "id"));
						tablerow.setBackgroundResource(clsShared.getResourceID(this, "topandbottomrow_item", "drawable"));
						TextView txtDistance = (TextView)locationItem.findViewById(clsShared.getResourceID(this, "txtDistance", "id"));
						txtDistance.setPadding(0, 0, 0, 4);
						locationItem.init(exTableLayout.enumType.SUBCATEGORY, bidness, catTable, bidness.get_name());
						TextView txtItemName = (TextView)locationItem.findViewById(clsShared.getResourceID(this, "txtLocItemName", "id"));
	
				        txtItemName.setText(bidness.get_categoryName());
		
				        TextView txtItemTitle = (TextView)locationItem.findViewById(clsShared.getResourceID(this, "txtItemTitle", "id"));
	
				        txtItemTitle.setText(bidness.get_name());
				        
				        //bind distance between current location and location
					    TextView txtItemDistance = (TextView)locationItem.findViewById(clsShared.getResourceID(this, "txtDistance", "id"));
					    clsGeoStuff.getDistanceBetween(this, bidness, txtItemDistance, useMiles);   
					    
				        locationItem.getBusinessForLoc(bidness);
				        // Tie the business up and the delegate
				        locationItem.setTag (bidness);
				        locationItem.setDelegates (info_ClickLoc);
				        // Rows start hidden; they belong to the header through init and addChild,
				        // and the header's click handler flips its expanded flag.
				        locationItem.setVisibility(View.GONE);
						_itemItems.add(locationItem);
				        locationItem.setId(4);
				        // With catSize 1 the row keeps the top-and-bottom style and ID 4. With
				        // catSize 3, c = 0, 1 and 2 give the top (ID 1), middle (ID 3) and bottom
				        // (ID 2) styles.
				        if (catSize == 1)
				    	{
				    	}
				    	else
				    	{
				    		if (c == 0)
				    		{
				    			locationItem.setId(1);
				    			tablerow.setBackgroundResource(clsShared.getResourceID(this, "toprow_item", "drawable"));
				    			txtDistance.setPadding(0, 0, 0, 0);
				    		}
				    		else if (c == catSize -1)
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
				     
						// tie the business table back to the business
						Message msg2 = new Message();
						msg2.obj = locationItem;
						msg2.what = 1;
						servicesHandler .sendMessage(msg2);
						bidness.set_tableParent(locationItem);
	
						catTable.addChild(locationItem);
						// After a category's last row, c and catSize go back to 0, so the next
						// item triggers getCatSize again; a category of one resets straight away.
						if (c == catSize - 1)
						{
							c = 0;
							catSize = 0;
						}
						else
							c++;	
					}
					
				}
			}
		}
		
	
		/**
		 * Rebuilds the town-filtered list on each call and counts items whose category ID equals
		 * cat and whose app ID matches townID; a townID of 0 or less matches any town. The Integer
		 * is unboxed for ==, so values are compared, not references. The count is also stored in
		 * catSize, which renderServices relies on.
		 */
		public int getCatSize(Integer cat)
		{
			ArrayList<clsTownItem> businesses;
			ArrayList<clsTownItem> multitownitems;
			if (clsShared.TownsID != -1) {
				multitownitems = clsShared.TGA_DBase.allServices;				
				businesses = new ArrayList<clsTownItem>();
				for (clsTownItem mti : multitownitems) {	
					if (clsShared.TownsID == mti.get_appID()) {
						businesses.add(mti);
					}
				}
			} else { 
				businesses = clsShared.TGA_DBase.allServices;
			}
			catSize = 0;
			for(clsTownItem bidness : businesses )
			{
				int id = bidness.get_categoryID();
				if (id == cat && (townID <= 0 || bidness.get_appID() == townID))
					catSize++;
			}
			return catSize;
		}
		
		/**
		 * Counts items by category name, without the townID check. It also overwrites the catSize
		 * field that renderServices uses.
		 */
		public int getCatSize(String catName)
		{
			ArrayList<clsTownItem> businesses;
			ArrayList<clsTownItem> multitownitems;
			
			if (clsShared.TownsID != -1) {
				multitownitems = clsShared.TGA_DBase.allServices;				
				businesses = new ArrayList<clsTownItem>();
				for (clsTownItem mti : multitownitems) {	
					if (clsShared.TownsID == mti.get_appID()) {
						businesses.add(mti);
					}
				}
			} else { 
				businesses = clsShared.TGA_DBase.allServices;
			}
			catSize = 0;
			for(clsTownItem bidness : businesses )
			{
				String id = bidness.get_categoryName();
				if (id.equals(catName))
					catSize++;
			}
			return catSize;
		}
			
		private OnClickListener cmdFilterClick = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openPopupMenu(v);
				
			}
		};
		
		/**
		 * Builds a dialog with one checkbox row per category, tagged with its name and labelled
		 * with its count, for example "Pizza (3)". Categories already in filterCats start ticked.
		 * OK rebuilds the filter and reloads the list; Cancel just closes the dialog.
		 */
		private void openPopupMenu(View v){
			final Dialog dFilter = new Dialog(Services.this);
	    	// Inflate and set the layout for the dialog
			 final View vi = getLayoutInflater().
					 	inflate(R.layout.filter_menu, null);
	    	
		    dFilter.setContentView(vi);
		    dFilter.setCancelable(true);
		    dFilter.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		    dFilter.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
		    TableLayout table = (TableLayout) vi.findViewById(R.id.rlCategories);
		    
		    //filter categories and add view
		    
		    if(dynamicnames == null){
		    	 dynamicnames = new ArrayList<String>();
		    	 dynamicnames.addAll(catNames); 
		    	 Collections.sort(dynamicnames, new Comparator<String>(){
		    		public int compare(String s1, String s2) {
					return s1.compareToIgnoreCase(s2);
				}});
		    }
		    
		    for (String catName : dynamicnames) {	
		    	TableRow row = (TableRow)LayoutInflater.from(this).inflate(R.layout.filter_item, null);
		    	((CheckBox) row.findViewById(R.id.CatBox)).setTag(catName);
		    	// Calls the String overload, which counts items across every town ID and
		    	// overwrites catSize.
		    	Integer FilterCatSize = getCatSize(catName);
		    	((TextView)row.findViewById(R.id.CatName)).setText(catName + " (" + FilterCatSize + ")");
		    	
		    	if (filterCats != null) {
		    		for (String filterCat : filterCats) {
			    		if(catName.equals(filterCat)){
			    			((CheckBox) row.findViewById(R.id.CatBox)).setChecked(true);
			    		}			    		
			    	}
		    	}
		    	table.addView(row);
		    }
		    
		    ImageButton ok = (ImageButton) vi.findViewById(R.id.btnOK);
		    ok.setOnClickListener(new OnClickListener(){
		    	@Override
		    	public void onClick(View v){
		    		// A new list is built on every OK; with nothing ticked it is empty, so the
		    		// next load is not filtered.
		    		filterCats = new ArrayList<String>();
		    		TableLayout table = (TableLayout) vi.findViewById(R.id.rlCategories);
		    		
		    		int s = table.getChildCount();
		    		String tag = "";
		    		// Every row is read back, and the checkbox tag gives the category name that
		    		// was set when the row was created.
		    		for(int n=0;n<s;n++){
		    			View row = table.getChildAt(n);
		    			CheckBox checkbox = (CheckBox) row.findViewById(R.id.CatBox);
		    			if (checkbox.isChecked()){
		    				tag = checkbox.getTag().toString();
		    				filterCats.add(tag);
		    			}
		    		}
		    			
		    		dFilter.dismiss();
		    		// Reloads so the new filter takes effect, on a new timer and with a new
		    		// progress dialog.
		    		refreshView();
		    	}    	
		    });
		    ImageButton cancel = (ImageButton) vi.findViewById(R.id.btnCancel);
		    cancel.setOnClickListener(new OnClickListener(){
		    	@Override
		    	public void onClick(View v){
		    			dFilter.dismiss();
		    	}    	
		    });
		    
		    dFilter.show();
		}
		
		/**
		 * Reloads the list with the current filter, for example after the user has moved.
		 */
		private OnClickListener cmdRefreshClick = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshView();
			}
		};

		
		@Override
		public void onResume() {
			super.onResume();
		}
		@Override
		public void onPause() {
			super.onPause();
		}
}
