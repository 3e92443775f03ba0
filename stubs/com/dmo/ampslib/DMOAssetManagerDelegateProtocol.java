// Stand-in for the asset library's manager delegate (com.dmo.ampslib), which can't be had.
package com.dmo.ampslib;

public interface DMOAssetManagerDelegateProtocol {

	public void assetManagerServerListDidFinishLoading();

	public void assetManagerServerListDidFailWithError(Throwable throwable);
}
