/*
 * Shows a scrollable list of special offers: it fetches the offers and their images on a worker
 * thread, then builds one tappable banner per offer on the main thread. doRefresh clears the list
 * and shows a progress dialog. threadHelper loads the offers through wsAdapter, stores their
 * images in _images and posts a message. tHandler handles that message on the main thread, calls
 * addSpecialOffer for each offer and shows either the list or the no-offers text. Each banner is
 * matched by ID to a clsTownItem in clsShared.TGA_DBase, and tapping it opens that item; the menu
 * key opens a bottom menu of help, social and location-posting actions.
 */
package com.telralor.tga.shared.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.R;
import com.telralor.tga.shared.adapters.wsAdapter;
import com.telralor.tga.shared.classes.clsDBase;
import com.telralor.tga.shared.classes.clsFacebookLoc;
import com.telralor.tga.shared.classes.clsGeoStuff;
import com.telralor.tga.shared.classes.clsResizeTextView;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsSpecialOffer;
import com.telralor.tga.shared.classes.clsTownItem;
import com.telralor.tga.shared.classes.clsTwitterLoc;
import com.telralor.tga.shared.misc.AlertDialogManager;
import com.telralor.tga.shared.misc.ConnectionDetector;
import com.telralor.tga.shared.misc.TwitterUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Specials extends Activity {
  /**
   * Shown by doRefresh and dismissed and cleared by tHandler once the worker's message arrives.
   */
  private ProgressDialog _progDialog = null;
  /**
   * startThread replaces these worker references and killThread sets them to null; clearing them
   * does not stop a thread that is already running.
   */
  private threadHelper _threadHelper = null;
  private Thread _thread = null;
  /**
   * Created on the first menu key press and reused after that, so listeners and button states are
   * set again each time it is shown.
   */
  MenuDialog customMenuDialog;
  private ConnectionDetector cd;
  AlertDialogManager alert = new AlertDialogManager();
  /**
   * Read by onKeyUp and the tweet action to check the Twitter sign-in state.
   */
  private SharedPreferences prefs;
  private LinearLayout _llMain;
  /**
   * Maps an offer's image path to its downloaded bitmap. The worker fills it before posting its
   * message, and addSpecialOffer reads it afterwards; it is never cleared, so a refresh overwrites
   * entries that have the same path.
   */
  private HashMap<String, Bitmap> _images = new HashMap<String, Bitmap>();
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // If the layout lookup or inflation throws, the failure is only logged and setup goes on.
    try
    {
      setContentView(clsShared.getResourceID(this, "specials", "layout"));
    }
    catch (Exception e)
    {
      Log.d("sdsad", "dsfdsf");
    }
    
   
    // Locks the screen to portrait, so addSpecialOffer always sizes banners from the portrait
    // display width.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    _llMain = (LinearLayout)findViewById(clsShared.getResourceID(this, "llSpecialsList", "id"));
    ImageView imgHeader = (ImageView)findViewById(clsShared.getResourceID(this, "imgSOheader", "id"));
    // In themed mode the date, clock and no-offers texts take the shared default colour, the
    // separator is hidden and the container gets the layer_bottom background.
    if (clsShared.useBGForSpecials)
    {
      // An empty resource name hides the header image instead of loading a drawable.
      if (!clsShared.useThisForSOHeader.equals(""))
        imgHeader.setImageResource(clsShared.getResourceID(this, clsShared.useThisForSOHeader, "drawable"));
      else
        imgHeader.setVisibility(View.GONE);
      TextView txtDate = (TextView)findViewById(clsShared.getResourceID(this, "txtDate", "id"));
      txtDate.setTextColor(clsShared.DefaultTextColour);
      DigitalClock dClock = (DigitalClock)findViewById(clsShared.getResourceID(this, "dClock", "id"));
      dClock.setTextColor(clsShared.DefaultTextColour);
      TextView txtNoSO = (TextView)findViewById(clsShared.getResourceID(this, "txtNoSO", "id"));
      txtNoSO.setTextColor(clsShared.DefaultTextColour);
      ImageView imgSep = (ImageView)findViewById(clsShared.getResourceID(this, "imgSep", "id"));
      imgSep.setVisibility(View.GONE);
      LinearLayout bg = (LinearLayout)findViewById(clsShared.getResourceID(this, "container", "id"));
      bg.setBackgroundResource(clsShared.getResourceID(this, "layer_bottom", "drawable"));
    }
    else
      if (!clsShared.useThisForSOHeader.equals(""))
        imgHeader.setImageResource(clsShared.getResourceID(this, clsShared.useThisForSOHeader, "drawable"));
       

    
    // The nav bar is a shared layout, so each button is looked up and may be absent; a missing
    // button is simply skipped.
    TableLayout navBar = (TableLayout)findViewById(clsShared.getResourceID(this, "llNavBar", "id"));
  
    ImageButton cmdHome = (ImageButton) navBar.findViewById(clsShared.getResourceID(this, "cmdHome", "id"));
    if (cmdHome != null)
    {
        cmdHome.setTag(this);
        cmdHome.setOnClickListener(home_click);       
    }
    
    // The search field is swapped for a fixed "Special Offers" title, and the search and back
    // buttons are hidden, while refresh is shown.
    EditText txtSearch = (EditText) navBar.findViewById(clsShared.getResourceID(this, "txtSearch", "id"));
    if (txtSearch != null)
    {
       txtSearch.setVisibility(View.GONE);
       TextView txtTitle = (TextView) navBar.findViewById(clsShared.getResourceID(this, "txtTitle", "id"));
       txtTitle.setVisibility(View.VISIBLE);
       txtTitle.setText("Special Offers");
    }
    ImageButton cmdSearch = (ImageButton) navBar.findViewById(clsShared.getResourceID(this, "cmdSearch", "id"));
    if (cmdSearch != null)
    {
      cmdSearch.setVisibility(View.GONE);
    }
    
    ImageButton cmdRefresh = (ImageButton) navBar.findViewById(clsShared.getResourceID(this, "cmdRefresh", "id"));
    if (cmdRefresh != null)
    {
      cmdRefresh.setVisibility(View.VISIBLE);
      cmdRefresh.setOnClickListener(cmdRefresh_click);
    }
    
    ImageButton cmdGoBack = (ImageButton) navBar.findViewById(clsShared.getResourceID(this, "cmdGoBack", "id"));
    if (cmdGoBack != null)
     cmdGoBack.setVisibility(View.GONE);    
    
  
    // Hides llHeader; doRefresh then starts the first load, and its view argument is not used.
    LinearLayout llheader = (LinearLayout)findViewById(clsShared.getResourceID(this, "llHeader", "id"));
    llheader.setVisibility(View.GONE);
    doRefresh(null);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();  
    finish();
  }
  
  @Override
  public void onStart()
  {
     super.onStart();
     // Starts the Flurry session with the key from the flurryKey string resource; onStop ends the
     // same session.
     FlurryAgent.onStartSession(this, getString(clsShared.getResourceID(this, "flurryKey", "string") ));
  }
  
  @Override
  public void onStop()
  {
     super.onStop();
     FlurryAgent.onEndSession(this);
  }
  
  // Web links open in the in-app browser; a "###" prefix is stripped from other links
  @Override
  public void startActivity(Intent intent)
  {      
     String strData;
    
     try
     {
       // Only ACTION_VIEW intents that carry data are inspected. An intent with no action makes
       // getAction return null, so the call throws, the empty catch absorbs it, and the intent is
       // launched normally.
       if (intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null)
       {
         strData = intent.getDataString();
         // Web-style links, such as those tapped in linkified offer text, open through
         // clsShared.showWebPage with the specials title and never reach super.startActivity.
         if (strData.startsWith("http") || strData.startsWith("https") || strData.startsWith("www"))
         {
           String strTitle = getString(clsShared.getResourceID(this, "strSpecialTitle", "string"));
           clsShared.showWebPage(this, strData, strTitle);
           return;
         }
         if (strData.startsWith("###"))
         {
           // replace removes every "###" in the string, not only a leading one, before the data is
           // parsed back into a Uri.
           Uri u = Uri.parse(strData.replace("###", ""));
           intent.setData(u);
         }
       }             
     } catch(Exception ex) { }
     // Every intent not handled above, including the settings, help and social intents from the
     // menu, is launched normally.
     super.startActivity(intent);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) 
  {      
     boolean handled = false;
     // The menu is shown only when the menu_enabled string is empty; otherwise a menu key press
     // returns false without calling super.
     String menu_enabled = getString(clsShared.getResourceID(this, "menu_enabled", "string"));
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
           if (customMenuDialog == null)
             customMenuDialog =  new MenuDialog(this);                
           
           // Anchors the dialog to the bottom with wrap-content height before it is shown.
           WindowManager.LayoutParams wmlp = customMenuDialog.getWindow().getAttributes();
           wmlp.gravity = Gravity.BOTTOM;
          wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
          
           if (menu_enabled.equals(""))
           {
              // The dialog is shown before its buttons are looked up, because AlertDialog installs
              // its custom view only when it is first created, which show triggers.
              customMenuDialog.show(); 
              
	      // The options listener is attached, but the button is disabled with a greyed icon, so it
	      // cannot fire from this screen.
	      Button options = (Button)customMenuDialog.findViewById(R.id.Options);
	            options.setOnClickListener(menu_showOptions);     
	            options.setEnabled(false);
	            Drawable drawableTop = getResources().getDrawable(R.drawable.mnu_options_dis);
	            options.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
	            
         
	      
	      Button help = (Button)customMenuDialog.findViewById(R.id.Help);
	      help.setOnClickListener(menu_showHelp);
	      
	      ImageButton connect = (ImageButton)customMenuDialog.findViewById(R.id.Connect);
	      connect.setOnClickListener(menu_showConnect);
	      

	      ImageButton tweetloc = (ImageButton)customMenuDialog.findViewById(R.id.TweetLocation);
	      tweetloc.setOnClickListener(menu_showTweetLoc);
	      
	      // The location-tweet button is enabled only while TwitterUtils reports a signed-in user
	      // in prefs.
	      if (TwitterUtils.isSignedIn(prefs))
	      {
	        tweetloc.setImageResource(R.drawable.social_item7);
	        tweetloc.setEnabled(true);
	      }
	      else
	      {
	        tweetloc.setImageResource(R.drawable.social_item7_dis);
	        tweetloc.setEnabled(false);
	      }
	      
	      
	      // The post button stays disabled and gets no listener here.
	      ImageButton fbpost = (ImageButton)customMenuDialog.findViewById(R.id.Post);
	      fbpost.setEnabled(false);
	      fbpost.setImageResource(R.drawable.social_item2_dis);
	      
	    
	      
	      ImageButton fbpostloc = (ImageButton)customMenuDialog.findViewById(R.id.PostLocation);
	      fbpostloc.setOnClickListener(menu_showPostLoc);
	      // Posting location is enabled only when a Facebook session exists and is open.
	      Session session = Session.getActiveSession();
	      if (session != null && session.isOpened())
	      {
	        fbpostloc.setImageResource(R.drawable.social_item4);
	        fbpostloc.setEnabled(true);
	      }
	      else
	      {
	        fbpostloc.setEnabled(false);
	        fbpostloc.setImageResource(R.drawable.social_item4_dis);
	      }
	      
	    	      
	      handled = true;
           }
	    	 
        }
        else
          handled =  super.onKeyUp(keyCode, event);
         
        
        return handled;
  } 
  
  /**
   * Menu dialog built as an AlertDialog whose whole content is the inflated menu layout.
   */
  private class MenuDialog extends AlertDialog
  {

    public MenuDialog(Context context) 
    {
      super(context);
      View cus_menu = getLayoutInflater().inflate(R.layout.menu, null);           
      this.setView(cus_menu);
    }   

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
       boolean handled = false;
       // Pressing the menu key while the menu is open closes it, so the key toggles the menu.
       if (keyCode == KeyEvent.KEYCODE_MENU) 
       {
          dismiss();
          handled = true;
       }
       else
          handled =  super.onKeyUp(keyCode, event);
        
       return handled;
    }
}
  
  
  
  /**
   * Opens Preferences; this intent has no action, so the startActivity override passes it straight
   * through.
   */
  private OnClickListener menu_showOptions = new View.OnClickListener() 
  {
    public void onClick(View v)
    {  
      Intent prefIntent = new Intent(Specials.this, Preferences.class);
      startActivity(prefIntent);
    }
  };  
  
  private OnClickListener menu_showHelp = new View.OnClickListener() 
  {
    public void onClick(View v)
    {               
       // The help page is chosen by the "special" extra, whose key is prefixed with the package
       // name.
       Intent helpIntent = new Intent(getBaseContext(),Help.class);
       helpIntent.putExtra(clsShared.PackageName + ".currentPage", "special");
       startActivity(helpIntent);
    }
  }; 
   
 
  private OnClickListener menu_showConnect = new View.OnClickListener() 
  {
    public void onClick(View v)
    {  
      
         // Checks connectivity on every click; when offline it offers the wireless settings screen
         // instead of opening Social.
         cd = new ConnectionDetector(getApplicationContext());                
         Boolean isInternetPresent = cd.isConnectingToInternet();
         if (!isInternetPresent)                
         {          
           AlertDialog.Builder builder = new AlertDialog.Builder(Specials.this);
           builder.setTitle("Requires Network Connection");
           builder.setMessage("This action requires a network connection." + "\n\nWould you like to enable a WiFi or 3G network connection?");
       
           builder.setPositiveButton("OK", 
             new DialogInterface.OnClickListener() 
             {
               public void onClick(DialogInterface dialogInterface, int which) 
               {
                 Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);                 
                 startActivity(intent);
               }
             });
           Dialog alertDialog = builder.create();
           // Touching outside does not dismiss the prompt; it closes only through its OK button or
           // back.
           alertDialog.setCanceledOnTouchOutside(false); 
           alertDialog.show();      
         }
         else
       {      
         // When online, opens the social screen and closes the menu.
         Intent connectIntent = new Intent(Specials.this, Social.class);
         startActivity(connectIntent);
              customMenuDialog.dismiss();
       } 

    }

  };  
  
  private OnClickListener menu_showTweetLoc = new View.OnClickListener() 
  {
    public void onClick(View v)
    {  
        // Same offline prompt as the connect action; when online it checks the location providers
        // next.
        cd = new ConnectionDetector(getApplicationContext());                
        Boolean isInternetPresent = cd.isConnectingToInternet();
        if (!isInternetPresent)                
        {          
          AlertDialog.Builder builder = new AlertDialog.Builder(Specials.this);
          builder.setTitle("Requires Network Connection");
          builder.setMessage("This action requires a network connection." + "\n\nWould you like to enable a WiFi or 3G network connection?");
      
          builder.setPositiveButton("OK", 
            new DialogInterface.OnClickListener() 
            {
              public void onClick(DialogInterface dialogInterface, int which) 
              {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);                 
                startActivity(intent);
              }
            });
          Dialog alertDialog = builder.create();
          alertDialog.setCanceledOnTouchOutside(false);
          alertDialog.show();        
        }
        else
        {  
          LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);            
          boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
          boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
          // Unless both GPS and network location are enabled, it asks for the location service and
          // stops there.
          if (!gpsEnabled || !networkEnabled)
             clsGeoStuff.requestLocationService(Specials.this);  
          else
          {
            // Tweets the location and closes the menu only when signed in; otherwise the click
            // does nothing.
            if (TwitterUtils.isSignedIn(prefs))
            {
              clsTwitterLoc.tweet(Specials.this, prefs);                                     
              customMenuDialog.dismiss();
            }
          }
        }
    }
  };  
  
  private OnClickListener menu_showPostLoc = new View.OnClickListener() 
  {
    public void onClick(View v)
    {  
      // Same offline prompt and location-provider check as the tweet action, then a Facebook post.
      cd = new ConnectionDetector(getApplicationContext());                
      Boolean isInternetPresent = cd.isConnectingToInternet();
      if (!isInternetPresent)                
      {          
        AlertDialog.Builder builder = new AlertDialog.Builder(Specials.this);
        builder.setTitle("Requires Network Connection");
        builder.setMessage("This action requires a network connection." + "\n\nWould you like to enable a WiFi or 3G network connection?");
    
        builder.setPositiveButton("OK", 
          new DialogInterface.OnClickListener() 
          {
            public void onClick(DialogInterface dialogInterface, int which) 
            {
              Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);                 
              startActivity(intent);
            }
          });
        Dialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();        
      }
      else
      {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);            
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled || !networkEnabled)
           clsGeoStuff.requestLocationService(Specials.this); 
        else
        {
          Session session = Session.getActiveSession();
          if (session != null && session.isOpened())
          {
            // Replaces the shared clsShared.TGA_DBase with a new instance and loads all items
            // before looking up the "location" item to publish. The menu stays open afterwards.
            clsShared.TGA_DBase = new clsDBase(Specials.this);
            clsShared.TGA_DBase.openDatabase(null);
            clsShared.TGA_DBase.getAllItems();
            clsTownItem tgi = clsShared.TGA_DBase.getTGItem("location");
            clsFacebookLoc.publishStory(tgi, Specials.this);
          }
        }
      }
    }
  };  

  private OnClickListener home_click = new View.OnClickListener() 
  {
      public void onClick(View v) 
      {
        // Vibrates for 40 ms whatever the Sounds setting is, then closes the screen.
        clsShared.Vib.vibrate(40);
        finish();
      }
  };
  

  private OnClickListener cmdRefresh_click = new View.OnClickListener() 
  {
    public void onClick(View v) 
      {
        clsShared.Vib.vibrate(40);
        // Passes the tapped view, which doRefresh ignores.
        doRefresh(v);
      }
  };
  
  /**
   * Shared by banners and their text views, each tagged with the matching clsTownItem.
   */
  private OnClickListener specialOffer_Clicked = new View.OnClickListener()
  {
    public void onClick(View v)
    {
       // Unlike the nav buttons, this vibration depends on clsShared.Sounds.
       if (clsShared.Sounds)
          clsShared.Vib.vibrate(40);
       clsTownItem ti = (clsTownItem)v.getTag();
       HashMap<String, String> params = new HashMap<String, String>();
       params.put("Name", ti.get_name());
       params.put("Category", ti.get_categoryName());
       // Logs a Flurry "Special Offer" event with the item's name and category.
       FlurryAgent.logEvent("Special Offer", params);

       // Items flagged as info open a text dialog; other items open the info box.
       if (!ti.get_isInfo())
          clsShared.showInfoBox(Specials.this, ti, false); 
       else
         clsShared.showTextDialog(Specials.this, ti, false);
    }
  };

  public void doRefresh(View v) 
  {      
      TextView txtDate = (TextView)findViewById(clsShared.getResourceID(this, "txtDate", "id"));
      // Stamps today's date, for example "Monday, March 3, 2014", on each refresh.
      txtDate.setText(DateFormat.format("EEEE, MMMM d, yyyy", new Date()));
    
      // Indeterminate progress dialog that tHandler dismisses after the banners are built.
      _progDialog = ProgressDialog.show(Specials.this, "" ,"One moment please...", true);
    TextView txtNo = (TextView)findViewById(clsShared.getResourceID(this, "txtNoSO", "id"));
      ScrollView scrlSpecial =(ScrollView)findViewById(clsShared.getResourceID(this, "scrlMain", "id"));
    // Clears the old banners and hides both the list and the no-offers text, so a refresh never
    // shows duplicates or stale state while loading.
    _llMain.removeAllViews();
    txtNo.setVisibility(View.GONE);
    scrlSpecial.setVisibility(View.GONE);
    // Index 1 is the only case threadHelper and tHandler handle: fetch offers and build banners.
    startThread(1);
       
  }
  

  /**
   * Builds one banner for an offer and returns whether one was added, which tHandler uses to
   * choose between the list and the no-offers text.
   */
  private boolean addSpecialOffer(LinearLayout parent, clsSpecialOffer specialOffer)
  {
    //get item details
    clsTownItem tagTI = null;
    // Scans the shared item list in order, and the first item with a matching ID wins. An ID of
    // zero or less, or no match, leaves tagTI null.
    if (specialOffer.get_itemID() > 0)
    {
      for (clsTownItem ti : clsShared.TGA_DBase.allItems)
      {
        if (ti.get_ID() == specialOffer.get_itemID())
        {
          tagTI = ti;
          break;
        }
      }
    }
    
    // Without a matching item no banner is added; this also depends on
    // clsShared.TGA_DBase.allItems being loaded.
    if (tagTI == null)
    return false;
    
    
    DisplayMetrics displaymetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    // Banners are display width minus 20 with a fixed 320:70 shape. For a 480 px display,
    // itemWidth is 460 and itemHeight is round(460 / 320 * 70) = round(100.625) = 101.
    int itemWidth = displaymetrics.widthPixels - 20;
    int itemHeight = Math.round((itemWidth / 320F) * 70);
    
    
    RelativeLayout relSO = new RelativeLayout(this);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
    lp.setMargins(10, 0, 10, 5);
    
    
    // Colours are stored as hex without '#'. Color.parseColor throws IllegalArgumentException on a
    // malformed value, and nothing here catches it.
    relSO.setBackgroundColor(Color.parseColor("#" + specialOffer.get_bgColour()));
    
    relSO.setTag(tagTI);
    relSO.setOnClickListener(specialOffer_Clicked);
    parent.addView(relSO, lp);
    

    // No image is drawn when the path is empty or when _images holds no bitmap for it.
    if (!specialOffer.get_imagePath().equals(""))
    {
      Bitmap bm = _images.get(specialOffer.get_imagePath());
      if (bm != null)
      {
        int newWidth = bm.getWidth();
        int newHeight = bm.getHeight();
        // Shrinks an oversized bitmap to the banner width, then to its height if it is still too
        // tall, keeping the aspect ratio. For example, a 600x200 bitmap in a 460x101 banner gives
        // 460x153, then 101 high and round(3 * 101) = 303 wide.
        if (bm.getWidth() > itemWidth || bm.getHeight() > itemHeight)
        {
          newWidth = itemWidth;
          newHeight = Math.round(((float)bm.getHeight() / bm.getWidth()) * itemWidth);
          if (newHeight > itemHeight)
          {
            newHeight = itemHeight;
            newWidth = Math.round(((float)bm.getWidth() / bm.getHeight()) * itemHeight);
          }
        }
        int left = 0;
        // Indents the image 5 px when it is narrower than itemWidth - 10, so 303 < 450 gives left
        // 5.
        if (newWidth < itemWidth - 10)
          left = 5;
        
        int top = 0;
        // Centres a shorter image vertically; a 101 px image in a 101 px banner keeps top 0.
        if (newHeight < itemHeight)
        {
          top = Math.round((itemHeight - newHeight) / 2F);
        }
        ImageView iv = new ImageView(this);          
        iv.setImageBitmap(bm);
        iv.setEnabled(false);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(newWidth, newHeight);
        
        lp1.leftMargin = left;
        lp1.topMargin = top;
        
        relSO.addView(iv, lp1);
      }
    }
    
    // Text fills the right three quarters of the banner. With itemWidth 460 and itemHeight 101,
    // textWidth is 345 - 5 = 340, the left margin is 115, and the line heights are round(38.96) =
    // 39 and round(30.3) = 30.
    int textWidth = Math.round(itemWidth * .75F) -5;
    int textHeight1 = Math.round(itemHeight * .38571429F);
    int textHeight2 = Math.round(itemHeight * .3F);
    
    
    if (!specialOffer.get_text1().trim().equals(""))
    {
      clsResizeTextView txt1 = new clsResizeTextView(this);
      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(textWidth, textHeight1); 
      rlp.leftMargin = Math.round(itemWidth * .25F);
      // Alignment codes 0, 1 and 2 mean left, centre and right; any other value keeps the view's
      // default gravity.
      switch(specialOffer.get_textAlignment1())
      {
        case 0:
          txt1.setGravity(Gravity.LEFT);
        break;
        case 1:
          txt1.setGravity(Gravity.CENTER);
        break;
        case 2:
          txt1.setGravity(Gravity.RIGHT);
        break;
      }
      txt1.setTextSize(17);
      txt1.setTextColor(Color.parseColor("#" +specialOffer.get_textColour1()));
      SpannableString spanSource = SpannableString.valueOf(specialOffer.get_text1());
      // Linkify turns URLs, emails, phone numbers and map addresses into spans. LinkMovementMethod
      // makes them tappable, and the resulting view intents pass through the startActivity
      // override.
      Linkify.addLinks(spanSource, Linkify.ALL);  
      txt1.setText(spanSource);
      txt1.setMovementMethod(LinkMovementMethod.getInstance());
      txt1.setTag(tagTI);
      // The tap-to-open-item listener is attached only when the text holds no spans.
      if (spanSource.getSpans(0, spanSource.length(), Object.class).length == 0)
         txt1.setOnClickListener(specialOffer_Clicked);
      relSO.addView(txt1, rlp);
    }
    
    if (!specialOffer.get_text2().trim().equals(""))
    {
      clsResizeTextView txt2 = new clsResizeTextView(this);
      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(textWidth, textHeight2); 
      rlp.leftMargin = Math.round(itemWidth * .25F);
      // The second line starts at round(101 * 0.31428571) = 32 px, and the third at round(101 *
      // 0.64285714) = 65 px, for a 101 px banner.
      rlp.topMargin = Math.round(itemHeight * 0.31428571F);
      switch(specialOffer.get_textAlignment2())
      {
        case 0:
          txt2.setGravity(Gravity.LEFT);
        break;
        case 1:
          txt2.setGravity(Gravity.CENTER);
        break;
        case 2:
          txt2.setGravity(Gravity.RIGHT);
        break;
      }
      txt2.setTextSize(15);
      txt2.setTextColor(Color.parseColor("#" +specialOffer.get_textColour2()));
      
      SpannableString spanSource = SpannableString.valueOf(specialOffer.get_text2());
      Linkify.addLinks(spanSource, Linkify.ALL);  
      txt2.setText(spanSource);
      txt2.setMovementMethod(LinkMovementMethod.getInstance());
      txt2.setTag(tagTI);
      if (spanSource.getSpans(0, spanSource.length(), Object.class).length == 0)
         txt2.setOnClickListener(specialOffer_Clicked);
      
      relSO.addView(txt2, rlp);
      
    }
    
    if (!specialOffer.get_text3().trim().equals(""))
    {
      clsResizeTextView txt3 = new clsResizeTextView(this);
      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(textWidth, textHeight2); 
      rlp.leftMargin = Math.round(itemWidth * .25F);
      rlp.topMargin = Math.round(itemHeight * 0.64285714F);
      switch(specialOffer.get_textAlignment3())
      {
        case 0:
          txt3.setGravity(Gravity.LEFT);
        break;
        case 1:
          txt3.setGravity(Gravity.CENTER);
        break;
        case 2:
          txt3.setGravity(Gravity.RIGHT);
        break;
      }
      txt3.setTextSize(15);
      txt3.setTextColor(Color.parseColor("#" +specialOffer.get_textColour3()));
     
      
      SpannableString spanSource = SpannableString.valueOf(specialOffer.get_text3());
      Linkify.addLinks(spanSource, Linkify.ALL);  
      txt3.setText(spanSource);
      txt3.setMovementMethod(LinkMovementMethod.getInstance());
      txt3.setTag(tagTI);
      if (spanSource.getSpans(0, spanSource.length(), Object.class).length == 0)
         txt3.setOnClickListener(specialOffer_Clicked);
      
      relSO.addView(txt3, rlp);
      
    }            

    return true;
  }
  
  /**
   * Created on the main thread, so messages from the worker are handled on the main thread where
   * views can be changed.
   */
  private Handler tHandler = new Handler()
  {
    public void handleMessage(Message msg)
    {    
      // Clears the worker references first, then returns early without touching any views if the
      // activity is finishing.
      killThread();
      if (isFinishing())
        return;
      switch(msg.what)
      {
        case 1:
           TextView txtNo = (TextView)findViewById(clsShared.getResourceID(Specials.this, "txtNoSO", "id"));
           ScrollView scrlSpecial =(ScrollView)findViewById(clsShared.getResourceID(Specials.this, "scrlMain", "id"));           
               
           ArrayList<clsSpecialOffer> specialOffers = (ArrayList<clsSpecialOffer>)msg.obj;
           // An empty list, or a list in which no offer matches an item, shows the no-offers text
           // instead of the list.
           if (specialOffers.size() > 0)
           {
            
              boolean foundSome = false;
              for (clsSpecialOffer specialOffer : specialOffers)
              {
                if (addSpecialOffer(_llMain, specialOffer))
                  foundSome = true;
              }
              
              if (foundSome)
                 scrlSpecial.setVisibility(View.VISIBLE);
              else
                 txtNo.setVisibility(View.VISIBLE);
               
           }
           else
              txtNo.setVisibility(View.VISIBLE);
           
           
           
           // Closes the progress dialog opened by doRefresh and clears the reference.
           _progDialog.dismiss();
           _progDialog = null;
         break;
      }
    }
  };


  /**
   * Runnable that does the network work for one task index and reports back through tHandler with
   * msg.what set to that index.
   */
  private class threadHelper implements Runnable 
  {
    private int _when;
    
    threadHelper(int when)
    {
      _when = when;
    }

    public void run()
    {
      Message msg = new Message();
      msg.what = _when;
      
      switch(_when)
      {
        case 1:          
          // The offer list and every image download run here, on the worker thread; an offer with
          // an empty image path gets no download.
          wsAdapter ws = new wsAdapter();
          ArrayList<clsSpecialOffer> specialOffers= ws.getSpecialOffers();
          // offer images are fetched here, off the main thread
          for (clsSpecialOffer so : specialOffers)
            if (!so.get_imagePath().equals(""))
              _images.put(so.get_imagePath(), clsShared.getBitmapFromURL("http://www.offers-host.example/data/images/so_images/" + so.get_imagePath() + ".png"));
          // The offer list travels as msg.obj; tHandler casts it back to an ArrayList of
          // clsSpecialOffer.
          msg.obj = specialOffers;
          tHandler.sendMessage(msg);
          break;
      }
    }
  }

  /**
   * Drops the references only; it does not interrupt a thread that is still running.
   */
  private void killThread()
  {
    _thread = null;
    _threadHelper = null;

  }

  /**
   * Each call starts a fresh worker for the given index, after clearing the previous references.
   */
  private void startThread(int index)
  {
    killThread();
    _threadHelper = new threadHelper(index);
    _thread = new Thread(_threadHelper);
    _thread.start();
  }
  
  @Override
  public void onResume() {
      
      super.onResume();
      
  }
  
  @Override
  public void onPause() {
      super.onPause();
  
  }
  
}
