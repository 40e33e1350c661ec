/*
 * Collects and validates registration details, and prefills the form from clsShared.consumer when
 * the user has already registered. The OK button checks fields from top to bottom and stops at the
 * first failure: it shows a message, focuses that field and scrolls to it. When every check
 * passes, a yes/no prompt about the terms decides whether to copy the values into
 * clsShared.consumer, save it, post it in the background when online, and close. The agree
 * checkbox controls whether OK is enabled, and the terms button opens a custom dialog that
 * termsDialog_Close dismisses.
 */
package com.telralor.tga.shared.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.telralor.tga.shared.classes.clsConsumer;
import com.telralor.tga.shared.classes.clsShared;

public class Register extends Activity {

	/**
	 * Holds the most recent terms dialog so termsDialog_Close can dismiss it; it is null until the
	 * terms button is first pressed.
	 */
	private Dialog _termsDialog = null;
	
	/**
	 * Activity to register a new user to the TGA system.
	 @class Register
	 */

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(clsShared.getResourceID(this, "register", "layout"));
		//Set values
		if (clsShared.hasRegistered()) {
			EditText txtUser = (EditText) findViewById(clsShared.getResourceID(this, "txtRegUName", "id"));
			txtUser.setText(clsShared.consumer.get_userName());
			// Only the first password box is refilled; the confirm box stays empty, so
			// resubmitting means retyping the password there.
			EditText txtRegPWord1 = (EditText) findViewById(clsShared.getResourceID(this, "txtRegPWord1", "id"));
			txtRegPWord1.setText(clsShared.consumer.get_password());
			EditText txtRegFName = (EditText) findViewById(clsShared.getResourceID(this, "txtRegFName", "id"));
			txtRegFName.setText(clsShared.consumer.get_fName());
			EditText txtRegLName = (EditText) findViewById(clsShared.getResourceID(this, "txtRegLName", "id"));
			txtRegLName.setText(clsShared.consumer.get_lName());
			EditText txtRegEmail = (EditText) findViewById(clsShared.getResourceID(this, "txtRegEmail", "id"));
			txtRegEmail.setText(clsShared.consumer.get_email());
			CheckBox chkReceive = (CheckBox) findViewById(clsShared.getResourceID(this, "chkRegEmails", "id"));
			chkReceive.setChecked(clsShared.consumer.get_receiveEmails());
			// Gender and age are restored as spinner positions, the same positions the OK handler
			// stores.
			Spinner spinRegGender = (Spinner) findViewById(clsShared.getResourceID(this, "spinRegGender", "id"));
			spinRegGender.setSelection(clsShared.consumer.get_gender());
			Spinner spinRegAge = (Spinner) findViewById(clsShared.getResourceID(this, "spinRegAge", "id"));
			spinRegAge.setSelection(clsShared.consumer.get_ageRange());
		} 
		
