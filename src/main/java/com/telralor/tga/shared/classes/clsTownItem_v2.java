package com.telralor.tga.shared.classes;

import android.graphics.PointF;
import android.graphics.RectF;

import com.telralor.tga.shared.extenders.exTableLayout;

import java.util.ArrayList;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;

/**
 * Class for each individual item - each place / business done here
 * 
 * @category classes
 */
public class clsTownItem_v2 {

	/**
	 * The SOAP constructor never sets the type, so every item keeps the default shopping.
	 */
	public enum enumBusinessType {
		about, shopping, services, food, transport, travel, hair
	}

	private int _id = -1;
	private int _appID = -1;
	private String _guid = "";

	private enumBusinessType _type = enumBusinessType.shopping;
	private boolean _isInfo = false;
	private int _orderIndex = 1;

	private ArrayList<clsSCat> _sCats = new ArrayList<clsSCat>();

	private String _name = "";
	private String _imageName = "";
	private String _smallInfo = "";
	private String _infoString = "";
	private String _tags = "";

	private String _address1 = "";
	private String _address2 = "";
	private String _address3 = "";
	private String _town = "";
	private String _county = "";
	private String _country = "";
	private String _postCode = "";

	private String _phone = "";
	private String _mobile = "";
	private String _email = "";
	private String _web = "";
	private String _facebook = "";
	private String _twitter = "";

	private double _latitude = -1;
	private double _longitude = -1;
	private exTableLayout _tableParent = null;
	private PointF _mapPoint;
	private RectF _touchZone;

	private boolean _isActive = true;

	private Date _lastUpdated;

	private RectF _mapRect;

	/**
	 * Constructor from a SOAP object
	 * 
	 * @param source
	 * - @SoapObject for this object
	 */
	public clsTownItem_v2(SoapObject source) {

		// Unlike a single section and category, this form keeps every section/category combination
		// in _sCats. The SectionCategoryCombos element must be present.
		_id = clsSoap.GetSoapInt(source, "ID");
		_appID = clsSoap.GetSoapInt(source, "AppID");
		_guid = getSafeString(clsSoap.GetSoapString(source, "GUID"));
		String value = clsSoap.GetSoapString(source, "IsInfo");
		// Only "true" in any letter case sets the flag; every other value clears it.
		if (value.toLowerCase().equals("true"))
			_isInfo = true;
		else
			_isInfo = false;
		_orderIndex = clsSoap.GetSoapInt(source, "OrderIndex");

		// loop through the section / category combos of this item
		SoapObject sCats = clsSoap.GetSoapObject(source,
				"SectionCategoryCombos");

		// Each property must be a SoapObject, or the cast throws ClassCastException. An empty
		// combos element leaves the list empty. Source order is kept.
		for (int pCount = 0; pCount < sCats.getPropertyCount(); pCount++) {

			SoapObject sItem = (SoapObject) sCats.getProperty(pCount);
			clsSCat sCat = new clsSCat(sItem);
			_sCats.add(sCat);
		}

		_name = getSafeString(clsSoap.GetSoapString(source, "Name"));
		// Not passed through getSafeString, so this holds whatever GetSoapString returns.
		_imageName = clsSoap.GetSoapString(source, "ImageName");

		_address1 = getSafeString(clsSoap.GetSoapString(source, "Address1"));
		_address2 = getSafeString(clsSoap.GetSoapString(source, "Address2"));
		_address3 = getSafeString(clsSoap.GetSoapString(source, "Address3"));
		_town = getSafeString(clsSoap.GetSoapString(source, "Town"));
		_county = getSafeString(clsSoap.GetSoapString(source, "County"));
		_country = getSafeString(clsSoap.GetSoapString(source, "Country"));
		_postCode = getSafeString(clsSoap.GetSoapString(source, "PostCode"));

		_phone = getSafeString(clsSoap.GetSoapString(source, "Phone"));
		_mobile = getSafeString(clsSoap.GetSoapString(source, "Mobile"));
		_email = getSafeString(clsSoap.GetSoapString(source, "Email"));
		_web = getSafeString(clsSoap.GetSoapString(source, "Web"));
		_facebook = getSafeString(clsSoap.GetSoapString(source, "Facebook"));
		_twitter = getSafeString(clsSoap.GetSoapString(source, "Twitter"));

		_latitude = clsSoap.GetSoapDouble(source, "Latitude");
		_longitude = clsSoap.GetSoapDouble(source, "Longitude");
		// No try block here, so a failure reading SmallInfo aborts construction. Like InfoString
		// below, the value is stored without null-to-empty mapping.
		_smallInfo = clsSoap.GetSoapString(source, "SmallInfo");

		_infoString = clsSoap.GetSoapString(source, "InfoString");
		_tags = getSafeString(clsSoap.GetSoapString(source, "Tags"));
		_lastUpdated = clsSoap.GetSoapDate(source, "LastUpdated");

		// Only "true" in any letter case marks the item active.
		if (clsSoap.GetSoapString(source, "Active").toLowerCase().equals("true"))
			_isActive = true;
		else
			_isActive = false;
	}

