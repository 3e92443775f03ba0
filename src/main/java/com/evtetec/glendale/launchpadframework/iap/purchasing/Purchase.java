/*
 * Parses the purchase JSON once. productId and purchaseToken are required and throw JSONException
 * when absent, while orderId and developerPayload read as empty strings when missing.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase data JSON that Google Play hands back.
 */
public class Purchase
{
	private final String mOrderId;
	private final String mSku;
	private final String mToken;
	private final String mDeveloperPayload;

	// Missing data reads as invalid JSON
	public Purchase(String purchaseData) throws JSONException
	{
		JSONObject json = new JSONObject(purchaseData == null ? "" : purchaseData);
		mOrderId = json.optString("orderId");
		mSku = json.getString("productId");
		mToken = json.getString("purchaseToken");
		mDeveloperPayload = json.optString("developerPayload");
	}

	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
}
