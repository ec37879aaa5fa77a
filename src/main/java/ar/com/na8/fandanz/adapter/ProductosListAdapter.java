/*
 * Builds each list row as a grid of one product list, laid out in MAX_ITEMS_FILAS columns: product
 * k goes into column k % MAX_ITEMS_FILAS and row k / MAX_ITEMS_FILAS. getView inflates a fresh
 * row, then calls insertItem for each product in a column. insertItem sizes a RelativeLayout
 * column and calls addImage to add the picture, plus an optional bought-quantity badge and price
 * row. Sizes and margins differ inside DanceActivity or DancingActivity. The context must be a
 * BaseActivity, and products appear only after setUser has been called.
 */
package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ar.com.na8.fandanz.BaseActivity;
import ar.com.na8.fandanz.DanceActivity;
import ar.com.na8.fandanz.DancingActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.model.Buy;
import ar.com.na8.fandanz.model.Product;
import ar.com.na8.fandanz.model.User;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProductosListAdapter extends BaseListAdapter<ArrayList<Product>> {

	private ArrayList<ArrayList<Product>> items;

	private Context context;

	/**
	 * Gallery of the row built most recently; reassigned on every getView.
	 */
	LinearLayout myGallery;

	private User user;

	private boolean showPrice = false;

	private boolean showQtyBadge = false;

	/**
	 * Columns per row. It must stay above zero, because getView divides the product count by it.
	 */
	private int MAX_ITEMS_FILAS = 3;

	public ProductosListAdapter(Context context, int textViewResourceId,
			ArrayList<ArrayList<Product>> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
	}

	public void setUser(User us) {
		this.user = us;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// convertView is never reused: a new layout, chosen by the activity type, is inflated on
		// every call.
		View v = convertView;
		ArrayList<Product> o = items.get(position);

		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		if (context instanceof DanceActivity
				|| context instanceof DancingActivity) {
			v = vi.inflate(R.layout.carrousel_test, null);
		} else
			v = vi.inflate(R.layout.carrousel_test_slide, null);
		myGallery = (LinearLayout) v.findViewById(R.id.mygallery);

		// The row count rounds up: 7 products in 3 columns give 7 / 3 = 2 full rows plus 1 extra,
		// so maxFilas is 3.
		int al = o.size();
		int maxFilas = al / MAX_ITEMS_FILAS;
		int filaExtra = al % MAX_ITEMS_FILAS;
		if (filaExtra > 0)
			maxFilas++;

		DisplayMetrics dm = null;

		// One column per position in the first row; products at the same
		// position in later rows are stacked into that column
		for (int i = 0; i < al; i++) {

			// Only the first row is walked here; each i stands for one column.
			if (i == MAX_ITEMS_FILAS)
				break;

			if (i == 0)
				dm = context.getResources().getDisplayMetrics();
			Product pp = o.get(i);

			// A null product or a missing user skips the whole column, including the products
			// stacked under it.
			if (pp == null || user == null)
				continue;

			View vista = insertItem(pp, dm, null, i, 0);

			if (maxFilas > 0) {
				// A column has a second product only if index MAX_ITEMS_FILAS + i exists. With 7
				// products and 3 columns, column 0 takes 3 and 6 and stops at 9 >= 7. Column 1
				// takes 4 and stops at 7. Column 2 takes 5 and stops at 8.
				if (MAX_ITEMS_FILAS + i < al) {

					uploadsImages: for (int ii = 1; ii < maxFilas; ii++) {
						Product pp2 = o.get(MAX_ITEMS_FILAS * ii + i);
						// addImage gives each image the id prevId + 1, so the image of row r in
						// column i has the id i + r + 1; the previous row's id, i + ii, is passed
						// as prevId and the BELOW rule stacks this image under that one.
						vista = insertItem(pp2, dm, vista,
								i + ii, ii);
						if ((ii + 1) * MAX_ITEMS_FILAS + i >= al)
							break uploadsImages;
					}
					// The background is resized only outside the dance activities, and only when
					// some column has a second row. With MAX_ITEMS_FILAS products or fewer it
					// keeps its layout size.
					if (!(context instanceof DanceActivity)
							&& !(context instanceof DancingActivity))
						ajustarFondo(v, dm, maxFilas);
				}

			}

			// insertItem adds nothing for a product with a coins price of zero or less and returns
			// the column as it was, so a free first product leaves no column (null).
			if (vista != null)
				myGallery.addView(vista);

		}
		
		overrideFonts(context,v);
		
		// The header may be missing from the inflated layout, hence the null check. Its text comes
		// from the first product's section.
		TextView txtCat = (TextView)v
				.findViewById(R.id.categoryname);
		for (int i = 0; i < o.size(); i++) {
			Product prod = o.get(i);
			if (o != null && i == 0&&txtCat!=null) {
				
				txtCat.setText(Product.getCategoryName(
						prod.getSection(), context));
				txtCat.setTypeface(FONT_LIGHT);
			}
		}

		return v;
	}

	/**
	 * Stretches the backMarket image to 295dp wide and 107dp tall per row; 3 rows give 321dp.
	 */
	private void ajustarFondo(View v, DisplayMetrics dm, int filas) {
		ImageView fondo = (ImageView) v.findViewById(R.id.backMarket);
		float ht_px, wt_px;
		ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				filas  * 107, dm);
		wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 295, dm);

		if (context instanceof DanceActivity
				|| context instanceof DancingActivity) {
			ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					filas * 107, dm);
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				(int) wt_px, (int) ht_px);

		fondo.setLayoutParams(lp);
		fondo.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	/**
	 * Returns a column for the product. A null vista starts a new column at 70x90dp (60x75dp in
	 * the dance activities). A given vista is an existing column being extended, and its height is
	 * reset to 100dp per row index plus one: pos 1 gives 200dp, pos 2 gives 300dp.
	 */
	private View insertItem(Product product, DisplayMetrics dm, View vista,
			int prevId, int pos) {
		RelativeLayout layout = (RelativeLayout) vista;

		if (product.getCoinsPrice() > 0) {
			BaseActivity act = (BaseActivity) context;

			layout = null;
			float wt_px, ht_px;
			float offsetVertical = 100 * (pos + 1);

			float ma_px;
			float ma2_px;

			if (vista == null) {

				offsetVertical = 0;

				layout = new RelativeLayout(
						act.getApplicationContext());
			} else
				layout = (RelativeLayout) vista;

			wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
					dm);
			ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					(vista == null) ? 90 : offsetVertical, dm);

			ma_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
					dm);
			ma2_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
					dm);

			if (context instanceof DanceActivity
					|| context instanceof DancingActivity) {
				wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						60, dm);
				ht_px = TypedValue
						.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								(vista == null) ? 75 : offsetVertical, dm);

				ma_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						5, dm);
				ma2_px = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 1, dm);
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					(int) wt_px, (int) ht_px);

			// These margins space the columns apart: 15dp right and 10dp left, or 5dp and 1dp in
			// the dance activities.
			lp.rightMargin = (int) ma_px;
			lp.leftMargin = (int) ma2_px;

			layout.setLayoutParams(lp);

			if (vista == null) {
				offsetVertical = 0;
				addImage(product, layout, dm, offsetVertical, prevId);
			} else {
				addImage(product, layout, dm, offsetVertical, prevId);
			}
		}
		return layout;
	}

	/**
	 * Adds one product image to a column, with optional badges. prevId is the id of the image
	 * above. offsetVertical is zero for a column's first image and 100dp per row index plus one
	 * below it.
	 */
	private void addImage(Product product, RelativeLayout layout,
			DisplayMetrics dm, float offsetVertical, int prevId) {
		float ht_px;
		float wt_px;

		float metrica = dm.density;
		BaseActivity act = (BaseActivity) context;

		ImageView imageView = new ImageView(act.getApplicationContext());
		// Each image of a column gets its own id, one above the previous image's, so BELOW rules
		// for the next stacked product and for the price row resolve against this value.
		imageView.setId(prevId + 1);
		ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 71, dm);
		wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, dm);

		// In the dance activities the image height grows with offsetVertical; the second image is
		// 60 + 200 = 260dp tall.
		if (context instanceof DanceActivity
				|| context instanceof DancingActivity) {
			ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					60 + offsetVertical, dm);
			wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
					dm);
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				(int) wt_px, (int) ht_px);

		// Margins are multiplied by density, so 5 means 5dp. Stacked images get a 25dp top gap
		// instead of 5dp.
		if (offsetVertical > 0)
			lp.setMargins((int) (5 * metrica), (int) (25 * metrica),
					(int) (5 * metrica), 0);
		else
			lp.setMargins((int) (5 * metrica), (int) (5 * metrica),
					(int) (5 * metrica), 0);

		lp.addRule(RelativeLayout.BELOW, prevId);
		imageView.setLayoutParams(lp);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setAdjustViewBounds(true);
		String ruta = "http://www.store-host.example/assets/images/store/"
				+ product.getIdproduct() + ".png";

		// If the user lacks the XP, the image shows the locked picture and gets no click listener.
		// Unlocked images open the product through showSelectedItem, reading it from the view's
		// tag, which is set below before any click can happen.
		if (user.getXp() >= product.getMinXp()) {
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Product fav = (Product) v.getTag();

					BaseActivity fa = (BaseActivity) context;
					fa.showSelectedItem(fav);

				}
			});
		} else
			ruta = "http://www.store-host.example/assets/images/store/badge_locked.png";

		Picasso.with(context).load(ruta).into(imageView);

		imageView.setTag(product);

		layout.addView(imageView);
		// getBuyed takes the activity. The badge appears only when showQtyBadge is on and the
		// bought quantity is above zero.
		Buy buyed = product.getBuyed(act);

		if (showQtyBadge && buyed != null && buyed.getQty() > 0) {

			int ruta2;
			if (context instanceof DanceActivity
					|| context instanceof DancingActivity) {
				ruta2 = R.drawable.badge_tag;
			} else {
				ruta2 = R.drawable.badge_tag_small;
			}

			ImageView imageBadge = new ImageView(act.getApplicationContext());

			ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
					dm);

			wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
					dm);

			if (context instanceof DanceActivity
					|| context instanceof DancingActivity) {
				ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						20, dm);

				wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						20, dm);
			}

			imageBadge.setScaleType(ImageView.ScaleType.FIT_XY);
			imageBadge.setAdjustViewBounds(true);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					(int) ht_px, (int) wt_px);
			// The badge is aligned to the column's right edge and moved down by offsetVertical, so
			// it follows its own image.
			lp2.setMargins((int) (40 * metrica),
					(int) (offsetVertical + (0 * metrica)), 0, 0);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			imageBadge.setLayoutParams(lp2);

			layout.addView(imageBadge);

			Picasso.with(context).load(ruta2)
					.into(imageBadge);

			ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
					dm);
			wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17,
					dm);

			if (context instanceof DanceActivity
					|| context instanceof DancingActivity) {
				ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						50, dm);

				wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						14, dm);
			}

			// The quantity text sits over the badge, 47dp from the left (44dp in the dance
			// activities).
			TextView tv = new TextView(act.getApplicationContext());

			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
					(int) wt_px, (int) ht_px);

			lp3.setMargins((int) (47 * metrica),
					(int) (offsetVertical + (6 * metrica)),
					(int) (2 * metrica), 0);
			if (context instanceof DanceActivity
					|| context instanceof DancingActivity) {

				lp3.setMargins((int) (44 * metrica),
						(int) (offsetVertical + (2 * metrica)),
						(int) (1 * metrica), 0);

			}

			tv.setLayoutParams(lp3);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText(buyed.getQty() + "");
			tv.setTypeface(FONT_BOLD);
			tv.setTextColor(context.getResources().getColor(R.color.txt_80s));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

			layout.addView(tv);
		}

		// The coins price text and the buy icon go under this image by referring to its id. The
		// icon is 16x19dp and aligned to the right.
		if (showPrice) {
			float buy_icHt = 19;
			float buy_icWt = 16;

			ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
					dm);
			wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
					dm);

			TextView tv = new TextView(act.getApplicationContext());
			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
					(int) wt_px, (int) ht_px);
			lp3.setMargins((int) (0 * metrica), (int) (0 * metrica),
					(int) (0 * metrica), 0);
			lp3.addRule(RelativeLayout.BELOW, imageView.getId());

			tv.setLayoutParams(lp3);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText("" + product.getCoinsPrice());
			tv.setTypeface(FONT_BOLD);
			tv.setTextColor(context.getResources().getColor(R.color.txt_80s));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			layout.addView(tv);

			int ruta3 = R.drawable.ic_score_badge_buy;

			ImageView imageBadge = new ImageView(act.getApplicationContext());

			ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					buy_icHt, dm);
			wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					buy_icWt, dm);

			imageBadge.setScaleType(ImageView.ScaleType.FIT_XY);
			imageBadge.setAdjustViewBounds(true);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					(int) wt_px, (int) ht_px);
			lp2.setMargins((int) (0 * metrica), (int) (0 * metrica), 10, 0);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp2.addRule(RelativeLayout.BELOW, imageView.getId());

			imageBadge.setLayoutParams(lp2);

			layout.addView(imageBadge);

			Picasso.with(context).load(ruta3)
					.into(imageBadge);
		}
	}

	public void setShowPrice(boolean b) {
		this.showPrice = b;
	}

	public void setQtyBadge(boolean b) {
		this.showQtyBadge = b;
	}

	/**
	 * Takes effect on the next getView call; a value of zero would make the row-count division
	 * throw.
	 */
	public void setMaxItemsFila(int b) {
		this.MAX_ITEMS_FILAS = b;
	}

}
