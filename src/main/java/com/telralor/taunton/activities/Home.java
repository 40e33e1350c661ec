/*
 * Runs the app's start screen. onCreate fills shared static settings in clsShared and reads saved
 * preferences through getSettings, before setupHome uses them to build one of three home layouts:
 * a carousel, a fixed list or icons placed by screen proportions. Taps on any layout carry a text
 * tag, which homeItemClicked maps to the activity to open, and the menu key opens a dialog of
 * options and social actions. A Timer runs StartupTask once, which loads the database and the
 * category list and then signals startupHandler to hide the splash on the main thread. The same
 * Timer repeatedly runs autoUpdate, which relies on the database StartupTask sets up, to check for
 * data updates and offer them in a dialog.
 */
package com.telralor.taunton.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.telralor.taunton.R;
import com.telralor.tga.shared.activities.About;
import com.telralor.tga.shared.activities.AtoZ;
import com.telralor.tga.shared.activities.Feedback;
import com.telralor.tga.shared.activities.Food;
import com.telralor.tga.shared.activities.Help;
import com.telralor.tga.shared.activities.MapMainv2;
import com.telralor.tga.shared.activities.Preferences;
import com.telralor.tga.shared.activities.Services;
import com.telralor.tga.shared.activities.Shopping;
import com.telralor.tga.shared.activities.Social;
import com.telralor.tga.shared.activities.Transport;
import com.telralor.tga.shared.activities.VouchersList;
import com.telralor.tga.shared.adapters.clsHomeCarouselAdapter;
import com.telralor.tga.shared.adapters.wsAdapter;
import com.telralor.tga.shared.animation.clsAnimator;
import com.telralor.tga.shared.classes.clsDBase;
import com.telralor.tga.shared.classes.clsExceptionHandler;
import com.telralor.tga.shared.classes.clsFacebookLoc;
import com.telralor.tga.shared.classes.clsGeoStuff;
import com.telralor.tga.shared.classes.clsLocListener;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsSimpleCategory;
import com.telralor.tga.shared.classes.clsTownItem;
import com.telralor.tga.shared.classes.clsTwitterLoc;
import com.telralor.tga.shared.classes.clsUpdater;
import com.telralor.tga.shared.extenders.exActivity;
import com.telralor.tga.shared.extenders.exGallery;
import com.telralor.tga.shared.misc.AlertDialogManager;
import com.telralor.tga.shared.misc.ConnectionDetector;
import com.telralor.tga.shared.misc.TwitterUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds on exActivity, whose setupHomeAndSearch, setupLayers and resizeRegions methods are called
 * from here.
 */
public class Home extends exActivity {
	/**
	 * Height of llMain last passed to resizeThing; starting at 0 means the first positive height
	 * seen always triggers a resize.
	 */
	private int _lastHeight = 0;
	private LinearLayout _llMain;
	
	private Gallery _galHome;
	/**
	 * Created only when HomeView is "1"; home_selected keeps its currentIndex in step with the
	 * gallery selection.
	 */
	private clsHomeCarouselAdapter _galHomeAdapter;
	/**
	 * Static so that the static cancelUpdate_Click listener can reach it; stays null until the
	 * user accepts an update offer.
	 */
	private static clsUpdater _updater;
	
	private SharedPreferences prefs;
	private ConnectionDetector cd;

	/**
	 * endUpdate dismisses this dialog and clears it, but only when it has been set.
	 */
	private ProgressDialog _dlgProg;
	
	/**
	 * Handed to each new clsUpdater; it vibrates for 40 ms whatever the Sounds setting is, then
	 * cancels the running updater if one exists.
	 */
	private static OnClickListener cancelUpdate_Click = new OnClickListener() {
		public void onClick(View v) {
			clsShared.Vib.vibrate(40);
			if (_updater != null)
				_updater.cancelMe();
		}
	};

