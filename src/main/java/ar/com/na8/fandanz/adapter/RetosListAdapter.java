/*
 * Each list row shows up to four challenges (Reto) in fixed slots of reto_item. The loop picks a
 * slot's badge, band, coin and title ids from the challenge's index. A done challenge shows its
 * badge image from its URL and hides the band and coins. An undone one shows the bundled badge and
 * its coin count. In a ProfileActivity, tapping a badge passes that slot's Reto to userTouchBadge.
 */
package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.ProfileActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.model.Reto;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class RetosListAdapter extends BaseListAdapter<ArrayList<Reto>> {

	private ArrayList<ArrayList<Reto>> items;
	private Context context;

	public RetosListAdapter(Context context, int textViewResourceId,ArrayList<ArrayList<Reto>> collection) {
		super(context, textViewResourceId, collection);
		items = collection;
		this.context = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{

		ArrayList<Reto> o = items.get(position);
		View v = convertView;

		// No ViewHolder is used, so each slot's views are looked up on every bind. A row of fewer
		// than four challenges gets a fresh view, so no slot keeps a recycled row's challenge.
		if (v == null || o.size() < 4) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.reto_item, null);

			overrideFonts(context, v);

		} 
		
		
			// Only slots up to o.size() are bound; a row of four on a recycled view overwrites all
			// four, so no slot keeps old content.
			for (int i = 0; i < o.size(); i++) 
			{
				Reto reto = o.get(i);
				
				if (o != null)
				{
					// These defaults are the first slot's ids; an index past 3 reaches the default
					// case and keeps them, so it binds into slot one.
					int laVista = R.id.retoBadge1;
					int laBanda = R.id.imageView5;
					int laMoneda = R.id.textView8;
					int elTexto = R.id.textoBadge1;
					
					switch (i) {
					case 0:
						laVista = R.id.retoBadge1;
						laBanda = R.id.imageView5;
						laMoneda = R.id.textView8;
						elTexto = R.id.textoBadge1;
						
						
						break;
					case 1:
						laVista = R.id.retoBadge2;
						laBanda = R.id.imageView6;
						laMoneda = R.id.textView9;
						elTexto = R.id.textoBadge2;
						break;
					case 2:
						laVista = R.id.retoBadge3;
						laBanda = R.id.imageView7;
						laMoneda = R.id.textView10;
						elTexto = R.id.textoBadge3;
						break;
					case 3:
						laVista = R.id.retoBadge4;
						laBanda = R.id.imageView8;
						laMoneda = R.id.textView11;
						elTexto = R.id.textoBadge4;
						break;
					
						
					default:
						break;
					}
					
					
					ImageView imgv = (ImageView) v.findViewById(laVista);
					View banda = v.findViewById(laBanda);
					TextView monedas = (TextView) v.findViewById(laMoneda);
					TextView texto = (TextView) v.findViewById(elTexto);
					
					// Only getDone() equal to 1 counts as done; any other value takes the undone
					// branch.
					if (reto.getDone() == 1)
					{
						String ruta = reto.getBadgeImageUrl() ;
						Picasso.with(context).load( ruta).resize(59,65).into(imgv);

						banda.setVisibility(View.GONE);
						monedas.setVisibility(View.GONE);
					}
					else
					{
						Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.badge);
						// Cancelling a pending badge load for this ImageView stops a done
						// challenge's image from arriving over the default badge.
						Picasso.with(context).cancelRequest(imgv);
						imgv.setImageBitmap(bmp);
						
						banda.setVisibility(View.VISIBLE);
						monedas.setVisibility(View.VISIBLE);
						monedas.setText(""+reto.getCoins());
						
					}
					texto.setText( reto.getTitle().toUpperCase(Locale.getDefault()) );
					
					// The tag lets the shared listener code find the Reto of whichever badge was
					// tapped.
					imgv.setTag(reto);
					
					// Outside a ProfileActivity no listener is set here, so the badges do not
					// react to taps.
					if (context instanceof ProfileActivity)
					{
						imgv.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Reto fav = (Reto) v.getTag();
								ProfileActivity fa = (ProfileActivity) context;
								fa.userTouchBadge(fav);
								
							}
						});
					}
					
				}
			}

		

		return v;
	}


}
