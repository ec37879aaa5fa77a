/*
 * Binds ranking rows held as JSONObjects into item_rank_art views, keeping each view's looked-up
 * children in a ViewHolder stored as the view's tag so recycled rows skip findViewById. A row
 * whose userid equals the value from setRankOwnerId gets its own background and a height of 54dp.
 * Other rows alternate two backgrounds by position. getView reads both the owner id and the aid
 * field, so set them before the list binds. Tapping a row's score image, when the context is a
 * RankDetailActivity, either opens DanceActivity with that row's user (aid -2) or passes the row
 * to cargarPuntos.
 */
package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ar.com.na8.fandanz.DanceActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.RankDetailActivity;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class  RankArtListAdapter extends BaseListAdapter<JSONObject>
{
	private static final String TAG = RankArtListAdapter.class.getSimpleName();
	
	private ArrayList<JSONObject> items;
	private Context context;
	/**
	 * Starts at 0, so until setRankOwnerId is called only a row whose userid is 0 gets the owner
	 * styling.
	 */
	private int rankOwnerId = 0;
	
	public RankArtListAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items)  
	{
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
	}
	
	public void setRankOwnerId(int rankOwnerId)
	{
		this.rankOwnerId = rankOwnerId;
	}
	
	/**
	 * Read on every bind and again inside each click listener, so a later setAid also changes what
	 * taps on already bound rows do.
	 */
	int aid = 0;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		
		JSONObject o = items.get(position);
		View v = convertView;
		ViewHolder viewHolder;
		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_rank_art,null);
			
			overrideFonts(context, v);

			viewHolder = new ViewHolder();
			viewHolder.txtName 	= (TextView) v.findViewById(R.id.textView1);
			viewHolder.txtPosition 	= (TextView) v.findViewById(R.id.txtPosition);
			viewHolder.txtScore	= (TextView) v.findViewById(R.id.txtScore);
			viewHolder.imgAvatar= (ImageView) v.findViewById(R.id.imageView1);
			viewHolder.imgFlag 			= (ImageView) v.findViewById(R.id.countryFlag);
			viewHolder.imgTopFan		= (ImageView) v.findViewById(R.id.imgTopFan);
			viewHolder.imgScore 		= (ImageView) v.findViewById(R.id.imgScore);
			
			v.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)v.getTag();
			
		}
		
		viewHolder.txtName.setTypeface(FONT_BOLD);
		if (o != null)
		{
			try 
			{
				// getInt throws JSONException if userid is absent or not numeric. The catch below
				// then stops the bind, and the rest of the row keeps what the recycled view last
				// showed.
				if (this.rankOwnerId == o.getInt("userid"))
				{
					v.setBackgroundResource(R.drawable.list_item_rank_owner_bg);
					
					
					AbsListView.LayoutParams rl = (AbsListView.LayoutParams) v.getLayoutParams();
					if (rl == null)
					{
						DisplayMetrics dm = context.getResources().getDisplayMetrics();
						// The height is 54 scaled by screen density and cut to an int; at density
						// 1.5 that is 81 px, at density 2.0 it is 108 px.
						rl = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(54 * dm.density));
					}
					else
					{
						DisplayMetrics dm = context.getResources().getDisplayMetrics();
						rl.height = (int)(54 * dm.density);
					}
					
					RelativeLayout rv = (RelativeLayout) v;
					rv.setLayoutParams(rl);
				} 
				else
				{
					if (position % 2 == 0)
						v.setBackgroundResource(R.drawable.list_item_bg);
					else
						v.setBackgroundResource(R.drawable.list_item_bg_2);
				}
				
				// An empty avatar string loads the bundled default through the same placeholder,
				// resize and circle pipeline as a URL, so both cases look alike.
				String ruta = o.getString("avatar");
				if (ruta.equals("") || ruta == null)
					Picasso.with(context).load(R.drawable.avatar_default_rank).placeholder(R.drawable.profile_default).resize(43,43).transform(new CircleTransform()).into(viewHolder.imgAvatar);
				else
					Picasso.with(context).load( ruta).placeholder(R.drawable.profile_default).resize(43,43).transform(new CircleTransform()).into(viewHolder.imgAvatar);
							
				// The country code is lower-cased with the device locale before it is passed to
				// the base class's loadFlagIcon.
				String iso = o.getString("iso").toLowerCase(Locale.getDefault());
				loadFlagIcon(iso, viewHolder.imgFlag);

				
				
				String name = o.getString("username");
				viewHolder.txtName.setText(truncate( name.toUpperCase(Locale.getDefault()), 18));
				String scor = o.getString("score");
				viewHolder.txtScore.setText(scor );
				int rank = o.getInt("rank");
				viewHolder.txtPosition.setText(""+rank);

				// INVISIBLE rather than GONE keeps the icon's space, so names line up whether or
				// not a row is rank 1.
				if (rank == 1)
					viewHolder.imgTopFan.setVisibility(View.VISIBLE);
				else
					viewHolder.imgTopFan.setVisibility(View.INVISIBLE);
				
				
				// The header text and the band are changed only when aid is -2; nothing in this
				// method sets them back.
				if (this.aid == -2 )
				{
					TextView txtHeader = (TextView) v.findViewById(R.id.textPosition);
					txtHeader.setText(R.string.txtLevel);
					
					View vBand = v.findViewById(R.id.vBand);
					vBand.setVisibility(View.VISIBLE);
				}
				
				// The row's object goes in the tag so the listener reads the row bound most
				// recently, not one from before the view was recycled.
				viewHolder.imgScore.setTag(o);
				viewHolder.imgScore.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						JSONObject o = (JSONObject)v.getTag();
						if (context instanceof RankDetailActivity)
						{
							RankDetailActivity rda = (RankDetailActivity) context;
							if (aid == -2)
							{
								try {
									// A cached User is looked up by id; if there is none, one is
									// built from the row's username, avatar, pais and iso and
									// saved, so DanceActivity always receives a User. A missing
									// key ends the tap silently in the empty catch.
									User user = User.obtenerId(o.getInt("userid"), context);
									if (user == null)
									{
										user = new User(o.getInt("userid"), o.getString("username"), o.getString("avatar"), -1, 0,0,0,0, o.getString("pais"), o.getString("iso"),0);
										user.save(context);
									}
									Intent i = new Intent(context, DanceActivity.class);
									i.putExtra("bailaAmigos", true);
									i.putExtra("partnerFriend", user);
									context.startActivity(i);
								} catch (JSONException e) {
								}
							}
							else
							{
								rda.cargarPuntos(o);
							}
								
						}
					}
				});
				
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}

		}
		
		
		
		return v;
	}
	
	public void setAid(int aid)
	{
		this.aid = aid;
	}
	
	/**
	 * Created once per inflated view and reused through the view tag on every later bind of that
	 * view.
	 */
	static class ViewHolder {
		protected TextView txtName;
		protected TextView txtPosition;
		protected TextView txtScore;
		protected ImageView imgAvatar;
	    protected ImageView imgFlag;
	    protected ImageView imgTopFan;
	    protected ImageView imgScore;
	}

}
