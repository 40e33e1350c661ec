/*
 * Shows a screen listing transport entries taken from clsShared.TGA_DBase.allTransports, narrowed
 * to clsShared.TownsID when that is set and to the townID passed in the launching intent.
 * refreshView clears the list, shows a progress dialog and starts a Timer task on a worker thread
 * that runs renderTransports. renderTransports builds the row views and hands them to the main
 * thread, either through runOnUiThread or through transportHandler messages, and the final message
 * 99 closes the progress dialog. With clsShared.NearestMe set, rows are sorted by distance and can
 * be limited by the category filter dialog; otherwise they are grouped under collapsible category
 * headers. The Menu key opens a custom dialog of help and social actions, and doSearch steps
 * through SearchList, which the latest render fills.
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
import android.view.Window;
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
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Its shared state ties the pieces together: SearchList, catNames and catSize are written by
 * renderTransports on the timer thread and read by doSearch, openPopupMenu and the grouped layout
 * loop.
 */
public class Transport extends exActivity
{
    /**
     * Timer whose single task performs one render; each refresh cancels the previous one and
     * creates a new one.
     */
    private Timer tmrTransport;
    private int _lastHeight = 0;
    /**
     * Text of the previous search, compared case-insensitively so a new query restarts from the
     * top of SearchList.
     */
    private String _lastSearch = "";
    /**
     * Index in SearchList of the last match, so that repeating the same search moves on to the
     * next match.
     */
    private int _lastIndex = 0;

    /**
     * Town restriction from the launching intent. It stays -1 when the intent has no action, and
     * only values above 0 hide entries from other towns.
     */
    private int townID = -1;
    /**
     * The entries of the latest render, in the order they were taken from the database and sorted.
     * doSearch relies on it being set by renderTransports first.
     */
    private ArrayList<clsTownItem> SearchList;
    /**
     * Created in refreshView and dismissed and nulled by message 99 in transportHandler.
     */
    private ProgressDialog _progDialog;
    private LinearLayout _llMain;
    private int topImage;
    /**
     * Distinct category names of the rows shown in distance mode. It is rebuilt on every render
     * and stays empty in grouped mode.
     */
    private ArrayList<String> catNames;
    FilterMenu FilterMenu;
    /**
     * Categories ticked in the filter dialog. It is null until OK is pressed there, and a null or
     * empty list means no filtering.
     */
    private ArrayList<String> filterCats;
    /**
     * Sorted copy of catNames for the filter dialog, built on the dialog's first opening and
     * reused afterwards.
     */
    private ArrayList<String> dynamicnames;
    /**
     * Number of entries in the category currently being laid out in grouped mode. Both getCatSize
     * overloads overwrite it.
     */
    int catSize = 0;
    AlertDialogManager alert = new AlertDialogManager();
    MenuDialog customMenuDialog;
    private ConnectionDetector cd;
    private SharedPreferences prefs;

