/*
 * On each start, takes the last known GPS fix, or the network fix when there is none, sends its
 * latitude and longitude as a type-2 ElementWave message, and stops. No new fix is requested, so
 * nothing is sent when neither provider has one.
 */
package ie.tordenor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

/** Reports the device's last known position once, then stops. */
public class LocationService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// getLastKnownLocation gives null when the provider has no fix yet.
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null)
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null)
			ElementWaveCommUdp.sendMessage((byte) 2, ElementWavePacketGenerator.buildLocationUpdate(location.getLatitude(), location.getLongitude()), this);
		stopSelf();
		// Not restarted if killed, since each start is a single report.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
