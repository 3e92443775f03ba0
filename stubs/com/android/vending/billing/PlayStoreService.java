// Stand-in for the Play store's billing service, which can't be had here. It sells the products of the
// JSON catalog file named by the system property store.catalog, all as in-app items. It answers unpaid:
// its buy screen ends as canceled by the user. Only a test's own call to setPaid(true) lets a purchase
// go through; the purchase then stays owned until it is consumed. Tests and the example register it
// for bindService, as a device provides the Play store.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayStoreService extends IInAppBillingService.Stub {

	// Response codes of the billing API
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ERROR = 6;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private boolean mPaid = false;
	private String mPendingSku;
	private String mPendingPayload;
	private int mOrderCount = 0;
	// purchase data of owned items, by SKU
	private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();

	public PlayStoreService(Context context) {
		mContext = context;
	}

	// For tests only: whether the buy screen pays
	public synchronized void setPaid(boolean paid) {
		mPaid = paid;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" is supported here; the Play store also answers OK for "subs" where
		// subscriptions are available.
		return (apiVersion >= 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		Map<String, JSONObject> catalog = readCatalog();
		if (catalog == null) {
			answer.putInt("RESPONSE_CODE", RESULT_ERROR);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalog.containsKey(sku)) {
				// Each detail holds only productId, type, price and title; the Play store's SKU
				// details also carry description, price_amount_micros and price_currency_code.
				details.add(catalog.get(sku).toString());
			}
		}
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	// A buy intent for a catalog product that isn't owned; it opens this store's buy screen
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle answer = new Bundle();
		Map<String, JSONObject> catalog = readCatalog();
		if (catalog == null || !catalog.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
		} else if (mOwned.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
		} else {
			mPendingSku = sku;
			mPendingPayload = developerPayload;
			Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putParcelable("BUY_INTENT",
					PendingIntent.getActivity(mContext, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	// What the buy screen of the last buy intent hands back: canceled unless paid, else the purchase data
	public synchronized Instrumentation.ActivityResult finishBuyFlow() {
		Intent data = new Intent();
		if (!mPaid || mPendingSku == null) {
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			mPendingSku = null;
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		JSONObject purchase = new JSONObject();
		try {
			purchase.put("orderId", "GPA.STANDIN-" + (++mOrderCount));
			purchase.put("packageName", mContext.getPackageName());
			purchase.put("productId", mPendingSku);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", mPendingPayload);
			purchase.put("purchaseToken", UUID.randomUUID().toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		mOwned.put(mPendingSku, purchase);
		mPendingSku = null;
		data.putExtra("RESPONSE_CODE", RESULT_OK);
		data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
		// The signature is empty, where the Play store sends a Base64 RSA signature of the
		// purchase data.
		data.putExtra("INAPP_DATA_SIGNATURE", "");
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Ignores type and continuationToken and lists every owned item in one answer; the Play
		// store lists only the asked type and pages long lists with INAPP_CONTINUATION_TOKEN.
		ArrayList<String> skus = new ArrayList<String>(mOwned.keySet());
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : mOwned.values()) {
			data.add(purchase.toString());
			signatures.add("");
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
			if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	// The catalog's products as SKU details, by SKU, or null when the file can't be read
	private static Map<String, JSONObject> readCatalog() {
		try {
			File file = new File(System.getProperty("store.catalog"));
			JSONArray products = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
					.getJSONArray("products");
			Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				JSONObject details = new JSONObject();
				details.put("productId", product.getString("sku"));
				details.put("type", "inapp");
				details.put("price", product.getString("price"));
				details.put("title", product.getString("title"));
				catalog.put(product.getString("sku"), details);
			}
			return catalog;
		} catch (Exception e) {
			return null;
		}
	}
}
