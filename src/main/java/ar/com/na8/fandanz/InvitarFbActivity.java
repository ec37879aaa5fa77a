/*
 * Facebook invite screen. On each start it asks the Graph API for /me/invitable_friends with the
 * current session, keeps the raw JSON entries in collection and builds an InvitarFbListAdapter
 * over them. Searching filters that adapter by the typed text instead of calling the server, and
 * the flags iniciaBusqueda and resultadoBusqueda, checked in a DataSetObserver, note when a filter
 * run comes back empty. askFbRequest opens the Facebook requests dialog for one friend. After a
 * request is sent, it reports the request id and recipients to the server with code 141 and logs
 * an analytics event. Without a Facebook login the activity finishes right after creation.
 */
package ar.com.na8.fandanz;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import ar.com.na8.fandanz.adapter.InvitarFbListAdapter;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.User;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitarFbActivity extends BaseShareActivity implements OnClickListener {

	private static final String TAG = InvitarFbActivity.class.getSimpleName();
	private User friendToAdd = null;
	private ArrayList<JSONObject> collection = new ArrayList<JSONObject>();
	/**
	 * Stays null until the first recargarLista, and buscarUsuarios skips filtering while it is
	 * null.
	 */
	private InvitarFbListAdapter invAdapter = null;
	/**
	 * Set when a filter run starts; the observer clears it once it has seen an empty result for
	 * that search.
	 */
	private boolean iniciaBusqueda = false;
	/**
	 * Cleared before each search. The observer sets it to true so that one empty result is counted
	 * only once per search.
	 */
	private boolean resultadoBusqueda = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitar_fb);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		View btnMenu = findViewById(R.id.buttonLogoMenu);
		btnMenu.setOnClickListener(this);
		
		View btnBuscar = findViewById(R.id.buttonInviteBuscar);
		btnBuscar.setOnClickListener(this);

		View btnCuenta = findViewById(R.id.buttonInviteCuenta);
		btnCuenta.setOnClickListener(this);
		
		View btnFacebook = findViewById(R.id.buttonInviteFacebook);
		btnFacebook.setOnClickListener(this);
		
		OnEditorActionListener myListener = new OnEditorActionListener(){

	       @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	           boolean handled=false;

	           if(actionId == EditorInfo.IME_ACTION_SEND) {
	        	   resultadoBusqueda = false;
	        	   buscarUsuarios();
	        	   handled = true;
	           }
	           return handled;
	       }
		};
		EditText txtbuscar = (EditText) findViewById(R.id.inviteInputBuscar);
		txtbuscar.setOnEditorActionListener(myListener);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Without a Facebook login the screen closes right away.
		if (!logueadoEnFb()){
			finishAnimated();
		}
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        this.actualizarMonedas();
        // Runs on every start. The callback replaces the collection with the friends it gets.
        this.getInvitableFriends();
    }
    
    /**
     * The request runs asynchronously; the callback fills collection and redraws the list when the
     * Graph API answers, using the inherited mCurrentSession.
     */
    protected void getInvitableFriends()
    {
       Request.Callback callback = new Request.Callback(){
		
			@Override
			public void onCompleted(Response response) {
	    	   // Parse the response
	               try
	               {
	   	        	// If the response has no graph object or "data" is not a JSONArray, the
	   	        	// generic catch logs it before clear runs, so the previous entries are kept.
	   	        	JSONArray rta = (JSONArray) response.getGraphObject().getProperty("data");
	   	        	collection.clear();
	   				
	   				int rl = rta.length();
	   				for(int i = 0; i < rl; i++){
						JSONObject dic = (JSONObject) rta.get(i);
						
						collection.add(dic);
					}
	   				
	               } catch (JSONException e)
	               {
	                  e.printStackTrace();
	               } catch (Exception e) {
					e.printStackTrace();
	               }
	               
	               // Runs after success and after failure alike, so the list always shows the
	               // current contents of collection.
	               recargarLista();
		}};
	
	   
	 	// Perform the request
    	new Request(mCurrentSession, "/me/invitable_friends", null, HttpMethod.GET, callback).executeAsync();
    	
    }
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.buttonLogoMenu:
			finishAnimated();
			break;
		case R.id.buttonInviteBuscar:
			this.resultadoBusqueda = false;
			buscarUsuarios();
			break;
		case R.id.buttonInviteFacebook:
			// This button only writes a log line.
			showLog(TAG, "Sumar invitación?¿?");
			break;
		case R.id.buttonInviteCuenta:
			finishAnimated();
			break;
		default:
			break;
		}
	}

	private void buscarUsuarios(){
		EditText txtbuscar = (EditText) findViewById(R.id.inviteInputBuscar);
		String username = ""+txtbuscar.getText();
		
		// Filtering happens in the adapter's filter, and the DataSetObserver registered in
		// recargarLista checks the result when the adapter reports a change.
		if (invAdapter != null){
			invAdapter.getFilter().filter(username);
			iniciaBusqueda = true;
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
	
	public void finishedOk(int screen, String respuesta){
		// Code 119 needs no handling here; code 120 drops the pending friend and redraws the list.
		if (screen == 119){
		}
		else if (screen == 120){
			if (friendToAdd!=null){
				collection.remove(friendToAdd);
				recargarLista();
				friendToAdd = null;
			}
		}
	}

	private void recargarLista(){
		if (this.getUsuario() != null){
			ListView listv = (ListView)findViewById(R.id.listInvitar);
	
			// A new adapter and observer are created on every redraw, so the observer attached to
			// an older adapter goes with it.
			invAdapter = new InvitarFbListAdapter(this, android.R.layout.simple_list_item_2, collection, this.getUsuario().getIduser());
			
			listv.setAdapter(invAdapter);
			listv.setTextFilterEnabled(true);
			invAdapter.registerDataSetObserver(new DataSetObserver(){
	            public void onChanged() {
	            	super.onChanged();
	          		// The null check makes the observer do nothing when this id is not in the
	          		// current layout.
	          		EditText txtbuscar = (EditText) findViewById(R.id.inviteFbInputBuscar);
	          		if (txtbuscar != null && invAdapter!=null){
		          		String username = ""+txtbuscar.getText();
		            	// Example: a search for "zz" was started, no empty result has been noted
		            	// yet and the filter returns 0 rows, so the flags flip once. Later changes
		            	// leave them alone until a new search clears resultadoBusqueda.
		            	if (iniciaBusqueda == true && resultadoBusqueda==false && invAdapter.getCount()<=0 && username.length()>0){
		            		iniciaBusqueda = false;
		            		resultadoBusqueda = true;
		            	}
	          		}
	            }
			});
		}
	}
	
	@Override
	public void seguirUsuario(User friend) {
		super.seguirUsuario(friend);
		friendToAdd = friend;
	}
	
	@Override
	protected void agregarPublicidad(int tipoPubli){
		
	}
	
	public void askFbRequest(JSONObject user){
		// The stored user_id, or "0" if none is stored, is pasted into the data JSON by string
		// concatenation together with a fixed social_karma of 5.
		String auserId = this.mSharedPreferences.getString("user_id", "0");

		Bundle params = new Bundle();
	    params.putString("title", getString(R.string.invite_fb_title));
	    params.putString("message", getString(R.string.invite_fb_message));
	    // If the entry has no "id", the "to" parameter is left out and the dialog still opens.
	    try {
			params.putString("to", user.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.putString("data", "{\"fandanz_userid\":\""+auserId+"\",\"social_karma\":\"5\"}");
	 
	    // Without an active Facebook session nothing is shown.
	    if(Session.getActiveSession() != null) {
	    	WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params))
	            .setOnCompleteListener(new OnCompleteListener() {
	 
	                @Override
	                public void onComplete(Bundle values, FacebookException error) {
	                	Map<String, String> event = null;
	                    // Errors, cancellation among them, end the callback without any message or
	                    // report.
	                    if (error != null) {
	                        if (error instanceof FacebookOperationCanceledException) {
	                        }
	                    } else {
	                        final String requestId = values.getString("request");
	                        if (requestId != null) {
	                            Toast.makeText(getApplicationContext(), getString(R.string.invite_fb_to_sended), Toast.LENGTH_SHORT).show();
	                            // The code takes values to hold "request" plus one "to[i]" key per
	                            // recipient. With a size of 3, to[0] and to[1] are read and joined
	                            // with a comma only after i=0, giving "first,second".
	                            if (values.size()>1){
		                        	String to = "";
		                        	for (int i=0; i<values.size()-1; i++){
		                        		to = to + values.getString("to["+i+"]");
		                        		if (i<values.size()-2){
		                        			to = to + ",";
		                        		}
		                        	}
		                        	HashMap<String, String> map = new HashMap<String, String>();
		                        	map.put("request", requestId);
		                        	map.put("to", to);
		                        	prepareServiceTask("invitationSent/", 141, map);
	                            }
	                            // The analytics event is sent whenever a request id came back,
	                            // even when no recipients were reported to the server.
	                            event = MapBuilder.createEvent("Social", "Invite", "Success "+requestId, (long) 1).build();

		                        EasyTracker easyTracker = EasyTracker.getInstance(InvitarFbActivity.this);
		                        easyTracker.send(event);
	                        }
	                    }   
	                }
	 
	            })
	            .build();
	    	requestsDialog.show();
	    }
	}
}
