package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.BaseActivity;
import ar.com.na8.fandanz.DanceActivity;
import ar.com.na8.fandanz.FandanzApplication;
import ar.com.na8.fandanz.FriendsActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter para la lista de amigos.
 *

 */
public class FriendsListAdapter extends BaseListAdapter<Entidad> implements Filterable {
	
	private ArrayList<Entidad> items = new ArrayList<Entidad>();

	private ArrayList<Entidad> todos;

	private Context context;

	private static final String TAG = FriendsListAdapter.class.getSimpleName();

	
	
	/**
	 * Utility static class from Android documentation: For improving performance.
	 *
	 */
	static class ViewHolder  {
	    

		/** The text. */
		protected TextView text;
	    
	    /** The soy letra. */
	    protected int soyLetra = -1;


	}
	
	
	
	/**
	 * Instantiates a new friends list adapter.
	 *
	 * @param context the context
	 * @param textViewResourceId the text view resource id
	 * @param items the items
	 */
	public FriendsListAdapter(Context context, int textViewResourceId,
		ArrayList<Entidad> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.todos=items;
		this.context = context;
		// Logs each item's cell title through BaseActivity.showLog as the adapter is built.
		for(Entidad e:items) {
			BaseActivity.showLog(TAG, ""+e.getTituloCelda());
		}
	}
	
	
	/**
	 * Módulo para refrescar cada fila de la lista.
	 *
	 * @param position the position
	 * @param convertView the convert view
	 * @param parent the parent
	 * @return the view
	 */
	@Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
	    
		// A new holder is made on every call; it is stored as the row's tag only for friend rows,
		// at the end of that branch.
		ViewHolder viewHolder = new ViewHolder(); 

		// obtengo el item desde la lista -> debe actualizarse ojo!
		
		final Entidad o = items.get(position);
		
		BaseActivity.showLog(TAG, "entidad: "+o.getTituloCelda());
		
		User user = (User) o;
		boolean esLetra=false;
		// A one-character name marks a letter header, so "J" gets item_friend_letra while "Juan"
		// gets item_friend.
		if(user.getName().length()==1) {
			esLetra=true;
		}
		
		View v = convertView;
	    
	    
	   
	    // With no recycled row, the layout matching the row kind is inflated and the kind is
	    // recorded in soyLetra (1 for letter, 0 for friend) before fonts are applied.
	    if (v == null) {
	        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        if(esLetra) { // SOY UNA LETRA
	        	v = vi.inflate(R.layout.item_friend_letra, null);	      
	        	viewHolder.soyLetra=1;
	    	}else { // SOY UN USUARIO
	    		v = vi.inflate(R.layout.item_friend, null);	        	
	    		viewHolder.soyLetra=0;
	        }
	        
	        overrideFonts(context,v);
	        
	    } else if(viewHolder.soyLetra==-1 || (esLetra&&viewHolder.soyLetra!=1) || (!esLetra&&viewHolder.soyLetra==1)) {
	    	// Taken when the holder's recorded kind is -1 or differs from this item's kind; the
	    	// row is inflated again with the layout for the current kind.
	    	LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        if(esLetra) { // SOY UNA LETRA
	        	v = vi.inflate(R.layout.item_friend_letra, null);	      
	        	viewHolder.soyLetra=1;
	    	}else { // SOY UN USUARIO
	    		v = vi.inflate(R.layout.item_friend, null);	        	
	    		viewHolder.soyLetra=0;
	        }
	        
	        overrideFonts(context,v);
	    }
	    
	    // Inside DanceActivity rows alternate the item_lista1 and item_lista2 colours; in any
	    // other host they alternate the rounded and rounded2 drawables, with even positions
	    // getting the first.
	    if(context instanceof DanceActivity) {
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
	    
	    // Letter rows only set the header text in the light font; no buttons or tag are bound for
	    // them.
	    if(esLetra) {
	    	TextView let = (TextView) v.findViewById(R.id.txtLetra);
	    	let.setTypeface(FONT_LIGHT);
	    	let.setText(user.getName());
	    }
	    else {
	    	TextView txtUsuario = (TextView) v.findViewById(R.id.txtUsuario);
		    viewHolder.text = txtUsuario;
		    
		    	if (o != null) {
		    		
		    		String ruta = user.getAvatar();
					ImageView imgv = (ImageView) v.findViewById(R.id.imageView1);
			    	
			    	// The avatar loads asynchronously with unknown_user as both placeholder and
			    	// error image, resized to 56x58 and made round by CircleTransform.
			    	Picasso.with(context).load(ruta).placeholder(R.drawable.unknown_user).error(R.drawable.unknown_user)
			    	.resize(56, 58)
			    	.transform(new CircleTransform()).into(imgv);
	    	
				        txtUsuario.setText(truncate(user.getName().toUpperCase(Locale.getDefault()),24));
				         		
					final Button btnDesafiar = (Button) v.findViewById(R.id.btnDesafiar);
					btnDesafiar.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// In offline mode the challenge button only opens a notice dialog,
							// which needs the host context to be a BaseActivity.
							if(FandanzApplication.modoOffline) {
								BaseActivity ba = (BaseActivity)context;
								String title = ba.getString(R.string.brokenApp);
								String content = ba.getString(R.string.nogamesonline);
								ba.showNoticeDialog(title, content, "http://app.example/assets/images/circle2.png", null, "alert");
							} else {
							
								// escuchar el click de desafiar, este debe mostrar al usuario en el sgte
								// view
								User user = (User) items.get(position);
								
								// From FriendsActivity the challenge opens DanceActivity with
								// bailaAmigos set and the user under the "user" extra; any other
								// host is cast to DanceActivity, which handles it through
								// clickDueloUser.
								if(context instanceof FriendsActivity) {
									Intent i= new Intent(context, DanceActivity.class);
									i.putExtra("bailaAmigos", true);
									i.putExtra("user", user);
									context.startActivity(i);
								}else {
									DanceActivity da = (DanceActivity)context;
									
									da.clickDueloUser(user);
								}
							
							}
						}
					});
				
