package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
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

public class RankTopListAdapter extends BaseListAdapter<JSONObject> implements Filterable{

	private ArrayList<JSONObject> items;
	/**
	 * The unfiltered source; every filter pass starts here, so typing a shorter constraint widens
	 * the result again.
	 */
	private ArrayList<JSONObject> todos;
	private Context context;
	private int rankOwnerId = 0;
	public RankTopListAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items)  {
		super(context, textViewResourceId, items);
		this.items = items;
		this.todos = items;
		this.context = context;
	}
	
	@Override
	public ArrayList<JSONObject> getItems() {
		return items;
	}
	
	public void setRankOwnerId(int rankOwnerId)
	{
		this.rankOwnerId = rankOwnerId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		JSONObject o = items.get(position);
		View v = convertView;
		ViewHolder viewHolder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_rank_top,null);
			
			overrideFonts(context, v);

			viewHolder = new ViewHolder();
			viewHolder.textView1 = (TextView) v.findViewById(R.id.textView1);
			viewHolder.imageView1 = (ImageView) v.findViewById(R.id.imageView1);
			viewHolder.imgTopFan = (ImageView) v.findViewById(R.id.imgTopFan);
			viewHolder.userRank = (TextView) v.findViewById(R.id.userRank);
			
			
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
				String rank = o.getString("rank");
				
				viewHolder.textView1.setText(truncate( (name.toUpperCase(Locale.getDefault())), 23));
				// The rank stays text here. "999999" blanks the label, and "3" shows as "RANK: 3".
				if (rank.equals("999999"))
					viewHolder.userRank.setText("");
				else					
					viewHolder.userRank.setText("RANK: " + rank);
				
				String ruta = "";
				// artistImage may be an object whose key "0" holds the path, or a plain string.
				// getJSONObject throws on a string, which sends it to the fallback. If the key is
				// missing entirely, the fallback throws too and the outer catch ends the bind.
				try {
					ruta = o.getJSONObject("artistImage").getString("0");
				} catch (JSONException e) {
					ruta = o.getString("artistImage");
				}
				
				if ( (ruta == null || ruta.equals("")) || !ruta.startsWith("http://"))
				{
					Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.artist_default);
					// Cancelling first stops a Picasso load still pending for this recycled
					// ImageView from replacing the default image after it is set.
					Picasso.with(context).cancelRequest(viewHolder.imageView1);
					viewHolder.imageView1.setImageBitmap(bmp);
				}
				else
				{
					Picasso.with(context).load(ruta).resize(43,43).transform(new CircleTransform()).into(viewHolder.imageView1);
				}
				
				int istopfan = o.getInt("topfan");
				
				// The mark shows only when topfan is 1 and the rank text is exactly "1".
				if(istopfan == 1 && rank.equals("1"))
				{
					viewHolder.imgTopFan.setVisibility(View.VISIBLE);
				}else
				{
					viewHolder.imgTopFan.setVisibility(View.INVISIBLE);		
				}
				
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}

		}
		
		return v;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults result = new FilterResults();
				ArrayList<JSONObject> sourceList = RankTopListAdapter.this.todos;
				
				
				if (constraint != null && constraint.length() != 0) {
					ArrayList<JSONObject> filteredList = new ArrayList<JSONObject>();

					for (JSONObject s : sourceList) {
						
						// If artist is missing, the name stays empty and cannot contain a
						// non-empty constraint, so that row is left out.
						String name = "";
						try 
						{
							name = s.getString("artist");
							
						} catch (JSONException e) 
						{
							e.printStackTrace();
							
						}
							

						
						// A case-insensitive substring match, so "ab" matches "Cabaret".
						if (name.toLowerCase(Locale.getDefault())
								.contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
							filteredList.add(s);
						}
						
					}

					result.values = filteredList;
					result.count = filteredList.size();
				} else {
					result.values = sourceList;
					result.count = sourceList.size();
				}

				return result;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				
				// When nothing matches, listeners get an invalidation and then the change notice
				// below.
				if (results.count == 0) {
					notifyDataSetInvalidated();
				}

				items = (ArrayList<JSONObject>) results.values;				
				notifyDataSetChanged();
			}
		};

		return filter;
	}

	static class ViewHolder {
		protected TextView textView1;
		protected ImageView imageView1;
		protected ImageView imgTopFan;
		protected TextView userRank;
	}


}
