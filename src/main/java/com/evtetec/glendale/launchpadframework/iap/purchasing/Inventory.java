/*
 * Owned purchases keyed by SKU. The LinkedHashMap keeps insertion order for getAllOwnedSkus, which
 * returns a copy. A repeated SKU replaces its Purchase but keeps its place, and only this package
 * can add purchases.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-app items that the user owns, by SKU.
 */
public class Inventory
{
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
