/*
 * Runs the map screen. onCreate builds the shared map view, reads the "type" and "town" extras,
 * shows a progress dialog and schedules a one-shot timer task. The task posts a message code to
 * mapProgressHandler, which on the UI thread either refreshes the layers (code 1) or zooms to the
 * current item (code 2), then dismisses the dialog. The search box cycles through matching shown
 * items, and the layers dialog saves its choices to shared preferences before refreshing overlays.
 * The menu key opens a bottom menu whose social actions depend on network, location providers and
 * sign-in state, while location updates follow onResume and onPause/onStop.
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
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import android.widget.TextView.OnEditorActionListener;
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
import com.telralor.tga.shared.misc.AlertDialogManager;
import com.telralor.tga.shared.misc.ConnectionDetector;
import com.telralor.tga.shared.misc.TwitterUtils;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MapMain extends MapActivity {

	/**
	 * One-shot timer created in onCreate; whichever task runs cancels it after posting its
	 * message, so its background thread ends.
	 */
	private Timer tmrMap;
	/**
	 * Shown in onCreate and dismissed and set to null by mapProgressHandler once the delayed
	 * task's message arrives.
	 */
	private static ProgressDialog _dlgProg;
	/**
	 * Text of the previous search, compared with the new text to decide whether to continue from
	 * _lastIndex or restart at 0.
	 */
	private String _lastSearch = "";
	/**
	 * Index in ShownItems of the last match; repeating the same search starts one past it.
	 */
	private int _lastIndex = 0;
	/**
	 * Taken from the "town" extra; a value above 0 selects town categories in the layers dialog
	 * and is passed to refreshLayers.
	 */
	private int townID = -1;
	private ConnectionDetector cd;
	private SharedPreferences prefs;
	AlertDialogManager alert = new AlertDialogManager();
	
	/**
	 * Created on the first menu key press in onKeyUp and reused afterwards.
	 */
	MenuDialog customMenuDialog;

	private OnClickListener menu_showOptions = new OnClickListener() {
		public void onClick(View v) {
			Intent prefIntent = new Intent(MapMain.this, Preferences.class);
			MapMain.this.startActivity(prefIntent);
		}
	};
	
	/**
	 * Passes "map" under the key built from PackageName plus ".currentPage".
	 */
	private OnClickListener menu_showHelp = new OnClickListener() {
		public void onClick(View v) {
			Intent helpIntent = new Intent(getBaseContext(), Help.class);
			helpIntent.putExtra(clsShared.PackageName + ".currentPage", "map");
			startActivity(helpIntent);
		}
	};
	
	/**
	 * When offline, offers a dialog whose OK opens the wireless settings; when online, opens
	 * Social and closes the menu.
	 */
	private OnClickListener menu_showConnect = new OnClickListener()	{
		@Override
		public void onClick(View v) {
			cd = new ConnectionDetector(getApplicationContext());
			if (!cd.isConnectingToInternet())	{
				AlertDialog.Builder builder = new AlertDialog.Builder(MapMain.this);
				builder.setTitle("Requires Network Connection");
				builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()	{
					public void onClick(DialogInterface dialogInterface, int i)	{
						Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						MapMain.this.startActivity(intent);
					}
				});

				// Turning off touch-outside cancelling keeps a stray tap from dismissing the
				// prompt.
				Dialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			} else {

				Intent connectIntent = new Intent(MapMain.this, Social.class);
				MapMain.this.startActivity(connectIntent);
				
				customMenuDialog.dismiss();
			}
			
		}
	};

	/**
	 * Needs a network connection and both the GPS and network location providers; the tweet is
	 * sent and the menu closed only when the user is signed in.
	 */
	private OnClickListener menu_showTweetLoc = new OnClickListener()	{
		@Override
		public void onClick(View v) {
			cd = new ConnectionDetector(getApplicationContext());
			if (!cd.isConnectingToInternet())	{
				AlertDialog.Builder builder = new AlertDialog.Builder(MapMain.this);
				builder.setTitle("Requires Network Connection");
				builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()	{
					public void onClick(DialogInterface dialogInterface, int i)	{
						Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						MapMain.this.startActivity(intent);
					}
				});

				Dialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			} else {
				LocationManager lm = (LocationManager) MapMain.this.getSystemService(Context.LOCATION_SERVICE);
				
				// If either provider is off, the user is asked to enable location services
				// instead.
				if ((lm.isProviderEnabled( LocationManager.GPS_PROVIDER)) && (lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER ))) {
				
					if (TwitterUtils.isSignedIn(prefs))	{
						clsTwitterLoc.tweet(MapMain.this, prefs);
						customMenuDialog.dismiss();
					}
				} else {
					clsGeoStuff.requestLocationService(MapMain.this);
				}
			}
			
			
		}
	};

	/**
	 * Has the same network and provider gating as the tweet action, but publishes only when the
	 * active Facebook session exists and is open.
	 */
	private OnClickListener menu_showPostLoc = new OnClickListener()	{
		@Override
		public void onClick(View v) {
			cd = new ConnectionDetector(getApplicationContext());
			if (!cd.isConnectingToInternet())	{
				AlertDialog.Builder builder = new AlertDialog.Builder(MapMain.this);
				builder.setTitle("Requires Network Connection");
				builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()	{
					public void onClick(DialogInterface dialogInterface, int i)	{
						Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						MapMain.this.startActivity(intent);
					}
				});

				Dialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			} else {
				LocationManager lm = (LocationManager) MapMain.this.getSystemService(Context.LOCATION_SERVICE);
				
				if ((lm.isProviderEnabled( LocationManager.GPS_PROVIDER)) && (lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER ))) {
					Session session = Session.getActiveSession();
					if ((session != null) && (session.isOpened()))	{
						// The database is replaced, opened and fully loaded before getTGItem is
						// asked for the "location" item.
						clsShared.TGA_DBase = new clsDBase(MapMain.this);
						clsShared.TGA_DBase.openDatabase(null);
						clsShared.TGA_DBase.getAllItems();
						
						clsTownItem tgi = clsShared.TGA_DBase.getTGItem("location");
						clsFacebookLoc.publishStory(tgi, MapMain.this);
					}
				} else {
					clsGeoStuff.requestLocationService(MapMain.this);
				}
			
			}
			
		}
	};
	
	/**
	 * Bottom menu built from the menu layout; onKeyUp on the activity shows it, and the override
	 * below lets the same key close it.
	 */
	private class MenuDialog extends AlertDialog {

		 public MenuDialog(Context context) {
		  super(context);
		  
		  View cus_menu = getLayoutInflater().inflate(R.layout.menu, null);
		     setView(cus_menu);
		 }
		 
		 /**
		  * While the dialog has focus, the menu key dismisses it; every other key goes to the
		  * default handling.
		  */
		 public boolean onKeyUp(int keyCode, KeyEvent event) {
			  boolean handled = false;
			  
			  if (keyCode == KeyEvent.KEYCODE_MENU) {
			   this.dismiss();
			   handled = true;
			  } else {
			   handled = super.onKeyUp(keyCode, event);
			  }
			  
			  return handled;
			 }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try	{
			// The layout is looked up by name through getResourceID rather than a generated
			// constant.
			setContentView(clsShared.getResourceID(this, "map", "layout")); 
		} catch (Exception e)	{
			Log.d("sdsad", "dsfdsf");
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Keeps the soft keyboard hidden on entry even though the search field exists.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Wires home, search and layers; refresh is passed as false.
		setupHomeAndSearch(true, true, false);

		// createNewMapView must run first because it fills clsGeoStuff.mapView, which is added to
		// the page on the next lines.
		clsGeoStuff.createNewMapView(this);

		LinearLayout mapPage = (LinearLayout)findViewById(clsShared.getResourceID(this, "mapPage", "id"));
		mapPage.addView(clsGeoStuff.mapView);
		
		ImageButton cmdGetDir = (ImageButton)findViewById(clsShared.getResourceID(this, "cmdGetDir", "id"));
		cmdGetDir.setOnClickListener(clsShared.infoBox_Directions);
		
		// The launching intent must carry extras with a "type" of "main" or "info" and an int
		// "town"; getExtras returns null when there are none.
		Bundle bundle = getIntent().getExtras();
		String which = bundle.getString("type");
		townID = bundle.getInt("town");
		
		// Indeterminate dialog that stays up until the timer task's message reaches
		// mapProgressHandler.
		_dlgProg = ProgressDialog.show(this, "", "One moment please...\nLoading the map can sometimes take time.\nPlease be patient.", true);
		
		// Main mode shows search and layers, hides directions with its tag cleared, centres on the
		// shared centre point and refreshes layers after one second.
		if (which.equals("main"))	{
			((EditText)findViewById(clsShared.getResourceID(this, "txtSearch", "id"))).setVisibility(View.VISIBLE);
			((ImageButton)findViewById(clsShared.getResourceID(this, "cmdSearch", "id"))).setVisibility(View.VISIBLE);
			((ImageButton)findViewById(clsShared.getResourceID(this, "cmdLayers", "id"))).setVisibility(View.VISIBLE);

			ImageButton cmdGetDir1 = (ImageButton)findViewById(clsShared.getResourceID(this, "cmdGetDir", "id"));
			cmdGetDir1.setTag(null);
			cmdGetDir1.setVisibility(View.GONE);
			
			// The one-second delay runs on the timer thread, so refLayers only posts code 1 and
			// the handler does the view work.
			tmrMap = new Timer();
			tmrMap.schedule(new refLayers(), 1000);

			clsGeoStuff.zoomTo(clsShared.CenterLatitude, clsShared.CenterLongitude);

		} else if (which.equals("info"))	{
			((EditText)findViewById(clsShared.getResourceID(this, "txtSearch", "id"))).setVisibility(View.INVISIBLE);
			((ImageButton)findViewById(clsShared.getResourceID(this, "cmdSearch", "id"))).setVisibility(View.GONE);
			((ImageButton)findViewById(clsShared.getResourceID(this, "cmdLayers", "id"))).setVisibility(View.GONE);
			
			ImageButton cmdGetDir1 = (ImageButton)findViewById(clsShared.getResourceID(this, "cmdGetDir", "id"));
			cmdGetDir1.setVisibility(View.VISIBLE);
			cmdGetDir1.setTag(clsShared.CurrentTownItem);
			
			// After one second the zoomTo task posts code 2 so the map zooms to the current item
			// on the UI thread.
			tmrMap = new Timer();
			tmrMap.schedule(new zoomTo(), 1000);
		}
	}
	
	@Override 
	public void onBackPressed() {
		super.onBackPressed();
		
		finish();
	}
	
	/**
	 * MapActivity requires this; the screen never displays a route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 * Code 1 comes from refLayers and code 2 from zoomTo; other codes are ignored.
	 */
	Handler mapProgressHandler = new Handler()	{
		public void handleMessage(Message msg)	{
			
			switch (msg.what)	{
				case 1:
					clsGeoStuff.refreshLayers();
					// Nulling the static reference after dismissing drops the dialog and, through
					// it, this activity.
					_dlgProg.dismiss();
					_dlgProg = null;
					break;
				case 2:
					clsGeoStuff.zoomTo(clsShared.CurrentTownItem, false, true);
					_dlgProg.dismiss();
					_dlgProg = null;
					break;
				default:
					break;
					
			}
		}
	};
	
	/**
	 * Removes location updates and ends the analytics session begun in onStart.
	 */
	@Override
	  protected void onStop() {
		clsShared.LocListener.locMan.removeUpdates(clsShared.LocListener);
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	  }
	
	  @Override
	  public void onPause() {
		  // Updates stop while the screen is paused and are registered again in onResume.
		  clsShared.LocListener.locMan.removeUpdates(clsShared.LocListener);
		 
		  super.onPause();
	  }
	  
	  @Override
	  public void onResume() {
	      super.onResume();

  		// The same listener is registered for both the network and GPS providers, with one
  		// interval and one minimum distance.
  		clsShared.LocListener.locMan.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 
				clsShared.LocListener.gpsUpdateInterval, 
				clsShared.LocListener.gpsMoveInterval, 
				clsShared.LocListener);
  		
		clsShared.LocListener.locMan.requestLocationUpdates( 
				LocationManager.GPS_PROVIDER, 
				clsShared.LocListener.gpsUpdateInterval, 
				clsShared.LocListener.gpsMoveInterval, 
				clsShared.LocListener);	  
	          
	  }

	  
	  @Override
	  public void onStart() {
	    super.onStart();
	    // The analytics key is read from the string resource named "flurryKey".
	    FlurryAgent.onStartSession(this, getString(clsShared.getResourceID(this, "flurryKey", "string")));
	  }
	
	/**
	 * ACTION_VIEW intents with web-style data ("http", which also covers "https", or "www") open
	 * through showWebPage and return without starting an activity. Data starting with "###" has
	 * every "###" removed, so "###tel:123" becomes "tel:123" before the normal start. An intent
	 * with no action throws on getAction().equals; the catch lets it fall through to the normal
	 * start, as happens for the explicit Preferences and Social intents.
	 */
	@Override
	public void startActivity(Intent intent) {
	    try	{
		    if (intent.getAction().equals(Intent.ACTION_VIEW))	{
		    	if (intent.getData() != null)	{
		    		String strData = intent.getDataString();
		    		if (strData.startsWith("http") || strData.startsWith("https") || strData.startsWith("www"))	{
		    			clsShared.showWebPage(this, strData, "");
		    			return;
		    		} else if (strData.startsWith("###"))	{
		    			// Links marked with "###" are passed on without the marker
		    			Uri u = Uri.parse(strData.replace("###", ""));
		    			intent.setData(u);
		    		}
		    	}
		    }
	    } catch (Exception e)	{
	    	
	    }
	    
	    super.startActivity(intent);
	}
	
	/**
	 * The menu key only shows the menu when the "menu_enabled" string resource is empty. Otherwise
	 * handled stays false and super is not called for that key.
	 */
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event) { 
	    boolean handled = false;
		String menu_enabled = getString(clsShared.getResourceID(this, "menu_enabled", "string"));
	    
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	if (customMenuDialog == null)	{
	    		customMenuDialog = new MenuDialog(this);
	    	}
	    	
	    	
	    	// The window attributes are changed in place, so the menu sits at the bottom with
	    	// content height.
	    	WindowManager.LayoutParams wmlp = customMenuDialog.getWindow().getAttributes();
	    	wmlp.gravity = Gravity.BOTTOM;
	    		
	    	wmlp.height = LayoutParams.WRAP_CONTENT;
	    	
	    	if (menu_enabled.equals(""))	{

		   // show comes before the findViewById calls because an AlertDialog builds its content
		   // views when first shown; the lookups would find nothing before that.
		   customMenuDialog.show();
		   
		   // Options gets its listener but is disabled and given the disabled icon.
		   Button options = (Button) customMenuDialog.findViewById(R.id.Options);
		   options.setOnClickListener(menu_showOptions);
		   options.setEnabled(false);
		   Drawable drawableTop = getResources().getDrawable(R.drawable.mnu_options_dis);
		   options.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
		   
		   
		   Button help = (Button) customMenuDialog.findViewById(R.id.Help);
		   help.setOnClickListener(menu_showHelp);
		   
		   ImageButton connect = (ImageButton) customMenuDialog.findViewById(R.id.Connect);
		   connect.setOnClickListener(menu_showConnect);
		   
		   ImageButton tweetloc = (ImageButton) customMenuDialog.findViewById(R.id.TweetLocation);
		   tweetloc.setOnClickListener(menu_showTweetLoc);
		   // Sign-in is checked on every menu press, so the tweet button's icon and enabled state
		   // follow the current login.
		   if (TwitterUtils.isSignedIn(prefs))	{
			   tweetloc.setImageResource(R.drawable.social_item7);
			   tweetloc.setEnabled(true);
		   } else {
			   tweetloc.setImageResource(R.drawable.social_item7_dis);
			   tweetloc.setEnabled(false);
		   }
		   
		   
		   // Post is always disabled and gets no listener.
		   ImageButton fbpost = (ImageButton) customMenuDialog.findViewById(R.id.Post);
		   fbpost.setEnabled(false);
		   fbpost.setImageResource(R.drawable.social_item2_dis);
		   
		   ImageButton fbpostloc = (ImageButton) customMenuDialog.findViewById(R.id.PostLocation);
		   fbpostloc.setOnClickListener(menu_showPostLoc);
		   // Location posting is enabled only when the active Facebook session exists and is open.
		   Session session = Session.getActiveSession();
			if ((session == null) || (session.isOpened()==false))	{
				fbpostloc.setEnabled(false);
				fbpostloc.setImageResource(R.drawable.social_item4_dis);
			} else {
				fbpostloc.setImageResource(R.drawable.social_item4);
				fbpostloc.setEnabled(true);
			}
		   
		   handled = true;
	    	}
		   
	    } else {
	        handled = super.onKeyUp(keyCode, event);
	    }
	    
	    return handled;
	}

	/**
	 * Each view's tag is set to this activity so the shared listeners can find it; the home
	 * button, the search field and the layers button are null-checked first.
	 */
	private void setupHomeAndSearch(boolean showSearch, boolean showLayers, boolean showRefresh)	{
		ImageButton cmdHome = (ImageButton)findViewById(clsShared.getResourceID(this, "cmdHome", "id"));
		if (cmdHome != null)	{
			cmdHome.setTag(this);
			cmdHome.setOnClickListener(home_click);
		}

		EditText txtSearch = (EditText) findViewById(clsShared.getResourceID(this, "txtSearch", "id"));
		if (txtSearch != null)	{
			txtSearch.setTag(this);
			txtSearch.setOnEditorActionListener(txtSearch_OEAL);

			ImageButton cmdSearch = (ImageButton) findViewById(clsShared.getResourceID(this, "cmdSearch", "id"));
			// With showSearch false, both the field and its button are hidden instead of wired.
			if (showSearch)	{
				cmdSearch.setTag(this);
				cmdSearch.setOnClickListener(search_click);
			} else {
				txtSearch.setVisibility(View.INVISIBLE);
				cmdSearch.setVisibility(View.INVISIBLE);
			}
}

		ImageButton cmdLayers = (ImageButton) findViewById(clsShared.getResourceID(this, "cmdLayers", "id"));
		// Layers is wired and shown only when the button exists and showLayers is true.
		if ((cmdLayers != null) && (showLayers))	{
			cmdLayers.setTag(this);
			cmdLayers.setOnClickListener(layers_click);
			cmdLayers.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Vibrates for 40 ms regardless of clsShared.Sounds, then closes the map.
	 */
	private OnClickListener home_click = new OnClickListener() {
		public void onClick(View v) {
			clsShared.Vib.vibrate(40);
			finish();
		}
	};

	/**
	 * An editor action clicks the search button of the activity stored in the field's tag, so the
	 * keyboard action and the button share one path. Returning false leaves the default action
	 * handling in place.
	 */
	private OnEditorActionListener txtSearch_OEAL = new TextView.OnEditorActionListener() {

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			MapMain parent = (MapMain)v.getTag();
			ImageButton cmdSearch = (ImageButton)parent.findViewById(clsShared.getResourceID(MapMain.this, "cmdSearch", "id"));
			cmdSearch.performClick();

			return false;
		}

	};
	
	/**
	 * Vibration is gated on clsShared.Sounds; the search itself always runs.
	 */
	private OnClickListener search_click = new OnClickListener() {
		public void onClick(View v) {
			if (clsShared.Sounds == true)
				clsShared.Vib.vibrate(40);
			MapMain.this.doSearch(v);
		}
	};
	
	/**
	 * Lowercases the text and hides the keyboard. Blank input shows a hint, "me" zooms to the
	 * user's position, and anything else searches the items shown on the map, continuing from the
	 * last match.
	 */
	private void doSearch(View v)	{

		TextView txtSearch = (TextView) findViewById(clsShared.getResourceID(MapMain.this, "txtSearch", "id"));
		String toSearch = txtSearch.getText().toString().toLowerCase();
		
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
		
		if (toSearch.trim().equals("")) {
			Toast.makeText(MapMain.this, "Please enter some text into the 'Search' field.", Toast.LENGTH_LONG).show();
		} else {
			boolean found = false;
			
			// "me" records the text but leaves _lastIndex alone.
			if (toSearch.toLowerCase().equals("me")) {
				_lastSearch = toSearch;
				
				clsGeoStuff.zoomToMe();
				found = true;

			} else {
				// Example with 5 shown items: a repeated "park" after a match at 2 starts at 3;
				// after a match at 4 the index 5 passes 4 and wraps to 0; new text also restarts
				// at 0.
				_lastIndex += 1;
				if (_lastIndex > clsGeoStuff.TownItemsOverlay.ShownItems.size() - 1) {
					_lastIndex = 0;
				} else if (!(toSearch.toLowerCase().equals(_lastSearch.toLowerCase()))) {
					_lastIndex = 0;
				}

				_lastSearch = toSearch;

				// findInList returns the matching index or -1 in this code; a hit moves the map to
				// that item and becomes the next starting point.
				int retVal = clsShared.findInList(clsGeoStuff.TownItemsOverlay.ShownItems, _lastIndex, toSearch, null, true);
				
				if (retVal != -1) {
					found = true;
					_lastIndex = retVal;

					clsGeoStuff.zoomTo(clsGeoStuff.TownItemsOverlay.ShownItems.get(retVal));
				} else {
					_lastIndex = 0;
					retVal = clsShared.findInList(clsGeoStuff.TownItemsOverlay.ShownItems, 0, toSearch, null, true);
					if (retVal != -1) {
						found = true;
						_lastIndex = retVal;

						clsGeoStuff.zoomTo(clsGeoStuff.TownItemsOverlay.ShownItems.get(retVal));
					}	
				}
			}
			
			// The message notes that only items marked on the map are searched.
			if (!found) {
				String msg = "Sorry, no items found containing the text you specified.\n\n";
				msg += "The map search will only find items marked on the map. Use the 'Layers' button to add searchable items to the map.";

				Toast.makeText(MapMain.this, msg, Toast.LENGTH_LONG).show();
			}


		}
	}

	/**
	 * Runs on the timer thread, so it only posts code 2; cancelling the timer from inside its own
	 * task lets this run finish and then stops the thread.
	 */
	class zoomTo extends TimerTask  {
        public void run() {
        	mapProgressHandler.sendEmptyMessage(2);
        	tmrMap.cancel(); // its one task is done
        }
	}
	
	/**
	 * Same pattern as zoomTo, but posts code 1 for a layer refresh.
	 */
	class refLayers extends TimerTask  {
        public void run() {
        	mapProgressHandler.sendEmptyMessage(1);
        	tmrMap.cancel(); // its one task is done
        }
	}

	/**
	 * Builds the layers dialog from the settings preferences file, sized to 90% of the screen
	 * width and 85% of its height. For example, 480x800 gives 432x680.
	 */
	private OnClickListener layers_click = new OnClickListener() {
		public void onClick(View v) {
			if (clsShared.Sounds == true)
				clsShared.Vib.vibrate(40);
			
			final Context parent = v.getContext();
			final SharedPreferences pref = getSharedPreferences(clsShared.SettingsID, 0);
			final Dialog layersDialog = new Dialog(parent, clsShared.getResourceID(parent, "sc_dialog", "style"));
			layersDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			int iPadding = (int)(clsShared.ScreenWidth * .1);

			LayoutInflater inflater = (LayoutInflater) parent.getSystemService(LAYOUT_INFLATER_SERVICE); 
			View layout = inflater.inflate(clsShared.getResourceID(parent, "dlg_layers", "layout"), (ViewGroup)findViewById(clsShared.getResourceID(parent, "lbRoot", "id"))); 
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams((clsShared.ScreenWidth - iPadding), (clsShared.ScreenHeight - (int)(clsShared.ScreenHeight * .15)));

			layersDialog.setContentView(layout, lp1);

			TextView lblName = (TextView)layersDialog.findViewById(clsShared.getResourceID(parent, "lblName", "id"));
			SpannableString uStr = new SpannableString("Choose Map Layers");
			uStr.setSpan(new UnderlineSpan(), 0, uStr.length(), 0);
			lblName.setText(uStr);
			
			final RadioButton optRoads = (RadioButton)layersDialog.findViewById(clsShared.getResourceID(parent, "optRoads", "id"));
			// Roads defaults to off and hybrid to on when nothing is saved yet.
			optRoads.setChecked(pref.getBoolean("roads", false));
			
			final RadioButton optHybrid = (RadioButton)layersDialog.findViewById(clsShared.getResourceID(parent, "optHybrid", "id"));
			optHybrid.setChecked(pref.getBoolean("hybrid", true));
			
			final LinearLayout llTownItems = (LinearLayout)layersDialog.findViewById(clsShared.getResourceID(parent, "llTownItems", "id"));
			
			boolean first = true;
			ArrayList<clsSimpleCategory> Cats;
			// A town ID above 0 lists town categories; otherwise the general categories are
			// listed.
			if (townID > 0)	{
				Cats = clsShared.TownCategories;
			} else {
				Cats = clsShared.Categories;
			}
			
			for (clsSimpleCategory ci: Cats)	{
				CheckBox cb = new CheckBox(parent);
				cb.setText(ci.get_name());
				
				String strName = ci.get_name().toLowerCase();
				cb.setPadding(50,  0, 0, 0);
				
		    	LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    	// The first checkbox gets a -5 top margin and the rest -15, which tightens the
		    	// list.
		    	if (first == false)
		    		lp2.topMargin = -15;
		    	else
		    		lp2.topMargin = -5;
		    	
		    	cb.setLayoutParams(lp2);
		    	// The lowercased category name is both the tag and the preference key that OK
		    	// later writes.
		    	cb.setTag(strName);
				
				cb.setChecked(pref.getBoolean(strName, false));
				llTownItems.addView(cb);
				
				first = false;
			}
			
			
			final CheckBox chkMyLoc = (CheckBox)layersDialog.findViewById(clsShared.getResourceID(parent, "chkLayerMyLoc", "id"));
			chkMyLoc.setChecked(pref.getBoolean("myloc", false));
			
			Button cmdClear = (Button)layersDialog.findViewById(clsShared.getResourceID(parent, "cmdLayersClear", "id"));
			Button cmdOK = (Button)layersDialog.findViewById(clsShared.getResourceID(parent, "cmdLayersOK", "id"));
			Button cmdCancel = (Button)layersDialog.findViewById(clsShared.getResourceID(parent, "cmdLayersCancel", "id"));

			// Clear unchecks the categories and my-location and empties the map overlays at once,
			// but saves nothing and leaves the radio buttons unchanged.
			cmdClear.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb;
					
					
					for (int iCount = 0; iCount < llTownItems.getChildCount(); iCount++)	{
						if (llTownItems.getChildAt(iCount) instanceof CheckBox)	{
							cb = (CheckBox)llTownItems.getChildAt(iCount);
							cb.setChecked(false);
						}
					}

					
					chkMyLoc.setChecked(false);
					
					clsGeoStuff.mapView.getOverlays().clear();
				}
			});

			// Saves the map type, each category under its tag, and my-location, commits
			// synchronously, then refreshes layers for townID. It casts every child of llTownItems
			// to CheckBox, relying on that layout holding only the boxes added above.
			cmdOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final SharedPreferences.Editor editor = pref.edit();
					
					editor.putBoolean("roads", optRoads.isChecked());
					editor.putBoolean("hybrid", optHybrid.isChecked());
					
					CheckBox cb;
					for (int cCount = 0; cCount < llTownItems.getChildCount(); cCount++)	{
						cb = (CheckBox)llTownItems.getChildAt(cCount);
						String strName = (String)cb.getTag();
						editor.putBoolean(strName, cb.isChecked());
					}

					editor.putBoolean("myloc", chkMyLoc.isChecked());

					editor.commit();
					layersDialog.dismiss();
					
					clsGeoStuff.refreshLayers(townID);
				}
			});
			
			// Cancel discards unsaved choices; overlays already cleared by Clear stay cleared.
			cmdCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					layersDialog.dismiss();
				}
			});
			
			layersDialog.show();
			
			
		}
	};
	
}
