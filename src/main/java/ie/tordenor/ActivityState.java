/*
 * Holds four string constants naming an activity state: unknown, off, background or foreground.
 */
package ie.tordenor;

public class ActivityState {
	public static final String UNKNOWN = "UNKNOWN";
	public static final String OFF = "OFF";
	public static final String BACKGROUND = "BACKGROUND";
	public static final String FOREGROUND = "FOREGROUND";
}
