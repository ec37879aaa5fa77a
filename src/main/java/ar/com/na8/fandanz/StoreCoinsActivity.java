/*
 * Sells three coin packs and one ad-free item through the billing helper inherited from the base
 * screen. The buttons first show plain labels, and onResume asks the store for all four SKUs so
 * the prices can be added when the inventory answers. A click starts the purchase flow, and its
 * result comes back through onActivityResult to the helper and then to the purchase listener. Coin
 * packs go on to the consume listener, which credits the coins, while the ad-free item is never
 * consumed here, so the store keeps it owned.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ar.com.na8.fandanz.inappbilling.IabHelper;
import ar.com.na8.fandanz.inappbilling.IabResult;
import ar.com.na8.fandanz.inappbilling.Inventory;
import ar.com.na8.fandanz.inappbilling.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The coin shop: coin packs and the ad-free item, bought through Google Play in-app billing with
 * the helper that BaseActivity sets up. A bought pack is consumed and its coins added; the ad-free
 * item makes the user VIP.
 */
public class StoreCoinsActivity extends BaseActivity {

	private static final String SKU_AD_FREE = "ar.com.na8.fandanz.vip";
	/**
	 * SKU_COINS, QTY_COINS and BTN_COINS line up by index: index 1 is the 500-coin SKU sold by the
	 * second button. A new pack needs an entry in all three.
	 */
	private static final List<String> SKU_COINS = Arrays.asList("ar.com.na8.fandanz.coins100", "ar.com.na8.fandanz.coins500", "ar.com.na8.fandanz.coins1000");
	private static final int[] QTY_COINS = { 100, 500, 1000 };
	private static final int[] BTN_COINS = { R.id.btn_coins_pack1, R.id.btn_coins_pack2, R.id.btn_coins_pack3 };
	/**
	 * The helper matches this request code in handleActivityResult to recognise the purchase
	 * flow's result.
	 */
	private static final int RC_PURCHASE = 10001;

	/**
	 * Static so that showHideAdFreeItem works without an instance. It is set in onCreate and
	 * cleared in onDestroy so the field does not keep a destroyed screen's view.
	 */
	private static View adFreeItem;

	/** Hides the ad-free item for a VIP user and shows it otherwise. */
	public static void showHideAdFreeItem(boolean esVip) {
		if (adFreeItem != null)
			adFreeItem.setVisibility(esVip ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_coins);
		for (int id : BTN_COINS)
			findViewById(id).setOnClickListener(this);
		findViewById(R.id.btn_ad_free).setOnClickListener(this);
		adFreeItem = findViewById(R.id.lay_ad_free);
		mostrarPrecios(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Copied because the Arrays.asList list has a fixed size and add would throw
		// UnsupportedOperationException.
		List<String> skus = new ArrayList<String>(SKU_COINS);
		skus.add(SKU_AD_FREE);
		mHelper.queryInventoryAsync(true, skus, mInventoryListener);
	}

	@Override
	public void onDestroy() {
		adFreeItem = null;
		super.onDestroy();
	}

	private void mostrarPrecios(Inventory inventory) {
		for (int i = 0; i < BTN_COINS.length; i++) {
			String price = inventory == null ? null : inventory.getPrice(SKU_COINS.get(i));
			((Button) findViewById(BTN_COINS[i])).setText(getString(R.string.store_coins_pack, QTY_COINS[i]) + (price == null ? "" : "\n" + price));
		}
		String price = inventory == null ? null : inventory.getPrice(SKU_AD_FREE);
		((Button) findViewById(R.id.btn_ad_free)).setText(getString(R.string.store_coins_ad_free) + (price == null ? "" : "\n" + price));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_ad_free)
			comprar(SKU_AD_FREE);
		for (int i = 0; i < BTN_COINS.length; i++) {
			if (v.getId() == BTN_COINS[i])
				comprar(SKU_COINS.get(i));
		}
	}

	private void comprar(String sku) {
		// The payload built here is what verifyDeveloperPayload checks when the purchase or
		// inventory comes back.
		mHelper.launchPurchaseFlow(this, sku, RC_PURCHASE, mPurchaseFinishedListener, generatePayload(sku));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper handles its own request code first, and only results it does not claim go to
		// the base class.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	private void noComprado() {
		alertUser(getString(R.string.store_coins_title), getString(R.string.store_coins_not_bought));
	}

	// Prices from the store; a pack bought earlier but not yet consumed is consumed now and its coins added.
	IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			showLog("StoreCoinsActivity", "Query inventory finished: " + result);
			mostrarPrecios(inventory);
			for (String sku : SKU_COINS) {
				Purchase pack = inventory.getPurchase(sku);
				if (pack != null && verifyDeveloperPayload(pack))
					mHelper.consumeAsync(pack, mConsumeFinishedListener);
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			showLog("StoreCoinsActivity", "Purchase finished: " + result);
			// A failed purchase or a payload mismatch only alerts the user: nothing is consumed
			// and no coins are added.
			if (result.isFailure() || !verifyDeveloperPayload(purchase)) {
				noComprado();
			} else if (purchase.getSku().equals(SKU_AD_FREE)) {
				comprarNoAds(1);
				saveVipSharedPreferences(true);
				showHideAdFreeItem(true);
			} else {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			showLog("StoreCoinsActivity", "Consume finished: " + result);
			if (result.isSuccess()) {
				// The bought SKU is mapped back to its coin count by index, so coins1000 is index
				// 2, which credits 1000. Only coin SKUs are consumed here, so indexOf finds it.
				sumarMonedasAlUsuario(purchase.getSku(), purchase.getToken(), QTY_COINS[SKU_COINS.indexOf(purchase.getSku())], StoreCoinsActivity.this);
				actualizarMonedasEnPantalla();
			} else {
				noComprado();
			}
		}
	};
}