					final Button btnJoin = (Button) v.findViewById(R.id.btnDesafiar2);
					btnJoin.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// escuchar el click de bailar en pareja con el usuario
							User user = (User) items.get(position);
							// Same routing as the challenge button, but without the offline check:
							// the user goes under partnerFriend, and the DanceActivity path calls
							// clickPartnerUser.
							if(context instanceof FriendsActivity) {
								Intent i= new Intent(context, DanceActivity.class);
								i.putExtra("bailaAmigos", true);
								i.putExtra("partnerFriend", user);
								context.startActivity(i);
							}else {
								DanceActivity da = (DanceActivity)context;
								
								da.clickPartnerUser(user);
							}
						}
					});
					
					final Button btnUnfollow = (Button) v.findViewById(R.id.btnUnfollow);
					Button btnFollow = (Button) v.findViewById(R.id.btnFollow);		

					
					// follow 1 means already followed: the follow button hides, and unfollow shows
					// only in FriendsActivity. Otherwise follow shows, and its click follows through
					// the host's BaseActivity.
					if(user.getFollow()==1) {
						
						btnFollow.setVisibility(View.GONE); //follow
						
						if(context instanceof FriendsActivity) {
							btnUnfollow.setVisibility(View.VISIBLE); //unfollow
							btnUnfollow.setOnClickListener(new View.OnClickListener() {								
								@Override
								public void onClick(View v) {
									// The selected friend is set on the activity before the
									// confirm dialog tagged "unfollow" opens, so the selection is
									// already in place when the dialog is shown.
									FriendsActivity activity = (FriendsActivity)context;
									User user = (User) items.get(position);
									activity.setSelectedFriend(user);									
									
									String title = activity.getString(R.string.titleUnfollow);
									String content = activity.getString(R.string.unfollowconfirm);
									activity.showNoticeDialog(title, content, user.getAvatar(), null, "unfollow");									
								}
							});
						}
						else {
							btnUnfollow.setVisibility(View.GONE);
						}
						
					} else {
						btnUnfollow.setVisibility(View.GONE); 
						btnFollow.setVisibility(View.VISIBLE); //follow
						btnFollow.setOnClickListener(new View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								BaseActivity ac = (BaseActivity)context;
								User user = (User) items.get(position);
								// Following is handed to seguirUsuario on the host, which must be
								// a BaseActivity.
								ac.seguirUsuario(user);
							}
						});
					}
					
					// The holder is attached only to friend rows, after all their buttons are
					// bound.
					v.setTag(viewHolder);
			    	
		    	}		    	
	    }
	    
	    
	    
	    return v;
	}
	
	
	/**
	 * Retorna la cantidad de elementos actuales.
	 *
	 * @return the count
	 */
	@Override
	public int getCount() {		
		// Returns 0 instead of failing when items is null.
		return items!=null ? items.size() : 0;
	}
	
	
	/**
	 * Retorna los items para la lista.
	 *
	 * @return the items
	 */
	@Override
	public ArrayList<Entidad> getItems() {
		return items;
	}
	
	/**
	 * Módulo de filtrado para la lista.
	 *
	 * @return the filter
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
				ArrayList<Entidad> amigos = todos;
				ArrayList<Entidad> filteredList = new ArrayList<Entidad>();
				if(constraint == null || constraint.length()==0) {
					result.values = amigos;
					result.count = amigos.size();
					filteredList = amigos;
				} else {
					
					for(Entidad s:amigos) {
						User amigo = (User) s;
						// Case-insensitive substring match on the user's name, so "an" keeps
						// "Juan" and "ANA"; a letter header survives only when the query is that
						// single letter.
						if(amigo.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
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
