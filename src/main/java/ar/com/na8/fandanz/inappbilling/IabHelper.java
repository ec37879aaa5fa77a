/*
 * Wraps Google Play's in-app billing service. startSetup binds the service and, once the service
 * reports support for in-app items, stores the binder in mService; when it reports its result, it
 * releases the setup latch. queryInventoryAsync and consumeAsync run on their own threads and post
 * their results back through the main-looper handler. launchPurchaseFlow and handleActivityResult
 * form a pair, linked by the saved request code and listener. Every operation treats a missing
 * binder as billing unavailable (3), and purchase data is accepted only when its signature
 * verifies against the base64 public key given at construction.
 */
package ar.com.na8.fandanz.inappbilling;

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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing through Google Play's billing service (API 3): binds the service, queries the owned
 * items and their details, runs the purchase flow and consumes purchases. Each purchase must carry
 * the store's signature, checked with the app's public key; unsigned or badly signed ones are refused.
 * Listeners are called on the UI thread.
 */
public class IabHelper {

	/**
	 * Codes 0 to 8 are the billing service's responses, described in BILLING_DESC by index.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Helper-side codes count down from -1000, and getResponseDesc reads HELPER_DESC[-1000 -
	 * code]: -1003 gives "Purchase signature verification failed".
	 */
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final String[] BILLING_DESC = { "OK", "User canceled", "Service unavailable", "Billing unavailable", "Item unavailable",
			"Developer error", "Error", "Item already owned", "Item not owned" };
	private static final String[] HELPER_DESC = { "IAB helper error", "Remote exception during operation", "Bad response received",
			"Purchase signature verification failed", "Send intent failed", "User cancelled", "Unknown purchase response" };

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Counted down once by setupFinished. The inventory thread awaits it, so a query started
	 * before the service connects waits for the setup result instead of failing at once.
	 */
	private final CountDownLatch mSetupFinished = new CountDownLatch(1);
	private boolean mDebugLog = false;
	/**
	 * Set only when the service reported in-app billing as supported, and cleared on disconnect or
	 * dispose. It is volatile because worker threads read it.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * These hold the request code and listener of the purchase in progress. handleActivityResult
	 * matches the code and clears the listener, so each answer is delivered once.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the billing service and checks that it supports in-app items; the result goes to the listener. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
				// Starts as unavailable so that a null binder reports 3 to the listener.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (billing != null)
						response = billing.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// A service that is bound but refuses in-app items leaves mService null, so every
				// later call reports billing unavailable.
				if (response == BILLING_RESPONSE_RESULT_OK)
					mService = billing;
				setupFinished(listener, response);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		boolean bound = false;
		try {
			bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			logDebug("Billing service not allowed: " + e);
		}
		// When binding fails, onServiceConnected never runs, so setup finishes here with 3 and
		// dispose has nothing to unbind.
		if (!bound) {
			mServiceConn = null;
			setupFinished(listener, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		}
	}

	private void setupFinished(OnIabSetupFinishedListener listener, int response) {
		// Released before the listener runs, so a query started from the listener finds setup
		// already done.
		mSetupFinished.countDown();
		logDebug("Setup finished: " + getResponseDesc(response));
		if (listener != null)
			listener.onIabSetupFinished(new IabResult(response, null));
	}

	/** Unbinds the billing service. */
	public void dispose() {
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	/**
	 * Queries the owned items (and, if asked, the details of those and of moreSkus) once the setup
	 * has ended. The listener always gets an Inventory, empty when the query failed.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Created before any step can fail, so the listener receives an empty inventory
				// rather than null on error.
				final Inventory inv = new Inventory();
				int response;
				try {
					// This call must follow startSetup: until setup reports, this worker thread
					// waits here, never the UI thread.
					mSetupFinished.await();
					response = queryPurchases(inv);
					// Details are asked for only after the owned list succeeded, since the details
					// request includes the owned SKUs.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						response = querySkuDetails(inv, moreSkus);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				} catch (InterruptedException e) {
					response = IABHELPER_ERROR_BASE;
				}
				final IabResult result = new IabResult(response, null);
				// Posted to the main looper so the listener runs on the UI thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}, "IabHelper inventory").start();
	}

	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		// Read once into a local so that a disconnect midway does not change the service used by
		// the paging loop.
		IInAppBillingService service = mService;
		if (service == null)
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		String continuationToken = null;
		// Owned items arrive in pages, and each page's continuation token asks for the next one;
		// an empty or missing token ends the loop.
		do {
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = owned.getInt(RESPONSE_CODE);
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			if (dataList == null || signatureList == null)
				return IABHELPER_BAD_RESPONSE;
			// The data and signature lists are parallel, so entry i of one is the signature of
			// entry i of the other. A purchase that fails verification is left out of the
			// inventory rather than reported as an error.
			for (int i = 0; i < dataList.size(); i++) {
				if (verifyPurchase(dataList.get(i), signatureList.get(i)))
					inv.addPurchase(new Purchase(dataList.get(i)));
				else
					logDebug("Owned purchase with a bad signature left out: " + dataList.get(i));
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuationToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Merges the owned SKUs with moreSkus without duplicates: owned [a] with moreSkus [a, b]
		// asks for [a, b]. An empty list returns OK without calling the service.
		ArrayList<String> skus = new ArrayList<String>(inv.getOwnedSkus());
		if (moreSkus != null)
			for (String sku : moreSkus)
				if (!skus.contains(sku))
					skus.add(sku);
		if (skus.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
		if (response != BILLING_RESPONSE_RESULT_OK)
			return response;
		if (detailsList == null)
			return IABHELPER_BAD_RESPONSE;
		for (String json : detailsList) {
			JSONObject o = new JSONObject(json);
			// optString leaves the price empty when a detail has none, while a missing productId
			// throws and turns the whole query into a bad response.
			inv.addPrice(o.getString("productId"), o.optString("price"));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Asks the store to buy sku with the given developer payload. The store's purchase screen answers
	 * to act's onActivityResult, which must hand it to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		int response;
		if (mService == null) {
			response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		} else {
			try {
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
				response = buyIntentBundle.getInt(RESPONSE_CODE);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// Stored only once the buy intent exists, so a failure before this point calls
					// the listener directly and leaves no pending purchase.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					// The store's screen answers later through the activity's onActivityResult
					// with this request code.
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			} catch (RemoteException e) {
				response = IABHELPER_REMOTE_EXCEPTION;
			} catch (IntentSender.SendIntentException e) {
				mPurchaseListener = null;
				response = IABHELPER_SEND_INTENT_FAILED;
			}
		}
		// Failures are reported synchronously on the calling thread, with a null purchase.
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
	}

	/** Takes the purchase screen's answer; returns false when it is not the answer to a purchase of this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the activity handle results that belong to its other requests.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener is called, so a repeated result with the same code is
		// ignored.
		mPurchaseListener = null;

		int response;
		Purchase purchase = null;
		if (data == null) {
			response = IABHELPER_BAD_RESPONSE;
		} else if (resultCode == Activity.RESULT_CANCELED) {
			response = IABHELPER_USER_CANCELLED;
		} else if (resultCode != Activity.RESULT_OK) {
			response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
		} else {
			// A missing RESPONSE_CODE extra counts as success; the purchase still has to pass the
			// signature and JSON checks.
			response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// A non-OK code from the store, such as 7 (item already owned), reaches the listener
			// unchanged with no purchase.
			if (response == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || dataSignature == null) {
					response = IABHELPER_BAD_RESPONSE;
				} else if (!verifyPurchase(purchaseData, dataSignature)) {
					response = IABHELPER_VERIFICATION_FAILED;
				} else {
					try {
						purchase = new Purchase(purchaseData);
					} catch (JSONException e) {
						response = IABHELPER_BAD_RESPONSE;
					}
				}
			}
		}
		// The message depends on whether a Purchase was built, not on the response code.
		listener.onIabPurchaseFinished(new IabResult(response, purchase != null ? "Success" : "Problem purchasing item"), purchase);
		return true;
	}

	/** Consumes a bought item so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays 3 when the service is not bound, so the listener still gets a result.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null)
						response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, null);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}, "IabHelper consume").start();
	}

	/** True when signature is the store's SHA1withRSA signature of signedData under the app's public key. */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded on every check, and any failure in this block, such as an
			// undecodable key or signature, counts as an invalid purchase.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	public static String getResponseDesc(int code) {
		if (code >= 0 && code < BILLING_DESC.length)
			return code + ":" + BILLING_DESC[code];
		// Accepts -1000 down to -1006, the range HELPER_DESC covers; codes outside both tables get
		// the generic text.
		if (code <= IABHELPER_ERROR_BASE && code > IABHELPER_ERROR_BASE - HELPER_DESC.length)
			return code + ":" + HELPER_DESC[IABHELPER_ERROR_BASE - code];
		return code + ":Unknown response";
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}
}
