/*
 * Runs each native plug-in once, in the order a game would, inside a Robolectric activity, and
 * prints what each one returns or calls back. runGame first sets the device's version name and
 * disk figures. It then goes through the email manager, the environment bridge and the asset
 * bridge, and finally the two store classes, binding PlayStoreService first so that the Google
 * store's bindService reaches it. GameActivity counts delegate callbacks, and awaitCallback waits
 * until that count moves past callbacksSeen. Each store request must therefore be followed by one
 * awaitCallback before the next request.
 */
package com.evtetec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.PlayStoreService;
import com.evtetec.emailmanager.EmailManager;
import com.evtetec.glendale.amps.AMPSBridge;
import com.evtetec.glendale.environmentmanager.EnvironmentManagerBridge;
import com.evtetec.glendale.launchpadframework.iap.DMOIAP;
import com.evtetec.glendale.launchpadframework.iap.DMOIAPDelegateProtocol;
import com.evtetec.glendale.launchpadframework.iap.DMOIAP_ama;
import com.evtetec.glendale.launchpadframework.iap.DMOIAP_goo;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The example host: it does the Unity game's part, on Android under Robolectric, with the stand-ins of
 * stubs/ for Unity, the stores and the asset library. Run it with `mvn -q test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {

	/**
	 * COINS is always bought with the flag true and UNLOCK with false; the Amazon tests show these
	 * as CONSUMABLE and ENTITLED receipts.
	 */
	static final String COINS = "com.evtetec.glendale.coins_100";
	static final String UNLOCK = "com.evtetec.glendale.unlock_all";
	/**
	 * A path relative to the working directory, passed as both server-list arguments of
	 * AMPSBridge.
	 */
	static final String SERVER_LIST = "example/assets/serverlist.json";

	/** The game's Activity: it hands itself to the plug-ins and prints each purchase callback. */
	public static class GameActivity extends Activity implements DMOIAPDelegateProtocol {
		/**
		 * Incremented by every delegate callback and read by awaitCallback. callbacksSeen is the
		 * count when the last wait ended, so a difference means a new callback has arrived.
		 */
		final AtomicInteger callbacks = new AtomicInteger();
		int callbacksSeen = 0;
		/**
		 * Set by configureAndAskInfo and null before that. The lifecycle and result overrides
		 * check for null because setup() resumes the activity before any store exists.
		 */
		DMOIAP iap;

		@Override
		public void onPurchaseProduct(String jsonString) {
			print("onPurchaseProduct " + jsonString);
			callbacks.incrementAndGet();
		}

		@Override
		public void onGetInfoForProducts(String jsonString) {
			print("onGetInfoForProducts " + jsonString);
			callbacks.incrementAndGet();
		}

		@Override
		public void onRestorePurchases(String jsonString) {
			print("onRestorePurchases " + jsonString);
			callbacks.incrementAndGet();
		}

		// The game pauses and resumes the store plug-in with itself
		@Override
		protected void onPause() {
			super.onPause();
			if (iap != null) {
				iap.pause();
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			if (iap != null) {
				iap.resume();
			}
		}

		// The store's buy screen answers here; the game passes it on to DMOIAP
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// A result that no store exists for, or that DMOIAP returns false for, falls back to
			// Activity's default handling.
			if (iap == null || !iap.onActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	static void print(String line) {
		System.out.println(">> " + line);
	}

	static void idle() {
		// Runs every task queued on the main looper so far, which includes results that the
		// billing code posts there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Lets the main looper and the billing threads run until the Activity has had its next callback
	static void awaitCallback(GameActivity activity) throws InterruptedException {
		// Polls at most 500 times with 10 ms sleeps, about five seconds plus idle time, and then
		// gives up silently.
		for (int i = 0; i < 500 && activity.callbacks.get() == activity.callbacksSeen; i++) {
			idle();
			Thread.sleep(10);
		}
		// Resyncs even after a timeout, so the next wait starts from the current count. Example:
		// callbacks at 3 and seen at 2 skips the loop and sets seen to 3.
		activity.callbacksSeen = activity.callbacks.get();
	}

	// What the game does first with either store: a purchase refused before configure, then product info
	static void configureAndAskInfo(GameActivity activity, DMOIAP iap, String key) throws InterruptedException {
		activity.iap = iap;
		print("purchaseProduct before configure: " + iap.purchaseProduct(COINS, true) + ", getLastError " + iap.getLastError());
		// The idle after configure lets whatever configure queued on the main looper, such as a
		// service connection, run before the info request.
		iap.configure(key);
		idle();
		// The third SKU is in no catalog; the Amazon test expects only the two known products
		// back.
		iap.getInfoForProducts(COINS + "," + UNLOCK + ",com.evtetec.glendale.unknown");
		awaitCallback(activity);
	}

	@Test
	public void runGame() throws Exception {
		// Sends android.util.Log output to stdout, so plug-in logs interleave with the ">>" lines.
		ShadowLog.stream = System.out;
		// setup() takes the activity through create, start and resume before the plug-ins receive
		// it.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = game.get();
		// the device: the game's manifest version, and its disk
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0.03";
		// Gives the data partition a block count and free blocks, which getDiskSpaceFreeMegabytes
		// reads.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 262144, 262144);

		print("-- Email");
		// Sent before Init, so it starts no activity and only logs an error, as EmailManagerTest
		// checks.
		EmailManager.GetInstance().SendEmail("support@example.com", "Before Init", "dropped");
		EmailManager.Init(activity);
		EmailManager.GetInstance().SendEmail("support@example.com", "Feedback", "<p>Hello <b>team</b></p>");
		// This relies on the Init above; without Init nothing is started, sent is null, and the
		// next line throws.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		// The text extra is HTML-converted, so toString drops the tags and trim removes trailing
		// whitespace.
		print("started " + sent.getAction() + " type=" + sent.getType()
				+ " to=" + Arrays.toString(sent.getStringArrayExtra(Intent.EXTRA_EMAIL))
				+ " subject=" + sent.getStringExtra(Intent.EXTRA_SUBJECT)
				+ " text=" + sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

		print("-- Environment");
		// Both values print as empty strings until a context is set.
		print("bundle before setContext: '" + EnvironmentManagerBridge.getBundleIdentifier() + "' '"
				+ EnvironmentManagerBridge.getBundleVersion() + "'");
		EnvironmentManagerBridge.setContext(activity);
		print("bundle " + EnvironmentManagerBridge.getBundleIdentifier() + " " + EnvironmentManagerBridge.getBundleVersion());
		print("locale " + EnvironmentManagerBridge.getLocale() + ", API level " + EnvironmentManagerBridge.getAPILevel()
				+ ", Kindle Fire " + EnvironmentManagerBridge.getIsKindleFire());
		print("free disk " + EnvironmentManagerBridge.getDiskSpaceFreeMegabytes() + " MB");

		print("-- Asset catalog");
		// Arguments as in AMPSBridgeTest: the Unity object name, a tag carried in every message,
		// two server-list paths, the download directory, platform, user, locale and quality.
		AMPSBridge amps = new AMPSBridge("AssetManager", "demo", SERVER_LIST, SERVER_LIST, "target/example-downloads",
				"android", "player1", EnvironmentManagerBridge.getLocale(), "HD");
		// The load result is delivered on the main looper, so the catalog is read only after idle.
		idle();
		String serverCatalog = amps.getServerAssetCatalog();
		print("server catalog " + serverCatalog);
		// Adds the first server asset. The local catalog is keyed by asset name, so repeating this
		// call still leaves one entry.
		amps.addAssetToLocalAssetCatalog(new JSONObject(serverCatalog).getJSONArray("assets").getJSONObject(0).toString());
		print("local catalog " + amps.getCurrentLocalAssetCatalog());
		amps.getDMOAssetManager().downloadAsset("intro");
		amps.getDMOAssetManager().downloadAsset("castle");
		// Built only for the load messages that idle() then delivers; the instance is not kept.
		new AMPSBridge("AssetManager", "missing", "", "example/assets/missing.json", "target/example-downloads",
				"android", "player1", "en_US", "HD");
		idle();

		print("-- Google Play purchases");
		PlayStoreService playStore = new PlayStoreService(activity);
		// Makes a bindService from this application hand the PlayStoreService binder to the
		// connection.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), playStore);
		playStore(game, new DMOIAP_goo(activity), playStore);

		print("-- Amazon purchases");
		DMOIAP_ama amazon = new DMOIAP_ama(activity);
		// The Amazon store takes an empty key.
		configureAndAskInfo(activity, amazon, "");
		print("purchaseProduct " + amazon.purchaseProduct(UNLOCK, false));
		awaitCallback(activity);
		print("restorePurchases " + amazon.restorePurchases());
		awaitCallback(activity);
	}

	/**
	 * The game is paused while the buy screen covers it and resumed afterwards, so GameActivity
	 * forwards pause and resume to the store around the purchase.
	 */
	private void playStore(ActivityController<GameActivity> game, DMOIAP_goo google, PlayStoreService playStore)
			throws Exception {
		GameActivity activity = game.get();
		configureAndAskInfo(activity, google, "game-public-key");

		print("purchaseProduct " + google.purchaseProduct(COINS, true));
		// the store's buy screen covers the game, then hands back its result
		game.pause();
		// finishBuyFlow supplies the result code and data that the buy screen would return.
		Instrumentation.ActivityResult buyScreen = playStore.finishBuyFlow();
		// Reuses the request code of the last startIntentSenderForResult, so that IabHelper
		// matches it. Any other code would return false and reach Activity's own handler.
		activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
				buyScreen.getResultCode(), buyScreen.getResultData());
		game.resume();
		awaitCallback(activity);

		print("restorePurchases " + google.restorePurchases());
		awaitCallback(activity);

		print("the game goes to the background and comes back");
		// A second pause/resume cycle with no purchase pending; idle then runs whatever that
		// posted.
		game.pause();
		game.resume();
		idle();
	}
}
