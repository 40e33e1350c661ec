package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.telralor.taunton.activities.Home;
import com.telralor.tga.shared.classes.clsShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Test
	public void startShowsTheCarouselAndDisclaimer() throws Exception {
		Home home = Device.startHome();
		Gallery gallery = (Gallery) home.findViewById(R.id.galHome);
		assertEquals(10, gallery.getAdapter().getCount());
		assertEquals(10, ((LinearLayout) home.findViewById(R.id.carouselCircles)).getChildCount());
		assertNotNull(home.findViewById(clsShared.getResourceID(home, "cmdContinue", "id")));
		assertEquals(5, clsShared.TGA_DBase.allAbouts.size());
		System.out.println(clsShared.TGA_DBase.allItems.size() + " items");
	}
}
