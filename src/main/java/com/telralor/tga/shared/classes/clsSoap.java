/*
 * Static helpers that pull one named property out of a ksoap2 SoapObject and convert it to a Java
 * type. Each scans the properties in order, compares names without regard to case and stops at the
 * first match. When nothing matches it returns a fallback: an empty string, false, -1, null or
 * -1.0.
 */
package com.telralor.tga.shared.classes;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class clsSoap 
{
	/**
	 * A request for "sectionname" matches a property named SectionName; if names repeat, the first
	 * one wins.
	 */
	public static String GetSoapString(SoapObject source, String fieldName)
	{
		String retValue = "";
		for (int sCount=0;sCount<source.getPropertyCount();sCount++ )
		{
			PropertyInfo pInfo = new PropertyInfo();
			source.getPropertyInfo(sCount, pInfo);
			if (pInfo.name.toLowerCase().equals(fieldName.toLowerCase()))
			{
				retValue = source.getProperty(sCount).toString(); 
				// The literal text anyType{} is treated as an empty value.
				if (retValue.equals("anyType{}")) {retValue="";}
				break;
			}
		}
		return retValue;
	}
	
	public static boolean GetSoapBool(SoapObject source, String fieldName)
	{
		boolean retValue = false;
		for(int sCount = 0; sCount < source.getPropertyCount(); sCount++)
		{
			PropertyInfo pInfo = new PropertyInfo();
			source.getPropertyInfo(sCount, pInfo);
			if (pInfo.name.toLowerCase().equals(fieldName.toLowerCase()))
			{
				// Only the text true, in any letter case, yields true; any other text gives false.
				retValue = Boolean.parseBoolean(source.getProperty(sCount).toString());
				break;
			}
		}
		return retValue;
	}
	
	public static int GetSoapInt(SoapObject source, String fieldName)
	{
		int retValue = -1;
		for (int sCount=0; sCount < source.getPropertyCount(); sCount++)
		{
			PropertyInfo pInfo = new PropertyInfo();
			source.getPropertyInfo(sCount,pInfo);
			if (pInfo.name.toLowerCase().equals(fieldName.toLowerCase()))
			{
				// Integer.parseInt throws NumberFormatException when the text is not a whole
				// number, and nothing here catches it.
				retValue = Integer.parseInt(source.getProperty(sCount).toString());
				break;
			}
		}
		return retValue;
	}
	
	public static SoapObject GetSoapObject(SoapObject source, String fieldName)
	{
		SoapObject retValue = null;
		for (int sCount=0; sCount < source.getPropertyCount();sCount++)
		{
			PropertyInfo pInfo = new PropertyInfo();
			source.getPropertyInfo(sCount,pInfo);
			if (pInfo.name.toLowerCase().equals(fieldName.toLowerCase()))
			{
				// The cast throws ClassCastException if the matched property is a primitive value
				// rather than a nested object.
				retValue = (SoapObject) source.getProperty(sCount);
				break;
			}
		}
		return retValue;
	}
	
	public static java.util.Date GetSoapDate(SoapObject source, String fieldName)
	{
		Date retVal = null;
		for (int sCount=0;sCount < source.getPropertyCount(); sCount++)
		{
			PropertyInfo pInfo = new PropertyInfo();
			source.getPropertyInfo(sCount, pInfo);
			if (pInfo.name.toLowerCase().equals(fieldName.toLowerCase()))
			{
				// kk is the 1–24 hour field. The space-separated form is tried first, then the
				// form with a literal T between date and time. If both fail, the stack trace is
				// printed and null is returned.
				DateFormat df8601 = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
				try 
				{
					retVal = df8601.parse(source.getProperty(sCount).toString());
				} 
				catch (ParseException e) 
				{
					try 
					{
						df8601 = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss");
						retVal = df8601.parse(source.getProperty(sCount).toString());
					} 
					catch (ParseException e1) 
					{
						e1.printStackTrace();
					}
				}
				break;
			}
		}
		return retVal;
	}
	
	public static double GetSoapDouble(SoapObject source, String fieldName)
	{
		double retValue = -1;
		for (int sCount=0; sCount < source.getPropertyCount(); sCount++)
		{
			PropertyInfo pInfo = new PropertyInfo();
			source.getPropertyInfo(sCount,pInfo);
			if (pInfo.name.toLowerCase().equals(fieldName.toLowerCase()))
			{
				retValue = Double.parseDouble(source.getProperty(sCount).toString());
				break;
			}
		}
		return retValue;
	}
	
}
