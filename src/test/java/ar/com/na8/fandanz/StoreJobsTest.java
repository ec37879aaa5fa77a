package ar.com.na8.fandanz;

import static ar.com.na8.fandanz.AppHost.prefs;
import static ar.com.na8.fandanz.LoginJobsTest.nextIntent;
import static ar.com.na8.fandanz.LoginJobsTest.startedFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Buy;
import ar.com.na8.fandanz.model.Product;

import com.android.vending.billing.BillingServiceStandIn;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J38 and J39: the item store (coins) and the coin shop (in-app billing, unpaid). */
public class StoreJobsTest extends JobTest {

	@Test
	public void buyItemsWithCoinsUntilTooFewLeadsToTheCoinShop() {
		// A null name takes the guest path, and the new player starts with 60 coins.
		MenuActivity menu = menu(null);
		StoreActivity store = openStore(menu);
		assertEquals(60, store.getUsuario().getCoins());
		// Each pass buys one ribbon, and the loop value is the balance expected afterwards: 60 →
		// 35 → 10, so a ribbon costs 25.
		for (int coins : new int[] { 35, 10 }) {
			tapItem(store, "ar.com.na8.fandanz.product.cinta");
			assertEquals("RIBBON", ((TextView) store.findViewById(R.id.txtProd_Name)).getText().toString());
			store.findViewById(R.id.btn_TabBuy).performClick();
			// Waiting for the detail panel to close as well means the next tapItem starts from the
			// list, not from an open panel.
			AppHost.runUntil(() -> store.getUsuario().getCoins() == coins && !store.findViewById(R.id.layDetail).isShown(), 15000);
		}
		assertEquals("Tu compra se ha realizado exitosamente", ShadowToast.getTextOfLatestToast());
		// Two ribbon purchases leave 6 in stock.
		assertEquals(6, Buy.obtenerId("ar.com.na8.fandanz.product.cinta", store).getQty());
		assertEquals("10", ((TextView) store.findViewById(R.id.lbl_coins)).getText().toString());
		store.findViewById(R.id.btn_onlyAvailables).performClick();
		tapItem(store, "ar.com.na8.fandanz.product.cinta");
		assertEquals("6 " + store.getString(R.string.enswer_QTYowned), ((TextView) store.findViewById(R.id.txtProd_QtyTag)).getText().toString());

		// With 10 coins left, the tutu cannot be bought, so the notenough dialog appears. Its
		// first button opens the coin shop, and the balance stays at 10.
		store.findViewById(R.id.btn_onlyMine).performClick();
		tapItem(store, "ar.com.na8.fandanz.product.tutu");
		store.findViewById(R.id.btn_TabBuy).performClick();
		shows(store, store.getString(R.string.notenough));
		press(store, true);
		assertEquals(StoreCoinsActivity.class.getName(), nextIntent(store).getComponent().getClassName());
		assertEquals(10, store.getUsuario().getCoins());
	}

	/**
	 * J38: items stacked under others in the store's columns show and lay out, a free one under
	 * the tutu and one at the ribbon's price under the ribbon among them.
	 */
	@Test
	public void stackedItemsShowAndLayOut() {
		MenuActivity menu = menu(null);
		StoreActivity store = openStore(menu);
		// Three extra products go into section 1: index 1 is free and index 2 costs 25, the same
		// as the ribbon.
		int[] prices = { 30, 0, 25 };
		for (int i = 0; i < prices.length; i++) {
			Product item = new Product();
			item.setIdproduct("ar.com.na8.fandanz.product.extra" + i);
			item.setTitle("Extra " + i);
			item.setSection(1);
			item.setCoinsPrice(prices[i]);
			item.save(store);
		}
		// The click comes after the saves, so the list it shows includes the new products.
		store.findViewById(R.id.btn_onlyMine).performClick();
		// the first row laid out, as the list does when it shows the row
		ListView list = store.findViewById(R.id.listProd);
		View row = list.getAdapter().getView(0, null, list);
		// The width is exactly 1080, and a height spec of 0 is UNSPECIFIED, so the row takes its
		// natural height.
		row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
		// Laying the row out at its measured size gives its children real top and bottom positions
		// to compare.
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		View ribbon = find(row, t -> t instanceof Product && ((Product) t).getIdproduct().endsWith(".cinta"));
		// extra2 must sit wholly below the ribbon in its column, not overlap it.
		assertTrue(find(row, t -> t instanceof Product && ((Product) t).getIdproduct().endsWith(".extra2")).getTop() >= ribbon.getBottom());
		// tapItem also checks that the tutu, with the free item stacked under it, is still found
		// in a row and opens its detail.
		tapItem(store, "ar.com.na8.fandanz.product.tutu");
	}

