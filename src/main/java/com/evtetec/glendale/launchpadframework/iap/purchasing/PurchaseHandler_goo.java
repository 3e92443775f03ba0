/*
 * Bridges in-app billing to a purchase delegate. The constructor starts IabHelper setup
 * asynchronously, and the setup result sets mIsSupported, which gates purchase and restore
 * requests. A purchase launches a billing flow. Its outcome comes back through
 * GPH_HandleActivityResult into mPurchaseFinishedListener, which reports success or failure for
 * the SKU held in mSku and consumes consumable items. Restores query owned inventory and report
 * the SKUs that pass payload verification, while product info for a set of SKUs is fetched on a
 * worker thread and turned into CatalogEntry objects. An app pause disposes the helper unless a
 * purchase flow is open, and a resume recreates it.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evtetec.glendale.launchpadframework.iap.CatalogEntry;
import com.evtetec.glendale.launchpadframework.iap.MIGSClientPurchaseDelegateProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Tracks one pending purchase at a time: each requestPurchase call overwrites mSku, mIsConsumable
 * and mMakingPurchase, so overlapping purchases report under the latest SKU.
 */
public class PurchaseHandler_goo implements IPurchaseHandler
{

	private MIGSClientPurchaseDelegateProtocol mDelegate;
	
	private final String		kLogTag = "PurchaseHandler_Google";
    private IabHelper       	mHelper;
    /**
     * Starts false and only becomes true in the setup callback, so until setup succeeds, purchase
     * and restore requests only report unavailability.
     */
    private boolean				mIsSupported = false;
    /**
     * SKU of the most recent purchase request; every purchase notification reports this value.
     */
    private String				mSku;
    private String				mPublicKey;
    private final Activity		mActivity; 
    private boolean 			willSendNotification = false;
    /**
     * Set when a purchase flow launches and cleared by the next pause, so the pause caused by the
     * billing screen opening does not dispose the helper.
     */
    private boolean             mMakingPurchase = false;
    private boolean             mIsConsumable = false;

    public PurchaseHandler_goo(final Activity activity, final String publicKey, final MIGSClientPurchaseDelegateProtocol migsClientPurchaseDelegate)
	{
		mActivity = activity;
		mPublicKey = publicKey;
		mDelegate = migsClientPurchaseDelegate;
		
		// Setup is asynchronous, so mIsSupported is still false when the constructor returns.
		initHelper();
	}
	
