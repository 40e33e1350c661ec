/*
 * Robolectric tests of what the ElementWave library sends from a HostActivity: registration,
 * position, push notifications, tags and visit timing. runStartedServices does Android's part by
 * draining the queue of started services and running each service it knows. host builds the
 * activity and then runs the services its startup asked for. Assertions search Device.received,
 * the text of what the server got, where byte payloads appear as hex; waitForServer polls it. The
 * static lifecycle field keeps the lifecycle service controller so that a later stop request can
 * destroy it.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.example.hostapp.HostActivity;
import com.telralor.taunton.activities.Home;

import ie.tordenor.ElementWave;
import ie.tordenor.ElementWaveGcmService;
import ie.tordenor.ElementWavePrefs;
import ie.tordenor.LifecycleService;
import ie.tordenor.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/** Runs the services the app has asked Android to start, as Android would. */
	static void runStartedServices(Application app) throws Exception {
		Intent intent;
		// getNextStartedService removes each intent it returns, so the loop ends once the queue of
		// started services is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(ElementWaveGcmService.class.getName())) {
				// an IntentService: its own thread handles the intent, then it stops itself
				final ElementWaveGcmService gcm = Robolectric.buildService(ElementWaveGcmService.class, intent).create().startCommand(0, 1).get();
				Device.waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return shadowOf(gcm).isStoppedBySelf();
					}
				});
			} else if (name.equals(LocationService.class.getName()))
				Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
			else if (name.equals(LifecycleService.class.getName()))
				lifecycle = Robolectric.buildService(LifecycleService.class, intent).create().startCommand(0, 1);
		}
		// the app stops the lifecycle service when it is back on the screen
		if (shadowOf(app).getNextStoppedService() != null && lifecycle != null)
			lifecycle.destroy();
	}

	/**
	 * Null until a LifecycleService has been started; being static, it outlives a single call.
	 */
	static ServiceController<LifecycleService> lifecycle;

	/**
	 * Polls Device.received until it contains the given line; Device.waitFor decides how long to
	 * keep trying.
	 */
	static void waitForServer(final String line) throws Exception {
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Device.received().contains(line);
			}
		});
	}

	static int count(String text, String part) throws Exception {
		// A split with limit -1 keeps trailing empty parts, so parts minus one counts the
		// occurrences: "a;b;" split on ";" gives 3 parts, so 2 occurrences. Pattern.quote makes
		// the part match literally.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	static ActivityController<HostActivity> host(Application app) throws Exception {
		// The settle lets startup's queued work run before the started services are drained.
		ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
		Device.settle(100);
		runStartedServices(app);
		return host;
	}

	@Test
	public void registrationAndLocationReachTheServer() throws Exception {
		Application app = Device.prepare();
		host(app);
		String regId = ElementWave.getRegId(app);
		assertTrue(regId, regId.startsWith("APA91b"));
		waitForServer("register {regId=" + regId + ", appId=host-app-1, userId=visitor-42");
		// the position, as two length-prefixed numbers
		waitForServer("udp type=2 app=host-app-1 user=visitor-42");
		// "51.015" is 6 characters, so it is sent as the byte 06 followed by its hex; "-3.102" is
		// also 6 characters.
		assertTrue(Device.received().contains("body=06" + hex("51.015") + "06" + hex("-3.102")));
	}

	@Test
	public void aPushBecomesOneNotificationAndItsTapOpensTheApp() throws Exception {
		Application app = Device.prepare();
		host(app);
		// The push uses the GCM receive action and is addressed to the app by a category equal to
		// its package name.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("msg_id", "m-1001").putExtra("text", "Late night shopping tonight");
		// A copy is broadcast each time so that the same push can be sent again unchanged further
		// down.
		app.sendBroadcast(new Intent(push));
		Device.settle(100);
		runStartedServices(app);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Late night shopping tonight", shadowOf(shown).getContentText().toString());
		waitForServer("udp type=4 app=host-app-1 user=visitor-42");
		// The read receipt, type=4, carries the message id with its length prefix: "m-1001" is 6
		// characters, hence 06.
		assertTrue(Device.received().contains("body=06" + hex("m-1001")));

		// the same message again is dropped: no second read receipt
		app.sendBroadcast(new Intent(push));
		Device.settle(100);
		runStartedServices(app);
		Device.settle(500);
		// After the extra wait there is still exactly one receipt for m-1001, so the repeated
		// msg_id produced none.
		assertEquals(1, count(Device.received(), "body=06" + hex("m-1001")));

		// Tapping the notification sends its PendingIntent. This opens Home with the text as an
		// extra and stores the message id in ElementWavePrefs.
		shown.contentIntent.send();
		Device.settle(100);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Home.class.getName(), opened.getComponent().getClassName());
		assertEquals("Late night shopping tonight", opened.getStringExtra("notification_text"));
		assertEquals("m-1001", ElementWavePrefs.getPreference(app, "message_id"));
	}

	@Test
	public void tagsAppOpensAndTimeInAppAreSent() throws Exception {
		Application app = Device.prepare();
		ActivityController<HostActivity> host = host(app);
		ElementWave.addTag("offers", "42", app);
		waitForServer("udp type=6 app=host-app-1 user=visitor-42");
		// [len]name then ';' [len]id
		assertTrue(Device.received().contains("body=06" + hex("offers") + "3b02" + hex("42")));
		ElementWave.removeTag("offers", app);
		// Tag removal is matched up to " text", so the body must hold only the tag name, with no
		// id after it.
		waitForServer("body=06" + hex("offers") + " text");
		ElementWave.removeAllTags(app);
		waitForServer("udp type=10 app=host-app-1 user=visitor-42");

		// moving between screens within a second is the same visit: no time in app is sent
		int sent = count(Device.received(), "udp type=5 app=host-app-1");
		host.pause();
		runStartedServices(app);
		host.resume();
		runStartedServices(app);
		Device.settle(1500);
		// leaving the app sends its time once
		host.pause();
		runStartedServices(app);
		Device.settle(1500);
		waitForServer("udp type=5 app=host-app-1");
		Device.settle(500);
		assertEquals(sent + 1, count(Device.received(), "udp type=5 app=host-app-1"));
		// The clock is moved on 5 seconds so that this resume counts as a new app open, type=3.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		host.resume();
		waitForServer("udp type=3 app=host-app-1");
		// no message has been opened: the app open carries no message id
		assertTrue(Device.received().matches("(?s).*udp type=3 app=host-app-1 [^\\n]* body= text=.*"));
	}

	/**
	 * Writes each byte of the string in the default charset as two lower-case hex digits: "42"
	 * becomes "3432".
	 */
	static String hex(String s) {
		StringBuilder out = new StringBuilder();
		for (byte b : s.getBytes())
			out.append(String.format("%02x", b));
		return out.toString();
	}
}
