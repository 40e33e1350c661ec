/*
 * A Robolectric test that follows the vouchers screens from the list through one voucher's
 * details, its code, its terms dialog and the link to its item. The list is read once its loading
 * progress has finished. Each voucher's AVAILABLE or RESTRICTED label is checked against today's
 * weekday, so the expected values change with the day the test runs. Texts are read with text(),
 * which resolves a view id by name in the parent's context.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telralor.taunton.activities.Home;
import com.telralor.tga.shared.activities.AlternateItemView;
import com.telralor.tga.shared.activities.VoucherInfo;
import com.telralor.tga.shared.activities.VouchersList;
import com.telralor.tga.shared.classes.clsShared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VouchersTest {
	/**
	 * Searches beneath the given parent, not the whole window, for the id named.
	 */
	static String text(View parent, String id) {
		return ((TextView) parent.findViewById(clsShared.getResourceID(parent.getContext(), id, "id"))).getText().toString();
	}

	@Test
	public void vouchersListTheTownsOffersAndShowTheirDetails() throws Exception {
		Home home = Device.startHome();
		VouchersList list = Robolectric.buildActivity(VouchersList.class, new Intent(home, VouchersList.class)).setup().get();
		Device.waitForProgress();
		LinearLayout vouchers = (LinearLayout) list.findViewById(clsShared.getResourceID(list, "llVouchersMain", "id"));
		// this town's three, not the neighbouring town's
		assertEquals(3, vouchers.getChildCount());
		View brazz = vouchers.getChildAt(0);
		assertEquals("Brazz", text(brazz, "txtItemName"));
		assertEquals("Expires: December 31, 2030", text(brazz, "txtExpiry"));
		// available on the days the voucher names: Brazz Monday to Thursday, the Castle Friday to Sunday
		int day = Integer.parseInt(new SimpleDateFormat("u", Locale.UK).format(new Date()));
		assertEquals(day <= 4 ? "AVAILABLE" : "RESTRICTED", text(brazz, "txtAvail"));
		assertEquals(day <= 4 ? "RESTRICTED" : "AVAILABLE", text(vouchers.getChildAt(1), "txtAvail"));
		// The third voucher is available on every day.
		assertEquals("AVAILABLE", text(vouchers.getChildAt(2), "txtAvail"));

		brazz.performClick();
		final VoucherInfo info = Device.next(list, VoucherInfo.class);
		final ImageView image = (ImageView) info.findViewById(clsShared.getResourceID(info, "imgVImage", "id"));
		// The voucher image loads after the screen opens; the test goes on only once it is a
		// BitmapDrawable.
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return image.getDrawable() instanceof BitmapDrawable;
			}
		});
		// The decor view is used as the parent because text() takes a View, not an activity.
		View page = info.getWindow().getDecorView();
		assertEquals("10% off your bill", text(page, "lblVTitle"));
		assertEquals("Show this voucher when you order.\nOne voucher per table.", text(page, "lblVDetails"));
		assertEquals(View.VISIBLE, info.findViewById(clsShared.getResourceID(info, "imgVMondayYes", "id")).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(clsShared.getResourceID(info, "imgVFridayNo", "id")).getVisibility());

		View code = info.findViewById(clsShared.getResourceID(info, "relVCode", "id"));
		// The code stays hidden until the Show button is pressed.
		assertEquals(View.GONE, code.getVisibility());
		info.findViewById(clsShared.getResourceID(info, "cmdVoucherShow", "id")).performClick();
		assertEquals(View.VISIBLE, code.getVisibility());
		assertEquals("BRAZZ10", text(page, "lblVCode"));

		info.findViewById(clsShared.getResourceID(info, "llVTCs", "id")).performClick();
		Dialog terms = ShadowDialog.getLatestDialog();
		// The dialog's ids are resolved against the VoucherInfo context, since both belong to the
		// same package.
		assertEquals("Not with any other offer.\nLunch and dinner.", ((TextView) terms.findViewById(clsShared.getResourceID(info, "txtMore", "id"))).getText().toString());

		// Tapping the item row sets CurrentTownItem to that voucher's item before
		// AlternateItemView is started.
		info.findViewById(clsShared.getResourceID(info, "llVIName1", "id")).performClick();
		assertEquals(AlternateItemView.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(clsShared.CurrentTownItem);
		assertEquals("Brazz", clsShared.CurrentTownItem.get_name());
	}
}
