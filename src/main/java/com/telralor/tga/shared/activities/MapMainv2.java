/*
 * A portrait map screen that shows categorised town items as markers, lets the user search among
 * the shown markers, choose the base map type and category layers, and draw a route from the
 * device's last known position to an item. onCreate builds one reusable info-window view with info
 * and directions buttons, then reads the "type" extra: "main" shows the search and layer controls
 * and schedules a layer refresh, while "info" hides them and schedules a zoom to
 * clsShared.CurrentTownItem. Each delayed step runs on a Timer thread that only posts a message to
 * mapProgressHandler, which does the map work and dismisses the loading dialog. Much state is
 * shared through static fields of clsShared, clsGeoStuff and clsGeoStuffv2, and checkedCats is
 * copied into clsGeoStuffv2.resumeCats on pause and back on resume. Directions go through
 * findDirections to GetDirectionsAsyncTask, and handleGetDirectionsResult draws a list of route
 * points as a polyline.
 */
package com.telralor.tga.shared.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.R;
import com.telralor.tga.shared.classes.clsGeoStuff;
import com.telralor.tga.shared.classes.clsGeoStuffv2;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsSimpleCategory;
import com.telralor.tga.shared.classes.clsTownItem;
import com.telralor.tga.shared.misc.GetDirectionsAsyncTask;
import com.telralor.tga.shared.misc.MapClickListener;
import com.telralor.tga.shared.misc.MapWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MapMainv2 extends FragmentActivity 
{
	private SharedPreferences prefs;
	/**
	 * Comes from the "town" extra. Values above 0 make the layer dialog list
	 * clsShared.TownCategories, and the value is passed to every refreshLayers call.
	 */
	private int townID = -1;
	/**
	 * Lower-cased names of the categories ticked in the layer dialog. It stays null until OK is
	 * pressed or onResume restores it, and it is handed to refreshLayers as is.
	 */
	private ArrayList<String> checkedCats;
	/**
	 * A single inflated view that getInfoContents refills for whichever marker is opened, so only
	 * one info window's contents exist at a time.
	 */
	private ViewGroup infoWindow;
	/**
	 * Static. It is set in onCreate and then dismissed and nulled by mapProgressHandler when the
	 * first timer message arrives.
	 */
	private static ProgressDialog _dlgProg;
    private TextView infoTitle;
    private TextView infoSnippet;
	private ImageButton infoButton_dir;
	private ImageButton infoButton_info;
    private MapClickListener dirButtonListener;
    private MapClickListener infoButtonListener;
    /**
     * True when the screen was opened with type "info". In that case markerGetDirections routes to
     * clsShared.CurrentTownItem instead of looking up the tapped marker.
     */
    public static Boolean fromItem = false;
    /**
     * The marker whose info contents were built last. Both info-window buttons act on this marker
     * rather than on the marker passed to their listener.
     */
    private static Marker currentMarker;
    /**
     * Together with _lastIndex this forms a search cursor, so pressing search again with the same
     * text moves on to the next match.
     */
    private String _lastSearch = "";
    private int _lastIndex = 0;
    /**
     * Assigned only when no cached location existed, and then used for the network-provider
     * fallback.
     */
    private static LocationManager _locMan;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
    	try
        {
    		// A layout failure is only logged; every view lookup below still runs afterwards.
    		setContentView(R.layout.mapfragment);
        } 
    	catch(Exception ex)
        {
    		Log.d("ERROR","ContentView");
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Wires the home, search and layer listeners. The visibility of these controls is then
        // adjusted per mode further down.
        setupHomeAndSearch(true,true,false);
        
		SupportMapFragment mapfrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		final MapWrapper mapwrapper = (MapWrapper) findViewById(R.id.map_relative_layout);
		// clsGeoStuffv2.gmap is used from the next lines onward, so this call comes before any use
		// of the map.
		clsGeoStuffv2.createNewMapView(this,mapfrag);
        infoWindow = (ViewGroup)getLayoutInflater().inflate(R.layout.map_info, null);
        infoTitle = (TextView)infoWindow.findViewById(R.id.title);
        infoSnippet = (TextView)infoWindow.findViewById(R.id.snippet);
		infoButton_info = (ImageButton)infoWindow.findViewById(R.id.btn_info);
		// 59 dp is converted to pixels first. For example, at density 2.0 this gives
		// (int)(59*2+0.5) = 118.
		mapwrapper.init(clsGeoStuffv2.gmap, getPixelsFromDp(MapMainv2.this, 59));
		
		// The button gets a MapClickListener as a touch listener, and its onClickConfirmed uses
		// the static currentMarker recorded in getInfoContents.
		infoButtonListener = new MapClickListener(infoButton_info) 
		{
		    @Override
		    protected void onClickConfirmed(View v, Marker marker) 
		    {
		        clsGeoStuffv2.getInfo(currentMarker);
		    }
		};
		infoButton_info.setOnTouchListener(infoButtonListener);
		
		infoButton_dir = (ImageButton)infoWindow.findViewById(R.id.btn_directions);
		dirButtonListener = new MapClickListener(infoButton_dir) 
		{
		    @Override
		    protected void onClickConfirmed(View v, Marker marker) 
		    {
		    	markerGetDirections(currentMarker);
		    }
		};
		
		infoButton_dir.setOnTouchListener(dirButtonListener);
        // Returning null from getInfoWindow keeps the map's default frame and makes it call
        // getInfoContents. That method fills the shared view, records currentMarker and registers
        // the marker and view with mapwrapper.
        clsGeoStuffv2.gmap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() { @Override public View getInfoWindow(Marker marker) { return null; }
		            @Override
		            public View getInfoContents(final Marker marker) 
		            {
		            	infoTitle.setText(marker.getTitle());
		    			infoSnippet.setText(marker.getSnippet());
		            	currentMarker = marker;	
		            	mapwrapper.setMarkerWithInfoWindow(marker, infoWindow);
		            	return infoWindow;
		            }
		        });
        
        // Starts centred on the shared default coordinates before either mode applies its own
        // positioning.
        clsGeoStuffv2.zoomTo(clsShared.CenterLatitude,clsShared.CenterLongitude);
        ImageButton cmdGetDir = (ImageButton)findViewById(clsShared.getResourceID(this,"cmdGetDir","id"));
        // This button is only made visible in "info" mode, where its tag is set to the current
        // town item.
        cmdGetDir.setOnClickListener(getDirections);
        Bundle bundle = getIntent().getExtras();
        // The "type" extra selects the mode below, and the "town" extra feeds townID.
        String which = bundle.getString("type");
        townID = bundle.getInt("town");
		// This dialog is closed only by mapProgressHandler, after one of the two timers below
		// fires.
		_dlgProg = ProgressDialog.show(MapMainv2.this, "", "One moment please...\nLoading the map can sometimes take time.\nPlease be patient.", true);
        
        // Browse mode: the search box, search button and layers button are shown, and the
        // single-item directions button is hidden and untagged.
        if(which.equals("main"))
        {
        	final EditText txtSearch = (EditText)findViewById(clsShared.getResourceID(this,"txtSearch","id"));
        	txtSearch.setVisibility(View.VISIBLE);
        	ImageButton cmdSearch = (ImageButton)findViewById(clsShared.getResourceID(this,"cmdSearch","id"));
        	cmdSearch.setVisibility(View.VISIBLE);
        	ImageButton cmdLayers = (ImageButton)findViewById(clsShared.getResourceID(this,"cmdLayers","id"));
        	cmdLayers.setVisibility(View.VISIBLE);
        	ImageButton cmdGetDir1 = (ImageButton)findViewById(clsShared.getResourceID(this,"cmdGetDir","id"));
        	cmdGetDir1.setTag(null);
        	cmdGetDir1.setVisibility(View.GONE);
        	fromItem = false;
        	// Refresh the layers once the map has had a moment to load
        	Timer tmrMap = new Timer();
    		// After 1000 ms, refLayers posts message 1, which refreshes the layers on the
    		// handler's thread and closes the loading dialog.
    		tmrMap.schedule(new refLayers(), 1000);
    		clsGeoStuffv2.zoomTo(clsShared.CenterLatitude,clsShared.CenterLongitude);
    	}
        else if(which.equals("info"))
    		{
        	final EditText txtSearch = (EditText)findViewById(clsShared.getResourceID(this,"txtSearch","id"));
        	txtSearch.setVisibility(View.INVISIBLE);
        	ImageButton cmdSearch = (ImageButton)findViewById(clsShared.getResourceID(this,"cmdSearch","id"));
        	cmdSearch.setVisibility(View.GONE);
        	ImageButton cmdLayers = (ImageButton)findViewById(clsShared.getResourceID(this,"cmdLayers","id"));
        	cmdLayers.setVisibility(View.GONE);
        	ImageButton cmdGetDir1 = (ImageButton)findViewById(clsShared.getResourceID(this,"cmdGetDir","id"));	
        	cmdGetDir1.setVisibility(View.VISIBLE);
        	cmdGetDir1.setTag(clsShared.CurrentTownItem);
        	fromItem = true;
            Timer tmrMap = new Timer();
    		tmrMap.schedule(new zoomTo(), 1000);
    		}  
    }//end onCreate
       
    /**
     * Each control is found by name through clsShared.getResourceID. Home, the search box and
     * layers are null-checked; when showSearch is false, the search box and button are made
     * invisible instead of wired.
     */
    private void setupHomeAndSearch(boolean showSearch, boolean showLayers, boolean showRefresh)
    {
    	final ImageButton cmdHome = (ImageButton)findViewById(clsShared.getResourceID(this,"cmdHome","id"));
        if(cmdHome != null)
        {
            cmdHome.setTag(this);
            cmdHome.setOnClickListener(home_click);
        }
        
        final EditText txtSearch = (EditText)findViewById(clsShared.getResourceID(this,"txtSearch","id"));
        if(txtSearch != null)
        {
            txtSearch.setTag(this);
            txtSearch.setOnEditorActionListener(txtSearch_OEAL);
            ImageButton cmdSearch = (ImageButton)findViewById(clsShared.getResourceID(this,"cmdSearch","id"));
            if(showSearch)
            {
                cmdSearch.setTag(this);
                cmdSearch.setOnClickListener(search_click);
            }
            else
            {
            	txtSearch.setVisibility(View.INVISIBLE);
            	cmdSearch.setVisibility(View.INVISIBLE);
            }
        }

        final ImageButton cmdLayers = (ImageButton)findViewById(clsShared.getResourceID(this,"cmdLayers","id"));
        if((cmdLayers != null)  && showLayers)
        {
        	cmdLayers.setTag(this);
        	cmdLayers.setOnClickListener(layers_click);
        	cmdLayers.setVisibility(View.VISIBLE);
        }
   }
    
    private OnClickListener home_click = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	// This vibrates without checking clsShared.Sounds, unlike the search and layers
        	// handlers.
        	clsShared.Vib.vibrate(40);
        	finish();
        }
    };
    
    /**
     * Any editor action, such as the keyboard's search or done key, triggers the search button's
     * click. Returning false lets the default action handling continue as well.
     */
    private TextView.OnEditorActionListener txtSearch_OEAL = new TextView.OnEditorActionListener()
    {
     	@Override
     	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
     	{
 			ImageButton cmdSearch = (ImageButton)findViewById(clsShared.getResourceID(MapMainv2.this,"cmdSearch","id"));
 			cmdSearch.performClick();
 			return false;
     	}
    };
    
    private OnClickListener search_click = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	if(clsShared.Sounds){ clsShared.Vib.vibrate(40); }
        	doSearch(v);
        }
    };
    
    /**
     * Finds the next shown item matching the lower-cased text, starting after the previous match,
     * and zooms to it. If nothing matches from the cursor onward, it wraps round and retries once
     * from 0.
     */
    private void doSearch(View v)
    {
        TextView txtSearch = (TextView)findViewById(clsShared.getResourceID(this,"txtSearch","id"));
        String toSearch = txtSearch.getText().toString().toLowerCase();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validation, so it closes even when the text is empty.
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
        
        if(toSearch.trim().equals(""))
        {
        	Toast.makeText(MapMainv2.this,"Please enter some text into the 'Search' field.",Toast.LENGTH_LONG).show();
        	return;
        }
        
        boolean found = false;
        
        // Advances past the last match. For example, with 5 shown items and the last match at 4,
        // the index becomes 5, which exceeds 4, so it wraps to 0. If the text differs from
        // _lastSearch, it also restarts at 0.
        _lastIndex++;
        
        if(_lastIndex > clsGeoStuffv2.shownItems.size() - 1)
        	_lastIndex = 0;
        else if(!toSearch.toLowerCase().equals(_lastSearch.toLowerCase()))
        	_lastIndex = 0;
        
        _lastSearch = toSearch;
        // The checks below treat -1 as no match from the given start index.
        int retVal = clsShared.findInList(clsGeoStuffv2.shownItems, _lastIndex, toSearch, null, true);

        if(retVal != -1)
        {
        	found = true;
        	_lastIndex = retVal;
            clsGeoStuffv2.zoomTo(clsGeoStuffv2.shownItems.get(retVal));
        }
        else
        {
        	// The second pass starts at 0, so a match that lies before the cursor is still found.
        	_lastIndex = 0;
        	retVal = clsShared.findInList(clsGeoStuffv2.shownItems, 0, toSearch, null, true);
        	
        	if(retVal != -1)
        	{
        		found = true;
        		_lastIndex = retVal;
        		clsGeoStuffv2.zoomTo(clsGeoStuffv2.shownItems.get(retVal));
        	}
        }
        
        if(found == false)
        {
        	String msg = "Sorry, no items found containing the text you specified.\n\n";
        	msg += "The map search will only find items marked on the map. Use the 'Layers' button to add searchable items to the map.";
        	Toast.makeText(MapMainv2.this,msg,Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Builds the layer dialog from the current preferences. Changes are saved and the map is
     * refreshed only when OK is pressed; Cancel discards them.
     */
    private OnClickListener layers_click = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	if(clsShared.Sounds){ clsShared.Vib.vibrate(40); }
        	final Context parent = v.getContext();
        	final SharedPreferences pref = MapMainv2.this.getSharedPreferences(clsShared.SettingsID,MODE_PRIVATE);
        	final Dialog idg = new Dialog(parent, clsShared.getResourceID(parent,"sc_dialog","style"));
            idg.requestWindowFeature(Window.FEATURE_NO_TITLE);

            int iPadding = (int) (clsShared.ScreenWidth * 0.1);

            LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(clsShared.getResourceID(parent,"dlg_layers","layout"), (ViewGroup) findViewById(clsShared.getResourceID(parent,"lbRoot","id")));
            // The dialog takes 90% of the screen width and 85% of the height. For example, on a
            // 1080x1920 screen it is 972 x 1632.
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(clsShared.ScreenWidth - iPadding, clsShared.ScreenHeight - (int)(clsShared.ScreenHeight * 0.15));
            idg.setContentView(layout, lp1);
            TextView lblName = (TextView)idg.findViewById(clsShared.getResourceID(parent,"lblName","id"));
    		SpannableString uStr = new SpannableString("Choose Map Layers");
    		uStr.setSpan(new UnderlineSpan(), 0, uStr.length(), 0);
    		lblName.setText(uStr);
            final RadioButton optRoads = (RadioButton)idg.findViewById(clsShared.getResourceID(parent,"optRoads","id"));
            optRoads.setChecked(pref.getBoolean("roads",false));
            final RadioButton optSatellite = (RadioButton)idg.findViewById(clsShared.getResourceID(parent,"optSatellite","id"));
            optSatellite.setChecked(pref.getBoolean("satellite",false));
            final RadioButton optHybrid = (RadioButton)idg.findViewById(clsShared.getResourceID(parent,"optHybrid","id"));
            // Hybrid is checked by default when no preference has been saved yet.
            optHybrid.setChecked(pref.getBoolean("hybrid",true));
            
            final LinearLayout llTownItems = (LinearLayout)idg.findViewById(clsShared.getResourceID(parent,"llTownItems","id"));
		
			ArrayList<clsSimpleCategory> cats = clsShared.Categories;
			
			// Uses the town-specific category list only for a positive town ID, matching the
			// townID that refreshLayers receives.
			if(townID > 0)
				cats = clsShared.TownCategories;
			else
				cats = clsShared.Categories;
			
			boolean first = true;

			for(clsSimpleCategory ci : cats)
		 	{
		    	CheckBox cb = new CheckBox(parent);
		    	cb.setText(ci.get_name());
		    	final String strName = ci.get_name().toLowerCase();
		    	
		    	int px = 150;
		    	DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		    	Math.round(px/(displayMetrics.xdpi/160.0f));
		    	// Converts 150 by the horizontal dpi rather than the density. For example, with an
		    	// xdpi of 320 the padding is 150/2 = 75 px.
		    	int dp1 = Math.round(px/(displayMetrics.xdpi/160.0f));
		    	cb.setPadding(dp1,0,dp1,0);
		    	LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);   
		    	// Negative top margins pull the rows together: the first row gets -5 and each
		    	// later row gets -15.
		    	if(!first)
		    		lp2.topMargin = -15;
		    	else
		    		lp2.topMargin = -5;
		    	
		    	cb.setLayoutParams(lp2);
		    	// The lower-cased name is both the preference key and the entry added to
		    	// checkedCats.
		    	cb.setTag(strName);
		    	cb.setChecked(pref.getBoolean(strName, false));
		    	llTownItems.addView(cb);
		    	first = false;
		 	}
		
			Button cmdClear = (Button)idg.findViewById(clsShared.getResourceID(parent,"cmdLayersClear","id"));
			Button cmdOK = (Button)idg.findViewById(clsShared.getResourceID(parent,"cmdLayersOK","id"));
			Button cmdCancel = (Button)idg.findViewById(clsShared.getResourceID(parent,"cmdLayersCancel","id"));
		
			cmdClear.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
					{
					 // Clear only unticks the category boxes. The map-type radios and stored
					 // preferences stay unchanged until OK is pressed.
					 for (int iCount=0; iCount < llTownItems.getChildCount(); iCount++)
					 {
					  if (llTownItems.getChildAt(iCount) instanceof CheckBox)
					  {
					   ((CheckBox) llTownItems.getChildAt(iCount)).setChecked(false);
					  }
					 }
					}
			});
		
			cmdOK.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
			 		// Saves the three radio states and every box under its tag, then rebuilds
			 		// checkedCats from the ticked boxes only.
			 		SharedPreferences.Editor editor = pref.edit();
			 		editor.putBoolean("roads", optRoads.isChecked());
			 		editor.putBoolean("hybrid", optHybrid.isChecked());
			 		editor.putBoolean("satellite", optSatellite.isChecked());
			 		checkedCats = new ArrayList<String>();
			 		
			 		for(int cCount=0;cCount < llTownItems.getChildCount();cCount++)
			 		{
			 			// Every child is cast to CheckBox, so llTownItems must hold only the boxes
			 			// added above.
			 			CheckBox cb = (CheckBox)llTownItems.getChildAt(cCount);
			 			String strName = (String)cb.getTag();
			 			editor.putBoolean(strName, cb.isChecked());
			 			if(cb.isChecked())
			 				checkedCats.add(strName);
			 		}
			 		
			 		editor.commit();
			 		// With no category ticked, clear() removes everything drawn on the map before
			 		// refreshLayers runs.
			 		if(checkedCats.size() == 0)
			 			clsGeoStuffv2.gmap.clear();
		
			 		idg.dismiss();
					clsGeoStuffv2.refreshLayers(townID,checkedCats);			
				}
			});
		
			// Dismissing without saving leaves the preferences and the map as they were.
			cmdCancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					idg.dismiss();
				}
			});
		
			idg.show();
		}
	};

	/**
	 * Created as a field on the UI thread, so the timer messages are handled there, where map and
	 * dialog calls are made. Message 1 refreshes the layers and message 2 zooms to
	 * clsShared.CurrentTownItem; both close the loading dialog.
	 */
	Handler mapProgressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 1:
					 clsGeoStuffv2.refreshLayers(townID,checkedCats);
					 _dlgProg.dismiss();
					 _dlgProg = null;
					 break;
			     case 2:
			    	 clsGeoStuffv2.zoomTo(clsShared.CurrentTownItem,false,true);
			    	 _dlgProg.dismiss();
					 _dlgProg = null;
					 break;
			     default:
					 break;
			}
		}
	};
	
	/**
	 * Runs on the Timer's own thread, so it does no map work itself and only posts message 1.
	 */
	class refLayers extends TimerTask 
	{
        @Override
        public void run() 
        {
        	mapProgressHandler.sendEmptyMessage(1);
        }
    }
	
	/**
	 * Same pattern as refLayers, but it posts message 2 for the single-item zoom.
	 */
	class zoomTo extends TimerTask 
	{
        @Override
        public void run() 
        {
        	mapProgressHandler.sendEmptyMessage(2);
        }
    }
	
    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onStop()
    {
    	// Location updates registered in onResume are removed here. The Flurry session is ended
    	// after super.onStop().
    	clsShared.LocListener.locMan.removeUpdates(clsShared.LocListener);
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }

    @Override
    public void onPause()
        {
    	//Stop location updates while paused
    	clsShared.LocListener.locMan.removeUpdates(clsShared.LocListener);
    	// The categories are copied into a static list so onResume can restore them if this
    	// instance's field is lost. When checkedCats is null, the previous resumeCats is kept.
    	if(checkedCats != null)
    	{
    		clsGeoStuffv2.resumeCats = new ArrayList<String>();
    		clsGeoStuffv2.resumeCats.addAll(checkedCats);
    	}
    	super.onPause();  
        }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        
        // Runs after onCreate too, so the layers are refreshed here as well as by the browse-mode
        // timer. Network and GPS updates are then requested with the listener's shared intervals.
        if(clsGeoStuffv2.resumeCats != null)
        {
        	checkedCats = new ArrayList<String>();
        	checkedCats.addAll(clsGeoStuffv2.resumeCats);
        }
        
        clsGeoStuffv2.refreshLayers(townID,checkedCats);
        clsShared.LocListener.locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, clsShared.LocListener.gpsUpdateInterval, clsShared.LocListener.gpsMoveInterval, clsShared.LocListener);
        clsShared.LocListener.locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, clsShared.LocListener.gpsUpdateInterval, clsShared.LocListener.gpsMoveInterval, clsShared.LocListener);
    }
    
    /**
     * Picks the destination, either the current town item in single-item mode or the shown item
     * found by the marker's title. It then requests a route from the device's position and frames
     * both points.
     */
    public void markerGetDirections(Marker marker)
	{
		clsTownItem bidness;
		
		if(fromItem)
			bidness = clsShared.CurrentTownItem;
		else
		{
			int retVal = clsShared.findInList(clsGeoStuffv2.shownItems, 0, marker.getTitle(), null, true);
			bidness = clsGeoStuffv2.shownItems.get(retVal);
		}
		 
		// Location fallback order: cached clsGeoStuff.MyLocation, then last known GPS, then last
		// known network. A fix found here is kept in the static field for later calls.
		if(clsGeoStuff.MyLocation == null)
	    {
			_locMan = (LocationManager)MapMainv2.this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			clsGeoStuff.MyLocation = _locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    }
			
		if(clsGeoStuff.MyLocation == null)
			clsGeoStuff.MyLocation = _locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(clsGeoStuff.MyLocation == null)
		{
			// When no fix is available at all, the user is told and no route is requested.
			clsShared.showLocationUnavailable(this);
			return;
		}
			
		final String mode = clsShared.UseDriving ? "driving" : "walking";
		// The route request and the camera move both start here. The camera does not wait for the
		// route.
		findDirections(clsGeoStuff.MyLocation.getLatitude(), clsGeoStuff.MyLocation.getLongitude(), bidness.get_latitude(), bidness.get_longitude(), mode);
		LatLng from  = new LatLng(clsGeoStuff.MyLocation.getLatitude(),clsGeoStuff.MyLocation.getLongitude());
		LatLng to = new LatLng(bidness.get_latitude(),bidness.get_longitude());
		LatLngBounds.Builder b = new LatLngBounds.Builder();
		b.include(from);
		b.include(to);
		LatLngBounds bounds = b.build();
		int padding = 100;
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
	    // Padding is 100 scaled by xdpi/160. For example, with an xdpi of 480 it is
	    // Math.round(100/3.0) = 33.
	    int dp = Math.round(padding/(displayMetrics.xdpi/160.0f));
	    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, dp);
	    clsGeoStuffv2.gmap.animateCamera(cu);
	};
	
	/**
	 * Same flow as markerGetDirections, but the destination is always clsShared.CurrentTownItem,
	 * set as this button's tag in single-item mode.
	 */
	public OnClickListener getDirections = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	if(clsGeoStuff.MyLocation == null)
        	{
        		_locMan = (LocationManager)MapMainv2.this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        		clsGeoStuff.MyLocation = _locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        	}
			
			if(clsGeoStuff.MyLocation == null)
				clsGeoStuff.MyLocation = _locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(clsGeoStuff.MyLocation == null)
			{
				clsShared.showLocationUnavailable(MapMainv2.this);
				return;
			}
			
			final String mode = clsShared.UseDriving ? "driving" : "walking";
			findDirections(clsGeoStuff.MyLocation.getLatitude(), clsGeoStuff.MyLocation.getLongitude(), clsShared.CurrentTownItem.get_latitude(), clsShared.CurrentTownItem.get_longitude(), mode);
			LatLng from  = new LatLng(clsGeoStuff.MyLocation.getLatitude(),clsGeoStuff.MyLocation.getLongitude());
			LatLng to = new LatLng(clsShared.CurrentTownItem.get_latitude(),clsShared.CurrentTownItem.get_longitude());
			LatLngBounds.Builder b = new LatLngBounds.Builder();
			b.include(from);
			b.include(to);
			LatLngBounds bounds = b.build();
			int padding = 100;
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		    int dp = Math.round(padding/(displayMetrics.xdpi/160.0f));
		    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, dp);
		    clsGeoStuffv2.gmap.animateCamera(cu);
        }
    };
    
    /**
     * Adds the points in their given order to one 7-pixel blue line, so the route is drawn in the
     * sequence received. An empty list adds a line with no points.
     */
    public void handleGetDirectionsResult(ArrayList<LatLng> directionPoints) 
    {
    	PolylineOptions rectLine = new PolylineOptions().width(7f).color(Color.BLUE);
 
    	for(int i = 0 ; i < directionPoints.size() ; i++) 
    		rectLine.add(directionPoints.get(i));
    	
    	clsGeoStuffv2.gmap.addPolyline(rectLine);
    }
    
    /**
     * Packs the coordinates as decimal strings, for example 51.5 becomes "51.5", together with the
     * mode, then executes GetDirectionsAsyncTask with this activity.
     */
    public void findDirections(double fromPositionDoubleLat,double fromPositionDoubleLong,double toPositionDoubleLat,double toPositionDoubleLong,String mode) 
    {
    	Map<String, String> map = new HashMap<String, String>();
		map.put("user_current_lat", String.valueOf(fromPositionDoubleLat));
		map.put("user_current_long", String.valueOf(fromPositionDoubleLong));
		map.put("destination_lat", String.valueOf(toPositionDoubleLat));
		map.put("destination_long", String.valueOf(toPositionDoubleLong));
		map.put("directions_mode", mode);
 
		GetDirectionsAsyncTask asyncTask = new GetDirectionsAsyncTask(this);
		asyncTask.execute(map);
    }
    
    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds positive
     * values to the nearest pixel. For example, 59 dp at density 1.5 gives (int)89.0 = 89.
     */
    public static int getPixelsFromDp(Context context, float dp) 
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
    }
}//end MapMainv2
