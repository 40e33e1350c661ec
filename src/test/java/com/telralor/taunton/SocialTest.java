/*
 * Robolectric tests of the social screen: signing in and out of Facebook and Twitter on its tabs,
 * then posting and tweeting about a town item and about the phone's position. Each test starts
 * Home through Device, opens Social from it with social(), and drives the screens by clicking
 * views and reading back text, toasts and dialogs. signInToTwitter walks the whole OAuth round
 * trip, from the login click through the browser visit to the callback intent. The tests share
 * process-wide state: the default SharedPreferences, the static clsShared.CurrentTownItem, and
 * Robolectric's toast and alert-dialog records, which are reset before a later check could be
 * fooled by an earlier one.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telralor.taunton.activities.Home;
import com.telralor.tga.shared.activities.AlternateItemView;
import com.telralor.tga.shared.activities.Social;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.misc.PrepareRequestTokenActivity;
import com.telralor.tga.shared.misc.TwitterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	/**
	 * Builds Social with an explicit intent from the given activity; setup() takes it through
	 * create, start and resume before Device.settle runs.
	 */
	static ActivityController<Social> social(Activity from) throws Exception {
		ActivityController<Social> social = Robolectric.buildActivity(Social.class, new Intent(from, Social.class)).setup();
		Device.settle(100);
		return social;
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if it is not
	 * in the layout.
	 */
	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Twitter's sign-in as the user goes through it: the app's request, the browser's visit, the callback. */
	static void signInToTwitter(ActivityController<Social> controller) throws Exception {
		Social social = controller.get();
		// The Twitter tab is selected and the pager given time to settle before the login button
		// is clicked.
		social.findViewById(R.id.twittertab).performClick();
		Device.settle(300);
		social.findViewById(R.id.btnTwitterLogin).performClick();
		// getNextStartedActivity removes the intent it returns, so each started activity is
		// checked only once.
		Intent start = shadowOf(social).getNextStartedActivity();
		assertEquals(PrepareRequestTokenActivity.class.getName(), start.getComponent().getClassName());
		ActivityController<PrepareRequestTokenActivity> oauth = Robolectric.buildActivity(PrepareRequestTokenActivity.class, start).setup();
		final PrepareRequestTokenActivity prepare = oauth.get();
		// peek, not get, is used here so the browser intent stays queued for the
		// getNextStartedActivity call just below.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(prepare).peekNextStartedActivity() != null;
			}
		});
		Intent browser = shadowOf(prepare).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The authorise page is fetched directly with redirects off, so its 302 Location, the
		// callback URI, can be read rather than followed.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// The callback goes to the same PrepareRequestTokenActivity as a new VIEW intent, the way
		// a browser returning to the app would deliver it.
		oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));

		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return prepare.isFinishing();
			}
		});
		// Social goes through pause and resume, as it would on returning from the browser, before
		// the caller checks its status.
		controller.pause().resume();
	}

	@Test
	public void tabsSignInAndOutOfFacebookAndTwitter() throws Exception {
		Home home = Device.startHome();
		ActivityController<Social> controller = social(home);
		Social social = controller.get();
		// The Facebook page is at index 0, the page shown on opening.
		assertEquals(0, ((com.telralor.tga.shared.extenders.exViewPager) social.findViewById(R.id.viewPager)).getCurrentItem());
		social.findViewById(R.id.login_button).performClick();
		assertEquals("Logged In", shown(social, R.id.selection_user_name));
		social.findViewById(R.id.facebookLogout).performClick();
		assertTrue(social.findViewById(R.id.login_button).isShown());

		// Twitter sign-in state is kept in the default SharedPreferences, so it can be checked
		// without going through the screen.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
		assertFalse(TwitterUtils.isSignedIn(prefs));
		signInToTwitter(controller);
		assertTrue(TwitterUtils.isSignedIn(prefs));
		Device.settle(100);
		assertEquals("Signed In", shown(social, R.id.twitterstatus));
		// When signed in, the same button signs out; afterwards the stored oauth_token reads back
		// as the "" default.
		social.findViewById(R.id.btnTwitterLogin).performClick();
		assertEquals("Not Signed In", shown(social, R.id.twitterstatus));
		assertFalse(TwitterUtils.isSignedIn(prefs));
		assertEquals("", prefs.getString("oauth_token", ""));
	}

	@Test
	public void tweetAndPostAboutAnItemAndWhereIAm() throws Exception {
		Home home = Device.startHome();
		ActivityController<Social> controller = social(home);
		// Both services are signed in before anything is posted, so neither post nor tweet can
		// fail for lack of a session.
		signInToTwitter(controller);
		Social social = controller.get();
		social.findViewById(R.id.facebooktab).performClick();
		social.findViewById(R.id.login_button).performClick();

		// CurrentTownItem is static; AlternateItemView shows whichever item it holds when built.
		clsShared.CurrentTownItem = ItemInfoTest.item("The Castle Hotel");
		AlternateItemView aiv = Robolectric.buildActivity(AlternateItemView.class, new Intent(home, AlternateItemView.class)).setup().get();
		aiv.findViewById(R.id.Tweet).performClick();
		Dialog tweet = ShadowDialog.getLatestDialog();
		// The dialog's view ids are looked up by resource name through clsShared.getResourceID.
		EditText text = (EditText) tweet.findViewById(clsShared.getResourceID(aiv, "tweet_message", "id"));
		TextView count = (TextView) tweet.findViewById(clsShared.getResourceID(aiv, "tweet_charcount", "id"));
		// the item's name and web address are added, so the message is kept to 125 less them
		assertEquals("0/82", count.getText().toString());
		text.setText("Lovely tea");
		assertEquals("10/82", count.getText().toString());
		tweet.findViewById(clsShared.getResourceID(aiv, "cmd_tweet_send", "id")).performClick();
		waitForToast("Tweet sent !");
		// Device.received() is checked for the full tweet text, with the item's name, web address
		// and hashtag appended to the typed words.
		assertTrue(Device.received().contains("tweet TauntonVisitor Lovely tea at The Castle Hotel (www.the-castle-hotel.com) #TownGuideApps"));

		aiv.findViewById(R.id.Post).performClick();
		// The post's toast is read without waiting, unlike the tweet's.
		assertEquals("Posted Successful", ShadowToast.getTextOfLatestToast());

		home.findViewById(R.id.cmdMenu).performClick();
		// The menu dialog is kept and clicked again later for both the located and the unlocated
		// cases.
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.PostLocation).performClick();
		assertEquals("Post Successful", ShadowToast.getTextOfLatestToast());
		menu.findViewById(R.id.TweetLocation).performClick();
		Dialog where = ShadowDialog.getLatestDialog();
		where.findViewById(clsShared.getResourceID(home, "cmd_tweet_send", "id")).performClick();
		waitForToast("Tweet sent !");
		assertTrue(Device.received().contains("This is where I am right now... https://maps.google.com/maps?z=19&t=h&q=loc:51.015+-3.102 #TownGuideApps"));

		// where the phone doesn't know where it is, it says so
		Device.forgetPosition();
		menu.findViewById(R.id.PostLocation).performClick();
		assertEquals("Current Location Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Reset so that the tweet check below cannot pass on the dialog left by the post.
		ShadowAlertDialog.reset();
		menu.findViewById(R.id.TweetLocation).performClick();
		assertEquals("Current Location Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * Resets the toasts once the text has matched, so a later wait for the same text needs a new
	 * toast.
	 */
	static void waitForToast(final String text) throws Exception {
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		ShadowToast.reset();
	}
}
