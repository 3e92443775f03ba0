// Stand-in for the asset library's manager (com.dmo.ampslib), which can't be had, and for its asset
// server: the server list is a local JSON file, {"assets":[...]}, and each asset's file lies beside it.
package com.dmo.ampslib;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMOAssetManager {

	private final String mServerListPath;
	private final String mLocalPath;
	private DMOAssetManagerDelegateProtocol mDelegate;
	private DMOAssetDownloaderDelegateProtocol mDownloaderDelegate;
	private List<DMOAsset> mServerCatalog = null;
	private final HashMap<String, DMOAsset> mLocalCatalog = new HashMap<String, DMOAsset>();

	// Loads assetServerListToUse as a network load would arrive: on the main thread, after this returns.
	// Assets download into localServerListPath; the other settings don't apply to a local list.
	public DMOAssetManager(String releaseAssetServerList, String assetServerListToUse, String localServerListPath,
			String platform, String currentUserID, String currentLocale, String currentHDQuality) {
		mServerListPath = assetServerListToUse;
		mLocalPath = localServerListPath;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loadServerList();
			}
		});
	}

	public void setDelegate(DMOAssetManagerDelegateProtocol delegate) {
		mDelegate = delegate;
	}

	public void setDownloaderDelegate(DMOAssetDownloaderDelegateProtocol delegate) {
		mDownloaderDelegate = delegate;
	}

	// Null until the server list has loaded
	public List<DMOAsset> getServerAssetCatalog() {
		return mServerCatalog;
	}

	public HashMap<String, DMOAsset> getCurrentLocalAssetCatalog() {
		return mLocalCatalog;
	}

	// Copies the named asset's file into the local folder, telling the downloader delegate as it goes
	public void downloadAsset(String assetName) {
		mDownloaderDelegate.onAssetDownloadStarted(assetName);
		try {
			DMOAsset asset = findServerAsset(assetName);
			if (asset == null) {
				throw new FileNotFoundException("No server asset " + assetName);
			}
			File source = new File(new File(mServerListPath).getAbsoluteFile().getParentFile(), asset.getFileName());
			File target = new File(mLocalPath, asset.getFileName());
			target.getParentFile().mkdirs();
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			asset.setDownloaded(true);
			mDownloaderDelegate.onAssetDownloadProgressUpdate(assetName, 1.0f);
			mDownloaderDelegate.onAssetDownloadComplete(assetName);
		} catch (IOException e) {
			mDownloaderDelegate.onAssetDownloadFailed(assetName, e);
		}
		mDownloaderDelegate.onAssetDownloadTotalProgressUpdate(1.0f);
		mDownloaderDelegate.onAssetDownloadAllFinished();
	}

	private DMOAsset findServerAsset(String assetName) {
		if (mServerCatalog != null) {
			for (DMOAsset asset : mServerCatalog) {
				if (asset.getAssetName().equals(assetName)) {
					return asset;
				}
			}
		}
		return null;
	}

	private void loadServerList() {
		try {
			String text = new String(Files.readAllBytes(new File(mServerListPath).toPath()), StandardCharsets.UTF_8);
			JSONArray entries = new JSONObject(text).getJSONArray("assets");
			List<DMOAsset> catalog = new ArrayList<DMOAsset>();
			for (int i = 0; i < entries.length(); i++) {
				catalog.add(new DMOAsset(entries.getJSONObject(i)));
			}
			mServerCatalog = catalog;
		} catch (Exception e) {
			// a missing file, or one that isn't a valid list
			if (mDelegate != null) {
				mDelegate.assetManagerServerListDidFailWithError(e);
			}
			return;
		}
		if (mDelegate != null) {
			mDelegate.assetManagerServerListDidFinishLoading();
		}
	}
}
