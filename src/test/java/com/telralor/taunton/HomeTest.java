/*
 * Checks the start-up of the home screen and its carousel. The first test sets its own default
 * uncaught-exception handler before start-up, so it can see what the app's handler passes on. It
 * then checks the loaded asset database counts, the carousel sizes and the disclaimer flag saved
 * to preferences. The second test clicks every carousel item in order and checks which screen
 * starts, then checks that the dots follow the gallery selection.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telralor.taunton.activities.Home;
import com.telralor.taunton.activities.InfoRoot;
import com.telralor.tga.shared.activities.About;
import com.telralor.tga.shared.activities.AtoZ;
import com.telralor.tga.shared.activities.Feedback;
import com.telralor.tga.shared.activities.Food;
import com.telralor.tga.shared.activities.MapMainv2;
import com.telralor.tga.shared.activities.Services;
import com.telralor.tga.shared.activities.Shopping;
import com.telralor.tga.shared.activities.Transport;
import com.telralor.tga.shared.activities.VouchersList;
import com.telralor.tga.shared.classes.clsShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Test
	public void startLoadsTheDataAndShowsTheCarouselAndDisclaimer() throws Exception {
		// the handler of uncaught exceptions that Android had before the app's own
		final Throwable[] handedOn = new Throwable[1];
		// Set before startHome, so the app finds this handler already in place when it installs
		// its own.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable throwable) {
				handedOn[0] = throwable;
			}
		});
		Home home = Device.startHome();
		// the app logs an uncaught exception and hands it on
		RuntimeException crash = new RuntimeException("crash");
		// Calls whichever handler is now the default, expected to be the app's; the assertion
		// checks that the same exception object arrived at the handler set above.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(crash, handedOn[0]);
		Gallery gallery = (Gallery) home.findViewById(R.id.galHome);
		assertEquals(10, gallery.getAdapter().getCount());
		// One dot per carousel item, 10 of each.
		assertEquals(10, ((LinearLayout) home.findViewById(R.id.carouselCircles)).getChildCount());
		// the background layer's picture is decoded, as a bitmap
		assertEquals(960, ((BitmapDrawable) home.findViewById(R.id.layerBottom).getBackground()).getBitmap().getHeight());
		// the asset database, one entry for each item in each of its categories
		assertEquals(5, clsShared.TGA_DBase.allAbouts.size());
		// Together with the 5 abouts, the categories hold 5 + 3 + 5 + 4 + 2 = 19 entries, and an
		// item in two categories is counted twice.
		assertEquals(3, clsShared.TGA_DBase.allShops.size());
		assertEquals(5, clsShared.TGA_DBase.allServices.size());
		assertEquals(4, clsShared.TGA_DBase.allFoods.size());
		assertEquals(2, clsShared.TGA_DBase.allTransports.size());

		// the disclaimer holds until it is ticked
		View cont = home.findViewById(clsShared.getResourceID(home, "cmdContinue", "id"));
		cont.performClick();
		// Without the tick the click does nothing visible, and the button is still shown.
		assertTrue(cont.isShown());
		home.findViewById(clsShared.getResourceID(home, "cmdCheck", "id")).performClick();
		cont.performClick();
		// After the tick and a continue, the disclaimer leaves the layout, so its button is no
		// longer found.
		assertNull(home.findViewById(clsShared.getResourceID(home, "cmdContinue", "id")));
		assertTrue(home.getSharedPreferences("TauntonTG", Context.MODE_PRIVATE).getBoolean("SeenDisclaimer", false));
	}

	@Test
	public void carouselItemsOpenTheirScreensAndTheDotsFollow() throws Exception {
		Home home = Device.startHome();
		Gallery gallery = (Gallery) home.findViewById(R.id.galHome);
		// Listed in carousel order: position i must start screens[i].
		Class<?>[] screens = { About.class, Shopping.class, Services.class, Food.class, Transport.class, MapMainv2.class,
				InfoRoot.class, AtoZ.class, VouchersList.class, Feedback.class };
		for (int i = 0; i < screens.length; i++) {
			// Builds a fresh view for position i, since the gallery may not have laid out a child
			// for every item.
			View item = gallery.getAdapter().getView(i, null, gallery);
			gallery.performItemClick(item, i, i);
			// Each started intent is removed as it is read, so each pass checks only its own
			// click.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// Selecting position 3 should make dot 3 the black circle and leave dot 0 on another
		// drawable.
		gallery.setSelection(3);
		Device.settle(100);
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.carouselCircles);
		int black = clsShared.getResourceID(home, "circle_black", "drawable");
		// Compares the resource ids the drawables were created from, not their pixels.
		assertEquals(black, shadowOf(((ImageView) dots.getChildAt(3)).getDrawable()).getCreatedFromResId());
		assertFalse(black == shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
	}
}
