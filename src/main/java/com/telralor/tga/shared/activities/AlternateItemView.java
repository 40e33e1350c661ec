/*
 * Shows the details of the town item held in clsShared.CurrentTownItem. onCreate copies it into
 * the static field bidness, picks a header image and text colour from its section, fills the
 * labels, picture and contact rows, and hides each part whose data is empty. The click handlers
 * are static listeners that take the item from the view tag or from bidness and hand off to the
 * dialer, a mail chooser, a web page, a PDF download, the map, favourites, or the Twitter and
 * Facebook posting classes. onCreate must run before any handler, because it sets the shared
 * prefs, contactInfo, animSlideUp and bidness; onResume then re-syncs the social buttons with the
 * current sign-in state.
 */
package com.telralor.tga.shared.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.R;
import com.telralor.tga.shared.classes.clsFacebook;
import com.telralor.tga.shared.classes.clsFacebookLoc;
import com.telralor.tga.shared.classes.clsFavItem;
import com.telralor.tga.shared.classes.clsGeoStuff;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsTownItem;
import com.telralor.tga.shared.classes.clsTwitter;
import com.telralor.tga.shared.classes.clsTwitterLoc;
import com.telralor.tga.shared.download.clsDocManager;
import com.telralor.tga.shared.misc.ConnectionDetector;
import com.telralor.tga.shared.misc.TwitterUtils;

import java.io.File;

public class AlternateItemView extends Activity{

	/* Private Variables */
	private static Animation animSlideUp;
	
	/**
	 * Item being shown. It is static so the static listeners can reach it, and most of them
	 * reassign it from the view tag before use. phone_click, mobile_click and email_click read it
	 * without touching any tag, so they use whatever was stored last.
	 */
	private static clsTownItem bidness;
	/**
	 * Drawable for the header row. It stays 0 when the section is not 1, 2, 3, 4 or 6, and
	 * setBackgroundResource(0) then leaves the row with no background.
	 */
	private int topImage;
	/**
	 * Default preferences, loaded in onCreate. The static Twitter listeners pass them on, so
	 * onCreate must have run before they are clicked.
	 */
	private static SharedPreferences prefs;
	/**
	 * Raw string resource read in both onCreate and onResume. An empty value shows the social bar;
	 * any other value hides it.
	 */
	private String social_enabled;
	private int textColour;
    /**
     * Contact panel that AIView_ContactInfo slides in and AIView_Cancel hides; it is static so
     * those static listeners can reach it.
     */
    private static LinearLayout contactInfo;
    private static TextView lblAIInfo;
	/**
	 * These four are assigned only when social is enabled and the item is not an info item, and
	 * onResume touches them only on that same branch.
	 */
	private ImageButton tweet, tweetloc, post, postloc;
	private ConnectionDetector cd;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        bidness = clsShared.CurrentTownItem;
        // This default colour is kept for section 5 or any other unlisted section, while topImage
        // gets no such default.
        textColour = 0xFFF2551D;

        // Each listed section sets its own colour and title drawable. For example, section 4 picks
        // v_shopping_title, and section 5 falls through to default.
        switch (bidness.get_sectionID()) {
        case 1:
        	textColour = 0xFFB71CFF;
        	topImage = R.drawable.v_about_title;
        	break;
        case 2:
        	textColour = 0xFFF2551D;
        	topImage = R.drawable.v_food_title;
        	break;
        case 3:
        	textColour = 0xFFE03038;
        	topImage = R.drawable.v_services_title;
        	break;
        case 4:
        	textColour = 0xFF5AB727;
        	topImage = R.drawable.v_shopping_title;
        	break;
        case 6:
        	textColour = 0xFF2F7CDF;
        	topImage = R.drawable.v_travel_title;
        	break;
        default:
        	break;
        }
        
        // The layout is looked up by name at runtime. A failure is only logged, and onCreate
        // carries on.
        try {
        	setContentView(clsShared.getResourceID(this, "alternate_item_view", "layout"));
		} catch (Exception e) {
			Log.d("Error", "There is an error with the view");
		}
        
