/*
 * Base activity for sharing to Facebook and Twitter and for sending Facebook app invitations. A
 * Facebook UiLifecycleHelper is created only when logueadoEnFb is true, and the activity lifecycle
 * callbacks are forwarded to it only under that same condition. Sharing uses the native share
 * dialog when it is available and otherwise a web feed dialog. Successful shares are counted
 * through SumarCompartirFb, and invitations are reported to the backend through
 * prepareServiceTask. Incoming requests are read, reported and then deleted from Facebook. Session
 * state changes arrive through statusCallback and only fill mCurrentSession when it is still
 * empty.
 */
package ar.com.na8.fandanz;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import ar.com.na8.fandanz.helper.dialog.NotificationDialog;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseShareActivity extends BaseActivity {

	protected UiLifecycleHelper uiHelper;
	private static final String TAG = BaseShareActivity.class.getSimpleName();
    /**
     * Permissions requested when ensureOpenSession has to open a new active session.
     */
    private static final List<String> PERMISSIONS = new ArrayList<String>() {{
        add("email");
        add("user_friends");
        add("public_profile");
    }};
    
    /**
     * Values passed to SumarCompartirFb, along with 2, when mHandler receives a successful Twitter
     * post.
     */
    int kind;
    int subkind;
    int feed_id;
	/************************************* TWITTER **********************************************************/
	
    public BaseShareActivity() {
    	kind = 0;
    	subkind = 0;
    	feed_id = 0;
    }
	/**
	 * Receives the outcome of a Twitter post: what == 0 means success and triggers the share
	 * count, and any other value shows the failure toast.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String text = msg.what == 0 ? "Posted to Twitter" : "Post to Twitter failed";
			if (msg.what == 0)
				SumarCompartirFb(2, kind, subkind, feed_id);
			Toast.makeText(BaseShareActivity.this, text, Toast.LENGTH_SHORT).show();
		}
	};

	/************************************* FB **********************************************************/
	
	private AlertDialog.Builder builderSingle = null;
	
    /**
     * Routes every Facebook session change into onSessionStateChange.
     */
    protected Session.StatusCallback statusCallback = new Session.StatusCallback() {
    	@Override
    	public void call(Session session, SessionState state,
    			Exception exception) {
    		onSessionStateChange(session, state, exception);
    	}
    };
    

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper, and the automatic session opening, exist only for users already logged into
		// Facebook; the other lifecycle methods check for a null helper for this reason.
		if (logueadoEnFb())
			{
			this.uiHelper = new UiLifecycleHelper(this, statusCallback);
	        this.uiHelper.onCreate(savedInstanceState);
	        ensureOpenSession();
			}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are not passed to the helper.
        if ((requestCode == -1) || (resultCode == RESULT_CANCELED)) {
        } else { 
        	boolean logueado = logueadoEnFb();
            // Results with FB_REQUEST_CODE are not forwarded to the helper while logged in.
            if (logueado && requestCode==FB_REQUEST_CODE) return;
            if (logueado && this.uiHelper != null) {
                // The dialog callbacks are empty, so the helper only updates its session and
                // pending-call state.
                this.uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
                    @Override
                    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                    }
                    @Override
                    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                    }
                });
            }
        }
    }
    

    /**
     * Needs mCurrentSession to be set, as onStart, onResume or onSessionStateChange do.
     */
    protected void synFbFriends() {
		new Request(
			    mCurrentSession,
			    "/me/friends",
			    null, 
			    HttpMethod.GET, 
			    new Request.Callback() {
					public void onCompleted(Response response) {
						// The JSON array is built by hand, and JSONObject.quote escapes each
						// value: two friends give [{"id": "1", "name": "A"},{"id": "2", "name":
						// "B"}].
						String jsonToSend = "[";
						int rl = 0;
						try {
							JSONArray rta = (JSONArray)response.getGraphObject().getProperty("data");
							rl = rta.length();
							for (int i=0; i<rl; i++)
							{
								JSONObject dic = (JSONObject)rta.get(i);
								String elId = dic.getString("id");
								String name = dic.getString("name");
								jsonToSend += "{\"id\": " + JSONObject.quote(elId) + ", \"name\": " + JSONObject.quote(name) + "}";
								if (i<rl-1)
									jsonToSend+=",";
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						jsonToSend+="]";
						// The backend is called only when the response listed at least one friend;
						// an empty list sends nothing.
						if (rl>0) {
							HashMap<String, String> map = new HashMap<String,String>();
							map.put("friends",jsonToSend);
							prepareServiceTask("syncFbFriends", 151, map, true);
						}
					}
			    }
		).executeAsync();
	}
    
    //*********************************************************************************************//
    // 		POST
    //*********************************************************************************************//

    public void compartirTw(String title, String caption, String subtitle, String artista, int kind, int subkind, int feedId) {
		// Nothing happens unless the user is logged into Twitter and holds an access token.
		if ( logueadoEnTw() ) {
			if (mTwitter!=null) {
				if (mTwitter.hasAccessToken()) {
					if (artista==null) artista = "";
					// twShare keeps the post data, and the notice dialog tagged "shareTw" shows
					// only a preview.
					twShare.prepare(title, caption, subtitle, artista, kind, subkind, feedId);
					// A null artist becomes an empty string, so the preview is the artist followed
					// by the lowercased caption, cut to 120 characters.
					String texto = truncate(artista + caption.toLowerCase(Locale.getDefault()),120);
					showNoticeDialog(getString(R.string.compartir_en_twitter), texto, "http://images.example/assets/images/circle1.png", null, "shareTw");
				}
			}
		}
    }
    
	@Override
	public String truncate(String value, int length)
	{
	   // Null or short values come back unchanged. A 130-character value becomes its first 117
	   // characters plus "...", which is exactly 120. The length must be at least 3.
	   if (value != null && value.length() > length)
	   {
	      value = value.substring(0,length-3) + "...";
	   }
	   return value;
	}
    
    public void compartirFb(String title, String caption, String subtitle, String picture, int kind, int subkind, int feed_id) {
		if (logueadoEnFb()) {
			// The helper is created here with no saved state when onCreate skipped it, so the
			// share dialog's pending call can be tracked.
			if (this.uiHelper == null){
				this.uiHelper = new UiLifecycleHelper(this, statusCallback);
		        this.uiHelper.onCreate(null);
			}
			// The native share dialog needs a supporting Facebook app; otherwise the web feed
			// dialog is used, with the app name as its caption.
			if (FacebookDialog.canPresentShareDialog(getApplicationContext(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
		         .setName(title)
		         .setDescription(subtitle)
		         .setCaption(caption)
		         .setLink(getString(R.string.url_link_fb_share))
		         .setPicture(picture)
		         .build();
				 if (this.uiHelper != null) {
					 // Tracking the pending call lets the helper match the dialog's result when it
					 // returns through onActivityResult.
					 uiHelper.trackPendingDialogCall(shareDialog.present());
				 }
	         } else { 
	        	publishFeedDialog(this, title, getString(R.string.nombre_compartir_fb_fandanz), subtitle, getString(R.string.url_link_fb_share), picture, kind, subkind, feed_id);
	         } 
		}
    }

    private void publishFeedDialog(final BaseActivity activity, String name, String caption, 
    								String description, String link, String picture, 
    								final int kind, final int subkind, 
    								final int feed_id) {
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("caption", caption);
        params.putString("description", description);
        params.putString("link", link);
        params.putString("picture", picture);
        WebDialog feedDialog = (
            new WebDialog.FeedDialogBuilder(activity,
                Session.getActiveSession(),
                params))
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    if (error == null) {
                        // When the story is posted, echo the success
                        final String postId = values.getString("post_id");
                        // A post counts only when Facebook returns a post_id; cancellations and
                        // errors give no toast and no count.
                        if (postId != null) {
                            Toast.makeText(activity,
                                getString(R.string.compartido_en_el_muro),
                                Toast.LENGTH_SHORT).show(); 
                            // The first argument 1 marks a Facebook share, while the Twitter
                            // handler passes 2.
                            SumarCompartirFb(1, kind, subkind, feed_id);
                        }
                   } else if (error instanceof FacebookOperationCanceledException) {
                	   // user cancelled 
                   }
                }
            })
            .build();
          feedDialog.show();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (logueadoEnFb() && this.uiHelper!=null) {
        	this.uiHelper.onResume();
        	// Fills the session from the active one if the status callback has not yet done so.
        	if (mCurrentSession==null)
        		mCurrentSession = Session.getActiveSession();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (logueadoEnFb() && this.uiHelper!=null) {
    		this.uiHelper.onSaveInstanceState(outState);
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Unlike onResume, this does not need the helper, only the Facebook login.
    	if (logueadoEnFb() && mCurrentSession==null)
    	{
    		mCurrentSession = Session.getActiveSession();
    	}
    }

    @Override
    public void onPause() {
        super.onPause();
        if (logueadoEnFb() && this.uiHelper!=null) 
        	this.uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (logueadoEnFb() && this.uiHelper!=null) 
        	this.uiHelper.onDestroy();
    }
    
    @Override
    protected void onSessionStateChange(Session session, SessionState state,
            Exception exception) {
        // Only the first opened session is kept; other states change nothing.
        if (state != null && state.isOpened()) {
        	if (mCurrentSession==null) mCurrentSession = session;
        } else if ((session != null && !session.isClosed() && !session.isOpened()) || session == null || !session.isClosed()){
        }
    }

    /**
     * Returns true when an open active session already exists. Returns false when it had to start
     * opening one with PERMISSIONS; that session arrives later through statusCallback.
     */
    protected boolean ensureOpenSession() {
        boolean recurrir = true;
        if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
        	Session.openActiveSession(this, true, PERMISSIONS, statusCallback);
        	recurrir = false;
        }
        return recurrir;
    }

    /**
     * Reads an incoming app request by id, reports the accepted invitation, shows a toast and
     * deletes the request unless reading failed.
     */
    protected void getRequestData(final String inRequestId) {
        Request request = new Request(Session.getActiveSession(), inRequestId, null, HttpMethod.GET,
          new Request.Callback() {
          @Override
          public void onCompleted(Response response) {
            GraphObject graphObject = response.getGraphObject();
            JSONObject fromApp = null;
            FacebookRequestError error = response.getError();

            // default behaviour is to delete the request
            boolean processError = false;

            String message = "Incoming request";
            // A response with no "data" property still counts as success: it shows the default
            // message and deletes the request.
            if (graphObject != null) {
              if (graphObject.getProperty("data") != null) {

                try {
                  // The request's "data" is a JSON string, written as the payload in
                  // sendRequestDialog, that carries the inviter's fandanz_userid.
                  fromApp = new JSONObject((String) graphObject.getProperty("data"));

                  // get the user who sent the request
                  String inviterId = fromApp.getString("fandanz_userid");
                  JSONObject from = (JSONObject) graphObject.getProperty("from");                  
                  String sender = from.getString("name");
                  message = "Por aceptar la Invitaci\ufffdn de " + sender + " has ganado 300 Fichas!!";              	  
                  
                  // The stored Facebook login id is sent with the inviter id, and it is empty when
                  // none was saved.
                  String fbLoginId = mSharedPreferences.getString("fbloginId", "");
                  HashMap<String, String> map = new HashMap<String,String>();
          		  map.put("fandanz_userid", inviterId);
          		  map.put("fb_id", fbLoginId);
                  prepareServiceTask("invitationAcepted/", 141, map);    
                  
                } catch (JSONException e) {
                  processError = true;
                  message = "Error getting request info";
                }
              }
            } else if (error != null) {
              processError = true;
              message = "Error getting request info";
            }

            Toast.makeText(BaseShareActivity.this, message, Toast.LENGTH_LONG).show();

            if (!processError) {
              // delete the request on Facebook after data is successfully read
              deleteRequest(inRequestId);
            }
          }
        });

        // Runs asynchronously, so the toast and the deletion happen later on the callback.
        Request.executeBatchAsync(request);
    }

    private void deleteRequest(final String inRequestId) {
        Request request = new Request(Session.getActiveSession(), inRequestId, null, HttpMethod.DELETE,
          new Request.Callback() {
          @Override
          public void onCompleted(Response response) {
            // default behaviour is just to tell the user the delete happened.
            Toast.makeText(getApplicationContext(), "Request deleted", Toast.LENGTH_SHORT).show();
          }
        });

        Request.executeBatchAsync(request);
    }
    
    /**
     * tipo selects the backend endpoint for the sent invitations, and 2 and 3 add extra
     * bookkeeping. No dialog is shown when there is no active session.
     */
    protected void sendRequestDialog(final BaseActivity activity, final int tipo) {
    	// The sender's id defaults to "0" when none is stored, and the receiver gets it back in
    	// getRequestData.
    	String auserId = mSharedPreferences.getString("user_id","0");
        Bundle params = new Bundle();
        params.putString("title", getString(R.string.invitate_amigos));
        params.putString("message", getString(R.string.invitacion_a_sumarse));
        // The picker lists only friends who do not use the app yet.
        params.putString("filter", "app_non_users");
        
        params.putString("data", "{\"fandanz_userid\":\"" + auserId + "\",\"social_karma\":\""+ 5  +"\"}");
        if (Session.getActiveSession()!=null) {
            try {
			        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity,
			            Session.getActiveSession(),
			            params))
			            	.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			                @Override
			                public void onComplete(Bundle values, FacebookException error) {
			                    // Any error, including user cancellation, resets the usoBonus1
			                    // preference for tipo 2.
			                    if (error != null) {
				                   if (error instanceof FacebookOperationCanceledException) {
				                	   // user cancelled 
				                   }
				                   if (tipo==2) {
		                           		SharedPreferences.Editor miEditor = mSharedPreferences.edit();
		                           		miEditor.putBoolean("usoBonus1", false);
		                            	miEditor.commit();
		                           }
			                    } else {
			                        final String requestId = values.getString("request");
			                        if (requestId != null) {
			                            Toast.makeText(activity.getApplicationContext(), 
			                            		getString(R.string.invitaciones_enviadas), 
			                                Toast.LENGTH_SHORT).show();
			                            // values holds "request" plus one "to[i]" entry per
			                            // recipient, so size-1 is the recipient count: request,
			                            // to[0] and to[1] give size 3 and to = "a,b".
			                            if (values.size() > 1) {
			                            	String to = "";
			                            	for (int i =0; i< values.size() -1 ; i++)
			                            	{
			                            		to+=values.getString("to["+i+"]");
			                            		if (i<values.size()-2)
			                            			to+=",";
			                            	}
			                            	HashMap<String, String> map = new HashMap<String,String>();
			                        		map.put("request",requestId);
			                        		map.put("to", to);
			                        		if (tipo==1)
			                        			prepareServiceTask("invitationSent/dbl", 141, map);
			                        		else if (tipo==2)
			                        			prepareServiceTask("invitationSent/sto", 141, map);
                                            else if (tipo==3)
                                            {
                                                prepareServiceTask("invitationSent/sto", 141, map);
                                                showLog(TAG, "Se han enviado las invitaciones");
                                                // For tipo 3 the date of the last daily invite is
                                                // stored, and the menu hides its invite option.
                                                String fechaActual = getSystemDate();
                                                mSharedPreferences.edit().putString("fb_user_daily_invited_last_date",fechaActual).commit();
                                                showLog(TAG, "Se almacenan los datos de la fecha (fecha:" + fechaActual + ")");
                                                if (getMenuActivity()!=null)
                                                    getMenuActivity().showHideInvitarFb(false);
                                            }
			                        		else
			                        			prepareServiceTask("invitationSent/", 141, map);
			                            }
			                            
			                            // The analytics event is sent for any successful request,
			                            // even when no recipients were reported.
			                            Map<String, String> gaEvent =  MapBuilder.createEvent("Social", "Invite", "Success " + requestId, Long.valueOf(1)).build();  
					                    EasyTracker.getInstance(BaseShareActivity.this).send(gaEvent);	
			                        } 
			                    }
			                }  
		                })
		                .build();
		            requestsDialog.show();
	            } catch (FacebookException e1) {}
        } 
    }
    
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
    	NotificationDialog nd = (NotificationDialog) dialog;
		Intent i = null;
    	if (dialog!=null) {
    		// The dialog's tag decides through verificarSiAceptaPushDialog whether an Intent
    		// follows; it is started after dismissal and after clearing the popup flag.
    		i = verificarSiAceptaPushDialog(nd.getTagId(), i);
    		dialog.dismiss();
    	}
    	FandanzApplication.hayPopupAbierto = false;
        if (i!=null)
        	startActivityAnimated(i);
    } 

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    	if (dialog!=null)
    		dialog.dismiss();
    	
    	// Clearing the global flag lets other popups open again.
    	FandanzApplication.hayPopupAbierto = false;
    }

	
	
}
