/*
 * Binds song JSON objects to row_song rows, reading the keys title, artist, length (milliseconds)
 * and artistImage. getView reuses a recycled view when one is given, otherwise inflates a new one,
 * and then looks up and fills every child view on each call. The host activity decides the row
 * background, and allFavs controls whether the favourite icon is shown on each filled row.
 */
package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.ProfileActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SongsListAdapter2 extends BaseListAdapter<JSONObject> implements Filterable
{
	private ArrayList<JSONObject> items;
	private Context context;
	private boolean allFavs = false;

	public SongsListAdapter2(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
		super(context, textViewResourceId, items);
		this.items=items;
		this.context=context;
	}

	public boolean isAllFavs() {
		return allFavs;
	}

	public void setAllFavs(boolean allFavs) {
		this.allFavs = allFavs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new holder is made on each call and only its text field is set; the child views are
		// still found with findViewById every time.
		final ViewHolder viewHolder = new ViewHolder();
		// The position must be within items.
		JSONObject currentSong = items.get(position);
		
		View v = convertView;
		getItemViewType(position);

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the row's root layout parameters come from the list
			// when it is added.
			v = vi.inflate(R.layout.row_song,null);
			overrideFonts(this.context, v);
		}		
		
		//Defino el fondo de la fila a mostrar
		if(context instanceof ProfileActivity){
			if(position%2==0){
				v.setBackgroundResource(R.color.item_lista_song1);
			}else{
				v.setBackgroundResource(R.color.item_lista_song2);
			}
		}else{
			if(position%2==0){
				v.setBackgroundResource(R.drawable.item_lista_song_1);
			}else{
				v.setBackgroundResource(R.drawable.item_lista_song_2);
			}
		}
		
		TextView text = (TextView)v.findViewById(R.id.textView1);
		viewHolder.text = text;
		if (currentSong != null) {
			try {
				
				// A missing key throws JSONException straight to the catch below, so any fields
				// after it keep what the recycled view already showed.
				text.setText(truncate(currentSong.getString("title").toUpperCase(Locale.getDefault()), 32));
				v.setTag(viewHolder);
				
				TextView textArtist = (TextView)v.findViewById(R.id.textView2);
				textArtist.setText(truncate(currentSong.getString("artist").toUpperCase(Locale.getDefault()), 32));

				TextView timeTextView = (TextView)v.findViewById(R.id.time_txt);
				// Length comes in milliseconds and a result of zero or less becomes 60 seconds.
				// For example, 215000 gives 215 s, so h=0, m=3, s=35 and the m:s format is used;
				// 3725000 gives h=1, m=2, s=5 and the h:m:s format is used.
				int secsTotales = currentSong.getInt("length")/1000;	//Viene en milis
				if (secsTotales<=0)
					secsTotales=60;
				long h = secsTotales/3600;
				long m = (secsTotales-(3600*h))/60;
				long s = secsTotales - ((3600*h)+(m*60));
				String rta = "";
				if (h==0){ //No hay hora
					rta = String.format(context.getString(R.string.formato_m_s), m, s);
				}else{
					rta = String.format(context.getString(R.string.formato_h_m_s), h, m, s);
				}
				timeTextView.setText(rta);
				timeTextView.setTypeface(FONT_LIGHT);
				
				ImageView imgv = (ImageView)v.findViewById(R.id.imgView2);
				
				String ruta = currentSong.getString("artistImage");
				if (ruta!=null  && !ruta.equals("") && ruta.startsWith("http://"))
				{
					Picasso
					.with(this.context)
					.load(ruta)
					.resize(44, 44)
					.transform(new CircleTransform())
					.into(imgv);
				}
				else{
					Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.artwork_default);
					// Cancels any pending Picasso load on this recycled view before the default
					// image is set.
					Picasso.with(this.context).cancelRequest(imgv);
					imgv.setImageBitmap(bmp);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// This only makes the icon visible; when allFavs is false the icon keeps whatever
			// visibility the layout or the recycled row gave it.
			if(isAllFavs()){
				ImageView ico_fav = (ImageView)v.findViewById(R.id.ico_fav);
				ico_fav.setVisibility(View.VISIBLE);
			}
			
		}
		return v;
	}

	static class ViewHolder {
		protected TextView text;

	}
}