		Button cmdCancel = (Button) findViewById(clsShared.getResourceID(this, "cmdRegCancel", "id"));
		cmdCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		Button cmdTerms = (Button) findViewById(clsShared.getResourceID(this, "cmdRegTerms", "id"));
		cmdTerms.setOnClickListener(new View.OnClickListener() {
			
			// A new Dialog is built on each press and replaces the reference in _termsDialog.
			public void onClick(View v) {
					//Show Custom More Info dialog
					_termsDialog = new Dialog(Register.this, 
							(clsShared.getResourceID(Register.this, "sc_info", "style")));
					_termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					//Set scale to about 90% of screen width
					int iPadding = (int) (clsShared.ScreenWidth * 0.1);
				  LayoutInflater inflater = (LayoutInflater) Register.this.getSystemService(LAYOUT_INFLATER_SERVICE); 
				  View layout = inflater.inflate(clsShared.getResourceID(Register.this, "moreinfobox", "layout"), null);
				  LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(clsShared.ScreenWidth - iPadding, LinearLayout.LayoutParams.MATCH_PARENT);
				  _termsDialog.setContentView(layout, lp1);
				  //Set More Info text
				  TextView txtMore = (TextView) _termsDialog.findViewById(clsShared.getResourceID(Register.this, "txtMore", "id"));
				  txtMore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				  String strTerms = Register.this.getResources().getString(clsShared.getResourceID(Register.this, "strTerms", "string"));
				  // The string resource holds literal backslash-n pairs; these are turned into
				  // real line breaks before display.
				  strTerms = strTerms.replace("\\n", "\n");
				  txtMore.setText(strTerms);
				  
				  ImageButton cmdClose = (ImageButton) layout.findViewById(clsShared.getResourceID(Register.this, "cmd_MIB_Close", "id"));
				  cmdClose.setOnClickListener(termsDialog_Close);
				  _termsDialog.show();
			}
		});
		final CheckBox chkAgree = (CheckBox) findViewById(clsShared.getResourceID(this, "chkRegTerms", "id"));
		final Button cmdOK = (Button) findViewById(clsShared.getResourceID(this, "cmdRegOK", "id"));
		cmdOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				 // Fetched first because every failure branch scrolls it to the rejected field.
				 final ScrollView scrlReg = (ScrollView) findViewById(clsShared.getResourceID(Register.this, "scrollRegister", "id"));
				//Validate conditions
				EditText txtUser = (EditText) findViewById(clsShared.getResourceID(Register.this, "txtRegUName", "id"));
				// The user name must be non-empty and at least 8 characters long. An empty entry
				// gets the empty-field message; "abc" fails the length check; a 9-character name
				// passes.
				if (txtUser.getText().toString().equals("")) {
					//no text was entered in user name field
					clsShared.showOKMessage(Register.this, "Invalid User Name", "You must enter a value into the User Name field.", null);
					txtUser.requestFocus();
					scrlReg.scrollTo(0, txtUser.getTop());
					return;
				} else { //Validate min length
					if (txtUser.getText().toString().length() < 8) {
						//User name must be at least 8 characters long
						clsShared.showOKMessage(Register.this, "Invalid User Name", "Your user name must be at least 8 characters in length.", null);
						txtUser.requestFocus();
						scrlReg.scrollTo(0, txtUser.getTop());
						return;
					}
				}
				final String strUName = txtUser.getText().toString();
				//Validate password
				EditText txtRegPWord1 = (EditText) findViewById(clsShared.getResourceID(Register.this, "txtRegPWord1", "id"));
				EditText txtRegPWord2 = (EditText) findViewById(clsShared.getResourceID(Register.this, "txtRegPWord2", "id"));
				// Both password boxes must hold at least 8 characters and match exactly; on a
				// mismatch only the confirm box is cleared.
				if (txtRegPWord1.getText().toString().length() < 8) {
					//Password is less than 8 characters
					clsShared.showOKMessage(Register.this, "Invalid Password", "You must enter a password that is at least 8 characters long.", null);
					txtRegPWord1.requestFocus();
					scrlReg.scrollTo(0, txtRegPWord1.getTop());
					return;
				} else {
					//Need to confirm password
					if (txtRegPWord2.getText().toString().length() < 8) {
						clsShared.showOKMessage(Register.this, "Confirm Password", "You must confirm your password by typing it into the 'Confirm' field.", null);
						txtRegPWord2.requestFocus();
						scrlReg.scrollTo(0, txtRegPWord2.getTop());
						return;
					} else {
						if (!txtRegPWord1.getText().toString().equals(txtRegPWord2.getText().toString())) {
							clsShared.showOKMessage(Register.this, "Passwords Do Not Match", "The passwords you specified do not match. Please try again.", null);
							txtRegPWord2.setText("");
							txtRegPWord2.requestFocus();
							scrlReg.scrollTo(0, txtRegPWord2.getTop());
							return;
						}
					}
				}
				final String strPWord = txtRegPWord1.getText().toString();
				//Check First name
				EditText txtRegFName = (EditText) findViewById(clsShared.getResourceID(Register.this, "txtRegFName", "id"));
				// First name, last name and email are checked only for being empty, so
				// whitespace-only text passes and the email format is not checked.
				if (txtRegFName.getText().toString().equals("")) {
					//Must enter value
					clsShared.showOKMessage(Register.this, "Must Enter First Name", "You must enter a value into the 'First name' field.", null);
					txtRegFName.requestFocus();
					scrlReg.scrollTo(0, txtRegFName.getTop());
					return;
				}
				final String strFName = txtRegFName.getText().toString();
				EditText txtRegLName = (EditText) findViewById(clsShared.getResourceID(Register.this, "txtRegLName", "id"));
				if (txtRegLName.getText().toString().equals("")) {
					//Must enter value
					clsShared.showOKMessage(Register.this, "Must Enter Last Name", "You must enter a value into the 'Last name' field.", null);
					txtRegLName.requestFocus();
					scrlReg.scrollTo(0, txtRegLName.getTop());
					return;
				}
				final String strLName = txtRegLName.getText().toString();
				//Check the email
				EditText txtRegEmail = (EditText) findViewById(clsShared.getResourceID(Register.this, "txtRegEmail", "id"));
				if (txtRegEmail.getText().toString().equals("")) {
					//Must enter an email
					clsShared.showOKMessage(Register.this, "Must Enter Email Address", "You must enter a valid email address into the 'Email' field.", null);
					txtRegEmail.requestFocus();
					scrlReg.scrollTo(0, txtRegEmail.getTop());
					return;
				}
				final String strEmail = txtRegEmail.getText().toString();
				//Check Age Range
				Spinner spinRegAge = (Spinner) findViewById(clsShared.getResourceID(Register.this, "spinRegAge", "id"));
				// Spinner position 0 counts as no choice for both age and gender. The stored value
				// is the raw position, so the third entry is saved as 2.
				if (spinRegAge.getSelectedItemPosition() == 0) {
					clsShared.showOKMessage(Register.this, "Must Enter Age Range", "You must select a value from the 'Age Range' field.", null);
					spinRegAge.requestFocus();
					scrlReg.scrollTo(0, spinRegAge.getTop());
					return;
				}
				final int intAge = spinRegAge.getSelectedItemPosition();
				//Check Gender
				Spinner spinRegGender = (Spinner) findViewById(clsShared.getResourceID(Register.this, "spinRegGender", "id"));
				if (spinRegGender.getSelectedItemPosition() == 0) {
					clsShared.showOKMessage(Register.this, "Must Enter Gender", "You must select a value from the 'Gender' field.", null);
					spinRegGender.requestFocus();
					scrlReg.scrollTo(0, spinRegGender.getTop());
					return;
				}
				final int intGender = spinRegGender.getSelectedItemPosition();
				CheckBox chkReceive = (CheckBox) findViewById(clsShared.getResourceID(Register.this, "chkRegEmails", "id"));
				// The email opt-in is optional, so it is read without validation.
				final boolean boolReceive = chkReceive.isChecked();
				//At this stage, all fields have been checked and valid. So proceed
				//Verify terms
				clsShared.showYesNoMessage(Register.this, "Confirm", "Have you read the Terms & Conditions?", new DialogInterface.OnClickListener() {
					
					// Yes: an existing consumer is reused and flagged requiresupdate, or a new
					// clsConsumer is created when there is none. Every field is then overwritten
					// with the validated values.
					public void onClick(DialogInterface dialog, int which) {
							if (clsShared.consumer == null) {
								//Create a new customer
								clsShared.consumer = new clsConsumer();
							} else {
								//Flag existing consumer to require update
							clsShared.consumer.requiresupdate = true;
							}
							clsShared.consumer.set_userName(strUName);
							clsShared.consumer.set_password(strPWord);
							clsShared.consumer.set_fName(strFName);
							clsShared.consumer.set_lName(strLName);
							clsShared.consumer.set_email(strEmail);
							clsShared.consumer.set_receiveEmails(boolReceive);
							clsShared.consumer.set_gender(intGender);
							clsShared.consumer.set_ageRange(intAge);
							// Saved through clsShared before any network attempt, so the local
							// save happens whether or not the device is online.
							clsShared.saveConsumer(Register.this);
							
							//See if we are online
							if (clsShared.amIOnline(Register.this)) {
								//Post the user to the server
								Thread thread = new Thread(new Runnable() {
									
									public void run() {
										try {
											// Posting runs on its own thread; any exception is
											// only printed, so the user never sees a failed post.
											clsShared.postConsumer(Register.this);
										} catch (Exception e) {
											e.printStackTrace();
										}
										
									}
								});
								thread.start();
							}
							
						// The activity closes at once, without waiting for the post thread to
						// finish.
						Register.this.finish();
					}
				}, new DialogInterface.OnClickListener() {
					
					// No: the form stays open and scrolls to 10 pixels below the agree checkbox.
					public void onClick(DialogInterface dialog, int which) {
						//They have not agreed to terms.
						scrlReg.scrollTo(0, chkAgree.getBottom()+10);
					}
				});
				
			}
		});
		chkAgree.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Keeps OK enabled exactly while the agree box is checked; before the first
				// toggle, its state comes from the layout.
				if (chkAgree.isChecked()) {
					cmdOK.setEnabled(true);
				} else {
					cmdOK.setEnabled(false);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}
	
  @Override
  public void onStart() {
    // Opens an analytics session keyed by the flurryKey string resource; onStop ends it.
    super.onStart();
    //Start a new flurry session
		FlurryAgent.onStartSession(this, this.getString(clsShared.getResourceID(this, "flurryKey", "string")));
  }
  
  @Override
  public void onStop() {
    super.onStop();
    // Stop the flurry session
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
	  * Method needed to close Register form MoreInfo Dialog 
	  @method termsDialog_Close
	  */
	 private View.OnClickListener termsDialog_Close = new View.OnClickListener() {
			
			// Vibrates only when sounds are enabled, then dismisses the current terms dialog; a
			// tap before any dialog is built does nothing.
			public void onClick(View v) {
				if (_termsDialog != null) {
					if (clsShared.Sounds) {
						clsShared.Vib.vibrate(40);
					}
					_termsDialog.dismiss();
				}
			}
		};
	
}