		// This must be set before the social buttons below read the Twitter sign-in state from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Modify the top of this layout
        TableRow tr_top = (TableRow) findViewById(clsShared.getResourceID(this, "tr_top", "id"));
        tr_top.setBackgroundResource(topImage);

        // Close button
        ImageButton cmd_Done = (ImageButton) findViewById(clsShared.getResourceID(this, "cmd_Done", "id"));
        // The button is tagged with the activity, but AIView_Close finishes through its
        // outer-class reference, not through the tag.
        if (cmd_Done != null) {
        	cmd_Done.setTag(this);
        	cmd_Done.setOnClickListener(AIView_Close);
        }
        
        // Setup the main components
        ImageButton cmdFavorites = (ImageButton) findViewById(clsShared.getResourceID(this, "cmd_Favorites", "id"));
        // favs_clicked reads the item back from this tag to build its favourite entry.
        cmdFavorites.setTag(bidness); 
        cmdFavorites.setOnClickListener(favs_clicked);
        
        TextView lblAItemName = (TextView) findViewById(clsShared.getResourceID(this, "lblAItemName", "id"));
		lblAItemName.setText(bidness.get_name());
		lblAItemName.setTextColor(this.textColour);
		
		boolean doAddress = true;
		String addr;
		TextView lblAIAddress = (TextView) findViewById(clsShared.getResourceID(this, "lblAIAddress", "id"));
		// The address is joined with newlines and the label is hidden when the result is empty or
		// only whitespace. For example, a result of a space, a newline and a space trims to empty
		// and hides the label.
		if (bidness.getAddress("\n").equals("")) {
			doAddress = false;
		} else {
			addr = bidness.getAddress("\n");
			if (addr.trim().equals("")) {
				doAddress = false;
			}
		}
		
		if (doAddress) {
			lblAIAddress.setText(bidness.getAddress("\n"));
		} else {
			lblAIAddress.setVisibility(View.GONE);
		}
		
		lblAIInfo = (TextView) findViewById(clsShared.getResourceID(this, "lblAIInfo", "id"));
		// The stored text may contain a literal backslash-n pair, which is turned into a real
		// newline. Linkify.ALL then makes web addresses, email addresses, phone numbers and map
		// addresses clickable.
		if (!bidness.get_infoString().trim().equals("")) {
			lblAIInfo.setVisibility(View.VISIBLE);
			String strSource = bidness.get_infoString();
			SpannableString spanSource = SpannableString.valueOf(strSource.replace("\\n", "\n"));
			Linkify.addLinks(spanSource,Linkify.ALL);
			lblAIInfo.setText(spanSource);
		} else {
			lblAIInfo.setVisibility(View.GONE);
		}
		
		ImageView imgItem = (ImageView) findViewById(clsShared.getResourceID(this, "imgItem", "id"));
		// The name is first tried as a bundled drawable. A lookup result of 0 means there is none,
		// so a .jpg of that name under clsShared.dataPath is decoded instead. If neither exists,
		// the view stays visible with whatever the layout gives it. The tag keeps either the
		// bitmap or the resource id.
		if (!bidness.get_imageName().equals("")) {
			int rID = clsShared.getResourceID(this, bidness.get_imageName(), "drawable");
			if (rID == 0) {
				String filePath = clsShared.dataPath + bidness.get_imageName() + ".jpg";
				File docFile = new File(filePath);
				if (docFile.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(filePath);	
					imgItem.setImageBitmap(bitmap);
					imgItem.setTag(bitmap);
				}
			} else {
				imgItem.setImageResource(rID);
				imgItem.setTag(rID);
			}
		} else {
			imgItem.setVisibility(View.GONE);
		}
		
		TextView cmdShowOnMap = (TextView) findViewById(clsShared.getResourceID(this, "cmdShowOnMap", "id"));
		cmdShowOnMap.setTextColor(this.textColour);
		
		LinearLayout cmdMap = (LinearLayout) findViewById(clsShared.getResourceID(this, "llAIMap", "id"));
		// infoBox_Map takes the item back from this tag.
		cmdMap.setTag(bidness);
		cmdMap.setOnClickListener(infoBox_Map);
		
