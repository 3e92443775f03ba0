package com.evtetec.glendale.launchpadframework.iap.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.evtetec.glendale.launchpadframework.iap.CatalogEntry;
import com.evtetec.glendale.launchpadframework.iap.MIGSClientPurchaseDelegateProtocol;

import java.util.ArrayList;
import java.util.Set;

/**
 * This is the IAP purchase handler for the Amazon platform.
 */
public class PurchaseHandler_ama extends BasePurchasingObserver implements IPurchaseHandler {
    // used by log statements
    private final String kLogTag = "PurchaseHandler_Amazon";

    // the SKU of an item (good or service) currently being purchased
    private String mSku = null; 
   
    /**
     * Set in onSdkAvailable and passed along with every purchase success.
     */
    private boolean mIsSandboxMode = false;
    
    public static final String INITIALIZED = "Amazon_IAP_Initialized_1";
    
	// Dialog ids
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    // this is the activity associated with the context passed into our constructor
    private Activity mActivity = null;
    
    private MIGSClientPurchaseDelegateProtocol mDelegate;

    // Flag to turn on/off debug mode
    private static final boolean DEBUG = true;

    /**
     * Registering the observer is what routes onSdkAvailable, onItemDataResponse and the
     * onPurchase callbacks to this object.
     */
    public PurchaseHandler_ama(final Activity activity, String googleAPIKey, MIGSClientPurchaseDelegateProtocol delegate) {
        super(activity);
        
        mActivity=activity;
        mDelegate=delegate;
        
        PurchasingManager.registerObserver(this);

        // Does nothing for Amazon; availability arrives through onSdkAvailable.
        GPH_RequestAvailability();
    }
    
    /**
     * Logs a result string to the log.
     */
    private void setResult(String value) {
        // DEBUG is a compile-time constant, so setting it false removes these log calls.
        if (DEBUG) {
            Log.d(kLogTag, "Result: " + value);
        }
    }

    /**
     * Builds a JSON string describing the given receipt and user.
     */
    private String _getJSONFromReceipt(Receipt receipt, String userId) {
        
        // A null receipt yields "{}". Otherwise the keys are userId, itemType, startDate, endDate,
        // sku and purchaseToken, in that order.
        String jsonStr = "{";
        
        if (receipt != null) {
            
            // user id
            jsonStr += "\"userId\":\"" + userId + "\",";
            
            // item type
            Item.ItemType itemType = receipt.getItemType();
            // Every type other than ENTITLED, subscriptions included, is written as CONSUMABLE.
            String itemTypeStr = "CONSUMABLE";
            if (itemType == Item.ItemType.ENTITLED) {
                itemTypeStr = "ENTITLED";
            } 
            jsonStr += "\"itemType\":\"" + itemTypeStr + "\",";
            
            // start date
            // left in the JSON with null values so the JSON layout stays unchanged
            jsonStr += "\"startDate\":null,";
            
            // end date
            jsonStr += "\"endDate\":null,";
            
            // sku
            jsonStr += "\"sku\":\"" + receipt.getSku() + "\",";
            
            // token
            jsonStr += "\"purchaseToken\":\"" + receipt.getPurchaseToken() + "\"";
        }
        jsonStr += "}";
        
        return jsonStr;
    }

