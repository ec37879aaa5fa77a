/*
 * Screen for finding users to follow and for sending invites. It loads suggested users on creation
 * and searches by username from the text field or button, both through serviceTask with a numeric
 * code: 129 for suggestions and 119 for a username search. finishedOk routes each response by that
 * code into updateFriendsRta, which rebuilds collection and redraws the list through
 * recargarLista. seguirUsuario remembers the user in friendToAdd, and a later code 120 response
 * drops that user from the list. Email invites go through a system chooser, and the Facebook
 * button opens InvitarFbActivity.
 */
package ar.com.na8.fandanz;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import ar.com.na8.fandanz.adapter.InvitarListAdapter;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.User;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvitarActivity extends BaseShareActivity implements OnClickListener{

	
	/**
	 * User last passed to seguirUsuario, kept until a code 120 response removes it from the list;
	 * null means nothing is pending.
	 */
	private User friendToAdd = null;
	/**
	 * Backs the list adapter. updateFriendsRta swaps in a new list on each user response, and the
	 * item click handler indexes this field by position, so recargarLista must build a fresh
	 * adapter after every swap to keep the two in step.
	 */
	private ArrayList<Entidad> collection = new ArrayList<Entidad>();
	
	public ArrayList<Entidad> getCollection() {
		return collection;
	}

	public void setCollection(ArrayList<Entidad> collection) {
		this.collection = collection;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitar);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		View btnMenu = findViewById(R.id.buttonLogoMenu);
		btnMenu.setOnClickListener(this);
		
		View btnBuscar = findViewById(R.id.buttonInviteBuscar);
		btnBuscar.setOnClickListener(this);

		View btnSugeridos = findViewById(R.id.buttonInviteSugeridos);
		btnSugeridos.setOnClickListener(this);
		
		View btnEmail = findViewById(R.id.buttonInviteEmail);
		btnEmail.setOnClickListener(this);
				
		View btnFacebook = findViewById(R.id.buttonInviteFacebook);
		btnFacebook.setOnClickListener(this);

		// The keyboard's send action runs the same search as the search button; other actions
		// return false so the system handles them.
		OnEditorActionListener myListener = new OnEditorActionListener(){

	       @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	           boolean handled=false;

	           if(actionId == EditorInfo.IME_ACTION_SEND) {
	        	   buscarUsuarios();
	        	   handled = true;
	           }
	           return handled;
	       }
		};
		EditText txtbuscar = (EditText) findViewById(R.id.inviteInputBuscar);
		txtbuscar.setOnEditorActionListener(myListener);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The Facebook invite button is only offered when logueadoEnFb reports a Facebook login.
		if (logueadoEnFb()){
			btnFacebook.setVisibility(View.VISIBLE);
		}
		else{
			btnFacebook.setVisibility(View.GONE);
		}
		
		// First load of suggestions; the answer arrives later through finishedOk with code 129.
		buscarSugeridos();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		actualizarMonedas();
	}	

	@Override
	public void onClick(View v) {
		// The base handler runs first for every click, then this switch handles the buttons of
		// this screen.
		super.onClick(v);
		Intent i = null;
		switch (v.getId()) {
		case R.id.buttonLogoMenu:
			finishAnimated();
			break;
		case R.id.buttonInviteBuscar:
			buscarUsuarios();
			break;
		case R.id.buttonInviteSugeridos:
			buscarSugeridos();
			break;
		case R.id.buttonInviteEmail:
			enviarEmail();
			break;
		case R.id.buttonInviteFacebook:
			i = new Intent(this, InvitarFbActivity.class);
			startActivityAnimated(i);
			break;
		default:
			break;
		}
	}
	
	private void enviarEmail(){
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle mail messages; the same
		// plain-text string fills both the text and the HTML extras.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text_plain));
		emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, getString(R.string.invite_text_plain));
		
		try{
			startActivity(Intent.createChooser(emailIntent, getString(R.string.invite_email_title)));
		} catch(ActivityNotFoundException e) {
			// With no app able to take the intent, a toast is shown instead of letting
			// ActivityNotFoundException escape.
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
		
		// The analytics event is sent whether or not the chooser could be opened.
		Map<String, String> gaEvent = MapBuilder.createEvent("Social", "Invite", "Email", (long) 1).build();
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(gaEvent);
	}

	private void buscarSugeridos(){
		serviceTask("friendsSuggest/", 129, null);
	}
	
	/**
	 * Checks run in order: offline mode only shows a notice, empty text falls back to suggestions,
	 * and 1 to 3 characters are rejected. For example "ana" shows the error while "anab" sends
	 * searchUsername with code 119. The keyboard is hidden in every branch.
	 */
	private void buscarUsuarios(){
		EditText txtbuscar = (EditText) findViewById(R.id.inviteInputBuscar);
		String username = ""+txtbuscar.getText();
		if (FandanzApplication.modoOffline){
			showNoticeDialog(getString(R.string.alert_attention), getString(R.string.offline_mode), "http://images.example/assets/images/circle2.png", null, "alert");
		}
		else if (username.length()<=0){
			buscarSugeridos();
		}
		else if (username.length()<4){
			//exigir palabra con mas de 3 letras
			showNoticeDialog(getString(R.string.search_result), getString(R.string.invite_error_buscar_username), "http://images.example/assets/images/circle2.png", null, "alert");
		}
		else{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("username", username);
			serviceTask("searchUsername/", 119, map);
		}

		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(txtbuscar.getWindowToken(), 0);
	}

	// user has clicked OK
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// User touched the dialog's positive button
		NotificationDialog nd = (NotificationDialog) dialog;
		Intent i = null;
		// Only an "error" dialog with the inherited errorNumber equal to 111 logs the user out.
		if (nd != null && nd.getTagId().equals("error")){
			if (errorNumber == 111){
				this.logoutApp();
			}
		}
		else if (nd != null && nd.getTagId().equals("shareTw")){
			twShare.shareTw();
		}
		else if (nd != null && nd.getTagId().equals("alert")){
				
		}
		
        if (dialog != null){
        	// When dialog is not null, nd is the same object, so getTagId is safe here; the intent
        	// returned by verificarSiAceptaPushDialog is started only after the popup flag is
        	// cleared.
        	i = verificarSiAceptaPushDialog(nd.getTagId(), i);

        	dialog.dismiss();
        }
        FandanzApplication.hayPopupAbierto = false;
        if (i!=null){
			startActivityAnimated(i);
		}
	}

	// user has clicked "cancel"
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;
		if (nd != null && nd.getTagId().equals("alert")){
			
		}

        if (dialog != null)
        	dialog.dismiss();
        FandanzApplication.hayPopupAbierto = false;
	}
	
	/**
	 * Codes 119 and 129 both carry a user list and are parsed the same way; 120 confirms a follow;
	 * any other code is ignored.
	 */
	public void finishedOk(int screen, String respuesta){
		if (screen == 119){
			updateFriendsRta(respuesta);
		}
		else if (screen == 120){
			if (friendToAdd!=null){
				collection.remove(friendToAdd);
				recargarLista();
				friendToAdd = null;
			}
		}
		else if (screen == 129){
			updateFriendsRta(respuesta);
		}
	}

	private void updateFriendsRta(String respuesta){
		// An empty response is ignored and the list is left as it was.
		if (respuesta.length() > 0){
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				// An errorNumber key takes priority over a usuarios key in the same response.
				if (jsonO.has("errorNumber")){
					alertaErrorServer(getString(R.string.search_result), jsonO);
				}
				else if (jsonO.has("usuarios")){
					
					JSONArray rta = jsonO.getJSONArray("usuarios");

					// The new list replaces the previous results instead of adding to them.
					setCollection(new ArrayList<Entidad>());
					int rl = rta.length();
					for(int i = 0; i < rl; i++){
						JSONObject dic = (JSONObject) rta.get(i);
						// getInt and getString throw on a missing key. One bad entry aborts the
						// loop, and the catch below redraws the list with the entries read so far.
						int elId = dic.getInt("id");
						int level = dic.getInt("level");
						int xp = dic.getInt("xp");
						int score = dic.getInt("score");
						int shares = dic.getInt("shares");
						int rank = dic.getInt("rank");
						String nombre = dic.getString("name");
						String avatar = dic.getString("avatar");
						
						String pais = dic.getString("pais");
						String iso = dic.getString("iso");
						
						// A user already stored locally is reused and listed only when getFollow()
						// is not 1, which hides those already followed; an unknown user is saved
						// locally with 0 as the fourth constructor argument and always listed.
						User friend = User.obtenerId(elId, this);
						if (friend != null){
							if (friend.getFollow() != 1){
								this.getCollection().add(friend);
							}
						}
						else{
							User newFriend = new User(elId, nombre, avatar, 0, level, xp, score, rank, pais, iso, shares); 
							newFriend.save(this);
							this.getCollection().add(newFriend);
						}
					}
				
					recargarLista();
				}
				else{
					// A response with neither key shows the update alert and leaves the list
					// unchanged.
					alertUser(getString(R.string.get_update), getString(R.string.get_update_try));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// After a parse failure the list is redrawn with whatever entries were added
				// before the failure.
				recargarLista();
			}
		}
	}
	/**
	 * Builds a new adapter on each call. If getUsuario returns null, nothing is rebuilt and the
	 * previous list stays on screen.
	 */
	private void recargarLista(){
		ListView listv = (ListView)findViewById(R.id.listInvitar);

		User usuario = this.getUsuario();
		if(usuario != null){
			final int iduser = usuario.getIduser();
			listv.setAdapter(new InvitarListAdapter(this, android.R.layout.simple_list_item_2, collection, iduser));
			listv.setTextFilterEnabled(true);
			listv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
					// The cast holds because updateFriendsRta only adds User instances to
					// collection.
					User user = (User)collection.get(position);
					Intent i = new Intent(InvitarActivity.this, UserInfoActivity.class);
					i.putExtra("user", user);
					startActivity(i);
				}
			  });
		}

	}
	
	@Override
	public void seguirUsuario(User friend) {
		super.seguirUsuario(friend);
		// Recorded after the base call so that a code 120 response can remove this user from the
		// list.
		friendToAdd = friend;
	}
}
