/*
 * Shows one news feed entry in portrait mode. The screen has an author or challenge avatar header,
 * a title, a subtitle, a badge image, action buttons and share buttons. The entry either arrives
 * as a serialized "feed" extra, or is requested by challenge id or feed id through a service task
 * with screen code 147. In that second case finishedOk looks the entry up and renders it through
 * procesarFeed. The feed field holds the shown entry and is read later by click handlers and
 * social-login callbacks. Share buttons appear only for the signed-in user's own entries.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Feed;
import ar.com.na8.fandanz.model.Song;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.util.CircleTransform;

import com.facebook.model.GraphUser;
import com.squareup.picasso.Picasso;

import java.io.File;

public class NewsDetailActivity extends BaseShareActivity implements
		OnClickListener {

	/**
	 * The entry on screen. It stays null until procesarFeed runs, and while it is null
	 * actualizarShareButtons hides every share button.
	 */
	private Feed feed = null;

	public Feed getFeed() {
		return feed;
	}

	public void setFeed(Feed feed) {
		this.feed = feed;
	}

	/**
	 * Read only when no serialized feed is passed. A challenge id above zero takes precedence over
	 * feedId, and finishedOk uses the same precedence to choose its lookup.
	 */
	private int feedChallengeId = 0;
	private int feedId = 0;
	/**
	 * When true, procesarFeed shows only the plain play button. It comes from the "nobutton" extra
	 * and is forced on for kind 2 entries.
	 */
	private boolean nobutton = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// API level 10 and below get a separate layout.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			setContentView(R.layout.activity_news_detail_generic);
		} else {
			setContentView(R.layout.activity_news_detail);
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Barras
		View btn1 = findViewById(R.id.btnRegresar);
		btn1.setOnClickListener(this);

		View btn2 = findViewById(R.id.btnDance);
		btn2.setOnClickListener(this);

		View btn3 = findViewById(R.id.btnSambita);
		btn3.setOnClickListener(this);

		View btnFbShare = findViewById(R.id.btnFbShare);
		btnFbShare.setOnClickListener(this);

		View btnTwShare = findViewById(R.id.btnTwShare);
		btnTwShare.setOnClickListener(this);

		View btnEmShare = findViewById(R.id.btnEmShare);
		btnEmShare.setOnClickListener(this);

		View btn5 = findViewById(R.id.btnPlayNormal);
		btn5.setOnClickListener(this);

		if (logueadoEnFb()) {
		}

		Intent i = this.getIntent();
		Feed aFeed = (Feed) i.getSerializableExtra("feed");
		
		nobutton = i.getBooleanExtra("nobutton", false);
		
		// Si es un comment lo saco de piola
		if (aFeed != null) {
			if (aFeed.getKind() == 2){
				nobutton= true;	
			}	
		}

		
		// A serialized feed renders at once. Otherwise a challenge id is requested, else a feed
		// id, and with neither the activity finishes. For example, extras feedChallengeId=0 and
		// feedId=12 request "userFeedId/12".
		if (aFeed != null) {
			procesarFeed(aFeed);
		} else {
			feedChallengeId = i.getIntExtra("feedChallengeId", 0);

			if (feedChallengeId <= 0) {
				feedId = i.getIntExtra("feedId", 0);

				if (feedId <= 0) {
					finishAnimated();
				} else {
					prepareServiceTask("userFeedId/" + feedId,
							147);
				}
			} else {
				prepareServiceTask("userFeedChallenge/" + feedChallengeId,
						147);
			}
		}

		// When the entry is loaded by id, feed is still null here, so all three share buttons stay
		// hidden until finishedOk has the entry.
		actualizarShareButtons(btnFbShare, btnTwShare, btnEmShare);

	} // Fin del onCreate

	/**
	 * Actualiza los botones de la parte inferior.
	 * @param btnFbShare boton fb
	 * @param btnTwShare boton twitter
	 * @param btnEmShare boton email
	 */
	private void actualizarShareButtons(View btnFbShare, View btnTwShare,
			View btnEmShare) {
		// myNews is true only when the feed and its user are set and the author's id equals the
		// signed-in user's id.
		User user = getUsuario();
		boolean myNews = false;
		if (feed != null && feed.getUser() != null) {
			if (feed.getUser().getIduser() == user.getIduser()) {
				myNews = true;
			} else {
				myNews = false;
			}
		}
		// At most one button ends up visible. Facebook wins if logged in there, then Twitter if
		// logged in there, then email, and none shows for someone else's entry.
		if (logueadoEnFb() && myNews) {
			btnFbShare.setVisibility(View.VISIBLE);
			btnTwShare.setVisibility(View.GONE);
			btnEmShare.setVisibility(View.GONE);

		} else {

			btnFbShare.setVisibility(View.GONE);

			if (logueadoEnTw() && myNews) {
				btnTwShare.setVisibility(View.VISIBLE);
				btnEmShare.setVisibility(View.GONE);
			} else {
				btnTwShare.setVisibility(View.GONE);
				if (myNews) {
					btnEmShare.setVisibility(View.VISIBLE);
				} else {
					btnEmShare.setVisibility(View.GONE);
				}

			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public void finishedOk(int screen, String respuesta) {
		// 147 matches the code passed to prepareServiceTask in onCreate. If the lookup finds
		// nothing, the screen closes.
		if (screen == 147) {
			Feed aFeed;
			if (feedChallengeId > 0) {
				aFeed = Feed.obtenerPorChallengeId(feedChallengeId, this);
			} else {
				aFeed = Feed.obtenerId(feedId, this);
			}
			if (aFeed != null) {
				procesarFeed(aFeed);
				actualizarShareButtons(findViewById(R.id.btnFbShare), findViewById(R.id.btnTwShare), findViewById(R.id.btnEmShare));
			} else {
				finishAnimated();
			}
		} else if (screen == 137) {
		    // For screen 137 the "refreshBADGE" flag is stored. commit writes it synchronously.
		    SharedPreferences.Editor miEditor = mSharedPreferences.edit();
            miEditor.putBoolean("refreshBADGE", true);
            miEditor.commit();
		}
	}

	private void procesarFeed(Feed aFeed) {
		setFeed(aFeed);

		View btnDance = findViewById(R.id.btnDance);
		View btnSambita = findViewById(R.id.btnSambita);
		View btnPlayNormal = findViewById(R.id.btnPlayNormal);

		User user = getUsuario();
		// Subkinds 310 and 311, or nobutton, leave only play visible. Otherwise one of dance and
		// sambita is hidden: sambita on the user's own entries, dance on anyone else's.
		if (nobutton  ||  feed.getSubKind() == 310 || feed.getSubKind() == 311){
	         btnPlayNormal.setVisibility(View.VISIBLE); 	            
	         btnSambita.setVisibility(View.GONE);		            
	         btnDance.setVisibility(View.GONE);			            
		}else{		
		    // The entry must carry a user here.
		    if (aFeed.getUser().getIduser() == user.getIduser()) {
		    	btnSambita.setVisibility(View.GONE);
		    }else{
		    	btnDance.setVisibility(View.GONE);
		    }
		}
				
		
		// Arrastro el avatar al HEADER de acuerdo a lo que sea
		drawAvatars(aFeed, user);
		
		// Agrego Titulos
		TextView txt2 = (TextView) findViewById(R.id.txtFeedTitle);
		txt2.setText(aFeed.getTitle());
		txt2.setTypeface(FONT_BOLD);
		
		TextView txt3 = (TextView) findViewById(R.id.txtFeedSubtitle);
		txt3.setText(aFeed.getSubtitle());		
		
		ImageView imgBadge = (ImageView) findViewById(R.id.imgFeedBadge);
		String ruta = aFeed.getBadgeImage();
		if (ruta != null && !ruta.equals("") && ruta.startsWith("http://")) {
			
			Picasso.with(context)
		       .load(ruta)
		       .resize(75, 86)
		       .transform(new CircleTransform())
		       .into(imgBadge);			
		} else if (ruta != null && !ruta.equals("")) {

			if (!ruta.endsWith(".png")) {
				ruta += ".png";
			}

			Picasso.with(context)
		       .load("http://www.media-host.example/assets/images/badges/" + ruta)
		       .resize(75, 86)
		       .into(imgBadge);			
			
		}
		// For kind 2, subKind 23 opens DanceActivity with the title as the artist. Any other
		// subKind opens the URL in a browser, its scheme lower-cased.
		if (feed!=null 
			 && feed.getKind() == 2
			 && feed.getUrl() != null && !feed.getUrl().equals(""))  {
			//asignamos
			imgBadge.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(feed.getSubKind() == 23){
						Intent i = new Intent(NewsDetailActivity.this, DanceActivity.class);
						i.putExtra("artist", feed.getTitle());
						startActivity(i);
					
					}else{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(feed.getUrl()).normalizeScheme());
						startActivity(browserIntent);						
					}
					
				}
			});		
		}		
		else if (feed!=null 
		      && feed.getUrl()!= null 
		      && ( feed.getKind() == 4
		      	 || feed.getSubKind() == 34) ) {
			
			// Activo el play
			btnPlayNormal.setVisibility(View.VISIBLE); 	            
		    btnSambita.setVisibility(View.GONE);		            
		    btnDance.setVisibility(View.GONE);
			
			imgBadge.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				  try {
					    Intent i = new Intent(NewsDetailActivity.this, UserInfoActivity.class);
					    // The URL must parse as an int; anything else throws, the exception is
					    // swallowed and the tap does nothing. For example, url "42" opens user 42.
					    int iduser = Integer.parseInt(feed.getUrl());	

						// Only the id comes from the feed; every other User field is a fixed
						// value.
						i.putExtra("user", new User(iduser, "", "", 0, 1, 1, 0, 9999, "", "es", 0));
						startActivity(i);	
						
				  }catch (Exception e) {}
				}
			});					
		}		
	}

	private void drawAvatars(Feed aFeed, User user) {
		View ul = findViewById(R.id.ulAvatares);
		View ul2 = findViewById(R.id.ulUnAvatar);

		// Kind 6 with a challenge shows the two-avatar header, with the signed-in user on the left
		// and the opponent on the right. Anything else shows the single-author header.
		if (aFeed.getKind() == 6
		   	&& aFeed.getChallenge()!=null
			) {
			ul.setVisibility(View.VISIBLE);
			
			// findViewById returns null when the current layout lacks this view, so the decorative
			// images are hidden only when the container exists.
			if (ul2 != null) {
			   ul2.setVisibility(View.GONE);
			   
			   View rayos = findViewById(R.id.imgRAYOS);
			   rayos.setVisibility(View.GONE);
			   
			   View purp = findViewById(R.id.imgPurp);
			   purp.setVisibility(View.GONE);				   

			   View seld = findViewById(R.id.imgSelfie);
			   seld.setVisibility(View.GONE);				   

			}

			// Datos de mi usuario
			ImageView imgv1 = (ImageView) findViewById(R.id.imgAvatar1);			
			ImageView imgv2 = (ImageView) findViewById(R.id.imgAvatar2);

			User miUser = getUsuario();
			String ruta = miUser.getAvatar();
			Picasso.with(context).load(ruta)
			        .transform(new CircleTransform())			        
			        .into(imgv1);			

			TextView txtUsername1 = (TextView) findViewById(R.id.txtUsername1);
			txtUsername1.setText(miUser.getName().toUpperCase());
			txtUsername1.setTypeface(FONT_BOLD);
			Button ribete = (Button) findViewById(R.id.btnCoronaM);
			ribete.setText(miUser.userXpLabel(this));
			ribete.setBackgroundResource(miUser.userXpImage(this));

			// Agrego los datos del rival
			User aFriend;
			// If the signed-in user is the rival, the creator is shown opposite. Otherwise the
			// rival is shown, including when the viewer is in neither role.
			if (miUser.getIduser() == aFeed.getChallenge().getRival()
			     .getIduser()) {
				aFriend = aFeed.getChallenge().getCreador();
				ruta = aFriend.getAvatar();
			} else {
				aFriend = aFeed.getChallenge().getRival();
				ruta = aFriend.getAvatar();				
			}
			
			Picasso.with(context).load(ruta)
			      .transform(new CircleTransform())			      
			      .into(imgv2);

			TextView txtUsername2 = (TextView) findViewById(R.id.txtUsername2);
			txtUsername2.setText(aFriend.getName().toUpperCase());
			txtUsername2.setTypeface(FONT_BOLD);
			Button ribete2 = (Button) findViewById(R.id.btnCoronaF);
			ribete2.setText(aFriend.userXpLabel(this));
			ribete2.setBackgroundResource(aFriend.userXpImage(this));
			
			// Each avatar opens its own user's profile.
			btnIrAPerfil(miUser, imgv1);
			btnIrAPerfil(aFriend, imgv2);
			
		} else {
			ul.setVisibility(View.GONE);
			ul2.setVisibility(View.VISIBLE);

			TextView txtUsername1 = (TextView) findViewById(R.id.txtUsername);
			txtUsername1.setText(aFeed.getUser().getName()
					.toUpperCase());
			txtUsername1.setTypeface(FONT_BOLD);

			ImageView icoProfile = (ImageView) findViewById(R.id.imgAvatar);
			String avatar = aFeed.getUser().getAvatar();
			// The avatar is loaded only when its path is non-empty; otherwise the view keeps its
			// layout image.
			if (avatar != null && !avatar.equals("")) {
				
				Picasso.with(context).load(avatar)
				   .transform(new CircleTransform())
				   .into(icoProfile);				
			}
			Button ribete = (Button) findViewById(R.id.btnCorona);
			// The ribbon takes the XP label and image from the feed's author, as the name and avatar.
			ribete.setText(aFeed.getUser().userXpLabel(this));
			ribete.setBackgroundResource(aFeed.getUser().userXpImage(this));
			
			
			btnIrAPerfil(aFeed.getUser(), icoProfile);
			
		}
	}
	
	/**
	 * Opens UserInfoActivity with the given User as the "user" extra. The parameter is final so
	 * the anonymous listener can capture it.
	 */
	private void btnIrAPerfil(final User aFriend, View btn1) {
		
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(NewsDetailActivity.this, UserInfoActivity.class);
				i.putExtra("user", aFriend);
				startActivity(i);
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The base class sees every click first; this switch then handles this screen's ids.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnRegresar:
		// Back and plain play both just close the screen.
		case R.id.btnPlayNormal:
			finishAnimated();
			break;
			
		case R.id.btnDance:
			// The URL field is used as a key to find a Song, and the song's iditunes value is then
			// checked as a local file path. DanceActivity starts only when that file exists and is
			// readable; otherwise the user gets an alert. With no feed or no URL the screen
			// closes.
			if (getFeed() != null && getFeed().getUrl() != null) {

				Song song = Song.obtenerIdItunes(getFeed().getUrl(), this);

				if (song != null) {

					File file = new File(song.getIditunes());

					if (file.exists() && file.canRead()) {
						Intent i = new Intent(this, DanceActivity.class);
						i.putExtra("song", song);
						startActivity(i);
					} else {
						alertUser(getString(R.string.noHaveSong),
								getString(R.string.badSongI));
					}
				} else {
					alertUser(getString(R.string.noHaveSong),
							getString(R.string.badSongI));
				}
			} else {
				finishAnimated();
			}
			break;
		case R.id.btnSambita:
			// DanceActivity opens with the author as the "user" extra when one is known.
			Intent i = new Intent(this, DanceActivity.class);
			if(getFeed()!=null && getFeed().getUser()!=null ){			
			     i.putExtra("user", getFeed().getUser());
			}
			startActivity(i);
			break;
		case R.id.btnFbShare:
			String imgShare = feed.getImageToShare(this);
			String titlePpal = feed.getTitleToShare(this);
			compartirFb(titlePpal, feed
					.getTitle(), feed.getSubtitle(), imgShare, feed.getKind(),
					feed.getSubKind(), feed.getIdfeed() );
			break;
		case R.id.btnTwShare:
			feed.getImageToShare(this);
			titlePpal = feed.getTitleToShare(this);
			// The Twitter share passes the artist's Twitter name where the Facebook share passes
			// an image.
			String artista = feed.getArtistTwitter();
			compartirTw(titlePpal, feed.getTitle(), feed.getSubtitle(), artista,
					feed.getKind(), feed.getSubKind(), feed.getIdfeed() );
			break;
		case R.id.btnEmShare:
			// The dialog is tagged "shareSocial". Its positive button starts Facebook sign-in and
			// its negative button starts Twitter authorization.
			showNoticeDialogButtons(
					getString(R.string.com_facebook_dialogExceptionMessage_reauthorize),
					getString(R.string.com_facebook_loginView_cancel_action),
					"http://media-host.example/assets/images/circle1.png",
					"shareSocial",
					getString(R.string.linkFb),
					getString(R.string.linkTwitter));
			break;
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;
		Intent i = null;

		// estaCargandoFB is set before sign-in starts. The "shareTw" tag posts through twShare
		// instead.
		if (nd != null && nd.getTagId().equals("shareSocial")) {
			//Vincular con FB
			estaCargandoFB = true;
			signInWithFacebook();
		} else if (nd != null && nd.getTagId().equals("shareTw")) {
			twShare.shareTw();
		} 

		if (dialog != null) {
			// verificarSiAceptaPushDialog may return an intent, which is started after the dialog
			// is dismissed.
			i  = verificarSiAceptaPushDialog(nd.getTagId(), i);
			dialog.dismiss();
		}

		// Cleared on both positive and negative clicks so another popup can open.
		FandanzApplication.hayPopupAbierto = false;
		if (i != null) {
			startActivityAnimated(i);
		}

	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	    NotificationDialog nd = (NotificationDialog) dialog;
		if (nd != null && nd.getTagId().equals("shareSocial")) {
			
			// A successful authorization arrives in twitterSuccess, which then shares the entry.
			mTwitter.authorize();
		}

		if (dialog != null) {
			dialog.dismiss();
		}
		FandanzApplication.hayPopupAbierto = false;
	}

	@Override
	protected void facebookSucced(GraphUser user) {
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		// Login type 4 marks Facebook. The account is then linked on the server, friends are
		// synced, the buttons are refreshed and the entry is shared at once, so feed must already
		// be set.
		ed.putInt("tipoLogin", 4);
		ed.commit();// Tengo que guardar las preferencias al fin

		joinFbAccountOnServer(user);
		synFbFriends();

		View btnFbShare = findViewById(R.id.btnFbShare);
		View btnTwShare = findViewById(R.id.btnTwShare);
		View btnEmShare = findViewById(R.id.btnEmShare);

		actualizarShareButtons(btnFbShare, btnTwShare, btnEmShare);
		
		String imgShare = feed.getImageToShare(this);
		String titlePpal = feed.getTitleToShare(this);
		compartirFb(titlePpal, feed.getTitle(),
				feed.getSubtitle(), imgShare, feed.getKind(),
				feed.getSubKind(), feed.getIdfeed());
	}

	@Override
	protected void facebookFail() {
	}

	@Override
	protected void facebookCancel() {
	}

	

  @Override
  protected void twitterSuccess(String username ) {
      SharedPreferences.Editor ed = mSharedPreferences.edit();
      // Login type 5 marks Twitter. The buttons are refreshed before the entry is shared on
      // Twitter.
      ed.putInt("tipoLogin", 5);
      ed.commit();// Tengo que guardar las preferencias al fin

      View btnFbShare = findViewById(R.id.btnFbShare);
      View btnTwShare = findViewById(R.id.btnTwShare);
      View btnEmShare = findViewById(R.id.btnEmShare);

      actualizarShareButtons(btnFbShare, btnTwShare, btnEmShare);
      
      feed.getImageToShare(this);
      String titlePpal = feed.getTitleToShare(this);
      String artista = feed.getArtistTwitter();
      compartirTw(titlePpal, feed.getTitle(),
			feed.getSubtitle(),artista, feed.getKind(),
			feed.getSubKind(), feed.getIdfeed());
      
     
  }
    
	

}
