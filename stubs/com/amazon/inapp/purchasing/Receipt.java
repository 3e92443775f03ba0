// Stand-in for Amazon's in-app purchasing SDK (version 1 API): the record of one purchase.
package com.amazon.inapp.purchasing;

public class Receipt {

	private final String mSku;
	private final Item.ItemType mItemType;
	private final String mPurchaseToken;
	private final SubscriptionPeriod mSubscriptionPeriod;

	Receipt(String sku, Item.ItemType itemType, String purchaseToken, SubscriptionPeriod subscriptionPeriod) {
		mSku = sku;
		mItemType = itemType;
		mPurchaseToken = purchaseToken;
		mSubscriptionPeriod = subscriptionPeriod;
	}

	public String getSku() { return mSku; }
	public Item.ItemType getItemType() { return mItemType; }
	public String getPurchaseToken() { return mPurchaseToken; }
	// Null but for subscriptions
	public SubscriptionPeriod getSubscriptionPeriod() { return mSubscriptionPeriod; }
}
