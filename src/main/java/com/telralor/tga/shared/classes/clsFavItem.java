package com.telralor.tga.shared.classes;

/**
 * Identifies a favorite by its item, section, category and app ids, stored as '#'-joined text.
 */
public class clsFavItem {
	
	/************************************************************************************
	*  Favorite Items
	*  
	*  so we know what we are dealing with, we need the ids
	***********************************************************************************/		
	private int _itemID=-1,_appID=-1,_sectionID=-1,_categoryID=-1;
	
	/***********************************************************************************
	*  This is the constructor
	**********************************************************************************/
	public clsFavItem(int itemID,int sectionID, int categoryID,int appID) {
		// Parameter order is item, section, category, app, which differs from the field
		// declaration order.
		_itemID=itemID;
		_sectionID=sectionID;
		_categoryID=categoryID;
		_appID=appID;
	}
	
	/***********************************************************************************
	*  This is the constructor
	**********************************************************************************/
	public clsFavItem(String itemData) {
		// At least three numeric fields are required. Fewer throw ArrayIndexOutOfBoundsException,
		// and non-numeric text throws NumberFormatException.
		String[] intData=itemData.split("#");
		
		_itemID=Integer.parseInt(intData[0]);
		_sectionID=Integer.parseInt(intData[1]);
		_categoryID=Integer.parseInt(intData[2]);
		
		
		// Three-field strings carry no app id and take the current clsShared.AppID.
		if(intData.length>3){
			_appID=Integer.parseInt(intData[3]);
		}
		else{
			_appID=clsShared.AppID;
		}
	}
	
	/*************************************************************************************
	 * This is how we get the _itemID
	 ***********************************************************************************/
	public int get_itemID(){
		return _itemID;
	}
	
	/*************************************************************************************
	 * This is how we get the _appID
	 ***********************************************************************************/
	public int get_appID(){
		return _appID;
	}
	
	/*************************************************************************************
	 * This is how we get the _sectionID
	 ***********************************************************************************/
	public int get_sectionID(){
		return _sectionID;
	}
	
	/*************************************************************************************
	 * This is how we get the _categoryID
	 ***********************************************************************************/
	public int get_categoryID(){
		return _categoryID;
	}
	
	/*****************************************************************************
	 *This method is an override of the toString to return the object as a string
	 *****************************************************************************/
	@Override
	public String toString() {
		// All four fields are written in the order the string constructor reads them, for example
		// 12#3#4#7, so the app id survives a round trip.
		return _itemID + "#" + _sectionID + "#" + _categoryID +"#"+_appID;
	}
}
