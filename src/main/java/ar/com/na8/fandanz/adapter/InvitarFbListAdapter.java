package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.InvitarFbActivity;
import ar.com.na8.fandanz.ProfileActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter para lista de amigos de nuestro usuario en facebook.
 *
 */
public class InvitarFbListAdapter extends BaseListAdapter<JSONObject> {
	
	/** The todos. */
	private ArrayList<JSONObject> todos;
	
	/** The context. */
	private Context context;
	
	/** The items. */
	private ArrayList<JSONObject> items;
	
	/** The owner id. */
	private int ownerId = 0;
	
	/** The force followers. */
	private boolean forceFollowers = false;
	
	/**
	 * Utilidad para mejorar el rendimiento.
	 *
	 */
	static class ViewHolder  {
	    
    	/** The image view 1. */
    	protected ImageView imageView1;
	    /**
    	 * Text view 1.
    	 */
    	protected TextView textView1;
	    
	    /** The button desafiar. */
	    protected Button btnDesafiar;


	}
	
	/**
	 * Instantiates a new invitar fb list adapter.
	 *
	 * @param context the context
	 * @param textViewResourceId the text view resource id
	 * @param items the items
	 * @param userId the owner id
	 */
	public InvitarFbListAdapter(Context context, int textViewResourceId,
			ArrayList<JSONObject> items, int userId) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.todos=new ArrayList<JSONObject>(items);
		this.context = context;
		this.ownerId = userId;
	}
	
	
	
	/**
	 * Retorna el View con la configuración adecuada para la celda según su posición.
	 *
	 * @param position the position
	 * @param convertView the convert view
	 * @param parent the parent
	 * @return the view
	 */
	@Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
	    
		JSONObject o = items.get(position);
		
		View v = convertView;
	    
	    ViewHolder viewHolder = null;
	   
	    if (v == null) {
	        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        v = vi.inflate(R.layout.item_friend_invite, null);
	        overrideFonts(context,v);
	        
	        viewHolder = new ViewHolder(); 
	        viewHolder.textView1 = (TextView) v.findViewById(R.id.txtUsuario);
	        viewHolder.imageView1 = (ImageView) v.findViewById(R.id.imageView1);
	        viewHolder.btnDesafiar = (Button) v.findViewById(R.id.btnDesafiar);
	        v.setTag(viewHolder);
	    }
	    else
	    	viewHolder = (ViewHolder) v.getTag();
	    
	    // ProfileActivity alternates colours; other hosts alternate the rounded drawables.
	    if(context instanceof ProfileActivity) {
	    	if(position%2 == 0) {
				v.setBackgroundResource(R.color.item_lista1);
			} else {
				v.setBackgroundResource(R.color.item_lista2);
			}
	    } else {
	    	if(position%2 == 0) {
				v.setBackgroundResource(R.drawable.rounded);
			} else {
				v.setBackgroundResource(R.drawable.rounded2);
			}
	    }
	    
	    
	    if (o != null) {
    		
    		try {
    			JSONObject user = o;
    			
    			// getJSONObject and getString throw JSONException for a missing key. A friend
    			// without picture.data.url or name goes to the catch, and that row's name and
    			// button are not set.
    			if(user.getJSONObject("picture")!=null && 
    					user.getJSONObject("picture").getJSONObject("data")!=null
    					&& user.getJSONObject("picture").getJSONObject("data").getString("url")!=null) {
	    			
    				// Expected shape: {"name": ..., "picture": {"data": {"url": ...}}}.
    				String ruta = user.getJSONObject("picture").getJSONObject("data").getString("url");

	    			Picasso.with(context).load(ruta)
			    	.resize(56, 58)
			    	.transform(new CircleTransform()).into(viewHolder.imageView1);
    			}
		    	
				viewHolder.textView1.setText(truncate(user.getString("name").toUpperCase(Locale.getDefault()),24));
				viewHolder.btnDesafiar.setVisibility(View.VISIBLE);
		    		
				viewHolder.btnDesafiar.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
						
							// The host must be an InvitarFbActivity. The friend is read from items
							// at click time, so it follows the current filter.
							InvitarFbActivity ia = (InvitarFbActivity)context;
							JSONObject user = items.get(position);									
							ia.askFbRequest(user);
						}
					});
			    	
		    	
    		} catch (JSONException e) {
				e.printStackTrace();
			}
	    		    	
	    	
	    }
	    
	    
	    
	    return v;
	}
	
	
	/**
	 * Módulo para truncar el texto del item de la lista a la longitud indicada.
	 *
	 * @param value the value
	 * @param length the length
	 * @return the string
	 */
	public String truncate(String value, int length)
	{
	    // null passes through. With length 24, a 30-character name becomes its first 24 characters
	    // plus "...", 27 in all; 24 or fewer stay as they are.
	    if (value != null && value.length() > length)
	        value = value.substring(0, length) + "...";
	    return value;
	}
	
	@Override
	public boolean isEnabled(int position) {
	    // Every row is enabled, so whole rows take clicks as well as the button.
	    return true;
	}
	
	/**
	 * Retorna la cantidad de items.
	 *
	 * @return the count
	 */
	@Override
	public int getCount() {		
		return items!=null ? items.size() : 0;
	}
	
	/**
	 * Retorna los items.
	 *
	 * @return the items
	 */
	public ArrayList<JSONObject> getItems() {
		return items;
	}
	
	/**
	 * Módulo de filtrado.
	 *
	 * @return returns the filter
	 */
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				
				// An empty result invalidates the list before items is swapped.
				if(results.count==0) {
					notifyDataSetInvalidated();
				}
				
				items = (ArrayList<JSONObject>) results.values;
				notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults result = new FilterResults();
				ArrayList<JSONObject> filteredList;
				if(constraint == null || constraint.length()==0) {
					// copia para que items nunca comparta la lista completa
					filteredList = new ArrayList<JSONObject>(todos);
					result.values = filteredList;
					result.count = filteredList.size();
				} else {
				
					filteredList = new ArrayList<JSONObject>();
					
					for(JSONObject s:todos) {
						JSONObject amigo = s;
						try {
							// Case-insensitive substring match on "name"; an entry without "name"
							// is logged and left out.
							if(amigo.getString("name").toLowerCase().contains(constraint.toString().toLowerCase())) {
								filteredList.add(s);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					
					result.values = filteredList;
					result.count = filteredList.size();
				}				
				// items is replaced by the result list in publishResults, on the UI thread.
				
				return result;
			}
		};
		return filter;
	}

}
