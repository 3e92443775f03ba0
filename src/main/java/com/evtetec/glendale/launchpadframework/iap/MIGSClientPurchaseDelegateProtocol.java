/*
 * Results that a purchase handler reports back to its owner: restored ids, purchase outcomes,
 * availability and product info. DMOIAP turns most of these calls into JSON callbacks;
 * notifyIAPAvailability only gates purchasing, and notifyProductInfoFailed only logs.
 */
package com.evtetec.glendale.launchpadframework.iap;

import java.util.ArrayList;

public interface MIGSClientPurchaseDelegateProtocol {
    
	public void notifyRestorePurchasesSuccess(ArrayList<String> products, boolean didFlagErrors);
	public void notifyPurchaseSuccess(String purchaseItemId, String purchaseToken, String dataBlob, boolean isSandboxMode);
	public void notifyPurchaseFailed(String purchaseItemId);
	public void notifyPurchaseCanceled(String purchaseItemId);
	public void notifyIAPAvailability(boolean isAvailable);
	public void notifyProductInfo(ArrayList<CatalogEntry> products);
	public void notifyProductInfoFailed();
	
}