	private void initHelper()
	{
        mHelper = new IabHelper(mActivity, mPublicKey);
        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                if (result.isSuccess())
                {
                    // mHelper can already be null here if cleanup ran before setup finished;
                    // billing is then reported as unavailable.
                    if (mHelper != null)
                    {
                        mIsSupported = true;
                    }
                    else
                    {
                        mIsSupported = false;
                    }
                }
                else
                {
                    Log.e(kLogTag, "Problem setting up in-app billing: " + result);
                    mIsSupported = false;
                }
                // The delegate hears the outcome on both the success and failure paths.
                mDelegate.notifyIAPAvailability(mIsSupported);
            }
        });		
	}

	public void enabled()
	{
		// Only rebuilds after cleanup disposed the helper, so repeated resumes do not start setup
		// twice.
		if(mHelper == null)
		{
			initHelper();
		}
	}

	public void disabled()
	{
		cleanup();
	}
	
    private void cleanup()
    {
        if (mHelper != null)
        {
            mHelper.dispose();
            // Nulling marks the helper as disposed: listeners check mHelper and drop late
            // callbacks, and enabled() uses it to know setup must restart.
            mHelper = null;
        }
    }
    
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        	// A result arriving after cleanup is dropped and the delegate is not notified.
        	if( mHelper != null)
        	{
	            if (result.isFailure())
	            {
	                Log.e(kLogTag, "Error purchasing: " + result);
	                mDelegate.notifyPurchaseFailed(mSku);
	                return;
	            }
	            if (!verifyDeveloperPayload(purchase))
	            {
	                Log.e(kLogTag, "Error purchasing. Authenticity verification failed.");
	                mDelegate.notifyPurchaseFailed(mSku);
	                return;
	            }
	
	            // A purchase whose SKU differs from the one requested is reported as a failure for
	            // the requested SKU.
	            if (purchase.getSku().equals(mSku))
	            {
	                // Success is reported before consumption starts, and the consume listener
	                // takes no action, so the reported success stands whatever consumption
	                // returns.
	                mDelegate.notifyPurchaseSuccess(mSku, purchase.getOrderId(), purchase.getToken(), false);
	                
	                if(mIsConsumable)
	                {
	                    // Consuming lets the same item be bought again; non-consumables stay owned
	                    // and appear in later restores.
	                    mHelper.consumeAsync(purchase, mPurchaseConsumedListener);
	                }
	            }
	            else
	            {
	                mDelegate.notifyPurchaseFailed(mSku);
	            }
        	}
        }
    };

    private Runnable timerNotify = new Runnable()
    {
		@Override
		public void run()
		{
			Log.e("WMP", "timerNotify notifyPurchaseFailed: " + mSku);
			mDelegate.notifyPurchaseFailed(mSku);
		}
    };
    
    // Callback for when a consume is finished
    IabHelper.OnConsumeFinishedListener mPurchaseConsumedListener = new IabHelper.OnConsumeFinishedListener()
    {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
		}
    };
    
    //    Handle an asynchronous state of a series of purchases.
    //  Note the result may not be complete and may fail/partially succeed/etc.
    //  This is informative only and the individual callbacks for each purchase id in the consume request are the definitive response.
    //  Not calling success means consume must be called again on this purchase.
    IabHelper.OnConsumeMultiFinishedListener mPurchaseConsumedMultiListener = new IabHelper.OnConsumeMultiFinishedListener()
    {
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
		{
		}
    };


	/**
	 * Listener that's called when we finish querying the items and subscriptions we own
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			// this call back should also batch up all the restored products
			boolean restoreFailed = false;
			// Collects only SKUs whose purchase record exists and passes verification.
			ArrayList<String> products = new ArrayList<String>();
			
			if(mHelper != null)
			{
				// A failed query only logs, so the delegate gets no restore notification in that
				// case.
				if (result.isFailure())
				{
					Log.e(kLogTag, "Failed to query inventory: " + result);
				}
				else
				{
					
					List<String> list = inventory.getAllOwnedSkus();
					
					if(list != null)
	        		{
			    		for (int i = 0; i < list.size(); i++)
			    		{
			    			String sku = list.get(i);
			    			Purchase p = inventory.getPurchase(sku);	
			    			// A SKU with no Purchase record or failed verification is left out and
			    			// sets restoreFailed, but the loop continues so the other SKUs are
			    			// still restored.
			    			boolean purchasePersist = (p != null && verifyDeveloperPayload(p));
		
							if ( purchasePersist )
							{
									products.add( sku );
							}
			    			else
			    			{
		       					Log.e(kLogTag, "Restore purchase failed for " + sku);
		       					restoreFailed = true;
			    			}
			    		}
	        		}
	        		else
	        		{
	        			Log.e(kLogTag, "Inventory is null");
	        		}
	        		// Sent even when nothing is owned; for example, owned SKUs A and B with B
	        		// unverified give products [A] and restoreFailed true.
	        		mDelegate.notifyRestorePurchasesSuccess(products, restoreFailed);
				}
			}
		}
	};
	
	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p)
	{
		String payload = p.getDeveloperPayload();
		//
		// TODO: verify that the developer payload of the purchase is correct. It will be
		// the same one that you sent when initiating the purchase.
		//
		// WARNING: Locally generating a random string when starting a purchase and
		// verifying it here might seem like a good approach, but this will fail in the
		// case where the user purchases an item on one device and then uses your app on
		// a different device, because on the other device you will not have access to the
		// random string you originally generated.
		//
		// So a good developer payload has these characteristics:
		//
		// 1. If two different users purchase an item, the payload is different between them,
		//    so that one user's purchase can't be replayed to another user.
		//
		// 2. The payload must be such that you can verify it even when the app wasn't the
		//    one who initiated the purchase flow (so that items purchased by the user on
		//    one device work on other devices owned by the user).
		//
		// Using your own server to store and verify developer payloads across app
		// installations is recommended.

		return true;
	}
    
	public void requestPurchase(String itemId, boolean isconsumable)
	{		
		// mSku is set before the support check, so even a rejected request changes the SKU that
		// later failure notifications report.
		mSku = itemId;	

		// When billing is unavailable, the delegate receives notifyIAPAvailability(false) instead
		// of a purchase failure.
		if (!mIsSupported)
		{
			mDelegate.notifyIAPAvailability(mIsSupported);
			Log.e(kLogTag, "IAP is not supported");
		}
		else
		{
		    mIsConsumable = isconsumable;
		    mMakingPurchase = true;

            /* TODO: for security, generate your payload here for verification. See the comments on
             *        verifyDeveloperPayload() for more info. An empty string is used for now. */
            String payload = "";

	        // The result is delivered only after the host forwards its activity result, with
	        // RC_REQUEST, to GPH_HandleActivityResult.
	        mHelper.launchPurchaseFlow(mActivity, mSku, RC_REQUEST, mPurchaseFinishedListener, payload);
    	}
	}

	public void requestRestore()
	{
		if (!mIsSupported)
		{
			mDelegate.notifyIAPAvailability(mIsSupported);
			Log.e(kLogTag, "IAP is not supported");
		}
		else
		{
	    	// Results arrive asynchronously in mGotInventoryListener.
	    	mHelper.queryInventoryAsync(mGotInventoryListener);
		}
	}
	
	// ************************ MARKET FUNCTIONS TO GATHER ITEM INFORMATION  **************************************
	

	private void requestItemInfo(String itemId)
	{
		if (!mIsSupported)
		{
			mDelegate.notifyProductInfoFailed();
			Log.e(kLogTag, "IAP is not supported");
		}
	}
	
	/**
	 * No support check is made; any exception from getSkuDetails, including one thrown when
	 * mHelper is null, is caught and becomes a null bundle, which receiveItemInfo reports as a
	 * failure.
	 */
	private void requestItemInfo(final Set<String> itemIds)
	{
		final ArrayList<String> skuList = new ArrayList<String>(itemIds);
		final Bundle querySkus = new Bundle();
		// getSkuDetails reads the requested SKUs from the bundle under this key.
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		// The query blocks, so it runs on a new thread; receiveItemInfo and the delegate callbacks
		// therefore run on that worker thread, not the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() 
			{
				Bundle skuDetails = null;
				try 
				{
					skuDetails = mHelper.getSkuDetails(querySkus);
				} 
				catch (Exception e) 
				{
	                Log.e(kLogTag, "Couldn't getSkuDetails: " + e);
				}
				receiveItemInfo(skuDetails);
			}
		}).start();
	}
	
	public void receiveItemInfo(Bundle skuDetails)
	{
		// Gathers the three failure paths so notifyProductInfoFailed is sent once, at the end.
		boolean tellUnityFailed = false;
		if (skuDetails == null)
		{
			Log.e(kLogTag, "receiveItemInfo: skuDetails == null");
			tellUnityFailed = true;
		}
		else
		{
			int responseCode = skuDetails.getInt("RESPONSE_CODE");
			if (responseCode == IabHelper.BILLING_RESPONSE_RESULT_OK)
			{
				ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
				if ( details == null )
				{
					tellUnityFailed = true;
				}
				else
				{
					// We should be good to construct a list of CatalogEntry items for sending to Unity
					ArrayList<CatalogEntry> catalogEntries = new ArrayList<CatalogEntry>();
					// Every JSON string yields one entry, even a malformed one, so the catalog has
					// as many entries as details.
					for(String s : details)
					{
						String productID = null;
						String productTitle = null;
						String productPrice = null;
						try
						{
							JSONObject skuDetailsJSON = new JSONObject(s);
							productID = skuDetailsJSON.getString("productId");
							productTitle = skuDetailsJSON.getString("title");
							productPrice = skuDetailsJSON.getString("price");
						}
						catch ( Exception e)
						{
							Log.e(kLogTag, "Couldn't parse skuDetails JSON");
						}
						// fields parsed before a failure are kept, the rest stay null
						CatalogEntry catalogEntry = new CatalogEntry(productID, productTitle, productPrice);
						catalogEntries.add(catalogEntry);
					}
					// An empty details list produces an empty catalog reported as success, not as
					// a failure.
					mDelegate.notifyProductInfo(catalogEntries);
				}
			}
			else
			{
				Log.e(kLogTag, "receiveItemInfo: response_code == " + responseCode);
				
				tellUnityFailed = true;
			}
		}
		
		if ( tellUnityFailed )
		{
			mDelegate.notifyProductInfoFailed();
		}
	}
	
	

	/**
	 * Passed to launchPurchaseFlow and matched in GPH_HandleActivityResult; both places must use
	 * the same constant for purchase results to be routed.
	 */
	static final int RC_REQUEST = 10002;
	
	
	// ***********************************************************************************************************
	//    interface implementations
	// ***********************************************************************************************************
	@Override
	public void GPH_RequestPurchase(String itemID, boolean isConsumable)
	{
		Log.d(kLogTag, "GPH_RequestPurchase itemID=" + itemID );
		
		this.requestPurchase(itemID, isConsumable);
	}

	@Override
	public void GPH_RequestPurchaseUpdate() 
	{
		Log.d(kLogTag, "GPH_RequestPurchaseUpdate");
		
		this.requestRestore();
	}

	@Override
	public void GPH_RequestAvailability() 
	{
		// Only logs; availability is reported by the setup callback and read through
		// GPH_GetAvailability.
		Log.d(kLogTag, "GPH_RequestAvailability");
	}

	@Override
	public boolean GPH_GetAvailability() 
	{
		// Reflects the last setup result and is false until setup finishes.
		return mIsSupported;
	}

	@Override
	public void GPH_RequestIAPProductInfo(String itemID) 
	{
		Log.d(kLogTag, "GPH_RequestIAPProductInfo itemID=" + itemID );

		this.requestItemInfo(itemID);
	}

	@Override
	public void GPH_RequestIAPProductInfo(Set<String> itemIDs) 
	{
		Log.d(kLogTag, "GPH_RequestIAPProductInfo with set");

		this.requestItemInfo(itemIDs);
	}

	@Override
	public void GPH_Activate_appResume() 
	{
		Log.d(kLogTag, "GPH_Activate_appResume");

		// Recreates the helper if a pause disposed it, and the new setup notifies the delegate of
		// availability again.
		this.enabled();
	}

	@Override
	public void GPH_Suspend_appPause() 
	{
		Log.d(kLogTag, "GPH_Suspend_appPause");

        //We have to validate that we are actually out of the flow for the purchase or we just bail
        if(mMakingPurchase == false)
        {
		    // Disposing here means a later resume must rerun setup before billing calls work.
		    this.disabled();
        }
        else
        {
            // Skips disposal once for the pause caused by the billing screen and clears the flag,
            // so the next pause disposes normally.
            mMakingPurchase = false;
        }
	}

	@Override
	public boolean GPH_HandleActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(kLogTag, "GPH_HandleActivityResult");

		boolean didHandle = false; 
		
		// Other request codes, or a disposed helper, return false so the host can handle the
		// result itself.
		if (requestCode == RC_REQUEST && mHelper != null)
		{
			didHandle = mHelper.handleActivityResult(requestCode, resultCode, data);
		}

		return didHandle;
	}

}
