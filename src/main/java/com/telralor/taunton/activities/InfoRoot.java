/*
 * Builds a portrait menu of five info items, each a FrameLayout holding a label, an icon and a
 * lowercase tag, all sharing one click listener. A tap turns the tag into a feed number. gotoInfo
 * then does one of three things: it asks for a network connection, it renders an inline HTML page
 * through clsShared.showWebPageHTML, or it starts the Info activity with a URL extra. A global
 * layout listener passes each new nonzero height of the main layout to resizeRegions. The bottom
 * layer's background bitmap is chosen from clsShared.Background, and Flurry sessions open in
 * onStart and close in onStop.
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

public class InfoRoot extends exActivity {

    private LinearLayout _llMain;
    /**
     * Holds the last height handed to resizeThing. Starting at 0, which the listener also rejects,
     * means the first real measured height always triggers a resize.
     */
    private int _lastHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.inforoot);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Setup relative positioning on the main layout (self resizing layout :)
        _llMain = (LinearLayout) findViewById(R.id.llMain);
        ViewTreeObserver vtoMain = _llMain.getViewTreeObserver();
        // Global layout callbacks fire on every layout pass of the tree, not only once, so the
        // listener filters them by height rather than resizing each time.
        vtoMain.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int iHeight = _llMain.getHeight();

                // Resizes only when a height is known and has changed. For example, heights 0,
                // 800, 800, 760 give no call, resize(800), no call, resize(760).
                if (iHeight > 0 && iHeight != _lastHeight) {
                    _lastHeight = iHeight;
                    resizeThing(iHeight);
                }

            }
        });

        // Each item block follows the same steps: find the frame by id, attach the shared
        // listener, fill the txtListLabel and imageIcon children, then set the tag. The child
        // lookups are done on the frame, not the activity, because every item uses the same child
        // ids.
        FrameLayout flayItemBack = (FrameLayout) findViewById(R.id.llItemCricket);
        flayItemBack.setOnClickListener(infoItemClicked);
        TextView txtControlName = (TextView) flayItemBack.findViewById(R.id.txtListLabel);
        txtControlName.setText("Somerset County Cricket");
        ImageView img = (ImageView) flayItemBack.findViewById(R.id.imageIcon);
        img.setImageResource(R.drawable.cricket);
        // This tag must equal one of the strings compared in infoItemClicked. A frame whose tag
        // matches none of them only vibrates when tapped.
        flayItemBack.setTag("cricket");

        FrameLayout flayItemGazette = (FrameLayout) findViewById(R.id.llItemGazette);
        flayItemGazette.setOnClickListener(infoItemClicked);
        TextView txtControlNameGazette = (TextView) flayItemGazette.findViewById(R.id.txtListLabel);
        txtControlNameGazette.setText("County Gazette");
        ImageView imgGazette = (ImageView) flayItemGazette.findViewById(R.id.imageIcon);
        imgGazette.setImageResource(R.drawable.gazette);
        flayItemGazette.setTag("gazette");

        FrameLayout flayItemCouncil = (FrameLayout) findViewById(R.id.llItemCouncil);
        flayItemCouncil.setOnClickListener(infoItemClicked);
        TextView txtControlNameCouncil = (TextView) flayItemCouncil.findViewById(R.id.txtListLabel);
        txtControlNameCouncil.setText("What's On");
        ImageView imgCouncil = (ImageView) flayItemCouncil.findViewById(R.id.imageIcon);
        imgCouncil.setImageResource(R.drawable.council);
        flayItemCouncil.setTag("council");

        FrameLayout flayItemFootball = (FrameLayout) findViewById(R.id.llItemFootball);
        flayItemFootball.setOnClickListener(infoItemClicked);
        TextView txtControlNameFootball = (TextView) flayItemFootball.findViewById(R.id.txtListLabel);
        txtControlNameFootball.setText("Taunton Football Club");
        ImageView imgFootball = (ImageView) flayItemFootball.findViewById(R.id.imageIcon);
        imgFootball.setImageResource(R.drawable.fc);
        flayItemFootball.setTag("football");

        FrameLayout flayItemRugby = (FrameLayout) findViewById(R.id.llItemRugby);
        flayItemRugby.setOnClickListener(infoItemClicked);
        TextView txtControlNameRugby = (TextView) flayItemRugby.findViewById(R.id.txtListLabel);
        txtControlNameRugby.setText("Taunton Rugby Club");
        ImageView imgRugby = (ImageView) flayItemRugby.findViewById(R.id.imageIcon);
        imgRugby.setImageResource(R.drawable.rfc);
        flayItemRugby.setTag("rugby");


        /*
         * SETUP BIG BUTTONS
         */
        setupHomeAndSearch(false, false, false);

        /* Background */
        setupInfoRoot();
    }

    /**
     * Forwards the measured height unchanged to the resizeRegions method inherited from
     * exActivity.
     */
    private void resizeThing(int iHeight) {
        super.resizeRegions(iHeight);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, finish ends this activity explicitly.
        this.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens an analytics session with the key from string resources. It is paired with
        // onEndSession in onStop, so each visible period of the screen is counted once.
        FlurryAgent.onStartSession(this, getString(R.string.flurryKey));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Set any custom backgrounds/images
     */
    private void setupInfoRoot() {

        View layerBottom = findViewById(R.id.layerBottom);
        View layerMiddle = findViewById(R.id.layerMiddle);
        Bitmap bmpBG = null;

        // Integer.parseInt throws NumberFormatException if Background is not a decimal integer
        // string. A number outside 1 to 6 matches no case, leaving bmpBG null and the middle
        // layer's visibility as set in the layout.
        switch (Integer.parseInt(clsShared.Background)) {
            case 1:
                bmpBG = BitmapFactory.decodeResource(getResources(),
                        R.drawable.layer_bottom);
                // Only background 1 keeps the middle layer. Cases 2 to 6 set it to GONE, so it is
                // hidden and takes no space.
                layerMiddle.setVisibility(View.VISIBLE);
                break;
            case 2:
                bmpBG = BitmapFactory.decodeResource(getResources(),
                        R.drawable.bg2);
                layerMiddle.setVisibility(View.GONE);
                break;
            case 3:
                bmpBG = BitmapFactory.decodeResource(getResources(),
                        R.drawable.bg3);
                layerMiddle.setVisibility(View.GONE);
                break;
            case 4:
                bmpBG = BitmapFactory.decodeResource(getResources(),
                        R.drawable.bg4);
                layerMiddle.setVisibility(View.GONE);
                break;
            case 5:
                bmpBG = BitmapFactory.decodeResource(getResources(),
                        R.drawable.bg5);
                layerMiddle.setVisibility(View.GONE);
                break;
            case 6:
                bmpBG = BitmapFactory.decodeResource(getResources(),
                        R.drawable.bg6);
                layerMiddle.setVisibility(View.GONE);
                break;
        }

        // Wraps whichever bitmap was decoded above and replaces any background the layout gave
        // layerBottom.
        BitmapDrawable bmpDrawable = new BitmapDrawable(bmpBG);
        layerBottom.setBackgroundDrawable(bmpDrawable);
    }


    /**
     * A single listener serves all five items. It tells them apart only by the String tag set on
     * each frame in onCreate.
     */
    private View.OnClickListener infoItemClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Gives a 40 ms vibration when the shared Sounds flag is on. When the device is
            // online, gotoInfo checks the same flag and vibrates again.
            if (clsShared.Sounds) clsShared.Vib.vibrate(40);
            // The cast assumes every registered view carries a String tag. A view with no tag
            // would make toLowerCase throw a NullPointerException.
            String strWhichButton = (String) v.getTag();

            // Maps tags to feed numbers: cricket to 1, gazette to 3, council to 4, football to 5,
            // rugby to 6. No tag here leads to 2.
            if (strWhichButton.toLowerCase().equals("cricket")) {
                gotoInfo(1);
            } else if (strWhichButton.toLowerCase().equals("gazette")) {
                gotoInfo(3);
            } else if (strWhichButton.toLowerCase().equals("council")) {
                gotoInfo(4);
            } else if (strWhichButton.toLowerCase().equals("football")) {
                gotoInfo(5);
            } else if (strWhichButton.toLowerCase().equals("rugby")) {
                gotoInfo(6);
            }

        }
    };


    private void gotoInfo(int whichFeed) {

        // When offline, nothing is opened. The user is only asked for a network connection, and a
        // later tap is needed to show the feed.
        if (!clsShared.amIOnline(this)) {
            clsShared.requestNetwork(this, false);
        } else {
            String strURLBootstrap = "";

            if (clsShared.Sounds) clsShared.Vib.vibrate(40);

            // Twitter feeds are shown as embedded timelines, the council feed opens in the Info screen
            switch (whichFeed) {
                // Cases 1, 3, 5 and 6 build full HTML pages that differ only in their
                // data-widget-id. Each is passed with an empty third argument to showWebPageHTML,
                // and the early return keeps the Info intent below from starting for them.
                case 1:
                    strURLBootstrap = "<html><body style=\"margin:0px; padding:0px; background-color:black;\"><a class=\"twitter-timeline\" data-dnt=\"true\" href=\"#\" data-widget-id=\"363239610970693632\" style=\"padding-top:20px; color:white; font-family:arial; font-size:24px;\"><left>One Moment Please ...</left></a><script>!function(d,s,id){var js,fjs=d.getElementsByTagName(s)[0],p=/^http:/.test(d.location)?'http':'https';if(!d.getElementById(id)){js=d.createElement(s);js.id=id;js.src=p+\"://platform.twitter.com/widgets.js\";fjs.parentNode.insertBefore(js,fjs);}}(document,\"script\",\"twitter-wjs\");</script></body></html>";
                    clsShared.showWebPageHTML(this, strURLBootstrap, "");
                    return;
                case 3:
                    strURLBootstrap = "<html><body style=\"margin:0px; padding:0px; background-color:black;\"><a class=\"twitter-timeline\" data-dnt=\"true\" href=\"#\" data-widget-id=\"363240071794675712\" style=\"padding-top:20px; color:white; font-family:arial; font-size:24px;\"><left>One Moment Please ...</left></a><script>!function(d,s,id){var js,fjs=d.getElementsByTagName(s)[0],p=/^http:/.test(d.location)?'http':'https';if(!d.getElementById(id)){js=d.createElement(s);js.id=id;js.src=p+\"://platform.twitter.com/widgets.js\";fjs.parentNode.insertBefore(js,fjs);}}(document,\"script\",\"twitter-wjs\");</script></body></html>";
                    clsShared.showWebPageHTML(this, strURLBootstrap, "");
                    return;
                case 5:
                    strURLBootstrap = "<html><body style=\"margin:0px; padding:0px; background-color:black;\"><a class=\"twitter-timeline\" data-dnt=\"true\" href=\"#\" data-widget-id=\"363241816063094784\" style=\"padding-top:20px; color:white; font-family:arial; font-size:24px;\"><left>One Moment Please ...</left></a><script>!function(d,s,id){var js,fjs=d.getElementsByTagName(s)[0],p=/^http:/.test(d.location)?'http':'https';if(!d.getElementById(id)){js=d.createElement(s);js.id=id;js.src=p+\"://platform.twitter.com/widgets.js\";fjs.parentNode.insertBefore(js,fjs);}}(document,\"script\",\"twitter-wjs\");</script></body></html>";
                    clsShared.showWebPageHTML(this, strURLBootstrap, "");
                    return;
                case 6:
                    strURLBootstrap = "<html><body style=\"margin:0px; padding:0px; background-color:black;\"><a class=\"twitter-timeline\" data-dnt=\"true\" href=\"#\" data-widget-id=\"363240283820937216\" style=\"padding-top:20px; color:white; font-family:arial; font-size:24px;\"><left>One Moment Please ...</left></a><script>!function(d,s,id){var js,fjs=d.getElementsByTagName(s)[0],p=/^http:/.test(d.location)?'http':'https';if(!d.getElementById(id)){js=d.createElement(s);js.id=id;js.src=p+\"://platform.twitter.com/widgets.js\";fjs.parentNode.insertBefore(js,fjs);}}(document,\"script\",\"twitter-wjs\");</script></body></html>";
                    clsShared.showWebPageHTML(this, strURLBootstrap, "");
                    return;
                case 4:
                    // Only feed 4 breaks out of the switch, so only it reaches the Info intent.
                    // Here the string is a feed URL, not HTML.
                    strURLBootstrap = "http://www1.tauntondeane.gov.uk/rss/HOSEventsRSS.xml";
                    break;
            }

            // Any feed number without a case leaves strURLBootstrap empty and still reaches this
            // point, so Info is started with an empty string as its URL extra.
            Intent intentInfo = new Intent(this, Info.class);
            intentInfo.setAction("com.telralor.taunton.url");
            // The extra is stored under the same key string that is used as the intent action.
            intentInfo.putExtra("com.telralor.taunton.url", strURLBootstrap);

            startActivity(intentInfo);
        }

    }

}
