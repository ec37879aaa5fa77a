package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.DanceActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.model.Challenge;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.FriendsGame;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The Class for list adapter.
 */
public class DuelosListAdapter extends BaseListAdapter<Entidad> implements Filterable {
	
	/** The todos. */
	private ArrayList<Entidad> todos;
	
	/** The context. */
	private Context context;
	
	/** The items. */
	private ArrayList<Entidad> items;
	
	/**
	 * Id of the current user, compared with the creator's id to pick which participant a row
	 * shows, how its status icon is chosen and what the filter matches against.
	 */
	private int userId = 0;
	
	private boolean showButtons = true;
	
	
	
	/**
	 * When true, getView shows the delete button and wires its click to the host DanceActivity;
	 * when false the button is hidden.
	 */
	private boolean showDelete=false;
	/**
	 * Instantiates a new duelos list adapter.
	 *
	 * @param context the context
	 * @param textViewResourceId the text view resource id
	 * @param items the items
	 * @param auserId the id of the current user
	 */
	public DuelosListAdapter(Context context, int textViewResourceId,
			ArrayList<Entidad> items, int auserId) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.todos=items;
		this.context = context;
		this.userId = auserId;
	}
	
	public void setShowButtons(boolean showButtons) {
		this.showButtons = showButtons;
	}
	
	public void setShowDelete(boolean showDelete) {
		this.showDelete = showDelete;
	}
	
	
	/**
	 * Módulo que refresca la información y construye el view para la lista.
	 *
	 */
	@Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
	    
		// Read from items, which after filtering may be a different list from the one given to the
		// constructor; position must fall within it.
		Entidad o = items.get(position);
		
		
		
	    View v = convertView;
	    
	    ViewHolder viewHolder;
	   
	    // A new row is inflated, fonts are applied and its views are cached in a ViewHolder kept
	    // as the tag; a recycled row takes its holder back from the tag.
	    if (v == null) {
	        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.item_duelo_own, null);
	        overrideFonts(context,v);
	        viewHolder = new ViewHolder(); 
	        viewHolder.txtUser = (TextView) v.findViewById(R.id.txtUsuarioDuelo);
	        viewHolder.txtFecha = (TextView) v.findViewById(R.id.txtFecha);
	        viewHolder.txtSong = (TextView) v.findViewById(R.id.txtCancion);
	        viewHolder.imageView1 = (ImageView) v.findViewById(R.id.imageView1);
	        viewHolder.imgFace = (ImageView) v.findViewById(R.id.imgFace);
	        viewHolder.btnDelete = (Button) v.findViewById(R.id.btnDelete);
	        v.setTag(viewHolder);
	    } else {
	    	viewHolder = (ViewHolder) v.getTag();
	    }
	    
	    // Alternating colours apply only inside DanceActivity: even positions get item_lista1 and
	    // odd ones item_lista2, so position 3 gets item_lista2.
	    if(context instanceof DanceActivity) {
	    	if(position%2 == 0) {
				v.setBackgroundResource(R.color.item_lista1);
			} else {
				v.setBackgroundResource(R.color.item_lista2);
			}
	    }

	    if (o != null) {
	    	FriendsGame duelo = (FriendsGame) o;
	  
	    	// el usuario mostrado es el otro participante del duelo
	    	User user = duelo.getCreador();
	    	boolean meDesafian = true;
	    	// If the current user created the duel, the row shows the rival and meDesafian turns
	    	// false; otherwise it shows the creator, since the current user is the one challenged.
	    	if(user.getIduser() == userId) {
	    		user = duelo.getRival();
	    		meDesafian = false;
	    	}
	    	
	    	String ruta = user.getAvatar();
	    	
			
	    	// The avatar loads asynchronously, resized to 50x50 and cropped by CircleTransform.
	    	Picasso.with(context).load(ruta).resize(50, 50)
	    	.transform(new CircleTransform()).into(viewHolder.imageView1);
	    	
	    	 // The name is uppercased in the default locale and passed through truncate with a
	    	 // limit of 20.
	    	 viewHolder.txtUser.setText(truncate(user.getName().toUpperCase(Locale.getDefault()), 20));
	    	 viewHolder.txtFecha.setText(duelo.getFechaFormateada());
	    	 viewHolder.txtFecha.setTypeface(FONT_LIGHT);
	    	 viewHolder.txtSong.setText(duelo.getSongTitle().toUpperCase(Locale.getDefault()));

	    	
	    	// gestionar cambio de icono según status
	    	int status = duelo.getStatus();
	    	// The same code maps to different icons by role. For the challenged user, 5 shows
	    	// aro_check and 6 shows aro_closexb, while for the creator they swap. Codes 1 to 4
	    	// hide the icon, except that 2 shows aro_fuego_on for the creator. 102 and 104 show
	    	// the fire-on and fire-off icons in both roles.
	    	if(meDesafian) {
	    		switch(status) {
					case 1:
					case 2:
						viewHolder.imgFace.setVisibility(View.GONE);
						break;
					case 3:
					case 4:
						viewHolder.imgFace.setVisibility(View.GONE);
						break;
					case 5: {
						Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.aro_check);
						viewHolder.imgFace.setImageBitmap(bmp);
						viewHolder.imgFace.setVisibility(View.VISIBLE);
					}
					break;
					case 6: {
						Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.aro_closexb);
						viewHolder.imgFace.setImageBitmap(bmp);
						viewHolder.imgFace.setVisibility(View.VISIBLE);
					}
					break;
					case 102: {
						Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.aro_fuego_on);
						viewHolder.imgFace.setImageBitmap(bmp);
						viewHolder.imgFace.setVisibility(View.VISIBLE);
					}
					break;
					case 104: {
						Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.aro_fuego_off);
						viewHolder.imgFace.setImageBitmap(bmp);
						viewHolder.imgFace.setVisibility(View.VISIBLE);
					}
					break;
				}
	    	}else {
	    		
	    		switch(status) {
					case 1:
						viewHolder.imgFace.setVisibility(View.GONE);
						break;
					case 2:
					case 102: {
						Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.aro_fuego_on);
						viewHolder.imgFace.setImageBitmap(bmp);
						viewHolder.imgFace.setVisibility(View.VISIBLE);
					}
					break;
					case 3:
						viewHolder.imgFace.setVisibility(View.GONE);
						break;
					case 4:
						viewHolder.imgFace.setVisibility(View.GONE);
						break;
					case 5: {
						Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.aro_closexb);
						viewHolder.imgFace.setImageBitmap(bmp);
						viewHolder.imgFace.setVisibility(View.VISIBLE);
					}
					break;
					case 6: {
						Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.aro_check);
						viewHolder.imgFace.setImageBitmap(bmp);
						viewHolder.imgFace.setVisibility(View.VISIBLE);
					}
					break;
					case 104: {
						Bitmap bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.aro_fuego_off);
						viewHolder.imgFace.setImageBitmap(bmp);
						viewHolder.imgFace.setVisibility(View.VISIBLE);
					}
					break;
				}
	    	}
	    	
    		
    		
    			if(showDelete) {
    				viewHolder.btnDelete.setVisibility(View.VISIBLE);
    				// The listener reads the duel from the clicked button's tag, set just below,
    				// so a recycled button acts on the duel now bound to its row.
    				viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Deletion runs only when the host is DanceActivity; in any other host
							// the click does nothing.
							if(context instanceof DanceActivity) {
								DanceActivity da = (DanceActivity)context;

								Challenge aBorrar = (Challenge) v.getTag();
								da.desactivarDuelo(aBorrar);
							} 
						}
					});
    				viewHolder.btnDelete.setTag(duelo);
    			} else {
    				viewHolder.btnDelete.setVisibility(View.GONE);
    			}
    		
	    	
	    }	    
	  
	    
	    return v;
	}
	
	
	
	/**
	 * Utitlity holder class.
	 *
	 */
	static class ViewHolder  {
	    
	    protected ImageView imageView1, imgFace;
	    
	    protected TextView txtUser,txtFecha, txtSong;
	    
	    protected Button btnDelete;


	}
	
	
	/**
	 * Retorna la cantidad de items.
	 *
	 */
	@Override
	public int getCount() {
		return items.size();
	}
	
	/**
	 * Retorna los items.
	 *
	 * @return items
	 */
	public ArrayList<Entidad> getItems() {
		return items;
	}
	
	/**
	 * Módulo de filtrado por nombre del creador.
	 *
	 * @return returns the filter
	 */
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				
				// An empty result first invalidates the data set, then items is swapped and
				// observers are told of the change.
				if(results.count==0) {
					notifyDataSetInvalidated();
				}
				items = (ArrayList<Entidad>) results.values;
				notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults result = new FilterResults();
				ArrayList<Entidad> duelos = todos;
				
				if(constraint == null || constraint.length()==0) {
					result.values = duelos;
					result.count = duelos.size();
				} else {
					ArrayList<Entidad> filteredList = new ArrayList<Entidad>();
					for(Entidad s:duelos) {
						FriendsGame duelo = (FriendsGame) s;
						// Matches the name the row shows (the rival's when the current user created
						// the duel), as a substring ignoring case in the default locale. "an" keeps
						// "Juan" and "ANA".
						if((duelo.getCreador().getIduser() == userId ? duelo.getRival() : duelo.getCreador()).getName().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
							filteredList.add(s);
						}
					}
					
					result.values = filteredList;
					result.count = filteredList.size();
				}				
				
				return result;
			}
		};
		return filter;
	}

}
