/*
 * Handles a tap that adds a town item to the device contacts, after a Yes/No confirmation. On Yes
 * it takes the item from the tapped view's tag and searches the contacts data for a row whose
 * DATA1 equals the item's name. With no match it adds the contact straight away; with a match it
 * asks a second time before adding a duplicate.
 */
package com.telralor.tga.shared.classes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

class clsAddContactClick implements View.OnClickListener 
{
	public void onClick(final View v) 
	{
		if (clsShared.Sounds) {clsShared.Vib.vibrate(40);}
		// The view's context must be an Activity, because it is cast here and reused as the parent
		// for both dialogs and for addContact.
		final Activity parent = (Activity) v.getContext();

		//show a an alert dialog...
		clsShared.showYesNoMessage
		(
			parent,
			"Are You Sure?",
			"Are you sure you want to add this item to your Contacts List?",
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dlg,int id)
				{
					// The tag must hold a clsTownItem; it is stored in shared state before either
					// add path runs.
					clsShared.CurrentTownItem = (clsTownItem) v.getTag();
					boolean foundContact = false;
					ContentResolver cr = clsGeoStuff.ctx.getContentResolver();
					Uri uri = ContactsContract.Data.CONTENT_URI;
					String[] projection = new String[] { ContactsContract.Data._ID };
					// DATA1 is matched across every kind of data row, so any row whose first data
					// column equals the name counts as a match.
					final String selection = ContactsContract.Data.DATA1 + " = ?";
					String[] selectionArguments = { clsShared.CurrentTownItem.get_name() };
					Cursor cursor = cr.query(uri, projection, selection, selectionArguments, null);
					if(cursor!=null && cursor.getCount()>0) 
					{
					    foundContact = true;
					}
					if (cursor != null)
						cursor.close();
					
					if (foundContact==false)
					{
						//No contact found by that name, so add it.
						clsShared.addContact(parent);
					}
					else
					{
						//One or more contact(s) already exists, do you want to add a duplicate?	
						
						//If yes - add it.
						clsShared.showYesNoMessage
						(
							parent,
							"Contact Exists",
							"A contact with this name already exists in your Contact List. Do you want to add a new item?\n\nIf you say Yes, a new item will be added, the existing item will not be updated.",
							new DialogInterface.OnClickListener() 
							{
							    public void onClick(DialogInterface dialog, int id) 
							    {
							    	clsShared.addContact(parent);
							    }
							},
							null
						);				
					}
				}
			},
			null
		);
	}
}
