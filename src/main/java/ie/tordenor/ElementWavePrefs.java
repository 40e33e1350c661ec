/*
 * Static helpers over the private "ElementWave" preferences file. Getters give "" or false when a
 * key is missing. Each setter opens an editor and commits at once, so the value is written before
 * the call returns. The server fields are public and static, so any code can change them for the
 * whole process.
 */
package ie.tordenor;

import android.content.Context;
import android.content.SharedPreferences;

public class ElementWavePrefs {
	private static final String PREFS_FILE = "ElementWave";

	public static String PROJECT_NUMBER = "";

	// the ElementWave server: UDP packets and HTTP registrations
	public static String SERVER_HOST = "push.elementwave.example";
	public static int SERVER_UDP_PORT = 80;
	public static String SERVER_URL = "http://push.elementwave.example/gcm";

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}

	/** The stored value, or "" when there is none */
	public static String getPreference(Context c, String key) {
		return prefs(c).getString(key, "");
	}

	public static boolean getBooleanPreference(Context c, String key) {
		return prefs(c).getBoolean(key, false);
	}

	public static void setPreference(Context c, String key, String value) {
		prefs(c).edit().putString(key, value).commit();
	}

	public static void setPreference(Context c, String key, boolean value) {
		prefs(c).edit().putBoolean(key, value).commit();
	}

	public static void setPreference(Context c, String key, int value) {
		prefs(c).edit().putInt(key, value).commit();
	}
}
