// Stand-in for Amazon's in-app purchasing SDK (version 1 API) and its store, which no registry serves.
// A sandbox: it sells the products of the JSON catalog file named by the system property store.catalog,
// and answers the registered observer on the main thread, as the SDK does. It answers unpaid (FAILED);
// only a test's own call to setPaid(true) lets purchases succeed. Entitlements and subscriptions bought
// stay owned for as long as the observer's registration.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PurchasingManager {

	static final String kUserId = "sandbox-user";

	private static BasePurchasingObserver sObserver;
	private static boolean sPaid = false;
	private static final Map<String, Receipt> sOwned = new HashMap<String, Receipt>();

	private PurchasingManager() {
	}

	// For tests only: whether purchases are paid
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	// Starts a sandbox session for the observer: nothing owned yet
	public static void registerObserver(BasePurchasingObserver observer) {
		sObserver = observer;
		sOwned.clear();
		answer(new Runnable() {
			@Override
			public void run() {
				// This always reports sandbox mode, whereas the SDK passes false when the app runs
				// against the live Appstore.
				sObserver.onSdkAvailable(true);
			}
		});
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		Map<String, Item> catalog = readCatalog();
		ItemDataResponse.ItemDataRequestStatus status = ItemDataResponse.ItemDataRequestStatus.FAILED;
		Map<String, Item> items = new HashMap<String, Item>();
		if (catalog != null) {
			status = ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL;
			for (String sku : skus) {
				if (catalog.containsKey(sku)) {
					items.put(sku, catalog.get(sku));
				} else {
					status = ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
				}
			}
		}
		final ItemDataResponse response = new ItemDataResponse(status, items);
		answer(new Runnable() {
			@Override
			public void run() {
				sObserver.onItemDataResponse(response);
			}
		});
		return UUID.randomUUID().toString();
	}

	public static String initiatePurchaseRequest(String sku) {
		String requestId = UUID.randomUUID().toString();
		Map<String, Item> catalog = readCatalog();
		Item item = catalog == null ? null : catalog.get(sku);
		PurchaseResponse.PurchaseRequestStatus status;
		Receipt receipt = null;
		if (catalog == null) {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		} else if (item == null) {
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		} else if (!sPaid) {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		} else if (sOwned.containsKey(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		} else {
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			boolean isSubscription = item.getItemType() == Item.ItemType.SUBSCRIPTION;
			receipt = new Receipt(sku, item.getItemType(), UUID.randomUUID().toString(),
					isSubscription ? new SubscriptionPeriod(new Date(), null) : null);
			if (item.getItemType() != Item.ItemType.CONSUMABLE) {
				sOwned.put(sku, receipt);
			}
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, kUserId, status, receipt);
		answer(new Runnable() {
			@Override
			public void run() {
				sObserver.onPurchaseResponse(response);
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		// This always answers with one SUCCESSFUL page that has no revoked SKUs, hands back the
		// given offset and sets isMore to false; the SDK pages through receipts and returns a new
		// offset for the next request.
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(kUserId,
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				new LinkedHashSet<Receipt>(sOwned.values()), Collections.<String>emptySet(), offset, false);
		answer(new Runnable() {
			@Override
			public void run() {
				sObserver.onPurchaseUpdatesResponse(response);
			}
		});
		return UUID.randomUUID().toString();
	}

	private static void answer(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}

	// The catalog's products by SKU, or null when the file can't be read
	private static Map<String, Item> readCatalog() {
		try {
			File file = new File(System.getProperty("store.catalog"));
			JSONArray products = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
					.getJSONArray("products");
			Map<String, Item> catalog = new HashMap<String, Item>();
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				catalog.put(product.getString("sku"), new Item(product.getString("sku"),
						Item.ItemType.valueOf(product.getString("type")), product.getString("price"), product.getString("title")));
			}
			return catalog;
		} catch (Exception e) {
			return null;
		}
	}
}
