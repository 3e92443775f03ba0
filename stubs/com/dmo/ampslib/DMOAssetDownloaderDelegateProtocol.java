// Stand-in for the asset library's downloader delegate (com.dmo.ampslib), which can't be had.
package com.dmo.ampslib;

public interface DMOAssetDownloaderDelegateProtocol {

	public void onAssetDownloadStarted(String assetName);

	public void onAssetDownloadProgressUpdate(String assetName, float progress);

	public void onAssetDownloadComplete(String assetName);

	public void onAssetDownloadCancelled(String assetName);

	public void onAssetDownloadFailed(String assetName, Exception exception);

	public void onAssetDownloadTotalProgressUpdate(float progress);

	public void onAssetDownloadAllFinished();
}