	/**
	 * Splash overlay shown while StartupTask loads data; startupHandler hides it.
	 */
	private RelativeLayout _splash;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.home);
		}
		catch (Exception e) {
			Log.d("sdsad","dsfdsf");
		}
		// Shared static configuration is filled in first, because the shared activities and
		// helpers called later read it from clsShared.
		clsShared.DefaultTextColour = Color.WHITE;
		clsShared.DefaultTextShadowColour = Color.BLACK;
		clsShared.SettingsID = "TauntonTG";
		clsShared.CenterLatitude = 51.014966243651635;
		clsShared.CenterLongitude = -3.102940320968628; 
		clsShared.requireRegister = false;
		try {
			// Stores this app's own package name; if the lookup fails, the stack trace is printed
			// and PackageName keeps its earlier value.
			clsShared.PackageName=getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Registers the map and events activity classes so that shared code can open them without
		// naming them directly.
		clsShared.MapClass =  MapMainv2.class;
		clsShared.EventsClass = InfoRoot.class;

		
		// Loads HomeView, Icons and the other preferences before setupHome reads them; false stops
		// it from rebuilding the home screen itself, since setupHome is called below anyway.
		getSettings(false);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Screen size is stored before setupHome runs, because the free-placed layout works out
        // every icon size and margin from ScreenWidth and ScreenHeight.
        clsShared.ScreenHeight = displaymetrics.heightPixels;
        clsShared.ScreenWidth = displaymetrics.widthPixels;
		// app_id must be a plain integer string, or parseInt throws and onCreate fails.
		clsShared.AppID = Integer.parseInt(this.getString(R.string.app_id));
		prefs = PreferenceManager.getDefaultSharedPreferences(this);  
		
		_llMain = (LinearLayout) findViewById(R.id.llMain);
		// A global layout listener fires on every layout pass, so it checks for a positive,
		// changed height: a change from 0 to 1200 calls resizeThing once, and later passes at 1200
		// do nothing.
		ViewTreeObserver observer = _llMain.getViewTreeObserver();
		observer.addOnGlobalLayoutListener( new OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				int height = _llMain.getHeight();
				if (height>0) {
					if (height!=_lastHeight) {
						_lastHeight = height;
						resizeThing(height);
					}
				}
			}
		});
		
		// The view is cast to exGallery but kept in a Gallery field, so only Gallery methods are
		// used on it here.
		_galHome = (exGallery) findViewById(R.id.galHome);
		_galHome.setOnItemSelectedListener(home_selected);
		_galHome.setOnItemClickListener(carouselItemClicked);
		
		clsGeoStuff.ctx = getApplicationContext();
		// The new handler is built around the previous default handler and then installed as the
		// default for all threads.
		clsExceptionHandler myHandler = new clsExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
		clsShared.LocListener = new clsLocListener();
		clsShared.Vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		_splash = (RelativeLayout) findViewById(R.id.relSplash);
		setupHomeAndSearch(false, false, false);
		setupHome();

		// Without mounted external storage, only a message is shown, and its OK button (okEnd)
		// ends the process; social setup, the menu button and both timers are then never started.
		if (!Environment.getExternalStorageState().equals(
	            Environment.MEDIA_MOUNTED)) {
	        clsShared.showOKMessage(Home.this, "NO SD Card", "Unfortunately, this app will not run if your phone does not have an installed SD card. Please contact support@helpdesk.example for further information.", okEnd);
	    } 
		else {
			clsShared.initSocial(Home.this);
			clsShared.initToolbar(Home.this);
			Button btnMenu = (Button) findViewById(R.id.cmdMenu);
			btnMenu.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Fakes a menu key press; the MENU branch of onKeyUp never reads the event, so
					// passing null works there.
					onKeyUp(KeyEvent.KEYCODE_MENU, null);
				}
			});
			// Timer delays are in milliseconds: StartupTask runs once after 2000 ms, and
			// autoUpdate runs first after update_timer ms and then every update_timer ms after
			// that, on the Timer's background thread.
			int update_timer = Integer.parseInt(this.getString(R.string.update_timer)); 
			Timer tmr = new Timer();
			tmr.schedule(new StartupTask(), 2000);
			tmr.scheduleAtFixedRate(new autoUpdate(), update_timer, update_timer);			
		}
	}

	/**
	 * Passes the measured llMain height to the inherited resizeRegions.
	 */
	private void resizeThing(int height) {
		super.resizeRegions(height);
	}	
		
	/**
	 * Finishes and then kills its own process, so leaving the home screen ends the whole app and
	 * the static clsShared state starts fresh on the next launch.
	 */
	public void onBackPressed() {
		finish();
		int pid = Process.myPid();
	    Process.killProcess(pid);			
	}
	
	public void onResume() {
		super.onResume();
		// true lets getSettings rebuild the home screen when the layout, background or icon
		// preference changed while another activity, such as Preferences, was showing.
		getSettings(true);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Flurry sessions are paired: started here and ended in onStop.
		FlurryAgent.onStartSession(this, this.getString(R.string.flurryKey));
	}  

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Used by the no-storage message; it ends the app in the same way as onBackPressed.
	 */
	DialogInterface.OnClickListener okEnd = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Home.this.finish();
			int pid = Process.myPid();
		    Process.killProcess(pid);    		
		}
	};

	/**
	 * Every launch from this activity and its listeners passes through here. For ACTION_VIEW
	 * intents with data, web-looking strings open in-app through showWebPage instead, and a "###"
	 * prefix is stripped, so "###tel:123" becomes "tel:123" (replace removes every occurrence).
	 * Explicit intents such as those made by gotoAbout have a null action, so getAction().equals
	 * throws; the catch swallows that, and the intent is launched unchanged.
	 */
	public void startActivity(Intent intent) {
		try {
			if (intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null) { 
				String strData = intent.getDataString();
				if (strData.startsWith("http") || strData.startsWith("https") || strData.startsWith("www")) {
					clsShared.showWebPage(this, strData, "Info");
					return;
				}
				if (strData.startsWith("###")) {
					Uri u = Uri.parse(strData.replace("###", ""));
					intent.setData(u);
				}
			}
		}
		catch (Exception ex) {
			// do nothing
		}
		super.startActivity(intent);
	};

	/**
	 * Created lazily on the first menu key press and reused after that.
	 */
	MenuDialog customMenuDialog;

	/**
	 * Inflates R.layout.menu as its whole content; pressing the menu key while it is open
	 * dismisses it, so the key toggles the menu.
	 */
	private class MenuDialog extends AlertDialog {
		public MenuDialog(Context context) {
			super(context);

			View cus_menu = getLayoutInflater().inflate(R.layout.menu, null);
			setView(cus_menu);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean retVal;
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				dismiss();
				retVal = true;
			} else {
				retVal = super.onKeyUp(keyCode, event);
			}
			return retVal;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean retVal;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (customMenuDialog==null)
				customMenuDialog = new MenuDialog(this);

			// Window gravity and height are set before show, so they apply to the dialog window
			// every time it opens.
			WindowManager.LayoutParams wmlp = customMenuDialog.getWindow().getAttributes();
			wmlp.gravity = Gravity.BOTTOM;
			wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			customMenuDialog.show();

			// Buttons are looked up after show, because the dialog's content view is only
			// installed when it is first created, and show triggers that.
			Button options = (Button) customMenuDialog.findViewById(R.id.Options);
			options.setOnClickListener(menu_showOptions);

			Button help = (Button) customMenuDialog.findViewById(R.id.Help);
			help.setOnClickListener(menu_showHelp);

			ImageButton connect = (ImageButton) customMenuDialog.findViewById(R.id.Connect);
			connect.setOnClickListener(menu_showConnect);
			
			ImageButton tweetloc = (ImageButton) customMenuDialog.findViewById(R.id.TweetLocation);
			tweetloc.setOnClickListener(menu_showTweetLoc);
			if (TwitterUtils.isSignedIn(prefs)) { 
				tweetloc.setImageResource(R.drawable.social_item7);
				tweetloc.setEnabled(true);
			}
			else {
				tweetloc.setImageResource(R.drawable.social_item7_dis);
				tweetloc.setEnabled(false);
			}
			
			ImageButton fbpost = (ImageButton) customMenuDialog.findViewById(R.id.Post);
			// The post button is always disabled and never given a listener.
			fbpost.setEnabled(false);
			fbpost.setImageResource(R.drawable.social_item2_dis);
			
			ImageButton fbpostloc = (ImageButton) customMenuDialog.findViewById(R.id.PostLocation);
			fbpostloc.setOnClickListener(menu_showPostLoc); 
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) { 
				fbpostloc.setImageResource(R.drawable.social_item4);
				fbpostloc.setEnabled(true);
			}
			else { 
				fbpostloc.setEnabled(false);
				fbpostloc.setImageResource(R.drawable.social_item4_dis);
			} 
			
			retVal = true;
		} else {
			retVal = super.onKeyUp(keyCode, event);
		}
		return retVal;
	}

	private OnClickListener menu_showOptions = new OnClickListener() {
		public void onClick(View v) { 
			// Preferences changes take effect when onResume calls getSettings(true).
			Intent prefIntent = new Intent(Home.this, Preferences.class);
			Home.this.startActivity(prefIntent);
		}
	};

	private OnClickListener menu_showHelp = new OnClickListener() {
		public void onClick(View v) {
			Intent helpIntent = new Intent(getBaseContext(), Help.class);
			// Tells Help which page it was opened from.
			helpIntent.putExtra("com.telralor.taunton.currentPage", "home");
			Home.this.startActivity(helpIntent);
		}
	};

	/**
	 * When offline, it offers the wireless settings screen instead. The menu dialog stays open in
	 * that case and is dismissed only after Social is launched.
	 */
	private OnClickListener menu_showConnect = new OnClickListener() {
		public void onClick(View v) {
			cd = new ConnectionDetector(getApplicationContext());
			if (!cd.isConnectingToInternet()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
				builder.setTitle("Requires Network Connection");
				builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialogInterface, int i) {
			            // This intent's action is not ACTION_VIEW, so the overridden startActivity
			            // passes it straight through.
			            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			            startActivity(intent);       		
			    	}
				});
				Dialog alertDialog = builder.create();
				// Only touches outside the dialog are blocked from closing it; it has no cancel
				// button.
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
			else {
				Intent connectIntent = new Intent(Home.this, Social.class);
				Home.this.startActivity(connectIntent);
				customMenuDialog.dismiss();
			}
		}
	};

	/**
	 * Needs a connection, and both the GPS and network location providers enabled. If either
	 * provider is off, the user is asked to enable location. If the user is not signed in to
	 * Twitter, nothing happens, which matches the disabled button.
	 */
	private OnClickListener menu_showTweetLoc = new OnClickListener() {
		public void onClick(View v) {
			cd = new ConnectionDetector(getApplicationContext());
			if (!cd.isConnectingToInternet()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
				builder.setTitle("Requires Network Connection");
				builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialogInterface, int i) {
			            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			            startActivity(intent);       		
			    	}
				});
				Dialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
			else {
				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
	
				if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					if (TwitterUtils.isSignedIn(prefs)) {
						clsTwitterLoc.tweet(Home.this, prefs);
						customMenuDialog.dismiss();
					}
				}
				else {
					clsGeoStuff.requestLocationService(Home.this);
				}
			}
		}
	};
	
	/**
	 * Needs the same conditions as the tweet action plus an opened Facebook Session. It opens a
	 * fresh clsDBase, loads every item and publishes the item stored under the key "location".
	 * Unlike the tweet action, it leaves the menu open afterwards.
	 */
	private OnClickListener menu_showPostLoc = new OnClickListener() {
		public void onClick(View v) {
			cd = new ConnectionDetector(getApplicationContext());
			if (!cd.isConnectingToInternet()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
				builder.setTitle("Requires Network Connection");
				builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialogInterface, int i) {
			            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			            startActivity(intent);       		
			    	}
				});
				Dialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
			else {
				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
	
				if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	 				Session session = Session.getActiveSession();
					if (session != null && session.isOpened()) {
						clsShared.TGA_DBase = new clsDBase(Home.this);
						clsShared.TGA_DBase.openDatabase(null);
						clsShared.TGA_DBase.getAllItems();
						clsTownItem tgi = clsShared.TGA_DBase.getTGItem("location"); 
						clsFacebookLoc.publishStory(tgi, Home.this);
					}
				}
				else {
					clsGeoStuff.requestLocationService(Home.this);
				}
			}
		}
	};
	
	/**
	 * Each carousel cell must be a RelativeLayout whose first child carries the routing tag, which
	 * is then handled exactly as a direct tap.
	 */
	private OnItemClickListener carouselItemClicked = new OnItemClickListener() {
		@Override
	    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			RelativeLayout parent = (RelativeLayout) view;
			homeItemClicked.onClick(parent.getChildAt(0));
	    }		
	};
	
	/**
	 * Routes a tapped view by its String tag, ignoring case, so the free layout's "Map" and the
	 * list's "map" both open the map. A tag matching no branch does nothing, and a null tag would
	 * throw on toLowerCase.
	 */
	private OnClickListener homeItemClicked = new OnClickListener() {
		public void onClick(View v) {
			// Vibration feedback follows the Sounds preference.
			if (clsShared.Sounds) clsShared.Vib.vibrate(40);    		
			String tag = (String) v.getTag();
			// The map branch checks the connection here, and gotoMap checks it again.
			if (tag.toLowerCase().equals("map")) {
				if (!clsShared.amIOnline(Home.this)) { 
					clsShared.requestNetwork(Home.this, false);
				}
				else {
					gotoMap();
				}
			}
			else if (tag.toLowerCase().equals("about")) {
				gotoAbout();
			}
			else if (tag.toLowerCase().equals("shopping")) {
				gotoShopping();
			}
			else if (tag.toLowerCase().equals("services")) {
				gotoServices();
			}
			else if (tag.toLowerCase().equals("food")) {
				gotoFood();
			}
			else if (tag.toLowerCase().equals("transport")) {
				gotoTransport();
			}
			else if (tag.toLowerCase().equals("atoz")) {
				gotoAtoZ();
			}
			else if (tag.toLowerCase().equals("info")) {
				gotoInfo();
			}
			else if (tag.toLowerCase().equals("special")) {
				gotoSpecials();
			}
			else if (tag.toLowerCase().equals("feedback")) {
				gotoFeedback();
			}
		}		
	};

	/**
	 * When a carousel item is selected, its index is recorded, the indicator dots are recoloured,
	 * and each item is rotated according to which side of the selection it sits on. Items are
	 * found by a view id equal to their position, and each view's tag holds its current angle as
	 * an Integer. For example, selecting 3 rotates ids 2, 1, 0 to -50 and ids 4 onward to 50, each
	 * walk stopping at the first id with no view, and turns view 3 to 0.
	 */
	private OnItemSelectedListener home_selected = new OnItemSelectedListener() {
		@SuppressWarnings("deprecation")
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			_galHomeAdapter.currentIndex = position;
			LinearLayout circles = (LinearLayout) findViewById(R.id.carouselCircles);
			// Dots are counted from 1 but addressed at i-1, so dot 0 matches position 0; there
			// must be one dot per adapter item, as setupHome creates them.
			for (int i = 1; i <= _galHomeAdapter.getCount(); i++) {
				ImageView circle = (ImageView) circles.getChildAt(i-1);
				if ((i-1) == position) {
					circle.setImageResource(clsShared.getResourceID(Home.this, "circle_black", "drawable"));
				}
				else {
					circle.setImageResource(clsShared.getResourceID(Home.this, "circle_white", "drawable"));
				}
			}			
            int end;
			int start;
			int prev = position-1;
			View prevItem = parent.findViewById(prev);
			while (prevItem!=null) {
               	end=-50;
               	// Each rotation starts from the angle saved in the tag and saves the new angle, so
               	// the next selection animates from where this one left the item.
               	start= (Integer) prevItem.getTag();
               	clsAnimator.galleryRotation(prevItem, start, end, false, true);	
            	prevItem.setTag(end);
            	prev--;
            	prevItem = parent.findViewById(prev);
            }
            
            int next = position+1;
			View nextItem = parent.findViewById(next);
			while (nextItem!=null) {
               	end=50;
               	start= (Integer) nextItem.getTag();
               	clsAnimator.galleryRotation(nextItem, start, end, false, true);	
            	nextItem.setTag(end);
            	next++;
            	nextItem = parent.findViewById(next);
            }
            end=0;
            start= (Integer) view.getTag();
           	clsAnimator.galleryRotation(view, start, end, false, false);	
        	view.setTag(end);
        }

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
	 * Picks an icon set from Icons, then builds the layout chosen by HomeView: "1" gives the
	 * carousel, "3" the fixed list, and any other value the free-placed icons. Icons must be
	 * numeric, or parseInt throws; values outside 2 to 11 keep the default icons. The carousel
	 * uses its own image names and ignores the chosen icon set.
	 */
	private void setupHome() {
		super.setupLayers();
		
		int mapIconID = R.drawable.map;
		int aboutIconID = R.drawable.about;
		int shoppingIconID = R.drawable.shopping;
		int servicesIconID = R.drawable.services;
		int foodIconID = R.drawable.food;
		int transportIconID = R.drawable.transport;
		int atozIconID = R.drawable.atoz;
		int specialIconID = R.drawable.special;
		int feedbackIconID = R.drawable.feedback;
		int infoIconID = R.drawable.info;

		// Values 2 to 11 select green, red, cyan, blue and silver sets, each in two variants: even
		// values take "one" and odd values take "two".
		switch (Integer.parseInt(clsShared.Icons)) {
		case 2:
			mapIconID = R.drawable.green_map_one;
			aboutIconID = R.drawable.green_about_one;
			shoppingIconID = R.drawable.green_shopping_one;
			servicesIconID = R.drawable.green_services_one;
			foodIconID = R.drawable.green_food_one;
			transportIconID = R.drawable.green_transport_one;
			atozIconID = R.drawable.green_atoz_one;
			specialIconID = R.drawable.green_special_one;
			feedbackIconID = R.drawable.green_feedback_one;
			infoIconID = R.drawable.green_info_one;
			break;
		case 3:
			mapIconID = R.drawable.green_map_two;
			aboutIconID = R.drawable.green_about_two;
			shoppingIconID = R.drawable.green_shopping_two;
			servicesIconID = R.drawable.green_services_two;
			foodIconID = R.drawable.green_food_two;
			transportIconID = R.drawable.green_transport_two;
			atozIconID = R.drawable.green_atoz_two;
			specialIconID = R.drawable.green_special_two;
			feedbackIconID = R.drawable.green_feedback_two;
			infoIconID = R.drawable.green_info_two;
			break;
		case 4:
			mapIconID = R.drawable.red_map_one;
			aboutIconID = R.drawable.red_about_one;
			shoppingIconID = R.drawable.red_shopping_one;
			servicesIconID = R.drawable.red_services_one;
			foodIconID = R.drawable.red_food_one;
			transportIconID = R.drawable.red_transport_one;
			atozIconID = R.drawable.red_atoz_one;
			specialIconID = R.drawable.red_special_one;
			feedbackIconID = R.drawable.red_feedback_one;
			infoIconID = R.drawable.red_info_one;
			break;
		case 5:
			mapIconID = R.drawable.red_map_two;
			aboutIconID = R.drawable.red_about_two;
			shoppingIconID = R.drawable.red_shopping_two;
			servicesIconID = R.drawable.red_services_two;
			foodIconID = R.drawable.red_food_two;
			transportIconID = R.drawable.red_transport_two;
			atozIconID = R.drawable.red_atoz_two;
			specialIconID = R.drawable.red_special_two;
			feedbackIconID = R.drawable.red_feedback_two;
			infoIconID = R.drawable.red_info_two;
			break;
		case 6:
			mapIconID = R.drawable.cyan_map_one;
			aboutIconID = R.drawable.cyan_about_one;
			shoppingIconID = R.drawable.cyan_shopping_one;
			servicesIconID = R.drawable.cyan_services_one;
			foodIconID = R.drawable.cyan_food_one;
			transportIconID = R.drawable.cyan_transport_one;
			atozIconID = R.drawable.cyan_atoz_one;
			specialIconID = R.drawable.cyan_special_one;
			feedbackIconID = R.drawable.cyan_feedback_one;
			infoIconID = R.drawable.cyan_info_one;
			break;
		case 7:
			mapIconID = R.drawable.cyan_map_two;
			aboutIconID = R.drawable.cyan_about_two;
			shoppingIconID = R.drawable.cyan_shopping_two;
			servicesIconID = R.drawable.cyan_services_two;
			foodIconID = R.drawable.cyan_food_two;
			transportIconID = R.drawable.cyan_transport_two;
			atozIconID = R.drawable.cyan_atoz_two;
			specialIconID = R.drawable.cyan_special_two;
			feedbackIconID = R.drawable.cyan_feedback_two;
			infoIconID = R.drawable.cyan_info_two;
			break;
		case 8:
			mapIconID = R.drawable.blue_map_one;
			aboutIconID = R.drawable.blue_about_one;
			shoppingIconID = R.drawable.blue_shopping_one;
			servicesIconID = R.drawable.blue_services_one;
			foodIconID = R.drawable.blue_food_one;
			transportIconID = R.drawable.blue_transport_one;
			atozIconID = R.drawable.blue_atoz_one;
			specialIconID = R.drawable.blue_special_one;
			feedbackIconID = R.drawable.blue_feedback_one;
			infoIconID = R.drawable.blue_info_one;
			break;
		case 9:
			mapIconID = R.drawable.blue_map_two;
			aboutIconID = R.drawable.blue_about_two;
			shoppingIconID = R.drawable.blue_shopping_two;
			servicesIconID = R.drawable.blue_services_two;
			foodIconID = R.drawable.blue_food_two;
			transportIconID = R.drawable.blue_transport_two;
			atozIconID = R.drawable.blue_atoz_two;
			specialIconID = R.drawable.blue_special_two;
			feedbackIconID = R.drawable.blue_feedback_two;
			infoIconID = R.drawable.blue_info_two;
			break;
		case 10:
			mapIconID = R.drawable.silver_map_one;
			aboutIconID = R.drawable.silver_about_one;
			shoppingIconID = R.drawable.silver_shopping_one;
			servicesIconID = R.drawable.silver_services_one;
			foodIconID = R.drawable.silver_food_one;
			transportIconID = R.drawable.silver_transport_one;
			atozIconID = R.drawable.silver_atoz_one;
			specialIconID = R.drawable.silver_special_one;
			feedbackIconID = R.drawable.silver_feedback_one;
			infoIconID = R.drawable.silver_info_one;
			break;
		case 11:
			mapIconID = R.drawable.silver_map_two;
			aboutIconID = R.drawable.silver_about_two;
			shoppingIconID = R.drawable.silver_shopping_two;
			servicesIconID = R.drawable.silver_services_two;
			foodIconID = R.drawable.silver_food_two;
			transportIconID = R.drawable.silver_transport_two;
			atozIconID = R.drawable.silver_atoz_two;
			specialIconID = R.drawable.silver_special_two;
			feedbackIconID = R.drawable.silver_feedback_two;
			infoIconID = R.drawable.silver_info_two;
			break;
		}
		RelativeLayout relHome = (RelativeLayout) findViewById(R.id.relHome); 		
		ScrollView scHome = (ScrollView) findViewById(R.id.scrlMain);
		LinearLayout carouselHome = (LinearLayout) findViewById(R.id.llCarousel);
		// Each carousel entry is a label, a drawable name and a routing tag, and the tag must
		// match a branch in homeItemClicked.
		if (clsShared.HomeView.equals("1")) {
			_galHomeAdapter = new clsHomeCarouselAdapter(this);
			_galHomeAdapter.addItem("About Taunton", "cs_about", "about");
			_galHomeAdapter.addItem("Shopping", "cs_shopping", "shopping");
			_galHomeAdapter.addItem("Services", "cs_services", "services");
			_galHomeAdapter.addItem("Food & Leisure", "cs_food_leisure", "food");
			_galHomeAdapter.addItem("Travel & Accommodation", "cs_travel_accommodation", "transport");
			_galHomeAdapter.addItem("Map", "cs_map", "map");
			_galHomeAdapter.addItem("Information", "cs_info", "info");
			_galHomeAdapter.addItem("A to Z", "cs_atoz", "atoz");
			_galHomeAdapter.addItem("Special Offers", "cs_specials", "special");
			_galHomeAdapter.addItem("Feedback", "cs_feedback", "feedback");
			_galHomeAdapter.renderCarousel();
			_galHome.setAdapter(_galHomeAdapter);
			LinearLayout circles = (LinearLayout) findViewById(R.id.carouselCircles);
			// Cleared first so that a rebuild from onResume does not add a second row of dots; the
			// first dot is black to match the gallery's starting item.
			circles.removeAllViews();
			for (int i = 1; i <= _galHomeAdapter.getCount(); i++) {
				ImageView circle = new ImageView(this);
				if (i==1) {
					circle.setImageResource(clsShared.getResourceID(Home.this, "circle_black", "drawable"));					
				}
				else {
					circle.setImageResource(clsShared.getResourceID(Home.this, "circle_white", "drawable"));
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(3, 0, 3, 0);
				circle.setLayoutParams(lp);
				circles.addView(circle);
			}
			relHome.setVisibility(View.GONE);
			carouselHome.setVisibility(View.VISIBLE);
			scHome.setVisibility(View.GONE);
		} // if(HomeView == 1)
		else if (clsShared.HomeView.equals("3")) {
			relHome.setVisibility(View.GONE);
			scHome.setVisibility(View.VISIBLE);
			carouselHome.setVisibility(View.GONE);
			FrameLayout listItem = (FrameLayout) findViewById(R.id.llItemMap); 
			listItem.setOnClickListener(homeItemClicked);	 		
			TextView lblItem = (TextView)listItem.findViewById(R.id.txtListLabel);
			lblItem.setText("Map");
			clsShared.setLabelStyle(lblItem);	 		
			ImageView icon = (ImageView)listItem.findViewById(R.id.imageIcon);
			icon.setImageResource(mapIconID);
			listItem.setTag("map");
	 		
			FrameLayout listItem1 = (FrameLayout) findViewById(R.id.llItemAbout);
			listItem1.setOnClickListener(homeItemClicked);
			TextView lblItem1 = (TextView)listItem1.findViewById(R.id.txtListLabel);
			lblItem1.setText("About Taunton");
			clsShared.setLabelStyle(lblItem1);	 	
			ImageView icon1 = (ImageView)listItem1.findViewById(R.id.imageIcon);
			icon1.setImageResource(aboutIconID);
			listItem1.setTag("about");
	 		
			FrameLayout listItem2 = (FrameLayout) findViewById(R.id.llItemShopping);
			listItem2.setOnClickListener(homeItemClicked);
			TextView lblItem2 = (TextView)listItem2.findViewById(R.id.txtListLabel);
			lblItem2.setText("Shopping");
			clsShared.setLabelStyle(lblItem2);	 	
			ImageView icon2 = (ImageView)listItem2.findViewById(R.id.imageIcon);
			icon2.setImageResource(shoppingIconID);
			listItem2.setTag("shopping");
	 		
			FrameLayout listItem3 = (FrameLayout) findViewById(R.id.llItemServices);
			listItem3.setOnClickListener(homeItemClicked);
			TextView lblItem3 = (TextView)listItem3.findViewById(R.id.txtListLabel);
			lblItem3.setText("Services");
			clsShared.setLabelStyle(lblItem3);	 	
			ImageView icon3 = (ImageView)listItem3.findViewById(R.id.imageIcon);
			icon3.setImageResource(servicesIconID);
			listItem3.setTag("services");
		
			FrameLayout listItem4 = (FrameLayout) findViewById(R.id.llItemFood);
			listItem4.setOnClickListener(homeItemClicked);
			TextView lblItem4 = (TextView)listItem4.findViewById(R.id.txtListLabel);
			lblItem4.setText("Food & Leisure");
			clsShared.setLabelStyle(lblItem4);	 	
			ImageView icon4 = (ImageView)listItem4.findViewById(R.id.imageIcon);
			icon4.setImageResource(foodIconID);
			listItem4.setTag("food");
		
			FrameLayout listItem5 = (FrameLayout) findViewById(R.id.llItemTransport);
			listItem5.setOnClickListener(homeItemClicked);
			TextView lblItem5 = (TextView)listItem5.findViewById(R.id.txtListLabel);
			lblItem5.setText("Travel & Accommodation");
			clsShared.setLabelStyle(lblItem5);	 	
			ImageView icon5 = (ImageView)listItem5.findViewById(R.id.imageIcon);
			icon5.setImageResource(transportIconID);
			listItem5.setTag("transport");
		
			FrameLayout listItem6 = (FrameLayout) findViewById(R.id.llItemAtoZ);
			listItem6.setOnClickListener(homeItemClicked);
			TextView lblItem6 = (TextView)listItem6.findViewById(R.id.txtListLabel);
			lblItem6.setText("A to Z");
			clsShared.setLabelStyle(lblItem6);	 	
			ImageView icon6 = (ImageView)listItem6.findViewById(R.id.imageIcon);
			icon6.setImageResource(atozIconID);
			listItem6.setTag("atoz");
		
			FrameLayout listItem7 = (FrameLayout) findViewById(R.id.llItemInfo);
			listItem7.setOnClickListener(homeItemClicked);
			TextView lblItem7 = (TextView)listItem7.findViewById(R.id.txtListLabel);
			lblItem7.setText("Info");
			clsShared.setLabelStyle(lblItem7);	 	
			ImageView icon7 = (ImageView)listItem7.findViewById(R.id.imageIcon);
			icon7.setImageResource(infoIconID);
			listItem7.setTag("info");	
		
			FrameLayout listItem8 = (FrameLayout) findViewById(R.id.llItemSpecial);
			listItem8.setOnClickListener(homeItemClicked);
			TextView lblItem8 = (TextView)listItem8.findViewById(R.id.txtListLabel);
			lblItem8.setText("Special Offers");
			clsShared.setLabelStyle(lblItem8);	 	
			ImageView icon8 = (ImageView)listItem8.findViewById(R.id.imageIcon);
			icon8.setImageResource(specialIconID);
			listItem8.setTag("special");
		
			FrameLayout listItem9 = (FrameLayout) findViewById(R.id.llItemFeedback);
			listItem9.setOnClickListener(homeItemClicked);
			TextView lblItem9 = (TextView)listItem9.findViewById(R.id.txtListLabel);
			lblItem9.setText("Feedback");
			clsShared.setLabelStyle(lblItem9);	 	
			ImageView icon9 = (ImageView)listItem9.findViewById(R.id.imageIcon);
			icon9.setImageResource(feedbackIconID);
			listItem9.setTag("feedback"); 
		}
		else {
			// Views are removed first so that a rebuild adds no duplicates, and every size and
			// margin comes from the stored screen size. With a 480x800 screen and icon set 1:
			// iconSize 144 and iconHMiddle 168; mapIconSize 168 and mapIconHMiddle 156; the map
			// top is 240-84=156.
			relHome.removeAllViews();
			relHome.setVisibility(View.VISIBLE); 
			scHome.setVisibility(View.GONE);
			carouselHome.setVisibility(View.GONE);
			
			int mapIconSize = (int) (clsShared.ScreenWidth * 0.35);
			int iconSize = (int) (clsShared.ScreenWidth * 0.3);
			if (Integer.parseInt(clsShared.Icons) > 1) { // icon sets other than the first are drawn smaller
				mapIconSize = (int) (clsShared.ScreenWidth * 0.3);
				iconSize = (int) (clsShared.ScreenWidth * 0.25);
			}
			int iconHMiddle = clsShared.ScreenWidth / 2 - iconSize / 2;
			int mapIconHMiddle = clsShared.ScreenWidth / 2 - mapIconSize / 2;
	
			// Tops are fractions of the whole display height taken in onCreate, not of relHome's
			// own height.
			int mapIconTop = (int) (clsShared.ScreenHeight * 0.30 - mapIconSize / 2);
			ImageView iv = new ImageView(this);
			iv.setImageResource(mapIconID);
			// Capital "Map" still routes correctly, because homeItemClicked lowercases tags.
			iv.setTag("Map");
			iv.setOnClickListener(homeItemClicked);
			RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(
					mapIconSize, mapIconSize);
			rParam.leftMargin = mapIconHMiddle;
			rParam.topMargin = mapIconTop;
			relHome.addView(iv, rParam);
	
			// Left-column icons sit at 2% of the width from the left edge; iconHRight puts
			// right-column icons the same distance from the right edge.
			int iconHLeft = (int) (clsShared.ScreenWidth * 0.02);
			int iconVTop2 = (int) (clsShared.ScreenHeight * 0.0916);
			iv = new ImageView(this);
			iv.setImageResource(shoppingIconID);
			iv.setTag("shopping");
			iv.setOnClickListener(homeItemClicked);
			rParam = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rParam.leftMargin = iconHLeft;
			rParam.topMargin = iconVTop2;
			relHome.addView(iv, rParam);
	
			int iconHRight = (int) (clsShared.ScreenWidth - (clsShared.ScreenWidth * 0.02) - iconSize);
			iv = new ImageView(this);
			iv.setImageResource(servicesIconID);
			iv.setTag("services");
			iv.setOnClickListener(homeItemClicked);
			rParam = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rParam.leftMargin = iconHRight;
			rParam.topMargin = iconVTop2;
			relHome.addView(iv, rParam);
	
			// On an 800-pixel-high screen with iconSize 144, this centres the middle row at 40% of
			// the height: 320-72=248.
			int iconVMiddle1 = (int) (clsShared.ScreenHeight * 0.40 - iconSize / 2);
			iv = new ImageView(this);
			iv.setImageResource(transportIconID);
			iv.setTag("transport");
			iv.setOnClickListener(homeItemClicked);
			rParam = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rParam.leftMargin = iconHRight;
			rParam.topMargin = iconVMiddle1;
			relHome.addView(iv, rParam);
	
			iv = new ImageView(this);
			iv.setImageResource(foodIconID);
			iv.setTag("food");
			iv.setOnClickListener(homeItemClicked);
			rParam = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rParam.leftMargin = iconHLeft;
			rParam.topMargin = iconVMiddle1;
			relHome.addView(iv, rParam);
	
			int iconVBottom1 = (int) (clsShared.ScreenHeight * 0.55);
			iv = new ImageView(this);
			iv.setImageResource(atozIconID);
			iv.setTag("atoz");
			iv.setOnClickListener(homeItemClicked);
			rParam = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rParam.leftMargin = iconHRight;
			rParam.topMargin = iconVBottom1;
			relHome.addView(iv, rParam);
	
			iv = new ImageView(this);
			iv.setImageResource(specialIconID);
			iv.setTag("special");
			iv.setOnClickListener(homeItemClicked);
			rParam = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rParam.leftMargin = iconHLeft;
			rParam.topMargin = iconVBottom1;
			relHome.addView(iv, rParam);
	
			int iconVTop1 = (int) (clsShared.ScreenHeight * 0.02);
			iv = new ImageView(this);
			iv.setImageResource(aboutIconID);
			iv.setTag("about");
			iv.setOnClickListener(homeItemClicked);
			rParam = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rParam.leftMargin = iconHMiddle;
			rParam.topMargin = iconVTop1;
			relHome.addView(iv, rParam);
	
			int iconVBottom2 = (int) (clsShared.ScreenHeight * 0.6);
			iv = new ImageView(this);
			iv.setImageResource(feedbackIconID);
			iv.setTag("feedback");
			iv.setOnClickListener(homeItemClicked);
			rParam = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rParam.leftMargin = iconHMiddle;
			rParam.topMargin = iconVBottom2;
			relHome.addView(iv, rParam);
	
			// Info sits 0.65 of an icon below the middle row: 248 + 93.6 gives 341 after the cast,
			// with the 800x480 numbers above.
			int iconVMiddle2 = (int) (iconVMiddle1 + iconSize * 0.65);
			iv = new ImageView(this);
			iv.setImageResource(infoIconID);
			iv.setTag("info");
			iv.setOnClickListener(homeItemClicked);
			rParam = new RelativeLayout.LayoutParams(iconSize, iconSize);
			rParam.leftMargin = iconHMiddle;
			rParam.topMargin = iconVMiddle2;
			relHome.addView(iv, rParam);
		}
	}	
	
	/**
	 * Reads the preferences file named by SettingsID into clsShared. A home rebuild is flagged
	 * only when HomePref, Background or Icons differ from the values already held, and it happens
	 * only when resuming. For example, if Icons changes from "1" to "4" in Preferences, the next
	 * onResume rebuilds the screen with the red_*_one icons.
	 */
	private void getSettings(boolean resuming) {
		boolean updateHome = false;
		SharedPreferences sharedPrefs = getSharedPreferences(clsShared.SettingsID, 0);
		String homePref = clsShared.HomeView;
		clsShared.HomeView = sharedPrefs.getString("HomePref", "-1");
		// A missing HomePref reads as "-1" and falls back to the carousel, "1", without flagging a
		// rebuild.
		if (clsShared.HomeView.equals("-1")) {
			clsShared.HomeView = "1";
		}
		else {
			if (!homePref.equals(clsShared.HomeView)) {
				updateHome = true;
			}
		}
		clsShared.NearestMe = sharedPrefs.getBoolean("NearestMe", false);
		clsShared.AIView = sharedPrefs.getBoolean("AIView", true);
		clsShared.Sounds = sharedPrefs.getBoolean("Sounds", true);
		clsShared.WebExt = sharedPrefs.getBoolean("WebExt", false);
		clsShared.AutoUpdate = sharedPrefs.getBoolean("AutoUpdate", true);
		clsShared.setPushEnabled(sharedPrefs.getBoolean("EnablePush", true));
		String dist = sharedPrefs.getString("Distances", "M");
		// Any Distances value other than "K" means miles; any Directions value other than "W"
		// means driving.
		clsShared.UseMiles = false;
		if (!dist.equals("K"))
			clsShared.UseMiles = true;
		String dirs = sharedPrefs.getString("Directions", "W");
		clsShared.UseDriving = false;
		if (!dirs.equals("W"))
			clsShared.UseDriving = true;
		String bg = clsShared.Background;
		clsShared.Background = sharedPrefs.getString("Background", "1");
		if (!bg.equals(clsShared.Background)) {
			updateHome = true;
		}
		String ic = clsShared.Icons;
		clsShared.Icons = sharedPrefs.getString("Icons", "1");
		if (!ic.equals(clsShared.Icons)) {
			updateHome = true;
		}
		clsShared.seenDisclaimer = sharedPrefs.getBoolean("SeenDisclaimer",false);
		clsShared.refreshFavourites(sharedPrefs);
		if (resuming && updateHome) setupHome();
	}	
	
	/**
	 * Opens the main map with no town selected (town -1), but only when online; otherwise
	 * requestNetwork is called with false, whereas gotoInfo and gotoSpecials pass true.
	 */
	private void gotoMap() {
		if (!clsShared.amIOnline(Home.this)) {
			clsShared.requestNetwork(Home.this, false);
		}
		else {
			Intent which = new Intent(this, MapMainv2.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", "main");
			bundle.putInt("town", -1);
			which.putExtras(bundle);
			startActivity(which);
		}
	}
	
	private void gotoAbout() {
		Intent which = new Intent(this, About.class);
		startActivity(which);
	}
	
	private void gotoShopping() {
		Intent which = new Intent(this, Shopping.class);
		startActivity(which);
	}
	
	private void gotoServices() {
		Intent which = new Intent(this, Services.class);
		startActivity(which);
	}
	
	private void gotoFood() {
		Intent which = new Intent(this, Food.class);
		startActivity(which);
	}
	
	private void gotoTransport() {
		Intent which = new Intent(this, Transport.class);
		startActivity(which);
	}
	
	private void gotoAtoZ() {
		Intent which = new Intent(this, AtoZ.class);
		startActivity(which);
	}
	
	private void gotoInfo() {
		if (!clsShared.amIOnline(Home.this)) {
			clsShared.requestNetwork(Home.this, true);
		}
		else {
			Intent which = new Intent(this, InfoRoot.class);
			startActivity(which);
		}
	}
	
	private void gotoSpecials() {
		if (!clsShared.amIOnline(Home.this)) {
			clsShared.requestNetwork(Home.this, true);
		}
		else {
			Intent which = new Intent(this, VouchersList.class);
			startActivity(which);
		}
	}
	
	private void gotoFeedback() {
		Intent which = new Intent(this, Feedback.class);
		startActivity(which);
	}	
	
	/**
	 * Safe to call when no dialog is showing, since the dialog is dismissed and cleared only if it
	 * is set.
	 */
	private void endUpdate() {
		if (_dlgProg!=null) {
			_dlgProg.dismiss();
			_dlgProg = null;
		}
	}

	/**
	 * Runs on the Timer thread, so it only loads data and then posts message 1, which lets
	 * startupHandler update views on the main thread. Category names are added only when
	 * catNameExists reports them absent, so each name appears once even across relaunches within
	 * the same process. The list is then sorted ignoring case, so "bars" comes before "Cafes".
	 */
	class StartupTask extends TimerTask {
		public void run() {
			// Sets the shared database that autoUpdate later reads for its default check date.
			clsShared.TGA_DBase = new clsDBase(Home.this);
			clsShared.TGA_DBase.openDatabase(null);
			clsShared.TGA_DBase.getAllItems();
			//Load unique category names...
			for (clsTownItem tgi : clsShared.TGA_DBase.allItems) {
				if (!clsShared.catNameExists(tgi.get_categoryName())) {
					clsSimpleCategory ci = new clsSimpleCategory(null, tgi.get_categoryName());
					clsShared.Categories.add(ci);
				}
			}
			Collections.sort(clsShared.Categories, new Comparator<clsSimpleCategory>() {
				public int compare(clsSimpleCategory item1, clsSimpleCategory item2) {
					return item1.get_name().compareToIgnoreCase(item2.get_name());
				}
			});	
			startupHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs there.
	 * Message 1 hides the splash, shows the disclaimer inside ffScrollHome, and asks for location
	 * settings if either the GPS or the network provider is off.
	 */
	Handler startupHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	switch (msg.what) {
	    	case 1: //Done!
            	_splash.setVisibility(View.GONE);
	    		clsShared.showDisclaimer(Home.this, (ViewGroup) findViewById(R.id.ffScrollHome), false);
	    		
	    		LocationManager lm = (LocationManager) Home.this.getSystemService(Context.LOCATION_SERVICE);
	    		if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	 				AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
					builder.setTitle("Location Services Not Active");
					builder.setMessage("This app requires Location Services and GPS for many of it's features. Please enable them so that you can have the best possible experience while using the app.");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				    {
				    	public void onClick(DialogInterface dialogInterface, int i) {
				            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				            Home.this.startActivity(intent);       		
				    	}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
				    {
				        public void onClick(DialogInterface dialog, int which) {
				        	dialog.dismiss();
				        }
				    });
					Dialog alertDialog = builder.create();
					// Unlike the network prompts, this dialog can be dismissed by touching outside
					// it, and it also has a Cancel button.
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
	    		}
	    		break;
	    	}
	    }
	};
	
	AlertDialogManager alert = new AlertDialogManager();
	private Boolean blnautoupdate;
	/**
	 * Each Timer tick starts a new thread, which waits 2 s and then reads AutoUpdate again, so
	 * switching the preference off takes effect without stopping the Timer. The last check date
	 * defaults to the database creation date. Updates are offered only when checkForUpdates
	 * reports 5 or more; counts from 1 to 4 show nothing. isAutoUpdateOpen is checked before the
	 * dialog is shown and cleared by both of its buttons.
	 */
	class autoUpdate extends TimerTask {
		public void run()  {
			Thread thread = new Thread(new Runnable(){
		        @Override
		        public void run() {
		            
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {}

					SharedPreferences sharedPrefs = getSharedPreferences(clsShared.SettingsID, 0);
					// This field is written from the background thread on every tick.
					blnautoupdate = sharedPrefs.getBoolean("AutoUpdate", true);
					if (blnautoupdate) {
						String dateLastChecked = sharedPrefs.getString("lastUpdateCheck", clsShared.TGA_DBase.getDateCreated());
						wsAdapter ws = new wsAdapter();
						// The network check runs on this background thread, and only the dialog is
						// passed to the UI thread through runOnUiThread.
						final int num = ws.checkForUpdates(Home.this, dateLastChecked);
						if (num > 0) {
							// A final copy lets the accept handler pass the same date to the
							// updater.
							final String dateLastCheckedFinal = dateLastChecked;
							runOnUiThread(new Runnable() {
					            @Override
					            public void run() {
					    			if (num >= 5) {
					        			String strMsg = "There are data updates available for this app.\n\nWould you like to download and apply these updates?";								
					        			if (!clsShared.isAutoUpdateOpen) {
					        				clsShared.showAutoUpdate(Home.this, "Updates Available", strMsg, new DialogInterface.OnClickListener() {
					        					public void onClick(DialogInterface dialog, int which) {
					        						// Kept in the static field, so that
					        						// cancelUpdate_Click can cancel this updater later.
					        						_updater = new clsUpdater(Home.this, cancelUpdate_Click);
					        						_updater.execute(new String[] {dateLastCheckedFinal});
					        						clsShared.isAutoUpdateOpen = false;
					        					}
					        				}, new DialogInterface.OnClickListener() {
							        			public void onClick(DialogInterface dialog, int which) {
							        				clsShared.inUpdate = false;
													endUpdate();
													clsShared.isAutoUpdateOpen = false;
							        			}
					        				}); 
					        			}
					    			}
					            }			
							});
						}
					}
		        }}); 
			thread.start();
		} //run
	} //autoUpdate	
	
}