	/** public @int - database record ID */
	public int get_ID() {
		return _id;
	}

	public void set_ID(int _id) {
		this._id = _id;
	}

	/** public @int - database App ID record ID */
	public int get_appID() {
		return _appID;
	}

	public void set_appID(int _appID) {
		this._appID = _appID;
	}

	/** public @String - global unique ID */
	public String get_guid() {
		return _guid;
	}

	/** public @enum - category type for icon selection etc */
	public enumBusinessType get_type() {
		return _type;
	}

	/** public @boolean - is this for info only */
	public boolean get_isInfo() {
		return _isInfo;
	}

	public int get_orderIndex() {
		return _orderIndex;
	}

	/**
	 * Returns the live list, so changes made by the caller change this item.
	 */
	public ArrayList<clsSCat> get_sCats() {
		return _sCats;
	}

	/** public @String - Name of business */
	public String get_name() {
		return _name;
	}

	/** public @String - Image name of business */
	public String get_imageName() {
		return _imageName;
	}

	/** public @String - Small info about business */
	public String get_smallInfo() {
		return _smallInfo;
	}

	/** public @String - Extended info about business */
	public String get_infoString() {
		return _infoString;
	}

	/** public @String - Tags for business */
	public String get_tags() {
		return _tags;
	}

	/** public @String - Address1 of business */
	public String get_address1() {
		return _address1;
	}

	/** public @String - Address2 of business */
	public String get_address2() {
		return _address2;
	}

	/** public @String - Address3 of business */
	public String get_address3() {
		return _address3;
	}

	/** public @String - Town business lives in */
	public String get_town() {
		return _town;
	}

	/** public @String - County business lives in */
	public String get_county() {
		return _county;
	}

	/** public @String - Country business lives in */
	public String get_country() {
		return _country;
	}

	/** public @String - Postcode business lives in */
	public String get_postCode() {
		return _postCode;
	}

	/** public @String - Phone No. */
	public String get_phone() {
		return _phone;
	}

	/** public @String - Mobile No. */
	public String get_mobile() {
		return _mobile;
	}

	/** public @String - email addy */
	public String get_email() {
		return _email;
	}

	/** public @String - web page addy */
	public String get_web() {
		return _web;
	}

	/** public @String - facebook addy */
	public String get_facebook() {
		return _facebook;
	}

	/** public @String - twitter addy */
	public String get_twitter() {
		return _twitter;
	}

	/**
	 * public @double - latitude / longitude, -1 when unknown
	 */
	public double get_latitude() {
		return _latitude;
	}

	public void set_latitude(double _latitude) {
		this._latitude = _latitude;
	}

	public double get_longitude() {
		return _longitude;
	}

	public void set_longitude(double _longitude) {
		this._longitude = _longitude;
	}

	/** public table parent to make it clickable */
	public exTableLayout get_tableParent() {
		return _tableParent;
	}

	public void set_tableParent(exTableLayout _tableParent) {
		this._tableParent = _tableParent;
	}

	/** public pointf for mapping */
	public PointF get_mapPoint() {
		return _mapPoint;
	}

	public void set_mapPoint(PointF _mapPoint) {
		this._mapPoint = _mapPoint;
		// The hit rectangle is a 24 x 24 square centred on the point. For example, (100, 50) gives
		// 88, 38, 112, 62. A null point throws. The rectangle is null until this is called.
		this._mapRect = new RectF(_mapPoint.x - 12, _mapPoint.y - 12,
				_mapPoint.x + 12, _mapPoint.y + 12);
	}

	public RectF get_mapRect() {
		return _mapRect;
	}

	/** touch zone rectangle */
	public RectF get_touchZone() {
		return _touchZone;
	}

	public void set_touchZone(RectF _touchZone) {
		this._touchZone = _touchZone;
	}

	/** Date of when this item was last updated */
	public Date get_lastUpdated() {
		return _lastUpdated;
	}

	/** isActive flag for if it is visible (or vice versa) in the system */
	public boolean get_isActive() {
		return _isActive;
	}

	/**
	 * Maps null to "" for fields read through it.
	 */
	private String getSafeString(String source) {

		return source == null ? "" : source;
	}
}
