/*
 * Wraps the Play in-app billing service for one context. startSetup binds the service and reports
 * whether in-app items are supported; the calls after it use the bound mService. A purchase is
 * split in two: launchPurchaseFlow saves a request code and a listener, and handleActivityResult,
 * fed from the activity's onActivityResult, completes it once. Inventory and consume calls run on
 * new threads and post their results to the main looper through mMainHandler. dispose unbinds and
 * drops the pending listener.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

import org.json.JSONException;

/**
 * Client of Google Play's in-app billing service, API version 3, for in-app items. Results of the
 * asynchronous calls arrive on the main thread.
 */
public class IabHelper
{
	// Response codes of the billing API
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/**
	 * The billing API version sent with every service call, including the support check.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * The Bundle and Intent key that holds the response code in service replies and buy results.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	private final String kLogTag = "IabHelper";
	/**
	 * The application context, so the binding and the package name don't keep the passed Activity.
	 */
	private final Context mContext;
	/**
	 * Created on the main looper, so results posted through it reach listeners on the main thread
	 * whatever thread computed them.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Null until onServiceConnected and again after a disconnect or dispose; every call other than
	 * startSetup and dispose needs it set.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * mRequestCode and mPurchaseListener describe the one pending buy screen; the listener is
	 * non-null only while that screen is outstanding.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener
	{
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener
	{
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	// The public key would serve a signature check on purchase data, which this client doesn't make
	public IabHelper(Context context, String base64PublicKey)
	{
		mContext = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	private void logDebug(String msg)
	{
		if (mDebugLog)
		{
			Log.d(kLogTag, msg);
		}
	}

	// Binds to the Play billing service and asks whether it supports in-app items
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// A null binder yields a null interface, which leaves the response at
				// BILLING_UNAVAILABLE (3).
				mService = IInAppBillingService.Stub.asInterface(service);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try
				{
					if (mService != null)
					{
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				}
				catch (RemoteException e)
				{
					// A remote failure during the check reports ERROR (6) rather than unavailable.
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing is not supported."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// mServiceConn is kept, so dispose can still unbind after a disconnect.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package is needed because bindService rejects implicit service intents on
		// newer Android.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			// On a failed bind the connection is cleared, so dispose won't unbind it, and the
			// listener is called at once on the calling thread.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	// Unbinds from the billing service
	public void dispose()
	{
		logDebug("Disposing.");
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// With the listener gone, a late buy result makes handleActivityResult return false.
		mPurchaseListener = null;
	}

	// The service's answer for the SKUs in ITEM_ID_LIST: RESPONSE_CODE and DETAILS_LIST
	public Bundle getSkuDetails(Bundle querySkus) throws RemoteException
	{
		return mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
	}

	// Starts the store's buy screen; its result comes back through handleActivityResult
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData)
	{
		logDebug("Launching purchase flow for " + sku);
		IabResult failure;
		try
		{
			// extraData travels with the buy request; Purchase later reads a developerPayload
			// field from the purchase data.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Saved only when the buy screen starts; the listener then hears from
				// handleActivityResult, not from this method.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The three zeros are flagsMask, flagsValues and extraFlags; the empty Intent
				// fills in nothing.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item " + sku);
		}
		catch (RemoteException | IntentSender.SendIntentException e)
		{
			mPurchaseListener = null;
			failure = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to start the purchase flow: " + e);
		}
		// Every failure path reports synchronously on the calling thread, with a null Purchase.
		listener.onIabPurchaseFinished(failure, null);
	}

	// Takes the buy screen's result for this helper's request code; false for any other request
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A foreign request code, or no pending purchase, leaves all state untouched so the
		// activity can handle the result.
		if (requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each flow completes at most once, even if the
		// listener starts another purchase.
		mPurchaseListener = null;

		// Missing data counts as ERROR, while data without RESPONSE_CODE counts as OK. Example:
		// data with no extra and RESULT_OK gives 0, and the purchase is then parsed.
		int response = (data == null) ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// A non-OK activity result turns 0 into USER_CANCELED (1); a non-zero code from the data
		// is kept as it is.
		if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK)
		{
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		Purchase purchase = null;
		if (response == BILLING_RESPONSE_RESULT_OK)
		{
			try
			{
				// Null or malformed purchase data throws JSONException, which turns success into
				// ERROR (6) with a null purchase.
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
			}
			catch (JSONException e)
			{
				response = BILLING_RESPONSE_RESULT_ERROR;
			}
		}
		logDebug("Purchase finished with response " + response);
		listener.onIabPurchaseFinished(new IabResult(response,
				response == BILLING_RESPONSE_RESULT_OK ? "Purchase successful." : "Purchase failed."), purchase);
		return true;
	}

	// Asks for the owned in-app items off the calling thread
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// A fresh Inventory per query. On failure the listener still gets it, holding
				// whatever pages were read before the error.
				final Inventory inventory = new Inventory();
				int response;
				try
				{
					response = queryPurchases(inventory);
				}
				catch (RemoteException | JSONException e)
				{
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				final IabResult result = new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Inventory refreshed." : "Couldn't query the inventory.");
				mMainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException
	{
		// A null token asks for the first page.
		String continuationToken = null;
		do
		{
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				return response;
			}
			for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
			{
				// Purchases are keyed by SKU, so a SKU on a later page replaces the earlier one.
				inventory.addPurchase(new Purchase(purchaseData));
			}
			// The loop follows continuation tokens until one is null or empty. Example: page one
			// returns "t" and page two none, so two calls are made.
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (continuationToken != null && !continuationToken.isEmpty());
		return BILLING_RESPONSE_RESULT_OK;
	}

	// Consumes a purchase off the calling thread, so that it can be bought again
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				int response;
				try
				{
					// Consumes by purchase token; an OK response lets the SKU be bought again.
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				}
				catch (RemoteException e)
				{
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
				final IabResult result = new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Consumed " + purchase.getSku() : "Couldn't consume " + purchase.getSku());
				mMainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}
}
