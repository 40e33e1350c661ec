/*
 * Lists "about" items from the shared database list, either as category sections that expand on
 * tap or, when the shared nearest-me flag is on, as one flat list sorted by distance with a
 * category filter popup. onCreate reads an optional town ID from the launching intent, sets up the
 * screen and calls refreshView, which shows a progress dialog and schedules renderAbouts on a
 * timer thread. renderAbouts builds row views there and hands them to the main thread through
 * aboutHandler messages or runOnUiThread, and a final message closes the progress dialog. The
 * fields catSize, catNames, filterCats and SearchList are shared by the render pass, the filter
 * popup and the search box. A custom bottom menu opened by the menu key leads to help, social
 * screens and location posting, and the posting actions first check for a network connection.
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

public class About extends exActivity {
	FilterMenu FilterMenu;
	/**
	 * Timer whose thread runs renderAbouts; refreshView replaces it on every load.
	 */
	private Timer tmrAbout;
	private SharedPreferences prefs;

	private int _lastHeight = 0;
	/**
	 * Together with _lastIndex, lets a repeated search for the same text step on to the next match
	 * instead of returning to the first.
	 */
	private String _lastSearch = "";
	private int _lastIndex = 0;
	/**
	 * Town to restrict rows to; any value of 0 or below shows every town's rows, so the default -1
	 * means no restriction.
	 */
	private int townID = -1;
	/**
	 * Shown by refreshView and dismissed and cleared when aboutHandler gets message 99.
	 */
	private ProgressDialog _progDialog;
	/**
	 * Item count of the category being laid out; both getCatSize overloads overwrite it and
	 * renderAbouts resets it after a category's last row, so its value depends on which of these
	 * ran last.
	 */
	int catSize = 0;
	private LinearLayout _llMain;
	/**
	 * The item list of the last render pass, searched by doSearch; null until a render pass has
	 * set it.
	 */
	private ArrayList<clsTownItem> SearchList;
	/**
	 * Distinct category names in the order the nearest-me render first met them; feeds the filter
	 * popup.
	 */
	private ArrayList<String> catNames;
	/**
	 * Sorted copy of catNames made the first time the filter popup opens and kept from then on.
	 */
	private ArrayList<String> dynamicnames;
	/**
	 * Category names ticked in the filter popup; null or empty means no filtering.
	 */
	private ArrayList<String> filterCats;
	private ConnectionDetector cd;
	AlertDialogManager alert = new AlertDialogManager();
	/**
	 * Built on the first menu key press and reused after that.
	 */
	MenuDialog customMenuDialog;
	private int topImage;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The layout is looked up by name; a failure is only logged and onCreate carries on.
			setContentView(clsShared.getResourceID(this, "about", "layout"));
		} catch (Exception ex) {
			Log.d("sdsad", "dsfdsf");
		}

		// The intent's action string doubles as the key of the extras int that holds the town ID;
		// with no action townID stays -1.
		Intent intent = this.getIntent();
		String strGetName = intent.getAction();
		if (strGetName != null) {
			Bundle extras = this.getIntent().getExtras();
			this.townID = extras.getInt(strGetName);
		}

		// ---set the screen to always be in portrait mode---
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// ---hide the keyboard when initially starting the activity---
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// ---get the preferences---
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		this._llMain = (LinearLayout) findViewById(clsShared.getResourceID(
				this, "llAboutList", "id"));

		setupHomeAndSearch(true, false, false);

		setupLayers();

		TableLayout searchBar2 = (TableLayout) findViewById(clsShared.getResourceID(
				this, "llNavBar", "id"));

		// The header bar always gets the same title image.
		topImage = R.drawable.v_food_title;
		searchBar2
				.setBackgroundResource(topImage);

		// Starts the first load; the list stays empty under a progress dialog until the timer
		// thread finishes.
		this.refreshView();
	}

	private void resizeThing(int h) {
		super.resizeRegions(h);
	}

	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The analytics session runs from onStart to onStop, with its key read from a string
		// resource by name.
		FlurryAgent.onStartSession(
				this,
				getString(clsShared.getResourceID(this, "flurryKey", "string")));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Every startActivity call from this screen, including those made by the menu listeners and
	 * dialogs, passes through here first.
	 */
	@Override
	public void startActivity(Intent intent) {

		// Any exception is swallowed so the intent still starts below; for example an explicit
		// intent such as the one for Preferences has a null action, so getAction().equals throws
		// and the intent goes straight to super.
		try {
			if (intent.getAction().equals(Intent.ACTION_VIEW)
					&& intent.getData() != null) {
				String strData = intent.getDataString();
				// A data string starting with "http" (which already covers "https") or "www" goes
				// to the in-app viewer and never reaches the system.
				boolean showBrowser = (strData.startsWith("http")
						|| strData.startsWith("https") || strData
							.startsWith("www"));
				if (showBrowser) {
					// web links open in the in-app page viewer
					clsShared.showWebPage(this, strData, "About");

					return;
				}

				// strip the ### marker so the plain URI is opened
				if (strData.startsWith("###")) {
					// replace removes every occurrence of the marker in the string, not only the
					// leading one.
					Uri u = Uri.parse(strData.replace("###", ""));
					intent.setData(u);
				}
			}

		} catch (Exception ex) {
			//
		}

		super.startActivity(intent);

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu opens only when the menu_enabled string resource is empty; with any other value
		// the method returns false and the key is not passed to the base class.
		String menu_enabled = getString(clsShared.getResourceID(this,
				"menu_enabled", "string"));

		boolean isHandled = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			if (customMenuDialog == null) {
				customMenuDialog = new MenuDialog(this);
			}
			// Each press pins the reused dialog to the bottom of the screen with a height that
			// wraps its content.
			WindowManager.LayoutParams wmlp = customMenuDialog.getWindow().getAttributes();
			wmlp.gravity = Gravity.BOTTOM;
			wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

			if (menu_enabled.equals("")) {

				// show comes before the findViewById calls because the dialog's content is only
				// set up once it is first shown, so the lookups would find nothing earlier.
				customMenuDialog.show();
				Button options = (Button) customMenuDialog
						.findViewById(R.id.Options);
				options.setOnClickListener(menu_showOptions);
				// Options keeps its listener but is disabled and drawn with the greyed icon, so it
				// cannot be tapped.
				options.setEnabled(false);
				Drawable drawableTop = getResources().getDrawable(
						R.drawable.mnu_options_dis);
				options.setCompoundDrawablesWithIntrinsicBounds(null,
						drawableTop, null, null);

				Button help = (Button) customMenuDialog
						.findViewById(R.id.Help);
				help.setOnClickListener(menu_showHelp);
				ImageButton connect = (ImageButton) customMenuDialog
						.findViewById(R.id.Connect);
				connect.setOnClickListener(menu_showConnect);
				ImageButton tweetloc = (ImageButton) customMenuDialog
						.findViewById(R.id.TweetLocation);
				tweetloc.setOnClickListener(menu_showTweetLoc);
				// Tweeting a location is enabled only while a sign-in is stored in the
				// preferences.
				if (TwitterUtils.isSignedIn(this.prefs)) {
					tweetloc.setImageResource(R.drawable.social_item7);
					tweetloc.setEnabled(true);
				}

				else {
					tweetloc.setImageResource(R.drawable.social_item7_dis);
					tweetloc.setEnabled(false);

				}

				ImageButton fbpost = (ImageButton) customMenuDialog
						.findViewById(R.id.Post);
				// Posting is always disabled and greyed here; no listener is attached.
				fbpost.setEnabled(false);

				fbpost.setImageResource(R.drawable.social_item2_dis);
				ImageButton fbpostloc = (ImageButton) customMenuDialog
						.findViewById(R.id.PostLocation);
				fbpostloc.setOnClickListener(menu_showPostLoc);

				// Posting a location needs an active, opened session; otherwise the button is
				// disabled and greyed.
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					fbpostloc.setImageResource(R.drawable.social_item4);
					fbpostloc.setEnabled(true);
				} else {
					fbpostloc.setEnabled(false);
					fbpostloc.setImageResource(R.drawable.social_item4_dis);
				}
				isHandled = true;
			}

		} else {
			isHandled = super.onKeyUp(keyCode, event);

		}

		return isHandled;
	}

	private View.OnClickListener menu_showOptions = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(About.this, Preferences.class);
			About.this.startActivity(i);
		}
	};

	private View.OnClickListener menu_showHelp = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(About.this.getBaseContext(), Help.class);
			intent.putExtra(clsShared.PackageName + ".currentPage", "about");
			About.this.startActivity(intent);
		}
	};

	private View.OnClickListener menu_showConnect = new View.OnClickListener() {
		public void onClick(View v) {
			// Without a connection, a dialog offers the wireless settings screen and the action
			// stops; touching outside does not close it.
			cd = new ConnectionDetector(getApplicationContext());
			if (cd.isConnectingToInternet() == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						(About.this));
				builder.setTitle("Requires Network Connection");
				builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface paramDialogInterface,
									int paramInt) {
								Intent intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								startActivity(intent);

							}
						});
				Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				return;
			}
			// The menu is dismissed only on this path; on the no-connection path it stays open
			// behind the dialog.
			Intent i = new Intent(About.this, Social.class);
			About.this.startActivity(i);
			customMenuDialog.dismiss();

		}
	};

	private View.OnClickListener menu_showTweetLoc = new View.OnClickListener() {
		public void onClick(View v) {
			cd = new ConnectionDetector(getApplicationContext());
			if (cd.isConnectingToInternet() == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						(About.this));
				builder.setTitle("Requires Network Connection");
				builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface paramDialogInterface,
									int paramInt) {
								Intent intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								startActivity(intent);

							}
						});
				Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				return;
			}

			LocationManager objLocationManager;
			objLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			boolean GpsIsEnabled = objLocationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean NetworkIsEnabled = objLocationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// Both GPS and network providers must be on, or the user is asked to turn location on.
			// When both are on but no sign-in is stored, nothing happens and the menu stays open.
			if ((GpsIsEnabled == true) && (NetworkIsEnabled == true)) {

				if (TwitterUtils.isSignedIn(About.this.prefs)) {
					clsTwitterLoc.tweet(About.this, About.this.prefs);
					customMenuDialog.dismiss();
				}

			} else {

				clsGeoStuff.requestLocationService(About.this);

			}

		}
	};

	private View.OnClickListener menu_showPostLoc = new View.OnClickListener() {
		public void onClick(View v) {
			cd = new ConnectionDetector(getApplicationContext());
			if (cd.isConnectingToInternet() == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						(About.this));
				builder.setTitle("Requires Network Connection");
				builder.setMessage("This action requires a network connection.\n\nWould you like to enable a WiFi or 3G network connection?");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface paramDialogInterface,
									int paramInt) {
								Intent intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								startActivity(intent);

							}
						});
				Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				return;
			}

			else {
				LocationManager objLocationManager;
				objLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

				boolean GpsIsEnabled = objLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				boolean NetworkIsEnabled = objLocationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				if ((GpsIsEnabled == true) && (NetworkIsEnabled == true)) {

					Session session = Session.getActiveSession();
					if ((session != null) && (session.isOpened())) {

						// Replaces the shared database object with a new one, opens it and loads
						// all items before looking up the item keyed "location", which is what
						// gets published. With no open session nothing happens.
						clsShared.TGA_DBase = new clsDBase(About.this);
						clsShared.TGA_DBase.openDatabase(null);
						clsShared.TGA_DBase.getAllItems();
						clsTownItem tgi = clsShared.TGA_DBase
								.getTGItem("location");

						clsFacebookLoc.publishStory(tgi, About.this);

					}

				} else {

					clsGeoStuff.requestLocationService(About.this);

				}

			}

		}
	};

	private void refreshView() {
		// The dialog stays up until aboutHandler gets message 99, which tmrLoadAbouts sends once
		// rendering is done.
		_progDialog = ProgressDialog.show(About.this, "",
				"One moment please...", true);

		this._llMain.removeAllViews();
		// one load at a time: the timer of the last one is let go
		if (tmrAbout != null)
			tmrAbout.cancel();
		tmrAbout = new Timer();
		// A 1 ms delay runs the load almost at once, but on the timer's own thread rather than the
		// main one.
		tmrAbout.schedule(new tmrLoadAbouts(), 1);

	}

	@Override
	public void doSearch(View v) {
		TextView txtSearch = (TextView) findViewById(clsShared.getResourceID(
				this, "txtSearch", "id"));
		// Lowercased once here; findInList gets the lowercased text.
		String toSearch = txtSearch.getText().toString().toLowerCase();
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

		if (toSearch.trim().equals("")) {
			Toast.makeText(About.this,
					"Please enter some text into the 'Search' field.",
					Toast.LENGTH_LONG).show();
			return;
		}

		boolean found = false;

		// Worked example: the first search starts with _lastIndex 0, which becomes 1, but the text
		// differs from the empty _lastSearch so it resets to 0. Repeating the text after a match
		// at 3 starts at 4; with 10 items and a match at 9, 10 passes the last index and wraps to
		// 0.
		_lastIndex = _lastIndex + 1;

		if (_lastIndex > SearchList.size() - 1) {
			_lastIndex = 0;
		} else {
			if (!toSearch.toLowerCase().equals(this._lastSearch.toLowerCase())) {
				_lastIndex = 0;
			}
		}

		this._lastSearch = toSearch;

		exScrollView sv = (exScrollView) findViewById(clsShared.getResourceID(
				this, "scrlMain", "id"));

		// findInList gives the index of a match at or after the start index, or -1.
		int retVal = clsShared.findInList(SearchList, _lastIndex, toSearch, sv,
				false);

		if (retVal != -1) {
			found = true;
			_lastIndex = retVal;
		} else {
			// No match from _lastIndex on, so the search runs again from 0 to find matches before
			// the start; this gives wrap-around.
			_lastIndex = 0;
			int retVal1 = clsShared.findInList(SearchList, 0, toSearch, sv,
					false);
			if (retVal1 != -1) {
				found = true;
				_lastIndex = retVal1;
			}
		}

		if (!found) {
			Toast.makeText(About.this,
					"Sorry, no items found containing the text you specified.",
					Toast.LENGTH_LONG).show();
		}
	}

	private View.OnClickListener exCol_Click = new View.OnClickListener() {
		public void onClick(View v) {

			// Only category tables react; each tap flips the expanded state and marks the table as
			// selected, with a 40 ms vibration when sounds are on.
			if (v instanceof exTableLayout) {
				if (clsShared.Sounds) {
					clsShared.Vib.vibrate(40);
				}
				exTableLayout item = (exTableLayout) v;
				item.set_isSelectedLoc(true);
				item.set_isSelected(true);

				if (item.get_isExpanded()) {
					item.set_isExpanded(false);
				} else {
					item.set_isExpanded(true);
				}
			}
		}
	};

	private View.OnClickListener info_ClickLoc = new View.OnClickListener() {
		public void onClick(View v) {
			if (clsShared.Sounds) {
				clsShared.Vib.vibrate(40);
			}
			clsTownItem business = null;
			// Accepts either a row table or a Button whose tag holds the item; get_isInfo then
			// picks the text dialog or the info box.
			if (v instanceof exTableLayout) {
				exTableLayout item = (exTableLayout) v;
				item.set_isSelectedLoc(true);
				business = item.get_business();
			} else {
				Button cmdInfo = (Button) v;
				business = (clsTownItem) cmdInfo.getTag();

			}

			if (business.get_isInfo()) {
				clsShared.showTextDialog(About.this, business, false);
			} else {
				clsShared.showInfoBox(About.this, business, false);
			}

		}
	};

	class tmrLoadAbouts extends TimerTask {

		@Override
		public void run() {
			// renderAbouts runs first so that message 99, queued after all the row messages it
			// posts, closes the progress dialog only once the rows are in place.
			renderAbouts();
			aboutHandler.sendEmptyMessage(2);
			aboutHandler.sendEmptyMessage(99);
		}
	}

	private void renderAbouts() {
		// Gives this timer thread its own message queue; each refresh uses a new Timer and so a
		// new thread.
		Looper.prepare();

		ArrayList<exTableLayout> _catItems = new ArrayList<exTableLayout>();
		ArrayList<exTableLayout> _itemItems = new ArrayList<exTableLayout>();
		ArrayList<clsTownItem> businesses;

		// With a shared town ID set, only items whose app ID matches are kept in a new list.
		// Otherwise businesses is the shared allAbouts list itself, so the sorts below reorder
		// that list in place.
		if (clsShared.TownsID != -1) {
			ArrayList<clsTownItem> multitownitems = clsShared.TGA_DBase.allAbouts;
			businesses = new ArrayList<clsTownItem>();

			for (clsTownItem mti : multitownitems) {
				if (clsShared.TownsID == mti.get_appID()) {
					businesses.add(mti);
				}
			}

		} else {
			businesses = clsShared.TGA_DBase.allAbouts;
		}

		this.SearchList = businesses;

		ArrayList<clsSimpleCategory> cats = new ArrayList<clsSimpleCategory>();
		this.catNames = new ArrayList<String>();

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		exTableLayout mainLayout = null;
		int i = 0;
		int c = 0;

		Boolean nearestme = clsShared.NearestMe;

		// Nearest-me mode swaps the search box for a title with refresh and filter buttons; view
		// changes are posted with runOnUiThread because this code runs on the timer thread.
		if (nearestme) {

			runOnUiThread(new Runnable() {
				public void run() {
					EditText txtSearch = (EditText) findViewById(clsShared
							.getResourceID(About.this, "txtSearch", "id"));
					txtSearch.setVisibility(View.GONE);

					ImageButton cmdSearch = (ImageButton) findViewById(clsShared.getResourceID(
							About.this, "cmdSearch", "id"));
					cmdSearch.setVisibility(View.GONE);

					TextView lblTemp = (TextView) findViewById(clsShared.getResourceID(
							About.this, "txtTitle", "id"));
					lblTemp.setVisibility(View.VISIBLE);

					ImageButton cmdRefresh = (ImageButton) findViewById(clsShared
							.getResourceID(About.this, "cmdRefresh", "id"));
					cmdRefresh.setVisibility(View.VISIBLE);
					cmdRefresh.setOnClickListener(cmdRefreshClick);

					ImageButton cmdFilter = (ImageButton) findViewById(clsShared.getResourceID(
							About.this, "cmdFilter", "id"));

					cmdFilter.setVisibility(View.VISIBLE);
					cmdFilter.setOnClickListener(cmdFilterClick);
				}
			});

			// Computes both items' distances with getDistances on every comparison, so a sort
			// calls it many times per item.
			class distanceComparator implements Comparator<clsTownItem> {
				public int compare(clsTownItem left, clsTownItem right) {

					return clsGeoStuff.getDistances(About.this, left)
							.compareTo(clsGeoStuff.getDistances(About.this, right));
				}
			}

			Collections.sort(businesses, new distanceComparator());

			// The LinkedHashSet drops items equal to an earlier one and keeps the distance order
			// of the rest.
			Set<clsTownItem> set = new LinkedHashSet<clsTownItem>();
			for (clsTownItem abj : businesses) {
				set.add(abj);
			}

			ArrayList<clsTownItem> idList = new ArrayList<clsTownItem>(set);

			ArrayList<clsTownItem> dupeList = new ArrayList<clsTownItem>();

			// Keep only the selected filter categories

			int p = 0;

			// Items are gathered one category at a time in the order the names were ticked, then
			// sorted by distance again so the mix of categories is back in distance order.
			if (this.filterCats != null) {
				if (this.filterCats.size() != 0) {
					ArrayList<clsTownItem> filteredList = new ArrayList<clsTownItem>();

					for (String catname : this.filterCats) {

						for (clsTownItem bidness : idList) {
							if (bidness.get_categoryName().equals(catname)) {
								filteredList.add(bidness);
							}
						}
					}

					Collections.sort(filteredList, new distanceComparator());
					idList.clear();
					idList.addAll(filteredList);
				}

			}

			// drop items whose ID repeats the one before them
			for (clsTownItem bid : idList) {

				// p starts at 0 and follows the last kept ID; for IDs 4, 4, 9 the second 4 goes to
				// dupeList and 9 becomes p.
				if (p == bid.get_ID()) {
					dupeList.add(bid);
				} else {
					p = bid.get_ID();
				}

			}

			// Removal waits until the scan is over, because removing inside the for-each over
			// idList would throw ConcurrentModificationException.
			for (clsTownItem bid : dupeList) {

				idList.remove(bid);

			}

			for (clsTownItem bidness : idList) {

				boolean go = true;

				// A positive townID hides rows from other towns, but i still advances for them.
				if (this.townID > 0) {
					if (bidness.get_appID() != this.townID) {
						go = false;
					}
				}

				Boolean useMiles = clsShared.UseMiles;
				if (go) {
					final exTableLayout layout = (exTableLayout) inflater.inflate(clsShared
							.getResourceID(this, "list_item_location",
									"layout"), null);

					TableRow tablerow = (TableRow) layout
							.findViewById(clsShared.getResourceID(this,
									"itemRow", "id"));
					tablerow.setBackgroundResource(clsShared.getResourceID(
							this, "topandbottomrow_item", "drawable"));
					TextView txtDistance = (TextView) layout
							.findViewById(clsShared.getResourceID(this,
									"txtDistance", "id"));

					txtDistance.setPadding(0, 0, 0, 4);

					TextView txtItemName = (TextView) layout
							.findViewById(clsShared.getResourceID(this,
									"txtLocItemName", "id"));
					txtItemName.setText(bidness.get_categoryName());

					TextView txtItemTitle = (TextView) layout
							.findViewById(clsShared.getResourceID(this,
									"txtItemTitle", "id"));
					txtItemTitle.setText(bidness.get_name());

					TextView txtItemDistance = (TextView) layout
							.findViewById(clsShared.getResourceID(this,
									"txtDistance", "id"));

					clsGeoStuff.getDistanceBetween(About.this, bidness,
							txtItemDistance, useMiles);

					// Each category name is recorded once, in first-seen order, for the filter
					// popup.
					if (clsShared.catNameNotAdded(catNames,
							bidness.get_categoryName())) {
						catNames.add(bidness.get_categoryName());
					}

					// Tapping the row opens the item's details through info_ClickLoc.
					layout.getBusinessForLoc(bidness);

					layout.setTag(bidness);
					layout.setOnClickListener(info_ClickLoc);

					bidness.set_tableParent(layout);
					layout.setId(4);
					// Position id and background: a single-entry list keeps id 4 and the
					// top-and-bottom background; otherwise the first entry gets 1, the last gets 2
					// and the rest get 3. For three entries that gives 1, 3, 2.
					if (idList.size() == 1) {
					}

					else if (i == 0) {
						layout.setId(1);
						tablerow.setBackgroundResource(clsShared
								.getResourceID(this, "toprow_item",
										"drawable"));
						txtDistance.setPadding(0, 0, 0, 0);
					} else if (i == idList.size() - 1) {
						layout.setId(2);
						tablerow.setBackgroundResource(clsShared
								.getResourceID(this, "bottomrow_item",
										"drawable"));

						txtDistance.setPadding(0, 0, 0, 4);
					} else {
						layout.setId(3);
						tablerow.setBackgroundResource(clsShared
								.getResourceID(this, "middlerow_item",
										"drawable"));
						txtDistance.setPadding(0, 0, 0, 0);
					}

					// layout is final so this runnable can add it to the list on the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_llMain.addView(layout);
						}

					});

				}

				i++;
			}
		}

		else {

			// Two sorts in a row: Collections.sort is stable, so after sorting by category the
			// names stay alphabetical within each category. For example (B, x), (A, z), (A, y)
			// ends as A/y, A/z, B/x.
			Collections.sort(businesses, new Comparator<clsTownItem>() {
				public int compare(clsTownItem item1, clsTownItem item2) {
					return item1.get_name().compareTo(item2.get_name());
				}
			});

			Collections.sort(businesses, new Comparator<clsTownItem>() {
				public int compare(clsTownItem item1, clsTownItem item2) {
					return item1.get_categoryName().compareTo(
							item2.get_categoryName());
				}
			});

			for (clsTownItem bidness : businesses) {

				boolean go = true;

				if (this.townID > 0) {
					if (bidness.get_appID() != this.townID) {
						go = false;
					}
				}

				// At the start of each category, getCatSize counts that category's items by ID,
				// with the same town rules, into this.catSize.
				if (c == 0) {
					getCatSize(bidness.get_categoryID());
				}

				Boolean useMiles = clsShared.UseMiles;
				if (go) {
					// catNameExists returns the header already made for this name, or null. A new
					// header is posted to the handler before its first item, so it lands in
					// _llMain above its items.
					mainLayout = clsShared
							.catNameExists(cats, bidness.get_categoryName());

					if (mainLayout == null) {

						mainLayout = (exTableLayout) inflater.inflate(clsShared
								.getResourceID(this, "tree_cat_item",
										"layout"), null);

						mainLayout.init(exTableLayout.enumType.CATEGORY, bidness, null, bidness.get_categoryName());
						mainLayout.setDelegates(exCol_Click);

						Message msg1 = new Message();
						msg1.obj = mainLayout;
						msg1.what = 1;
						// Message what 1 makes aboutHandler add the view to _llMain on the main
						// thread.
						aboutHandler.sendMessage(msg1);

						cats.add(new clsSimpleCategory(mainLayout, bidness
								.get_categoryName()));
						_catItems.add(mainLayout);
					}

					exTableLayout layout = (exTableLayout) inflater.inflate(clsShared
							.getResourceID(this, "list_item_location",
									"layout"), null);

					TableRow tablerow = (TableRow) layout
							.findViewById(clsShared.getResourceID(this,
									"itemRow", "id"));
					tablerow.setBackgroundResource(clsShared.getResourceID(
							this, "topandbottomrow_item", "drawable"));
					TextView txtDistance = (TextView) layout
							.findViewById(clsShared.getResourceID(this,
									"txtDistance", "id"));

					txtDistance.setPadding(0, 0, 0, 4);

					layout.init(exTableLayout.enumType.SUBCATEGORY, bidness, mainLayout, bidness.get_name());

					TextView txtItemName = (TextView) layout
							.findViewById(clsShared.getResourceID(this,
									"txtLocItemName", "id"));
					txtItemName.setText(bidness.get_categoryName());

					TextView txtItemTitle = (TextView) layout
							.findViewById(clsShared.getResourceID(this,
									"txtItemTitle", "id"));
					txtItemTitle.setText(bidness.get_name());

					TextView txtItemDistance = (TextView) layout
							.findViewById(clsShared.getResourceID(this,
									"txtDistance", "id"));

					clsGeoStuff.getDistanceBetween(About.this, bidness,
							txtItemDistance, useMiles);

					layout.getBusinessForLoc(bidness);
					layout.setTag(bidness);
					layout.setDelegates(info_ClickLoc);
					
					// Item rows start hidden.
					layout.setVisibility(View.GONE);


					_itemItems.add(layout);

					layout.setId(4);
					// With catSize 3, the rows get ids 1, 3 and 2 as c goes 0, 1, 2; a category of
					// one keeps id 4.
					if (this.catSize == 1) {
					}

					else if (c == 0) {
						layout.setId(1);
						tablerow.setBackgroundResource(clsShared
								.getResourceID(this, "toprow_item",
										"drawable"));
						txtDistance.setPadding(0, 0, 0, 0);
					} else if (c == this.catSize - 1) {
						layout.setId(2);
						tablerow.setBackgroundResource(clsShared
								.getResourceID(this, "bottomrow_item",
										"drawable"));

						txtDistance.setPadding(0, 0, 0, 4);
					} else {
						layout.setId(3);
						tablerow.setBackgroundResource(clsShared
								.getResourceID(this, "middlerow_item",
										"drawable"));
						txtDistance.setPadding(0, 0, 0, 0);
					}

					Message msg1 = new Message();
					msg1.obj = layout;
					msg1.what = 1;
					// Item rows go through the same handler queue as their headers, so each header
					// comes before its items in _llMain.
					aboutHandler.sendMessage(msg1);
					bidness.set_tableParent(layout);
					
					// The item is registered under its header as well as added to the page.
					mainLayout.addChild(layout);

					// last item of the category: start counting the next one
					if (c == this.catSize - 1) {
						c = 0;
						this.catSize = 0;
					} else {
						c++;
					}

				}

			}

		}

	}

	/**
	 * Created as a field, so it is bound to the thread that builds the activity and handleMessage
	 * runs there. Message 1 adds the view in obj to _llMain; 99 dismisses the progress dialog and
	 * clears the field.
	 */
	Handler aboutHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				exTableLayout catTable = (exTableLayout) msg.obj;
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
	 * Rebuilds the town-filtered list on every call, counts items whose category ID equals cat and
	 * whose app ID matches any positive townID, and stores the count in catSize as well as
	 * returning it.
	 */
	public int getCatSize(Integer cat) {

		ArrayList<clsTownItem> businesses;

		if (clsShared.TownsID != -1) {
			ArrayList<clsTownItem> multitownitems = clsShared.TGA_DBase.allAbouts;
			businesses = new ArrayList<clsTownItem>();

			for (clsTownItem mti : multitownitems) {
				if (clsShared.TownsID == mti.get_appID()) {
					businesses.add(mti);
				}
			}

		} else {
			businesses = clsShared.TGA_DBase.allAbouts;
		}

		this.catSize = 0;
		for (clsTownItem bidness : businesses) {

			int id = bidness.get_categoryID();

			if (id == cat && (townID <= 0 || bidness.get_appID() == townID)) {
				this.catSize = this.catSize + 1;
			}

		}

		return this.catSize;
	}

	/**
	 * Counts items whose category name equals catName in the list filtered only by the shared town
	 * ID, without the townID check, and overwrites catSize.
	 */
	public int getCatSize(String catName) {

		ArrayList<clsTownItem> businesses;

		if (clsShared.TownsID != -1) {
			ArrayList<clsTownItem> multitownitems = clsShared.TGA_DBase.allAbouts;
			businesses = new ArrayList<clsTownItem>();

			for (clsTownItem mti : multitownitems) {
				if (clsShared.TownsID == mti.get_appID()) {
					businesses.add(mti);
				}
			}

		} else {
			businesses = clsShared.TGA_DBase.allAbouts;
		}

		this.catSize = 0;

		for (clsTownItem bidness : businesses) {

			String id = bidness.get_categoryName();

			if (id.equals(catName)) {
				this.catSize = this.catSize + 1;
			}

		}

		return this.catSize;
	}

	private void openPopupMenu(View v) {

		View vi;
		final Dialog dFilter = new Dialog(this);
		vi = getLayoutInflater().inflate(R.layout.filter_menu, null);
		dFilter.setContentView(vi);
		dFilter.setCancelable(true);

		dFilter.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dFilter.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;

		final TableLayout table = (TableLayout) vi
				.findViewById(R.id.rlCategories);

		// The sorted name list is built only once, from catNames as they stand at the first
		// opening, and ignores case when sorting.
		if (this.dynamicnames == null) {
			this.dynamicnames = new ArrayList<String>();

			this.dynamicnames.addAll(catNames);

			Collections.sort(this.dynamicnames, new Comparator<String>() {

				public int compare(String s1, String s2) {
					return s1.compareToIgnoreCase(s2);
				}
			});
		}

		for (String catName : this.dynamicnames) {

			LayoutInflater inflater = LayoutInflater.from(this);
			TableRow newRow = (TableRow) inflater.inflate(
					R.layout.filter_item, null);

			((CheckBox) newRow.findViewById(R.id.CatBox)).setTag(catName);

			// The count is shown after the name; a category with 3 items reads "name (3)".
			Integer FilterCatSize = this.getCatSize(catName);

			((TextView) newRow.findViewById(R.id.CatName)).setText(
					catName + " (" + FilterCatSize + ")");

			if (this.filterCats != null) {

				for (String filterCat : this.filterCats) {

					if (catName.equals(filterCat)) {
						((CheckBox) newRow.findViewById(R.id.CatBox))
								.setChecked(true);
					}
				}
			}

			table.addView(newRow);

		}

		ImageButton ok = (ImageButton) vi.findViewById(R.id.btnOK);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// OK builds a fresh filterCats from the ticked boxes, whose tags hold the names;
				// ticking none gives an empty list, which shows every category after refreshView
				// renders again.
				filterCats = new ArrayList<String>();

				TableLayout table = (TableLayout) vi
						.findViewById(R.id.rlCategories);

				int s = table.getChildCount();

				for (int n = 0; n < s; n++) {
					View row = table.getChildAt(n);
					CheckBox checkbox = (CheckBox) row
							.findViewById(R.id.CatBox);
					if (checkbox.isChecked()) {
						String tag = checkbox.getTag().toString();
						filterCats.add(tag);
					}

				}

				dFilter.dismiss();
				refreshView();
			}

		});

		// Cancel leaves filterCats as it was.
		ImageButton cancel = (ImageButton) vi.findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dFilter.dismiss();
			}

		});

		dFilter.show();

	}

	/**
	 * Attached by renderAbouts only in nearest-me mode.
	 */
	private View.OnClickListener cmdFilterClick = new View.OnClickListener() {
		public void onClick(View v) {
			openPopupMenu(v);
		}
	};

	/**
	 * Also attached only in nearest-me mode; it starts a full reload.
	 */
	private View.OnClickListener cmdRefreshClick = new View.OnClickListener() {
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

	/**
	 * The custom menu dialog with its own layout; its onKeyUp closes it on the menu key, so the
	 * key toggles it.
	 */
	private class MenuDialog extends AlertDialog {
		public MenuDialog(Context context) {
			super(context);
			View cus_menu = getLayoutInflater().inflate(R.layout.menu, null);
			setView(cus_menu);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {

				dismiss();
				return true; // pretend we've processed it
			} else
				return super.onKeyUp(keyCode, event);

		}

	}

	/**
	 * A dialog showing the filter menu layout on a fully transparent window background.
	 */
	private class FilterMenu extends AlertDialog {

		public FilterMenu(Context context) {
			super(context);
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
			View filterMenu = getLayoutInflater().inflate(R.layout.filter_menu,
					null, false);

			setView(filterMenu);

		}

	}

}
