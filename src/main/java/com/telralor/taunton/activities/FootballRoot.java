/*
 * Shows a portrait screen with two list entries, "General Info" and "Fixtures", over a background
 * picked from the shared background setting, and opens the Info activity with a feed URL when an
 * entry is tapped. onCreate wires both entries to one click listener and adds a layout listener
 * that passes each new positive height of the main layout to resizeRegions, then sets up the
 * background layers. A tap maps the entry's tag to an item number, and gotoInfo either asks for a
 * network connection or starts Info with the chosen URL. Flurry sessions open in onStart and close
 * in onStop.
 */
package com.telralor.taunton.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralor.taunton.R;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.extenders.exActivity;

public class FootballRoot extends exActivity {

    /**
     * Height last passed to resizeRegions; starting at 0 means the first positive height always
     * triggers a resize.
     */
    private int _lastHeight = 0;
    private LinearLayout _llMain;
    private View.OnClickListener infoItemClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // If sounds is set to true, vibrate the phone (as a tempory sound
            // alternative)
            if (clsShared.Sounds)
                clsShared.Vib.vibrate(40);

            // The tag is compared in lower case, so "general" leads to item 1 and "fixtures" to
            // item 2; any other tag does nothing.
            String tag = (String) v.getTag();

            if (tag.toLowerCase().equals("general")) {
                gotoInfo(1);
            } else if (tag.toLowerCase().equals("fixtures")) {
                gotoInfo(2);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Standard activity create stuff
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.footballroot);

        // Ensure orientation is portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        _llMain = (LinearLayout) findViewById(R.id.llMain);

        ViewTreeObserver observer = _llMain.getViewTreeObserver();
        // Global layout fires on every layout pass and this listener is never removed, so height
        // changes are tracked for the activity's whole life.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // no need to do stuff if the heights are the same
                int check = _llMain.getHeight();
                // The height is 0 until the layout has been measured; skipping it keeps the
                // regions from being resized to zero.
                if (check <= 0)
                    return;
                // Only changes reach resizeRegions: heights 0, 800, 800, 760 give resizes for 800
                // and 760 only.
                if (check != _lastHeight) {
                    _lastHeight = check;
                    resizeThing(_lastHeight);
                }
            }
        });

        // Setup the info list items
        FrameLayout generalItem = (FrameLayout) findViewById(R.id.llItemFGeneral);
        generalItem.setOnClickListener(infoItemClicked);
        ((TextView) generalItem.findViewById(R.id.txtListLabel)).setText("General Info");
        ImageView generalIcon = (ImageView) generalItem.findViewById(R.id.imageIcon);
        generalIcon.setImageResource(R.drawable.fc);
        // This tag is the key the click listener matches on, so renaming it needs the same change
        // in onClick.
        generalItem.setTag("general");

        FrameLayout fixturesItem = (FrameLayout) findViewById(R.id.llItemFFixtures);
        fixturesItem.setOnClickListener(infoItemClicked);
        ((TextView) fixturesItem.findViewById(R.id.txtListLabel)).setText("Fixtures");
        ImageView fixturesIcon = (ImageView) fixturesItem.findViewById(R.id.imageIcon);
        fixturesIcon.setImageResource(R.drawable.fc);
        fixturesItem.setTag("fixtures");

        // Add back button (prev activity) and search buttons (if required)
        setupHomeAndSearch(false, false, false);

        // Runs after setContentView because it looks up layerBottom and layerMiddle in the
        // inflated layout.
        setupFootballRoot();
    }
    
    private void resizeThing(int sh) {
        // Run super
        super.resizeRegions(sh);
    }
    
    @Override
    public void onBackPressed() {
        // Do super back click event
        super.onBackPressed();

        // Call finish (kill activity from stack)
        this.finish();
    }


    
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurryKey));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    
    private void setupFootballRoot()
    {
    	// Grab the current layer to drop into the background
    	View lb = this.findViewById(R.id.layerBottom);
    	View lm = this.findViewById(R.id.layerMiddle);
    	
    	// Background holds the choice as text; a non-numeric value makes parseInt throw
    	// NumberFormatException out of onCreate.
    	switch( Integer.parseInt(clsShared.Background) ) {
    		case 1:
		    	Bitmap textureBottom = BitmapFactory.decodeResource(this.getResources(), R.drawable.layer_bottom);
		    	// Only background 1 shows the middle layer; cases 2 to 6 set it to GONE so it
		    	// takes no space.
		    	lm.setVisibility(View.VISIBLE);
		    	
		    	BitmapDrawable baBottom = new BitmapDrawable(textureBottom);
		    	
		    	lb.setBackgroundDrawable(baBottom);
		    	break;
    		case 2:
    	    	Bitmap texture = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg2);
    	    	lm.setVisibility(View.GONE);
    	    	BitmapDrawable baBottom1 = new BitmapDrawable(texture);
		    	
		    	lb.setBackgroundDrawable(baBottom1);
		    	break;
    		case 3:
    	    	Bitmap texture3 = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg3);
    	    	lm.setVisibility(View.GONE);
    	    	BitmapDrawable baBottom3 = new BitmapDrawable(texture3);
    	    	lb.setBackgroundDrawable(baBottom3);
    	    	break;
    		case 4:
    	    	Bitmap texture4 = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg4);
    	    	lm.setVisibility(View.GONE);
    	    	BitmapDrawable baBottom4 = new BitmapDrawable(texture4);
    	    	lb.setBackgroundDrawable(baBottom4);
    	    	break;
    		case 5:
    	    	Bitmap texture5 = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg5);
    	    	lm.setVisibility(View.GONE);
    	    	BitmapDrawable baBottom5 = new BitmapDrawable(texture5);
    	    	lb.setBackgroundDrawable(baBottom5);
    	    	break;
    		case 6:
    	    	Bitmap texture6 = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg6);
    	    	lm.setVisibility(View.GONE);
    	    	BitmapDrawable baBottom6 = new BitmapDrawable(texture6);
    	    	lb.setBackgroundDrawable(baBottom6);
    	    	break;
    		// Any value outside 1 to 6 leaves the middle layer's visibility as the layout set it.
    		default:
    			// Unknown background - drawable without a bitmap
    			lb.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));
    			break;
    	}	
    }
    

    /**
     * Item 1 selects the general feed and item 2 the fixtures feed; any other value sends an empty
     * URL.
     */
    private void gotoInfo(int item) {
        // When offline, a network request is shown and no activity is started.
        if (!clsShared.amIOnline(this)) {
            clsShared.requestNetwork(this, false);
        } else { // Vibrate
            if (clsShared.Sounds) clsShared.Vib.vibrate(40);
            // Pass intent args
            Intent which = new Intent(this, Info.class);
            // Info reads its URL from the extras under the key equal to the intent's action, so
            // the action here and the extra key below must stay identical.
            which.setAction("com.telralor.taunton.url");
            String url = "";
            switch (item) {
            case 1:
                url = "http://www.football-club.example/rss.asp";
                break;
            case 2:
                url = "http://www.football-club.example/FixtureRss.asp";
                break;
            }
            which.putExtra("com.telralor.taunton.url", url);
            startActivity(which);
        }
    }
}
