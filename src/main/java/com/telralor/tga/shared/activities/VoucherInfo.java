/*
 * Shows the details of one voucher handed over in the launching intent and handles the taps made
 * on that screen. onCreate reads the serialized clsVoucher, finds each view by resource name
 * through clsShared.getResourceID and fills it. The colors and images follow the voucher's
 * section, and the code, expiry and weekday rows are hidden for info-type vouchers. A background
 * imageDownloader loads the picture, and the click listeners show the linked business, the terms
 * dialog or the voucher code, using static state on clsShared such as Sounds, Vib and TGA_DBase.
 * startActivity is overridden so that view intents started from here can open web addresses in an
 * in-app page, and a Flurry session runs from onStart to onStop.
 */
package com.telralor.tga.shared.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsTownItem;
import com.telralor.tga.shared.classes.clsVoucher;

import java.io.InputStream;
import java.net.URL;

/**
 * Every view and resource is looked up at run time by name and type string rather than through
 * generated R constants, so each name used here must exist in the resources of the build.
 */
public class VoucherInfo extends Activity {
    /**
     * Holds the terms dialog built on the most recent tap of the terms row; it is null until the
     * first tap, which is why TCBox_Close checks it before dismissing.
     */
    private Dialog _TCBox = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the layout cannot be set, the failure is only logged at debug level and onCreate
        // carries on.
        try {
            setContentView(clsShared.getResourceID(this, "voucher_info",
                    "layout"));
        } catch (Exception ex) {
            Log.d("sdsad", "dsfdsf");
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // non-empty when the app shows special offers only
        String custom_specialoffers = getString(clsShared.getResourceID(this,
                "custom_specialoffers", "string"));

        Intent intent = getIntent();
        // Precondition: the caller must put a clsVoucher under this extra key, because the voucher
        // is used without a null check right below.
        clsVoucher voucher = (clsVoucher) intent
                .getSerializableExtra("com.telralor.voucherItem");
        // paint page
        LinearLayout llVIName1 = (LinearLayout) findViewById(clsShared
                .getResourceID(this, "llVIName1", "id"));
        LinearLayout llVIName2 = (LinearLayout) findViewById(clsShared
                .getResourceID(this, "llVIName2", "id"));
        // Both name rows carry the item GUID as their tag so the shared touch_ItemName listener
        // can tell which business to open.
        llVIName1.setTag(voucher.get_itemGUID());
        llVIName2.setTag(voucher.get_itemGUID());
        llVIName1.setOnClickListener(touch_ItemName);
        llVIName2.setOnClickListener(touch_ItemName);

        TextView lblVTitle = (TextView) findViewById(clsShared.getResourceID(
                this, "lblVTitle", "id"));
        TextView lblVItemName = (TextView) findViewById(clsShared
                .getResourceID(this, "lblVItemName", "id"));
        TextView lblVItemName2 = (TextView) findViewById(clsShared
                .getResourceID(this, "lblVItemName2", "id"));
        ImageButton cmdVoucherShow = (ImageButton) findViewById(clsShared
                .getResourceID(this, "cmdVoucherShow", "id"));
        ImageButton cmdVoucherCode = (ImageButton) findViewById(clsShared
                .getResourceID(this, "cmdVoucherCode", "id"));

        // Only sections 1, 2, 3, 4 and 6 restyle the title, name colors and button images; any
        // other value, such as 5, leaves the layout's defaults in place.
        switch (voucher.get_sectionID()) {
            case 1:
                lblVTitle.setBackgroundResource(clsShared.getResourceID(this,
                        "v_about_title", "drawable"));
                lblVItemName.setTextColor(0xfff2551d);
                lblVItemName2.setTextColor(0xfff2551d);
                cmdVoucherShow.setImageResource(clsShared.getResourceID(this,
                        "voucher_show_about", "drawable"));
                cmdVoucherCode.setImageResource(clsShared.getResourceID(this,
                        "voucher_code_about", "drawable"));
                break;
            case 2:
                lblVTitle.setBackgroundResource(clsShared.getResourceID(this,
                        "v_food_title", "drawable"));
                lblVItemName.setTextColor(0xfff2551d);
                lblVItemName2.setTextColor(0xfff2551d);
                cmdVoucherShow.setImageResource(clsShared.getResourceID(this,
                        "voucher_show_food", "drawable"));
                cmdVoucherCode.setImageResource(clsShared.getResourceID(this,
                        "voucher_code_food", "drawable"));
                break;
            case 3:
                lblVTitle.setBackgroundResource(clsShared.getResourceID(this,
                        "v_services_title", "drawable"));
                lblVItemName.setTextColor(0xffe03038);
                lblVItemName2.setTextColor(0xffe03038);
                cmdVoucherShow.setImageResource(clsShared.getResourceID(this,
                        "voucher_show_services", "drawable"));
                cmdVoucherCode.setImageResource(clsShared.getResourceID(this,
                        "voucher_code_services", "drawable"));
                break;
            case 4:
                lblVTitle.setBackgroundResource(clsShared.getResourceID(this,
                        "v_shopping_title", "drawable"));
                lblVItemName.setTextColor(0xff5ab727);
                lblVItemName2.setTextColor(0xff5ab727);
                cmdVoucherShow.setImageResource(clsShared.getResourceID(this,
                        "voucher_show_shopping", "drawable"));
                cmdVoucherCode.setImageResource(clsShared.getResourceID(this,
                        "voucher_code_shopping", "drawable"));
                break;
            case 6:
                lblVTitle.setBackgroundResource(clsShared.getResourceID(this,
                        "v_travel_title", "drawable"));
                lblVItemName.setTextColor(0xff2f7cdf);
                lblVItemName2.setTextColor(0xff2f7cdf);
                cmdVoucherShow.setImageResource(clsShared.getResourceID(this,
                        "voucher_show_travel", "drawable"));
                cmdVoucherCode.setImageResource(clsShared.getResourceID(this,
                        "voucher_code_travel", "drawable"));
                break;
        }

        lblVTitle.setText(voucher.get_title());
        lblVItemName.setText(voucher.get_itemName());
        lblVItemName2.setText(voucher.get_itemName());
        RelativeLayout relVCode = (RelativeLayout) findViewById(clsShared
                .getResourceID(this, "relVCode", "id"));
        // Only non-info vouchers get a code: the hidden code panel is stored as the show button's
        // tag so touch_voucherCode can reveal it without another lookup.
        if (voucher.get_isInfoType() == false) {
            TextView lblVCode = (TextView) findViewById(clsShared
                    .getResourceID(this, "lblVCode", "id"));
            lblVCode.setText(voucher.get_code());
            cmdVoucherShow.setTag(relVCode);
            cmdVoucherShow.setOnClickListener(touch_voucherCode);
        } else {
            relVCode.setVisibility(View.GONE);
            cmdVoucherShow.setVisibility(View.GONE);
        }

        TextView lblVDetails = (TextView) findViewById(clsShared
                .getResourceID(this, "lblVDetails", "id"));
        String strDetails = voucher.get_details();
        // Turns the two-character sequence backslash plus n found in the stored text into real
        // line breaks before linkifying.
        strDetails = strDetails.replace("\\n", "\n");
        lblVDetails.setText(strDetails);
        Linkify.addLinks(lblVDetails, Linkify.WEB_URLS
                | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        TextView lblVExpiry = (TextView) findViewById(clsShared
                .getResourceID(this, "lblVExpiry", "id"));
        // The pattern gives the full month name, the day without a leading zero and a four-digit
        // year.
        if (voucher.get_isInfoType() == false) {
            lblVExpiry.setText("Voucher Expires: "
                    + DateFormat.format("MMMM d, yyyy", voucher.get_endDate()));
        } else {
            lblVExpiry.setVisibility(View.GONE);
        }

        ImageView imgVImage = (ImageView) findViewById(clsShared
                .getResourceID(this, "imgVImage", "id"));
        LinearLayout llImageProgress = (LinearLayout) findViewById(clsShared
                .getResourceID(this, "llImageProgress", "id"));
        // A non-empty image path starts the download, which hides the progress row when it
        // finishes; with no path the progress row is hidden at once.
        if (voucher.get_imagePath().equals("") == false) {

            new imageDownloader(imgVImage, llImageProgress).execute(voucher
                    .get_imagePath());
        } else {
            // no image, hide the progress indicator
            llImageProgress.setVisibility(View.GONE);
        }

        // This block runs after the info-type hiding above, so in special-offers builds the show
        // button is made visible again even for info vouchers, now showing the loyalty card image.
        // The setClickable(false) call must come after setOnClickListener, which makes the view
        // clickable again, so that the button takes no taps.
        if (custom_specialoffers.equals("") == false) {
            cmdVoucherShow.setVisibility(View.VISIBLE);
            cmdVoucherShow.setImageResource(clsShared.getResourceID(this,
                    "loyalty_card", "drawable"));
            cmdVoucherShow.setClickable(false);
            cmdVoucherCode.setVisibility(View.GONE);
        }

        RelativeLayout relVDays = (RelativeLayout) findViewById(clsShared
                .getResourceID(this, "relVDays", "id"));
        TextView lblVAvailabilty = (TextView) findViewById(clsShared
                .getResourceID(this, "lblVAvailabilty", "id"));
        // Bits of get_availability map to the days in order, from 0x1 for Monday to 0x40 for
        // Sunday, and for each day one of its Yes/No images is hidden. For example, 0x1F has bits
        // 0x1 to 0x10 set, so Monday to Friday keep their Yes image; 0x1F & 0x20 is 0, so Saturday
        // keeps only No, and Sunday likewise.
        if (voucher.get_isInfoType() == false) {
            ImageView imgMonYes = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVMondayYes", "id"));
            ImageView imgTuesYes = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVTuesdayYes", "id"));
            ImageView imgWedYes = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVWednesdayYes", "id"));
            ImageView imgThuYes = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVThursdayYes", "id"));
            ImageView imgFriYes = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVFridayYes", "id"));
            ImageView imgSatYes = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVSaturdayYes", "id"));
            ImageView imgSunYes = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVSundayYes", "id"));

            ImageView imgMonNo = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVMondayNo", "id"));
            ImageView imgTuesNo = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVTuesdayNo", "id"));
            ImageView imgWedNo = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVWednesdayNo", "id"));
            ImageView imgThuNo = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVThursdayNo", "id"));
            ImageView imgFriNo = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVFridayNo", "id"));
            ImageView imgSatNo = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVSaturdayNo", "id"));
            ImageView imgSunNo = (ImageView) findViewById(clsShared
                    .getResourceID(this, "imgVSundayNo", "id"));

            if ((voucher.get_availability() & 0x1) > 0) {
                imgMonNo.setVisibility(View.GONE);
            } else {
                imgMonYes.setVisibility(View.GONE);
            }
            if ((voucher.get_availability() & 0x2) > 0) {
                imgTuesNo.setVisibility(View.GONE);
            } else {
                imgTuesYes.setVisibility(View.GONE);
            }
            if ((voucher.get_availability() & 0x4) > 0) {
                imgWedNo.setVisibility(View.GONE);
            } else {
                imgWedYes.setVisibility(View.GONE);
            }
            if ((voucher.get_availability() & 0x8) > 0) {
                imgThuNo.setVisibility(View.GONE);
            } else {
                imgThuYes.setVisibility(View.GONE);
            }
            if ((voucher.get_availability() & 0x10) > 0) {
                imgFriNo.setVisibility(View.GONE);
            } else {
                imgFriYes.setVisibility(View.GONE);
            }
            if ((voucher.get_availability() & 0x20) > 0) {
                imgSatNo.setVisibility(View.GONE);
            } else {
                imgSatYes.setVisibility(View.GONE);
            }
            if ((voucher.get_availability() & 0x40) > 0) {
                imgSunNo.setVisibility(View.GONE);
            } else {
                imgSunYes.setVisibility(View.GONE);
            }
        } else { // is an info voucher
            lblVAvailabilty.setVisibility(View.GONE);
            relVDays.setVisibility(View.GONE);
        }

        TextView lblVInstructions = (TextView) findViewById(clsShared
                .getResourceID(this, "lblVInstructions", "id"));
        // Info vouchers hide the instructions; the special-offers text below only changes the
        // text, so such a voucher still keeps the label hidden.
        if (voucher.get_isInfoType() == true) {
            lblVInstructions.setVisibility(View.GONE);
        }
        if (custom_specialoffers.equals("") == false) {
            // set instructions text
            String custom_specialoffers_text = getString(clsShared
                    .getResourceID(this, "custom_specialoffers_text", "string"));
            lblVInstructions.setText(custom_specialoffers_text);
        }

        LinearLayout llVTCs = (LinearLayout) findViewById(clsShared
                .getResourceID(this, "llVTCs", "id"));
        // The terms text travels in the row's tag to touch_TCs; an empty terms string hides the
        // row, so no empty dialog can be opened.
        if (voucher.get_terms().equals("") == false) {
            llVTCs.setTag(voucher.get_terms());
            llVTCs.setOnClickListener(touch_TCs);
        } else {
            llVTCs.setVisibility(View.GONE);
        }

        // paint top bar
        setupVoucherPage();

    }

    @Override
    public void onBackPressed() {
        // finish() is called after the default back handling.
        super.onBackPressed();
        finish();
    }

    /**
     * The home button closes this screen; a 40 ms vibration is given first when clsShared.Sounds
     * is on.
     */
    private View.OnClickListener home_click = new View.OnClickListener() {
        public void onClick(View v) {
            if (clsShared.Sounds) {
                clsShared.Vib.vibrate(40);
            }
            finish();
        }
    };

    private View.OnClickListener touch_ItemName = new View.OnClickListener() {
        public void onClick(View v) {

            if (clsShared.Sounds) {
                clsShared.Vib.vibrate(40);
            }
            // The tag is the GUID set on the name rows in onCreate. When getTGItem finds nothing,
            // allItems is scanned and the last item with an equal GUID wins because the loop never
            // breaks. If nothing matches, null is stored in CurrentTownItem and passed to
            // showInfoBox.
            String guid = (String) v.getTag();
            clsTownItem tgi = clsShared.TGA_DBase.getTGItem(guid);

            if (tgi == null) // its a general search item
            {
                for (clsTownItem bidness : clsShared.TGA_DBase.allItems) {
                    if (bidness.get_guid().equals(guid) == true) {
                        tgi = bidness;
                    }
                }
            }
            clsShared.CurrentTownItem = tgi;
            clsShared.showInfoBox(VoucherInfo.this, tgi, false);
        }
    };

    /**
     * Builds a new dialog on each tap and stores it in _TCBox, so TCBox_Close always dismisses the
     * most recent one.
     */
    private View.OnClickListener touch_TCs = new View.OnClickListener() {
        public void onClick(View v) {
            if (clsShared.Sounds) {
                clsShared.Vib.vibrate(40);
            }
            String tcs = (String) v.getTag();
            _TCBox = new Dialog(VoucherInfo.this, clsShared.getResourceID(
                    VoucherInfo.this, "sc_info", "style"));
            _TCBox.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // The dialog is made 10% narrower than the screen, for example 720 - 72 = 648 pixels
            // wide, while its height fills the parent.
            int iPadding = (int) (clsShared.ScreenWidth * 0.1);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(clsShared.getResourceID(
                    VoucherInfo.this, "moreinfobox", "layout"), null);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                    clsShared.ScreenWidth - iPadding,
                    LinearLayout.LayoutParams.FILL_PARENT);
            _TCBox.setContentView(layout, lp1);

            TextView txtMore = (TextView) _TCBox.findViewById(clsShared
                    .getResourceID(VoucherInfo.this, "txtMore", "id"));
            String strSource = tcs;
            // prepare the string
            SpannableString spanSource = SpannableString.valueOf(strSource
                    .replace("\\n", "\n"));
            Linkify.addLinks(spanSource, Linkify.ALL);

            txtMore.setText(spanSource);
            txtMore.setMovementMethod(LinkMovementMethod.getInstance());
            ImageButton cmdClose = (ImageButton) layout.findViewById(clsShared
                    .getResourceID(VoucherInfo.this, "cmd_MIB_Close", "id"));
            cmdClose.setOnClickListener(TCBox_Close);

            _TCBox.show();
        }
    };

