/*
 * Shows a town's items in a horizontally scrolling gallery, with an A to Z letter strip, a text
 * search and a pop-up menu at the bottom. onCreate reads the town id, builds 26 letter labels plus
 * a '0-9' label, and wires up the gallery and the back/forward buttons. refreshView then shows a
 * progress dialog while a timer thread loads the items and builds the adapter. The results reach
 * the UI thread through atozHandler: message 1 installs the adapter and message 99 closes the
 * dialog. Letter taps, the search and the arrow buttons all move the gallery selection, and each
 * selection change updates the arrows and tilts the visible item views.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.R;
import com.telralor.tga.shared.adapters.clsAtoZAdapter;
import com.telralor.tga.shared.animation.clsAnimator;
import com.telralor.tga.shared.classes.clsDBase;
import com.telralor.tga.shared.classes.clsFacebookLoc;
import com.telralor.tga.shared.classes.clsGeoStuff;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsTownItem;
import com.telralor.tga.shared.classes.clsTwitterLoc;
import com.telralor.tga.shared.extenders.exActivity;
import com.telralor.tga.shared.extenders.exTableLayout;
import com.telralor.tga.shared.misc.AlertDialogManager;
import com.telralor.tga.shared.misc.ConnectionDetector;
import com.telralor.tga.shared.misc.TwitterUtils;

import java.nio.CharBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class AtoZ extends exActivity {

	private Gallery _galAtoZ;
	private clsAtoZAdapter _galAtoZAdapter;
	private Button _cmdAZBack;
	private Button _cmdAZForward;
	private ProgressDialog _progDialog;
	/**
	 * Stays -1 unless onCreate finds a town id in the intent extras.
	 */
	private int townID = -1;
	private ConnectionDetector cd;
	/**
	 * Built on the first menu key press and reused after that.
	 */
	MenuDialog customMenuDialog;
	AlertDialogManager alert = new AlertDialogManager();
	private SharedPreferences prefs;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A failure to find or inflate the layout is only logged, and onCreate carries on
        // regardless.
        try{
        	this.setContentView(clsShared.getResourceID(this, "atoz", "layout"));
        }
        catch(Exception ex)
        {
        	Log.d("sdsad", "dsfdsf");
        }
        
        //Get the passed town item...
        String strGetName = getIntent().getAction();
        // The intent's action string is used as the extras key for the town id. With no action,
        // townID stays -1, and that is the value renderAtoZ passes to getAllAZItems.
        if(strGetName != null)
        {
        	Bundle bundle = this.getIntent().getExtras(); 
   	        townID = bundle.getInt(strGetName);
    	}
        
        //Define the orientation...
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Keeps the soft keyboard closed when the screen opens; doSearch hides it again after each
		// search.
		this.getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
        //Go setup the home / search buttons...
        this.setupHomeAndSearch(true, false, false);
        
        //Build the AtoZ table...
        LinearLayout llazChars = (LinearLayout) this.findViewById(clsShared.getResourceID(this, "llAZChars", "id"));
        addAZ(llazChars);
        
        //Build the gallery...
        _galAtoZ = (Gallery) this.findViewById(clsShared.getResourceID(this, "galAtoZ", "id"));
        _galAtoZ.setOnItemSelectedListener(gal_selected);
        
        //Setup the FB buttons...
        _cmdAZBack = (Button) this.findViewById(clsShared.getResourceID(this, "cmdAZBack", "id"));
        _cmdAZBack.setOnClickListener(azFB_Click);
        _cmdAZForward = (Button) this.findViewById(clsShared.getResourceID(this, "cmdAZForward", "id"));
       	_cmdAZForward.setOnClickListener(azFB_Click);
    	
       	//Setup underlying static layers...
        this.setupLayers();
        
        //Render the a-z gallery...
        refreshView();
    }
	
	/**
	 * Created as a field, so it binds to the thread that constructs the activity, the main thread,
	 * and handleMessage runs there. This is how results from the timer thread reach the views.
	 */
	Handler atozHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
			switch(msg.what)
			{
				// Sent by renderAtoZ with the finished adapter in obj.
				case 1:
					_galAtoZAdapter = (clsAtoZAdapter) msg.obj;
		        	_galAtoZ.setAdapter(_galAtoZAdapter);
					break;
				// Sent after renderAtoZ returns. Both messages go through the same queue in order,
				// so the adapter is set before the progress dialog closes.
				case 99:
					_progDialog.dismiss();
			    	_progDialog = null;
					break;
			}
		}
	};
	
	/**
	 * Runs on the java.util.Timer thread, which keeps the item loading in renderAtoZ off the UI
	 * thread. For that reason it posts to atozHandler instead of touching views.
	 */
	class tmrLoadAtoZ extends TimerTask {
    	@Override
    	public void run() {
    		renderAtoZ();
    		atozHandler.sendEmptyMessage(99);
    	}
    }
	
	public void onBackPressed()
	{
		super.onBackPressed();
		this.finish();
	}
	
	/** Starts the analytics session. */
    @Override
    public void onStart() {
    	super.onStart();
        FlurryAgent.onStartSession(this, this.getString(clsShared.getResourceID(this, "flurryKey", "string")));
    }
	
    /**
     * Ends the analytics session opened in onStart, so the two calls stay paired.
     */
    @Override
	public void onStop() {
	   super.onStop();
  	   FlurryAgent.onEndSession(this);
	}
    
    /**
     * Every startActivity call from this activity passes through here, including the menu
     * handlers' own calls. Web links open in the app's own page viewer instead of leaving the app.
     * Data strings starting with '###' lose that prefix and then launch normally.
     */
    public void startActivity(Intent intent) { 
	    //We are checking if it's an action VIEW and that there is a data Uri associated 
	    //with the intent
	    try
	    {
		   if(intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null ) { 
		       //Get the string version of the Uri 
		       String strData = intent.getDataString(); 
		       if(strData.startsWith("http") || strData.startsWith("https") || strData.startsWith("www")){
		    	   //Bring up our own dialog to view this URL 
		    	   clsShared.showWebPage(this, strData, "A to Z");
		    	   return;
		       } 
		       else if(strData.startsWith("###"))
		       {
		    	   // replace removes every '###' in the string, not only the leading one; for
		    	   // example, '###geo:0,0' becomes 'geo:0,0'.
		    	   Uri u = Uri.parse(strData.replace("###", ""));
		    	   intent.setData(u);
		       }
		   } 
	    }
	    catch(Exception ex)
	    {
	    }
	   super.startActivity(intent); 
	} 
    
    /**
     * Handles only the menu key and passes every other key to the base class. The dialog's buttons
     * are looked up after show(), because an AlertDialog builds its views when it is first shown.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		//Set whether the menu is enabled...
		String menu_enabled = this.getString(clsShared.getResourceID(this, "menu_enabled", "string"));
    			
        boolean result = true;
	    switch (keyCode) {
	       case KeyEvent.KEYCODE_MENU:
		    	 
		        if(customMenuDialog == null) {
		        	customMenuDialog = new MenuDialog(this);
		        }
		        WindowManager.LayoutParams wmlp = customMenuDialog.getWindow().getAttributes();
		        wmlp.gravity = Gravity.BOTTOM;
		        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		        
		        // The menu opens only when the menu_enabled string resource is empty. Any other
		        // value returns false, which reports the key as unhandled.
		        if(menu_enabled.equals(""))
		        {
		        	customMenuDialog.show(); 
		        
		        	// Options keeps its listener but is disabled and drawn with its disabled icon,
		        	// so it cannot be pressed on this screen.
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
	            	// Tweeting the location is offered only when TwitterUtils reports a signed-in
	            	// user in the shared preferences.
	            	if(TwitterUtils.isSignedIn(prefs))
	            	{
	            		tweetloc.setImageResource(R.drawable.social_item7);
	            		tweetloc.setEnabled(true);
		            }
		            else
		            {
		            	tweetloc.setImageResource(R.drawable.social_item7_dis);
		            	tweetloc.setEnabled(false);
		            }
	            	// Plain posting is always disabled on this screen.
	            	ImageButton fbpost = (ImageButton) customMenuDialog.findViewById(R.id.Post);
	            	fbpost.setEnabled(false);
	            	fbpost.setImageResource(R.drawable.social_item2_dis);
	            	
	            	ImageButton fbpostloc = (ImageButton) customMenuDialog.findViewById(R.id.PostLocation);
	            	fbpostloc.setOnClickListener(menu_showPostLoc);
	            	// Posting the location needs an open Facebook session; without one the button
	            	// stays disabled.
	            	Session session = Session.getActiveSession();
		            if (session != null && session.isOpened()) {
		            	fbpostloc.setImageResource(R.drawable.social_item4);
		            	fbpostloc.setEnabled(true);
		            }
		            else
		            {
		            	fbpostloc.setEnabled(false);
		            	fbpostloc.setImageResource(R.drawable.social_item4_dis);
		            }
		        }
		        else
		        {
		        	result = false;
		        }
		        break;
		    default:
		        result = super.onKeyUp(keyCode, event);
		}
		return result;
    }
    
	private View.OnClickListener menu_showOptions = new View.OnClickListener() {
		public void onClick(View v) {
			
			Intent prefIntent = new Intent(AtoZ.this,Preferences.class);
    		startActivity(prefIntent);
		}
	};
	
	private View.OnClickListener menu_showHelp = new View.OnClickListener() {
		public void onClick(View v) {
			
			Intent helpIntent = new Intent(getBaseContext(), Help.class);
            // The extra tells Help which page to show and is keyed under the package name.
            helpIntent.putExtra(clsShared.PackageName + ".currentPage", "atoz");
            startActivity(helpIntent);
		}
	};

    private View.OnClickListener menu_showConnect = new View.OnClickListener() {
		public void onClick(View v) {
			
			// Connectivity is checked again on every tap.
			cd = new ConnectionDetector(getApplicationContext());
            if (!cd.isConnectingToInternet()) {
            	// When offline, offers the wireless settings screen. The dialog cannot be closed
            	// by touching outside it, and the menu stays open.
            	AlertDialog.Builder builder = new AlertDialog.Builder(AtoZ.this);           
                builder.setTitle("Requires Network Connection");
        	    builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
        	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialogInterface, int i) {
        	            Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        	            startActivity(intent);
        	        }
        	    });
              
        	    Dialog alertDialog = builder.create();
        	    alertDialog.setCanceledOnTouchOutside(false);
        	    alertDialog.show();
            }
            else {
            	Intent connectIntent = new Intent(AtoZ.this, Social.class);
        		startActivity(connectIntent);
        		// The menu is closed only on this path.
        		customMenuDialog.dismiss();
            }
		}
	};
	
    private View.OnClickListener menu_showPostLoc = new View.OnClickListener() {
	    public void onClick(View v) {
			//Make sure that the network is available...
	    	cd = new ConnectionDetector(getApplicationContext());
            if (!cd.isConnectingToInternet()) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(AtoZ.this);           
                builder.setTitle("Requires Network Connection");
        	    builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
        	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialogInterface, int i) {
        	            Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        	            startActivity(intent);
        	        }
        	    });
              
        	    Dialog alertDialog = builder.create();
        	    alertDialog.setCanceledOnTouchOutside(false);
        	    alertDialog.show();
            }
            else {
	    		// Both the GPS and the network location providers must be on. If either is off,
	    		// the user is sent to enable location services instead.
	    		final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
	            	lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	            	//Post the user's current location to Facebook...
	            	Session session = Session.getActiveSession();
	            	if(session != null && session.isOpened()){
	            		// Replaces the shared clsShared.TGA_DBase instance with a new one, opened
	            		// and loaded with all items, so the 'location' item can be read and
	            		// published.
	            		clsShared.TGA_DBase = new clsDBase(AtoZ.this);
	    				clsShared.TGA_DBase.openDatabase(null);
	    				clsShared.TGA_DBase.getAllItems();
	    				clsTownItem tgi = clsShared.TGA_DBase.getTGItem("location");
	    				clsFacebookLoc.publishStory(tgi, AtoZ.this);
	            	}
	        	} else {
	        		clsGeoStuff.requestLocationService(AtoZ.this); 
	        	}
            }
		}
	};
	
	private View.OnClickListener menu_showTweetLoc = new View.OnClickListener() {
		public void onClick(View v) {
			// Applies the same network and location checks as posting to Facebook. The tweet is
			// sent, and the menu closed, only for a signed-in user.
			cd = new ConnectionDetector(getApplicationContext());
            if (!cd.isConnectingToInternet()) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(AtoZ.this);           
                builder.setTitle("Requires Network Connection");
        	    builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
        	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialogInterface, int i) {
        	            Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        	            startActivity(intent);
        	        }
        	    });
              
        	    Dialog alertDialog = builder.create();
        	    alertDialog.setCanceledOnTouchOutside(false);
        	    alertDialog.show();
            }
            else {
            	final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
	            	lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	            	//Tweet the user's current location...
	            	if(TwitterUtils.isSignedIn(prefs))
	            	{
		            	clsTwitterLoc.tweet(AtoZ.this, prefs);
	            		customMenuDialog.dismiss();
	            	}
	        	} else {
	        		clsGeoStuff.requestLocationService(AtoZ.this); 
	        	}
            }
		}
	};
	
	/**
	 * Bottom menu shown by onKeyUp; its content comes from the shared menu layout.
	 */
	private class MenuDialog extends AlertDialog {
		public MenuDialog(Context context)  {
			super(context);
			View cus_menu = getLayoutInflater().inflate(R.layout.menu, null);
			setView(cus_menu);
		}
		
		/**
		 * Releasing the menu key while this dialog has focus closes it, so the menu key toggles
		 * the menu.
		 */
		public boolean onKeyUp(int keyCode, KeyEvent event) {
		    boolean result = true;
		    switch (keyCode) {
		       case KeyEvent.KEYCODE_MENU:
			         this.dismiss();
			         break;
			    default:
			        result = super.onKeyUp(keyCode, event);
			}
			return result;
	    }
	}

	/**
	 * Adds one clickable label for each code from 65 to 90 ('A' to 'Z'), then a '0-9' label, 27
	 * labels in all, each handled by az_click. az_click matches on the label text.
	 */
	private void addAZ(LinearLayout parent)
	{	
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
	   lp.setMargins(6, 6, 0, 0);
	   
	   for(int i = 65; i < 91; i++)
	   {
		   lp = new LinearLayout.LayoutParams(
		    		LinearLayout.LayoutParams.WRAP_CONTENT,
		    		LinearLayout.LayoutParams.WRAP_CONTENT);
		    lp.setMargins(6, 6, 0 ,0);
		   
		   TextView tv = new TextView(this);
		   tv.setLayoutParams(lp); 
		   // Character.toChars turns the code into its character; for example, 65 becomes 'A'.
		   CharSequence cs = CharBuffer.wrap(Character.toChars(i));
		   tv.setText(cs);
		   tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, 12);
		   tv.setTextColor(Color.WHITE);
		   tv.setOnClickListener(az_click);
		   parent.addView(tv);
	   }
	   
	   TextView tv = new TextView(this);
	   // The '0-9' label reuses the params object last built in the loop, the one given to 'Z', so
	   // it gets the same 6-pixel left and top margins.
	   tv.setLayoutParams(lp);
	   tv.setText("0-9");
	   tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, 12);
	   tv.setTextColor(Color.WHITE);
	   tv.setOnClickListener(az_click); 
	   parent.addView(tv);
	   
	}
	
	private void refreshView()
	{
		// Shows a modal spinner, then starts the load on a one-shot timer thread after 1 ms.
		// Message 99 closes the spinner once the load finishes.
		_progDialog = ProgressDialog.show(this, "", 
                "One moment please...", true);
		//Go render via background timer thread...
		Timer tmrAtoZ = new Timer();
		tmrAtoZ.schedule(new tmrLoadAtoZ(), 1);
	}
	
	/**
	 * Selects the first gallery item whose name starts with the tapped letter, compared in lower
	 * case. For '0-9' it selects the first item whose name starts with a digit. Indices in
	 * TGA_DBase.allAZItems are used directly as gallery positions.
	 */
	private View.OnClickListener az_click = new View.OnClickListener() {
		public void onClick(View v) {
			TextView tv = (TextView)v;
			char chTest;
			// A short 40 ms vibration gives touch feedback when sounds are enabled.
			if (clsShared.Sounds)
				clsShared.Vib.vibrate(40);
			
			boolean found = false, num = false;
			if (tv.getText().equals("0-9"))
			{
				num = true;
				for (int i = 0; i < clsShared.TGA_DBase.allAZItems.size(); i++)
				{
					chTest = clsShared.TGA_DBase.allAZItems.get(i).get_name().toLowerCase().charAt(0);
					if (Character.isDigit(chTest))
					{
						_galAtoZ.setSelection(i);
						found = true;
						break;
					}
				}
			}
			else
			{
				// For example, tapping 'C' with the names 'Apple', 'cafe' and 'Cinema' matches
				// 'cafe' at index 1, the first hit in list order.
				String chSel = tv.getText().toString().toLowerCase();
				for (int i = 0; i < clsShared.TGA_DBase.allAZItems.size(); i++)
				{ 
					if (clsShared.TGA_DBase.allAZItems.get(i).get_name().toLowerCase().startsWith(chSel))
					{
						_galAtoZ.setSelection(i);
						found = true;
						break;
					}
				}
			}
			// The toast names either numbers or the letter that was tapped.
			if (!found)
			{
				if (num)
					Toast.makeText(AtoZ.this, "Sorry, no items found beginning with a number.", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(AtoZ.this, "Sorry, no items found beginning with the letter '" + tv.getText() + "'.", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * On each selection, records the position on the adapter, enables the arrows according to the
	 * position, then tilts the views. With 5 items at position 4, back is enabled and forward
	 * disabled; at position 0 only forward is enabled.
	 */
	private AdapterView.OnItemSelectedListener gal_selected = new AdapterView.OnItemSelectedListener() { 
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// A new item is showing, so update the adapter's current index...
			_galAtoZAdapter.currentIndex = position; 
		    
			_cmdAZBack.setEnabled(false);
			_cmdAZForward.setEnabled(false);
			
			if (position > 0)
				_cmdAZBack.setEnabled(true);
	
			if(position < (parent.getCount() - 1) )
		    	_cmdAZForward.setEnabled(true);
			
			//Rotate the items on the left...
			int prev = position - 1;
			// Looks up neighbours by a view id equal to their position. The walk steps outward and
			// ends at the first position with no such child view.
			View leftImage = parent.findViewById(prev);
			while (leftImage != null) {
			   //Reset leftImage...
			   int start = (Integer)leftImage.getTag();
		       int end = -50;
			   clsAnimator.galleryRotation(leftImage, (float)start, (float)end, false, true);
			   leftImage.setTag(end);
			   prev--;
			   leftImage = parent.findViewById(prev);	
			}
	
			//Rotate the items on the right...
			int next = position + 1;
			// Views right of the selection settle at +50.
			View rightImage = parent.findViewById(next);
			while (rightImage != null) {
			   //Reset rightImage...
				int start = (Integer)rightImage.getTag();
				int end = 50;
			   clsAnimator.galleryRotation(rightImage, (float)start, (float)end, false, true);
			   rightImage.setTag(end);
			   next++;
			   rightImage = parent.findViewById(next);	
			}
			
			//Finally animate selected Image
			int start = (Integer)view.getTag();
			int end = 0;
			clsAnimator.galleryRotation(view, (float)start, (float)end, false, false);
			view.setTag(end);
		}
		
		public void onNothingSelected(AdapterView<?> parent) {}	
	};
	
	private View.OnClickListener azFB_Click = new View.OnClickListener() {
		public void onClick(View v) {
			//Move the selected...
			int sw;
			Button tb = (Button)v;
			
			// Scrolls the gallery with a synthetic fling that is faster on wider screens. Under
			// 500 px gives 1100, 500 to 750 gives 1800, and 751 to 1000 gives 2300. Above 1000 it
			// is three times the width plus 300; for example, 1080 gives 3540.
			if (clsShared.ScreenWidth < 500)
				sw = 1100;
			else
				sw = 1800;
			if (clsShared.ScreenWidth > 750)
				sw = 2300;
			
			if (clsShared.ScreenWidth > 1000)
				sw = (clsShared.ScreenWidth * 3) + 300;
			
			// Back passes a positive velocity and forward a negative one.
			if(tb.getId() == clsShared.getResourceID(AtoZ.this, "cmdAZBack", "id"))
				_galAtoZ.onFling(null, null, sw, 0 );
			else
				_galAtoZ.onFling(null, null, -sw, 0 );
		}
	};
	
	/**
	 * Passed to the adapter in renderAtoZ for its item views. The item comes either from an
	 * exTableLayout row, which is also marked selected, or from a Button's tag. Plain items open
	 * an info box and info-type items open a text dialog.
	 */
	private View.OnClickListener info_Click = new View.OnClickListener() {
		public void onClick(View v) {
			clsTownItem tgi = null;
			if (clsShared.Sounds)
				clsShared.Vib.vibrate(40);
			//Could be an actual item...
			if(v instanceof exTableLayout)
			{
				exTableLayout txtSelected = (exTableLayout)v;
				txtSelected.set_isSelected(true);
				tgi = txtSelected.get_business();
			}
			else
			{
				Button cmdInfo = (Button)v;
				tgi =  (clsTownItem) cmdInfo.getTag();
			}
			
			//Info box or text dialog...
        	if(tgi.get_isInfo() == false)
        		clsShared.showInfoBox(AtoZ.this, tgi, false);
        	else
        		clsShared.showTextDialog(AtoZ.this, tgi, false);
		}
	};
	
	private void renderAtoZ()
	{
		// Runs on the timer thread. It loads the A to Z items for townID into the shared database
		// object and builds the adapter from it. The adapter is handed to the UI thread as message
		// 1 instead of being set here.
		clsShared.TGA_DBase.getAllAZItems(townID);
		clsAtoZAdapter az = new clsAtoZAdapter(AtoZ.this, info_Click, clsShared.infoBox_Map,  clsShared.TGA_DBase);
		Message msg1 = new Message();
		msg1.obj = az;
		msg1.what = 1;
		atozHandler.sendMessage(msg1);
	}
	
	/**
	 * Finds the next item after the current selection whose fields, or any of its sub-items'
	 * fields, contain the lower-cased text, wrapping to the start. On a match, the search field's
	 * tag is set to the text, then '#!#', then the matched index.
	 */
	public void doSearch(View v)
	{
		TextView txtSearch = (TextView) this.findViewById(clsShared.getResourceID(AtoZ.this, "txtSearch", "id"));
		String toSearch = txtSearch.getText().toString().toLowerCase();
		//Hide the soft keypad...
	  	InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
		
		// Blank or whitespace-only input only shows a prompt.
		if(!toSearch.trim().equals(""))
		{
			//FIRST ITERATION: we want to start on the current item in the list view and find the next occurance of the text
			boolean found = false;
			// With no selection this is -1, so the scan starts at 0. A start past the last item
			// also wraps to 0.
			int selIndex = _galAtoZ.getSelectedItemPosition();
			selIndex++;
			if(selIndex > _galAtoZ.getCount() - 1)
				selIndex = 0;
			for(int i = selIndex; i < clsShared.TGA_DBase.allAZItems.size(); i++)
			{
				clsTownItem tgi = clsShared.TGA_DBase.allAZItems.get(i); 
				if(clsShared.findInItem(tgi, toSearch))
				{
					txtSearch.setTag(toSearch + "#!#" + i);
					_galAtoZ.setSelection(i);
					found = true;
					break;
				}
				else
				{
					// A match in a sub-item selects its parent item's position i.
					if(!found && tgi.get_subItems().size() > 0)
					{
						//OK, also loop through the sub-items...
						for(int b = 0; b < tgi.get_subItems().size(); b++) {
							clsTownItem sub = tgi.get_subItems().get(b);
							if(clsShared.findInItem(sub, toSearch))
							{
								txtSearch.setTag(toSearch + "#!#" + i);
								_galAtoZ.setSelection(i);
								found = true;
								break;
							}
						}
					}
				}
				//Found?
				if(found)
					break;
			}	
			
			//OK, Check if found, or did we not start at the top...
			if(selIndex != 0 && !found)
			{
				for(int i = 0; i < clsShared.TGA_DBase.allAZItems.size(); i++)
				{
					clsTownItem tgi = clsShared.TGA_DBase.allAZItems.get(i); 
					if(clsShared.findInItem(tgi, toSearch))
					{
						txtSearch.setTag(toSearch + "#!#" + i);
						_galAtoZ.setSelection(i);
						found = true;
						break;
					}
					else
					{
						if(!found && tgi.get_subItems().size() > 0)
						{
							//OK, also loop through the sub-items...
							for(int b = 0; b < tgi.get_subItems().size(); b++) {
								clsTownItem sub = tgi.get_subItems().get(b);
								if(clsShared.findInItem(sub, toSearch))
								{
									txtSearch.setTag(toSearch + "#!#" + i);
									_galAtoZ.setSelection(i);
									found = true;
									break;
								}
							}
						}
					}
					//Found?
					if(found)
						break;
				}	
			}
			if(!found)
				Toast.makeText(this, "Sorry, no items found containing the text you specified.", Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, "Please enter some text into the 'Search' field.", Toast.LENGTH_LONG).show();
	}
}
