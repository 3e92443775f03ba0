/*
 * An immutable product record whose SKU, title and price string are set once in the constructor.
 */
package com.evtetec.glendale.launchpadframework.iap;

/**
 * One store product as DMOIAP reports it: its SKU, title and store price string.
 */
public class CatalogEntry {

	public final String sku;
	public final String title;
	public final String price;

	public CatalogEntry(String sku, String title, String price) {
		this.sku = sku;
		this.title = title;
		this.price = price;
	}
}
