/*
 * Shows one town's A to Z list of items as a swipeable pager, one item per page, with a tappable
 * A–Z and "0-9" strip, a text search and a custom menu dialog. onCreate builds the letter strip
 * and arrows, then refreshView loads items on a timer thread and posts handler messages back to
 * the main thread. Message 1 installs the adapter and wires the arrows, and message 99 closes the
 * progress spinner. Letter clicks, search and the arrows all move the pager through the shared
 * currentItem field and the item list in clsShared.TGA_DBase.allAZItems, whose indexes are used
 * directly as page indexes.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.R;
import com.telralor.tga.shared.adapters.clsAtoZAdapterv2;
import com.telralor.tga.shared.classes.clsDBase;
import com.telralor.tga.shared.classes.clsFacebookLoc;
import com.telralor.tga.shared.classes.clsGeoStuff;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsTownItem;
import com.telralor.tga.shared.classes.clsTwitterLoc;
import com.telralor.tga.shared.extenders.exActivity;
import com.telralor.tga.shared.extenders.exTableLayout;
import com.telralor.tga.shared.extenders.exViewPager;
import com.telralor.tga.shared.misc.AlertDialogManager;
import com.telralor.tga.shared.misc.ConnectionDetector;
import com.telralor.tga.shared.misc.TwitterUtils;

import java.nio.CharBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Page changes are animated in steps of one page; jumps through setVPItem or the letter strip land
 * three pages short of the target first.
 */
public class AtoZv2 extends exActivity{
	// UI controls
	private exViewPager _mViewPager;
	/**
	 * Looked up only in the handler's message 1, so the page listener in setTab relies on that
	 * message having run before it updates the text.
	 */
	private TextView _txtIndicator;

	private ProgressDialog _progDialog;
	private clsAtoZAdapterv2 _galAtoZv2Adapter;
	
	/**
	 * Page count taken from the adapter in renderAtoZv2; it stays null until that load has run,
	 * and doSearch and the page listener unbox it.
	 */
	private Integer vpSize;
	private Integer currentItem;
	
	/**
	 * Stays -1 when the launching intent carries no action.
	 */
	private int townID = -1;
	
	AlertDialogManager alert = new AlertDialogManager();

	/**
	 * Created lazily on the first menu key press and then reused, so its buttons are rewired on
	 * every later press.
	 */
	MenuDialog customMenuDialog;

	private SharedPreferences prefs;
 	/**
 	 * Order matters here: the letter strip and arrows exist before refreshView starts the
 	 * background load, and setTab registers the page listener while the load is still pending.
 	 */
 	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		try {
			// If the layout lookup throws, the exception is only logged and setup carries on.
			setContentView(clsShared.getResourceID(this,"atozv2","layout"));
		} catch (Exception e) {
			Log.d("sdsad", "dsfdsf");
		}
		// The intent's action string is used as the key of the int extra that holds the town id.
		String strGetName = getIntent().getAction();
				
		if (strGetName != null){
			Bundle bundle = getIntent().getExtras();
			townID = bundle.getInt(strGetName);
		} 
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setupHomeAndSearch(true, false, false);
		
		// The letter strip is created in code rather than in the layout.
		LinearLayout llazChars = (LinearLayout)findViewById(clsShared.getResourceID(this,"llAZChars","id"));
		addAZ(llazChars);
	
		// The two arrow buttons scroll the letter strip fully to one end; they do not change the
		// pager page.
		final HorizontalScrollView hsvAZChar = (HorizontalScrollView)findViewById(R.id.hsvAZChar);
		
