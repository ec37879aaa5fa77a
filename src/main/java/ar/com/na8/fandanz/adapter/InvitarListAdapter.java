/*
 * Shows one row per list item, treated as a User, with a round avatar, an uppercased name and a
 * follow button. Rows are recycled through a ViewHolder kept in each row's tag. The button is
 * hidden for users already followed, for the owner, or for every row when forceFollowers is set. A
 * click passes the user at that position to seguirUsuario on whichever of InvitarActivity or
 * UserInfoActivity hosts the list; any other host ignores it.
 */
package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.InvitarActivity;
import ar.com.na8.fandanz.ProfileActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.UserInfoActivity;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class InvitarListAdapter extends BaseListAdapter<Entidad>{
	
	/**
	 * Keeps the three child views of one inflated row so recycled rows skip findViewById; it is
	 * stored as the row's tag.
	 */
	static class ViewHolder {
	    protected TextView textView1;
	    protected ImageView imageView1;
	    protected Button btnDesafiar;
	}

    private ArrayList<Entidad> items;
    private Context context;
    /**
     * Id of the user whose own row never offers the button; set from userId in the constructor.
     */
    private int ownerId = 0;
    
    public InvitarListAdapter(Context context, int textViewResourceId, ArrayList<Entidad> items, int userId) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
            ownerId = userId;
    }
    
    /**
     * When true, the button is hidden on every row; it is read only in getView, so a change shows
     * on rows bound afterwards.
     */
    private boolean forceFollowers = false;
    public void setForceFollowers(boolean force) {
		forceFollowers = force;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            Entidad o = items.get(position);
            View v = convertView;
            // Only a fresh row is inflated, styled and given a holder; a recycled convertView
            // already carries its holder in its tag.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.invitar_list_item, null);
                overrideFonts(context, v);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.textView1 = (TextView) v.findViewById(R.id.textview_name);
                viewHolder.imageView1 = (ImageView) v.findViewById(R.id.imageview_avatar);
                viewHolder.btnDesafiar = (Button) v.findViewById(R.id.button_desafiar);
                v.setTag(viewHolder); 
            } 
            final ViewHolder holder = (ViewHolder) v.getTag();
            
            // Background alternates by position parity: 0, 2, 4 get the first resource and 1, 3, 5
            // the second; colors under ProfileActivity, drawables under any other host.
            if (context instanceof ProfileActivity) {
            	if ((position % 2) == 0) { v.setBackgroundResource(R.color.color_background); }
            	else v.setBackgroundResource(R.color.color_background_otro);
            }
            else {
            	if ((position % 2) == 0) { v.setBackgroundResource(R.drawable.item_lista_1); }
            	else v.setBackgroundResource(R.drawable.item_lista_2);
            }
                            
            final User user = (User) o;
            
    		if (o != null) {
    			String ruta = user.getAvatar();
    			Picasso.with(context)
    			.load(ruta)
    			.placeholder(R.drawable.defaultuser)
    			.error(R.drawable.defaultuser)
    			.resize(56, 58)
    			.transform(new CircleTransform())
    			.into(holder.imageView1);
    			holder.textView1.setText(truncate(user.getName().toUpperCase(Locale.getDefault()), 24) );
    			
    			// Both branches set visibility explicitly, because a recycled row keeps whatever
    			// state its previous item left.
    			if (user.getFollow()==1 || user.getIduser()==ownerId || forceFollowers) {
    				holder.btnDesafiar.setVisibility(View.GONE);
    			}
    			else {
    				holder.btnDesafiar.setVisibility(View.VISIBLE);
    				  
    				// The listener fetches items.get(position) when clicked rather than reusing
    				// the bound user, so it acts on whatever the list holds at that index.
    				holder.btnDesafiar.setOnClickListener(new View.OnClickListener() {  
    				
			    		 @Override  
			    		 public void onClick(View v) {
			    			 if (context instanceof InvitarActivity) {
			    				 InvitarActivity ia = (InvitarActivity) context;
			    				 User user = (User) items.get(position);
			    				 ia.seguirUsuario(user);
			    			 }
			    			 else
			    				 if (context instanceof UserInfoActivity) {
					    				UserInfoActivity ia = (UserInfoActivity) context;
					    				 User user = (User) items.get(position);
					    				 ia.seguirUsuario(user);
					    			}
			    		 }
    				});

    			}
    		}
            return v;
     }

    /**
     * A null value is returned as null; longer strings keep the first length characters plus
     * "...", so a 30-character name with length 24 becomes 27 characters, while exactly 24 stays
     * unchanged.
     */
    @Override
    public String truncate(String value, int length) {
    	return value != null && value.length() > length ? value.substring(0, length) + "..." : value;
    }

}
