/*
 * Checks DMOIAP_ama against PurchasingManager. Purchases are refused until configure has run and
 * the looper has idled, and product info lists only known SKUs. Purchases succeed only after
 * setPaid(true), and restore lists owned entitlements. Each callback's JSON is read with await on
 * the activity's per-callback field. tearDown resets the static paid flag so it doesn't carry into
 * the next test.
 */
package com.evtetec.glendale.launchpadframework.iap;

import static com.evtetec.glendale.launchpadframework.iap.DMOIAPGooTest.COINS;
import static com.evtetec.glendale.launchpadframework.iap.DMOIAPGooTest.UNLOCK;
import static com.evtetec.glendale.launchpadframework.iap.RecordingActivity.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DMOIAPAmaTest {

	private RecordingActivity activity;
	private DMOIAP_ama iap;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
		iap = new DMOIAP_ama(activity);
	}

	@After
	public void tearDown() {
		PurchasingManager.setPaid(false);
	}

	private void configure() {
		iap.configure("key");
		// Lets whatever configure posted to the main looper run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void purchasesAreAllowedOnceTheSdkIsAvailable() {
		// Before configure, the call returns false and sets kErrorCodeInAppPurchaseNotAllowed as
		// the last error.
		assertFalse(iap.purchaseProduct(COINS, true));
		assertEquals(DMOIAP.kErrorCodeInAppPurchaseNotAllowed, iap.getLastError());

		configure();
		// True means only that the request was accepted; the outcome arrives later through
		// onPurchaseProduct.
		assertTrue(iap.purchaseProduct(COINS, true));
	}

	@Test
	public void productInfoListsTheCatalogProductsAsked() throws Exception {
		configure();
		iap.getInfoForProducts(COINS + "," + UNLOCK + ",com.evtetec.glendale.unknown");

		JSONObject info = await(activity.productInfos);
		assertEquals(DMOIAP.kErrorCodeNoError, info.getInt("errorCode"));
		JSONArray products = info.getJSONArray("products");
		assertEquals(2, products.length());
		// The product order isn't fixed, so UNLOCK is found by its appStoreId.
		JSONObject unlock = products.getJSONObject(0).getString("appStoreId").equals(UNLOCK)
				? products.getJSONObject(0) : products.getJSONObject(1);
		assertEquals("Unlock All Levels", unlock.getString("name"));
		assertEquals("$4.99", unlock.getString("realCost"));
	}

	@Test
	public void unpaidAndUnknownPurchasesFail() throws Exception {
		configure();
		// With paid false, even a known SKU fails.
		iap.purchaseProduct(COINS, true);
		assertEquals(DMOIAP.kErrorCodeInAppPurchaseFailed, await(activity.purchases).getInt("errorCode"));

		PurchasingManager.setPaid(true);
		// Being paid doesn't help an SKU that is in no catalog.
		iap.purchaseProduct("com.evtetec.glendale.unknown", true);
		assertEquals(DMOIAP.kErrorCodeInAppPurchaseFailed, await(activity.purchases).getInt("errorCode"));
	}

	@Test
	public void aPaidPurchaseSucceedsWithItsReceipt() throws Exception {
		configure();
		PurchasingManager.setPaid(true);
		iap.purchaseProduct(COINS, true);

		JSONObject purchase = await(activity.purchases);
		assertEquals(DMOIAP.kErrorCodeNoError, purchase.getInt("errorCode"));
		assertEquals(COINS, purchase.getString("productId"));
		assertTrue(purchase.getBoolean("useSandbox"));
		// receiptData is itself a JSON string and is parsed again here.
		JSONObject receipt = new JSONObject(purchase.getString("receiptData"));
		assertEquals(COINS, receipt.getString("sku"));
		assertEquals("CONSUMABLE", receipt.getString("itemType"));
		assertFalse(receipt.getString("purchaseToken").isEmpty());
		assertFalse(receipt.getString("userId").isEmpty());
	}

	@Test
	public void anOwnedEntitlementSucceedsWithoutAReceipt() throws Exception {
		configure();
		PurchasingManager.setPaid(true);
		iap.purchaseProduct(UNLOCK, false);
		assertEquals("ENTITLED",
				new JSONObject(await(activity.purchases).getString("receiptData")).getString("itemType"));

		// Buying an owned entitlement again succeeds, but with no receiptData.
		iap.purchaseProduct(UNLOCK, false);
		JSONObject again = await(activity.purchases);
		assertEquals(DMOIAP.kErrorCodeNoError, again.getInt("errorCode"));
		assertEquals(UNLOCK, again.getString("productId"));
		assertFalse(again.has("receiptData"));
	}

	@Test
	public void restoreListsTheOwnedEntitlements() throws Exception {
		configure();
		PurchasingManager.setPaid(true);
		iap.purchaseProduct(UNLOCK, false);
		iap.purchaseProduct(COINS, true);
		await(activity.purchases);
		// Both purchase callbacks are drained before restore, so the next await reads the restore
		// result.
		await(activity.purchases);

		assertTrue(iap.restorePurchases());
		JSONObject restore = await(activity.restores);
		assertEquals(DMOIAP.kErrorCodeNoError, restore.getInt("errorCode"));
		// Only the entitlement is listed; the consumable COINS bought alongside it is not.
		assertEquals("[\"" + UNLOCK + "\"]", restore.getJSONArray("productIds").toString());
	}
}
