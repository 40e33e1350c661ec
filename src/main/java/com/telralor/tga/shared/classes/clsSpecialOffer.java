/*
 * Carries one special offer as read from a SOAP object: section and item IDs, start and end dates,
 * an image path, a background colour, three text lines each with an alignment and a colour, and
 * extra info. The constructor is the only way to build one, and it assigns every field; setters
 * then allow any field to be changed. It implements Serializable, so an instance can be written to
 * an object stream.
 */
package com.telralor.tga.shared.classes;

import java.io.Serializable;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

public class clsSpecialOffer implements Serializable 
{
	/**
	 * Fixes the serialized class version; changing it makes previously written streams fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 4109638443209035846L;
	private int _id = -1;
	private String _section = "";
	private	int _itemID = -1;
	/**
	 * Null when the field is absent or neither date format in clsSoap can parse it.
	 */
	private Date _startDate;
	private Date _endDate;
	private String _imagePath = "";
	private String _bgColour = "";
	private String _text1 = "";
	/**
	 * These initial values never survive construction: the constructor overwrites them, and
	 * GetSoapInt returns -1 when an alignment field is absent.
	 */
	private int _textAlignment1 = 3;
	private String _textColour1 = "";
	private String _text2 = "";
	private int _textAlignment2 = 1;
	private String _textColour2 = "";
	private String _text3 = "";
	private int _textAlignment3 = 5;
	private String _textColour3 = "";
	private String _xInfo = "";

	/**
	 * Each field is read by name. Absent string fields become empty and absent ints become -1,
	 * while a non-numeric ID or alignment throws NumberFormatException out of the constructor.
	 */
	public clsSpecialOffer(SoapObject source)
	{
		this._id = clsSoap.GetSoapInt(source, "ID");
		this._section = clsSoap.GetSoapString(source, "Section");
		this._itemID = clsSoap.GetSoapInt(source, "ItemID");
		this._startDate = clsSoap.GetSoapDate(source, "StartDate");
		this._endDate = clsSoap.GetSoapDate(source, "EndDate");
		this._imagePath = clsSoap.GetSoapString(source, "ImagePath");
		// Colour fields are kept as the raw text from the SOAP object, with no parsing or
		// validation here.
		this._bgColour = clsSoap.GetSoapString(source, "BGColour");
		this._text1 = clsSoap.GetSoapString(source, "Text1");
		this._textAlignment1 = clsSoap.GetSoapInt(source, "Text1Alignment");
		this._textColour1 = clsSoap.GetSoapString(source, "Text1Colour");
		this._text2 = clsSoap.GetSoapString(source, "Text2");
		this._textAlignment2 = clsSoap.GetSoapInt(source, "Text2Alignment");
		this._textColour2 = clsSoap.GetSoapString(source, "Text2Colour");
		this._text3 = clsSoap.GetSoapString(source, "Text3");
		this._textAlignment3 = clsSoap.GetSoapInt(source, "Text3Alignment");
		this._textColour3 = clsSoap.GetSoapString(source, "Text3Colour");
		this._xInfo = clsSoap.GetSoapString(source, "XInfo");
	}
	
	public void set_id(int value) { this._id = value; }
	public int get_id() { return this._id ;}
	
	public void set_section(String value) { this._section = value ;}
	public String get_section() { return this._section ;}
	
	public void set_itemID(int value) { this._itemID = value ;}
	public int get_itemID() { return this._itemID ;}
	
	public void set_startDate(Date value) { this._startDate = value ;}
	public Date get_startDate() { return this._startDate ;}
	
	public void set_endDate(Date value) { this._endDate = value ;}
	public Date get_endDate() { return this._endDate ;}
	
	public void set_imagePath(String value) { this._imagePath = value ;}
	public String get_imagePath() { return this._imagePath ;}
	
	public void set_bgColour(String value) { this._bgColour = value ;}
	public String get_bgColour() { return this._bgColour ;}
	
	public void set_text1(String value) { this._text1 = value ;}
	public String get_text1() { return this._text1 ;}
	
	public void set_textAlignment1(int value) { this._textAlignment1 = value ;}
	public int get_textAlignment1() { return this._textAlignment1 ;}
	
	public void set_textColour1(String value) { this._textColour1 = value ;}
	public String get_textColour1() { return this._textColour1 ;}
	
	public void set_text2(String value) { this._text2 = value ;}
	public String get_text2() { return this._text2 ;}

	public void set_textAlignment2(int value) { this._textAlignment2 = value ;}
	public int get_textAlignment2() { return this._textAlignment2 ;}
	
	public void set_textColour2(String value) { this._textColour2 = value ;}
	public String get_textColour2() { return this._textColour2 ;}
	
	public void set_text3(String value) { this._text3 = value ;}
	public String get_text3() { return this._text3 ;}
	
	public void set_textAlignment3(int value) { this._textAlignment3 = value ;}
	public int get_textAlignment3() { return this._textAlignment3 ;}
	
	public void set_textColour3(String value) { this._textColour3 = value ;}
	public String get_textColour3() { return this._textColour3 ;}

	public void set_xInfo(String value) { this._xInfo = value ;}
	public String get_xInfo() { return this._xInfo ;}
}