		ImageButton hsvleft = (ImageButton)findViewById(R.id.btnHSVleft);
		hsvleft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hsvAZChar.fullScroll(View.FOCUS_LEFT);
			}
		});

		ImageButton hsvright = (ImageButton)findViewById(R.id.btnHSVright);
		hsvright.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hsvAZChar.fullScroll(View.FOCUS_RIGHT);
			}
		});
	
		RelativeLayout llViewPager = (RelativeLayout)findViewById(R.id.llViewPager);
		llViewPager.setVisibility(LinearLayout.VISIBLE);
		_mViewPager = (exViewPager)findViewById(R.id.viewPagerAtoZ);
		// Returns at once; the pager gets its adapter later, when message 1 reaches atozHandler.
		refreshView();
		
		setTab();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The analytics key comes from a string resource; the session is paired with onEndSession
		// in onStop.
		FlurryAgent.onStartSession(this, getString(clsShared.getResourceID(this,"flurryKey","string")));
	}
  
	@Override
	public void onStop()
	{
		super.onStop();		
		FlurryAgent.onEndSession(this);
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
     * Handles only the menu key, and every other key goes to the superclass. When the menu_enabled
     * resource string is not empty, a menu key press returns false and the event is not passed on.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
      boolean result = false;
  	  String menu_enabled = getString(clsShared.getResourceID(this,"menu_enabled","string"));
      switch (keyCode) {
          case KeyEvent.KEYCODE_MENU: {
          	if (customMenuDialog == null) {
          		customMenuDialog = new MenuDialog(this);
          	} 
        
          	// The dialog window is anchored to the bottom and wraps its content before it is
          	// shown.
          	WindowManager.LayoutParams wmlp = customMenuDialog.getWindow().getAttributes();
          	wmlp.gravity = Gravity.BOTTOM;
          	wmlp.height = LayoutParams.WRAP_CONTENT;
        		
          	if (menu_enabled.equals("")) {
          		customMenuDialog.show();

          		// Options is wired to its listener but then disabled and shown with its disabled
          		// icon.
          		Button options =  (Button)customMenuDialog.findViewById(R.id.Options);
          		options.setOnClickListener(menu_showOptions);
          		options.setEnabled(false);
          		Drawable drawableTop = getResources().getDrawable(R.drawable.mnu_options_dis); 
          		options.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
		  
          		Button help =  (Button) customMenuDialog.findViewById(R.id.Help);
          		help.setOnClickListener(menu_showHelp);

          		ImageButton connect =  (ImageButton)customMenuDialog.findViewById(R.id.Connect);
          		connect.setOnClickListener(menu_showConnect);

          		ImageButton tweetloc =  (ImageButton)customMenuDialog.findViewById(R.id.TweetLocation);
          		tweetloc.setOnClickListener(menu_showTweetLoc);
          		// Tweet-location is enabled only when the stored Twitter sign-in check passes;
          		// otherwise it shows the disabled icon.
          		if (TwitterUtils.isSignedIn(prefs) == true) {
          			tweetloc.setImageResource(R.drawable.social_item7);
          			tweetloc.setEnabled(true);
          		} else {
          			tweetloc.setImageResource(R.drawable.social_item7_dis);
          			tweetloc.setEnabled(false);	
          		}

          		ImageButton fbpost =  (ImageButton)customMenuDialog.findViewById(R.id.Post);
          		// The Facebook post button is always disabled here, and the location-post button
          		// depends on an open Facebook session.
          		fbpost.setEnabled(false);
          		fbpost.setImageResource(R.drawable.social_item2_dis);

          		ImageButton fbpostloc =  (ImageButton)customMenuDialog.findViewById(R.id.PostLocation);
          		fbpostloc.setOnClickListener(menu_showPostLoc);

          		Session session = Session.getActiveSession();
          		if (session != null && session.isOpened()) {
              		fbpostloc.setImageResource(R.drawable.social_item4);
              		fbpostloc.setEnabled(true);
          		} else {
              		fbpostloc.setEnabled(false);
              		fbpostloc.setImageResource(R.drawable.social_item4_dis);
          		}
        		
          		result = true;
      			}
          }
          break;
    
          default:
              // don't handle event
              result = super.onKeyUp(keyCode, event);
              break;
	      }
	
	      return result;
	} 
	
 	/**
 	 * Menu dialog built from R.layout.menu; pressing the menu key while it is open dismisses it,
 	 * so the key toggles the menu.
 	 */
 	private class MenuDialog extends AlertDialog {
	
		public MenuDialog(Context context) {
			super(context);
			View cus_menu;
			cus_menu = getLayoutInflater().inflate(R.layout.menu, null);
			setView(cus_menu);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean result = false;
        
			switch (keyCode) {
				case KeyEvent.KEYCODE_MENU: {
					result = true;
					this.dismiss();
				}
				break;
	    
				default:
					// don't handle event
					result = super.onKeyUp(keyCode, event);
					break;
			}
	
			return result;
		}  	
	}

 	/**
 	 * Goes through this activity's startActivity override; the intent has no action, so that
 	 * override catches the resulting exception and launches it unchanged.
 	 */
 	private View.OnClickListener menu_showOptions = new View.OnClickListener() {
		public void onClick(View v) {
			Intent prefIntent = new Intent(AtoZv2.this,
					Preferences.class);
			AtoZv2.this.startActivity(prefIntent);
		}
	};

	/**
	 * The help screen receives "atoz" under the package-prefixed currentPage extra.
	 */
	private View.OnClickListener menu_showHelp = new View.OnClickListener() {
		public void onClick(View v) {
			Intent helpIntent = new Intent(getBaseContext(), Help.class);
			helpIntent.putExtra(clsShared.PackageName
					+ ".currentPage", "atoz");
			AtoZv2.this.startActivity(helpIntent);
		}
	};
    
 	/**
 	 * Replaced with a new detector on each menu click that checks connectivity.
 	 */
 	private ConnectionDetector cd;

	/**
	 * With no network, offers the wireless settings screen in a dialog that touches outside it
	 * cannot cancel; otherwise opens Social and closes the menu.
	 */
	private View.OnClickListener menu_showConnect = new View.OnClickListener() {
			public void onClick(View v) {
				cd = new ConnectionDetector(getApplicationContext());
				if (!cd.isConnectingToInternet()) {
					// Internet Connection is not present
					AlertDialog.Builder builder = new AlertDialog.Builder(AtoZv2.this);
					builder.setTitle("Requires Network Connection");
					builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialogInterface, int i) {
					              
					        	Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					            startActivity(intent);
					            
					        
					           }
					});
					
					Dialog alertDialog = builder.create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();
				} else {		
					Intent connectIntent = new Intent(AtoZv2.this, Social.class);
					AtoZv2.this.startActivity(connectIntent);
					customMenuDialog.dismiss();
				}
			}
	};
		
	/**
	 * Tweets the location only when the network is up, both the GPS and network location providers
	 * are enabled, and Twitter is signed in. If either provider is off, location service is
	 * requested instead and the menu stays open.
	 */
	private View.OnClickListener menu_showTweetLoc = new View.OnClickListener() {
		public void onClick(View v) {
			cd = new ConnectionDetector(getApplicationContext());
			if (!cd.isConnectingToInternet()) {
				// Internet Connection is not present
				AlertDialog.Builder builder = new AlertDialog.Builder(AtoZv2.this);
				builder.setTitle("Requires Network Connection");
				builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialogInterface, int i) {
			        	   Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			               startActivity(intent);
			           }
				});
			
				Dialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();			
			} else {
				//** check if location service is on
				LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE); 
				if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
					// If not then turn it on
					clsGeoStuff.requestLocationService(AtoZv2.this);
				} else{	
					if (TwitterUtils.isSignedIn(prefs) == true) {
						clsTwitterLoc.tweet(AtoZv2.this,prefs);
						customMenuDialog.dismiss();
					}
				}
			}
		}
	};	
		
	/**
	 * Same network and location checks as the tweet action, then posts the stored "location" item
	 * to Facebook when a session is open.
	 */
	private View.OnClickListener menu_showPostLoc = new View.OnClickListener() {
		public void onClick(View v) {
			cd = new ConnectionDetector(getApplicationContext());
			if (!cd.isConnectingToInternet()) {
				// Internet Connection is not present
				AlertDialog.Builder builder = new AlertDialog.Builder(AtoZv2.this);
				builder.setTitle("Requires Network Connection");
				builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialogInterface, int i) {
			        	   Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			        	   startActivity(intent);
			           }
				});
			
				Dialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();					
			} else {
				//** check if location service is on
				LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE); 
				if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
					// If not then turn it on
					clsGeoStuff.requestLocationService(AtoZv2.this);
				} else{  
					Session session = Session.getActiveSession();
					if (session != null && session.isOpened()) {	
						// Replaces the shared static database object that az_click and doSearch
						// also read allAZItems from.
						clsShared.TGA_DBase = new clsDBase(AtoZv2.this);
						clsShared.TGA_DBase.openDatabase(null);
				
						clsShared.TGA_DBase.getAllItems();
						clsTownItem tgi = clsShared.TGA_DBase.getTGItem("location");
					
						clsFacebookLoc.publishStory(tgi, AtoZv2.this);
					}
				}
			}				
		}
	};

	/**
	 * Created during field initialisation on the main thread, so messages sent from the timer
	 * thread are handled on the UI thread. Message 1 carries the new adapter, and message 99
	 * closes the spinner.
	 */
	Handler atozHandler = new Handler() {
	@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// The adapter comes from the _galAtoZv2Adapter field, not from msg.obj.
					_mViewPager.setAdapter(_galAtoZv2Adapter);
					_mViewPager.setCurrentItem(0);
					// Keeps one page on each side of the current one loaded.
					_mViewPager.setOffscreenPageLimit(1);
						
					currentItem = _mViewPager.getCurrentItem();				
					// The indicator is one-based, so the first of 12 pages reads "1 - 12".
					Integer currentItemS = currentItem + 1;
					
					_txtIndicator = (TextView)findViewById(R.id.txtIndicator);
					_txtIndicator.setText(currentItemS.toString() + " - " + vpSize.toString());
						
				    ImageButton btnleft = (ImageButton)findViewById(R.id.btnleft);
				    ImageButton btnright = (ImageButton)findViewById(R.id.btnright);
			   	
				    // Only the left arrow is set for the start position; the right arrow's state
				    // is first set by the page listener in setTab.
				    if (currentItem == 0) {
						btnleft.setEnabled(false);
						btnleft.setImageResource(R.drawable.left_arrow_dis);				
				    }
			   	
				    btnleft.setOnClickListener(new OnClickListener() {
                    
				    	public void onClick(View v) {
					   		// Left steps back through setVPItem. From page 5 that means a jump to
					   		// page 1, then pages 2, 3 and 4.
					   		currentItem = _mViewPager.getCurrentItem();

					   		Integer i = currentItem -1;
					   		setVPItem(i);
				    	}
				    });
			   	
				    btnright.setOnClickListener(new OnClickListener() {

				    	public void onClick(View v) {				
				    		// Right moves one page directly, with no stepped jump.
				    		currentItem = _mViewPager.getCurrentItem();
				    		Integer i = currentItem + 1;
				    		_mViewPager.setCurrentItem(i);						
				    	}
				    });					
				break;
			
				// Sent by the timer task after renderAtoZv2 has posted message 1, so the queue
				// installs the adapter before the spinner closes.
				case 99:
			    	// Remove progress dialog spinner
					_progDialog.dismiss();
					_progDialog = null;
				break;
			}
		}
	};
	
	/**
	 * Adds 26 letter views, A to Z, followed by one "0-9" view; every view shares the az_click
	 * handler.
	 */
	private void addAZ(LinearLayout parent){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(6, 6,0,0);
		
		// The range 65 to 90 covers the ASCII codes of 'A' to 'Z'.
		for (int i = 65; i< 91; i++){		
			// set layout params for each of the text view
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(6, 6,0,0);
			
			TextView tv = new TextView(this);
			tv.setLayoutParams(lp);
			CharSequence cs = CharBuffer.wrap(Character.toChars(i));
			tv.setText(cs);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PT,16);
			tv.setTextColor(Color.WHITE);
			tv.setOnClickListener(az_click);
			parent.addView(tv);			
		}
		
		// The "0-9" view reuses the layout params made for 'Z', so it gets the same margins, and
		// it uses a smaller text size.
		TextView tv = new TextView(this);
		tv.setLayoutParams(lp);
		tv.setText("0-9");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PT,12);
		tv.setTextColor(Color.WHITE);
		tv.setOnClickListener(az_click);
		parent.addView(tv);
	}
	
 	/**
 	 * Finds the first item, in list order, whose name starts with the tapped letter (any case) or
 	 * with a digit for "0-9", then moves the pager to that item's index. The search stops at that
 	 * first match, even when it is already the current page, and a toast appears only when no item
 	 * matches.
 	 */
 	private OnClickListener az_click = new OnClickListener() {
		public void onClick(View v) {
			boolean found = false;
			boolean num = false;
			
			TextView tv = (TextView)v;
			
			if (clsShared.Sounds == true) clsShared.Vib.vibrate(40); 
			
			// Only the first character of the lower-cased name is checked for a digit.
			if (tv.getText().equals("0-9")) {
				num = true; 
			
				// Reads the shared allAZItems list, so the background load must have filled it
				// first.
				for (int i = 0; i < clsShared.TGA_DBase.allAZItems.size(); i++) {
					char start = clsShared.TGA_DBase.allAZItems.get(i).get_name().toLowerCase().charAt(0);
					if (Character.isDigit(start) != true) {
						continue;
					} else {
						// Check to see if the user clicked the same letter again
						currentItem = _mViewPager.getCurrentItem();	
						
						// Tapping the letter of the page already shown does nothing.
						if (i == currentItem) {
							found = true;
							break;							
						} else {						
							// The same stepped approach as setVPItem, inlined. For i = 1 it jumps
							// to page 4 and then steps to 3, 2 and 1. For i = 7 it jumps to 4 and
							// then steps to 5, 6 and 7.
							if (i < 3) {
								currentItem = _mViewPager.getCurrentItem();	
								_mViewPager.setCurrentItem(i + 3, true);									
								currentItem = _mViewPager.getCurrentItem();	
								_mViewPager.setCurrentItem(currentItem - 1, true);
								
								currentItem = _mViewPager.getCurrentItem();	
								_mViewPager.setCurrentItem(currentItem - 1, true);
								
								currentItem = _mViewPager.getCurrentItem();	
								_mViewPager.setCurrentItem(currentItem - 1, true);
							} else {							
								_mViewPager.setCurrentItem(i - 3, true);									
								currentItem = _mViewPager.getCurrentItem();								
								_mViewPager.setCurrentItem(currentItem + 1, true);
								
								currentItem = _mViewPager.getCurrentItem();								
								_mViewPager.setCurrentItem(currentItem + 1, true);
								
								currentItem = _mViewPager.getCurrentItem();								
								_mViewPager.setCurrentItem(currentItem + 1, true);
							}
							
							found = true;
							break;
						}
					}
				}
			} else {
				// For a letter, startsWith tests the lower-cased name against the lower-cased
				// letter.
				String chSel = tv.getText().toString().toLowerCase();
				
				for (int i = 0; i < clsShared.TGA_DBase.allAZItems.size(); i++) {
					if (clsShared.TGA_DBase.allAZItems.get(i).get_name().toLowerCase().startsWith(chSel)) {
						// Check to see if the user clicked the same letter again
						currentItem = _mViewPager.getCurrentItem();	
						
						if (i == currentItem) {
							found = true;
							break;							
						} else {
							if (i < 3) {
								currentItem = _mViewPager.getCurrentItem();	
								_mViewPager.setCurrentItem(i + 3, true);	
								currentItem = _mViewPager.getCurrentItem();	
								_mViewPager.setCurrentItem(currentItem - 1, true);
								
								currentItem = _mViewPager.getCurrentItem();	
								_mViewPager.setCurrentItem(currentItem - 1, true);
								
								currentItem = _mViewPager.getCurrentItem();	
								_mViewPager.setCurrentItem(currentItem - 1, true);
							} else {
								_mViewPager.setCurrentItem(i - 3, true);
								
								currentItem = _mViewPager.getCurrentItem();	
								_mViewPager.setCurrentItem(currentItem + 1, true);
								
								currentItem = _mViewPager.getCurrentItem();	
								_mViewPager.setCurrentItem(currentItem + 1, true);
								
								currentItem = _mViewPager.getCurrentItem();	
								_mViewPager.setCurrentItem(currentItem + 1, true);								
							}
							found = true;
							break;
						}
					}
				}
			}
			
			if (found == false) {
				if (num == true) {
					Toast.makeText(AtoZv2.this, "Sorry, no items found beginning with a number.", Toast.LENGTH_LONG).show();				
				} else {
					Toast.makeText(AtoZv2.this, "Sorry, no items found beginning with the letter '" + tv.getText() + "'.", Toast.LENGTH_LONG).show();
				}
			}
			
			
		}
	};
	
    /**
     * Every launch from this activity passes through here. ACTION_VIEW intents whose data starts
     * with "http", "https" or "www" open in the in-app page viewer and go no further. Data
     * starting with "###" has that marker removed and is reparsed before launch.
     */
    @Override
	public void startActivity(Intent intent) {
		try {
			if (intent.getAction().equals(Intent.ACTION_VIEW)){
				if (intent.getData() != null) {
					String strData = intent.getDataString();

					// Web links open in the in-app web page viewer
					if (strData.startsWith("http") == true || strData.startsWith("https") == true || strData.startsWith("www") == true) {
						clsShared.showWebPage(this,strData,"A to Z");
						return;
					} else if (strData.startsWith("###")) {
						Uri u = Uri.parse(strData.replace("###",""));
						intent.setData(u);
					}
				}			
			}
		} catch (Exception e) {
		}
		super.startActivity(intent);
	}
   
    /**
     * Searches item and sub-item text starting from the page after the current one, wrapping to
     * the start. The first match is stored in the search field's tag as the text, then "#!#", then
     * the item index, and the pager moves there with setVPItem.
     */
    @Override
    public void doSearch(View v) {		
	TextView txtSearch = (TextView)findViewById(clsShared.getResourceID(this,"txtSearch","id"));
	String toSearch = txtSearch.getText().toString().toLowerCase();
		
	// Hide the soft keyboard	
	InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
	
	// Blank or whitespace-only text only shows a toast; the keyboard has already been hidden.
	if (toSearch.trim().equals("")) {
		Toast.makeText(AtoZv2.this, "Please enter some text into the 'Search' field.", Toast.LENGTH_LONG).show();
		return;
	} else {		
			
		boolean found = false;
		int selIndex = _mViewPager.getCurrentItem();
			
		// Wraps past the last page: with vpSize 10 and page 9 shown, selIndex becomes 0 and a
		// single pass covers the whole list.
		selIndex++;
			
		if (selIndex > vpSize -1) {
			selIndex = 0;
		} 
			
		// Search from current item to the end.
		for (int i = selIndex; i < clsShared.TGA_DBase.allAZItems.size(); i++) {
			clsTownItem tgi = clsShared.TGA_DBase.allAZItems.get(i);
				
			if (clsShared.findInItem(tgi, toSearch)) {
				txtSearch.setTag(toSearch + "#!#" + i);				

				setVPItem(i);
				
				found = true;
				break;
			} else {				
				// Check to see if a sub item has been selected. 
				if (found == false) {
					// A match in a sub-item navigates to its parent item's page, since sub-items
					// have no pages of their own.
					if (tgi.get_subItems().size() > 0){
						for (int b = 0; b < tgi.get_subItems().size(); b++) {
							clsTownItem sub = tgi.get_subItems().get(b);
								
							if (clsShared.findInItem(sub, toSearch)) {
								txtSearch.setTag(toSearch + "#!#" + i);									
								found = true;
								
								setVPItem(i);
									
								break;
							}								
						}
					}
				}
			}
				
			if (found) {
				break;		
			}			
		}	
			
		// The second pass runs only when the first did not start at 0. With page 4 shown it covers
		// 5 to the end and then 0 to the end, so some items are checked twice before the toast.
		if (selIndex != 0 && found == false) {
			for (int i = 0; i < clsShared.TGA_DBase.allAZItems.size(); i++) {
				clsTownItem tgi = clsShared.TGA_DBase.allAZItems.get(i);
					
				if (clsShared.findInItem(tgi, toSearch)) {
					txtSearch.setTag(toSearch + "#!#" + i);				

					setVPItem(i);
					
					found = true;
					break;
				} else {				
					// Check to see if a sub item has been selected. 
					if (found == false) {
						if (tgi.get_subItems().size() > 0){
							for (int b = 0; b < tgi.get_subItems().size(); b++) {
								clsTownItem sub = tgi.get_subItems().get(b);
									
								if (clsShared.findInItem(sub, toSearch)) {
									txtSearch.setTag(toSearch + "#!#" + i);									
									found = true;
									
									setVPItem(i);
										
									break;
								}								
							}
						}
					}
				}
					
				if (found) {
					break;
				}
			}
		}
			
		if (found == false) {
			Toast.makeText(AtoZv2.this, "Sorry, no items found containing the text you specified.", Toast.LENGTH_LONG).show();
		} 
    }
}
	
    /**
     * The indeterminate spinner stays up until message 99 arrives from the timer task.
     */
    private void refreshView() {
        _progDialog = ProgressDialog.show(AtoZv2.this, "", "One moment please...", true);
			
    	// A fresh Timer runs the load once, 1 ms later, on its own background thread rather than
    	// the UI thread.
    	Timer tmrAtoZv2 = new Timer();
    	tmrAtoZv2.schedule(new tmrLoadAtoZv2(), 1);
    }
    
    class tmrLoadAtoZv2 extends TimerTask {
		public void run() {
			renderAtoZv2();		
			// Sent only after renderAtoZv2 returns; any exception thrown in it skips this and
			// leaves the spinner showing.
			atozHandler.sendEmptyMessage(99);
		}	
	}
    
	/**
	 * Page click handler passed to the adapter. The view is either an exTableLayout row, which is
	 * marked selected and supplies its item, or a Button whose tag holds the clsTownItem. Items
	 * flagged as info open a text dialog, and the rest open the info box.
	 */
	private View.OnClickListener info_Click = new View.OnClickListener() {
		public void onClick(View v) {
			if (clsShared.Sounds == true) clsShared.Vib.vibrate(40);
	    	
			clsTownItem business;
			if (v instanceof exTableLayout) {
				exTableLayout item = (exTableLayout)v;
				item.set_isSelected(true);					
				business = item.get_business();
			} else {
				Button cmdInfo = (Button)v;
				business = (clsTownItem)cmdInfo.getTag();
			}
	        	
			if (business.get_isInfo() == false) {
				clsShared.showInfoBox(AtoZv2.this, business, false);
			} else {
				clsShared.showTextDialog(AtoZv2.this, business, false);
			}
		}
	};		
	
    /**
     * Runs on the timer thread. It loads the town's items into the shared database object, builds
     * the adapter and sets vpSize, then hands over to the UI thread through message 1.
     */
    private void renderAtoZv2() {		
		clsShared.TGA_DBase.getAllAZItems(townID);
		
		clsAtoZAdapterv2 az = new clsAtoZAdapterv2(AtoZv2.this, info_Click, clsShared.infoBox_Map, clsShared.TGA_DBase, getSupportFragmentManager()); 
		// vpSize is set before message 1 is posted, so the handler and page listener see the final
		// count.
		vpSize = az.getCount();
		
		_galAtoZv2Adapter = az;

		// The adapter is also attached as msg.obj, but the handler reads the field instead.
		Message msg1 = new Message();
		msg1.obj = az;
	    msg1.what=1;
		atozHandler.sendMessage(msg1);
    }
    
    /**
     * Each scroll callback refreshes currentItem from the pager, so the click handlers read an
     * up-to-date value.
     */
    private void setTab() {
  	    _mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	    	public void onPageScrollStateChanged(int state) {
	    		currentItem = _mViewPager.getCurrentItem();
	    	}
			
	    	public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
	    		currentItem = _mViewPager.getCurrentItem();
			}
			
	    	public void onPageSelected(int position) {
	    		currentItem = _mViewPager.getCurrentItem();
				ImageButton btnleft = (ImageButton) findViewById(R.id.btnleft);
			
	    		// The left arrow is disabled only on page 0 and the right arrow only on the last
	    		// page. With vpSize 10, position 9 disables the right arrow and shows "10 - 10".
	    		if (position == 0) {
	    			btnleft.setEnabled(false);
	    			btnleft.setImageResource(R.drawable.left_arrow_dis);
	    		} else {
	    			btnleft.setEnabled(true);
	    			btnleft.setImageResource(R.drawable.left_arrow);							
	    		}
			
	    		ImageButton btnright = (ImageButton) findViewById(R.id.btnright);
	    		if (position == vpSize - 1) {
	    			btnright.setEnabled(false);
	    			btnright.setImageResource(R.drawable.right_arrow_dis);
	    		} else {
	    			btnright.setEnabled(true);
	    			btnright.setImageResource(R.drawable.right_arrow);							
	    		}	

	    		Integer currentItemS = currentItem + 1;
	    		_txtIndicator.setText(currentItemS.toString() + " - " + vpSize.toString());
	    	}
    });
  }
    
    // Jumps three pages away from the target and then steps one page at a time onto it
    private void setVPItem(int i) {
	// Both branches end on page i. For i = 1 the pager jumps to 4, then steps to 3, 2 and 1, and
	// the final call sets 1 again. For i = 8 it jumps to 5, then steps to 6, 7 and 8.
	if (i < 3) {
		currentItem = _mViewPager.getCurrentItem();	
		_mViewPager.setCurrentItem(i + 3, true);	
		currentItem = _mViewPager.getCurrentItem();	
		_mViewPager.setCurrentItem(currentItem - 1, true);
		
		currentItem = _mViewPager.getCurrentItem();	
		_mViewPager.setCurrentItem(currentItem - 1, true);
		
		currentItem = _mViewPager.getCurrentItem();	
		_mViewPager.setCurrentItem(currentItem - 1, true);
		_mViewPager.setCurrentItem(i, true);
	} else {
		// The pager is expected to hold at least i + 1 pages here, since item indexes are used
		// directly as page indexes.
		_mViewPager.setCurrentItem(i - 3, true);
		
		currentItem = _mViewPager.getCurrentItem();	
		_mViewPager.setCurrentItem(currentItem + 1, true);
		
		currentItem = _mViewPager.getCurrentItem();	
		_mViewPager.setCurrentItem(currentItem + 1, true);
		
		currentItem = _mViewPager.getCurrentItem();	
		_mViewPager.setCurrentItem(currentItem + 1, true);								
	}
    }
 }
