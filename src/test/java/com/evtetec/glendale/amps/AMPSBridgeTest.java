/*
 * Exercises AMPSBridge against a temporary server list of two assets: intro, with deploymentType 1
 * and a file beside the list, and castle, with type 0 and no file. The bridge's messages to Unity
 * are read back from ShadowLog under UnityPlayer.kLogTag as "object method json". setUp clears the
 * log so each test sees only its own messages. loadedBridge idles the main looper because load
 * results are delivered there.
 */
package com.evtetec.glendale.amps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AMPSBridgeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File serverList;

	@Before
	public void setUp() throws Exception {
		serverList = folder.newFile("serverlist.json");
		Files.write(serverList.toPath(), ("{\"assets\":["
				+ asset("intro", "intro.bundle", 1) + "," + asset("castle", "castle.bundle", 0) + "]}")
				.getBytes(StandardCharsets.UTF_8));
		// Only intro has a file next to the list; the download test expects intro to install and
		// castle to fail.
		Files.write(folder.newFile("intro.bundle").toPath(), "intro".getBytes(StandardCharsets.UTF_8));
		ShadowLog.clear();
	}

	private static String asset(String name, String fileName, int deploymentType) {
		return "{\"assetName\":\"" + name + "\",\"assetFileName\":\"" + fileName + "\",\"deploymentType\":"
				+ deploymentType + ",\"userAssetType\":\"level\",\"assetVersion\":\"1.0\",\"assetLocale\":\"en_US\","
				+ "\"assetQuality\":\"HD\",\"isArchive\":false,\"isInstalled\":false,\"isVerified\":true,"
				+ "\"fileSizeCompressed\":5,\"description\":\"" + name + " level\"}";
	}

	private AMPSBridge loadedBridge(String serverListPath) {
		AMPSBridge bridge = new AMPSBridge("AssetManager", "t", serverListPath, serverListPath,
				new File(folder.getRoot(), "local").getPath(), "android", "user", "en_US", "HD");
		shadowOf(Looper.getMainLooper()).idle();
		return bridge;
	}

	// Each Unity message: the game object, the method and its JSON
	private static List<String[]> unityMessages() {
		List<String[]> messages = new ArrayList<String[]>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.kLogTag)) {
			// The limit of 3 keeps the JSON whole even when an error message inside it contains
			// spaces.
			messages.add(item.msg.split(" ", 3));
		}
		return messages;
	}

	@Test
	public void serverListLoadIsSentToUnity() throws Exception {
		// The messages accumulate in load order, so indexes 0, 1 and 2 belong to the good, missing
		// and truncated lists.
		loadedBridge(serverList.getPath());
		loadedBridge(new File(folder.getRoot(), "missing.json").getPath());
		File truncated = folder.newFile("truncated.json");
		Files.write(truncated.toPath(), "{\"assets\":[".getBytes(StandardCharsets.UTF_8));
		loadedBridge(truncated.getPath());

		List<String[]> messages = unityMessages();
		assertEquals("AssetManager", messages.get(0)[0]);
		assertEquals("OnServerListLoaded", messages.get(0)[1]);
		assertEquals(0, new JSONObject(messages.get(0)[2]).getInt("errorCode"));
		assertEquals("OnServerListLoadFailed", messages.get(1)[1]);
		JSONObject failure = new JSONObject(messages.get(1)[2]);
		assertEquals(-1, failure.getInt("errorCode"));
		assertTrue(failure.getString("errorMessage").contains("missing.json"));
		// the parser's message quotes the list's text
		assertTrue(new JSONObject(messages.get(2)[2]).getString("errorMessage").contains("{\"assets\":["));
	}

	@Test
	public void serverCatalogListsTheLoadedAssets() throws Exception {
		AMPSBridge bridge = loadedBridge(serverList.getPath());

		JSONArray assets = new JSONObject(bridge.getServerAssetCatalog()).getJSONArray("assets");
		// Both assets come back, in server-list order.
		assertEquals(2, assets.length());
		assertEquals(new JSONObject(asset("intro", "intro.bundle", 1)).toString(), assets.getJSONObject(0).toString());
	}

	@Test
	public void onlyMatchingServerAssetsJoinTheLocalCatalog() throws Exception {
		AMPSBridge bridge = loadedBridge(serverList.getPath());
		bridge.addAssetToLocalAssetCatalog(asset("intro", "intro.bundle", 1));
		bridge.addAssetToLocalAssetCatalog(asset("intro", "intro.bundle", 2));
		// The catalog is keyed by asset name: two intro adds leave one entry, and the non-JSON add
		// changes nothing.
		bridge.addAssetToLocalAssetCatalog("not json");

		JSONObject local = new JSONObject(bridge.getCurrentLocalAssetCatalog());
		assertEquals(1, local.length());
		assertEquals("intro.bundle", local.getJSONObject("intro").getString("assetFileName"));
	}

	@Test
	public void anUnknownDeploymentTypeReadsAsEmbedded() throws Exception {
		AMPSBridge bridge = loadedBridge(serverList.getPath());
		// Type 7 matches no deployment type and comes back as 0.
		bridge.addAssetToLocalAssetCatalog(asset("castle", "castle.bundle", 7));

		JSONObject local = new JSONObject(bridge.getCurrentLocalAssetCatalog());
		assertEquals(0, local.getJSONObject("castle").getInt("deploymentType"));
	}

	@Test
	public void downloadEventsReachUnityAsJson() throws Exception {
		AMPSBridge bridge = loadedBridge(serverList.getPath());
		// Drops the load message so only download messages are counted.
		ShadowLog.clear();
		bridge.getDMOAssetManager().downloadAsset("intro");
		bridge.getDMOAssetManager().downloadAsset("castle");
		bridge.onAssetDownloadCancelled("castle");

		List<String> methods = new ArrayList<String>();
		for (String[] message : unityMessages()) {
			JSONObject json = new JSONObject(message[2]);
			assertEquals("t", json.getString("tag"));
			// An empty paramString produces the double space in the total-progress and
			// all-finished entries.
			methods.add(message[1] + " " + json.getString("paramString") + " " + json.getDouble("paramFloat")
					+ " " + json.getInt("errorCode"));
		}
		// No idle was needed: all ten messages are logged by the time downloadAsset and
		// onAssetDownloadCancelled return. Castle fails with -1, yet total progress still reports
		// 1.0.
		assertEquals(List.of("OnAssetDownloadStarted intro 0.0 0", "OnAssetDownloadProgressUpdate intro 1.0 0",
				"OnAssetDownloadComplete intro 0.0 0", "OnAssetDownloadTotalProgressUpdate  1.0 0",
				"OnAssetDownloadAllFinished  0.0 0", "OnAssetDownloadStarted castle 0.0 0",
				"OnAssetDownloadFailed castle 0.0 -1", "OnAssetDownloadTotalProgressUpdate  1.0 0",
				"OnAssetDownloadAllFinished  0.0 0", "OnAssetDownloadCanceled castle 0.0 0"), methods);
		// A successful download copies the file into the download directory and marks the server
		// catalog entry as installed.
		assertTrue(new File(folder.getRoot(), "local/intro.bundle").exists());
		assertTrue(new JSONObject(bridge.getServerAssetCatalog()).getJSONArray("assets").getJSONObject(0)
				.getBoolean("isInstalled"));
	}
}
