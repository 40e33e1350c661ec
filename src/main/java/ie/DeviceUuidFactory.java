package ie;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * A stable id for this device: made once from ANDROID_ID (or at random when
 * there is none) and kept in the preferences.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	private static UUID uuid;

	public DeviceUuidFactory(Context context) {
		synchronized (DeviceUuidFactory.class) {
			if (uuid == null) {
				SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
				String id = prefs.getString(PREFS_DEVICE_ID, null);
				if (id != null) {
					uuid = UUID.fromString(id);
				} else {
					String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					uuid = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes()) : UUID.randomUUID();
					prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
				}
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
