package ar.com.na8.fandanz.inappbilling;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** What an inventory query found: the owned purchases and the store's prices, by SKU. */
public class Inventory {

	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
	private final Map<String, String> mPrices = new HashMap<String, String>();

	/** The owned purchase of sku, or null. */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	/** The store's price text of sku, or null when the store gave none. */
	public String getPrice(String sku) {
		return mPrices.get(sku);
	}

	Set<String> getOwnedSkus() {
		return mPurchases.keySet();
	}

	void addPurchase(Purchase p) {
		mPurchases.put(p.getSku(), p);
	}

	void addPrice(String sku, String price) {
		mPrices.put(sku, price);
	}
}
