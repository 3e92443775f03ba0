/*
 * Each delegate callback appends its JSON to the queue for its kind. await takes the oldest entry
 * while pumping the main looper, so tests see callbacks posted to the main thread and ones added
 * from other threads alike.
 */
package com.evtetec.glendale.launchpadframework.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The game's Activity as the purchase tests need it: it keeps each DMOIAP callback's JSON.
 */
public class RecordingActivity extends Activity implements DMOIAPDelegateProtocol {

	/**
	 * These are blocking queues, so billing threads can add callbacks while await polls.
	 */
	final BlockingQueue<String> purchases = new LinkedBlockingQueue<String>();
	final BlockingQueue<String> productInfos = new LinkedBlockingQueue<String>();
	final BlockingQueue<String> restores = new LinkedBlockingQueue<String>();

	@Override
	public void onPurchaseProduct(String jsonString) {
		purchases.add(jsonString);
	}

	@Override
	public void onGetInfoForProducts(String jsonString) {
		productInfos.add(jsonString);
	}

	@Override
	public void onRestorePurchases(String jsonString) {
		restores.add(jsonString);
	}

	// Runs the main looper until a callback arrives in the queue, from it or from a billing thread
	static JSONObject await(BlockingQueue<String> callbacks) throws Exception {
		// Each round idles the looper, then waits up to 10 ms, so 500 rounds give about 5 seconds
		// in all.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String json = callbacks.poll(10, TimeUnit.MILLISECONDS);
			if (json != null) {
				return new JSONObject(json);
			}
		}
		throw new AssertionError("no callback arrived");
	}
}
