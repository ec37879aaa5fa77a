/*
 * Shows the user's fan rankings: a header with the avatar, the number of artists they are a top
 * fan of, and their world, country and friends ranks, plus a filterable list of the artists they
 * follow. Both server replies, "artists" (code 136) and "generalRank" (code 128), are cached in
 * shared preferences, and cargarMisArtistas reuses them for 10 minutes after the last artist
 * fetch. The list is filtered locally first, and a server search (code 145) is sent only when the
 * filter leaves no rows. The flags iniciaBusqueda, resultadoBusqueda and vuelvoDeDetalle connect
 * the search steps and the return from the detail screen.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.na8.fandanz.adapter.RankTopListAdapter;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Song;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = RankActivity.class.getSimpleName();
	/**
	 * collectionArt holds the artists shown in the list, rebuilt on each artists reply.
	 */
	private ArrayList<JSONObject> collection = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> collectionTop = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> collectionArt = new ArrayList<JSONObject>();
	
	/**
	 * Set when an artist row opens the detail screen, so that the next onStart skips reloading the
	 * list.
	 */
	private boolean vuelvoDeDetalle = false;
	/**
	 * iniciaBusqueda is set when a local filter starts and is read by the adapter observer.
	 * resultadoBusqueda is true while the list shows server search results rather than the cached
	 * artists.
	 */
	private boolean iniciaBusqueda = false;
	private boolean resultadoBusqueda = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_rank);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		View btnClose = findViewById (R.id.btnToolClose);
		btnClose.setOnClickListener(this);
		
		View btnSearch = findViewById (R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		

		// Teclado oculto al abrir la pantalla
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		User user = getUsuario();
		
		// Cargo imágen
		String ruta = user.getAvatar();
		ImageView imgv = (ImageView) findViewById(R.id.rankUserImg);
		
		showLog (TAG, "Ruta del avatar: " + ruta, true);
		
		Picasso.with(context).load (ruta).resize(60, 58).transform (new CircleTransform()).into(imgv);
		
		
		TextView nom = (TextView) findViewById(R.id.rankUserName);
		nom.setText(user.getName().toUpperCase(Locale.getDefault()));
		nom.setTypeface(FONT_BOLD);
		
		
		// The labels are first filled without values. updateRankGral later adds the count and the
		// rank numbers.
		TextView info1 = (TextView) findViewById(R.id.rankInfo1);
		info1.setText(getString(R.string.lbl_asfansde) + " ");
		TextView info2 = (TextView) findViewById(R.id.rankInfo2);
		info2.setText(getString(R.string.lbl_mundial) + ": ");
		TextView info3 = (TextView) findViewById(R.id.rankInfo3);
		info3.setText(getString(R.string.lbl_pais) + ": ");
		TextView info4 = (TextView) findViewById(R.id.rankInfo4);
		info4.setText(getString(R.string.lbl_amigos) + ": ");
		
		info1.setTypeface(FONT_REGULAR);
		info2.setTypeface(FONT_REGULAR);
		info3.setTypeface(FONT_REGULAR);
		info4.setTypeface(FONT_REGULAR);
		
		
		TextView.OnEditorActionListener myListener = new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;
				  // The keyboard's send action runs the same search as the search button.
				  if (actionId == EditorInfo.IME_ACTION_SEND) {
					  buscarArtistas();
				    handled = true;
				  }
				  return handled;
			}
		};
		
		EditText txtReg = (EditText) findViewById(R.id.btnSearchtext);
		txtReg.setOnEditorActionListener(myListener);
	}

	@Override
	protected void onStart() {
		super.onStart();


		actualizarMonedas();
		
		// run() is called directly, so the list loads synchronously on the calling thread.
		if (!vuelvoDeDetalle) {
			Runnable rr=new Runnable() {
				public void run() {
					cargarMisArtistas();
				}
			};
			
			rr.run();
		} else {
			vuelvoDeDetalle = false;
		}
	}

	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btnToolClose:
				finishAnimated();
				break;
			case R.id.btnRefresh: 
				// Rebuilds the list from the cached artists reply without calling the server.
				String result = mSharedPreferences.getString("artists", "");
				updateRankArtists (result);
				break;
			case R.id.btnSearch: 
				buscarArtistas();
				
				break;
			
			
		}
	}

	boolean firstimePage1=true;
	boolean firstimePage2=true;

	/**
	 * Stays null until an artists reply has at least one named artist.
	 */
	RankTopListAdapter artistsAdapter = null;
	
	private void buscarArtistas() {
		EditText txtbuscar = (EditText) findViewById(R.id.btnSearchtext);
        String searchText = txtbuscar.getText() + "";

        // The list is filtered locally when it holds the cached artists, or when it holds server
        // results and the text has at least 2 characters. With server results and a shorter text,
        // the cached list is restored (or reloaded if nothing is cached) and the flag is cleared.
        // With no adapter and no search results, only the keyboard is hidden.
        if ( (artistsAdapter != null && !resultadoBusqueda) || (resultadoBusqueda && searchText.length() > 1) ) {
        	// Intento filtrar en el listado
    		artistsAdapter.getFilter().filter(searchText);
    		iniciaBusqueda = true;
        } else if (resultadoBusqueda) {
        	String result = mSharedPreferences.getString("artists", "");
        	
        	if (!result.equals("")) {
        		updateRankArtists (result);
        	} else {
        		cargarMisArtistas();
        	}
        	
        	resultadoBusqueda = false;
        }
 	
		// Oculto teclado virtual
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(txtbuscar.getWindowToken(), 0);
	}
	
	private void cargarRanking() {
		String auserId = mSharedPreferences.getString("user_id", "0");
		serviceTask ("mainRank/" + auserId, 128, null);
	}
	

	private void cargarMisArtistas() {
		collectionTop.clear();
		
		String auserId = mSharedPreferences.getString("user_id", "0");
		ListView listv = (ListView) findViewById(R.id.listview);

		
		// A placeholder list is shown first: the offline view without a connection, the loading
		// view otherwise.
		if (!cd.isConnectingToInternet()) {
			listadoOffline (listv);
		} else {
			listadoCargando (listv);
		}
		
		String result = mSharedPreferences.getString("artists", "");
		String resultGral = mSharedPreferences.getString("generalRank", "");
		int numMinutes = 10; // El número de minutos que no vuelve a entrar al servicio... [caso de que tenga datos en SharedPref]
		// With no stored time, the default equals the 10-minute cutoff, which is not after it, so
		// the server is called. For example, a refresh 4 minutes ago gives ultFecha = now−4 min,
		// which is after esPosterior = now−10 min, so the cache is used.
		long longDate = mSharedPreferences.getLong("refreshRank", new java.util.Date().getTime() - ((numMinutes) * 60000));

		java.util.Date ultFecha = new java.util.Date (longDate);
		//Debo restar tiempo a la fecha actual
		java.util.Date esPosterior = new java.util.Date (new java.util.Date().getTime() - ((numMinutes) * 60000));
	
		if (!result.equals("") && esPosterior.before(ultFecha)) {
			updateRankArtists (result);
			updateRankGral (resultGral);
		} else {
			// Requests both the artists list (136) and the general rank (128).
			prepareServiceTask ("rankArtists/" + auserId, 136);
			this.cargarRanking();
		}
	}
	

	/**
	 * Procesa la respuesta obtenida desde el servidor
	 * 
	 * @param respuesta
	 */
	public void finishedOk (int screen, String respuesta) {
		if (screen == 128) {
			SharedPreferences.Editor ed = mSharedPreferences.edit();
			ed.putString("generalRank", respuesta);
			ed.commit();
			
			
			updateRankGral (respuesta);
		} else if (screen == 136) {
			SharedPreferences.Editor ed = mSharedPreferences.edit();
			ed.putString("artists", respuesta);
			// Storing the fetch time starts the 10-minute cache window checked in
			// cargarMisArtistas.
			ed.putLong("refreshRank", new java.util.Date().getTime());
			ed.commit();
			
			
			resultadoBusqueda = false;
			updateRankArtists (respuesta);
		} else if (screen == 145) {
			// Server search results replace the list and mark it as a search result for
			// buscarArtistas.
			resultadoBusqueda = true;
			updateRankArtists (respuesta);
		} else if (screen == 110) {
            syncMyMusic();
		} else if (screen == 130) {
            SharedPreferences.Editor miEditor = mSharedPreferences.edit();
            miEditor.putString("device_id", respuesta);
            miEditor.commit();
    		// Stores the registered device id and clears the registration-in-progress flag.
    		estaRegistrandoDevice = false;
		}
	}
	
	/**
	 * Actualizar el rank general
	 * @param result
	 */
	private void updateRankGral (String result) {
		if (result.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(result);

				if (jsonO.has("errorNumber")) {
					alertaErrorServer (getString (R.string.rank_dialog_title), jsonO );
				} else if (jsonO.has("topfan")) {
					JSONArray rta = jsonO.getJSONArray("topfan");
					TextView info1 = (TextView) findViewById(R.id.rankInfo1);
					
					if (rta.length() > 0) {
						// For example, 3 entries in "topfan" give the "as fan of" label, then "3",
						// then the artists label.
						info1.setText(getString(R.string.lbl_asfansde) + " " + rta.length() + " " + getString(R.string.lbl_artistas) );
					} else {
						info1.setText(getString(R.string.lbl_nohayartista) );
					}


					// The "mundial", "pais" and "amigos" objects must each have an int "rank". If
					// any is missing, the JSONException is only printed and the labels keep their
					// earlier text.
					int rankMundial = jsonO.getJSONObject("mundial").getInt("rank");
					int rankPais = jsonO.getJSONObject("pais").getInt("rank");
					int rankAmigos = jsonO.getJSONObject("amigos").getInt("rank");
					
					TextView info2 = (TextView) findViewById(R.id.rankInfo2);
					info2.setText(getString(R.string.lbl_mundial) + ": " + rankMundial);
					
					TextView info3 = (TextView) findViewById(R.id.rankInfo3);
					info3.setText(getString(R.string.lbl_pais) + ": " + rankPais);
					
					TextView info4 = (TextView) findViewById(R.id.rankInfo4);
					info4.setText(getString(R.string.lbl_amigos) + ": " + rankAmigos);
					
				} else {
					alertUser (getString (R.string.titulo_error), getString (R.string.error_default) );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Actualiza el rank de los artistas que sigue
	 * @param result
	 */
	private void updateRankArtists (String result) {
		if (result.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(result);

				if (jsonO.has("errorNumber")) {
					alertaErrorServer (getString (R.string.rank_dialog_title), jsonO );
				} else if (jsonO.has("artists")) {
					collectionArt.clear();

					JSONArray rta = jsonO.getJSONArray("artists");
					int rl = rta.length();

					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject) rta.get(i);
						
						// Every entry must have an "artist" string; one without it aborts the loop
						// through the catch and leaves the list unchanged.
						String name = dic.getString("artist");
						
						// No agrego artistas sin nombre...
						if (name != null && !name.equals("")) {
							collectionArt.add(dic);
						}
					}

					cargarListadoArts();
				} else {
					alertUser (getString (R.string.titulo_error), getString (R.string.error_default) );
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	private void cargarListadoArts() {
		setUserId(mSharedPreferences.getString("user_id", "0"));
		
		// With no artists, the sync prompt appears only while sincronizeMusica is still "false".
		// Accepting it sets the flag to "true", so it is not shown again.
		if (collectionArt.size() <= 0) {
			String respuestaSincro = (mSharedPreferences.getString("sincronizeMusica", "false"));
			
			if (respuestaSincro.equals("false")) {
				showNoticeDialog (getString (R.string.alert_noartists_title), 
						getString (R.string.alert_noartists_content),
						"http://musicapp.example/assets/images/badges/duelo-ico-win3.png",
						null,
						"sincro");
			}
		} else {
			ListView listv = (ListView) findViewById(R.id.listview);
			// A new adapter is built on every reply. The rank owner is the stored user_id parsed
			// as an int.
			artistsAdapter = new RankTopListAdapter(this, android.R.layout.simple_list_item_2, collectionArt);
			artistsAdapter.setRankOwnerId (Integer.parseInt (getUserId_2()));
			artistsAdapter.registerDataSetObserver(new DataSetObserver()
		    {
		        @Override
		        public void onChanged()
		        {
		            super.onChanged();
		            
		            EditText txtbuscar = (EditText) findViewById(R.id.btnSearchtext);
			        String searchText = txtbuscar.getText() + "";
					
					// Si estoy trayendo resultados del server...
					if (iniciaBusqueda && artistsAdapter.getCount() <= 0 && searchText.length() > 0) {
						iniciaBusqueda = false;
						
						String auserId = mSharedPreferences.getString("user_id", "0");

						java.util.HashMap map = new java.util.HashMap();
						map.put("search", "" + searchText);
							
						serviceTask ("rankSearchArtist/" + auserId, 145, map);
					}
		        }
		    });

			listv.setAdapter(artistsAdapter);
			
			listv.setTextFilterEnabled(true);
			
			listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					JSONObject o = artistsAdapter.getItems().get(position);

					try {
						vuelvoDeDetalle = true;
						
						int aid = o.getInt("aid");
						String name = o.getString("artist").toUpperCase();
						String ruta = null;
						
						try {
							// artistImage may be an object whose key "0" holds the image path, or
							// a plain string. The plain string is the fallback.
							ruta = o.getJSONObject("artistImage").getString("0");
						} catch (JSONException e) {
							ruta = o.getString("artistImage");
						}
						Intent i = new Intent (RankActivity.this, RankDetailActivity.class);

						
						showLog(TAG, "aid: " + aid + ", nombre: " + name + ", ruta:" + ruta);
						
						i.putExtra("aid", aid);
						i.putExtra("name", name);
						i.putExtra("ruta", ruta);
						
						startActivity (i);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;
		Intent i = null;

		if (nd != null && nd.getTagId().equals("error")) {
			if (errorNumber == 111) {
				logoutApp();
			}
		} else if (nd != null && nd.getTagId().equals("sincro")) {
			SharedPreferences.Editor miEditor = mSharedPreferences.edit();
			miEditor.putString("sincronizeMusica", "true");
			miEditor.commit();
			
			startSyncOnServer(1000);
		}

		if (dialog != null) {
			// Any Intent built from the dialog tag is started only after the dialog is dismissed
			// and the open-popup flag is cleared.
			i = verificarSiAceptaPushDialog (nd.getTagId(), i);
			dialog.dismiss();
		}

		FandanzApplication.hayPopupAbierto = false;

		if (i != null) {
			startActivityAnimated (i);
		}
	}
	

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;
		
		if (nd != null && nd.getTagId().equals("sincro")) {
		}
		
		if (dialog != null) {
			dialog.dismiss();
		}

		FandanzApplication.hayPopupAbierto = false;
	}


	@Override
	public void refrescarListadoLocal(ArrayList<Song> canciones) {
		super.refrescarListadoLocal(canciones);
		
		// Reloads the artists only when the local refresh returned at least one song.
		if (canciones != null && canciones.size() > 0) {
            cargarMisArtistas();
		}
	}
	

}