    /**
     * The button's tag is the code panel set in onCreate. When registration is required and the
     * user has not registered, the register screen is shown instead and the code stays hidden;
     * otherwise the button hides itself and the code appears.
     */
    private View.OnClickListener touch_voucherCode = new View.OnClickListener() {
        public void onClick(View v) {
            if (clsShared.Sounds) {
                clsShared.Vib.vibrate(40);
            }
            if (clsShared.requireRegister) {
                if (clsShared.hasRegistered()) {
                    RelativeLayout relVCode = (RelativeLayout) v.getTag();
                    v.setVisibility(View.GONE);
                    relVCode.setVisibility(View.VISIBLE);
                } else {
                    clsShared.showRegister(VoucherInfo.this, true);
                }
            } else { // no registration required
                RelativeLayout relVCode = (RelativeLayout) v.getTag();
                v.setVisibility(View.GONE);
                relVCode.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Dismisses the current terms dialog; it does nothing until a dialog has been created.
     */
    private View.OnClickListener TCBox_Close = new View.OnClickListener() {
        public void onClick(View v) {
            if (_TCBox != null) {
                if (clsShared.Sounds) {
                    clsShared.Vib.vibrate(40);
                }
                _TCBox.dismiss();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The Flurry key comes from a string resource, and the session opened here is closed in
        // onStop.
        FlurryAgent.onStartSession(
                this,
                getString(clsShared.getResourceID(VoucherInfo.this, "flurryKey",
                        "string")));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);

    }

    /**
     * View intents whose data starts with http, https or www open an in-app web page titled
     * "Voucher Info" and return without launching anything else. Data starting with ### has every
     * ### removed and is re-parsed, for example "###tel:123" becomes "tel:123", and then goes
     * through the normal launch. Any exception while inspecting the intent is swallowed and the
     * intent is still passed on.
     */
    @Override
    public void startActivity(Intent intent) {
        try {
            if (intent != null) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                        if (intent.getData() != null) {
                            String strData = intent.getDataString();
                            if (strData.startsWith("http")
                                    || strData.startsWith("https")
                                    || strData.startsWith("www")) {
                                clsShared.showWebPage(this, strData,
                                        "Voucher Info");
                                return;
                            } else if (strData.startsWith("###")) {
                                Uri u = Uri.parse(strData.replace("###", ""));
                                intent.setData(u);
                            }

                        }
                    }

                }
            }
        } catch (Exception ex) {
            // ignore
        }
        // Reached for every intent except the web addresses handled above, including those whose
        // data was rewritten from ###.
        super.startActivity(intent);
    }

    /**
     * Adjusts the shared top bar: home is wired to close the screen, and search and refresh are
     * made INVISIBLE, which keeps their space in the bar. Each view is null-checked, so a layout
     * without one of them is accepted.
     */
    private void setupVoucherPage() {
        ImageButton cmdHome = (ImageButton) findViewById(clsShared
                .getResourceID(this, "cmdHome", "id"));
        if (cmdHome != null) {
            cmdHome.setTag(this);
            cmdHome.setOnClickListener(home_click);
        }

        // hide the search button and text box
        EditText txtSearch = (EditText) findViewById(clsShared.getResourceID(
                this, "txtSearch", "id"));
        if (txtSearch != null) {
            txtSearch.setVisibility(View.INVISIBLE);
        }

        ImageButton cmdSearch = (ImageButton) findViewById(clsShared
                .getResourceID(this, "cmdSearch", "id"));
        if (cmdSearch != null) {
            cmdSearch.setVisibility(View.INVISIBLE);
        }

        // hide the refresh button
        ImageButton cmdRefresh = (ImageButton) findViewById(clsShared
                .getResourceID(this, "cmdRefresh", "id"));
        if (cmdRefresh != null) {
            cmdRefresh.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads the voucher image off the UI thread and then swaps the progress row for the image or
     * hides both.
     */
    private class imageDownloader extends AsyncTask<String, Void, Bitmap> {
        ImageView source;
        LinearLayout llProgBar;

        public imageDownloader(ImageView image, LinearLayout llPBar) {
            source = image;
            this.llProgBar = llPBar;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Only the first parameter is used, as a path appended to a fixed base address.
            String url = params[0];
            url = "http://www.voucherhost.example/data/images/vouchers/" + url;
            Bitmap bmp = null;

            try {
                InputStream in = new URL(url).openStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // doInBackground runs off the UI thread, so on failure the hiding is posted to the
                // view. The method then returns null, and onPostExecute hides the image again.
                source.post(new Runnable() {
                    public void run() {
                        source.setVisibility(View.GONE);
                        llProgBar.setVisibility(View.GONE);
                    }
                });

            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread and always removes the progress row; a null bitmap, from a
            // failed open or an undecodable stream, hides the image view.
            llProgBar.setVisibility(View.GONE);
            if (result == null) {
                source.setVisibility(View.GONE);
            } else {
                source.setImageBitmap(result);
                source.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Only defers to the superclass; nothing on the screen is refreshed on resume.
     */
    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * Only defers to the superclass; the Flurry session is ended in onStop, not here.
     */
    @Override
    public void onPause() {

        super.onPause();

    }
}
