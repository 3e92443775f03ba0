/*
 * Operations DMOIAP drives on a platform purchase backend: purchase and restore requests,
 * availability, product-info lookups, pause and resume hooks, and activity-result handling. The
 * implementations shown get a MIGSClientPurchaseDelegateProtocol at construction and report
 * outcomes through it, not through return values.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import android.content.Intent;

import java.util.Set;

public interface IPurchaseHandler {

    public void GPH_RequestPurchase(String ASIN,boolean consumable);
    public void GPH_RequestPurchaseUpdate();

    public void GPH_RequestAvailability();
    public boolean GPH_GetAvailability();
    
    public void GPH_RequestIAPProductInfo(String productId);
    public void GPH_RequestIAPProductInfo(Set<String> skus);
    
    public void GPH_Activate_appResume();
    public void GPH_Suspend_appPause();
    
    public boolean GPH_HandleActivityResult(int requestCode, int resultCode, Intent data);
    
}
