// Stand-in for the asset library's asset (com.dmo.ampslib), which can't be had. It holds one entry of
// the server list, read with the same keys as AMPSBridge's asset JSON.
package com.dmo.ampslib;

import org.json.JSONObject;

/**
 * Reads a server-list entry's fields once when built, and only the downloaded flag changes later,
 * set by DMOAssetManager after it copies the file. Missing text keys read as null, and missing
 * numbers and flags as zero and false.
 */
public class DMOAsset {

	public enum DMOAssetDeploymentType {
		AssetTypeEmbedded, AssetTypeRequired, AssetTypeOptional, AssetTypePremium
	}

	private final String mAssetName;
	private final String mFileName;
	private final DMOAssetDeploymentType mDeploymentType;
	private final String mUserAssetType;
	private final String mAssetVersion;
	private final String mLocale;
	private final String mAssetQuality;
	private final boolean mIsArchive;
	private boolean mIsDownloaded;
	private final boolean mIsVerified;
	private final int mFileSizeOnServer;
	private final String mDescription;

	// Reads a server-list entry; an unknown deploymentType number reads as embedded
	DMOAsset(JSONObject entry) {
		mAssetName = entry.optString("assetName", null);
		mFileName = entry.optString("assetFileName", null);
		DMOAssetDeploymentType[] types = DMOAssetDeploymentType.values();
		int type = entry.optInt("deploymentType");
		mDeploymentType = (type >= 0 && type < types.length) ? types[type] : DMOAssetDeploymentType.AssetTypeEmbedded;
		mUserAssetType = entry.optString("userAssetType", null);
		mAssetVersion = entry.optString("assetVersion", null);
		mLocale = entry.optString("assetLocale", null);
		mAssetQuality = entry.optString("assetQuality", null);
		mIsArchive = entry.optBoolean("isArchive");
		mIsDownloaded = entry.optBoolean("isInstalled");
		mIsVerified = entry.optBoolean("isVerified");
		mFileSizeOnServer = entry.optInt("fileSizeCompressed");
		mDescription = entry.optString("description", null);
	}

	public String getAssetName() { return mAssetName; }
	public String getFileName() { return mFileName; }
	public DMOAssetDeploymentType getDeploymentType() { return mDeploymentType; }
	public String getUserAssetType() { return mUserAssetType; }
	public String getAssetVersion() { return mAssetVersion; }
	public String getLocale() { return mLocale; }
	public String getAssetQuality() { return mAssetQuality; }
	public boolean isArchive() { return mIsArchive; }
	public boolean isDownloaded() { return mIsDownloaded; }
	public boolean isVerified() { return mIsVerified; }
	public int getFileSizeOnServer() { return mFileSizeOnServer; }
	public String description() { return mDescription; }

	void setDownloaded(boolean isDownloaded) { mIsDownloaded = isDownloaded; }
}
