/*
 * Runs the store screen: it builds a list of product rows from local storage and shows the
 * selected product in a detail panel that slides in and out. Each row holds consecutive products
 * that share a section. The list is either the full catalog for the user's XP or the products
 * already bought, and filtroActual records which one is showing. Buying sends a request with code
 * 140, and finishedOk then deducts coins and creates or increments the local Buy record. On
 * creation a remote product fetch (code 127) runs while the "refreshProd" preference is true and
 * the app is not offline; its reply clears the flag and rebuilds the list.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.na8.fandanz.adapter.ProductosListAdapter;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Buy;
import ar.com.na8.fandanz.model.Product;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class StoreActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = StoreActivity.class.getSimpleName();
	/**
	 * Set by showSelectedItem; the buy branch of onClick and the 140 reply in finishedOk both read
	 * it, so they rely on a product having been selected first.
	 */
	private Product selectedProduct = null;
	/**
	 * Rows handed straight to the list adapter; each inner list is one section's run of products,
	 * in the order cargarProdLocales groups them.
	 */
	private ArrayList<ArrayList<Product>> collection = new ArrayList<ArrayList<Product>>();
	private Animation animationSlideOutDown;
	private Animation animationSlideInUp;

	/**
	 * cargarProdLocales calls this with an empty list and then appends rows through the field, so
	 * the logging here runs on an empty collection in that path.
	 */
	public void setCollection(ArrayList<ArrayList<Product>> collection) {
		showLog(TAG, "setCollection (size): " + collection.size());
		for (int i = 0; i < collection.size(); i++) {
			for (Product producto : collection.get(i)) {
				showLog(TAG, "Producto: " + producto.getTitle() + ", seccion: "
						+ producto.getSection());
			}
		}
		this.collection = collection;
	}

	/**
	 * 0 means the full catalog with prices shown; 1 means bought products with a quantity badge.
	 * finishedOk and showSelectedItem also read it to decide what to reload or display.
	 */
	int filtroActual = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		View btn = findViewById(R.id.btn_CloseStore);
		btn.setOnClickListener(this);

		btn = findViewById(R.id.btn_TabBuy);
		btn.setOnClickListener(this);

		btn = findViewById(R.id.layTapOut);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.btn_onlyMine);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.btn_onlyAvailables);
		btn.setOnClickListener(this);

		btn = findViewById(R.id.btn_GoCoins);
		btn.setOnClickListener(this);

		findViewById(R.id.layDetail).setVisibility(View.GONE);

		// puede venir de ver los mios
		String mine = getIntent().getStringExtra("mine");
		// Any value of the "mine" extra opens the bought-products list, and
		// cargarProdLocales(true) also sets filtroActual to 1.
		cargarProdLocales((mine != null));
		if (mine != null) {
			btn = findViewById(R.id.btn_onlyMine);
			btn.setBackgroundResource(R.drawable.normal_tab);
			btn = findViewById(R.id.btn_onlyAvailables);
			btn.setBackgroundResource(R.drawable.selected_tab);
		}

		// Defaults to true, so the first visit fetches from the server; the 127 reply in
		// finishedOk stores false.
		boolean needRefresh = mSharedPreferences.getBoolean("refreshProd",
				true);
		if (needRefresh && !FandanzApplication.modoOffline) {
			cargarNuevosProd();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible, so coins are refreshed after returning from
		// the coin store.
		actualizarMonedas();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_CloseStore:
			onBackPressed();
			break;
		case R.id.layTapOut:
			// Clicking outside the panel toggles it; the panel is visible at that point, so it
			// slides out.
			View prodView = findViewById(R.id.layDetail);
			showHideTabAnimated(prodView);
			break;
		case R.id.btn_TabBuy:
			View prodViewToBuy = findViewById(R.id.layDetail);
			showHideTabAnimated(prodViewToBuy);
			// A price equal to the user's coins is allowed through to the purchase request.
			if(selectedProduct.getCoinsPrice()>getUsuario().getCoins()){
				Map<String, String> gaEvent = MapBuilder.createEvent("Store",
						"Buy product",
						"Not enough coins for " + selectedProduct.getIdproduct(),
						1L).build();
				EasyTracker.getInstance(this).send(gaEvent);
				showNoticeDialog(getString(R.string.oops),getString(R.string.notenough),"http://media.example/assets/images/circle4.png",null,"noEnoughCoins");
			}else{
				HashMap<String,String>map = new HashMap<String,String>();
				map.put("productId",selectedProduct.getIdproduct());
				map.put("qty",""+selectedProduct.getQty());
				// Code 140 routes the server reply to the purchase branch of finishedOk; qty is
				// the product's pack size sent as text.
				prepareServiceTask("buyItem/", 140, map);
			}
			break;
		case R.id.btn_onlyMine:
			// This tab loads the full XP-based catalog, not the bought items.
			filtroActual = 0;
			Button btn = (Button) v;
			btn.setBackgroundResource(R.drawable.selected_tab);
			View otherTab = findViewById(R.id.btn_onlyAvailables);
			otherTab.setBackgroundResource(R.drawable.normal_tab);
			cargarProdLocales(false);
			break;
		case R.id.btn_onlyAvailables:
			filtroActual = 1;
			Button btn2 = (Button) v;
			btn2.setBackgroundResource(R.drawable.selected_tab);
			View otherTab2 = findViewById(R.id.btn_onlyMine);
			otherTab2.setBackgroundResource(R.drawable.normal_tab);
			cargarProdLocales(true);
			break;
		case R.id.btn_GoCoins:
			// Finishing first keeps the store off the back stack once the coin store opens.
			finish();
			Intent i = new Intent(this,StoreCoinsActivity.class);
			startActivity(i);
			break;			
		}
	}
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;
		Intent i = null;
		if (nd != null && nd.getTagId().equals("error")) {
			// errorNumber 111 on an "error" dialog logs the user out.
			if (errorNumber == 111) {
				logoutApp();
			}
		} else if (nd != null && nd.getTagId().equals("noavailable")) {

		}
		// A "noEnoughCoins" dialog leads to the coin store after it is dismissed.
		if(nd != null && nd.getTagId().equals("noEnoughCoins")){
			i = new Intent(this,StoreCoinsActivity.class);
		}

		if (dialog != null) {
			// The dialog tag and the intent chosen so far pass through
			// verificarSiAceptaPushDialog, and its result is what gets started below.
			i = verificarSiAceptaPushDialog(nd.getTagId(), i);
			dialog.dismiss();
		}
		// Cleared in both the positive and negative handlers so another popup may open.
		FandanzApplication.hayPopupAbierto = false;
		if (i != null) {
			startActivityAnimated(i);
		}

	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;

		if (nd != null && nd.getTagId().equals("noavailable")) {

		}

		if (dialog != null) {
			dialog.dismiss();
		}
		FandanzApplication.hayPopupAbierto = false;
	}

	/**
	 * Carga el listado base
	 * 
	 * @param soloDisponibles
	 *            true para listar solo los productos comprados, false para
	 *            listar todos segun el XP del usuario
	 * @return el tamaño de la collection
	 */
	private int cargarProdLocales(boolean soloDisponibles) {
		User user = getUsuario();
		if (user == null) {
			// Without a user the list is left untouched and 0 is returned.
			return 0;
		}
		// Resetting first keeps rows from piling up when tabs are switched or the list is
		// reloaded.
		setCollection(new ArrayList<ArrayList<Product>>());
		ArrayList<Product> limitador;
		if (!soloDisponibles) {
			limitador = Product.obtenerTodos(user.getXp(),
					this);
		} else {
			filtroActual = 1;
			limitador = Buy.obtenerComprados(this);
			// Sorting by section makes each section one contiguous run, so the grouping loop gives
			// it a single row; the catalog list is grouped in the order obtenerTodos returns it.
			Collections.sort(limitador, new Comparator<Product>() {
				@Override
				public int compare(Product o1, Product o2) {
					return (o1.getSection() - o2.getSection());
				}
			});
		}

		// agrupa los productos en filas por seccion
		int tot = limitador.size();
		ArrayList<Product> fila = new ArrayList<Product>();
		// Starts at 0, so leading section-0 products join the first row with no break. Example:
		// sections [1,1,2,3,3] become rows [[1,1],[2],[3,3]]; the break at the first 1 finds an
		// empty row and adds nothing.
		int secActual = 0;
		for (int index = 0; index < tot; index++) {
			Product prod = limitador.get(index);
			int sec = prod.getSection();
			if (sec != secActual) {
				secActual = sec;
				if (fila != null && fila.size() > 0) {
					collection.add(fila);
				}
				fila = new ArrayList<Product>();
			}
			if (fila != null) {
				fila.add(prod);
			}
		}
		// Adds the final row, which the loop never closes because no later section change follows
		// it.
		if (fila != null && fila.size() > 0) {
			collection.add(fila);
		}

		cargarListado(user);
		return collection.size();
	}

	/**
	 * Carga el listado en pantalla
	 * 
	 * @param user
	 *            Usuario que se pasa al adaptador del listado
	 */
	public void cargarListado(User user) {
		final ListView listv = (ListView) findViewById(R.id.listProd);
		showLog(TAG, "Collection size: " + collection.size());
		ProductosListAdapter adapter = new ProductosListAdapter(this,
				android.R.layout.simple_list_item_2, collection);
		adapter.setUser(user);
		// Prices show on the catalog view (0); the quantity badge shows on the bought view (1).
		adapter.setShowPrice((filtroActual == 0));
		adapter.setQtyBadge((filtroActual != 0));
		listv.setAdapter(adapter);
		listv.setTextFilterEnabled(true);
		listv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Only a scroll action on the list sets the flag; any other event clears it. The
				// return value consumes the event only when the flag is set.
				if (view == listv && event.getAction() == MotionEvent.ACTION_SCROLL) {
					userScrolled = true;
				}else{
					userScrolled = false;
				}
				return userScrolled;
			}
		});
		listv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				final View prodView = findViewById(R.id.layDetail);
				// Hides an open panel once per user scroll, then clears the flag so further
				// onScroll calls from the same gesture do nothing.
				if (userScrolled && prodView.isShown()) {
					showHideTabAnimated(prodView);
					userScrolled = false;
				}
			}

		});
	}

	private boolean userScrolled = false;

	/**
	 * LLama al servicio para obtener los productos para el user
	 */
	private void cargarNuevosProd() {
		// Code 127 routes the reply to the refresh branch of finishedOk; no parameters are sent.
		serviceTask("getProducts/", 127, null);
	}

	/**
	 * Cuando el servicio retorna
	 */
	@Override
	public void finishedOk(int screen, String respuesta) {

		if (screen == 127) {
			SharedPreferences.Editor miEditor = mSharedPreferences.edit();
			miEditor.putBoolean("refreshProd", false);
			miEditor.commit();
			// The list is rebuilt for whichever tab is current, now that fresh products are stored
			// locally.
			cargarProdLocales((this.filtroActual == 1));
		} else if (screen == 140) {
			try {
				showLog(TAG,"Respuesta: "+respuesta);
				JSONObject jsonO = new JSONObject(respuesta);
				// The server reports a failed purchase through an errorNumber key; in that case
				// coins and Buy records are left unchanged.
				if (jsonO.has("errorNumber")) {
					alertaErrorServer(getString(R.string.comprando),jsonO);
				} else {
					Map<String, String> gaEvent = MapBuilder.createEvent("Store",
							"Buy Product", "Success "+selectedProduct.getIdproduct(), 1L).build();
					EasyTracker.getInstance(this).send(gaEvent);
					User user = miUsuario();
					// Coins are deducted locally by the product price and written back to the
					// database.
					user.restarMonedas(selectedProduct.getCoinsPrice());
					user.updateOnDb(this);
					
					// An existing Buy for the product gets its quantity increased and its date
					// renewed; otherwise a new one starts with used 0. Example: owning 3 and
					// buying a pack of 5 gives 8.
					Buy buy = Buy.obtenerId(selectedProduct.getIdproduct(),this);
					if(buy==null){
						buy = new Buy();
						buy.setFecha(new Date());
						buy.setProduct(selectedProduct);
						buy.setQty(selectedProduct.getQty());
						buy.setUsed(0);
						buy.save(this);
					}else{
						buy.setFecha(new Date());
						buy.setQty(buy.getQty()+selectedProduct.getQty());
						buy.updateOnDb(this);
					}
					selectedProduct.setBuyed(buy);
					actualizarMonedasEnPantalla();
					Toast.makeText(getApplicationContext(),"Tu compra se ha realizado exitosamente",Toast.LENGTH_SHORT).show();
					SharedPreferences.Editor miEditor = mSharedPreferences
							.edit();
					// Marks badge data as stale for later reads of "refreshBADGE".
					miEditor.putBoolean("refreshBADGE", true);
					miEditor.commit();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if (screen == 130) {
			// Graba el id en las preferencias
			SharedPreferences.Editor miEditor = mSharedPreferences.edit();
			// Code 130 stores the raw reply as device_id and ends the device-registration state.
			miEditor.putString("device_id", respuesta);
			miEditor.commit();
			estaRegistrandoDevice = false;
		}
	}

	/**
	 * Muestra en pantalla la descripcion del item elegido
	 */
	@Override
	public void showSelectedItem(Product product) {
		selectedProduct = product;
		final View prodView = findViewById(R.id.layDetail);
		// When the panel is hidden, the toggle starts the slide-in. When it is already showing,
		// the toggle starts the slide-out, whose end listener hides it again despite the next
		// line.
		showHideTabAnimated(prodView);
		prodView.setVisibility(View.VISIBLE);

		// El titulo
		TextView name = (TextView) findViewById(R.id.txtProd_Name);
		name.setText(product.getTitle().toUpperCase(Locale.getDefault()));
		name.setTypeface(FONT_BOLD);
		// La descripcion
		TextView desc = (TextView) findViewById(R.id.txtDesc);
		desc.setText(product.getLongDescription().toUpperCase(
				Locale.getDefault()));
		desc.setTypeface(FONT_REGULAR);
		
		// El Precio
		TextView price = (TextView) findViewById(R.id.txtProd_Price);
		price.setText(product.getCoinsPrice() + "");
		price.setTypeface(FONT_BOLD);
		
		// La cantidad
		TextView qtyTag = (TextView) findViewById(R.id.txtProd_QtyTag);
		// On the bought view the owned quantity comes from the product's Buy record; otherwise the
		// pack size is shown.
		if(filtroActual == 1){
			qtyTag.setText(product.getBuyed(this).getQty()+" "+getString(R.string.enswer_QTYowned));		
		}else{
			qtyTag.setText(getString(R.string.qtyDefined)+" "+product.getQty()+" "+getString(R.string.enswer_QTYowned));		
		}
		
		// La imagen 
		String ruta = "http://www.media.example/assets/images/store/"+product.getIdproduct()+".png";
		Log.e(TAG,"Ruta items: "+ruta);
		
		ImageView imgv = (ImageView)findViewById(R.id.imgProd);
		// Picasso loads the image asynchronously and applies CircleTransform before placing it in
		// the ImageView.
		Picasso.with(this)
		.load(ruta)
		.transform(new CircleTransform())
		.into(imgv);
	}

	/*
	 * Cuando se presiona el botón Volver
	 */
	@Override
	public void onBackPressed() {
		View prodView = findViewById(R.id.layDetail);
		// Back first closes an open detail panel; only a second press leaves the screen.
		if (prodView.isShown()) {
			showHideTabAnimated(prodView);
		} else {
			finishAnimated();
		}
	}
	
	/**
	 * Mostrar u ocultar el cartel de detalle
	 */
	private void showHideTabAnimated(final View view) {
		// Both animations are reloaded on each call so their listeners capture the view passed
		// this time.
		animationSlideOutDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
		animationSlideInUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);

		// Slide-out keeps the view visible while it runs and sets it to GONE at the end.
		animationSlideOutDown.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}
	 
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
	 
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		
		// Slide-in sets the view to GONE when it starts and makes it visible when it ends.
		animationSlideInUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.GONE);
			}
	 
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
	 
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}
		});
		
		// The direction comes from the current visibility: anything other than VISIBLE slides in.
		if(view.getVisibility()!=View.VISIBLE){
			view.startAnimation(animationSlideInUp);
		}else{
			view.startAnimation(animationSlideOutDown);
		}
	}
}