	@Test
	public void coinShopShowsItsPacksAndAPurchaseEndsUnpaid() {
		bindBilling(new BillingServiceStandIn());
		MenuActivity menu = menu(null);
		menu.findViewById(R.id.btn_coins).performClick();
		StoreCoinsActivity shop = (StoreCoinsActivity) startedFrom(menu);
		TextView pack = shop.findViewById(R.id.btn_coins_pack1);
		// The pack prices arrive from the billing service after the screen shows, so the test
		// waits for the currency text.
		AppHost.runUntil(() -> pack.getText().toString().contains("US$"), 10000);
		assertEquals("100 coins\nUS$0.99", pack.getText().toString());
		assertEquals("No ads\nUS$2.99", ((TextView) shop.findViewById(R.id.btn_ad_free)).getText().toString());
		assertTrue(shop.findViewById(R.id.lay_ad_free).isShown());
		pack.performClick();
		// The shop reports the purchase as not bought, and the coins stay at the starting 60.
		shows(shop, shop.getString(R.string.store_coins_not_bought));
		assertEquals(60, shop.getUsuario().getCoins());
	}

	/** A purchase the store reports as paid, but not signed with the store's key, is refused and adds nothing. */
	@Test
	public void aPaidPurchaseWithoutTheStoresSignatureIsRefused() throws Exception {
		bindBilling(new PaidBilling());
		MenuActivity menu = menu(null);
		menu.findViewById(R.id.btn_coins).performClick();
		StoreCoinsActivity shop = (StoreCoinsActivity) startedFrom(menu);
		AppHost.runUntil(() -> ((TextView) shop.findViewById(R.id.btn_coins_pack2)).getText().toString().contains("US$"), 10000);
		shop.findViewById(R.id.btn_coins_pack2).performClick();
		// Buying starts an intent sender for a result, and the shadow records that request.
		assertNotNull(shadowOf(shop).getLastIntentSenderRequest());
		// The productId, token and payload come from the shop's own generatePayload, so only the
		// signature separates this from a purchase the shop should accept.
		String data = new JSONObject().put("productId", "ar.com.na8.fandanz.coins500").put("purchaseToken", "token-1")
				.put("developerPayload", shop.generatePayload("ar.com.na8.fandanz.coins500")).toString();
		Intent answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", PaidBilling.sign(data));
		// The answer goes back with the shop's own request code, as the billing flow would deliver
		// it.
		shadowOf(shop).callOnActivityResult(shadowOf(shop).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, answer);
		shows(shop, shop.getString(R.string.store_coins_not_bought));
		assertEquals(60, shop.getUsuario().getCoins());
	}

	/** Test only: the billing stand-in set to paid; it signs with its own key, not the store's. */
	static class PaidBilling extends BillingServiceStandIn {
		/**
		 * The key is created on first use and then shared by every later call in the same run.
		 */
		static PrivateKey key;

		static String sign(String data) throws Exception {
			if (key == null) {
				key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
			}
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(key);
			s.update(data.getBytes("UTF-8"));
			// NO_WRAP keeps the Base64 signature on one line, with no line breaks inside the
			// intent extra.
			return android.util.Base64.encodeToString(s.sign(), android.util.Base64.NO_WRAP);
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}
	}

	// ---- helpers, also used by RankJobsTest and PlatformJobsTest ----

