/*
 * Builds one section-and-category record from a SOAP object by reading six named fields through
 * clsSoap. The values are fixed at construction and exposed only through getters.
 */
package com.telralor.tga.shared.classes;

import org.ksoap2.serialization.SoapObject;

public class clsSCat 
{
	private String _sectionAbbreviation = "";
	private String _sectionName = "";
	private int _sectionID;
	private int _categoryID;
	private String _categoryName = "";
	private String _categoryImage = "";

	public clsSCat(SoapObject source)
	{
		// IDs missing from the SOAP object come back as -1 from GetSoapInt.
		this._sectionID = clsSoap.GetSoapInt(source,"SectionID");
		this._sectionName = getSafeString(clsSoap.GetSoapString(source, "SectionName"));
		this._sectionAbbreviation = getSafeString(clsSoap.GetSoapString(source, "SectionAbbreviation"));
		this._categoryID = clsSoap.GetSoapInt(source, "CategoryID");
		this._categoryName = getSafeString(clsSoap.GetSoapString(source, "CategoryName"));
		this._categoryImage = getSafeString(clsSoap.GetSoapString(source, "CategoryImage"));
	}

	public String get_sectionAbbreviation() { return this._sectionAbbreviation; }

	public String get_sectionName() { return this._sectionName; }

	public int get_sectionID() { return this._sectionID; }

	public int get_categoryID() { return this._categoryID; }

	public String get_categoryName() { return this._categoryName; }

	public String get_categoryImage() { return this._categoryImage; }

	/**
	 * Turns null into an empty string, so every string getter returns a non-null value.
	 */
	private String getSafeString(String source)
	{
		if (source == null) return ""; else return source;
	}
}
