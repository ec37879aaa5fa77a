/*
 * Stand-in for Google Play's in-app billing service (a billing service, which can't be had here).
 * It answers unpaid: billing is supported, no purchase is owned, the items of its small catalogue
 * have details, and every purchase ends as cancelled by the user, so nothing is bought or charged.
 * Under Robolectric the run or a test binds it as the service of IabHelper's intent (see README).
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** The store's catalogue: product id, title, price. */
	private static final String[][] CATALOGUE = {
			{ "ar.com.na8.fandanz.coins100", "100 coins", "US$0.99" },
			{ "ar.com.na8.fandanz.coins500", "500 coins", "US$3.99" },
			{ "ar.com.na8.fandanz.coins1000", "1000 coins", "US$6.99" },
			{ "ar.com.na8.fandanz.vip", "No ads", "US$2.99" } };

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		ArrayList<String> details = new ArrayList<String>();
		for (String[] item : CATALOGUE) {
			if (skus != null && skus.contains(item[0])) {
				try {
					details.add(new JSONObject().put("productId", item[0]).put("type", type).put("title", item[1]).put("price", item[2]).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return response(RESULT_USER_CANCELED);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