		// A coordinate pair of -1,-1 counts as no position. The map row is then hidden when there
		// is no comma-joined address, or when the item is an info item; with an address and a
		// non-info item, the row stays.
		if (bidness.get_latitude() == -1.00 && bidness.get_longitude() == -1.00) {
			if (bidness.getAddress(",").equals("")) {
				cmdMap.setEnabled(false);
				cmdMap.setVisibility(View.GONE);
			} else {
				if (bidness.get_isInfo()) {
					cmdMap.setEnabled(false);
					cmdMap.setVisibility(View.GONE);
				}
			}
		}
		
		// The same rule applies to 0,0. A mixed pair such as 0,-1 passes both checks and keeps the
		// map row.
		if (bidness.get_latitude() == 0.00 && bidness.get_longitude() == 0.00) {
			if (bidness.getAddress(",").equals("")) {
				cmdMap.setEnabled(false);
				cmdMap.setVisibility(View.GONE);
			} else {
				if (bidness.get_isInfo()) {
					cmdMap.setEnabled(false);
					cmdMap.setVisibility(View.GONE);
				}
			}
		}
		
		
		// Loaded on every onCreate into a static field that AIView_ContactInfo plays when the
		// panel opens.
		animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideup);

		// Setup the Additional Contact Details
		      
        TextView lblWebsite = (TextView) findViewById(clsShared.getResourceID(this, "lblWebsite", "id"));
		// Each contact row shows only when its value is non-empty. Website, phone, mobile and
		// email are compared as they are, while Facebook and Twitter are trimmed first, so a value
		// made only of spaces hides just those two rows.
		if (!bidness.get_web().equals("")) {
			lblWebsite.setVisibility(View.VISIBLE);
			lblWebsite.setText("Website: " + bidness.get_web());
		} else {
			lblWebsite.setVisibility(View.GONE);
		}
		
		TextView lblPhone = (TextView) findViewById(clsShared.getResourceID(this, "lblPhone", "id"));
		if (!bidness.get_phone().equals("")) {
			lblPhone.setVisibility(View.VISIBLE);
			lblPhone.setText("Phone: " + bidness.get_phone());
		} else {
			lblPhone.setVisibility(View.GONE);
		}
		
		TextView lblMobile = (TextView) findViewById(clsShared.getResourceID(this, "lblMobile", "id"));
		if (!bidness.get_mobile().equals("")) {
			lblMobile.setVisibility(View.VISIBLE);
			lblMobile.setText("Mobile: " + bidness.get_mobile());
		} else {
			lblMobile.setVisibility(View.GONE);
		}
		
		TextView lblEmail = (TextView) findViewById(clsShared.getResourceID(this, "lblEmail", "id"));
		if (!bidness.get_email().equals("")) {
			lblEmail.setVisibility(View.VISIBLE);
			lblEmail.setText("Email: " + bidness.get_email());
		} else {
			lblEmail.setVisibility(View.GONE);
		}
		
		TextView lblFacebook = (TextView) findViewById(clsShared.getResourceID(this, "lblFacebook", "id"));
		if (!bidness.get_facebook().trim().equals("")) {
			lblFacebook.setVisibility(View.VISIBLE);
			lblFacebook.setText("Facebook: " + bidness.get_facebook());
		} else {
			lblFacebook.setVisibility(View.GONE);
		}
		
		TextView lblTwitter = (TextView) findViewById(clsShared.getResourceID(this, "lblTwitter", "id"));
		if (!bidness.get_twitter().trim().equals("")) {
			lblTwitter.setVisibility(View.VISIBLE);
			lblTwitter.setText("Twitter: " + bidness.get_twitter());
		} else {
			lblTwitter.setVisibility(View.GONE);
		}
		
		// The contact details panel and its links
		contactInfo = (LinearLayout) findViewById(clsShared.getResourceID(this, "llAIContactInfo", "id"));
		// Only the rows whose listeners call v.getTag are tagged. The phone, mobile and email rows
		// carry no tag, and their listeners read the static bidness instead.
		findViewById(clsShared.getResourceID(this, "ContactInfo", "id")).setOnClickListener(AIView_ContactInfo);
		findViewById(clsShared.getResourceID(this, "Cancel", "id")).setOnClickListener(AIView_Cancel);
		View cmdAddContact = findViewById(clsShared.getResourceID(this, "AddContact", "id"));
		cmdAddContact.setTag(bidness);
		cmdAddContact.setOnClickListener(clsShared.infoBox_AddContact);
		lblWebsite.setTag(bidness);
		lblWebsite.setOnClickListener(web_click);
		lblPhone.setOnClickListener(phone_click);
		lblMobile.setOnClickListener(mobile_click);
		lblEmail.setOnClickListener(email_click);
		lblFacebook.setTag(bidness);
		lblFacebook.setOnClickListener(infoBox_ShowFacebook);
		lblTwitter.setTag(bidness);
		lblTwitter.setOnClickListener(infoBox_ShowTwitter);

		// An empty resource turns social on. The bar then appears for non-info items and is hidden
		// for info items; any other resource value hides it for all items.
		social_enabled = getString(clsShared.getResourceID(this, "social_enabled", "string"));
		if (social_enabled.equals("")) {
			
			if (!bidness.get_isInfo()) {

				ImageButton connect = (ImageButton) findViewById(clsShared.getResourceID(this, "Connect", "id"));
				connect.setTag(bidness);
				connect.setOnClickListener(infoBox_SocialConnect);
			
				tweet = (ImageButton) findViewById(clsShared.getResourceID(this, "Tweet", "id"));
				tweet.setTag(bidness);
				tweet.setOnClickListener(infoBox_SocialTweet);
		        // Both Twitter buttons follow the sign-in state stored in prefs. When signed out
		        // they are disabled and given the _dis image.
		        if (TwitterUtils.isSignedIn(prefs)) {
			        tweet.setImageResource(R.drawable.social_item6);
			        tweet.setEnabled(true);
		        } else {
		        	tweet.setEnabled(false);
		        	tweet.setImageResource(R.drawable.social_item6_dis);
		        }
		        
				tweetloc = (ImageButton) findViewById(clsShared.getResourceID(this, "TweetLocation", "id"));
				tweetloc.setTag(bidness);
				tweetloc.setOnClickListener(infoBox_SocialTweetLocation);
		        if (TwitterUtils.isSignedIn(prefs)) {
			        tweetloc.setImageResource(R.drawable.social_item7);
			        tweetloc.setEnabled(true);
		        } else {
		        	tweetloc.setEnabled(false);
		        	tweetloc.setImageResource(R.drawable.social_item7_dis);
		        }
		        
				post = (ImageButton) findViewById(clsShared.getResourceID(this, "Post", "id"));
				post.setTag(bidness);
				post.setOnClickListener(infoBox_SocialPost);
		        // The Facebook buttons are enabled only when the active session exists and is
		        // opened; a null session counts as signed out.
		        Session session = Session.getActiveSession();
		        if (session != null && session.isOpened()) {
			        post.setImageResource(R.drawable.social_item2);
			        post.setEnabled(true);
		        } else {
		        	post.setEnabled(false);
		        	post.setImageResource(R.drawable.social_item2_dis);
		        }
		        
				postloc = (ImageButton) findViewById(clsShared.getResourceID(this, "PostLocation", "id"));
				postloc.setTag(bidness);
				postloc.setOnClickListener(infoBox_SocialPostLocation);
		        if (session != null && session.isOpened()) {
		        	postloc.setImageResource(R.drawable.social_item4);
		        	postloc.setEnabled(true);
		        } else {
		        	postloc.setEnabled(false);
		        	postloc.setImageResource(R.drawable.social_item4_dis);
		        }
		        
			} else {
				LinearLayout socialbar = (LinearLayout) findViewById(clsShared.getResourceID(this, "lllbSocialButtons", "id"));
				socialbar.setVisibility(View.GONE);
			}
			
		} else {
			LinearLayout socialbar = (LinearLayout) findViewById(clsShared.getResourceID(this, "lllbSocialButtons", "id"));
			socialbar.setVisibility(View.GONE);
		}
		
    }
	
	@Override
	public void onResume() {
		// Runs after onCreate and again on every return to this screen. This means a sign-in made
		// elsewhere, for example through the Connect screen, updates the button images and enabled
		// states.
		super.onResume();
		
		social_enabled = getString(clsShared.getResourceID(this, "social_enabled", "string"));
		if (social_enabled.equals("")) {

			// This branch mirrors onCreate: the tweet and post fields are assigned only for
			// non-info items, and only then are they updated here.
			if (bidness.get_isInfo()) {
				LinearLayout socialbar = (LinearLayout) findViewById(clsShared.getResourceID(this, "lllbSocialButtons", "id"));
				socialbar.setVisibility(View.GONE);
			} else {
				
		        if (TwitterUtils.isSignedIn(prefs)) {
			        tweet.setImageResource(R.drawable.social_item6);
			        tweet.setEnabled(true);
			        tweetloc.setImageResource(R.drawable.social_item7);
			        tweetloc.setEnabled(true);
		        } else {
		        	tweet.setEnabled(false);
		        	tweet.setImageResource(R.drawable.social_item6_dis);
		        	tweetloc.setImageResource(R.drawable.social_item7_dis);
		        	tweetloc.setEnabled(false);
		        }
		        
		        Session session = Session.getActiveSession();
		        if (session != null && session.isOpened()) {
		        	postloc.setImageResource(R.drawable.social_item4);
		        	postloc.setEnabled(true);
			        post.setImageResource(R.drawable.social_item2);
			        post.setEnabled(true);
		        } else {
		        	postloc.setEnabled(false);
		        	postloc.setImageResource(R.drawable.social_item4_dis);
		        	post.setEnabled(false);
		        	post.setImageResource(R.drawable.social_item2_dis);
		        }
			}
	        
		} else {
			LinearLayout socialbar = (LinearLayout) findViewById(clsShared.getResourceID(this, "lllbSocialButtons", "id"));
			socialbar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/* Handler Methods */
	private static OnClickListener infoBox_SocialConnect = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Every handler in this file starts with a 40 ms vibration when clsShared.Sounds is
			// on. Most of them also end the current Flurry timed event.
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			FlurryAgent.endTimedEvent(clsShared.currentFlurryID);
			Activity parent = (Activity) v.getContext();
			// When offline, only the network request is shown. When online, the tagged item is
			// stored in bidness and the Social screen is started.
			if (!clsShared.amIOnline(parent)) {
				clsShared.requestNetwork(parent, true);
			} else {
				bidness = (clsTownItem) v.getTag();
				Intent connectIntent = new Intent(parent, Social.class);
				parent.startActivity(connectIntent);
			}
		}
	};
	
	private static OnClickListener infoBox_SocialTweet = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			FlurryAgent.endTimedEvent(clsShared.currentFlurryID);
			Activity parent = (Activity) v.getContext();
			if (!clsShared.amIOnline(parent)) {
				clsShared.requestNetwork(parent, true);
			} else {
				// Passes the prefs loaded in onCreate together with the tagged item.
				bidness = (clsTownItem) v.getTag();
				clsTwitter.tweet(parent, prefs, bidness);
			}
		}
	};
	
	private static OnClickListener infoBox_SocialTweetLocation = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			FlurryAgent.endTimedEvent(clsShared.currentFlurryID);
			Activity parent = (Activity) v.getContext();
			LocationManager lm = (LocationManager) parent.getSystemService(Context.LOCATION_SERVICE);
			// Both the GPS and network providers must be on. If either is off, the
			// location-service request is shown and nothing is posted; connectivity is checked
			// only after this test passes.
			if ( !lm.isProviderEnabled( LocationManager.GPS_PROVIDER ) || !lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
			    // Ask user for access to Location Service (which is turned off)
				clsGeoStuff.requestLocationService(parent);
			} else {
				if (!clsShared.amIOnline(parent)) {
					clsShared.requestNetwork(parent, true);
				} else {
					bidness = (clsTownItem) v.getTag();
					// clsTwitterLoc.tweet receives no item; bidness is still updated from the tag
					// first.
					clsTwitterLoc.tweet(parent, prefs);
				}
			}
		}
	};
	
	private static OnClickListener infoBox_SocialPost = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			FlurryAgent.endTimedEvent(clsShared.currentFlurryID);
			Activity parent = (Activity) v.getContext();
			if (!clsShared.amIOnline(parent)) {
				clsShared.requestNetwork(parent, true);
			} else {
				bidness = (clsTownItem) v.getTag();
				// The tagged item is passed directly to the Facebook story publisher.
				clsFacebook.publishStory(bidness, parent);
			}
		}
	};
	
	private static OnClickListener infoBox_SocialPostLocation = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			FlurryAgent.endTimedEvent(clsShared.currentFlurryID);
			Activity parent = (Activity) v.getContext();
			LocationManager lm = (LocationManager) parent.getSystemService(Context.LOCATION_SERVICE);
			// This uses the same provider-then-connectivity order as infoBox_SocialTweetLocation,
			// but it passes the item on.
			if ( !lm.isProviderEnabled( LocationManager.GPS_PROVIDER ) || !lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
			    // Ask user for access to Location Service (which is turned off)
				clsGeoStuff.requestLocationService(parent);
			} else {
				if (!clsShared.amIOnline(parent)) {
					clsShared.requestNetwork(parent, true);
				} else {
					bidness = (clsTownItem) v.getTag();
					clsFacebookLoc.publishStory(bidness, parent);
				}
			}
		}
	};
	
    /**
     * Not static, because it needs AlternateItemView.this to finish the activity that owns it.
     */
    private OnClickListener AIView_Close = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			AlternateItemView.this.finish();
		}
	};
    
    private static OnClickListener AIView_Cancel = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			// The selected and normal backgrounds are set within the same click with nothing in
			// between, so the panel hides and the button ends on its normal image.
			v.setBackgroundResource(R.drawable.cm_close_sel);
			contactInfo.setVisibility(View.GONE);
			v.setBackgroundResource(R.drawable.cm_close_norm);
		}
	};
	
	private static OnClickListener AIView_ContactInfo = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			// The panel is made visible before the animation starts. Both the panel and the
			// animation come from onCreate.
			contactInfo.setVisibility(View.VISIBLE);
			contactInfo.startAnimation(animSlideUp);
		}
	};
    
    private static OnClickListener favs_clicked = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			clsTownItem ti = (clsTownItem) v.getTag();
			clsFavItem favItem = ti.getFavItem();
			// The item's favourite entry is added only when favExists reports it absent. The
			// confirmation and the save run either way, so a second tap re-saves an unchanged
			// list.
			if (!clsShared.favExists(favItem)) {
				clsShared.myFavourites.add(favItem);
			}
			clsShared.showOKMessage((Activity) v.getContext(), "Added to Favourites", "This item has been added to your favourites list.\n\nYou can view your favourites by clicking on the 'Favourites' button on the home screen.", null);
			clsShared.saveFavourites((Activity) v.getContext());
		}
	};
	
	public static OnClickListener infoBox_Map = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			FlurryAgent.endTimedEvent(clsShared.currentFlurryID);
			Activity parent = (Activity) v.getContext();
			if (!clsShared.amIOnline(parent)) {
				// Passes false to requestNetwork, as the Facebook and Twitter page handlers do,
				// where the other handlers pass true.
				clsShared.requestNetwork(parent, false);
			} else {
				bidness = (clsTownItem) v.getTag();
				Intent which = new Intent(parent, clsShared.MapClass);
				Bundle bundle = new Bundle();
				// The bundle carries only the type "info" and the town -1. The item itself stays
				// in the static bidness, which was set from the tag just above.
				bundle.putString("type", "info");
				bundle.putInt("town", -1);
				
				which.putExtras(bundle);
				parent.startActivity(which);
			}
		}
	};
	
	private static OnClickListener web_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			Activity parent = (Activity) v.getContext();
			if (!clsShared.amIOnline(parent)) {
				clsShared.requestNetwork(parent, true);
			} else {
				bidness = (clsTownItem) v.getTag();
				String url = bidness.get_web().toLowerCase();
				
				if (!url.startsWith("http://") && !url.startsWith("https://"))
				    url = "http://" + url;
				
				// Any URL ending in .pdf is sent to the document download path; every other URL
				// opens as a web page titled Web Site.
				if (url.toLowerCase().endsWith(".pdf")) {
					// It's a PDF file - lets download
					clsDocManager.getDocument(url, parent);
				} else {
					// Not a PDF - lets just view it
					clsShared.showWebPage(parent, url, "Web Site");
				}
				
			} 
		}
	};
	
	private static OnClickListener email_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			Activity parent = (Activity) v.getContext();
			if (!clsShared.amIOnline(parent)) {
				clsShared.requestNetwork(parent, true);
			} else {
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
			
				// Uses the static bidness rather than a tag. The mail has type plain/text and the
				// fixed extras Subject and Text, and it is offered through a chooser titled Send
				// mail....
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { bidness.get_email()});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Text");

				parent.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			}
		}
	};
	
	private static OnClickListener phone_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			Activity parent = (Activity) v.getContext();
			if (!clsShared.amIOnline(parent)) {
				clsShared.requestNetwork(parent, true);
			} else {
				// ACTION_VIEW is given a tel: URI built from the raw phone string without any
				// reformatting. The online check runs first, as in the other handlers.
				final Intent callIntent = new Intent(Intent.ACTION_VIEW);
				String p = "tel:" + bidness.get_phone();
				callIntent.setData(Uri.parse(p));
				parent.startActivity(callIntent);
			}
		}
	};
		
	private static OnClickListener mobile_click = new OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			Activity parent = (Activity) v.getContext();
			if (!clsShared.amIOnline(parent)) {
				clsShared.requestNetwork(parent, true);
			} else {
				final Intent callIntent = new Intent(Intent.ACTION_VIEW);
				// Same as phone_click but built from the mobile number; it too relies on the
				// static bidness rather than a tag.
				String m = "tel:" + bidness.get_mobile();
				callIntent.setData(Uri.parse(m));
				parent.startActivity(callIntent);
			}
		}	
	};
	
	public static OnClickListener infoBox_ShowFacebook = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			FlurryAgent.endTimedEvent(clsShared.currentFlurryID);
			Activity parent = (Activity) v.getContext();
			if (!clsShared.amIOnline(parent)) {
				clsShared.requestNetwork(parent, false);
			} else {
				bidness = (clsTownItem) v.getTag();
				// Applies the same lowercase and scheme rule as web_click. There is no PDF branch,
				// so the result always opens as a web page titled Facebook.
				String url = bidness.get_facebook().toLowerCase();
				
				if (!url.startsWith("http://") && !url.startsWith("https://"))
				    url = "http://" + url;
				
				clsShared.showWebPage(parent, url, "Facebook");
			} 
		}
	};
	
    public static OnClickListener infoBox_ShowTwitter = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (clsShared.Sounds) { clsShared.Vib.vibrate(40); }
			FlurryAgent.endTimedEvent(clsShared.currentFlurryID);
			Activity parent = (Activity) v.getContext();
			if (!clsShared.amIOnline(parent)) {
				clsShared.requestNetwork(parent, false);
			} else {
				bidness = (clsTownItem) v.getTag();
				// Applies the same scheme rule as infoBox_ShowFacebook, opening the lowercased
				// Twitter value in a web page titled Twitter.
				String url = bidness.get_twitter().toLowerCase();
				
				if (!url.startsWith("http://") && !url.startsWith("https://"))
				    url = "http://" + url;
				
				clsShared.showWebPage(parent, url, "Twitter");
			} 
		}
	};
	

}
