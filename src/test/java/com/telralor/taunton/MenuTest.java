/*
 * Robolectric tests of the home screen's menu dialog and of the preferences screen. Every check
 * starts from Device.startHome. The menu helper clicks cmdMenu and takes the newest dialog, so
 * each call reflects the sign-in state at that moment. The options test saves values through one
 * Preferences screen, builds a new Home, and reads the choices back both from clsShared's static
 * flags and from a second Preferences screen.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.telralor.taunton.activities.Home;
import com.telralor.tga.shared.activities.About;
import com.telralor.tga.shared.activities.Help;
import com.telralor.tga.shared.activities.Preferences;
import com.telralor.tga.shared.activities.Social;
import com.telralor.tga.shared.classes.clsShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * Returns whatever dialog was shown last, so it must be called right after the click that
	 * opens the menu; the test reopens the menu after signing in instead of reusing the first
	 * dialog.
	 */
	static Dialog menu(Home home) {
		home.findViewById(R.id.cmdMenu).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void menuOpensOptionsHelpAndConnectAndSharesOnlyWhenSignedIn() throws Exception {
		Home home = Device.startHome();
		Dialog menu = menu(home);
		// On a fresh start neither sharing service is signed in, so both location-sharing buttons
		// begin disabled.
		assertFalse(menu.findViewById(R.id.TweetLocation).isEnabled());
		assertFalse(menu.findViewById(R.id.PostLocation).isEnabled());
		menu.findViewById(R.id.Options).performClick();
		// getNextStartedActivity removes the intent it returns, so each assertion sees only the
		// activity started by the click just before it.
		assertEquals(Preferences.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.Connect).performClick();
		assertEquals(Social.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.Help).performClick();
		Help help = Device.next(home, Help.class);
		// The help page chooses its title and its visible block from the screen it was opened
		// from: opened from Home, helpHome is shown and helpMap stays gone.
		assertEquals("Home", ((TextView) help.findViewById(clsShared.getResourceID(help, "lblHelpTitle", "id"))).getText().toString());
		assertEquals(View.VISIBLE, help.findViewById(clsShared.getResourceID(help, "helpHome", "id")).getVisibility());
		assertEquals(View.GONE, help.findViewById(clsShared.getResourceID(help, "helpMap", "id")).getVisibility());

		// signed in to both: the location buttons are on
		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("oauth_token", "t").putString("oauth_token_secret", "s").commit();
		Session.openActiveSession(home, true, null);
		// The menu is fetched again because the earlier dialog was built before the tokens and
		// session existed.
		menu = menu(home);
		assertTrue(menu.findViewById(R.id.TweetLocation).isEnabled());
		assertTrue(menu.findViewById(R.id.PostLocation).isEnabled());

		// a section screen's menu opens its own help page
		About about = SectionListTest.open(home, About.class);
		// A section screen opens its menu through the menu key rather than cmdMenu, and its Help
		// item passes the page name "about" in the currentPage extra.
		about.onKeyUp(android.view.KeyEvent.KEYCODE_MENU, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.Help).performClick();
		assertEquals("about", shadowOf(about).getNextStartedActivity().getStringExtra("com.telralor.taunton.currentPage"));
	}

	@Test
	public void optionsAreSavedAndReadBack() throws Exception {
		Home home = Device.startHome();
		Preferences prefs = Robolectric.buildActivity(Preferences.class, new Intent(home, Preferences.class)).setup().get();
		CheckBoxPreference nearest = (CheckBoxPreference) prefs.findPreference("chkNearestMe");
		assertFalse(nearest.isChecked());
		nearest.setChecked(true);
		((ListPreference) prefs.findPreference("lstDistances")).setValue("K");
		((ListPreference) prefs.findPreference("lstDirections")).setValue("D");
		// Back is pressed before anything is read, so the checks below only pass if the choices
		// reached storage by then.
		prefs.onBackPressed();
		// A new Home loads the stored options into clsShared: value "K" for distances turns
		// UseMiles off, and "D" for directions turns UseDriving on.
		Robolectric.buildActivity(Home.class).setup();
		assertTrue(clsShared.NearestMe);
		assertFalse(clsShared.UseMiles);
		assertTrue(clsShared.UseDriving);
		// A second Preferences screen is built so that the values are read back from storage, not
		// from the first screen's widgets.
		prefs = Robolectric.buildActivity(Preferences.class, new Intent(home, Preferences.class)).setup().get();
		assertTrue(((CheckBoxPreference) prefs.findPreference("chkNearestMe")).isChecked());
		assertEquals("K", ((ListPreference) prefs.findPreference("lstDistances")).getValue());
	}
}
