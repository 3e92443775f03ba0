/*
 * Runs DMOIAP_goo against a PlayStoreService that setUp registers for the Play store's billing
 * component, so billing binds to an in-process store. Each test calls configure before any billing
 * call that should succeed. It reads DMOIAP's JSON callbacks from RecordingActivity's queues with
 * await, and closes any buy screen with finishBuyFlow. The store answers canceled unless
 * setPaid(true) was called first.
 */
package com.evtetec.glendale.launchpadframework.iap;

import static com.evtetec.glendale.launchpadframework.iap.RecordingActivity.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.PlayStoreService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DMOIAPGooTest {

	static final String COINS = "com.evtetec.glendale.coins_100";
	static final String UNLOCK = "com.evtetec.glendale.unlock_all";

	private RecordingActivity activity;
	private ShadowApplication application;
	private PlayStoreService store;
	private DMOIAP_goo iap;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
		application = shadowOf(activity.getApplication());
		store = new PlayStoreService(activity);
		// bindService for this component gets store's binder, so tests can also inspect the store
		// directly.
		application.setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		iap = new DMOIAP_goo(activity);
	}

	private void configure() {
		iap.configure("public-key");
		// Robolectric delivers the service connection on the main looper, so billing is set up
		// only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The store's buy screen closes, and the game's Activity hands its result to DMOIAP
	private void finishBuyFlow() {
		Instrumentation.ActivityResult result = store.finishBuyFlow();
		// The request code is the one DMOIAP used to start the buy intent; the assert checks that
		// DMOIAP claims this result as its own.
		assertTrue(iap.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				result.getResultCode(), result.getResultData()));
	}

	private boolean storeOwns(String sku) throws Exception {
		return store.getPurchases(3, activity.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku);
	}

	@Test
	public void purchasesAreAllowedOnlyOnceBillingIsSetUp() {
		// Before configure both calls are refused, and the refusal is recorded as the not-allowed
		// error.
		assertFalse(iap.purchaseProduct(COINS, true));
		assertFalse(iap.restorePurchases());
		assertEquals(DMOIAP.kErrorCodeInAppPurchaseNotAllowed, iap.getLastError());

		configure();
		assertTrue(iap.restorePurchases());
	}

	@Test
	public void purchasesStayDisallowedWhenThePlayStoreCannotBeBound() {
		// bindService for the billing action then fails, so configure never gets a connection and
		// billing stays off.
		application.declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		configure();
		assertFalse(iap.restorePurchases());
	}

	@Test
	public void productInfoListsTheCatalogProductsAsked() throws Exception {
		configure();
		// Two catalog SKUs and one unknown: the store drops the unknown one from its details,
		// which leaves two products.
		iap.getInfoForProducts(COINS + "," + UNLOCK + ",com.evtetec.glendale.unknown");

		JSONObject info = await(activity.productInfos);
		assertEquals(DMOIAP.kErrorCodeNoError, info.getInt("errorCode"));
		JSONArray products = info.getJSONArray("products");
		assertEquals(2, products.length());
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			if (product.getString("appStoreId").equals(COINS)) {
				assertEquals("100 Coins", product.getString("name"));
				assertEquals("$0.99", product.getString("realCost"));
				assertEquals("$0.99", product.getString("formattedRealCost"));
			} else {
				assertEquals(UNLOCK, product.getString("appStoreId"));
			}
		}
	}

	@Test
	public void anUnpaidPurchaseFails() throws Exception {
		configure();
		// The store starts unpaid, so the buy screen ends canceled and DMOIAP reports a failure
		// that still names the product.
		assertTrue(iap.purchaseProduct(COINS, true));
		finishBuyFlow();

		JSONObject purchase = await(activity.purchases);
		assertEquals(DMOIAP.kErrorCodeInAppPurchaseFailed, purchase.getInt("errorCode"));
		assertEquals(COINS, purchase.getString("productId"));
	}

	@Test
	public void aPaidConsumableSucceedsAndIsConsumed() throws Exception {
		configure();
		store.setPaid(true);
		iap.purchaseProduct(COINS, true);
		finishBuyFlow();

		JSONObject purchase = await(activity.purchases);
		assertEquals(DMOIAP.kErrorCodeNoError, purchase.getInt("errorCode"));
		assertEquals(COINS, purchase.getString("productId"));
		assertFalse(purchase.getString("receiptData").isEmpty());
		// Consuming reaches the store off the main thread, so this waits up to 500 rounds of 10
		// ms, about 5 seconds, for COINS to stop being owned before the final check.
		for (int i = 0; i < 500 && storeOwns(COINS); i++) {
			Thread.sleep(10);
		}
		assertFalse(storeOwns(COINS));
	}

	@Test
	public void anUnknownProductFailsWithoutABuyScreen() throws Exception {
		configure();
		store.setPaid(true);
		// The store gives no buy intent for a SKU outside its catalog, so the failure arrives
		// without any finishBuyFlow.
		iap.purchaseProduct("com.evtetec.glendale.unknown", false);

		assertEquals(DMOIAP.kErrorCodeInAppPurchaseFailed, await(activity.purchases).getInt("errorCode"));
	}

	@Test
	public void restoreListsTheOwnedProducts() throws Exception {
		configure();
		store.setPaid(true);
		// Bought as not consumable, UNLOCK stays owned at the store; its purchase callback is
		// taken off the queue before restoring.
		iap.purchaseProduct(UNLOCK, false);
		finishBuyFlow();
		await(activity.purchases);

		assertTrue(iap.restorePurchases());
		JSONObject restore = await(activity.restores);
		assertEquals(DMOIAP.kErrorCodeNoError, restore.getInt("errorCode"));
		assertEquals("[\"" + UNLOCK + "\"]", restore.getJSONArray("productIds").toString());
	}

	@Test
	public void pauseClosesBillingAndResumeSetsItUpAgain() throws Exception {
		configure();
		iap.pause();
		assertEquals(1, application.getUnboundServiceConnections().size());

		iap.resume();
		// Resume binds again, and idling delivers the new connection before restorePurchases.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(iap.restorePurchases());
		assertEquals(DMOIAP.kErrorCodeNoError, await(activity.restores).getInt("errorCode"));
	}

	@Test
	public void pauseDuringAPurchaseKeepsBillingOpen() throws Exception {
		configure();
		iap.purchaseProduct(COINS, true);
		// A buy screen is still open, so pause leaves billing bound for that screen's result.
		iap.pause();
		assertTrue(application.getUnboundServiceConnections().isEmpty());

		finishBuyFlow();
		assertEquals(DMOIAP.kErrorCodeInAppPurchaseFailed, await(activity.purchases).getInt("errorCode"));
	}
}
