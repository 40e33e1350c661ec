package com.telralor.taunton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.telralor.taunton.activities.Home;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** The phone the tests run the app on: storage, a position in Taunton, WiFi, and the stub server. */
public class Device {
	/**
	 * This is the last known fix for both providers. MapTest expects the first leg of a walking
	 * route to lie on this longitude.
	 */
	public static final double LATITUDE = 51.0150, LONGITUDE = -3.1020;
	private static Process server;

	/** Starts stubs/server/StubServer.java unless it already answers on port 80. */
	public static synchronized void startServer() throws Exception {
		// A server that already answers, started by an earlier test or from outside, is reused.
		// The server field keeps this JVM to one child process.
		if (answers())
			return;
		if (server == null) {
			server = new ProcessBuilder("java", "stubs/server/StubServer.java").inheritIO().start();
			// The shutdown hook stops the child server when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		}
		// This polls for up to 300 × 100 ms = 30 s. It returns without an error if the server
		// never answers.
		for (int i = 0; i < 300 && !answers(); i++)
			Thread.sleep(100);
	}

	private static boolean answers() {
		// Any accepted connection on loopback port 80 counts as answering. Nothing is sent.
		try (Socket s = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static Application prepare() throws Exception {
		startServer();
		try {
			// as on Android, URL.getContent() of an image is its stream
			java.net.URLConnection.setContentHandlerFactory(new java.net.ContentHandlerFactory() {
				public java.net.ContentHandler createContentHandler(String mimetype) {
					return new java.net.ContentHandler() {
						public Object getContent(java.net.URLConnection c) throws java.io.IOException {
							return c.getInputStream();
						}
					};
				}
			});
		} catch (Error alreadySet) {
		}
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An earlier test's Facebook login must not carry over into this one.
		if (com.facebook.Session.getActiveSession() != null)
			com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location here = new Location(provider);
			here.setLatitude(LATITUDE);
			here.setLongitude(LONGITUDE);
			// The fix is stamped with the current time, as a fresh fix would be.
			here.setTime(System.currentTimeMillis());
			shadowOf(lm).setLastKnownLocation(provider, here);
		}
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// WiFi is both registered and reported as the active network.
		shadowOf(cm).setActiveNetworkInfo(wifi);
		return app;
	}

	/** Starts the launcher activity as Android does and waits until the start-up work is done. */
	public static Home startHome() throws Exception {
		Application app = prepare();
		// This is the same intent the launcher uses, so Home receives the intent it gets on a real
		// phone.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Home home = Robolectric.buildActivity(Home.class, launch).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The splash view being gone marks the end of start-up loading.
				return home.findViewById(R.id.relSplash).getVisibility() == View.GONE;
			}
		});
		return home;
	}

	/** Runs the main looper until the condition holds (work on other threads posts back to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// This tries at most 400 times with 50 ms sleeps, about 20 s, before failing.
		for (int i = 0; i < 400; i++) {
			// Idling before each check runs whatever background threads have posted, so the
			// condition sees their results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}

	/** Waits until the progress dialog the screen put up is gone. */
	public static void waitForProgress() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog latest = ShadowDialog.getLatestDialog();
				return latest == null || !latest.isShowing();
			}
		});
	}

	/**
	 * Both simulated and wall time advance in 20 ms steps. Background threads get real time, and
	 * delayed posts fall due. The final idle runs anything still queued.
	 */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets animations (such as a gallery fling) run for the given time, a frame at a time. */
	public static void animate(long millis) {
		// Frames are 16 ms, so 3000 ms is 188 frames. The cap of 20 tasks per frame stops an
		// animation that reposts itself from spinning forever within one frame.
		for (long t = 0; t < millis; t += 16) {
			for (int i = 0; i < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); i++)
				shadowOf(Looper.getMainLooper()).runOneTask();
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
		}
		// This runs any delayed tasks still left after the last frame.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
	}

	/** The activity that the given one started last, created and shown. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A null intent means nothing was started. The started class is compared by name.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** What the stub server's ElementWave backend and consumer store have received. */
	public static String received() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://push.elementwave.example/gcm/received").openConnection();
		// The \A delimiter makes the whole body one token. An empty body gives the empty string.
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	/** The phone no longer knows where it is: no position from either provider. */
	public static void forgetPosition() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			shadowOf(lm).setLastKnownLocation(provider, null);
		// The app's own cached position is cleared too, because clearing the providers alone would
		// leave that field set.
		com.telralor.tga.shared.classes.clsGeoStuff.MyLocation = null;
	}

	public static File dataFile(String name) {
		return new File(com.telralor.tga.shared.classes.clsShared.dataPath, name);
	}
}
