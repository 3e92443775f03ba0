/*
 * Connects a host Activity to a platform purchase handler: client calls go out through
 * IPurchaseHandler, and results come back later through the MIGSClientPurchaseDelegateProtocol
 * methods. Those methods rebuild each result as a JSON string and pass it to the Activity, which
 * acts as DMOIAPDelegateProtocol. The base class never creates a handler; subclasses do that in
 * configure, so every handler-dependent call does nothing until configure has run. Purchases and
 * restores also stay refused until the handler reports availability through notifyIAPAvailability.
 */
package com.evtetec.glendale.launchpadframework.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evtetec.glendale.launchpadframework.iap.purchasing.IPurchaseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMOIAP implements MIGSClientPurchaseDelegateProtocol
{    
	/**
	 * Codes reported in the errorCode JSON field and by getLastError; of these, this class itself
	 * produces only 0, 1, 12, 13, 14 and 15.
	 */
	public static final int kErrorCodeNoError=0;
	public static final int kErrorCodeInvalidParameters=1;
	public static final int kErrorCodeMIGSDirectoryNotFound=2;
	public static final int kErrorCodeNoMACAddress=3;
	public static final int kErrorCodeNoDisneyMobileId=4;
	public static final int kErrorCodeMailComposerNotAvailable=5;
	public static final int kErrorCodeSendMailFailed=6;
	public static final int kErrorCodeNoCachedData=7;
	public static final int kErrorCodeInternalError=8;
	public static final int kErrorCodeConnectionError=9;
	public static final int kErrorCodeDiskError=10;
	public static final int kErrorCodeInvalidJSON=11;
	public static final int kErrorCodeInAppPurchaseNotAllowed=12;
	public static final int kErrorCodeInAppPurchaseCanceled=13;
	public static final int kErrorCodeInAppPurchaseFailed=14;
    public static final int kErrorCodeInAppPurchaseRestoreFailed=15;

	/**
	 * Protected so subclasses can hand the activity to the purchase handler they build in
	 * configure.
	 */
	protected Activity mActivity;
	private DMOIAPDelegateProtocol mDelegate;
	private int mErrorCode;
	private boolean mIsConfigured=false;
	/**
	 * Starts false and changes only in notifyIAPAvailability, so purchaseProduct and
	 * restorePurchases refuse until the handler reports the store available.
	 */
	private boolean mPurchasesEnabled;
    /**
     * Null until a subclass's configure assigns it; every use below is null-checked.
     */
    protected IPurchaseHandler mSkuPurchaseHandler;
	

    /** Initializers and Accessors */

	public DMOIAP(Activity activity){
		
		Log.i(DMOIAPVersion.kLogTag,
				"Initializing version "+DMOIAPVersion.kVersionNumber+" "+DMOIAPVersion.kVersionDate);
		
		mErrorCode=kErrorCodeNoError; // init to noError, subsequent calls to getLastError need this
		if (activity!=null) {
			mActivity=activity;
			// The activity must implement DMOIAPDelegateProtocol, or this cast throws
			// ClassCastException; all JSON results are delivered to it.
			mDelegate=(DMOIAPDelegateProtocol)activity;
		} else {
			Log.e(DMOIAPVersion.kLogTag,"Constructor error: missing 'activity' parameter");
			mErrorCode=kErrorCodeInvalidParameters;
		}
	}

	/**
	 * The base version ignores the key and only sets the flag; subclasses call this first, then
	 * build the handler from the key.
	 */
	public void configure(String googleIAPKey){
		Log.d(DMOIAPVersion.kLogTag,"Configuring DMOIAP");
        mIsConfigured=true;
	}
	
	public boolean getIsConfigured(){
		return mIsConfigured;
	}
    
    
    /** External API */

    public void pause() {
        // Lifecycle forwarding; before configure there is no handler and nothing happens.
        if (mSkuPurchaseHandler!=null) {
            mSkuPurchaseHandler.GPH_Suspend_appPause();
        }
    }
    
    public void resume() {
        if (mSkuPurchaseHandler!=null) {
            mSkuPurchaseHandler.GPH_Activate_appResume();
        }
    }
    
    public void getInfoForProducts(String commaSeparatedProductIds) {
        Log.d(DMOIAPVersion.kLogTag,"getInfoForProducts");
        
        // A null id list or a missing handler returns silently, so the delegate then gets no
        // product-info callback.
        if (commaSeparatedProductIds!=null && mSkuPurchaseHandler!=null) {
            // Ids are not trimmed: "a, b,a" yields "a", " b" and "a", and the set below collapses
            // this to {"a", " b"}; an empty string yields a set holding one empty id.
            String[] productIdsArray=commaSeparatedProductIds.split(",");
            if (productIdsArray!=null) {
                HashSet<String> productIds = new HashSet<String>(Arrays.asList(productIdsArray));
                mSkuPurchaseHandler.GPH_RequestIAPProductInfo(productIds);
            }
        }
    }
    
    /**
     * Returns true only when the request was handed to the handler; the actual outcome arrives
     * later through notifyPurchaseSuccess, notifyPurchaseFailed or notifyPurchaseCanceled.
     */
    public boolean purchaseProduct(String appStoreProductId, boolean isConsumable) {
        boolean wasSuccessful=false;
        
        Log.d(DMOIAPVersion.kLogTag,"purchaseProduct '"+appStoreProductId+"' isConsumable="+isConsumable);
        
        if (mPurchasesEnabled) {
            if (mSkuPurchaseHandler!=null) {
                wasSuccessful=true;
                mSkuPurchaseHandler.GPH_RequestPurchase(appStoreProductId,isConsumable);
            } else {
                // This path returns false without changing the stored error code.
                Log.e(DMOIAPVersion.kLogTag,"purchaseProduct error: IAP hasn't been initialized");
            }
        } else {
            Log.e(DMOIAPVersion.kLogTag,"purchaseProduct error: in-app purchases not allowed");
            // The error code is only ever overwritten, never reset on success, so getLastError
            // reports the most recent recorded failure.
            mErrorCode=kErrorCodeInAppPurchaseNotAllowed;
        }
        
        return wasSuccessful;
    }

    public boolean restorePurchases() {
        boolean wasSuccessful=false;
        
        Log.d(DMOIAPVersion.kLogTag,"restorePurchases");
        
        if (mPurchasesEnabled) {
            if (mSkuPurchaseHandler!=null) {
                wasSuccessful=true;
                // Results arrive later through notifyRestorePurchasesSuccess.
                mSkuPurchaseHandler.GPH_RequestPurchaseUpdate();
            } else {
                Log.e(DMOIAPVersion.kLogTag,"restorePurchases error: IAP hasn't been initialized");
            }
        } else {
            Log.e(DMOIAPVersion.kLogTag,"restorePurchases error: in-app purchases not allowed");
            mErrorCode=kErrorCodeInAppPurchaseNotAllowed;
        }
        
        return wasSuccessful;
    }

	public int getLastError(){
		return mErrorCode;
	}
    
    /**
     * The host Activity forwards its activity results here; false means no handler exists or the
     * handler did not claim the result, so the Activity should process it itself.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean wasHandled=false;
        
        Log.d(DMOIAPVersion.kLogTag,"onActivityResult");
        if (mSkuPurchaseHandler!=null) {
            wasHandled=mSkuPurchaseHandler.GPH_HandleActivityResult(requestCode, resultCode, data);
        }
        
        return wasHandled;
    }

    
    /** Internal methods */
    
    private void _callOnRestorePurchasesCallback(ArrayList<String> restoredProductIds,int errorCode){
        try{
            JSONObject json=new JSONObject();
            json.put("errorCode",errorCode);
            // Produces {"errorCode":n,"productIds":[...]}; on any exception the failure is only
            // logged and the delegate is not called.
            JSONArray restoredProductIdsJSON=new JSONArray(restoredProductIds);
            json.put("productIds",restoredProductIdsJSON);

            mDelegate.onRestorePurchases(json.toString());
        }catch(Exception e){
            Log.e(DMOIAPVersion.kLogTag,"_callOnRestorePurchasesCallback failed: "+e);
        }
    }

    private void _callOnPurchaseProductCallback(String appStoreProductId, String purchaseToken, String receiptData,
                                                boolean isSandboxMode, int errorCode){
        try{
            JSONObject json=new JSONObject();
            json.put("errorCode",errorCode);
            json.put("productId",appStoreProductId);
            json.put("receiptData",receiptData);
            // With org.json, putting a null value removes the key, so a null token or receipt
            // leaves that field out of the JSON.
            json.put("transactionId",purchaseToken);
            json.put("useSandbox",isSandboxMode);
            // Price is always the fixed text "0.00", whatever the product's real price.
            json.put("price","0.00");
            mDelegate.onPurchaseProduct(json.toString());
        }catch(Exception e){
            Log.e(DMOIAPVersion.kLogTag,"_callOnPurchaseProductCallback failed: "+e);
        }
    }

    private void _callOnGetInfoForProductsCallback(ArrayList<CatalogEntry> products){
        try{
            JSONObject json=new JSONObject();
            // Always the no-error code; a failed product lookup never reaches this method.
            json.put("errorCode",kErrorCodeNoError);
            JSONArray productJSONArray=new JSONArray();
            // Each entry becomes
            // {"appStoreId":sku,"realCost":price,"formattedRealCost":price,"name":title}.
            for (CatalogEntry prod : products) {
                JSONObject product=new JSONObject();
                product.put("appStoreId",prod.sku);
                
                // TODO: for right now, there is no difference between realCost and formattedRealCost.
                //       But we can't change the JSON structure, so we are adding both fields...
                product.put("realCost",prod.price);
                product.put("formattedRealCost",prod.price);
                
                product.put("name",prod.title);
                productJSONArray.put(product);
            }
            
            json.put("products",productJSONArray);
            
            mDelegate.onGetInfoForProducts(json.toString());
        }catch(Exception e){
            Log.e(DMOIAPVersion.kLogTag,"_callOnGetInfoForProductsCallback failed: "+e);
        }
    }
    

    /** MIGSClientPurchaseDelegateProtocol methods */

	@Override
    public void notifyRestorePurchasesSuccess(ArrayList<String> products, boolean didFlagErrors) {
        int errorCode=kErrorCodeNoError;
        
        if (didFlagErrors) {
            // The restored ids are still passed on, so the delegate can get a partial list
            // together with code 15.
            errorCode=kErrorCodeInAppPurchaseRestoreFailed;
        }
        _callOnRestorePurchasesCallback(products,errorCode);
    }

	@Override
    public void notifyPurchaseSuccess(String purchaseItemId, String purchaseToken,
                                      String dataBlob, boolean isSandboxMode) {
        Log.d(DMOIAPVersion.kLogTag,"notifyPurchaseSuccess itemID: "+purchaseItemId);
        _callOnPurchaseProductCallback(purchaseItemId,purchaseToken,dataBlob,isSandboxMode,kErrorCodeNoError);
    }

	@Override
    public void notifyPurchaseFailed(String purchaseItemId) {
        Log.d(DMOIAPVersion.kLogTag,"notifyPurchaseFailed itemID: "+purchaseItemId);
        // Failure and cancel send empty token and receipt strings and useSandbox false, so only
        // productId and errorCode (14 here, 13 for cancel) are meaningful.
        _callOnPurchaseProductCallback(purchaseItemId,"","",false,kErrorCodeInAppPurchaseFailed);
    }

	@Override
    public void notifyPurchaseCanceled(String purchaseItemId) {
        Log.d(DMOIAPVersion.kLogTag,"notifyPurchaseCanceled itemID: "+purchaseItemId);
        _callOnPurchaseProductCallback(purchaseItemId,"","",false,kErrorCodeInAppPurchaseCanceled);
    }

	@Override
    public void notifyIAPAvailability(boolean isAvailable) {
        Log.d(DMOIAPVersion.kLogTag,"notifyIAPAvailability isAvailable: "+isAvailable);
        // The only place that enables or disables purchasing; a later false call blocks
        // purchaseProduct and restorePurchases again.
        mPurchasesEnabled=isAvailable;
    }

	@Override
    public void notifyProductInfo(ArrayList<CatalogEntry> products) {
        Log.d(DMOIAPVersion.kLogTag,"notifyProductInfo");
        _callOnGetInfoForProductsCallback(products);
    }

	@Override
    public void notifyProductInfoFailed() {
        // Only logs, so the delegate receives no onGetInfoForProducts call for a failed lookup.
        Log.d(DMOIAPVersion.kLogTag,"notifyProductInfoFailed");
    }
    

    
    /** Local enums */
	
    private enum IAPAvailabilityAction {
        PurchaseAppStoreProduct,RestoreAppStorePurchases
    }
}
