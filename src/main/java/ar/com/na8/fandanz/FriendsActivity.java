/*
 * Shows the user's friends or followers as one list, with a one-letter header row before each run
 * of names that starts with a new letter, and lets the user open a profile or go to the invite
 * screens. onStart chooses between calling updateInfo with request id 100 and rebuilding from
 * local data, based on the "refreshFriends" preference and the offline flag. finishedOk receives
 * each finished request by its id and calls cargarListado, which rebuilds collection and attaches
 * a fresh adapter. The Friends and Followers buttons swap their highlighted backgrounds and
 * request ids 100 and 144. Dialog callbacks handle the error, unfollow and addFriends tags, then
 * pass the tag to verificarSiAceptaPushDialog before starting any resulting intent.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import ar.com.na8.fandanz.adapter.FriendsListAdapter;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.User;

import java.util.ArrayList;

public class FriendsActivity extends BaseShareActivity implements View.OnClickListener {
	private static final String TAG = FriendsActivity.class.getSimpleName();

	private Button btnFbInvite;
	/**
	 * Holds both header rows and user rows in display order; the item click listener reads it by
	 * position, so it must be the same list the current adapter was given.
	 */
	private ArrayList<Entidad>collection = new ArrayList<Entidad>();
	private ArrayList<Entidad>searchedData = new ArrayList<Entidad>();
	int claveRetorno=0;
	int tipoPresupuesto=0;
	/**
	 * Once true, it keeps cargarListado from showing the empty-list dialog; nothing in this class
	 * sets it back to false.
	 */
	boolean voyADetalle=false;
	public boolean estoySincronizando=false;
	
	/**
	 * The user that a confirmed "unfollow" dialog acts on; it is only set from outside through the
	 * setter and starts as null.
	 */
	private User selectedFriend = null;
	public void setSelectedFriend(User selectedFriend) {
		this.selectedFriend = selectedFriend;
	}
	
	public void setCollection(ArrayList<Entidad> collection) {
		this.collection = collection;
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

		showLog(TAG, "onCreate");
        
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        View btnBack = findViewById(R.id.button_back);
        btnBack.setOnClickListener(this);
        
        View btnInvite = findViewById(R.id.button_invitar);
        btnInvite.setOnClickListener(this);
        
        View btnAmigos = findViewById(R.id.button_amigos);
        btnAmigos.setOnClickListener(this);
        
        View btnSeguidores = findViewById(R.id.button_seguidores);
        btnSeguidores.setOnClickListener(this);
        
        btnFbInvite = (Button)findViewById(R.id.button_invitar_fb);
        btnFbInvite.setOnClickListener(this);
        showLog(TAG, "Invitar por Facebook visible?: "+btnFbInvite.getVisibility()+
        		"\nLogueado en FB: "+logueadoEnFb());
    	// The button stays as the layout defines it when logueadoEnFb returns true.
    	if (!logueadoEnFb())
    		btnFbInvite.setVisibility(View.GONE);
    }
    //**********************************************************************************************
	@Override
	public void onClick(View v) {
		// The base class sees every click before the id switch runs.
		super.onClick(v);
		switch(v.getId()){
			case R.id.button_back:
				finishAnimated();
				break;
				
			case R.id.button_invitar_fb:
				showLog(TAG, "Click Fb invite", false);
				Intent i = new Intent(this, InvitarFbActivity.class);
				startActivityAnimated(i);
				break;
				
			case R.id.button_invitar:
				// Marks that the user is leaving for the invite screen, so later list reloads do
				// not show the no-friends dialog.
				voyADetalle=true;
				i = new Intent(this, InvitarActivity.class);
				startActivity(i);
				break;
				
			case R.id.button_amigos:
				Button btn = (Button)v;
				btn.setBackgroundResource(R.drawable.boton_on);
				View otherBtn = findViewById(R.id.button_seguidores);
				otherBtn.setBackgroundResource(R.drawable.boton_off);
				
				Runnable rr = new Runnable() {
					public void run() {
						updateInfo("amigos", 100);
					}
				};
				// run() executes the Runnable directly on the current thread; no new thread is
				// started.
				rr.run();
				break;
				
			case R.id.button_seguidores:
				btn = (Button)v;
				btn.setBackgroundResource(R.drawable.boton_on);
				otherBtn = findViewById(R.id.button_amigos);
				otherBtn.setBackgroundResource(R.drawable.boton_off);
				
				rr = new Runnable() {
					public void run() {
						// Request id 144 is what makes finishedOk reload the list in followers
						// mode.
						updateInfo("followers", 144);
					}
				};
				rr.run();
				break;
		}
	}//----------------------------------------------------------------------------------
	
	@Override
	protected void onStart() {
		super.onStart();
		actualizarMonedas();
		claveRetorno = 101;
	    // Defaults to true, so the first start calls updateInfo; finishedOk stores false for id
	    // 100, so later starts take the local branch until something else sets the flag again.
	    boolean needRefresh = mSharedPreferences.getBoolean("refreshFriends", true);
		if (needRefresh && !FandanzApplication.modoOffline) { //si hay red
			Runnable rr = new Runnable() {
				public void run() {
					updateInfo("amigos", 100, false); //sincronizar servidor
				}
			};
			rr.run();
		} else { //si no hay red
			Runnable rr = new Runnable() {
				public void run() {
					recargar(); //sólo muestro lo que ya está en mi DB local
				}
			};
			rr.run();
		}
	}//----------------------------------------------------------------------------------
	
	@Override
	public void finishedOk(int id, String respuesta) {
		// The id tells which request finished: 100 and 120 reload friends, 144 reloads followers,
		// and 130 delivers a device id in respuesta.
		if (id==100){
        	//graba bandera auxiliar "amigos actualizados en la DB"
        	SharedPreferences.Editor miEditor = mSharedPreferences.edit();
            // Stored before the list is rebuilt, so the next onStart reads local data.
            miEditor.putBoolean("refreshFriends", false);
            miEditor.commit();
            
			cargarListado(false);
        }
		else if (id==144){
			cargarListado(true);
		}
		else if (id==120)
			cargarListado(false);
		else if (id==130){
			//guarda el device_id devuelto en respuesta
			SharedPreferences.Editor miEditor = mSharedPreferences.edit();
			miEditor.putString("device_id", respuesta);
            miEditor.commit();
            // Clears the base-class flag once the device id has been stored.
            estaRegistrandoDevice=false;
		}
	}//----------------------------------------------------------------------------------
	
	private void recargar(){
		cargarListado(false);
        if (!voyADetalle && !estoySincronizando) {
        	estoySincronizando=false;
        }
	}//----------------------------------------------------------------------------------
	
	/**
	 * Builds header and user rows from the stored records. For example, names Ana, Andrés and
	 * Bruno give the rows A, Ana, Andrés, B and Bruno. A header is added whenever the first letter
	 * differs from the previous kept name, so unsorted input produces repeated letters.
	 */
	public void cargarListado(boolean followers)
    {
        // 1. Obtener registros
        ArrayList<Entidad> amigos;
        if(followers)
        	amigos = User.obtenerFollowers(getUserId_2(), this);
        else
        	amigos = User.obtenerAmigos(getUserId_2(), this);
        
        // 2. Agrupar los registros por letra inicial
        ArrayList<Entidad> conLetras = new ArrayList<Entidad>();
        // An empty start value makes the first kept name always open a header.
        String ultLetra = "";
        for(Entidad amigo : amigos)
        {
        	// Names that are null or at most two characters long are dropped, so "Al" never
        	// appears. This also keeps real users from having the one-character names that mark
        	// header rows.
        	if (((User)amigo).getName()!=null && ((User)amigo).getName().length()>2) {
	            if(!((User)amigo).getName().substring(0, 1).toUpperCase().equals(ultLetra))
	            {
	                ultLetra = ((User)amigo).getName().substring (0, 1).toUpperCase();
	                // A header is a User that has only a one-letter name set.
	                User letra = new User();
	                letra.setName(ultLetra);
	                conLetras.add(letra);
	            }
	            conLetras.add(amigo);
        	}
        }
        
        setCollection(conLetras);
        
        // Each call replaces the adapter and the click listener on the same ListView.
        ListView listv = (ListView)findViewById(R.id.listView);
        listv.setAdapter(new FriendsListAdapter(this,android.R.layout.simple_list_item_2, collection));
        listv.setTextFilterEnabled(true);
        listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
	        	User user = (User) collection.get(position);
	        	// Only header rows have a one-character name, because the grouping step drops
	        	// users with names of three characters or fewer, so header taps do nothing.
	        	boolean esLetra = (user.getName().length()==1) ? true : false;
	        	if (!esLetra){
	        		Intent i = new Intent(FriendsActivity.this, UserInfoActivity.class);
	        		i.putExtra("user", user);
					startActivity(i);
	        	}
	        }
        });
        //sólo le doy el disclaimer al que entró al submenu con amigos, y la lista está vacía
    	if (collection.size()<=0 && !voyADetalle && !followers) {
    		showNoticeDialog(getString(R.string.dialog_no_amigos_tit), 
    				getString(R.string.dialog_no_amigos_msg), "http://www.app-host.example/assets/images/circle1.png", null, "addFriends");
    	}
    	
    }//----------------------------------------------------------------------------------
    
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// nd is null whenever dialog is null, and each tag check guards against that.
		NotificationDialog nd = (NotificationDialog)dialog;
		Intent i = null;
		//La lógica para el intent
		if (nd!=null && nd.getTagId().equals("error")) {
			if (errorNumber==111) logoutApp();
		}
		else if (nd!=null && nd.getTagId().equals("unfollow")) {
			// The friends list is rebuilt right after the unfollow, even if followers were
			// showing.
			unfollowUsuario(selectedFriend);
			cargarListado(false);
		} 
		else if (nd!=null && nd.getTagId().equals("addFriends")) {
			voyADetalle=true;
			i = new Intent(this, InvitarActivity.class);
		}
		
		if (dialog!=null) {
			//--------------------------------------------------------------
        	i = verificarSiAceptaPushDialog(nd.getTagId(), i);
			//--------------------------------------------------------------
			dialog.dismiss();
		}
		// The global popup flag is cleared even when no dialog was passed.
		FandanzApplication.hayPopupAbierto=false;
		
		// *** Como ya cerré el Diaolog Fragment, lanzo el intent
		if (i != null)
			startActivityAnimated(i);
	}//----------------------------------------------------------------------------------

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog)dialog;
		if (nd != null && nd.getTagId().equals("unfollow")) {
		} 
        if (dialog!=null)
			dialog.dismiss();
        FandanzApplication.hayPopupAbierto=false;
	}//----------------------------------------------------------------------------------

	@Override
	public void seguirUsuario(User friend) {
		super.seguirUsuario(friend);
	}//----------------------------------------------------------------------------------
}
