/*
 * Holds one gallery entry: a file name, a description and an already loaded Bitmap, set together
 * by the constructor and each replaceable through its setter with no checks.
 */
package com.telralor.tga.shared.classes;

import android.graphics.Bitmap;

public class galleryItem    {

	private String _fileName = "";
	private String _description = "";
	private Bitmap _image = null;
	
	
	public galleryItem(String fName, String desc, Bitmap img)    {
		//Store stuff
		_fileName = fName;
		_description = desc;
		// Stored as passed, with no null check.
		_image = img;
	}
	
	
	//FileName
	public void set_fileName(String value)	{
		_fileName = value;
	}
	
	public String get_fileName()	{
		return _fileName;
	}
	
		
	//Description
	public void set_description(String value)	{
		_description = value;
	}
	
	public String get_description()	{
		return _description;
	}
	
	
	//Image
	public void set_image(Bitmap value)	{
		_image = value;
	}
		
	public Bitmap get_image()	{
		return _image;
	}
	
}
