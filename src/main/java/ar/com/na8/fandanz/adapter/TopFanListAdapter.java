package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.BaseActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TopFanListAdapter extends BaseListAdapter<ArrayList<JSONObject>> 
{

	private ArrayList<ArrayList<JSONObject>> items;
	private Context context;
	private int rankOwnerId = 0;

	public TopFanListAdapter(Context context, int textViewResourceId, ArrayList<ArrayList<JSONObject>> items){
		super(context, textViewResourceId, items);
		this.items=items;
		this.context=context;
	}
	
	public void setRankOwnerId(int rankOwnerId) {
		this.rankOwnerId = rankOwnerId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder = new ViewHolder();
		ArrayList<JSONObject> o = items.get(position);
		View v = convertView;

		// A row of fewer than four artists gets a fresh view, so no slot keeps a recycled row's artist.
		if (v == null || o.size() < 4) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_topfan,null);
			overrideFonts(this.context, v);
		}
		
		// Indices 1 to 3 pick the second to fourth slots; index 0, and any index the switch does
		// not list, keeps the first slot's ids.
		for(int i = 0; i < o.size(); i++){
			try{
				JSONObject theArtist = o.get(i);
				if (o != null) {
					
					ImageView imgv;
					TextView texto;
					int laVista = R.id.imgV_fan1st;
					int elTexto = R.id.txtV_1st;
					switch (i) {
					case 1:
						laVista = R.id.imgV_fan2nd;
						elTexto = R.id.txtV_2nd;
						break;
					
					case 2:
						laVista = R.id.imgV_fan3rd;
						elTexto = R.id.txtV_3rd;
						break;
						
					case 3:
						laVista = R.id.imgV_fan4th;
						elTexto = R.id.txtV_4th;
						break;
					}
					imgv = (ImageView)v.findViewById(laVista);
					texto = (TextView)v.findViewById(elTexto);
					
					String name = theArtist.getString("artist");
					// Names are upper-cased in the default locale and cut to 23 characters.
					texto.setText(truncate(name.toUpperCase(Locale.getDefault()), 23));
					
					String ruta;
					// artistImage can be an object whose image URL is under key "0", or a plain
					// string; when the object lookup fails, the string form is read.
					try{
						JSONObject artistImage = theArtist.getJSONObject("artistImage");
						ruta = artistImage.getString("0");
						
					}catch(JSONException e){
						ruta = theArtist.getString("artistImage");
					}
					if (ruta!=null  && !ruta.equals("") && ruta.startsWith("http://"))
					{
						// Unlike song rows, the image is not resized here, only cut to a circle.
						Picasso
						.with(this.context)
						.load(ruta)
						.transform(new CircleTransform())
						.into(imgv);
					}
					else{
						Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.topfan_default);
						// Cancels any pending Picasso load on this slot's view before the default
						// image is set.
						Picasso.with(this.context).cancelRequest(imgv);
						imgv.setImageBitmap(bmp);
					}
					// Tags the image with this artist so the listener gets the artist from the
					// tapped view itself.
					imgv.setTag(theArtist);
					
					v.setTag(viewHolder);
					
					imgv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							JSONObject tappedArtist = (JSONObject)v.getTag();
							// The context must be a BaseActivity for this cast.
							BaseActivity fa = (BaseActivity)context;
							
							try
							{
								String artist = tappedArtist.getString("artist");
								// Opens the artist's name with the external partner call, passing
								// the fixed code "7d"; a tag without an artist key only prints the
								// stack trace.
								fa.openExternalMusicPartner("7d",artist);
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					});
					v.setTag(viewHolder);
					
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return v;
	}
	

}
