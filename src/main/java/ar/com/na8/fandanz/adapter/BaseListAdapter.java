package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base of the app's list adapters: an ArrayAdapter over the given list, with the app's fonts and
 * the text and flag helpers the rows use.
 */
public abstract class BaseListAdapter<T> extends ArrayAdapter<T> {

	protected static Typeface FONT_REGULAR, FONT_LIGHT, FONT_BOLD;

	private ArrayList<T> items;

	public BaseListAdapter(Context context, int resource, ArrayList<T> items) {
		super(context, resource, items);
		this.items = items;
		if (FONT_REGULAR == null) {
			FONT_REGULAR = Typeface.createFromAsset(context.getAssets(), "fonts/Brandon_med.otf");
			FONT_LIGHT = Typeface.createFromAsset(context.getAssets(), "fonts/Brandon_light.otf");
			FONT_BOLD = Typeface.createFromAsset(context.getAssets(), "fonts/Brandon_bld.otf");
		}
	}

	public ArrayList<T> getItems() {
		return items;
	}

	public String truncate(String value, int length) {
		if (value != null && value.length() > length) {
			value = value.substring(0, length) + "...";
		}
		return value;
	}

	/** Sets the app's fonts on every text of the view tree, as BaseActivity does for a screen. */
	protected void overrideFonts(final Context context, final View v) {
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					overrideFonts(context, vg.getChildAt(i));
				}
			} else if (v instanceof TextView && !(v instanceof Button)) {
				TextView te = (TextView) v;
				Resources r = context.getResources();
				float limit_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, r.getDisplayMetrics());
				float size_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, te.getTextSize(), r.getDisplayMetrics());
				te.setTypeface(size_px > limit_px ? FONT_LIGHT : FONT_REGULAR);
			} else if (v instanceof Button) {
				((Button) v).setTypeface(FONT_BOLD);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Loads the flag of the country with the given ISO code ("en" when null). */
	protected void loadFlagIcon(String iso, ImageView imgFlag) {
		iso = (iso == null ? "en" : iso).toLowerCase(Locale.getDefault());
		Picasso.with(getContext()).load("http://www.dance-game.example/assets/images/flags/flag_" + iso + ".png").into(imgFlag);
	}

	static class ViewHolder {
	}
}
