/*
 * Shows the user's level map as a list of levels, with ticks on the levels passed, a position
 * indicator and a popup for each badge. onStart asks the server for levels (request 150) and
 * badges (request 114) only when the refreshLevel and refreshBADGE preferences are set and the app
 * is not offline, then rebuilds the list from the locally stored levels. finishedOk clears those
 * flags when the replies arrive, stores a higher level, and redraws the list; reply 137 sets
 * refreshBADGE again and asks for badges at once. Touching a badge stores it in retoSeleccionado,
 * and the dialog's positive click uses that badge's kind to choose which screen to open.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ar.com.na8.fandanz.adapter.MapListAdapter;
import ar.com.na8.fandanz.games.EventsCallback;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Level;
import ar.com.na8.fandanz.model.Reto;
import ar.com.na8.fandanz.model.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class MapActivity extends BaseShareActivity implements View.OnClickListener {

	private static final String TAG = MapActivity.class.getSimpleName();	
	private EventsCallback eventsCallback;
	
	/**
	 * Levels shown in the list, replaced on every cargarListado; never null, because both the
	 * constructor and cargarListado assign a list.
	 */
	private ArrayList<Level> collection;
	
	/**
	 * Null until userTouchBadge runs; onDialogPositiveClick reads it for dialogs tagged "badge".
	 */
	private Reto retoSeleccionado=null;

	public ArrayList<Level> getCollection() {
		return collection;
	}

	public void setCollection(ArrayList<Level> collection) {
		this.collection = collection;
	}

	public MapActivity() {
		collection = new ArrayList<Level>();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.lay_map);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Flechita Atras
		View btn1 = findViewById(R.id.button_header_volver);
		btn1.setOnClickListener(this);
		
		// Falls back to "0" when no user id has been stored.
		setUserId(mSharedPreferences.getString("user_id", "0"));
		
		if(logueadoEnFb()) {
		}
		
		eventsCallback = new EventsCallback(this);
		
		
	}
	
	
	
	// Pide al servidor los retos del usuario
	private void cargarNuevosRetos(int levelActual) {
		// The path adds 10 to the level, so with the callers' fixed 100 the request is
		// "userBadges/110"; its reply comes back to finishedOk as 114.
		serviceTask("userBadges/" +(levelActual+10), 114, null);
	}
	
	
	
	
	/**
	 * Shows tick k (for k from 1 to 10) when n is greater than k, marking the levels before the
	 * current one: n=4 shows ticks 1 to 3, and n of 1 or less shows none. Ticks are never hidden
	 * here, so a tick shown earlier stays visible.
	 */
	private void marcarTicks(int n) {
		if (n>1) {
			View viewIndicador = findViewById(R.id.tick_mapa1);
			viewIndicador.setVisibility(View.VISIBLE);
		}
		
		if (n>2) {
			View viewIndicador = findViewById(R.id.tick_mapa2);
			viewIndicador.setVisibility(View.VISIBLE);
		}
		
		if (n>3) {
			View viewIndicador = findViewById(R.id.tick_mapa3);
			viewIndicador.setVisibility(View.VISIBLE);
		}
		
		if (n>4) {
			View viewIndicador = findViewById(R.id.tick_mapa4);
			viewIndicador.setVisibility(View.VISIBLE);
		}
		
		if (n>5) {
			View viewIndicador = findViewById(R.id.tick_mapa5);
			viewIndicador.setVisibility(View.VISIBLE);
		}
		
		if (n>6) {
			View viewIndicador = findViewById(R.id.tick_mapa6);
			viewIndicador.setVisibility(View.VISIBLE);
		}
		
		if (n>7) {
			View viewIndicador = findViewById(R.id.tick_mapa7);
			viewIndicador.setVisibility(View.VISIBLE);
		}
		
		if (n>8) {
			View viewIndicador = findViewById(R.id.tick_mapa8);
			viewIndicador.setVisibility(View.VISIBLE);
		}
		
		if (n>9) {
			View viewIndicador = findViewById(R.id.tick_mapa9);
			viewIndicador.setVisibility(View.VISIBLE);
		}
		
		if (n>10) {
			View viewIndicador = findViewById(R.id.tick_mapa10);
			viewIndicador.setVisibility(View.VISIBLE);
		}
		
	}
	
	
	@Override
	protected void onStart() {
		
		super.onStart();
		

		
		// Verifica si hay que actualizar los niveles
		boolean refreshLevel = mSharedPreferences.getBoolean("refreshLevel", true);
		// The default is true, so a fresh install fetches levels on its first start.
		if (refreshLevel && (!FandanzApplication.modoOffline)) {
			// Baja del servidor los niveles del usuario
			prepareServiceTask("userLevels/", 150, true);
		}

		
		// Verifica si hay que actualizar los retos
		boolean refreshBADGE = mSharedPreferences.getBoolean("refreshBADGE",true);
		if (refreshBADGE && (!FandanzApplication.modoOffline)) {
			
			int levelActual = 100;
			
			cargarNuevosRetos(levelActual);
	
		}
		
		// run() is called directly, so the list is built at once on the current thread from local
		// data, before any server reply; reply 114 redraws it later.
		Runnable rr = new Runnable() {
			@Override
			public void run() {
				cargarListado();
			}
		};
		rr.run();
	}


	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
			case R.id.button_header_volver:
				onBackPressed();
				break;
	
			default:
	
		}
	
	}
	
	
	@Override
	public void finishedOk(int screenId, String response) {
		
		switch (screenId) {
		
			// Nivel del usuario
			case 150:
				
				// With the flag cleared, later onStart calls stop fetching levels until something
				// sets it back to true.
				SharedPreferences.Editor miEditor = mSharedPreferences.edit();
				miEditor.putBoolean("refreshLevel", false); 
				miEditor.commit();
				
				
				break;
			
				
			// Marks the badges as stale and requests them right away instead of waiting for the
			// next onStart.
			case 137:				
				
				miEditor = mSharedPreferences.edit();
				miEditor.putBoolean("refreshBADGE", true); 
				miEditor.commit();
				
							
				int levelActual = 100;
				
				cargarNuevosRetos(levelActual);
				
				break;
			
			// Retos del usuario
			case 114:
				
				
				// The flag is cleared before parsing, so an error reply or a bad body does not
				// cause a new request on the next onStart.
				miEditor = mSharedPreferences.edit();
				
				miEditor.putBoolean("refreshBADGE", false); 
				miEditor.commit();
				
				
				
				// An empty body skips both parsing and the list reload.
				if (response.length()>0) {
					
					try {
	
						JSONObject jsonO = new JSONObject(response);

						
						if (jsonO.has("errorNumber")) {
							alertaErrorServer(getString(R.string.errorServer), jsonO);								
						}
						else {
							
							int currrentLevel=0;
							if (jsonO.has("level")) {
								
								currrentLevel = jsonO.getInt("level");
								
					
								int nivelPrevio=  mSharedPreferences.getInt("levelPrevio", 1);
								
								// The stored level only goes up: stored 3 and server 5 saves 5 and
								// updates the user record; server 2 changes nothing.
								if (currrentLevel>nivelPrevio) {
																	
									// Guarda el nuevo nivel y actualiza al usuario
									miEditor.putInt("levelPrevio", currrentLevel);
									miEditor.commit();
	
									User user = miUsuario();
									user.setLevel(currrentLevel);
									user.updateOnDb(this);
								}
								
							}
							else {
								// Error en la info del server
								alertUser(getString(R.string.activity_error_server_response_title), getString(R.string.activity_error_server_response_message));
							}
							
						}
					
					}
					catch (Exception e) {	
						// A parse failure is only printed; the list is still reloaded below.
						e.printStackTrace();
					}
	
					// Vuelve a cargar el listado de niveles
					cargarListado();
				}

				break;


			// Respuesta al enviar el device
			case 130:
				miEditor = mSharedPreferences.edit();
				miEditor.putString("device_id", response);
				miEditor.commit();
				
				estaRegistrandoDevice = false;  
				break;
		}
		
		
	}
	
	
	// Controla la posicion del indicador
	private void ubicarindicadorMapaVertical(float densidad,int n) {
		
		ImageView indicador = (ImageView) findViewById(R.id.indicadorMapa);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)indicador.getLayoutParams();
		
		// Top margin is 6 dp plus 43 dp per row, converted by density: at density 2 and n=2 it is
		// 12 + 172 = 184 px. The negative right margin of 19 dp pushes the indicator past the
		// right edge.
		lp.setMargins(0, (int)(6.0f*densidad + n*43*densidad), (int) (-19.0f*densidad), 0);
		
		indicador.setLayoutParams(lp);
		
	}
	
	
	
	public void cargarListado() {


		
		ArrayList<Level> lista = Level.obtenerTodos(this);
		
		if (lista!=null) {
			setCollection(lista);
		}
		else {
			setCollection(new ArrayList<Level>());
		}
		
		
		
		// nivelCompleto counts the levels up to and including the first one that has a badge whose
		// done value is not 1, and currentLevel ends on that level. With levels A (all done), B
		// (one pending) and C, the result is 2 and B. If every badge is done, it equals the list
		// size; with an empty list it stays 0 and currentLevel stays null.
		int nivelCompleto=0;
		
		Level currentLevel=null;
		boolean exit=false;
		
		// Busca el primer nivel con algun reto sin completar
		for (Level level : getCollection()) {
			nivelCompleto++;
			
			currentLevel = level;
			
			for (Reto reto : currentLevel.getRetos()) {
			
				if (reto.getDone()!=1) {
					exit= true;
					break;
				}
			}
			
			if (exit) break;
		}
		
		
		ListView listv = (ListView) findViewById(R.id.levels_list);
		MapListAdapter nla = new MapListAdapter(this, R.layout.cell_map, getCollection());
		
		
		User user = getUsuario();
		// Without a user the screen closes before any adapter is set.
		if (user==null) {
			
			finishAnimated();
		}
		else {
			
			nla.setCurrentLevel(nivelCompleto);
			nla.setRuta( user.getAvatar() );
			listv.setAdapter(nla);
			listv.setTextFilterEnabled(true);
			
			// The selection is 0-based, so nivelCompleto - 1 scrolls to the current level.
			listv.setSelection(nivelCompleto - 1);
		
			marcarTicks(nivelCompleto);
			
			DisplayMetrics dm = getResources().getDisplayMetrics();
			
			float densidad = dm.density;
			
			ubicarindicadorMapaVertical(densidad,nivelCompleto - 1);
			
			
			int nivelPrevio=  mSharedPreferences.getInt("levelPrevio", 1);
			
			// Sharing happens only when the count passes the stored level, and the new value is
			// committed first, so each level is shared once. Because finishedOk also raises
			// levelPrevio from the server's level, a level already stored there is not shared
			// here. currentLevel is not null in this branch, since a count above 1 means the list
			// has levels.
			if (nivelCompleto>nivelPrevio) {
				
				
				SharedPreferences.Editor miEditor = mSharedPreferences.edit();
				miEditor.putInt("levelPrevio", nivelCompleto);
				miEditor.commit();
								
				
				// Compartir por red social
				if(logueadoEnFb()) {
					
					String imgShare = getString(R.string.app_sharelogo);
					String titulo = getString(R.string.level_sharing_title);
					String captionShare = getString(R.string.level_caption_share);
					
					String descripcionNivelAdquirido = String.format(getString(R.string.level_desc_share), currentLevel.getTitle());


					compartirFb(titulo, captionShare, descripcionNivelAdquirido, ""+imgShare, 
							3,	
							38,
							0 );
				}
				else {
					// Twitter is used only when there is no Facebook login.
					if(logueadoEnTw()) {
						
						String screenName = getString(R.string.level_sharing_title);							
						String descripcionNivelAdquirido = String.format(getString(R.string.level_desc_share), currentLevel.getTitle());
						
						compartirTw( screenName, descripcionNivelAdquirido, 
										getString(R.string.level_caption_share), 
										"",
										3, 
										38, 
										0);
						
					}
				}
				
			}
		}
		

	}


	// Muestra popup cuando se tockea un badge
	public void userTouchBadge(Reto reto) {

		// Done badges get a single OK dialog tagged "badgeDone"; pending ones get a two-button
		// dialog tagged "badge". Kinds not listed below leave the positive label null.
		retoSeleccionado = reto;

		String ruta = reto.getBadgeImageUrl();

		Log.e(TAG, "REto badge image url: "+ reto.getBadgeImageUrl());

		if (reto.getDone()==1) {
			showNoticeDialog(reto.getTitle(), getString(R.string.button_ok), ruta, null, "badgeDone");
		}
		else {

			String positiveButton = null;
			String negativeButton = getString(R.string.button_cancel);


			// These kind groups match those in onDialogPositiveClick, so the button label fits the
			// screen that opens.
			switch (reto.getKind()) {

				case 0:
				case 2:
				case 9:
				case 10:
					positiveButton = getString(R.string.button_dancenow);
					break;

				case 1:
				case 8:
				positiveButton = getString(R.string.button_dances_add);
					break;

				case 3:
				positiveButton = getString(R.string.button_suggestions_add);
					break;

				case 4:
				case 7:
				positiveButton = getString(R.string.button_invite_friend);
					break;

				case 5:
				case 6:
				positiveButton = getString(R.string.button_punt);
					break;

			}


			showNoticeDialogButtons(reto.getTitle(), reto.getContent(), ruta, "badge", positiveButton, negativeButton);		
		}

		



	}

	
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) 
	{

		// The cast expects every dialog routed here to be a NotificationDialog.
		NotificationDialog nd = ((NotificationDialog) dialog);


		Intent i=null;


		if(nd!=null && nd.getTagId().equals("error")) {


			if (errorNumber==111) {

				logoutApp();
			}

		}
		else if (nd!=null && nd.getTagId().equals("shareTw")) {

			
			twShare.shareTw();
		}
		else if (nd!=null && nd.getTagId().equals("badge")) {
			
			// Abre la pantalla que corresponde al tipo de reto
			switch (retoSeleccionado.getKind()) {
			
				case 0:
				case 2:
				case 9:
				case 10:

					// Kinds 0, 2, 9 and 10 store filter 0 and open DanceActivity with bailaAmigos
					// false; kinds 1 and 8 store filter 3 with bailaAmigos true. The filter is
					// committed before the activity is started.
					SharedPreferences.Editor e = mSharedPreferences.edit();
					e.putInt("ultimoFiltro", 0);
					e.commit();
					
					i = new Intent(this, DanceActivity.class);
					i.putExtra("bailaAmigos", false);
					
					break;
					
				case 1:
				case 8:
					
					e = mSharedPreferences.edit();
					e.putInt("ultimoFiltro", 3);
					e.commit();
					
					i = new Intent(this, DanceActivity.class);
					i.putExtra("bailaAmigos", true);
					break;
					
				case 3:
					
					i = new Intent(this, NewsActivity.class);
					
					break;
					
				case 4:
				case 7:
					
					i = new Intent(this, FriendsActivity.class);

					break;
					
				case 5:
				case 6:
					
					i = new Intent(this, StoreActivity.class);
					
					
					break;
					
				// Unknown kinds leave the intent null, so the dialog just closes.
				default:
					break;
					
			}
			
			
		}	
		


		if (dialog!=null) {
			// The intent goes through verificarSiAceptaPushDialog along with the dialog's tag, and
			// the result of that call is what gets started below.
			i =  verificarSiAceptaPushDialog(nd.getTagId(), i);  			

			dialog.dismiss();
		}

		// The popup flag is cleared on every positive click, whichever tag the dialog had.
		FandanzApplication.hayPopupAbierto = false;	


		if (i!=null) {
			
			startActivityAnimated(i);
		}

	}
	

}