    /**
     * Loads the layout by resource name and reads the town restriction from the intent. It then
     * locks the screen to portrait, sets up the navigation bar and starts the first load through
     * refreshView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // A failed layout lookup is only logged, so the findViewById calls below would then
            // find no views.
            setContentView(clsShared.getResourceID(this, "transport", "layout"));
        }
        catch (Exception ex)
        {
            Log.d("sdsad", "dsfdsf");
        }

        // The intent's action string doubles as the key of the int extra holding the town ID, so
        // the caller must store the ID under the same key it used as the action.
        String strGetName = getIntent().getAction();

        if (strGetName != null)
        {
            Bundle bundle = getIntent().getExtras();
            townID = bundle.getInt(strGetName);
        }

        // Portrait only, with the soft keyboard kept hidden until the search field is tapped.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        _llMain = (LinearLayout) findViewById(clsShared.getResourceID(this, "llTransportList", "id"));

        setupHomeAndSearch(true, false, false);
        setupLayers();

        TableLayout searchBar = (TableLayout) findViewById(clsShared.getResourceID(this, "llNavBar", "id"));
        // The navigation bar background is fixed to the v_food_title drawable for this screen.
        topImage = R.drawable.v_food_title;
        searchBar.setBackgroundResource(topImage);

        // Starts the asynchronous load. The list stays empty until the timer task posts rows back
        // to the main thread.
        refreshView();
    }

    /**
     * Passes the height straight through to the base class's resizeRegions.
     */
    private void resizeThing(int height)
    {
        super.resizeRegions(height);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    /**
     * Opens an analytics session keyed by the flurryKey string resource. onStop closes it, so the
     * two calls always come in pairs.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(clsShared.getResourceID(this, "flurryKey", "string")));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Intercepts every activity start from this screen, including those made by the menu
     * listeners. ACTION_VIEW links are opened in the app's own web page view instead.
     */
    @Override
    public void startActivity(Intent intent)
    {
        try
        {
            // An intent with no action makes getAction() return null, which throws here. The empty
            // catch then lets the intent fall through to the normal super.startActivity.
            if (intent.getAction().equals(Intent.ACTION_VIEW))
            {
                if (intent.getData() != null)
                {
                    String strData = intent.getDataString();

                    // Web links are handed to clsShared.showWebPage with a fixed title, and the
                    // return skips the normal start entirely.
                    if (strData.startsWith("http") || strData.startsWith("https") || strData.startsWith("www"))
                    {
                        clsShared.showWebPage(this, strData, "Travel & Accommodation");
                        return;
                    }

                    // A "###" prefix is stripped and the rest re-parsed as the URI, and the intent
                    // is then started normally with that data.
                    if (strData.startsWith("###"))
                    {
                        Uri u = Uri.parse(strData.replace("###", ""));
                        intent.setData(u);
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
        super.startActivity(intent);
    }

    /**
     * Handles the Menu key by showing the custom menu dialog. Any other key goes to the base
     * class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean retVal;
        // The menu_enabled string resource acts as a switch: only an empty value lets the menu
        // open.
        String menu_enabled = getString(clsShared.getResourceID(this, "menu_enabled", "string"));

        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            // The dialog is created once and reused, so its buttons are looked up and their states
            // reset on every press.
            if (customMenuDialog == null)
                customMenuDialog = new MenuDialog(Transport.this);

            // The gravity and height are changed on the window's live attribute object before
            // show, which places the menu at the bottom of the screen.
            WindowManager.LayoutParams wmlp = customMenuDialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.BOTTOM;
            wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            if (menu_enabled.equals(""))
            {
                // show() runs before the findViewById calls so that the dialog's inflated content
                // is in place for them to find.
                customMenuDialog.show();
                Button options = (Button) customMenuDialog.findViewById(R.id.Options);
                options.setOnClickListener(menu_showOptions);
                // On this screen the Options and Post buttons are always shown disabled with their
                // greyed-out icons, whatever the sign-in state.
                options.setEnabled(false);
                Drawable drawableTop = getResources().getDrawable(R.drawable.mnu_options_dis);
                options.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);

                Button help = (Button) customMenuDialog.findViewById(R.id.Help);
                help.setOnClickListener(menu_showHelp);

                ImageButton connect = (ImageButton) customMenuDialog.findViewById(R.id.Connect);
                connect.setOnClickListener(menu_showConnect);

	            ImageButton tweetloc = (ImageButton) customMenuDialog.findViewById(R.id.TweetLocation);
	            tweetloc.setOnClickListener(menu_showTweetLoc);
	            // Tweeting the location is enabled only while TwitterUtils reports a signed-in
	            // user in the default preferences.
	            if (TwitterUtils.isSignedIn(prefs))
	            {
		            tweetloc.setImageResource(R.drawable.social_item7);
		            tweetloc.setEnabled(true);
	            } else
	            {
		            tweetloc.setImageResource(R.drawable.social_item7_dis);
		            tweetloc.setEnabled(false);
	            }

                ImageButton fbpost = (ImageButton) customMenuDialog.findViewById(R.id.Post);
                fbpost.setEnabled(false);
                fbpost.setImageResource(R.drawable.social_item2_dis);

                ImageButton fbpostloc = (ImageButton) customMenuDialog.findViewById(R.id.PostLocation);
                fbpostloc.setOnClickListener(menu_showPostLoc);
                // Posting the location to Facebook is enabled only when there is an active Session
                // that is open.
                Session session = Session.getActiveSession();

                if (session == null || !session.isOpened())
                {
                    fbpostloc.setEnabled(false);
                    fbpostloc.setImageResource(R.drawable.social_item4_dis);
                } else
                {
                    fbpostloc.setImageResource(R.drawable.social_item4);
                    fbpostloc.setEnabled(true);
                }

                retVal = true;
            } else
            {
                // When the menu is switched off, returning false reports the Menu key as not
                // handled.
                retVal = false;
            }
        } else
        {
            retVal = super.onKeyUp(keyCode, event);
        }

        return retVal;
    }

    /**
     * Menu dialog built from the menu layout. Pressing Menu again while it is open dismisses it,
     * so the key toggles the menu.
     */
    private class MenuDialog extends AlertDialog
    {
        public MenuDialog(Context context)
        {
            super(context);

            View cus_menu = getLayoutInflater().inflate(R.layout.menu, null);
            setView(cus_menu);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            boolean retVal;
            if (keyCode == KeyEvent.KEYCODE_MENU)
            {
                this.dismiss();
                retVal = true;
            } else
            {
                retVal = super.onKeyUp(keyCode, event);
            }

            return retVal;
        }
    }

    /**
     * Opens the Preferences screen through this activity's startActivity override.
     */
    private View.OnClickListener menu_showOptions = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent prefIntent = new Intent(Transport.this, Preferences.class);
            Transport.this.startActivity(prefIntent);
        }
    };

    /**
     * Opens Help and passes "transport" under the package-prefixed currentPage key so Help can
     * show this screen's page.
     */
    private View.OnClickListener menu_showHelp = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent helpIntent = new Intent(getBaseContext(), Help.class);
            helpIntent.putExtra(clsShared.PackageName + ".currentPage", "transport");
            startActivity(helpIntent);
        }
    };

    /**
     * Opens the Social screen only when a connection is available. Otherwise it offers to open the
     * wireless settings.
     */
    private View.OnClickListener menu_showConnect = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            cd = new ConnectionDetector(getApplicationContext());
        /* Check if we're connected to Internet */
            if (!cd.isConnectingToInternet())
            {
                /* We're not connected */
                AlertDialog.Builder builder = new AlertDialog.Builder(Transport.this);
                builder.setTitle("Requires Network Connection");
                builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                    }
                });

                Dialog alertDialog = builder.create();
                // The dialog is not cancelled by touches outside it, so it closes only through its
                // OK button or the Back key.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            } else
            {
                /* We're Connected */
                Intent connectIntent = new Intent(Transport.this, com.telralor.tga.shared.activities.Social.class);
                // The menu is dismissed only on this path; after the no-network dialog it stays
                // open underneath.
                Transport.this.startActivity(connectIntent);
                customMenuDialog.dismiss();
            }
        }
    };

	/**
	 * Tweets the current location after three checks: network, both location providers and a
	 * Twitter sign-in.
	 */
	private View.OnClickListener menu_showTweetLoc = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			cd = new ConnectionDetector(getApplicationContext());
			/* Check if we're connected to Internet */
			if (!cd.isConnectingToInternet())
			{
			/* We're not connected */
				AlertDialog.Builder builder = new AlertDialog.Builder(Transport.this);
				builder.setTitle("Requires Network Connection");
				builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);
					}
				});

				Dialog alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			} else
			{
			/* We're Connected */
			/* Check to see if Location Services is On */
				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// Both the GPS and the network provider must be enabled. If either is off, the
				// user is asked to turn location services on instead.
				if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				{
                    // When the user is not signed in nothing happens here, and the menu stays
                    // open.
                    if(TwitterUtils.isSignedIn(prefs)) {
                        clsTwitterLoc.tweet(Transport.this, prefs);
                        customMenuDialog.dismiss();
                    }
				} else
				{
					clsGeoStuff.requestLocationService(Transport.this);
				}
			}
		}
	};

    /**
     * Posts the current location to Facebook once the network and both location providers are
     * available and a Facebook session is open.
     */
    private View.OnClickListener menu_showPostLoc = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            cd = new ConnectionDetector(getApplicationContext());
            /* Check if we're connected to Internet */
            if (!cd.isConnectingToInternet())
            {
                /* We're not connected */
                AlertDialog.Builder builder = new AlertDialog.Builder(Transport.this);
                builder.setTitle("Requires Network Connection");
                builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                    }
                });

                Dialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            } else
            {
                /* We're Connected */
                /* Check to see if Location Services is On */
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                {
                    Session session = Session.getActiveSession();

                    if (session != null && session.isOpened())
                    {
                        // Replaces the shared clsShared.TGA_DBase with a newly opened database and
                        // loads all items into it before reading the "location" entry. Later
                        // renders read allTransports from this new object.
                        clsShared.TGA_DBase = new clsDBase(Transport.this);
                        clsShared.TGA_DBase.openDatabase(null);
                        clsShared.TGA_DBase.getAllItems();

                        clsTownItem tgi = clsShared.TGA_DBase.getTGItem("location");
                        clsFacebookLoc.publishStory(tgi,Transport.this );
                    }
                } else
                {
                    clsGeoStuff.requestLocationService(Transport.this);
                }
            }
        }
    };

    /**
     * Created during the activity's construction on the main thread, so it runs its messages
     * there. This lets the timer thread hand finished views over for attachment.
     */
    Handler transportHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Message 1 carries an exTableLayout in obj, which is appended to the list in
                // arrival order.
                case 1:
                    exTableLayout catTable = (exTableLayout) msg.obj;
                    _llMain.addView(catTable);
                    break;
                // Sent last by tmrLoadTransports. Because the main thread handles queued work in
                // order, this runs after every row posted before it has been added.
                case 99:
                    _progDialog.dismiss();
                    _progDialog = null;
            }
        }
    };

    /**
     * Click handler for category headers in grouped mode: it marks the header selected and flips
     * its expanded state to show or hide its entries.
     */
    private View.OnClickListener exCol_Click = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (v instanceof exTableLayout)
            {
                // When clsShared.Sounds is on, each click also gives a 40 ms vibration.
                if (clsShared.Sounds)
                    clsShared.Vib.vibrate(40);

                exTableLayout item = (exTableLayout) v;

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
     * Opens the details of an entry. It is used both for whole rows and for info buttons, so it
     * finds the entry in two ways.
     */
    private View.OnClickListener info_ClickLoc = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (clsShared.Sounds)
                clsShared.Vib.vibrate(40);

            clsTownItem business;

            // A row carries its entry through get_business; otherwise the view is treated as a
            // Button whose tag holds the clsTownItem.
            if (v instanceof exTableLayout)
            {
                exTableLayout item = (exTableLayout) v;

                item.set_isSelectedLoc(true);
                business = item.get_business();
            } else
            {
                Button cmdInfo = (Button) v;
                business = (clsTownItem) cmdInfo.getTag();
            }

            // Entries flagged as info open a text dialog, and all others open the info box.
            if (!business.get_isInfo())
                clsShared.showInfoBox(Transport.this, business, false);
            else
                clsShared.showTextDialog(Transport.this, business, false);
        }
    };

    /**
     * Filter button, shown only in distance mode, which opens the category filter dialog.
     */
    private View.OnClickListener cmdFilterClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            openPopupMenu(v);
        }
    };

    /**
     * Refresh button, shown only in distance mode. It re-runs the whole load, which also
     * recomputes the distance order.
     */
    private View.OnClickListener cmdRefreshClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            refreshView();
        }
    };

    /**
     * Starts a fresh load. The list is emptied on the main thread before the timer task begins
     * adding rows, so rows from an earlier load are not mixed with the new ones.
     */
    private void refreshView()
    {
        // The dialog is indeterminate and stays up until handler message 99 arrives from the
        // finished task.
        _progDialog = ProgressDialog.show(this, "", "One moment please...", true);
        _llMain.removeAllViews();
        // one load at a time: the timer of the last one is let go
        if (tmrTransport != null)
            tmrTransport.cancel();
        tmrTransport = new Timer();
        // The task runs after a 1 ms delay on the Timer's own thread, never on the main thread.
        tmrTransport.schedule(new tmrLoadTransports(), 1);
    }

    /**
     * Finds the next entry in SearchList whose text contains the lowercased query, using
     * clsShared.findInList to locate it and scroll scrlMain. Repeating the same query moves on
     * past the previous match.
     */
    @Override
    public void doSearch(View v)
    {
        TextView txtSearch = (TextView) findViewById(clsShared.getResourceID(this, "txtSearch", "id"));
        // Lowercased once here, and _lastSearch keeps this lowercased form for the next
        // comparison.
        String toSearch = txtSearch.getText().toString().toLowerCase();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        if (toSearch.trim().equals(""))
        {
            Toast.makeText(this, "Please enter some text into the 'Search' field.", Toast.LENGTH_LONG).show();
            return;
        }

        int retVal;
        boolean found = false;

/* increment once */
        _lastIndex++;

        // The cursor is moved past the last match before searching. It wraps to 0 past the end,
        // for example size 5 with _lastIndex at 4 becomes 5, which is above 4, so it becomes 0,
        // and it also resets to 0 when the query text has changed.
        if (_lastIndex > SearchList.size() - 1)
            _lastIndex = 0;
        else if (!toSearch.toLowerCase().equals(_lastSearch.toLowerCase()))
            _lastIndex = 0;

        _lastSearch = toSearch;

        exScrollView sv = (exScrollView) findViewById(clsShared.getResourceID(
                this, "scrlMain", "id"));

/* do the search - start at last index */
        retVal = clsShared.findInList(SearchList, _lastIndex, toSearch, sv, false);

        // findInList returns the matching index or -1. A hit becomes the new cursor.
        if (retVal != -1)
        {
/* if it is found the set lastIndex to index found */
            found = true;
            _lastIndex = retVal;
        } else
        {
/* if not found, then start at the beginning */
            _lastIndex = 0;
            // On a miss from the cursor, the search runs again from the start, so matches before
            // the cursor are still found once the end is passed.
            retVal = clsShared.findInList(SearchList, 0, toSearch, sv, false);

            if (retVal != -1)
            {
                found = true;
                _lastIndex = retVal;
            }
        }

        // The message appears only when neither the search from the cursor nor the search from the
        // start found anything.
        if (!found)
        {
            Toast.makeText(this, "Sorry, no items found containing the text you specified.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Timer task for one load: it builds all rows and then queues the close of the progress dialog
     * behind them.
     */
    class tmrLoadTransports extends TimerTask
    {
        public void run()
        {
            renderTransports();
            // Message 2 has no case in transportHandler; 99 is the one that closes the progress
            // dialog.
            transportHandler.sendEmptyMessage(2);
            transportHandler.sendEmptyMessage(99);
        }
    }

    /**
     * Runs on the timer thread and builds the rows for one load. In distance mode it sorts,
     * filters and removes duplicates before adding flat rows through runOnUiThread. Otherwise it
     * orders entries by category and then by name, and posts category headers with their hidden
     * entries through transportHandler.
     */
    private void renderTransports()
    {
        // Gives the timer thread a Looper. Every refresh creates a new Timer and so a new thread,
        // which keeps this at one prepare per thread.
        Looper.prepare();
        boolean go;
        ArrayList<exTableLayout> _catItems = new ArrayList<exTableLayout>();
        ArrayList<exTableLayout> _itemItems = new ArrayList<exTableLayout>();
        ArrayList<clsTownItem> businesses;
        ArrayList<clsTownItem> multitownitems;
        exTableLayout catTable;
        exTableLayout subTable;
        ArrayList<clsSimpleCategory> cats = new ArrayList<clsSimpleCategory>();
        // Reset on every load, so the filter dialog's category list comes from the rows of the
        // first load that fills it.
        catNames = new ArrayList<String>();
        int getTownID;

        // When clsShared.TownsID is set, only entries whose app ID equals it are copied. Otherwise
        // the shared list itself is used and is sorted in place below.
        if (clsShared.TownsID != -1)
        {
            multitownitems = clsShared.TGA_DBase.allTransports;
            businesses = new ArrayList<clsTownItem>();

            for (clsTownItem mti : multitownitems)
            {
                getTownID = mti.get_appID();
                if (clsShared.TownsID == getTownID)
                    businesses.add(mti);
            }
        }

        else
        {
            businesses = clsShared.TGA_DBase.allTransports;
        }

        //Push to the global for search
        SearchList = businesses;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int i = 0;
        int c = 0;
        // Distance mode swaps the search field and button for a title, a Refresh button and a
        // Filter button. The view changes are posted to the main thread because this code runs on
        // the timer thread.
        Boolean nearestme = clsShared.NearestMe;
        if (nearestme)

        {
            runOnUiThread(new Runnable() {
                public void run() {
                    EditText txtSearch = (EditText) findViewById(clsShared.getResourceID(Transport.this, "txtSearch", "id"));
                    txtSearch.setVisibility(View.GONE);
                    ImageButton cmdSearch = (ImageButton) findViewById(clsShared.getResourceID(Transport.this, "cmdSearch", "id"));
                    cmdSearch.setVisibility(View.GONE);
                    TextView lblTemp = (TextView) findViewById(clsShared.getResourceID(Transport.this, "txtTitle", "id"));
                    lblTemp.setVisibility(View.VISIBLE);
                    ImageButton cmdRefresh = (ImageButton) findViewById(clsShared.getResourceID(Transport.this, "cmdRefresh", "id"));
                    cmdRefresh.setVisibility(View.VISIBLE);
                    cmdRefresh.setOnClickListener(cmdRefreshClick);
                    ImageButton cmdFilter = (ImageButton) findViewById(clsShared.getResourceID(Transport.this, "cmdFilter", "id"));
                    cmdFilter.setVisibility(View.VISIBLE);
                    cmdFilter.setOnClickListener(cmdFilterClick);
                }
            });

            // Orders entries by the value clsGeoStuff.getDistances gives for each one, nearest
            // first going by that value's compareTo.
            class distanceComparator implements Comparator<clsTownItem> {
                @Override
                public int compare(clsTownItem left, clsTownItem right) {
                    return clsGeoStuff.getDistances(Transport.this, left).compareTo(
                            clsGeoStuff.getDistances(Transport.this, right));
                }
            }
            Collections.sort(businesses, new distanceComparator());

            // A LinkedHashSet drops entries that are equal under clsTownItem's equals and keeps
            // the first occurrence of each in sorted order.
            Set<clsTownItem> set = new LinkedHashSet<clsTownItem>();
            for (clsTownItem bidness: businesses) {
                set.add(bidness);
            }
            ArrayList<clsTownItem> idList = new ArrayList<clsTownItem>(set);

            ArrayList<clsTownItem> dupeList = new ArrayList<clsTownItem>();
            ArrayList<clsTownItem> filteredList = new ArrayList<clsTownItem>();
            int p= 0;
            // For each ticked category in turn, the matching entries are collected. The result is
            // then re-sorted by distance so the order does not depend on the order of filterCats.
            if (filterCats != null && filterCats.size() != 0)
            {
                for (String catname : filterCats)
                    for (clsTownItem bidness : idList)
                        if (bidness.get_categoryName().equals(catname))
                            filteredList.add(bidness);
                Collections.sort(filteredList, new distanceComparator());
                idList.clear();
                idList.addAll(filteredList);
            }

            // consecutive items with the same ID are duplicates
            for (clsTownItem bidness: idList)
                if (p == bidness.get_ID())
                    dupeList.add(bidness);
                else
                    p = bidness.get_ID();


            // Each entry whose ID equals the ID of the entry just before it is removed, leaving
            // one row per run of equal IDs.
            for (clsTownItem bidness: dupeList)
                idList.remove(bidness);

            // i counts every entry, including those skipped for another town, so the last entry in
            // idList is the one marked as the bottom row.
            for (clsTownItem bidness : idList)
            {
                go = true;

                if (townID > 0)
                {
                    if (bidness.get_appID() != townID)
                        go = false;
                }

                Boolean useMiles = clsShared.UseMiles;

                if (go)
                {
                    // Each row is inflated from list_item_location with its category, name and a
                    // distance text filled in by clsGeoStuff.getDistanceBetween in miles or
                    // kilometres as clsShared.UseMiles says.
                    final exTableLayout locationItem = (exTableLayout) inflater.inflate(clsShared.getResourceID(this,
                            "list_item_location", "layout"), null);

                    TableRow tablerow = (TableRow) locationItem.findViewById(clsShared.getResourceID(this, "itemRow", "id"));
                    tablerow.setBackgroundResource(clsShared.getResourceID(this, "topandbottomrow_item", "drawable"));

                    TextView txtDistance = (TextView) locationItem.findViewById(clsShared.getResourceID(this, "txtDistance", "id"));
                    txtDistance.setPadding(0, 0, 0, 4);

                    TextView txtItemName = (TextView) locationItem.findViewById(clsShared.getResourceID(this, "txtLocItemName", "id"));
                    txtItemName.setText(bidness.get_categoryName());

                    TextView txtItemTitle = (TextView) locationItem.findViewById(clsShared.getResourceID(this, "txtItemTitle", "id"));
                    txtItemTitle.setText(bidness.get_name());

                    TextView txtItemDistance = (TextView) locationItem.findViewById(clsShared.getResourceID(this, "txtDistance", "id"));
                    clsGeoStuff.getDistanceBetween(Transport.this, bidness, txtItemDistance, useMiles);

                    if (clsShared.catNameNotAdded(catNames, bidness.get_categoryName()))
                        catNames.add(bidness.get_categoryName());

                    locationItem.getBusinessForLoc(bidness);
                    locationItem.setTag(bidness);
                    locationItem.setOnClickListener(info_ClickLoc);
                    bidness.set_tableParent(locationItem);
                    // Row ID codes the position: 1 top, 3 middle, 2 bottom and 4 for a single row,
                    // and the background drawable is chosen to match. For three entries the IDs
                    // are 1, 3, 2.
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

                    // The finished row is attached on the main thread. Rows arrive in loop order
                    // because the posts are queued in order.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _llMain.addView(locationItem);
                        }
                    });

                }
                i++;
            }

        } else
        {
            // Sorted by name and then by category. Collections.sort is stable, so entries end up
            // grouped by category and in name order within each category.
            Collections.sort(businesses, new Comparator<clsTownItem>()
            {
                @Override
                public int compare(clsTownItem item1, clsTownItem item2)
                {
                    return item1.get_name().compareTo(item2.get_name());
                }
            });

            Collections.sort(businesses, new Comparator<clsTownItem>()
            {
                @Override
                public int compare(clsTownItem item1, clsTownItem item2)
                {
                    return item1.get_categoryName().compareTo(item2.get_categoryName());
                }
            });

            // c is the position within the current category and catSize its length, which is
            // recomputed when c is 0. For a category of 3, c runs 0 (top, ID 1), 1 (middle, ID 3),
            // 2 (bottom, ID 2) and then resets to 0.
            for (clsTownItem bidness : businesses)
            {
                go = true;

                if (townID > 0)
                {
                    if (bidness.get_appID() != townID)
                        go = false;
                }

                // getCatSize with the category ID stores the count in the catSize field. That
                // count honours townID, so it matches the entries this loop actually lays out.
                if (c == 0)
                {
                    int catID = bidness.get_categoryID();
                    getCatSize(catID);
                }
                Boolean useMiles = clsShared.UseMiles;

                if (go)
                {
                    // clsShared.catNameExists returns the header already made for this category
                    // name, or null; on null a new header is inflated and posted to the list ahead
                    // of its entries.
                    catTable = clsShared.catNameExists(cats, bidness.get_categoryName());

                    if (catTable == null)
                    {
                        catTable = (exTableLayout) inflater.inflate(clsShared.getResourceID(this,
                                "tree_cat_item", "layout"), null);
                        // The header is set up as a CATEGORY table with exCol_Click, so a tap
                        // expands or collapses it.
                        catTable.init(exTableLayout.enumType.CATEGORY, bidness, null, bidness.get_categoryName());
                        catTable.setDelegates(exCol_Click);

                        Message msg1 = new Message();
                        msg1.obj = catTable;
                        msg1.what = 1;
                        transportHandler.sendMessage(msg1);

                        cats.add(new clsSimpleCategory(catTable, bidness.get_categoryName()));
                        _catItems.add(catTable);
                    }

                    // Each entry gets its own SUBCATEGORY table linked to its header. It starts
                    // hidden (GONE) and is shown when the header expands.
                    subTable = (exTableLayout) inflater.inflate(clsShared.getResourceID(this, "list_item_location", "layout"), null);

                    TableRow tablerow = (TableRow) subTable.findViewById(clsShared.getResourceID(this, "itemRow", "id"));
                    tablerow.setBackgroundResource(clsShared.getResourceID(this, "topandbottomrow_item", "drawable"));

                    TextView txtDistance = (TextView) subTable.findViewById(clsShared.getResourceID(this, "txtDistance", "id"));
                    txtDistance.setPadding(0, 0, 0, 4);

                    subTable.init(exTableLayout.enumType.SUBCATEGORY, bidness, catTable, bidness.get_name());

                    TextView txtItemName = (TextView) subTable.findViewById(clsShared.getResourceID(this, "txtLocItemName", "id"));
                    txtItemName.setText(bidness.get_categoryName());

                    TextView txtItemTitle = (TextView) subTable.findViewById(clsShared.getResourceID(this, "txtItemTitle", "id"));
                    txtItemTitle.setText(bidness.get_name());

                    TextView txtItemDistance = (TextView) subTable.findViewById(clsShared.getResourceID(this, "txtDistance", "id"));
                    clsGeoStuff.getDistanceBetween(Transport.this, bidness, txtItemDistance, useMiles);

                    subTable.getBusinessForLoc(bidness);
                    subTable.setTag(bidness);
                    subTable.setDelegates(info_ClickLoc);
                    subTable.setVisibility(View.GONE);


                    _itemItems.add(subTable);
                    subTable.setId(4);

                    // With a category of one entry the ID stays 4 and the single-row background is
                    // kept.
                    if (catSize != 1)
                    {
                        if (c == 0)
                        {
                            subTable.setId(1);
                            tablerow.setBackgroundResource(clsShared.getResourceID(this, "toprow_item", "drawable"));
                            txtDistance.setPadding(0, 0, 0, 0);
                        }
                        else if (c == catSize-1)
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

                    // The entry is posted after its header, so it lands directly below the header,
                    // or below the earlier entries of the same category.
                    Message msg2 = new Message();
                    msg2.obj = subTable;
                    msg2.what = 1;
                    transportHandler.sendMessage(msg2);
                    bidness.set_tableParent(subTable);
                    catTable.addChild(subTable);

                    // After the last entry of a category, c and catSize reset, so the next entry
                    // starts a new category at position 0.
                    if (c == catSize-1)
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
     * Counts the entries with the given category ID among the same town-narrowed list
     * renderTransports uses. Entries from other towns are skipped when townID is above 0, and the
     * count is also written to the catSize field.
     */
    public int getCatSize(Integer cat)
    {
        ArrayList<clsTownItem> multitownitems;
        ArrayList<clsTownItem> businesses;

        if (clsShared.TownsID != -1)
        {
            multitownitems = clsShared.TGA_DBase.allTransports;
            businesses = new ArrayList<clsTownItem>();

            for (clsTownItem mti : multitownitems)
            {
                int getTownID = mti.get_appID();
                if (clsShared.TownsID == getTownID)
                    businesses.add(mti);
            }
        }

        else
        {
            businesses = clsShared.TGA_DBase.allTransports;
        }

        catSize = 0;
        for (clsTownItem bidness : businesses)
        {

            int id = bidness.get_categoryID();
            if (id == cat && (townID <= 0 || bidness.get_appID() == townID))
            {
                catSize++;
            }

        }
        return catSize;
    }

    /**
     * Counts the entries with the given category name. Unlike the ID version it ignores townID,
     * and it too overwrites the catSize field.
     */
    public int getCatSize(String catName)
    {
        ArrayList<clsTownItem> multitownitems;
        ArrayList<clsTownItem> businesses;

        if (clsShared.TownsID != -1)
        {
            multitownitems = clsShared.TGA_DBase.allTransports;
            businesses = new ArrayList<clsTownItem>();

            for (clsTownItem mti : multitownitems)
            {
                int getTownID = mti.get_appID();
                if (clsShared.TownsID == getTownID)
                    businesses.add(mti);
            }
        }

        else
        {
            businesses = clsShared.TGA_DBase.allTransports;
        }

        catSize = 0;
        for (clsTownItem bidness : businesses)
        {

            String id = bidness.get_categoryName();
            if (id.equals(catName))
            {
                catSize++;
            }

        }
        return catSize;
    }

    /**
     * Builds the category filter dialog: one checkbox row per category with its entry count, and
     * ticks for the current filterCats. OK saves the ticked names and reloads.
     */
    private void openPopupMenu(View v)
    {
        final Dialog dFilter = new Dialog(this);
        final View vi = getLayoutInflater().inflate(R.layout.filter_menu, null);
        dFilter.setContentView(vi);
        dFilter.setCancelable(true);
        Window window = dFilter.getWindow();
        // The transparent window background lets the filter_menu layout draw its own frame.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TableLayout table = (TableLayout) vi.findViewById(R.id.rlCategories);

        // The sorted name list is built only once, from catNames as they stood at that moment, and
        // is ignored on later openings.
        if (dynamicnames == null)
        {
            dynamicnames = new ArrayList<String>();
            dynamicnames.addAll(catNames);
            Collections.sort(dynamicnames, new java.util.Comparator<String>()
            {
                @Override
                public int compare(String s1, String s2)
                {
                    return s1.compareToIgnoreCase(s2);
                }
            });
        }
        for (String catName : dynamicnames)
        {
            TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.filter_item, null);
            CheckBox cb = (CheckBox) row.findViewById(R.id.CatBox);
            cb.setTag(catName);
            // The count in brackets comes from the name-based getCatSize, which also overwrites
            // catSize.
            Integer FilterCatSize = getCatSize(catName);

            TextView txt = (TextView) row.findViewById(R.id.CatName);
            txt.setText(catName + " (" + FilterCatSize + ")");
            // Boxes whose names are in the current filter start ticked, so reopening the dialog
            // shows the active selection.
            if (filterCats != null)
                for (String filterCat : filterCats)
                    if (catName.equals(filterCat))
                        ((CheckBox) row.findViewById(R.id.CatBox)).setChecked(true);
            table.addView(row);

        }

        ImageButton ok = (ImageButton) vi.findViewById(R.id.btnOK);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // The filter is rebuilt from scratch out of the ticked boxes, whose tags hold the
                // category names. Ticking nothing gives an empty list, which shows every category.
                filterCats = new ArrayList<String>();
                TableLayout table = (TableLayout) vi.findViewById(R.id.rlCategories);

                int s = table.getChildCount();
                for (int n = 0; n < s; n++)
                {
                    View row = table.getChildAt(n);
                    CheckBox checkbox = (CheckBox) row.findViewById(R.id.CatBox);
                    if (checkbox.isChecked())
                    {
                        String tag = checkbox.getTag().toString();
                        filterCats.add(tag);
                    }
                }
                dFilter.dismiss();
                // The dialog closes before the reload, so the progress dialog from refreshView is
                // not hidden behind it.
                refreshView();
            }
        });
        // Cancel closes the dialog and leaves filterCats and the list unchanged.
        ImageButton cancel = (ImageButton) vi.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dFilter.dismiss();
            }
        });
        dFilter.show();
    }

    /**
     * Nothing beyond the base class happens on resume or pause, and the list is not reloaded here.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Dialog with a transparent background showing the filter_menu layout.
     */
    private class FilterMenu extends AlertDialog
    {
        public FilterMenu(Context context)
        {
            super(context);
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            View filterMenu = getLayoutInflater().inflate(R.layout.filter_menu, null);

            setView(filterMenu);

        }
    }

}
