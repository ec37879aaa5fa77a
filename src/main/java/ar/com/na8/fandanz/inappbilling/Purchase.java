package ar.com.na8.fandanz.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it (its signed JSON). */
public class Purchase {

	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	/** The payload given when buying; "" when the store returned none. */
	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}
}
