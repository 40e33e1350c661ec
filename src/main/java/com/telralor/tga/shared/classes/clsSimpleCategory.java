/*
 * Category record built either locally from a parent table layout and a name, or from a SOAP
 * object's ID, Value and ImageName fields.
 */
package com.telralor.tga.shared.classes;

import com.telralor.tga.shared.extenders.exTableLayout;

import org.ksoap2.serialization.SoapObject;

public class clsSimpleCategory 
{
	private int _id = 0;
	private String _name = "";
	private String _imageName = "";
	private exTableLayout _parent = null;

	public int get_id() { return this._id; }

	/**
	 * This path leaves the ID at 0 and the image name empty.
	 */
	public clsSimpleCategory(exTableLayout parent, String category)
	{
		this._parent = parent;
		this._name = category;
	}

	/**
	 * The parent stays null on this path, and a missing ID gives -1.
	 */
	public clsSimpleCategory(SoapObject source) 
	{
		this._id = clsSoap.GetSoapInt(source, "ID");
		this._name = clsSoap.GetSoapString(source, "Value");
		this._imageName = clsSoap.GetSoapString(source, "ImageName");
	}

	public String get_name() { return this._name; }

	public String get_imageName() { return this._imageName; }

	public exTableLayout get_parent() { return this._parent; }
}