	/** The host's part: Google Play's billing service, as the given stand-in. */
	static void bindBilling(BillingServiceStandIn billing) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
	}

	/**
	 * A new player on a first start signs up (with a name, or as a guest when name is null), picks
	 * Argentina, accepts the terms and closes the menu's daily reward; returns the menu.
	 */
	static MenuActivity menu(String name) {
		LoginActivity login = LoginJobsTest.firstStart();
		Activity form = login;
		if (name == null) {
			login.findViewById(R.id.btnJugarYa).performClick();
		} else {
			login.findViewById(R.id.btnRegisterLogin).performClick();
			form = startedFrom(login);
			// Up to six digits from nanoTime keep names and emails different between runs, e.g.
			// "Duelist" + 4821 → "Duelist4821".
			String unique = name + System.nanoTime() % 1000000;
			// The fields and values are parallel arrays matched by index, and the email is typed
			// twice for the repeat field.
			int[] fields = { R.id.txtNameReg, R.id.txtEmailReg, R.id.txtRepeatEmailReg, R.id.txtPasswordReg };
			String[] values = { unique, unique + "@test.example", unique + "@test.example", "secret1" };
			for (int i = 0; i < 4; i++) {
				((EditText) form.findViewById(fields[i])).setText(values[i]);
			}
			form.findViewById(R.id.btnSubmitReg).performClick();
		}
		// Both paths reach the legal screen, from the log-in screen for a guest or from the
		// sign-up form otherwise.
		LegalActivity legal = (LegalActivity) startedFrom(form);
		LoginJobsTest.pickCountry(legal, "Argentina");
		AppHost.runUntil(() -> legal.findViewById(R.id.buttonAcceptAgree).isShown(), 10000);
		legal.findViewById(R.id.buttonAcceptAgree).performClick();
		MenuActivity menu = (MenuActivity) startedFrom(legal);
		// The daily access reward dialog is closed with its first button.
		shows(menu, menu.getString(R.string.accesoNormal));
		press(menu, true);
		return menu;
	}


	/**
	 * Every dialog shares this one fragment tag, and the method returns null when none is
	 * attached.
	 */
	static NotificationDialog dialog(FragmentActivity a) {
		return (NotificationDialog) a.getSupportFragmentManager().findFragmentByTag("NotificationDialog");
	}

	/** Waits until the app's dialog shows the text (dialogs show it in capitals). */
	static void shows(FragmentActivity a, String text) {
		// All texts in the dialog's window are joined and searched, so the match can span several
		// text views.
		AppHost.runUntil(() -> dialog(a) != null && dialog(a).getDialog() != null && dialog(a).getDialog().isShowing()
				&& String.join(" ", AppHost.texts(dialog(a).getDialog().getWindow().getDecorView())).contains(text.toUpperCase()), 15000);
	}

	static void press(FragmentActivity a, boolean positive) {
		// positive picks the first button, otherwise the second.
		dialog(a).getDialog().findViewById(positive ? R.id.notification_btn_1 : R.id.notification_btn_2).performClick();
		AppHost.runUntil(() -> true, 0);
	}

	/** The menu's store button: the store, once it has its products from the server. */
	static StoreActivity openStore(MenuActivity menu) {
		menu.findViewById(R.id.btnStore).performClick();
		StoreActivity store = (StoreActivity) startedFrom(menu);
		// With a default of true, a missing refreshProd key also counts as not loaded yet.
		AppHost.runUntil(() -> !prefs().getBoolean("refreshProd", true), 15000);
		return store;
	}

	static void tapItem(StoreActivity store, String productId) {
		// An open detail panel from an earlier tap is closed first by tapping outside it, before
		// the list is searched.
		if (store.findViewById(R.id.layDetail).isShown()) {
			store.findViewById(R.id.layTapOut).performClick();
			AppHost.runUntil(() -> !store.findViewById(R.id.layDetail).isShown(), 5000);
		}
		ListView list = store.findViewById(R.id.listProd);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no view to reuse, then searched for the view tagged
			// with that product.
			View item = find(list.getAdapter().getView(i, null, list), t -> t instanceof Product && ((Product) t).getIdproduct().equals(productId));
			if (item != null) {
				item.performClick();
				AppHost.runUntil(() -> store.findViewById(R.id.layDetail).isShown(), 5000);
				return;
			}
		}
		throw new AssertionError(productId + " not in the store");
	}

	/** The first view under v whose tag passes the test. */
	static View find(View v, Predicate<Object> tag) {
		// The search is depth-first, the view before its children. Null tags reach the predicate
		// too, so callers test instanceof.
		if (tag.test(v.getTag())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), tag);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
