/*
 * Keeps a local SQLite copy of the town-guide database and serves items from it. On open, it
 * copies the bundled asset file to external storage unless the copy already on disk has a version
 * at least as high as the app's dbVersion string resource, and then opens that copy read-write.
 * getAllItems loads every item, section and category row into allItems and splits them into
 * per-type lists, and getAllAZItems then folds allItems into one entry per item ID. The insert,
 * update and delete methods apply incoming changes by building SQL strings, and they set
 * clsShared.updateFailed when SQLite throws. openDatabase must run before any query method,
 * because they all use the handle it sets.
 */
package com.telralor.tga.shared.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class clsDBase extends SQLiteOpenHelper {
	
	/**
	 * Holds one entry per link row, so an item filed under two categories appears twice. It is
	 * also the source that getAllAZItems reads.
	 */
	public ArrayList<clsTownItem> allItems = new ArrayList<clsTownItem>();
	/**
	 * Rebuilt by getAllAZItems with one entry per item ID, where the item's further link rows hang
	 * on it as sub-items.
	 */
	public ArrayList<clsTownItem> allAZItems = new ArrayList<clsTownItem>();
	
	/**
	 * Per-type views filled by getAllItems, which holds the same objects as allItems rather than
	 * separate ones.
	 */
	public ArrayList<clsTownItem> allAbouts = new ArrayList<clsTownItem>();
	public ArrayList<clsTownItem> allShops = new ArrayList<clsTownItem>();
	public ArrayList<clsTownItem> allServices = new ArrayList<clsTownItem>();
	public ArrayList<clsTownItem> allFoods = new ArrayList<clsTownItem>();
	public ArrayList<clsTownItem> allTransports = new ArrayList<clsTownItem>();
	public ArrayList<clsTownItem> allBeauties = new ArrayList<clsTownItem>();

	/**
	 * The same name is used for the asset, for the copy on disk and for the helper superclass.
	 */
	private static String DB_NAME = "TownGuideApps.sqlite";
	/**
	 * Null until openDatabase succeeds, and every query method uses it.
	 */
	private SQLiteDatabase tgaDBase;
	private final Context _context;
	
	/**
	 * Always ends in a slash once the constructor finishes, so DB_NAME can be appended directly.
	 */
	private String DB_PATH = "";
	
	/**
	 * Resolves the storage directory and publishes it through clsShared.dataPath. No database is
	 * opened or copied here.
	 */
	public clsDBase(Context context) {
		super(context, DB_NAME, null, 1);
		
		_context = context;
		
		try {
			// If getExternalFilesDir returns null, the resulting exception falls through to the
			// public external storage root instead.
			DB_PATH = context.getExternalFilesDir(null).getPath();
		} catch (Exception e) {
			DB_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		if (!DB_PATH.endsWith("/")) DB_PATH += "/";
		
		clsShared.dataPath = DB_PATH;
	}	
	
	/**
	 * Left empty because the schema arrives ready-made in the asset file that copyDatabase writes.
	 */
	public void onCreate(SQLiteDatabase db) {
		// does nothing
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// does nothing
	}

	/**
	 * Closes the directly opened handle as well as anything the helper superclass opened itself.
	 */
	public synchronized void close() {
		if (tgaDBase != null)
			tgaDBase.close();
		
		super.close();
	}
	
	/**
	 * Both failures are rethrown as Error, so a caller catching SQLException will not see them.
	 */
	public void openDatabase(Handler progHandler) throws SQLException {
		try {
			// The copy must finish first, because copyDatabase may delete and rewrite the file
			// this opens.
			copyDatabase(progHandler);

			try {
				tgaDBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
						SQLiteDatabase.OPEN_READWRITE);
			} catch (Exception e) {
				throw new Error("Error opening database");
			}

		} catch (IOException e) {
			throw new Error("Error copying database");
		}
	}
	
	/**
	 * The lists are cleared first so repeated calls don't duplicate entries. If the query throws,
	 * the exception is printed and the lists keep only the rows read before the failure.
	 */
	public void getAllItems() {
		allItems.clear();
		
		allAbouts.clear();
		allShops.clear();
		allServices.clear();
		allFoods.clear();
		allTransports.clear();
		allBeauties.clear();
	
		try {
			String sql = "SELECT ";
			sql += "section.abbreviation AS sectionAbbr, ";
			sql += "section._id AS sectionID, ";
			sql += "cat.value AS catName, ";
			sql += "cat.imageName AS catImage, ";
			sql += "cat._id AS catID, ";
			sql += "items._id AS itemID, ";
			sql += "items.* ";
			sql += "FROM ";
			sql += "items_NEW AS items ";
			sql += "JOIN lnk_ISC AS lnk ON items._id=lnk._itemID ";
			sql += "JOIN sections AS section ON lnk._sectionID = section._id ";
			sql += "JOIN categories AS cat ON lnk._categoryID = cat._id ";
			sql += "ORDER BY ";
			// This order survives only in the per-type lists, because sortAll later re-sorts
			// allItems by name alone.
			sql += "LOWER(sectionAbbr), LOWER(catName), items.orderIndex, LOWER(items.name);";
			
			Cursor cursor = tgaDBase.rawQuery(sql, null);
			
			// On an empty result, moveToFirst leaves the cursor after the last row, so the
			// isAfterLast check skips the loop.
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				do {
					clsTownItem tgi = new clsTownItem(cursor);
					allItems.add(tgi);
	            } while (cursor.moveToNext());
			}
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		//now carefully add all the items to separate arrays
		for (clsTownItem tgi:allItems) {
			// transport and travel both go to allTransports. Any type without a case stays only in
			// allItems.
			switch (tgi.get_type()) {
			case about:
				allAbouts.add(tgi);
				break;
			case shopping:
				allShops.add(tgi);
				break;
			case services:
				allServices.add(tgi);
				break;
			case food:
				allFoods.add(tgi);
				break;
			case transport:
			case travel:
				allTransports.add(tgi);
				break;
			case hair:
				allBeauties.add(tgi);
				break;
			}
		}
		
		// The sort runs after the split, so the per-type lists keep the SQL order while allItems
		// ends up ordered by name.
		sortAll(allItems);
	}
	
	/**
	 * Needs getAllItems first. A townID of zero or less keeps every town. For example, item 7
	 * under two categories gives two rows: the first is stored with its sub-items cleared, and the
	 * second is added as its sub-item, so allAZItems holds one entry for item 7. The stored
	 * objects are the same ones held in allItems.
	 */
	public void getAllAZItems(int townID) {
		Map<Integer, clsTownItem> items = new HashMap<Integer, clsTownItem>();
		
		for (clsTownItem bidness : allItems) {
			boolean go = true;
			
			if (townID > 0)
				if (bidness.get_appID() != townID)
					go = false;
			
			if (go) {
				int id = bidness.get_ID();
				clsTownItem tgi = items.get(id);
				if (tgi != null) {
					tgi.addSubItem(bidness);
				} else {
					// Clearing drops sub-items left by an earlier call, since the same objects are
					// reused on each call.
					bidness.removeAllSubItems();
					items.put(bidness.get_ID(), bidness);
				}
			}
		}
		
		allAZItems.clear();
		// HashMap order is arbitrary, so the sort below sets the final order.
		for (clsTownItem tgi : items.values())
			allAZItems.add(tgi);
		
		sortAll(allAZItems);
	}

	/**
	 * When the version table is empty or the query throws, the current time formatted as
	 * dd/MM/yyyy kk:mm is returned instead.
	 */
	public String getDateCreated() {
		String retVal;
		
		try {
			String sql = "SELECT ";
			sql += "dateCreated ";
			sql += "FROM ";
			sql += "version ";
			sql += "LIMIT 1";
			
			Cursor cursor = tgaDBase.rawQuery(sql, null);
			
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				retVal = cursor.getString(cursor.getColumnIndex("dateCreated"));
			} else {
				retVal = (String) DateFormat.format("dd/MM/yyyy kk:mm", new Date());
			}
			
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
			
			retVal = (String) DateFormat.format("dd/MM/yyyy kk:mm", new Date());
		}
		
		return retVal;
	}

	/**
	 * Returns null when no row matches or the query throws. Because of LIMIT 1, only one section
	 * and category pairing of the item comes back.
	 */
	public clsTownItem getTGItem(String guid) {
		clsTownItem retVal = null;
		
		try {
			String sql = "SELECT ";
			sql += "section.abbreviation AS sectionAbbr, ";
			sql += "section._id AS sectionID, ";
			sql += "cat.value AS catName, ";
			sql += "cat.imageName AS catImage, ";
			sql += "cat._id AS catID, ";
			sql += "items._id AS itemID, ";
			sql += "items.* ";
			sql += "FROM ";
			sql += "items_NEW AS items ";
			sql += "JOIN lnk_ISC AS lnk ON items._id=lnk._itemID ";
			sql += "JOIN sections AS section ON lnk._sectionID = section._id ";
			sql += "JOIN categories AS cat ON lnk._categoryID = cat._id ";
			sql += "WHERE _guid='" + getDBString(guid)  + "' LIMIT 1";
			
			Cursor cursor = tgaDBase.rawQuery(sql, null);
			
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast())
				retVal = new clsTownItem(cursor);
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return retVal;
	}

	/**
	 * Inserts the item row with the ID supplied by source, then adds one lnk_ISC row per section
	 * and category pair. Each statement runs on its own, so a failure partway keeps the rows
	 * already written. Any SQLException sets clsShared.updateFailed.
	 */
	public void addNewItem(clsTownItem_v2 source) {
		try {
			String sql = "INSERT INTO items_NEW ";
			sql += "(";
			sql += "_id, _appID, _guid, isInfo, orderIndex, name, imageName, address1, ";
			sql += "address2, address3, town, county, country, postCode, phone, mobile, email, ";
			sql += "web, facebook, twitter, latitude, longitude, smallInfo, infoString, tags";
			sql += ") ";
			sql += "VALUES";
			sql += "(";
					
			sql += source.get_ID() + ", ";
			sql += source.get_appID() + ", '";
			sql += getDBString(source.get_guid()) + "', ";
			// Booleans are stored as 1 or 0.
			sql += (source.get_isInfo() ? "1, " : "0, ");
			sql += source.get_orderIndex() + ", '";
			sql += getDBString(source.get_name()) + "', ";
			sql += "'" + getDBString(source.get_imageName()) + "', '";
			sql += getDBString(source.get_address1()) + "', ";
			sql += "'" + getDBString(source.get_address2()) + "', '";
			sql += getDBString(source.get_address3()) + "', ";
			sql += "'" + getDBString(source.get_town()) + "', '";
			sql += getDBString(source.get_county()) + "', ";
			sql += "'" + getDBString(source.get_country()) + "', '";
			sql += getDBString(source.get_postCode()) + "', ";
			sql += "'" + getDBString(source.get_phone()) + "', '";
			sql += getDBString(source.get_mobile()) + "', '";
			sql += getDBString(source.get_email()) + "', ";
			sql += "'" + getDBString(source.get_web()) + "', '";
			sql += getDBString(source.get_facebook()) + "', '";
			sql += getDBString(source.get_twitter()) + "', ";
			// Numbers are concatenated unquoted, in Java's default string form.
			sql += source.get_latitude() + ", ";
			sql += source.get_longitude() + ", '";
			sql += getDBString(source.get_smallInfo()) + "', '";
			sql += getDBString(source.get_infoString()) + "', ";
			sql += "'" + getDBString(source.get_tags()) + "'";
			
			sql += ")";
			
			tgaDBase.execSQL(sql);
			
			//now add the category link(s)
			for (clsSCat sCat : source.get_sCats()) {
				String sqlLink = "INSERT INTO lnk_ISC ";
				sqlLink += "(";
				sqlLink += "_itemID, ";
				sqlLink += "_sectionID, ";
				sqlLink += "_categoryID";
				sqlLink += ") ";
				sqlLink += "VALUES";
				sqlLink += "(";
				
				sqlLink += source.get_ID() + ", ";
				sqlLink += sCat.get_sectionID() + ",";
				sqlLink += sCat.get_categoryID();
				
				sqlLink += ")";
			
				tgaDBase.execSQL(sqlLink);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			
			clsShared.updateFailed = true;
		}
	}
	
	/**
	 * Looks up the row ID by guid first, because link rows are keyed by item ID rather than guid.
	 * A guid that isn't found changes nothing and does not set updateFailed.
	 */
	public void removeItem(clsTownItem_v2 source) {
		try {
			String sql = "SELECT ";
			sql += "_id ";
			sql += "FROM ";
			sql += "items_NEW ";
			sql += "WHERE _guid='" + getDBString(source.get_guid()) + "'";
			
			Cursor cursor = tgaDBase.rawQuery(sql, null);
			
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				
				sql = "DELETE FROM items_NEW WHERE _guid='" + getDBString(source.get_guid()) + "'";
				tgaDBase.execSQL(sql);

				// Uses the ID read above, which is still known even after its item row has been
				// deleted.
				sql = "DELETE FROM lnk_ISC WHERE _itemID=" + id;
				tgaDBase.execSQL(sql);
			}
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
			
			clsShared.updateFailed = true;
		}
	}
	
	/**
	 * Rewrites every column except _id, _appID and _guid, then replaces all link rows: it deletes
	 * the old ones and inserts one per pair in source. A guid that isn't found changes nothing and
	 * sets no flag.
	 */
	public void updateItem(clsTownItem_v2 source) {
		try {
			String sql = "SELECT ";
			sql += "_id ";
			sql += "FROM ";
			sql += "items_NEW ";
			sql += "WHERE _guid='" + getDBString(source.get_guid()) + "'";
			
			Cursor cursor = tgaDBase.rawQuery(sql, null);
			
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));

				sql = "UPDATE items_NEW SET ";
				sql += "isInfo=" + (source.get_isInfo() ? "1, " : "0, ");
				sql += "orderIndex=" + source.get_orderIndex() + ", ";
				sql += "name='" + getDBString(source.get_name()) + "', ";
				sql += "imageName='" + getDBString(source.get_imageName()) + "', ";
				sql += "address1='" + getDBString(source.get_address1()) + "', ";
				sql += "address2='" + getDBString(source.get_address2()) + "', ";
				sql += "address3='" + getDBString(source.get_address3()) + "', ";
				sql += "town='" + getDBString(source.get_town()) + "', ";
				sql += "county='" + getDBString(source.get_county()) + "', ";
				sql += "country='" + getDBString(source.get_country()) + "', ";
				sql += "postCode='" + getDBString(source.get_postCode()) + "', ";
				sql += "phone='" + getDBString(source.get_phone()) + "', ";
				sql += "mobile='" + getDBString(source.get_mobile()) + "', ";
				sql += "email='" + getDBString(source.get_email()) + "', ";
				sql += "web='" + getDBString(source.get_web()) + "', ";
				sql += "facebook='" + getDBString(source.get_facebook()) + "', ";
				sql += "twitter='" + getDBString(source.get_twitter()) + "', ";
				sql += "latitude=" + source.get_latitude() + ", ";
				sql += "longitude=" + source.get_longitude() + ", ";
				sql += "smallInfo='" + getDBString(source.get_smallInfo()) + "', ";
				sql += "infoString='" + getDBString(source.get_infoString()) + "', ";
				sql += "tags='" + getDBString(source.get_tags()) + "' ";
				
				sql += "WHERE _guid='" + getDBString(source.get_guid()) + "'";
			
				tgaDBase.execSQL(sql);

				sql = "DELETE FROM lnk_ISC WHERE _itemID=" + id;
				tgaDBase.execSQL(sql);
				
				for (clsSCat sCat : source.get_sCats()) {
					String sqlLink = "INSERT INTO lnk_ISC ";
					sqlLink += "(";
					sqlLink += "_itemID, ";
					sqlLink += "_sectionID, ";
					sqlLink += "_categoryID";
					sqlLink += ") ";
					sqlLink += "VALUES";
					sqlLink += "(";
					
					// The links use the stored ID rather than source.get_ID(), so they stay
					// attached to the row that was actually updated.
					sqlLink += id + ", ";
					sqlLink += sCat.get_sectionID() + ",";
					sqlLink += sCat.get_categoryID();
					
					sqlLink += ")";
				
					tgaDBase.execSQL(sqlLink);
				}
			}
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
			
			clsShared.updateFailed = true;
		}
	}
	
	/**
	 * Returns true when a categories row has this ID. A failed query returns false and leaves
	 * updateFailed untouched.
	 */
	public boolean categoryExists(clsSCat source) {
		boolean retVal = false;
		
		try {
			String sql = "SELECT * FROM categories WHERE _id=" + source.get_categoryID();
			
			Cursor cursor = tgaDBase.rawQuery(sql, null);
			
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast())
				retVal = true;
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
			
		}
		
		return retVal;
	}
	
	/**
	 * Inserts the category with the caller's ID. Any SQLException sets clsShared.updateFailed.
	 */
	public void addNewCategory(clsSCat source) {
		try {
			String sql = "INSERT INTO categories ";
			sql += "(";
			sql += "_id, value, imageName";
			sql += ") ";
			sql += "VALUES";
			sql += "(";
			
			sql += source.get_categoryID() + ", '";
			sql += getDBString(source.get_categoryName()) + "', '";
			sql += getDBString(source.get_categoryImage()) + "'";
			
			sql += ")";
			
			tgaDBase.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			
			clsShared.updateFailed = true;
		}
	}
	
	/**
	 * Runs one query per entry in clsShared.myFavourites, applying the same townID filter as
	 * getAllAZItems. Results are grouped by category name, and LinkedHashMap keeps the groups in
	 * the order they are first met in the favourites. A favourite whose row no longer exists is
	 * skipped.
	 */
	public LinkedHashMap<String, ArrayList<clsTownItem>> getFavouriteItems(int townID) {
		LinkedHashMap<String, ArrayList<clsTownItem>> retVal = new LinkedHashMap<String, ArrayList<clsTownItem>>();
		
		for (clsFavItem favItem : clsShared.myFavourites) {
			boolean go = true;
			
			if (townID > 0)
				if (favItem.get_appID() != townID)
					go = false;
			
			if (go) {
				try {
					String sql = "SELECT ";
					sql += "section.abbreviation AS sectionAbbr, ";
					sql += "section._id AS sectionID, ";
					sql += "cat.value AS catName, ";
					sql += "cat.imageName AS catImage, ";
					sql += "cat._id AS catID, ";
					sql += "items._id AS itemID, ";
					sql += "items.* ";
					sql += "FROM ";
					sql += "items_NEW AS items ";
					sql += "JOIN lnk_ISC AS lnk ON items._id=lnk._itemID ";
					sql += "JOIN sections AS section ON lnk._sectionID = section._id ";
					sql += "JOIN categories AS cat ON lnk._categoryID = cat._id ";
					// itemID here is the alias from the select list, so it matches items._id.
					sql += "WHERE itemID=" + favItem.get_itemID() + " ";
					sql += "AND lnk._sectionID=" + favItem.get_sectionID() + " ";
					sql += "AND lnk._categoryID=" + favItem.get_categoryID() + " LIMIT 1";
					
					Cursor cursor = tgaDBase.rawQuery(sql, null);
					
					cursor.moveToFirst();
					
					if (!cursor.isAfterLast()) {
						clsTownItem tgi = new clsTownItem(cursor);
						
						
						ArrayList<clsTownItem> arr = retVal.get(tgi.get_categoryName());
						if (arr == null) {
							arr = new ArrayList<clsTownItem>();
							
							retVal.put(tgi.get_categoryName(), arr);
						}
						
						arr.add(tgi);
					}
					cursor.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Changes only the coordinates of the row with this guid. If no row matches, nothing happens
	 * and there is no error.
	 */
	public void updateItemLatLng(clsTownItem source) {
		try {
			String sql = "UPDATE items_NEW SET ";
			sql += "latitude=" + source.get_latitude() + ", ";
			sql += "longitude=" + source.get_longitude() + " ";
			
			sql += "WHERE _guid='" + getDBString(source.get_guid()) + "'";
		
			tgaDBase.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			
			clsShared.updateFailed = true;
		}
	}

	/**
	 * A missing file is always copied. An existing file is replaced only when its version is lower
	 * than the resource's. For example, 3 on disk against 4 in the resource means a copy, while 4
	 * against 4 keeps the file. An unreadable version gives -1 and so also leads to a copy.
	 */
	private void copyDatabase(Handler progHandler) throws IOException {
		boolean doCopy = true;
		
		File dbFile = new File(DB_PATH + DB_NAME);
		
		if (dbFile.exists()) {
			// A resource that isn't an integer throws NumberFormatException, which is not an
			// IOException and so passes out of openDatabase unchanged.
			int newVersion = Integer.parseInt(_context.getString(clsShared.getResourceID(_context, "dbVersion", "string")));
        	
			int currVersion = getDatabaseVersion();
			
			if (currVersion >= newVersion) {
				doCopy = false;
			} else {
				//database exists but needs updating
				//so delete the existing db
				dbFile.delete();
			}
		}

		if (doCopy) {
			// Open your local db as the input stream
			InputStream iStream = _context.getAssets().open(DB_NAME);

			// Path to the db file to be written
			String outFileName = DB_PATH + DB_NAME;

			// Open the output file as the output stream
			OutputStream oStream = new FileOutputStream(outFileName);

			int pbPerc;
			// The asset stream's available() count is taken as the total size, and progress is
			// measured by how much remains.
			int pbMax = iStream.available();
			
			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			
			while ((length = iStream.read(buffer)) > 0) {
				oStream.write(buffer, 0, length);
				
				if (progHandler != null) {
					// For example, with pbMax 50000 and 20000 bytes left, this gives 40, which
					// becomes 60 percent and arg1 6. arg1 therefore runs from 0 to 10.
					pbPerc = (int)((double)iStream.available() / (double)pbMax * 100);
					pbPerc = 100 - pbPerc;
					
					Message msg = new Message();
					// Every progress message carries the fixed code 2.
					msg.what = 2;
					msg.arg1 = pbPerc / 10;

					progHandler.sendMessage(msg);
				}
			}

			// Close the streams
			oStream.flush();
			oStream.close();
			iStream.close();
		}
	}

	/**
	 * Reads _id from rowid 1 of the version table through a separate read-only handle. That handle
	 * is closed before returning, so copyDatabase can delete the file afterwards. Returns -1 when
	 * the value is null or the query throws SQLException.
	 */
	private int getDatabaseVersion() {
		int retVal = -1;
		
		SQLiteDatabase testDBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);

		try {
			String sql = "SELECT _id FROM version WHERE rowid=1;";
			
			Cursor cursor = testDBase.rawQuery(sql, null);
			
			cursor.moveToFirst();

			if (!cursor.isNull(cursor.getColumnIndex("_id"))) {
				retVal = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		} catch (SQLException e) {

		}
		
		testDBase.close();
		// Asks SQLite to release memory it holds but does not need.
		SQLiteDatabase.releaseMemory();
		
		return retVal;
	}
	
	/**
	 * Sorts names case-insensitively, putting names that start with a digit after the alphabetical
	 * ones. For example, "3 Bridges" becomes "zzzz3 Bridges" and sorts after "Abbey". Every name
	 * must be non-null and non-empty, since charAt(0) is read.
	 */
	private void sortAll(ArrayList<clsTownItem> source) {
		Collections.sort(source, new Comparator<clsTownItem>() {
			public int compare(clsTownItem item1, clsTownItem item2) {
				String name1 = item1.get_name();
				String name2 = item2.get_name();

				// names starting with a digit sort after the alphabetical ones
				if (Character.isDigit(name1.charAt(0)))
					name1 = "zzzz" + name1;
				
				if (Character.isDigit(name2.charAt(0)))
					name2 = "zzzz" + name2;
				
				return name1.compareToIgnoreCase(name2);
			}
		});
	}

	/**
	 * A null value becomes an empty string, so it is stored as '' rather than NULL. Each single
	 * quote is doubled, so Jo's Cafe becomes Jo''s Cafe and stays one SQL literal.
	 */
	private String getDBString(String source) {
		String retVal = source;
		
		if (retVal == null || retVal.equals(null))
			retVal = "";
		
		return retVal.replace("'", "''");
	}
}
