/*
 * Draws each Level as a map_row whose cellContent keeps its first child and, after it, holds rows
 * of challenge badges, MAX_PER_ROW per row. getView works out how many rows the level's retos
 * need, gathers row layouts by inflating new ones or by trimming, reusing and extending the rows
 * already inside a recycled view, then fills each row with badges, reusing existing ones by slot
 * and removing any surplus. currentLevel and ruta, set through setters, decide which level shows
 * the user's avatar, which levels show a tick and which ribbon background each level gets. Lock
 * and progress bitmaps go through a small static cache shared by every instance.
 */
package ar.com.na8.fandanz.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.na8.fandanz.MapActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.Level;
import ar.com.na8.fandanz.model.Reto;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class MapListAdapter extends BaseListAdapter<Level>{

    private static final String TAG = MapListAdapter.class.getSimpleName();
	
	/**
	 * Views of one map_row, collected by cargarViewHolder and kept in the row's tag; the legend,
	 * monsters and user image are null-checked before use.
	 */
	static class ViewHolder
	{
        protected TextView txtCurrentLevel;
        protected Button ribete;
		protected LinearLayout cellContent;
		protected View prevColor;
		protected TextView txt_map_legend;
		protected View img_map_monsters;
		protected ImageView imgUser;
		protected View imgvBackUser;
		protected View imgTick;
	}

	/**
	 * Views of one badge, kept in the badge view's tag so a badge already in a recycled row can be
	 * rebound without lookups.
	 */
	static class LevelHolder
	{
		protected TextView text1;
		protected TextView text2;
		protected ImageView img1;
		protected ImageView mapProgress;
	}
	
	private ArrayList<Level> items;
	private Context context;

	/**
	 * Static, so shared by every adapter instance; keyed by the resource id as text and kept to at
	 * most five entries by getFramLocalCache.
	 */
	static ConcurrentHashMap<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();

	/**
	 * Image location loaded into the avatar on the current level's row; empty until setRuta is
	 * called.
	 */
	private String ruta = "";
	/**
	 * Compared with each level's id: equal shows the avatar and forces a freshly inflated row,
	 * greater shows the tick, and the value is also passed to getCintaResource.
	 */
	private int currentLevel = 0;

	private int MAX_PER_ROW = 3;

    public MapListAdapter(Context context, int textViewResourceId, ArrayList<Level> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
            vInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
   
    public void setCurrentLevel(int current) {
    	currentLevel = current;
    }

    public void setRuta(String rut) {
    	ruta = rut;
    }
    

	/**
	 * Created in the constructor; dm, wt_px, ht_px, res and levelStr are filled once in getView
	 * the first time dm is null and then reused.
	 */
	LayoutInflater vInflater = null;
	DisplayMetrics dm = null; 
	float wt_px = 0;
	float ht_px = 0;
	Resources res = null;
	String levelStr = null;
	
	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {  
			 
		
            Entidad o = items.get(position);
            Level level = (Level) o;
            int retosSize = level.getRetosSize();
            // Ceiling division of badges into rows: 7 retos gives 7/3 = 2 with remainder 1, so 3
            // rows; 6 gives exactly 2; 0 gives 0 rows.
            int qFilas = (retosSize/MAX_PER_ROW);
            int resto = retosSize%MAX_PER_ROW;
            if (resto>0) qFilas++;

            View v = convertView;
            ViewHolder viewHolder;
            // Row layouts to fill for this call, in display order, whether new or taken from a
            // recycled view.
            ArrayList<LinearLayout> filas = new ArrayList<LinearLayout>();
            
            if (v == null) {
            	// Inflated against parent without attaching it, so the parent's layout params
            	// apply; every needed row is new and gets attached after it is filled.
            	v = vInflater.inflate(R.layout.map_row, parent, false);
            	overrideFonts(context, v);
            	viewHolder = cargarViewHolder(v);

            	// recuerdo las filas para no crear nuevas cada vez
            	for(int i=0; i<qFilas; i++) {
            		LinearLayout vAux = (LinearLayout) vInflater.inflate(R.layout.map_level_row, null);
            		filas.add(vAux);
            	}
            } 
            else {
            	viewHolder = (ViewHolder)v.getTag();
            	// Position 0 and the current level are always rebuilt from scratch, so those rows
            	// never reuse badge layouts left by another level.
            	if (viewHolder.ribete == null || position==0 || currentLevel == level.getIdlevel()) {
                	v = vInflater.inflate(R.layout.map_row, parent, false);
                	overrideFonts(context, v);
                	viewHolder = cargarViewHolder(v);            	
                   	for(int i=0; i<qFilas; i++) {
                		LinearLayout vAux = (LinearLayout) vInflater.inflate(R.layout.map_level_row, null);
                		filas.add(vAux);
                	}
            	}
            	else {
            		// cuantas filas tengo ya -1
            		int cant = viewHolder.cellContent.getChildCount();
            		// Removes rows from index 1 until at most qFilas+1 children remain, never the
            		// first child: 5 children (4 rows) with qFilas 2 removes two, leaving 3.
            		while (cant>1 && cant>(qFilas+1)) {
            			viewHolder.cellContent.removeViewAt(1);
                		cant--;
                	}
            		// reutilizo las filas que ya tengo
            		cant = viewHolder.cellContent.getChildCount();
            		// Child i+1 of cellContent is row i, so the first child is skipped.
            		for(int iter=0; iter<cant-1; iter++) {
                		LinearLayout vAux = (LinearLayout) viewHolder.cellContent.getChildAt(iter+1); 
                		filas.add(vAux);
            		}
            		// tengo menos filas para reciclar que las requeridas!
                	if (cant<(qFilas+1)) {
                		// Inflates the shortfall: 2 children (1 row) with qFilas 3 adds 3+1-2 = 2
                		// new rows, which get attached after filling since they start empty and
                		// unparented.
                		for(int iter=0; iter<(qFilas+1-cant); iter++) {
                    		LinearLayout vAux = (LinearLayout) vInflater.inflate(R.layout.map_level_row, null);
                    		filas.add(vAux);
                		}
                	}
                	
            	}
            }     
            
            
        	// prevColor always gets the opposite of the row background, so adjacent rows pair up
        	// visually.
        	if ((position % 2) == 0) { 
        		v.setBackgroundResource(R.color.map_level_back); 
        		viewHolder.prevColor.setBackgroundResource(R.color.transparent_color);
        	}
        	else  {
        		v.setBackgroundResource(R.color.transparent_color);
        		viewHolder.prevColor.setBackgroundResource(R.color.map_level_back);
        	}
        	
        	
        	// Only the first row shows the legend and monsters, and its prevColor is forced to
        	// map_level_back whatever its parity.
        	if (position==0) {
        		if (viewHolder.txt_map_legend!=null) {
	        		viewHolder.txt_map_legend.setVisibility(View.VISIBLE);	   
	        		viewHolder.txt_map_legend.setTypeface(MapListAdapter.FONT_BOLD);
        		}
        		if (viewHolder.img_map_monsters!=null) {
	        		viewHolder.img_map_monsters.setVisibility(View.VISIBLE);	        		
        		}
        	    viewHolder.prevColor.setBackgroundResource(R.color.map_level_back);
        	}
        	else {
	        	if (viewHolder.txt_map_legend!=null) {
	        		viewHolder.txt_map_legend.setVisibility(View.GONE);	        	
	        	}
        		if (viewHolder.img_map_monsters!=null) {
	        		viewHolder.img_map_monsters.setVisibility(View.GONE);	        		
        		}
        	}

    		if (o != null) {            	            	
            	
            	// Converts the 70dp by 120dp badge size to pixels once; at density 2.0 that is 140
            	// by 240 px. res must be set here before any getFramLocalCache call decodes from
            	// it.
            	if (dm==null) {
	                dm = context.getResources().getDisplayMetrics();
	    			wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, dm);
	    			ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, dm);
	           		res = parent.getResources();
	           		levelStr = context.getString(R.string.map_nivel);
            	}
                       
                
            	// On the current level the avatar and its backing show; elsewhere they become
            	// INVISIBLE, keeping their space, and the level label shows levelStr, a space and
            	// the level id.
            	if (currentLevel == level.getIdlevel() && viewHolder.imgUser!=null) {
					Picasso.with(context)
					.load(ruta)
					.transform(new CircleTransform())
					.into(viewHolder.imgUser);

					viewHolder.imgUser.setVisibility(View.VISIBLE);
            		viewHolder.imgvBackUser.setVisibility(View.VISIBLE);
	            }
	            else {
	            	if (viewHolder.imgUser!=null) {
	            		viewHolder.imgUser.setVisibility(View.INVISIBLE);
	            		viewHolder.imgvBackUser.setVisibility(View.INVISIBLE);
	            		viewHolder.txtCurrentLevel.setText(levelStr+" "+level.getIdlevel());
	            	}
	            }
                            
            	viewHolder.ribete.setText(level.getTitle().toUpperCase(Locale.getDefault()));
            	viewHolder.ribete.setBackgroundResource(level.getCintaResource(currentLevel));
            	
            	// Tick marks levels already passed: with currentLevel 5, levels 1 to 4 get it and
            	// level 5 does not.
            	if (currentLevel>level.getIdlevel()) {
            		viewHolder.imgTick.setVisibility(View.VISIBLE);
            	}
            	else {
            		viewHolder.imgTick.setVisibility(View.INVISIBLE);
            	}                    	
    			// retoActual counts badges across all rows and filaActual counts rows, so
    			// retoActual - MAX_PER_ROW*filaActual is the slot within the current row:
    			// retoActual 7 at filaActual 2 gives slot 1.
    			int retoActual = 0;
    			int filaActual = 0;	
    			ArrayList<Reto> todos = level.getRetos();
    			
    			for (LinearLayout fila:filas) {
    			// genero las filas
	                int hijos = fila.getChildCount();
    				for(int i=0; i<MAX_PER_ROW; i++) {
    					// Inflo el badge
    					if (retoActual<retosSize) {
	    					Reto reto = todos.get(retoActual);	    					
	    					LevelHolder levelHolder;
	    					// Reuses the badge already at this slot, otherwise inflates one and
	    					// appends it at the computed pixel size.
	    					if (hijos>0 && ((retoActual-MAX_PER_ROW*filaActual)<hijos)) {
			   					levelHolder = (LevelHolder)fila.getChildAt(retoActual-MAX_PER_ROW*filaActual).getTag();
	    					}
	    					else {
	    						View unBadge = vInflater.inflate(R.layout.map_level_badge, null);
			                    levelHolder = new LevelHolder();
			                    levelHolder.text1 = (TextView) unBadge.findViewById(R.id.text_badge);
			                    levelHolder.text2 = (TextView) unBadge.findViewById(R.id.text_coin_badge);
			                    levelHolder.img1 = (ImageView) unBadge.findViewById(R.id.img_badge); 
			                    levelHolder.mapProgress = (ImageView) unBadge.findViewById(R.id.img_map_badge_progress);

			                    unBadge.setTag(levelHolder);
			                    fila.addView(unBadge, (int) wt_px, (int) ht_px);
	    					}
	    					
			                    	
	   						levelHolder.text1.setText(reto.getTitle().toUpperCase(Locale.getDefault()));
		                    
		   					// Done retos load their badge image from a URL, hide the coin count
		   					// and use the done progress image; others show the lock, the coin
		   					// count and the pending progress image.
		   					if (reto.getDone()==1) {
		   						String ruta = reto.getBadgeImageUrl();
		   						Picasso.with(context).load(ruta).into(levelHolder.img1);

		   						levelHolder.text2.setVisibility(View.INVISIBLE);
		   						
		   						// Progress bitmaps are cached under the id of the image decoded.
		   						Bitmap bmp = getFramLocalCache(reto.getAvanceImage(true)+"", reto.getAvanceImage(true));
		   						levelHolder.mapProgress.setImageBitmap(bmp);
		   					}
		   					else {
		   				        Bitmap bmp = getFramLocalCache(R.drawable.lock_badge+"", R.drawable.lock_badge);
		   				        // Cancels any pending load on this recycled ImageView so an
		   				        // earlier badge URL cannot later replace the lock image.
		   				        Picasso.with(context).cancelRequest(levelHolder.img1);
				                levelHolder.img1.setImageBitmap(bmp);
		   						levelHolder.text2.setVisibility(View.VISIBLE);
		   						levelHolder.text2.setText(""+reto.getCoins());

		   						bmp = getFramLocalCache(reto.getAvanceImage(false)+"", reto.getAvanceImage(false));
		   						levelHolder.mapProgress.setImageBitmap(bmp);
		   					}
			   				// The listener reads the Reto from the view's tag at click time, set
			   				// just below, so a reused badge reports the reto it currently shows;
			   				// the host must be a MapActivity for the cast.
			   				levelHolder.img1.setOnClickListener(new View.OnClickListener() {  
			                    	 @Override  
			                    	 public void onClick(View v) {
			                    		 
			                    		 Reto fav = (Reto)v.getTag();			
			                    		 MapActivity fa = (MapActivity) context;
			                    		 fa.userTouchBadge(fav);
			
			                    	 }
			                    });                            	         
			   				
			   				levelHolder.img1.setTag(reto);
			   				retoActual++;
    					}
    					else {
	    					// quito los badges que sobran de la fila reciclada
	    					if (hijos>0) {
	    						// When retos run out mid-row, surplus badges go from the end:
	    						// hijos 3 at slot 1 removes indexes 2 then 1, then stops filling
	    						// this row.
	    						int vuelta = 0;
	    						for(int bb=(retoActual-MAX_PER_ROW*filaActual); bb<hijos; bb++) {
	    							fila.removeViewAt(hijos-1-vuelta);
	    							vuelta++;
	    						}
	    					}
	    					break;
    					}
    				}
    				
   					// Only rows that started empty and have no parent are appended; recycled rows
   					// are already inside cellContent.
   					if (hijos<=0 && (fila.getParent()==null)) viewHolder.cellContent.addView(fila);
   					filaActual++;
    			}
            }
            
            return v;
    }


	/**
	 * Returns the bitmap stored under cual, decoding resid from res on a miss. Past five entries
	 * one key is evicted, chosen as whichever the map's iterator yields first, which follows hash
	 * order rather than age; the decoded bitmap is returned either way.
	 */
	private Bitmap getFramLocalCache(String cual, int resid) {
        Bitmap enCache = cache.get(cual);
        if (enCache == null) {
        	enCache = BitmapFactory.decodeResource(res, resid);
        	cache.put(cual, enCache);
        	if (cache.size() > 5)
        	{
	            Iterator<String> it = cache.keySet().iterator();
	            String key = it.next();  
	            cache.remove(key);
        	}

        }
		return enCache;
	}

	/**
	 * Looks up every row view once and stores the holder in the row's tag, so a later recycled
	 * convertView can retrieve it.
	 */
	private ViewHolder cargarViewHolder(View v) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.ribete = (Button) v.findViewById(R.id.ribete);
		viewHolder.cellContent = (LinearLayout) v.findViewById(R.id.celdaContenido);
		viewHolder.prevColor = v.findViewById(R.id.panelAsis);
		viewHolder.txt_map_legend = (TextView) v.findViewById(R.id.txt_map_legend);
		viewHolder.img_map_monsters = v.findViewById(R.id.img_map_monsters);
		viewHolder.imgUser = (ImageView) v.findViewById(R.id.imgUser);
		viewHolder.imgvBackUser = v.findViewById(R.id.imgvBackUser);
		viewHolder.txtCurrentLevel = (TextView) v.findViewById(R.id.txtnivel);
		viewHolder.imgTick = v.findViewById(R.id.imgTick);
		v.setTag(viewHolder);
		return viewHolder;
	}

}
