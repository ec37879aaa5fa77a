/*
 * Lists one user's per-song scores for one artist. onCreate reads the artist id, user id and image
 * path from the intent and requests rankByArtistScore once with tag 133. Unlike the ranking
 * screen, onStart only calls actualizarMonedas and never reloads. finishedOk routes the response
 * to updateRankArtist, which fills collectionArt and builds the list; tapping a song there opens
 * DanceActivity.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ar.com.na8.fandanz.adapter.RankScoreListAdapter;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Muestra los puntajes por canción de un usuario para un artista dado
 */


public class RankScoreActivity  extends BaseActivity implements View.OnClickListener {
	
	private ArrayList<JSONObject> collection = new ArrayList<JSONObject>();
	/**
	 * Score rows in server order, cleared before the request and read by position in the click
	 * handler.
	 */
	private ArrayList<JSONObject> collectionArt = new ArrayList<JSONObject>();
	 
	private int aid = 0;
	/**
	 * Artist image path handed to the adapter; null when the intent has no "ruta".
	 */
	private String ruta = "";

	boolean firstimePage1 = true;
	boolean firstimePage2 = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_rankscorelistdetail);
		
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//bloquea modo portrait
    	
    	
    	View btnBack = findViewById(R.id.topNavigationLeftButton);btnBack.setOnClickListener(this);
		    	
    	Intent i = getIntent();
		aid = i.getIntExtra("aid", 0);
		int userId = i.getIntExtra("userId", 0);
		ruta = i.getStringExtra("ruta");
				
		// Called here rather than in onStart, so returning from DanceActivity keeps the loaded
		// list.
		cargarArtista(aid,userId);
	}

	@Override
	protected void onStart() {
		super.onStart(); 
		actualizarMonedas();
	}
		
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.topNavigationLeftButton:
				finishAnimated();
				break;
			default:
				break;
			}
	}
	
		
	private void cargarArtista(int aid, int auserId){
		
		collectionArt.clear();
		ListView listv = (ListView) findViewById(R.id.ranklistview);
		listadoCargando(listv);
		// For example, aid 25 and user 7 give rankByArtistScore/7/25, with the user id first.
		prepareServiceTask("rankByArtistScore/"+auserId+"/"+aid, 133);
		
    }
	
    @Override
    public void finishedOk(int screen, String result){
    	switch (screen) {
	     	case 133: updateRankArtist(result);
				break;
				
			default:
				break;

    	}
    }
    
	private void updateRankArtist(String result){
		
	    int rl = 0;

	    JSONObject jsonO;
		// An empty result does nothing and leaves the list as listadoCargando set it.
		if(result.length()>0)
			try {
				jsonO = new JSONObject(result);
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
						dic = (JSONObject) rta.get(i);
						collectionArt.add(dic);
					}
					cargarListadoArt();
					
				} else{
					alertUser(getString(R.string.sin_resultado_title), getString(R.string.sin_resultado_text));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Unlike the ranking screen, a parse or cast failure here also shows the user a
				// technical-problems alert.
				alertUser(getString(R.string.user_alert), getString(R.string.problemas_tecnicos));
			}
	}	
	
	public void cargarListadoArt(){
		// The user id is reread from preferences at each render, before it is parsed for
		// setRankOwnerId.
		setUserId(mSharedPreferences.getString("user_id", "0"));
		
		ListView listv = (ListView) findViewById(R.id.ranklistview);
		// There is no empty check, so an empty artist array yields an empty list rather than a
		// placeholder row.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		RankScoreListAdapter adapter = new RankScoreListAdapter(this,
        		android.R.layout.simple_list_item_2,
        		 collectionArt
				     );
		adapter.setRankOwnerId(Integer.parseInt(getUserId_2()));
		adapter.setRuta(ruta);
		
		listv.setAdapter(adapter);
		listv.setTextFilterEnabled(true);
		// Defino el clic que enviará a bailar la canción
		listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						JSONObject  o = collectionArt.get(position);
						// The song title goes in the "artist" extra, the same key the ranking
						// screen uses for an artist name. A row without "song" throws
						// JSONException and nothing opens.
						String songTitle = o.getString("song");
						Intent i = new Intent(RankScoreActivity.this, DanceActivity.class);
						i.putExtra("artist", songTitle);
						startActivity(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			};
		});
		
	}
		
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
        // verificarSiAceptaPushDialog may return an Intent, which is started only after the dialog
        // is dismissed and hayPopupAbierto is cleared.
        NotificationDialog nd = (NotificationDialog)dialog;
        Intent i = null;
		if(dialog!=null){
	        i = verificarSiAceptaPushDialog(nd.getTagId(), i);
			dialog.dismiss();
		}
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
		// Cleared whether or not a dialog was passed, matching the positive path.
		FandanzApplication.hayPopupAbierto = false;
	}

}
