/*
 * Binds Song objects to list rows and rebuilds the shown list by section and search text. getView
 * takes the song for a position, picks the row layout from getItemViewType, colours the row, fills
 * the text and loads the artist image through Picasso or from the song's own artwork. getFilter's
 * performFiltering builds a new list off the UI thread from seccion and the constraint, and
 * publishResults empties items and refills it from that list. seccion and usarCeldaDuelos are read
 * on every filter and bind, so their setters take effect from the next call.
 */
package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.BaseActivity;
import ar.com.na8.fandanz.DanceActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.model.Dance;
import ar.com.na8.fandanz.model.Favorito;
import ar.com.na8.fandanz.model.Song;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SongsListAdapter extends BaseListAdapter<Song> implements Filterable {

	/**
	 * Rows are read from this list; the constructor replaces this empty list with the caller's,
	 * and publishResults later replaces it with each filter result.
	 */
	private ArrayList<Song> items = new ArrayList<Song>();
	private Context context;
	/**
	 * Holds the last value getItemViewType computed; getView works from its own local copy.
	 */
	int type;
	private boolean usarCeldaDuelos = false;
	
	//Para ver que hacer con los resultados del filtro. 
	// 0: Lo usa el buscador de temas, muestra los temas de fandanz
	// 1: Lo usa el buscador de favoritos, muestra todas las cancs favoritas
	// 2: Lo usa el buscador de danzas, muestra las últimas canciones UNICAS vinculadas a danzas. 
	//    Eso es, compiladas a partir de las últimas 25 danzas. 
	// 4: Lo usa el buscador global, muestra el resultado de la búsqueda
	private int seccion = 0;
	
	/**
	 * metric and res stay null until the first regular row is bound, then are reused for every
	 * Song.getArtwork call.
	 */
	private DisplayMetrics metric = null; 
	private Resources res = null;
	/**
	 * Passed to Song.getArtwork as its cache bound; the default 5 is always overwritten by the
	 * constructor.
	 */
	private int maxForCache = 5;

	/**
	 * Keeps the caller's list itself, so the first publishResults clears and refills that same
	 * list.
	 */
	public SongsListAdapter(Context context, int textViewResourceId, ArrayList<Song> items, int maxCachedArtworkBitmaps) {
		super(context, textViewResourceId, items);
		this.items=items;
		this.context=context;
		this.maxForCache = maxCachedArtworkBitmaps;
	}

	public void setSeccion(int seccion) {
		this.seccion = seccion;
	}

	public void setUsarCeldaDuelos(boolean usarCeldaDuelos) {
		this.usarCeldaDuelos = usarCeldaDuelos;
	}

	/**
	 * Position 0 has its own view type, so a view recycled for the duel cell is only handed back
	 * for position 0, and regular rows never receive it.
	 */
	@Override
	public int getItemViewType(int position) {
		if(position == 0){
			type = 0;
		}else{
			type = 1;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A position past the end falls back to the first song, so with 3 items position 5 shows
		// item 0; with no items the song stays null and the view is returned unfilled.
		Song currentSong = null;
		if(position>this.items.size()-1){
			
			if (items.size()>0)
				currentSong = items.get(0);
			
		}else{
			currentSong = items.get(position);
		}
		
		View v = convertView;
		int type = getItemViewType(position);
		final ViewHolder viewHolder;
		
		
		// A new row is inflated only when there is no recycled view; the recycled view already
		// matches the layout because the view type separates position 0.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(type == 0 && usarCeldaDuelos)
				v = vi.inflate(R.layout.row_song_duelo, parent, false);
			else
				v = vi.inflate(R.layout.row_song, parent, false);
			// Fonts are set once at inflate time and carried along when the view is recycled.
			overrideFonts(this.context, v);
			
			viewHolder = new ViewHolder();
			
			viewHolder.txtSong = (TextView) v.findViewById(R.id.textView1);
			viewHolder.txtArtist = (TextView) v.findViewById(R.id.textView2);
			viewHolder.txtTime = (TextView) v.findViewById(R.id.time_txt);
			viewHolder.imgAlbum = (ImageView)v.findViewById(R.id.imgView2);
			viewHolder.remFav = (ImageView)v.findViewById(R.id.remFav);

			v.setTag(viewHolder);
		}else{

			viewHolder = (ViewHolder) v.getTag();
		}

		if (currentSong != null) {
			// getIditunes must not be null here. Songs whose id starts with either store URL get
			// the store colours and the rest get the song colours, alternating between even and
			// odd positions.
			if(currentSong.getIditunes().startsWith("http://m.7digital.com") || currentSong.getIditunes().startsWith("https://itunes.apple.com"))
			{
				if(position%2==0){
					v.setBackgroundResource(R.color.item_lista_store1);
				}else{
					v.setBackgroundResource(R.color.item_lista_store2);
				}
			}else{
				if(position%2==0){
					v.setBackgroundResource(R.color.item_lista_song1);
				}else{
					v.setBackgroundResource(R.color.item_lista_song2);
				}
			}
			
			// La celda de duelos no se completa aquí
			if(position != 0 || !usarCeldaDuelos)
			{
				// Title and artist are cut to 32 characters by truncate.
				viewHolder.txtSong.setText(truncate(currentSong.getTitle(),32));
				viewHolder.txtArtist.setText(truncate(currentSong.getArtistName(),32));
				viewHolder.txtTime.setText(currentSong.getFormatedLength());
				viewHolder.txtTime.setTypeface(FONT_LIGHT); 
				
				// The context must be a BaseActivity for this cast.
				if (metric==null)
				{
					metric = ((BaseActivity)context).getResources().getDisplayMetrics();
					res = parent.getResources();
				}
				
				//Bajamos la imagen del artista
				String ruta = currentSong.getArtist_image();
				if (ruta!=null  && !ruta.equals("") && ruta.startsWith("http://"))
				{
					Picasso
					.with(context)
					.load(ruta)
					.resize(44, 44)
					.transform(new CircleTransform())
					.into(viewHolder.imgAlbum);
				}
				else
				{
					// Cancels any Picasso load still pending for this recycled ImageView, so an
					// earlier row's image cannot arrive after the local bitmap is set.
					Picasso.with(context).cancelRequest(viewHolder.imgAlbum);
					Bitmap bmp = currentSong.getArtwork(metric, res, maxForCache, 44, 44);
					if (bmp==null)
					{
						// A null artwork shows the default artwork drawable instead.
						bmp = BitmapFactory.decodeResource(res, R.drawable.artwork_default);
						viewHolder.imgAlbum.setImageBitmap(bmp);
					}
					else
						viewHolder.imgAlbum.setImageBitmap(bmp);
				}

				// The layout may have no remFav view, so it is null-checked. It is shown only for
				// store songs and kept invisible, still taking its space, for the rest.
				if (viewHolder.remFav != null) {
					if(currentSong.getIditunes().startsWith("http://m.7digital.com") || currentSong.getIditunes().startsWith("https://itunes.apple.com")){
						viewHolder.remFav.setVisibility(View.VISIBLE);
					}
					else
					{
						viewHolder.remFav.setVisibility(View.INVISIBLE);
					}
				}
				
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
		// A null list counts as zero rows.
		return (items != null) ? items.size() : 0;
	}

	@Override
	public ArrayList<Song> getItems() {
		return items;
	}

	
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Runs off the UI thread, so it only builds a new list and leaves items untouched
				// until publishResults.
				FilterResults result = new FilterResults();
				ArrayList<Song> filteredList = null;
				
				ArrayList<Song> canciones1 = null;
				
				if (constraint != null && constraint.length() != 0) {
					switch (seccion) {
					
						case 0:	//Temas
						case 4:	//Resultado de búsqueda
							// Titles are matched first, and artists only when no title matches; a
							// constraint that matches only an artist name returns that artist's
							// songs.
							ArrayList<Song> res =  Song.obtenerLike(constraint.toString(), context);
							if (res==null || res.size()<=0)
								filteredList = Song.obtenerArtistLike(constraint.toString(), context);
							else
								filteredList = res;
							
							break;
						
						case 1:	//Favoritos								
							// Matching is a case-insensitive substring test on the title. It
							// searches whatever items holds now, which is the list left by the
							// previous publishResults.
							canciones1 = new ArrayList<Song>();
							for (Song cancion : items) {
								if (cancion.getTitle().toLowerCase().contains(constraint.toString().toLowerCase())) {
									canciones1.add(cancion);
								}
							}
							filteredList = canciones1;
							break;
					
						case 2:	//Danzas								
							canciones1 = new ArrayList<Song>();
							for (Song cancion : items) {
								if (cancion.getTitle().toLowerCase().contains(constraint.toString().toLowerCase())) {
									canciones1.add(cancion);
								}
							}
							filteredList = canciones1;
							
				        	break;
					}

					result.values = filteredList;
					result.count = filteredList.size();
					
				} else {
					//Sin texto de búsqueda: se carga el listado inicial de la sección
					
					
					switch(seccion)
					{
						case 0:	//TOP FANDANZ:
									// Loads the first 50 songs, starting at offset 0.
									filteredList = Song.obtenerTodas(50,0,context);
									
					
									break;
							
						
						case 1:	//MODO FAVORITOS. 
									//FAVORITOS:
									ArrayList<Favorito> todos = Favorito.obtenerTodos(context);
									
									//Busco las canciones favoritas.
									canciones1 = new ArrayList<Song>();
									// Favourites whose getCancion returns null are skipped.
									for(Favorito fav:todos){
										
										Song favSong = fav.getCancion();
										if(favSong != null)
											canciones1.add(favSong);
									}
									filteredList = canciones1;
									break;
							
						case 2:	//MODO DANZAS>>BUSCADOR
									//DANZAS:
									ArrayList<Dance> uls = Dance.getLastDances(25,context);
									
									canciones1 = new ArrayList<Song>();
									ArrayList<String> songsUsed = new ArrayList<String>();
									
									int tot = uls.size();
									for (int i=0;i<tot;i++)
									{
										Dance dance = uls.get(i);
										Song cancion = dance.getSong();
										if (!songsUsed.contains(cancion.getTitle()+"-"+cancion.getArtistName()))
										{
											songsUsed.add(cancion.getTitle()+"-"+cancion.getArtistName());
											canciones1.add(cancion);
										}
									}
									filteredList = canciones1;
									break;
									
						case 4:	//MODO BUSCADOR GLOBAL
									// Songs Buscadas
									// A copy, as items may be that same list and is emptied
									// before the result is added back.
									DanceActivity da = (DanceActivity)context;
									filteredList = new ArrayList<Song>(da.getSearchedData());
									break;
					}
					
					result.values = filteredList;
					result.count = filteredList.size();	
				}
				
				return result;
			}
				
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				
				// An empty result invalidates the list first, and the clear, refill and change
				// notice below still run afterwards.
				if (results.count == 0) {
					notifyDataSetInvalidated();
				}

				// items is emptied and refilled with the result here, on the UI thread. From here
				// on items is the result list itself, not a copy of it.
				items.clear();
				items.addAll((ArrayList<Song>)results.values);
				items = (ArrayList<Song>)results.values;
				notifyDataSetChanged();
			}
		};
		return filter;
	}

	/**
	 * Holds the five child views, found once per inflated row and stored as the row's tag.
	 */
	static class ViewHolder {
		protected TextView txtSong;
		protected TextView txtArtist;
		protected TextView txtTime;
		protected ImageView imgAlbum;
		protected ImageView remFav;
	}
	
}
