/*
 * Shows a portrait contact and feedback page whose text fields are linkified, plus buttons that
 * open social pages in the in-app browser and show the disclaimer. A link tapped in the text comes
 * through the overridden startActivity, which sends web addresses to clsShared.showWebPage titled
 * "Feedback". An optional extra disclaimer string is shown only when it is non-empty. The home
 * button closes the screen, and Flurry sessions follow onStart and onStop.
 */
package com.telralor.tga.shared.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.classes.clsShared;

public class Feedback extends Activity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try	
		{
			setContentView(clsShared.getResourceID(this, "feedback", "layout"));
		}
		catch(Exception e)
		{
			Log.d("sdsad","dsfdsf");
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Runs before the buttons are wired; the links it adds to the text fields open through
		// startActivity below.
		setupFeedbackPage();

		// This container is handed to showDisclaimer, which displays the disclaimer inside it.
		final FrameLayout llParent = (FrameLayout)findViewById (clsShared.getResourceID(this, "container", "id"));
		// The disclaimer and social buttons are used without null checks, so the layout must
		// define all four.
		Button cmdDis = (Button)findViewById(clsShared.getResourceID(this, "cmdDisclaimer", "id"));
		cmdDis.setOnClickListener (new View.OnClickListener() {
			public void onClick(View view) {
				clsShared.Vib.vibrate(40);
				clsShared.showDisclaimer(Feedback.this, llParent,true);
			}
		});
		Button cmdTwitter = (Button)findViewById(clsShared.getResourceID(this, "cmdTwitter", "id"));
		cmdTwitter.setOnClickListener (new View.OnClickListener() {
			public void onClick(View view) {
				clsShared.Vib.vibrate(40);
				clsShared.showWebPage(Feedback.this, "http://twitter.com/SampleCompany", "Twitter");
			}
		});

		Button cmdFacebook = (Button)findViewById(clsShared.getResourceID(this, "cmdFacebook", "id"));
		cmdFacebook.setOnClickListener (new View.OnClickListener() {
			public void onClick(View view) {
				clsShared.Vib.vibrate(40);
				clsShared.showWebPage(Feedback.this, "http://www.facebook.com/pages/SampleCompany/000000000000000?v=info#!/pages/SampleCompany/000000000000000?sk=wall", "Facebook");
			}
		});
		Button cmdLinkedIn = (Button)findViewById(clsShared.getResourceID(this, "cmdLinkedIn", "id"));
		cmdLinkedIn.setOnClickListener (new View.OnClickListener() {
			public void onClick(View view) {
				clsShared.Vib.vibrate(40);
				clsShared.showWebPage(Feedback.this,"http://www.linkedin.com/company/sample-company","LinkedIn");
			}
		});
		// Any exception here, such as a missing string or view, is swallowed and leaves
		// txtAdditional as the layout defines it.
		try {
			String additional = getString(clsShared.getResourceID(this, "additionalDisclaimer", "string"));
			if (!additional.equals("")) {
				TextView txtAdditional = (TextView) findViewById(clsShared.getResourceID(this, "txtAdditional", "id"));
				txtAdditional.setText(additional);
				txtAdditional.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {}
	}
	@Override  
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Opens the Flurry session that onEndSession closes in onStop.
		FlurryAgent.onStartSession(this, getString(clsShared.getResourceID(this, "flurryKey", "string")));
	}
		
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	

	// Web links open in the in-app browser; "###"-prefixed data is unwrapped before launching
	@Override
	public void startActivity(Intent intent) {
		try	{
			// If this check throws, e.g. the intent has no action, the exception is swallowed and
			// the intent is launched unchanged.
			if (intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null) {
				String strData = intent.getDataString();
				if (strData.startsWith("http") || strData.startsWith("https") || strData.startsWith("www")) {
					clsShared.showWebPage(this, strData,"Feedback");
					return;
				}
				else if (strData.startsWith("###")) {
					// Removes every "###" in the data, then relaunches with the unwrapped URI.
					Uri u = Uri.parse(strData.replace("###",""));
					intent.setData(u);
				}	
			}
		}
		catch (Exception ex) {
		}
		super.startActivity(intent);
	}
		
		
	private void setupFeedbackPage() {
		
		// Fields 1 and 7 get web links, fields 2 to 5 get email links and field 6 gets email and
		// phone links. All seven must exist in the layout.
		TextView txtFeedback = (TextView) findViewById(clsShared.getResourceID(this, "txtfeedback1", "id"));
		Linkify.addLinks(txtFeedback,Linkify.WEB_URLS);
		txtFeedback = (TextView) findViewById(clsShared.getResourceID(this, "txtfeedback2", "id"));
		Linkify.addLinks(txtFeedback,Linkify.EMAIL_ADDRESSES);
		txtFeedback = (TextView) findViewById(clsShared.getResourceID(this, "txtfeedback3", "id"));
		Linkify.addLinks(txtFeedback,Linkify.EMAIL_ADDRESSES);
		txtFeedback = (TextView) findViewById(clsShared.getResourceID(this, "txtfeedback4", "id"));
		Linkify.addLinks(txtFeedback,Linkify.EMAIL_ADDRESSES);
		txtFeedback = (TextView) findViewById(clsShared.getResourceID(this, "txtfeedback5", "id"));
		Linkify.addLinks(txtFeedback,Linkify.EMAIL_ADDRESSES);
		txtFeedback = (TextView) findViewById(clsShared.getResourceID(this, "txtfeedback6", "id"));
		Linkify.addLinks(txtFeedback,Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		txtFeedback = (TextView) findViewById(clsShared.getResourceID(this, "txtfeedback7", "id"));
		Linkify.addLinks(txtFeedback,Linkify.WEB_URLS);
				
		ImageButton cmdHome = (ImageButton) findViewById(clsShared.getResourceID(this, "cmdHome", "id"));
		if (cmdHome != null)
		{
			cmdHome.setTag(this);
			cmdHome.setOnClickListener(home_click);
		}
		EditText txtSearch = (EditText) findViewById(clsShared.getResourceID(this, "txtSearch", "id"));
		if (txtSearch != null)
		{
			txtSearch.setVisibility(View.INVISIBLE);
		}
		// The shared top bar's search and refresh buttons are hidden, since this page uses
		// neither.
		ImageButton barImage = (ImageButton) findViewById(clsShared.getResourceID(this, "cmdSearch", "id"));
		if (barImage != null)
		{
			barImage.setVisibility(View.INVISIBLE);
		}
		barImage = (ImageButton) findViewById(clsShared.getResourceID(this, "cmdRefresh", "id"));
		if (barImage != null)
		{
			barImage.setVisibility(View.INVISIBLE);
		}
	}
	private View.OnClickListener home_click = new View.OnClickListener() {
		public void onClick(View view) {
			clsShared.Vib.vibrate(40);
			Feedback.this.finish();
		}
	};
}