    /**
     * This is called when the Amazon purchasing SDK becomes available.
     */
    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        mIsSandboxMode=isSandboxMode;
        // Always reports true; nothing in this class ever reports false.
        mDelegate.notifyIAPAvailability(true);
    }

    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
        if (DEBUG) {
            Log.d(kLogTag, " onItemDataResponse");
        }
        
        ItemDataResponse.ItemDataRequestStatus itemDataRequestStatus = itemDataResponse.getItemDataRequestStatus();
        // Any status other than FAILED counts as success, and only the items actually returned are
        // listed.
        if (itemDataRequestStatus != ItemDataResponse.ItemDataRequestStatus.FAILED) {
            ArrayList<CatalogEntry> entries=new ArrayList<CatalogEntry>();
            // Each entry takes the item's sku, title and store price string.
            for (final Item i: itemDataResponse.getItemData().values()) {
                CatalogEntry catalogEntry=new CatalogEntry(i.getSku(),i.getTitle(),i.getPrice());
                entries.add(catalogEntry);
            }
            
            mDelegate.notifyProductInfo(entries);
        } else {
            mDelegate.notifyProductInfoFailed();
        }
    }

    /**
     * This is called when Amazon's purchasing server returns a response for a purchase request.
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        if (DEBUG) {
            Log.d(kLogTag, " onPurchaseResponse");
        }

        String status = "onPurchaseResponse: purchaseRequestStatus: "
                + purchaseResponse.getPurchaseRequestStatus();
        status += "\nreceipt: ";

        // handle case where item being bought has already been purchased
        if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
            // notify comes here if a non-consumable or subscription is already owned, includes product that may have been
            // previously purchased and is only available from restore purchases; consumables cannot be detected
            if (DEBUG) {
                Log.d(kLogTag, " onPurchaseResponse: ALREADY_ENTITLED...call notifyPurchaseSuccess");
            }
            // Reported as a success with null token and data. The id is mSku, the last SKU
            // requested, not one taken from the response.
            mDelegate.notifyPurchaseSuccess(mSku,null,null,mIsSandboxMode);

        } else {
        
            Receipt receipt = purchaseResponse.getReceipt();
            if (receipt != null) {

                if (DEBUG) {
                    Log.d(kLogTag, " onPurchaseResponse: non-null receipt");
                }

                status += "\n"
                        + String.format("   [sku: \"%s\" itemType: %s token: \"%s\"",
                        receipt.getSku(),
                        receipt.getItemType(),
                        receipt.getPurchaseToken());
                SubscriptionPeriod period = receipt.getSubscriptionPeriod();
                if (period != null) {
                    status += String.format(", subscriptionPeriod: %s - %s",
                            period.getStartDate(),
                            period.getEndDate());
                }
                status += "]";
            }
            else if (DEBUG) {
                Log.d(kLogTag, " onPurchaseResponse: null receipt");
            }

            // Below, failures are checked in order: no user id first, then FAILED or INVALID_SKU,
            // and any other unsuccessful status counts as a cancel. All three report mSku.
            status += "\nuserId: " + purchaseResponse.getUserId();
            if (receipt != null) {
                // successful receipt, report the purchase
                if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                    if (DEBUG) {
                        Log.d(kLogTag, " onPurchaseResponse: SUCCESSFUL...call notifyPurchaseSuccess");
                    }
                    // The request id fills the token slot; the receipt's own purchase token is
                    // inside the JSON data.
                    mDelegate.notifyPurchaseSuccess(receipt.getSku(),
                            purchaseResponse.getRequestId(),
                            _getJSONFromReceipt(receipt, purchaseResponse.getUserId()),
                            mIsSandboxMode);
                    return;
                } else {
                    if (DEBUG) {
                        Log.d(kLogTag, " onPurchaseResponse: purchase not successful");
                    }
                }
            }
            // something went wrong along the way, call failure notify
            if (purchaseResponse.getUserId() == null) {
                if (DEBUG) {
                    Log.d(kLogTag, " onPurchaseResponse: no userId...call notifyPurchaseFailed");
                }
                mDelegate.notifyPurchaseFailed(mSku);
            } else if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.FAILED ||
                purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {
                // notify of failure if purchase failed or sku given was invalid
                if (DEBUG) {
                    Log.d(kLogTag, " onPurchaseResponse: FAILED or INVALID_SKU...call notifyPurchaseFailed");
                }
                mDelegate.notifyPurchaseFailed(mSku);
            } else {
                if (DEBUG) {
                    Log.d(kLogTag, " onPurchaseResponse: call notifyPurchaseCanceled");
                }
                mDelegate.notifyPurchaseCanceled(mSku);
            }
        }
    }

    /**
     * This is called when Amazon's purchasing server returns a response for a purchase updates request.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        String status = "onPurchaseUpdatesResponse: purchaseUpdatesRequestStatus: "
                + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus();
        status += "\nreceipts: ";
        
        boolean didFlagErrors=false;
        ArrayList<String> appStoreProductIds=new ArrayList<String>();
        // Every receipt is logged, but its SKU counts as restored only when a user id is present;
        // otherwise didFlagErrors is set. Three receipts with no user id give an empty list and
        // didFlagErrors true.
        for (Receipt r: purchaseUpdatesResponse.getReceipts()) {
            status += "\n"
                    + String.format("   [sku: \"%s\" itemType: %s token: \"%s\"",
                    r.getSku(),
                    r.getItemType(),
                    r.getPurchaseToken());
            if (r.getSubscriptionPeriod() != null) {
                status += String.format(", subscriptionPeriod: %s - %s",
                        r.getSubscriptionPeriod().getStartDate(),
                        r.getSubscriptionPeriod().getEndDate());
            }
            status += "]";
            if (purchaseUpdatesResponse.getUserId() != null && !status.equalsIgnoreCase("Failed")) {
                appStoreProductIds.add(r.getSku());
            } else {
                didFlagErrors=true;
            }
        }
        
        // Revoked SKUs, isMore and offset only go to the log.
        status += "\nrevokedSkus: " + purchaseUpdatesResponse.getRevokedSkus().toString();
        status += "\nisMore: " + purchaseUpdatesResponse.isMore();
        status += "\noffset: " + purchaseUpdatesResponse.getOffset().toString();
        status += "\nuserId: " + purchaseUpdatesResponse.getUserId();

        setResult(status);
        
        // Sent on every response, whatever its status.
        mDelegate.notifyRestorePurchasesSuccess(appStoreProductIds,didFlagErrors); 
    }


    /**
     * Starts a purchase request for the given SKU, or for the last requested SKU when null.
     */
    public void requestPurchase(String itemID) {
        // A null id repeats the last requested SKU. Before any request, mSku is null.
        if (itemID != null) {
            mSku = itemID;
        }
        if (DEBUG) {
            Log.d(kLogTag, "requestPurchase: buying sku: " + mSku);
        }
        PurchasingManager.initiatePurchaseRequest(mSku);
    }

    /**
     * Calls initiatePurchaseUpdatesRequest with offset=BEGINNING.
     */
    public void requestPurchaseUpdate() {
        if (DEBUG) {
            Log.d(kLogTag, "requestPurchaseUpdate");
        }

        // BEGINNING asks for the whole purchase history, not only changes since an earlier
        // request.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString("BEGINNING"));
    }

    @Override
    public void GPH_RequestPurchase(String itemID, boolean isConsumable) {
        // isConsumable is not passed on for Amazon.
        requestPurchase(itemID);
    }
    
    @Override
    public void GPH_RequestPurchaseUpdate() {
        requestPurchaseUpdate();
    }
    
    @Override
    public void GPH_RequestAvailability() {
        // do nothing; not needed for Amazon
    }
    
    @Override
    public boolean GPH_GetAvailability() {
        // this is for Google, so return true; the asynch entry point for Amazon will call notifyIAPAvailability
        return true;
    }
    
    /**
     * Single-id info requests are only logged; DMOIAP uses the set version.
     */
    @Override
    public void GPH_RequestIAPProductInfo(String itemID) {
        if (DEBUG) {
            Log.d(kLogTag, "GPH_RequestIAPProductInfo - itemID: " + itemID);
        }
    }

    // amazon wants this one to do the work
    @Override
    public void GPH_RequestIAPProductInfo(Set<String> skus) {
        if (DEBUG) {
            Log.d(kLogTag, "GPH_RequestIAPProductInfo with set");
        }
        PurchasingManager.initiateItemDataRequest(skus);
    }

    @Override
    public void GPH_Activate_appResume() {
        // nothing required by this for Amazon
    }
    
    @Override
    public void GPH_Suspend_appPause() {
        // nothing required by this for Amazon
    }

    // this is for Google, so return false; Amazon callbacks will be on the notify* entry points
    @Override
    public boolean GPH_HandleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false tells DMOIAP the activity result was not handled here.
        return false;
    }
}
