package com.telralor.tga.shared.classes;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class clsLocListener implements LocationListener 
{
	public float gpsMoveInterval;
	public long gpsUpdateInterval;
	/**
	 * This runs before the constructor body, so clsGeoStuff.ctx must already be set when this
	 * class is created.
	 */
	public LocationManager locMan = (LocationManager) clsGeoStuff.ctx.getSystemService(Context.LOCATION_SERVICE);

	public clsLocListener()
	{
		initLocListener();
	}

	public void initLocListener()
	{
		// The time is in milliseconds; the 1 below is the minimum movement in metres between
		// updates.
		this.gpsUpdateInterval = 5000; //Set this to a lower value if your app needs real-time updates.
		this.gpsMoveInterval = 1;

		GpsStatus.Listener onGpsStatusChange = new GpsStatus.Listener() 
		{
			@Override
			public void onGpsStatusChanged(int event) 
			{
				switch (event) 
				{
					default:
						break;
				}
			}
		};
		locMan.addGpsStatusListener(onGpsStatusChange);

		// Both providers feed this same listener, and onLocationChanged decides which fix is kept.
		locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, this.gpsUpdateInterval, gpsMoveInterval, this);
		locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.gpsUpdateInterval, gpsMoveInterval, this);

	}

	// Called when a new location is found by a location provider.
	@Override
	public void onLocationChanged(Location loc) 
	{
		if (clsGeoStuff.isBetterLocation(loc)==true)
		{ //If the new location is better than the old one...
			clsGeoStuff.MyLocation = loc;
		}
	}

	@Override
	public void onProviderDisabled(String provider) 
	{
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}
}
