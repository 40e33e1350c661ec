/*
 * Tests of rules in the shared classes: reading SOAP fields, voucher availability under a German
 * default locale, saving and reloading a consumer, and distance text. The SOAP objects are built
 * by hand, so the first two tests use no screen. The last two start Home for a context and its
 * preferences.
 */
package com.telralor.taunton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telralor.taunton.activities.Home;
import com.telralor.tga.shared.classes.clsConsumer;
import com.telralor.tga.shared.classes.clsGeoStuff;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsSoap;
import com.telralor.tga.shared.classes.clsVoucher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void soapReadersTakeEmptyAndMissingFieldsAndBothDateForms() {
		// Phone is an empty nested SoapObject rather than a primitive, while Email and ID are
		// missing altogether; both cases are read below.
		SoapObject item = new SoapObject("", "anyType").addProperty("Name", new SoapPrimitive("", "Name", "Brazz"))
				.addProperty("Phone", new SoapObject("", "anyType")).addProperty("Active", new SoapPrimitive("", "Active", "True"))
				.addProperty("Start", new SoapPrimitive("", "Start", "2013-08-01 09:30:00"))
				.addProperty("End", new SoapPrimitive("", "End", "2013-08-02T24:15:00.000"));
		// Asking for "name" finds the property "Name", so field lookup ignores case.
		assertEquals("Brazz", clsSoap.GetSoapString(item, "name"));
		assertEquals("", clsSoap.GetSoapString(item, "Phone"));
		assertEquals("", clsSoap.GetSoapString(item, "Email"));
		// A missing int reads as -1, just as a missing or empty string reads as "".
		assertEquals(-1, clsSoap.GetSoapInt(item, "ID"));
		assertTrue(clsSoap.GetSoapBool(item, "Active"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertEquals("2013-08-01 09:30", f.format(clsSoap.GetSoapDate(item, "Start")));
		// Both date forms parse, space-separated and T-separated with milliseconds. Hour 24 is
		// read as 00 on the same date, giving 2013-08-02 00:15.
		assertEquals("2013-08-02 00:15", f.format(clsSoap.GetSoapDate(item, "End")));
		// A value that is not a date gives null rather than an exception.
		assertNull(clsSoap.GetSoapDate(item, "Name"));
	}

	@Test
	public void aVoucherIsAvailableOnItsDaysInAnyLanguage() {
		Locale phone = Locale.getDefault();
		// A German default locale gives localised day names, yet a voucher listing English days
		// must still be available. The finally block restores the locale so later tests are not
		// affected.
		Locale.setDefault(Locale.GERMANY);
		try {
			clsVoucher everyDay = new clsVoucher(new SoapObject("", "anyType").addProperty("Availability",
					new SoapPrimitive("", "Availability", "Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday")));
			// With all seven days listed, availability holds on whatever day the test runs.
			assertTrue(everyDay.isAvailable());
		} finally {
			Locale.setDefault(phone);
		}
	}

	@Test
	public void aConsumerAwaitingUpdateIsStillAwaitingItWhenReloaded() throws Exception {
		Home home = Device.startHome();
		clsShared.consumer = new clsConsumer();
		clsShared.consumer.set_userName("tauntonfan");
		clsShared.consumer.set_guid("g-1");
		// requiresupdate must survive saving and reloading when it is true as well as when it is
		// false.
		clsShared.consumer.requiresupdate = true;
		clsShared.saveConsumer(home);
		// refreshConsumer reads back the TauntonTG preferences file that saveConsumer writes to.
		clsShared.refreshConsumer(home.getSharedPreferences("TauntonTG", 0));
		assertEquals("tauntonfan", clsShared.consumer.get_userName());
		assertTrue(clsShared.consumer.requiresupdate);
		clsShared.consumer.requiresupdate = false;
		clsShared.saveConsumer(home);
		clsShared.refreshConsumer(home.getSharedPreferences("TauntonTG", 0));
		assertEquals(false, clsShared.consumer.requiresupdate);
	}

	@Test
	public void distancesAreInKilometresWhenChosenAndBlankWithoutAPosition() throws Exception {
		Home home = Device.startHome();
		TextView tv = new TextView(home);
		// false asks for kilometres and true for miles; the same station gives "0.9 km" and "0.6
		// miles", rounded to one decimal.
		clsGeoStuff.getDistanceBetween(home, ItemInfoTest.item("Taunton Railway Station"), tv, false);
		assertEquals("0.9 km", tv.getText().toString());
		clsGeoStuff.getDistanceBetween(home, ItemInfoTest.item("Taunton Railway Station"), tv, true);
		assertEquals("0.6 miles", tv.getText().toString());
		clsGeoStuff.getDistanceBetween(home, ItemInfoTest.item("Lloyds Bank"), tv, true);
		// Lloyds Bank has no position, so the text is left blank rather than showing a distance.
		assertEquals("", tv.getText().toString());
	}
}
