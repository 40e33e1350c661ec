/*
 * Calls the town guide SOAP web service and turns its answers into app objects. Every request goes
 * through call, which posts a SOAP 1.1 envelope and returns null on any failure. newRequest adds
 * the shared app id. getList replaces a failed or non-object answer with an empty node, so each
 * list method returns an empty list rather than failing. The consumer calls read the shared
 * clsShared.consumer, which must be set first.
 */
package com.telralor.tga.shared.adapters;

import android.app.Activity;
import android.util.Log;

import com.telralor.tga.shared.classes.clsConsumer;
import com.telralor.tga.shared.classes.clsShared;
import com.telralor.tga.shared.classes.clsSpecialOffer;
import com.telralor.tga.shared.classes.clsTownItem_v2;
import com.telralor.tga.shared.classes.clsVoucher;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.util.ArrayList;

public class wsAdapter {
	private static final String URL = "https://www.tgaservice.example/TGAService.asmx";
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final int TIMEOUT = 20000;

	/**************************************************************************
	 * Sends one request to the town guide web service; null when it fails
	 **************************************************************************/
	private Object call(SoapObject request) {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Marks the envelope for a .NET service. The SOAPAction sent below is the namespace
		// followed by the method name, such as NAMESPACE + "GetVouchers".
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		try {
			// Waits at most TIMEOUT ms (20 s). Any exception, including a fault raised by
			// getResponse, is logged and becomes null.
			new HttpTransportSE(URL, TIMEOUT).call(NAMESPACE + request.getName(), envelope);
			return envelope.getResponse();
		} catch (Exception e) {
			Log.d("wsAdapter", request.getName() + " failed: " + e);
			return null;
		}
	}

	private SoapObject newRequest(String method) {
		return new SoapObject(NAMESPACE, method).addProperty("appID", clsShared.AppID);
	}

	private SoapObject getList(SoapObject request) {
		Object response = call(request);
		return response instanceof SoapObject ? (SoapObject) response : new SoapObject(NAMESPACE, "anyType");
	}

	public int checkForUpdates(Activity activity, String dateLastChecked) {
		Object response = call(newRequest("CheckForUpdates").addProperty("lastChecked", dateLastChecked));
		try {
			// A null response throws inside the try, so no answer and a non-numeric answer both
			// give 0. For example " 3 " gives 3.
			return Integer.parseInt(response.toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public ArrayList<clsTownItem_v2> getUpdateData(Activity activity, String dateLastChecked) {
		ArrayList<clsTownItem_v2> retVal = new ArrayList<clsTownItem_v2>();
		SoapObject items = getList(newRequest("GetUpdateData").addProperty("lastChecked", dateLastChecked));
		// Each child of the answer must be a SoapObject, because a failed cast here is not caught.
		// With the empty node from getList the loop runs zero times.
		for (int i = 0; i < items.getPropertyCount(); i++)
			retVal.add(new clsTownItem_v2((SoapObject) items.getProperty(i)));
		return retVal;
	}

	public ArrayList<clsSpecialOffer> getSpecialOffers() {
		ArrayList<clsSpecialOffer> retVal = new ArrayList<clsSpecialOffer>();
		SoapObject offers = getList(newRequest("GetSpecialOffers"));
		for (int i = 0; i < offers.getPropertyCount(); i++)
			retVal.add(new clsSpecialOffer((SoapObject) offers.getProperty(i)));
		return retVal;
	}

	public ArrayList<clsVoucher> getVouchers(int townID, boolean allTowns) {
		ArrayList<clsVoucher> retVal = new ArrayList<clsVoucher>();
		// Built without newRequest, so the town id goes under the appID key and a caller can ask
		// for another town's vouchers. The overload below passes the shared AppID.
		SoapObject request = new SoapObject(NAMESPACE, "GetVouchers").addProperty("appID", townID).addProperty("allTowns", allTowns);
		SoapObject vouchers = getList(request);
		for (int i = 0; i < vouchers.getPropertyCount(); i++)
			retVal.add(new clsVoucher((SoapObject) vouchers.getProperty(i)));
		return retVal;
	}

	public ArrayList<clsVoucher> getVouchers(boolean allTowns) {
		return getVouchers(clsShared.AppID, allTowns);
	}

	private SoapObject addConsumer(SoapObject request) {
		clsConsumer c = clsShared.consumer;
		// Properties are added in this fixed order after whatever the request already holds, so
		// updateConsumer's GUID fields come before the consumer's own.
		return request.addProperty("UserName", c.get_userName()).addProperty("Password", c.get_password())
				.addProperty("FirstName", c.get_fName()).addProperty("LastName", c.get_lName())
				.addProperty("Email", c.get_email()).addProperty("ReceiveEmails", c.get_receiveEmails())
				.addProperty("AgeRange", c.get_ageRange()).addProperty("Gender", c.get_gender());
	}

	public String postConsumer() {
		Object response = call(addConsumer(newRequest("PostConsumer")));
		// No answer or a blank one becomes "-1". Otherwise the answer text is returned untrimmed.
		return response == null || response.toString().trim().equals("") ? "-1" : response.toString();
	}

	public String updateConsumer() {
		SoapObject request = newRequest("UpdateConsumer").addProperty("GUID", clsShared.consumer.get_guid())
				.addProperty("OrigGUID", clsShared.consumer.get_origGUID());
		Object response = call(addConsumer(request));
		// Failure is reported as text starting with ERROR rather than as null.
		return response == null ? "ERROR: no response" : response.toString();
	}
}
