/*
 * Holds one voucher read from a SOAP response, mapping each named property into a field through
 * the clsSoap helpers in the constructor. The lowercased availability text is kept as is and also
 * folded into a weekday bit mask. isAvailable answers from the text by matching today's English
 * day name. Being Serializable, instances can be passed or stored whole.
 */
package com.telralor.tga.shared.classes;


import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

public class clsVoucher implements Serializable {

	/**
	 * Fixed serial version, so serialized vouchers read back as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 7466653628142519135L;

	//Class level stuff
	private int _id = -1;
	/**
	 * The -1 and empty defaults are always replaced, since the only constructor assigns every
	 * field from the SOAP object.
	 */
	private int _itemID = -1;
	private String _itemGUID = "";
	private String _itemName = "";
	private int _sectionID = -1;
	private String _sectionName = "";
	private String _title = "";
	private String _imagePath = "";
	private String _details = "";
	private String _terms = "";
	/**
	 * Lowercased in the constructor so the day-name checks in sortOutAvailability and isAvailable
	 * can match on lowercase names.
	 */
	private String _availabilityString = "";
	/**
	 * Weekday bit mask, Monday 0x1 up to Sunday 0x40; the setters change it and the text
	 * independently, and only the constructor derives one from the other.
	 */
	private int _availability = -1;
	private String _code = "";
	private boolean _isInfoType = false;
	private String _xInfo = "";
	/**
	 * Start and end dates are stored but not consulted by isAvailable, which looks only at the
	 * weekday.
	 */
	private Date _startDate;
	private Date _endDate;
	
	
	//Standard constructor
	//Maps from Soap Response to class
	public clsVoucher(SoapObject source)	{
		//ID
		_id = clsSoap.GetSoapInt(source, "ID");
		
		//ItemID
		_itemID = clsSoap.GetSoapInt(source, "ItemID");
		
		//ItemGUID
		_itemGUID = clsSoap.GetSoapString(source, "ItemGUID");
		
		//ItemName
		_itemName = clsSoap.GetSoapString(source, "ItemName");
		
		//SectionID
		_sectionID = clsSoap.GetSoapInt(source, "SectionID");
		
		//SectionName
		_sectionName = clsSoap.GetSoapString(source, "SectionName");
		
		//Title
		_title = clsSoap.GetSoapString(source, "Title");
		
		//ImagePath
		_imagePath = clsSoap.GetSoapString(source, "ImagePath");
		
		//Details
		_details = clsSoap.GetSoapString(source, "Details");
		
		//Start Date
		_startDate = clsSoap.GetSoapDate(source, "StartDate");
		
		//End Date
		_endDate = clsSoap.GetSoapDate(source, "EndDate");
		
		//Terms
		_terms = clsSoap.GetSoapString(source, "Terms");
		
		//Code
		_code = clsSoap.GetSoapString(source, "Code");
		
		//isInfoType
		_isInfoType = clsSoap.GetSoapBool(source, "IsInfoType");
		
		//XInfo
		_xInfo = clsSoap.GetSoapString(source, "XInfo");
		
		//Availability
		_availabilityString = clsSoap.GetSoapString(source, "Availability").toLowerCase();
		
		//handle the availability
		_availability = sortOutAvailability(_availabilityString);
		
	}
	
	
	//ID
	public void set_id(int value) {
		_id = value;
	}
	
	public int get_id() {
		return _id;
	}
	
	
	//ItemID
	public void set_itemID(int value) {
		_itemID = value;
	}
	
	public int get_itemID() {
		return _itemID;
	}
	
	
	//ItemGUID
	public void set_itemGUID(String value) {
		_itemGUID = value;
	}
	
	public String get_itemGUID() {
		return _itemGUID;
	}
	
	
	//ItemName
	public void set_itemName(String value) {
		_itemName = value;
	}
	
	public String get_itemName() {
		return _itemName;
	}
	
	
	//SectionID
	public void set_sectionID(int value) {
		_sectionID = value;
	}
	
	public int get_sectionID() {
		return _sectionID;
	}
	
	
	//SectionName
	public void set_sectionName(String value) {
		_sectionName = value;
	}
	
	public String get_sectionName() {
		return _sectionName;
	}
	
	
	//Title
	public void set_title(String value) {
		_title = value;
	}
	
	public String get_title() {
		return _title;
	}
	
	
	//ImagePath
	public void set_imagePath(String value) {
		_imagePath = value;
	}
	
	public String get_imagePath() {
		return _imagePath;
	}
	
	
	//Details
	public void set_details(String value) {
		_details = value;
	}
	
	public String get_details() {
		return _details;
	}
	
	
	//Start Date
	public void set_startDate(Date value) {
		_startDate = value;
	}
	
	public Date get_startDate() {
		return _startDate;
	}
	
	
	//End Date
	public void set_endDate(Date value) {
		_endDate = value;
	}
	
	public Date get_endDate() {
		return _endDate;
	}
	
	
	//Terms
	public void set_terms(String value) {
		_terms = value;
	}
	
	public String get_terms() {
		return _terms;
	}
	
	
	//AvailabilityString
	public void set_availabilityString(String value) {
		_availabilityString = value;
	}
	
	public String get_availabilityString() {
		return _availabilityString;
	}
	
	//Availability
	public void set_availability(int value) {
		_availability = value;
	}
	
	public int get_availability() {
		return _availability;
	}
	
	
	//Code
	public void set_code(String value) {
		_code = value;
	}
	
	public String get_code() {
		return _code;
	}
	
	
	//isInfoType
	public void set_isInfoType(boolean value) {
		_isInfoType = value;
	}
	
	public boolean get_isInfoType() {
		return _isInfoType;
	}
	
	
	//XInfo
	public void set_xInfo(String value) {
		_xInfo = value;
	}
	
	public String get_xInfo() {
		return _xInfo;
	}
	
	
	//Handy function to sort out availability
	private int sortOutAvailability(String source)    {
		// Starts at zero, so text naming no weekday yields a mask of 0.
		int retVal = 0;
		//Set appropriate bit in our availability byte
		if (source.contains("monday"))    {
			// Matching is by substring, so the day names may appear in any order or with any
			// separators; for example "monday, friday" sets 0x1 and 0x10, giving 0x11 (17).
			retVal = retVal | 0x1;
		}
		if (source.contains("tuesday"))    {
			retVal = retVal | 0x2;
		}
		if (source.contains("wednesday"))    {
			retVal = retVal | 0x4;
		}
		if (source.contains("thursday"))    {
			retVal = retVal | 0x8;
		}
		if (source.contains("friday"))    {
			retVal = retVal | 0x10;
		}
		if (source.contains("saturday"))    {
			retVal = retVal | 0x20;
		}
		if (source.contains("sunday"))    {
			retVal = retVal | 0x40;
		}
		
		// All seven days set gives 0x7F (127).
		return retVal;
	}
	
	
	/**
	 * Returns true only when today's day name appears in the availability text; empty text always
	 * gives false.
	 */
	public boolean isAvailable()    {
		boolean retVal = false;
		
		//lowercase today, in English as the availability text is
		String nowDay = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
		// Lowercased to match the constructor's lowercased text; the English locale keeps names
		// like "monday" whatever the device language.
		nowDay = nowDay.toLowerCase();
		//check our current available string
		if (this._availabilityString.contains(nowDay))    {
			retVal = true;
		}
		return retVal;
	}
	
}
