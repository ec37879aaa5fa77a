/*
 * Shows one user's profile screen. It reads a User from the intent extra "user", wires the back,
 * follow, challenge and block buttons, and, unless the app is offline, posts a profile request
 * through serviceTask with screen code 115. finishedOk dispatches each completed request by its
 * screen code. Code 115 parses the JSON, updates and stores the User, then fills the labels, the
 * record block and the lists for badges, top fans, dances, favorites and following. Unfollow and
 * block first go through a NotificationDialog tagged "unfollow" or "block", and
 * onDialogPositiveClick acts on the tag. The seguirSeguidor flag is set by the seguirUsuario
 * override and consumed by finishedOk on screen 120, which then reloads the whole profile.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import ar.com.na8.fandanz.adapter.InvitarListAdapter;
import ar.com.na8.fandanz.adapter.RetosListAdapter;
import ar.com.na8.fandanz.adapter.SongsListAdapter2;
import ar.com.na8.fandanz.adapter.TopFanListAdapter;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Challenge;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.Feed;
import ar.com.na8.fandanz.model.Reto;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;
import ar.com.na8.fandanz.util.ProcesarJson;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Replaced with the badges that ProcesarJson parses from each 115 response, then read by
	 * cargarListadoBadges to build rows of four.
	 */
	private ArrayList<Reto> userBadges=new ArrayList<Reto>();
	/**
	 * Set to true by seguirUsuario. On screen 120, finishedOk clears it and reloads the profile;
	 * with the flag false, screen 120 only resets the follow label.
	 */
	private boolean seguirSeguidor = false;
	/**
	 * The profile being shown, assigned in onCreate from the intent extra. onStart, onClick and
	 * the dialog handlers all dereference it, so it must be set before them.
	 */
	private User user = null;
	
	
	/**
	 * Returns the same instance the field holds, so updateFriendsRta's setters change the object
	 * that onStart and later requests read.
	 */
	public User getUser_2() {
		return user;
	}


	public void setUser(User user) {
		this.user = user;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.userinfo);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
	    View btnBack = findViewById(R.id.item_header_button_back);
		btnBack.setOnClickListener(this);
		
		Button btnFollow = (Button) findViewById(R.id.button_follow);
		btnFollow.setOnClickListener(this);
		Button btnDance = (Button) findViewById(R.id.button_desafiame);
		btnDance.setOnClickListener(this);
		Button btnBlock = (Button) findViewById(R.id.button_block);
		btnBlock.setOnClickListener(this);
		
		// The launching intent must carry a User under "user". A follow value of 1 switches the
		// follow button to the unfollow label, and 99 switches the block button to the unblock
		// label. Any other value keeps the layout's labels.
		User secundario = (User)this.getIntent().getSerializableExtra("user");
		setUser(secundario);
		if(secundario.getFollow()==1){
			btnFollow.setText(getString(R.string.message_unfollow));
		}
		else if(secundario.getFollow()==99){
			btnBlock.setText(getString(R.string.message_unblock));
		}
		// When the shown user is the logged-in user, all three action buttons are hidden.
		if(secundario.getIduser()==getUsuario().getIduser()){
			//si es mi info, sin botones
			btnFollow.setVisibility(View.GONE);
			btnDance.setVisibility(View.GONE);
			btnBlock.setVisibility(View.GONE);
		}
		// Offline, no request is made and the stats and badges blocks are hidden. onStart still
		// fills the basic labels from the User that came with the intent.
		if(!FandanzApplication.modoOffline){
			this.updateInfo();
		}
		else{
			//Modos offline
			View viewStats = findViewById(R.id.user_bloque_stats);
			viewStats.setVisibility(View.GONE);
			View viewBadges = findViewById(R.id.user_bloque_mas_badges);
			viewBadges.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		
		switch (view.getId()) {
		case R.id.item_header_button_back:
			this.finishAnimated();
			break;
			
		case R.id.button_desafiame:	
			// Guards against challenging oneself even if this click arrives. The selected User is
			// passed on under the same "user" extra key.
			if(this.user.getIduser()!=this.getUsuario().getIduser()){	
				Intent actividad = new Intent(this,DanceActivity.class);
				actividad.putExtra("user", this.getUser_2());
				startActivity(actividad);
			}
			break;
			
		case R.id.button_follow:
			
			// A follow value of 1 only opens a confirmation dialog, and the unfollow happens in
			// onDialogPositiveClick. Any other value follows at once, without confirmation, and
			// changes the labels before the request finishes.
			if(user.getFollow()==1){
				//unfollow
				showNoticeDialog(getString(R.string.message_unfollow), getString(R.string.message_unfollow_your_friend),user.getAvatar(), null, "unfollow");
			}
			else{
				//Follow
				Button btnFollow2 = (Button) view;
				
				// Goes through this class's override, so seguirSeguidor becomes true and the 120
				// response triggers a profile reload.
				seguirUsuario(this.getUser_2());
				btnFollow2.setText(getString(R.string.message_unfollow));
				
				// Following puts the block button back to its block label, for example when it
				// read unblock for a user with follow value 99.
				Button btnBlock = (Button) findViewById(R.id.button_block);
				btnBlock.setText(getString(R.string.message_block));
			}
			break;
			
		case R.id.button_block:
			
				// Always confirmed through a dialog tagged "block", whether the label currently
				// reads block or unblock.
				showNoticeDialog(getString(R.string.message_block), getString(R.string.message_block_user),user.getAvatar(), null, "block");
			
			break;
		}
	}
	
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {			
		
		// Assumes every dialog reaching this handler is a NotificationDialog; the tag string
		// chooses the action.
		NotificationDialog notif = (NotificationDialog)dialog;			
		
		Intent actividadAceptar = null;
		
		// Error dialogs log the user out only when the inherited errorNumber is 111.
		if(notif != null && notif.getTagId().equals("error")) {			
			if(errorNumber == 111) {						
				this.logoutApp();						
			}			
        } else if(notif != null && notif.getTagId().equals("unfollow")) {	
        	//accion de unfollow
        	    unfollowUsuario(this.getUser_2());
        	    // The label turns back to follow as soon as the request is sent; screens 120 and
        	    // 121 set the same label again when a response arrives.
        	    Button btnFollow2 = (Button) findViewById(R.id.button_follow);
				btnFollow2.setText(getString(R.string.message_follow));
   
        } else if(notif != null && notif.getTagId().equals("block")) {
        	//accion de bloquear
        	blockUser(getUser_2());
        	Button btnBlock2 = (Button) findViewById(R.id.button_block);
        	btnBlock2.setText(getString(R.string.message_unblock));
        }
		
		if(dialog!=null) {
			
			// verificarSiAceptaPushDialog may return an intent for this tag. It is started only
			// after the dialog is dismissed and hayPopupAbierto is cleared.
			actividadAceptar = verificarSiAceptaPushDialog(notif.getTagId(), actividadAceptar);
			
			dialog.dismiss();
		}
		
		// Cleared on both the positive and negative paths, so another popup can open after either
		// choice.
		FandanzApplication.hayPopupAbierto = false;
		
		if(actividadAceptar!=null)
			startActivityAnimated(actividadAceptar);
	}
	
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		
		NotificationDialog notif = (NotificationDialog)dialog;		
		
		if(notif != null && notif.getTagId().equals("unfollow"))
       	{}
		
		if(dialog!=null) {
			dialog.dismiss();
		}
		
		FandanzApplication.hayPopupAbierto = false;
	}


	@Override
	protected void onStart() {
	    super.onStart();	    
	    // Runs after onCreate and on every return to the screen. It fills the labels from the User
	    // as currently held, so after a 115 response they show the server values. The name is
	    // uppercased with the default locale.
	    this.actualizarMonedas();
	    
	    //Poner los datos principales 
	    User usr = this.getUser_2();
	   
	    TextView lblNombreUsuario=(TextView)findViewById(R.id.text_user_nombre);
    	lblNombreUsuario.setTypeface(FONT_BOLD);
	    lblNombreUsuario.setText(usr.getName().toUpperCase(Locale.getDefault()));
	    	    
	    TextView lblPuntajeUsuario=(TextView)findViewById(R.id.text_user_puntaje);
	    lblPuntajeUsuario.setText(getString(R.string.puntaje)+ ": " + usr.getScore());
	    
	    TextView lblNivelUsuario = (TextView)findViewById(R.id.text_user_nivel);
	    lblNivelUsuario.setText(getString(R.string.nivel) + ": " + usr.getLevel());
	    
	    TextView lblRankUsuario = (TextView)findViewById(R.id.text_user_ranking);
	    lblRankUsuario.setText(getString(R.string.ranking)+ ": " + usr.getRank());
	    
	    Button btnUserXp=(Button)findViewById(R.id.user_mini_lbl);	
    	// The XP text and its background drawable both come from the User itself.
    	btnUserXp.setText(usr.userXpLabel(this));	
    	
    	btnUserXp.setBackgroundResource(usr.userXpImage(this));
	}
	
	/**
	 * Each of the seven keys is mapped to its own name. They are posted to "userInfo/" plus the
	 * user id, for example "userInfo/42", under screen code 115, and the reply arrives in
	 * finishedOk.
	 */
	private void updateInfo() {
		final HashMap<String, String> parametrosPost = new HashMap<String, String>();
		parametrosPost.put("badges", "badges");
		parametrosPost.put("win", "win");		
		parametrosPost.put("topfan", "topfan");
		parametrosPost.put("dances", "dances");
		parametrosPost.put("record", "record");
		parametrosPost.put("favorites", "favorites");
		parametrosPost.put("following", "following");
		
		serviceTask("userInfo/"+this.getUser_2().getIduser(),115,parametrosPost);			
	}
	
	@Override
	public void finishedOk(int screen, String respuesta) {		

		// Codes 115, 120, 121 and 149 are handled; any other code is ignored.
		if(screen == 115) {
			updateFriendsRta(respuesta);
		}else if(screen == 120){
			// With the flag set, the flag is reset first so that only one reload follows. The
			// reload then posts a new 115 request.
			if(this.seguirSeguidor){
				this.seguirSeguidor = false;
				updateInfo();
			}
			else{
				Button btnFollow2 = (Button) findViewById(R.id.button_follow);
				btnFollow2.setText(getString(R.string.message_follow));
			}
		} else if(screen == 121){
				Button btnFollow2 = (Button) findViewById(R.id.button_follow);
				btnFollow2.setText(getString(R.string.message_follow));
		}
		else if(screen==149){
			// After screen 149 completes, the shown user is passed to both Feed.bloquearUsuario
			// and Challenge.bloquearUsuario.
			Feed.bloquearUsuario(this.user, this);
			Challenge.bloquearUsuario(this.user, this);
		}
	}

	private void updateFriendsRta(String respuesta) {		
		// An empty response is ignored. Any exception, including a JSON parse failure, is only
		// printed, which leaves the screen partly filled.
		if(respuesta.length()>0) {										
			try {					
				JSONObject jsonRespuesta = new JSONObject(respuesta);										
				
				// A response with "errorNumber" shows a server error. One without "user" shows the
				// service-unavailable alert.
				if(jsonRespuesta.has("errorNumber")) {					
					alertaErrorServer(getString(R.string.error_buscar_usuario_info), jsonRespuesta);					
				}
				else if(jsonRespuesta.has("user")) {				
					String nombre = jsonRespuesta.getString("user");
					String pais = jsonRespuesta.getString("pais");
					String iso = jsonRespuesta.getString("iso");
					if(iso == null)
						iso = "en";
					
					// org.json's getInt and getString throw when a key is missing, so every key
					// read here is required. A missing one jumps to the catch before anything is
					// updated.
					int level = jsonRespuesta.getInt("level");
					int xp = jsonRespuesta.getInt("xp");
					int score = jsonRespuesta.getInt("score");
					int rank = jsonRespuesta.getInt("rank");
					int shares = jsonRespuesta.getInt("shares");
					
					int win = jsonRespuesta.getInt("win");
					
					String avatarImage = jsonRespuesta.getString("avatar_image");					
					
					// This local shadows the field but refers to the same object. updateOnDb
					// persists the new values after the setters run.
					User user = this.getUser_2();
					
					user.setName(nombre);					
					user.setAvatar(avatarImage);
					user.setScore(score);
					user.setLevel(level);
					user.setRank(rank);
					user.setXp(xp);
					user.setPais(pais);
					user.setPais_iso(iso);
					user.setShares(shares);
					user.updateOnDb(this);
					
					TextView lblNombreUsuario=(TextView)findViewById(R.id.text_user_nombre);
					lblNombreUsuario.setText(user.getName().toUpperCase(Locale.getDefault()));
				    	    
				    TextView lblPuntajeUsuario=(TextView)findViewById(R.id.text_user_puntaje);
				    lblPuntajeUsuario.setText(getString(R.string.puntaje)+ ": " + user.getScore());
				    				    
				    TextView lblNivelUsuario = (TextView)findViewById(R.id.text_user_nivel);
				    lblNivelUsuario.setText(getString(R.string.nivel) + ": " + user.getLevel());
				    
				    TextView lblRankUsuario = (TextView)findViewById(R.id.text_user_ranking);
				    lblRankUsuario.setText(getString(R.string.ranking)+ ": " + user.getRank());				    				    
				   
				    TextView lblWinUsuario = (TextView)findViewById(R.id.text_user_wins);
				    lblWinUsuario.setText(getString(R.string.wins) + ": " + win);
				    
				    Button btnUserXp=(Button)findViewById(R.id.user_mini_lbl);	
			    	btnUserXp.setText(user.userXpLabel(this));	
			    	
			    	btnUserXp.setBackgroundResource(user.userXpImage(this));
			    	
			    	ImageView imgAvatar=(ImageView) findViewById(R.id.imagen_avatar);			    	
					// The avatar is fetched only for a non-empty URL, resized to 100 by 106 and
					// cropped to a circle.
					if(avatarImage != null && !avatarImage.equals(""))				
						Picasso.with(context).load(avatarImage).resize(100,106).transform(new CircleTransform()).into(imgAvatar);									
																		
					// A JSONException here goes to the outer catch, so the flag, badges and every
					// list after it stay unfilled.
					mostrarRecordDeUsuario(jsonRespuesta);									
					
					ImageView imgBandera = (ImageView)findViewById(R.id.bandera_usuario);					
					loadFlagIcon(iso, imgBandera, 60, 38);

					// Badges are parsed again from the raw response string rather than from
					// jsonRespuesta.
					userBadges = new ProcesarJson().badgesCollection(respuesta, this);
			       	this.cargarListadoBadges();					       	
			       	
			       	cargarListadoTop(jsonRespuesta);							       	
			       	
			       	cargarListadoDances(jsonRespuesta);
			       	
			       	cargarListadoFavs(jsonRespuesta);
			       	
			       	cargarListadoFollowing(jsonRespuesta);
			       	
			       	// Scrolls back to the top once all lists are filled.
			       	ScrollView mScrollView = (ScrollView)findViewById(R.id.scrv);					
	        		mScrollView.scrollTo(0, 0);			    					
				}
				else{
					alertUser(getString(R.string.servicio_no_disponible), getString(R.string.intente_lueg));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	private void cargarListadoFavs(JSONObject jsonRespuesta) {
		// A missing "favorites" key gives an empty list. An error on one element stops the loop
		// but keeps the elements already added.
		ArrayList<JSONObject> collectionTop = new ArrayList<JSONObject>();
		try{
			
		if(jsonRespuesta.has("favorites")) {
				
				JSONArray rta=jsonRespuesta.getJSONArray("favorites");
				int rl=rta.length();	  
				for(int i=0;i<rl;i++){
					
					JSONObject dic=(JSONObject) rta.get(i);	 
					collectionTop.add(dic);
				}
		}
		}catch(Exception e){e.printStackTrace();}
		
		// The logged-in id is read from shared preferences, with "0" as the default.
		setUserId(mSharedPreferences.getString("user_id", "0"));
	       		
       	ListView lstSongs = (ListView)findViewById(R.id.lista_favoritos);
   				
   		lstSongs.setFocusableInTouchMode(false);    	
   		SongsListAdapter2 adapter=new SongsListAdapter2(UserInfoActivity.this,android.R.layout.simple_list_item_2,collectionTop);
   		// Unlike the dances list, this adapter is told that every item is a favorite.
   		adapter.setAllFavs(true);
   		lstSongs.setAdapter(adapter); 	
        lstSongs.setTextFilterEnabled(true);
        // A tap takes the row's item from the adapter by position and opens the external music
        // partner with that song's artist.
        lstSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {                
   			@Override
   			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
   				//Ir a escuchar el tema
   				JSONObject selectedSong = adapter.getItems().get(position);
   				try {
					String artist = selectedSong.getString("artist");
					UserInfoActivity.this.openExternalMusicPartner("7d",artist);
				} catch (JSONException e) {
					e.printStackTrace();
				}
   			}
   		     });
	}
	
	private void cargarListadoFollowing(JSONObject jsonRespuesta) {
		// ProcesarJson builds the followed accounts from the response. A tap casts the row's
		// element to User, so every element must be a User, and opens a new UserInfoActivity for
		// it.
		ArrayList<Entidad> amigos = new ProcesarJson().following(jsonRespuesta, this);
		//cargar la lista
    	
		 ListView lstFollowing = (ListView)findViewById(R.id.list_user_following);
			
		 lstFollowing.setFocusableInTouchMode(false);
		 // The adapter also gets the logged-in user's id.
		 lstFollowing.setAdapter(new InvitarListAdapter(UserInfoActivity.this, android.R.layout.simple_list_item_2,amigos,this.getUsuario().getIduser()));
		 lstFollowing.setTextFilterEnabled(true);
		 lstFollowing.setOnItemClickListener(new AdapterView.OnItemClickListener() {                
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					User user = (User) amigos.get(position);	                	
		        	
					Intent actividad = new Intent(UserInfoActivity.this,UserInfoActivity.class);
					actividad.putExtra("user", user);
					startActivity(actividad);
				}
			 });				
	}
	
	/**
	 * Builds the same kind of song list as cargarListadoFavs, but from "dances" and without
	 * marking items as favorites.
	 */
	private void cargarListadoDances(JSONObject jsonRespuesta) {
		ArrayList<JSONObject> collectionTop = new ArrayList<JSONObject>();
		try{
			
		if(jsonRespuesta.has("dances")) {
				
				JSONArray rta=jsonRespuesta.getJSONArray("dances");
				int rl=rta.length();	  
				for(int i=0;i<rl;i++){
					
					JSONObject dic=(JSONObject) rta.get(i);	 
					collectionTop.add(dic);
				}
		}
		}catch(Exception e){e.printStackTrace();}
		
		setUserId(mSharedPreferences.getString("user_id", "0"));
	       		
       	ListView lstSongs = (ListView)findViewById(R.id.my_dances);
   				
   		lstSongs.setFocusableInTouchMode(false);    	
   		SongsListAdapter2 adapter=new SongsListAdapter2(UserInfoActivity.this,android.R.layout.simple_list_item_2,collectionTop);
   		     		
   		lstSongs.setAdapter(adapter); 
   			 	
        lstSongs.setTextFilterEnabled(true);
        lstSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {                
   			@Override
   			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
   				//Ir a escuchar el tema
   				JSONObject selectedSong = adapter.getItems().get(position);
   				try {
					String artist = selectedSong.getString("artist");
					UserInfoActivity.this.openExternalMusicPartner("7d",artist);
				} catch (JSONException e) {
					e.printStackTrace();
				}
   			}
   		     });
	}
	
	private void cargarListadoTop(JSONObject jsonRespuesta) {
		// All top fans go into one row, so the adapter always gets exactly one inner list, even
		// when it is empty.
		ArrayList<ArrayList<JSONObject>> collectionTop=new ArrayList<ArrayList<JSONObject>>();
		ArrayList<JSONObject> fila=new  ArrayList<JSONObject>();
		try{
								
			if(jsonRespuesta.has("topfan")) {
				
				JSONArray rta=jsonRespuesta.getJSONArray("topfan");
				int rl=rta.length();	  
				for(int i=0;i<rl;i++){
					
					JSONObject dic=(JSONObject) rta.get(i);	 
					fila.add(dic);
									
			  }
			}
		}catch(Exception e){e.printStackTrace();}
			
		collectionTop.add(fila);
		
		setUserId(mSharedPreferences.getString("user_id", ""));
		
		ListView lstFansTop = (ListView)findViewById(R.id.topfan);
	
       	lstFansTop.setFocusableInTouchMode(false);    	
		TopFanListAdapter adapter = new TopFanListAdapter(
				UserInfoActivity.this, android.R.layout.simple_list_item_2,
				collectionTop);
		// The id stored from preferences is parsed as an int and used as the rank owner id.
		adapter.setRankOwnerId(Integer.parseInt(getUserId_2()));

		lstFansTop.setAdapter(adapter);
		lstFansTop.setTextFilterEnabled(true);
		
	}
	
	private void mostrarRecordDeUsuario(JSONObject jsonRespuesta) throws JSONException {
		   	   
		// Stays null when there is no "record" key or the array is empty, and that selects the
		// placeholder branch below.
		String badgeAmostrar=null,titleAmostrar=null,artistAmostrar=null,scoreAmostrar=null; 
		
		if(jsonRespuesta.has("record")) {
			
	       	JSONArray rta = jsonRespuesta.getJSONArray("record");
	       			       	
	       	int rl=rta.length();
	       			       	
	        // Each pass overwrites the four values, so the last entry wins; with three records,
	        // index 2 is shown.
	        for(int i=0;i<rl;i++){
	            JSONObject dic=(JSONObject) rta.get(i);	            	            
	            
	            titleAmostrar = dic.getString("title");
	            artistAmostrar = dic.getString("artist");
	            scoreAmostrar = dic.getString("score");
	            badgeAmostrar = dic.getString("artistImage");
	            			            
	        }
		}   
		    		
		
		if(titleAmostrar!=null){
			//nombre del tema
	        TextView txtBad = (TextView)findViewById(R.id.wings_mini);                
	        txtBad.setText(titleAmostrar.toUpperCase()); 
	        //artista
	        txtBad = (TextView)findViewById(R.id.lbl_title);                
	        txtBad.setText(artistAmostrar.toUpperCase());
	        //Puntaje obtenido              
	        txtBad = (TextView)findViewById(R.id.lbl_user_score);                
	        txtBad.setText(scoreAmostrar+" "+getString(R.string.puntaje));
	        //Aca va la imagen
	        ImageView imagenBadge = (ImageView)findViewById(R.id.imagen_song_artist);                
	        String ruta = badgeAmostrar;
	        	        
	        if(ruta!=null && !ruta.equals("") && ruta.startsWith("http://")){
	        	Picasso.with(context).load(ruta).resize(100,100).transform(new CircleTransform()).into(imagenBadge);	        	
	        	
	        }
	        else {
	        	Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_pic);
	        	imagenBadge.setImageBitmap(bmp);
	        }
	        
	        //el set tag (artista)
	        imagenBadge.setTag(artistAmostrar);
	        imagenBadge.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					//buscar artista
					String artist=(String) view.getTag();	
					UserInfoActivity.this.openExternalMusicPartner("7d",artist);
				}
			});
		}
		
		else{
			//nombre del tema
	        TextView txtBad = (TextView)findViewById(R.id.wings_mini);                
	        // Without a record, a placeholder text is shown and the score and artist labels are
	        // cleared; the image is left as it was.
	        txtBad.setText(getString(R.string.tengo_record)); 
	        //Puntaje obtenido
	        txtBad = (TextView)findViewById(R.id.lbl_user_score);                
	        txtBad.setText("");
	        //artista
	        txtBad = (TextView)findViewById(R.id.lbl_title);                
	        txtBad.setText("");
		}
		
	}

	/**
	 * Splits userBadges into rows of k = 4. For example, 10 badges give cant = 3: rows 0 and 1
	 * fill up and are added inside the loop, and row 2 holds 2 badges and is added after it. With
	 * 8 badges, both rows are added in the loop and the last row is not added again. With 0 badges
	 * no row is built and the list is empty.
	 */
	public void cargarListadoBadges() {					
		
		int i = 0 , j = 0 , k = 4;
		int total_cantidad = userBadges.size();			      
		int cant;
		cant = total_cantidad / k;				
		int resto = total_cantidad % k;		
		if(resto > 0){
			cant ++;
		}
				
		ArrayList<ArrayList<Reto>> collectionBadges=new ArrayList<ArrayList<Reto>>();		    		 
		ArrayList<Reto> fila=null;	
		    		    	
		while(i  < cant){			
			j = 0;					
			fila = new ArrayList<Reto>();
			while(j < k){
				// Only indexes up to the last badge are read, so the final row can hold fewer than
				// four.
				if( ( total_cantidad - 1 ) >= (i * k  + j)){
					Reto badge = userBadges.get(j + 4*i);					
					fila.add(badge);
				    // A row is added inside the loop only when its fourth slot is filled.
				    if (  j == ( k-1 ) ) { 
				    	collectionBadges.add(fila);				    	
				    }    
				}
								 
				j++;
			}

			i++;
		}				
		// Adds a last row that was left short. A full last row was already added at j == 3, which
		// is why this checks size below four.
		if(fila != null && fila.size() < 4){			
			collectionBadges.add(fila);
		}
		
		ListView lstBadges = (ListView)findViewById(R.id.lista_user_badges);
		
   		lstBadges.setFocusableInTouchMode(false); 
		
        
        RetosListAdapter adapter = new RetosListAdapter(this,android.R.layout.simple_list_item_2, collectionBadges);
        lstBadges.setAdapter(adapter);
        lstBadges.setTextFilterEnabled(true);
        lstBadges.setOnItemClickListener(new AdapterView.OnItemClickListener() {                
   			@Override
   			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
   			}
   		     });
	}
	
	@Override
	public void seguirUsuario(User friend) {
		// The flag is set after the inherited follow call, so the matching screen 120 response
		// reloads the profile instead of only changing the label.
		super.seguirUsuario(friend);
		seguirSeguidor = true;
	}
	
}
