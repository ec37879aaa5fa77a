/*
 * Binds artist score rows from JSONObjects into item_rank_artist views, reusing a ViewHolder kept
 * in each view's tag and alternating two backgrounds by position parity. The avatar does not come
 * from the row: every row shows the one image path set through setRuta. Artist and song are
 * upper-cased and truncated to 23 characters. The score gets the pts string appended, and a
 * missing score leaves the field blank.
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

import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RankScoreListAdapter extends BaseListAdapter<JSONObject> implements Filterable{

	private ArrayList<JSONObject> items;
	/**
	 * Set to the same list reference as items.
	 */
	private ArrayList<JSONObject> todos;
	private Context context;
	private int rankOwnerId = 0;
	
	public RankScoreListAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items)  {
		super(context, textViewResourceId, items);
		this.items = items;
		this.todos = items;
		this.context = context;
	}
	
	public void setRankOwnerId(int rankOwnerId)
	{
		this.rankOwnerId = rankOwnerId;
	}
	
	
	/**
	 * Shared by every row, so a call to setRuta changes the avatar of all rows at their next bind.
	 */
	String ruta = "";
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		JSONObject o = items.get(position);
		View v = convertView;
		ViewHolder viewHolder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_rank_artist,null);
			
			overrideFonts(context, v);

			viewHolder = new ViewHolder();
			viewHolder.txtArtist= (TextView) v.findViewById(R.id.txtArtist);
			viewHolder.txtScore 		= (TextView) v.findViewById(R.id.txtScore);
			viewHolder.txtSong 		= (TextView) v.findViewById(R.id.txtSong);
			viewHolder.imgAvatar= (ImageView) v.findViewById(R.id.imageView1);
			v.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) v.getTag();
		}
		
		
		if (position % 2 == 0)
			v.setBackgroundResource(R.drawable.list_item_bg);
		else
			v.setBackgroundResource(R.drawable.list_item_bg_2);
		

		
		if (o != null)
		{
			try 
			{

				String name = o.getString("artist");

				viewHolder.txtArtist.setText(truncate(name.toUpperCase(Locale.getDefault()), 23));

				viewHolder.txtSong.setTypeface(FONT_BOLD);
				// song is optional; without it the field is cleared so a recycled view does not
				// keep the previous row's song.
				if (o.has("song") )
				{
					String song = o.getString("song");
					viewHolder.txtSong.setText(truncate(song.toUpperCase(Locale.getDefault()), 23));
				}
				else
				{
					viewHolder.txtSong.setText("");
				}
				
				
				if ( !( (this.ruta == null || this.ruta.equals(""))) && this.ruta.startsWith("http://"))
				{
					Picasso.with(context).load( this.ruta).resize(43,43).transform(new CircleTransform()).into(viewHolder.imgAvatar);
				}
				else
				{
					// The default bitmap is decoded from resources again on every bind that takes
					// this branch.
					Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.artist_default);
					viewHolder.imgAvatar.setImageBitmap(bmp);
				}
				
				
				viewHolder.txtScore.setTypeface(FONT_LIGHT);
				if (o.has("score"))
				{
					String score = o.getString("score");
					// Also covers a JSON null, which getString returns as the text "null". A score
					// of "120" shows as "120" plus a space and the pts string, and an empty one
					// shows as "0".
					if (score == null || score.equals("") || score.equals("null"))
						score = "0";
					viewHolder.txtScore.setText(score +" " + context.getString(R.string.pts) );
				}
				else
					viewHolder.txtScore.setText("");
				

				
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}

		}
		
		return v;
	}
	
	public void setRuta(String ruta)
	{
		this.ruta = ruta;
	}
	
	static class ViewHolder {
		protected TextView txtArtist;
		protected TextView txtScore;
		protected TextView txtSong;
		protected ImageView imgAvatar;
	}


}
