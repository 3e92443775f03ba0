/*
 * Host Activity callbacks that receive DMOIAP purchase, product-info and restore results as JSON
 * strings.
 */
package com.evtetec.glendale.launchpadframework.iap;

public interface DMOIAPDelegateProtocol {

	public void onPurchaseProduct(String jsonString);
	
	public void onGetInfoForProducts(String jsonString);
	
	public void onRestorePurchases(String jsonString);
	
}
