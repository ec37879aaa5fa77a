/*
 * Shows a user ranking for one artist, or for the special ids -1 and -2, with three filter tabs.
 * onCreate reads the artist id, name and image path from the launching intent, then wires the
 * tabs, the back button and the artist image. onStart and each tab press call cargarArtista, which
 * records the filter, clears collectionArt and requests the ranking with tag 133. finishedOk
 * routes that tag to updateRankArtist, which fills collectionArt and calls cargarListadoArt to
 * build the list, scroll to the current user and route row taps. The vuelvoDeDetalle flag is set
 * before a user or score screen opens, so the next onStart skips the reload and the list is kept.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.na8.fandanz.adapter.RankArtListAdapter;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Muestra para un artista dado el ranking de los usuarios,
 * con tres filtros seleccionables desde los botones superiores
 */


public class RankDetailActivity  extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Rows of the ranking being shown. It is cleared before each request, filled by
	 * updateRankArtist, and read by position in the adapter and both click handlers, so it must
	 * match what the list displays.
	 */
	private ArrayList<JSONObject> collection = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> collectionArt = new ArrayList<JSONObject>();
	/**
	 * True while a screen opened from a row is in front; the next onStart consumes it instead of
	 * reloading.
	 */
	private boolean vuelvoDeDetalle = false;
	 
	/**
	 * Artist id from the intent, 0 when absent; -1 and -2 select the rankByKind and rankByPartner
	 * requests instead of rankByArtist.
	 */
	private int aid = 0;
	/** The filter of the selected tab, reloaded by onStart. */
	private int filtroActual = 0;
	private String artistName = "";

	boolean firstimePage1 = true;
	boolean firstimePage2 = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_ranklistdetail);
		
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//bloquea modo portrait
    	
    	// Seteo listeners a los 3 botones y al menu de arriba (volver)
    	View btn1 = findViewById(R.id.btn_ranking1);btn1.setOnClickListener(this);
    	View btn2 = findViewById(R.id.btn_ranking2);btn2.setOnClickListener(this);
    	View btn3 = findViewById(R.id.btn_ranking3);btn3.setOnClickListener(this);
    	View btnBack = findViewById(R.id.topNavigationLeftButton);btnBack.setOnClickListener(this);
		    	
    	// Recibo aid y seteo nombre y foto artista
    	Intent i = getIntent();
		aid = i.getIntExtra("aid", 0);
		artistName = i.getStringExtra("name");
		String ruta = i.getStringExtra("ruta");
		ImageView imgv = (ImageView)findViewById(R.id.topArtistDanceIcon);
		if(ruta!=null && !ruta.equals("") && ruta.startsWith("http://"))
			Picasso.with(context).load(ruta).resize(70, 70).centerCrop().transform(new CircleTransform()).into(imgv);
		else{
	    	Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avatar_default);
	    	imgv.setImageBitmap(bmp);
		}
		// Tapping the artist picture opens DanceActivity for this artist name.
		imgv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RankDetailActivity.this, DanceActivity.class);
				i.putExtra("artist", artistName);
				startActivity(i);
			}
		});
		TextView tv1 = (TextView)findViewById(R.id.topArtistName);
		tv1.setText(artistName);
		
		setUserId(mSharedPreferences.getString("user_id", "0"));
		
	}

	// Cada vez que muestro la vista cargo el listado (salvo que vuelva de la vista detalle en cuyo caso restauro)
	@Override
	protected void onStart() {
		super.onStart(); 
		actualizarMonedas();
		// Every other start reloads the selected tab's filter (0 on the first start).
		if(!vuelvoDeDetalle){
			cargarArtista(aid,filtroActual);
		}else{
			// Consumes the flag, so only the first start after returning from a row's screen skips
			// the reload.
			vuelvoDeDetalle = false;
		}
	}
		
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.topNavigationLeftButton:
				finishAnimated();
				break;
			// Each tab highlights itself, clears the other two and reloads with its own filter:
			// btn_ranking1 is 0, btn_ranking2 is 1 and btn_ranking3 is 2.
			case R.id.btn_ranking1:
				Button btn1 = (Button) v; btn1.setBackgroundResource(R.drawable.tab_selected);
				View btn2 = findViewById(R.id.btn_ranking2);btn2.setBackgroundResource(R.drawable.boton_transparente);
				View btn3 = findViewById(R.id.btn_ranking3);btn3.setBackgroundResource(R.drawable.boton_transparente);
				cargarArtista(aid,0);
				break;								
			case R.id.btn_ranking2:
				Button btn12 = (Button) v; btn12.setBackgroundResource(R.drawable.tab_selected);
				View btn22 = findViewById(R.id.btn_ranking1);btn22.setBackgroundResource(R.drawable.boton_transparente);
				View btn32 = findViewById(R.id.btn_ranking3);btn32.setBackgroundResource(R.drawable.boton_transparente);
				cargarArtista(aid,1);
				break;	
			case R.id.btn_ranking3:
				Button btn13 = (Button) v; btn13.setBackgroundResource(R.drawable.tab_selected);
				View btn23 = findViewById(R.id.btn_ranking2);btn23.setBackgroundResource(R.drawable.boton_transparente);
				View btn33 = findViewById(R.id.btn_ranking1);btn33.setBackgroundResource(R.drawable.boton_transparente);
				cargarArtista(aid,2);
				break;	
			default:
				break;
			}
	}
	
		
	private void cargarArtista(int aid, int filtro){
		
		// Stored so that onStart reloads the same tab; clearing collectionArt here keeps
		// updateRankArtist from appending to the previous result.
		filtroActual = filtro;
		collectionArt.clear();
		ListView listv = (ListView) findViewById(R.id.ranklistview);
		listadoCargando(listv);
		String auserId = mSharedPreferences.getString("user_id", "0");
		// For example, with aid 25, user "7" and filter 1 the path is rankByArtist/7/25/10/1/1.
		// The tag 133 is what finishedOk matches to send the response to updateRankArtist.
		if(aid==-1){
			prepareServiceTask("rankByKind/"+auserId+"/"+filtro, 133);
		}else 
		if(aid==-2){
			prepareServiceTask("rankByPartner/"+auserId+"/"+filtro, 133);
		}else{
			prepareServiceTask("rankByArtist/"+auserId+"/"+aid+"/10/1/"+filtro, 133);
		}
		
    }
	
    @Override
    public void finishedOk(int screen, String result){
    	switch (screen) {
	     	// Responses tagged 133 come from cargarArtista; any other tag is ignored here.
	     	case 133: updateRankArtist(result);
				break;
				
			default:
				break;

    	}
    }
    
	private void updateRankArtist(String result){
		
	    int rl = 0;

	    JSONObject jsonO;
		// An empty result does nothing, so the list keeps whatever state listadoCargando left.
		if(result.length()>0)
			try {
				jsonO = new JSONObject(result);
				// An errorNumber key wins over an artist array in the same response.
				if (jsonO.has("errorNumber")) 
				{
					alertaErrorServer(getString(R.string.user_alert), jsonO);
						
				} else
				if (jsonO.has("artist")) 
				{   
					JSONArray rta;
					rta = jsonO.getJSONArray("artist");
					rl = rta.length();
					for (int i = 0; i < rl; i++) {
						JSONObject dic;
						// A non-object element throws ClassCastException, caught below; the loop
						// then stops with the earlier rows added and the list is not rebuilt.
						dic = (JSONObject) rta.get(i);
						collectionArt.add(dic);
					}
					cargarListadoArt();
					
				} else{
					alertUser(getString(R.string.sin_resultado_title), getString(R.string.sin_resultado_text));
				}
				
			} catch (Exception e) {
				// Any parse or cast failure is only logged, with no alert to the user.
				e.printStackTrace();
			}
	}	
	
	@SuppressWarnings("deprecation")
	public void cargarListadoArt(){
		ListView listv = (ListView) findViewById(R.id.ranklistview);
		// An empty artist array also lands in the else branch, which shows a single "not
		// available" row inviting the user to dance.
		if(collectionArt!=null && collectionArt.size()>0){
			@SuppressWarnings({ "unchecked", "rawtypes" })
			RankArtListAdapter adapter = new RankArtListAdapter(this,
	        		android.R.layout.simple_list_item_2,
	        		 collectionArt
					     );
			// getUserId_2 must hold a decimal integer string, or Integer.parseInt throws here.
			adapter.setRankOwnerId(Integer.parseInt(getUserId_2()));
			adapter.setAid(aid);
			listv.setAdapter(adapter);
			listv.setTextFilterEnabled(true);
			// Defino el clic que enviará a detalle
			listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						JSONObject o = collectionArt.get(position);
						// Set before leaving, so onStart keeps this list when the user comes back
						// from UserInfoActivity.
						vuelvoDeDetalle = true;
					try {
						int elid = o.getInt("userid");
						String name = o.getString("username");	
						int rank = o.getInt("rank");
						int score = o.getInt("score");
						String avatar = o.getString("avatar");
						// The User is built from the row's id, name, avatar, rank and score; a
						// missing key throws JSONException and no screen opens.
						User user = checkearUsuario(elid, name, avatar, -1, rank, score, "", "", 0, 1, 1);
						Intent i = new Intent(RankDetailActivity.this, UserInfoActivity.class);
						i.putExtra("user", user);
						startActivity(i);
						
					} catch (JSONException e) {
							e.printStackTrace();
					}
				};
			});
			
			// Scroll automático a la posición del usuario actual
			try {
				// position counts rows in collectionArt order, which is the list order, so the
				// first row with the current user's id is selected. A row without userid ends the
				// search with no selection.
				int position = 0;
				for (Iterator<JSONObject> it = collectionArt.iterator(); it.hasNext();) {
					JSONObject  o = it.next();
					int elid = o.getInt("userid");
					if(elid == getUsuario().getIduser()){
						listv.setSelection(position);
						break;
					}
					position++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}else{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	                android.R.layout.select_dialog_item);
	        adapter.add(getString(R.string.no_disponible_text)+" "+artistName+"?");
	        listv.setAdapter(adapter);
			
			// Defino el clic que enviará a bailar
			listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The adapter has a single row, so position 0 is the only tap that acts.
					if(position==0){
						Intent i = new Intent(RankDetailActivity.this, DanceActivity.class);
						i.putExtra("artist", artistName);
						// For aid -2 the dance screen gets bailaAmigos, and ultimoFiltro is stored
						// before it starts.
						if(aid==-2){ // Bailar c/amigos seleccionado
							// Flag para que abra c/amigos
							SharedPreferences.Editor e = mSharedPreferences.edit();
							i.putExtra("bailaAmigos", true);
			                e.putInt("ultimoFiltro", 4);// 4: Con Amigos
							e.commit();
						}
						startActivity(i);
					}
						
				}
			});
			
		}
	}
		
	
	/**
	 * Opens RankScoreActivity for a row. artistImage may be an object holding the path under key
	 * "0" or a plain string. A JSONException stops reading at that field, so the later values keep
	 * their defaults ("", 0, null).
	 */
	public void cargarPuntos(JSONObject o){
		String name = "";
		// Set first, so returning from RankScoreActivity keeps the current list.
		vuelvoDeDetalle = true;
		int userId = 0; 
		String ruta = null;
		try {
			name = o.getString("artist");
			userId = o.getInt("userid");
			try {
				JSONObject  object = o.getJSONObject("artistImage");
				ruta = object.getString("0");
			} catch (JSONException e) {
				ruta = o.getString("artistImage");
			}
			
		} catch (JSONException e) {}
		
		Intent i = new Intent(this, RankScoreActivity.class);
		i.putExtra("aid", aid);
		i.putExtra("userId", userId);
		i.putExtra("name", name);
		i.putExtra("ruta", ruta);
		startActivity(i);
	}
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
        NotificationDialog nd = (NotificationDialog)dialog;
        // verificarSiAceptaPushDialog may return an Intent, which is started only after the dialog
        // is dismissed and hayPopupAbierto is cleared.
        Intent i = null;
		if(dialog!=null){
	        i = verificarSiAceptaPushDialog(nd.getTagId(), i);
			dialog.dismiss();
		}
		// Cleared whether or not a dialog was passed, so another popup can open.
		FandanzApplication.hayPopupAbierto = false;
		if(i!=null){
			startActivityAnimated(i);
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		if(dialog!=null){
			dialog.dismiss();
		}
		// Same flag reset as the positive path, without opening anything.
		FandanzApplication.hayPopupAbierto = false;
	}

}
