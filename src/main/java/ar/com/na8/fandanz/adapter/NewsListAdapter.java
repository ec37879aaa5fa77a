/*
 * Shows news feed rows with a round avatar, uppercased title and subtitle, a formatted date and
 * share buttons. Each item is treated as a Feed, and rows are recycled through a ViewHolder kept
 * in the row's tag. The Fb and Tw buttons show only when their flag is set and the feed's user is
 * ownerId. The Em button shows only when neither flag is set, and again only for the owner. Clicks
 * look up the Feed at that position and call the matching compartir method on the hosting
 * NewsActivity.
 */
package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.NewsActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.Feed;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class NewsListAdapter extends BaseListAdapter<Entidad>{

    /**
     * Child views of one news row, found once at inflation and kept in the row's tag.
     */
    static class ViewHolder {
        protected TextView txtTitle;
        protected ImageView imgAvatar;
        protected Button btnFbShare;
        protected Button btnTwShare;
        protected Button btnEmShare;
        protected TextView tv1;
        protected TextView tv2;
        protected TextView tv3;
	}


    /**
     * Both start false, so by default the owner's rows offer only the Em button.
     */
    private boolean puedeCompartirEnFb  = false;
    private boolean puedeCompartirEnTw  = false;

    private ArrayList<Entidad> items;
    private Context context;
    /**
     * Id of the user whose own feed entries may be shared; set from userId in the constructor.
     */
    private int ownerId = 0;

    public NewsListAdapter(Context context, int textViewResourceId, ArrayList<Entidad> items, int userId) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
            ownerId = userId;
    }

	public boolean isPuedeCompartirEnFb() {
		return puedeCompartirEnFb;
	}


	public boolean isPuedeCompartirEnTw() {
		return puedeCompartirEnTw;
	}
	
	public void setPuedeCompartirEnFb (boolean puedo) {
		puedeCompartirEnFb = puedo;
	}

	public void setPuedeCompartirEnTw (boolean puedo) {
		puedeCompartirEnTw = puedo;
	}
	
	
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            final Entidad o = items.get(position);
            View v = convertView;
            // Only a fresh row is inflated, styled and given a holder; a recycled convertView
            // already carries its holder in its tag.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.news_list_item, null);
                overrideFonts(context, v);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.txtTitle = (TextView) v.findViewById(R.id.title);
                viewHolder.imgAvatar = (ImageView) v.findViewById(R.id.avatar);
                viewHolder.btnFbShare = (Button) v.findViewById(R.id.btn_fb);
                viewHolder.btnTwShare = (Button) v.findViewById(R.id.btn_tw);
                viewHolder.btnEmShare = (Button) v.findViewById(R.id.btn_email);
                viewHolder.tv1 = (TextView) v.findViewById(R.id.text1);
                viewHolder.tv2 = (TextView) v.findViewById(R.id.text2);
                viewHolder.tv3 = (TextView) v.findViewById(R.id.text3);
                v.setTag(viewHolder);                  
            }
            
            final ViewHolder holder = (ViewHolder) v.getTag();
            // Even positions get the first background and odd ones the second.
            if ((position % 2) == 0) { v.setBackgroundResource(R.drawable.color_background); }
            else v.setBackgroundResource(R.drawable.color_background_otro);
   
            Feed feed = (Feed) o;
    		if (o != null) {
    			User user = feed.getUser();
    			// Avatar location comes from the feed, given its user, and falls back to the
    			// default image while loading or on error.
    			String ruta = feed.getImageToList(user);
    			
    			Picasso.with(context)
    			.load(ruta)
    			.placeholder(R.drawable.defaultuser)
    			.error(R.drawable.defaultuser)
    			.resize(56, 58)
    			.transform(new CircleTransform()).into(holder.imgAvatar);
    			// Title is cut at 25 characters and subtitle at 30, both uppercased in the default
    			// locale.
    			holder.tv1.setText(truncate(feed.getTitle().toUpperCase(Locale.getDefault()), 25));
    			holder.tv2.setText(truncate(feed.getSubtitle().toUpperCase(Locale.getDefault()), 30));
    			holder.tv3.setText(feed.getFechaFormateada());
    			    			
    			// The listener is reattached on every bind and fetches the Feed at position when
    			// clicked, passing share title, title, subtitle, share image, kind, subkind and
    			// id.
    			if (isPuedeCompartirEnFb() && user.getIduser()==ownerId) {
    				holder.btnFbShare.setOnClickListener(new View.OnClickListener() {  
    					@Override
    					public void onClick(View v) {
    						Feed feed = (Feed) items.get(position);
    						NewsActivity na = (NewsActivity) context;
    						na.compartirFb(feed.getTitleToShare(context), feed.getTitle(), feed.getSubtitle(), feed.getImageToShare(context), feed.getKind(), feed.getSubKind(), feed.getIdfeed());
    					}
    				});    			
    				holder.btnFbShare.setVisibility(View.VISIBLE);
    			}
    			else { 
    				holder.btnFbShare.setVisibility(View.GONE); 
    			}
    			
    			
    			// Same as the Fb branch, but passes the artist value from getArtistTwitter where
    			// Fb passes the share image.
    			if (isPuedeCompartirEnTw() && user.getIduser()==ownerId) {
    				holder.btnTwShare.setOnClickListener(new View.OnClickListener() {  
    					@Override  
    					public void onClick(View v) {
    						Feed feed = (Feed) items.get(position);
    						NewsActivity na = (NewsActivity) context;
    						String artista = feed.getArtistTwitter();
    						na.compartirTw(feed.getTitleToShare(context), feed.getTitle(), feed.getSubtitle(), artista, feed.getKind(), feed.getSubKind(), feed.getIdfeed());
    					}
    				});    			
    				holder.btnTwShare.setVisibility(View.VISIBLE); 
    			}
    			else { 
    				holder.btnTwShare.setVisibility(View.GONE); 
    			}

    			// Em sharing is the fallback shown only when neither Fb nor Tw is enabled.
    			if (!isPuedeCompartirEnTw() && !isPuedeCompartirEnFb()) {
    				holder.btnEmShare.setOnClickListener(new View.OnClickListener() {  
    					@Override  
    					public void onClick(View v) {
    						Feed feed = (Feed) items.get(position);
    						NewsActivity na = (NewsActivity) context;
    						na.compartirEm(feed);
    					}
    				});
    				holder.btnEmShare.setVisibility(View.VISIBLE);
    			}
    			else {
    				holder.btnEmShare.setVisibility(View.GONE); 
    			}
    			// si no es el usuario no damos a compartir
    			if (user.getIduser()!=ownerId) {
    				holder.btnEmShare.setVisibility(View.GONE); 
    			}
    		}
    		
            return v;
    }
    
    /**
     * Returns the same list the adapter binds from, not a copy, so changes to it show on later
     * getView calls.
     */
    @Override
    public ArrayList<Entidad> getItems() {
    	return items;
    }
}
