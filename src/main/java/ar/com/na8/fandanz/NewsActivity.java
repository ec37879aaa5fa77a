/*
 * Shows a scrollable news list filled through Feed.obtenerUltimos in pages of 30, filtered by kind
 * and user_id: 0 and 0 for all, 3 for the user's own, 6 for friends. onStart draws the first page,
 * then asks the server, through cargarNews, for feeds newer than the latest known id. The reply
 * reaches finishedOk, which reads the banner from it and redraws the first page. Scrolling to the
 * bottom appends the next page at offset collection.size(). The flag vuelvoDetalle skips that
 * reload when coming back from a detail screen, and currentFeed holds a feed to share once a
 * Facebook or Twitter login succeeds.
 */
package ar.com.na8.fandanz;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import ar.com.na8.fandanz.adapter.NewsListAdapter;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.Feed;

import com.facebook.model.GraphUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends BaseShareActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {
	private static final String TAG = NewsActivity.class.getSimpleName();
	/**
	 * List behind the adapter. It is replaced on each first-page load and grown by onScroll, and
	 * item clicks cast its entries to Feed by position.
	 */
	private ArrayList<Entidad> collection = new ArrayList<Entidad>();

	/**
	 * Set whenever a detail screen is opened, so the next onStart keeps the current list, filter
	 * and scroll position instead of reloading.
	 */
	private boolean vuelvoDetalle = false;
	private String enlace = "";
	private String imgPubli = "";
	private Feed currentFeed = null;
	/**
	 * Offset of the next page to fetch. Once it equals collection.size(), onScroll stops paging.
	 */
	private int lastOffset = 0;
	/**
	 * Current filter. onScroll reuses it so that later pages match the selected tab.
	 */
	int kind = 0, user_id = 0;

	public ArrayList<Entidad> getCollection() {
		return collection;
	}

	public void setCollection(ArrayList<Entidad> collection) {
		this.collection = collection;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		View btn = findViewById(R.id.back_btn);
		btn.setOnClickListener(this);

		btn = findViewById(R.id.all_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.for_me_btn);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.friends_btn);
		btn.setOnClickListener(this);

		btn = findViewById(R.id.banner1);
		btn.setOnClickListener(this);

		final ListView listView = (ListView) findViewById(R.id.listNews);
		listView.setOnScrollListener(this);

		// Feed id to open directly. The default is 0, and cargarListado opens it once the feed is
		// found.
		refId = getIntent().getIntExtra("refId", 0);
		if (logueadoEnFb()) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		imgPubli = "http://www.newsapp.example/assets/images/publicidad1.png";
		enlace = "https://www.facebook.com/ExamplePage";
		ImageView imgv = (ImageView) findViewById(R.id.banner1);
		if (imgPubli != null && !imgPubli.equals("")
				&& imgPubli.startsWith("http://")) {
			Picasso.with(context).load(imgPubli).into(imgv);
		}

		// A normal start resets the list to the "all" filter and asks the server for news. Coming
		// back from a detail screen keeps everything and clears refId so the referenced feed is
		// not opened again.
		if (!vuelvoDetalle) {
			kind = 0;
			user_id = 0;
			lastOffset = 0;
			ArrayList<Entidad> lista = Feed.obtenerUltimos(30,
					lastOffset, kind, user_id, this);
			if (lista != null) {
				this.setCollection(lista);
			} else {
				this.setCollection(new ArrayList<Entidad>());
			}
			cargarListado(0);
			cargarNews();
		} else {
			refId = 0;
			vuelvoDetalle = false;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Button btn;
		ArrayList<Entidad> lista;
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.banner1:
			if (enlace != null && !enlace.equals("")) {
				int destacadoFeedId = 0;
				try {
					// "125" or "125.0" give feed 125, and the cast truncates "12.9" to 12. A URL
					// throws, is ignored and leaves 0.
					destacadoFeedId = (int) Double.parseDouble(enlace);
				} catch (Exception e) {
				}
				if (destacadoFeedId > 0) {
					Intent i = new Intent(this, NewsDetailActivity.class);
					// Passes the whole Feed when it can be found, otherwise only its id.
					Feed feed = Feed.obtenerId(destacadoFeedId, this);
					if (feed != null) {
						i.putExtra("feed", feed);
					} else {
						i.putExtra("feedId", destacadoFeedId);
					}
					vuelvoDetalle = true;
					startActivityAnimated(i);
				} else {
					if (enlace != null && !enlace.equals("")
							&& !enlace.startsWith("http://")
							&& !enlace.startsWith("https://")) {
						Intent i = new Intent(this, DanceActivity.class);
						i.putExtra("artist", enlace);
						startActivity(i);
					} else {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(enlace));
						startActivity(browserIntent);
					}
				}
			}
			break;
		case R.id.all_btn:
			btn = (Button) v;
			btn.setBackgroundResource(R.drawable.superior_linea_sel);
			// starForMeBtn
			btn = (Button) findViewById(R.id.for_me_btn);
			btn.setBackgroundResource(R.drawable.superior_linea_desel);
			// starFriendsBtn
			btn = (Button) findViewById(R.id.friends_btn);
			btn.setBackgroundResource(R.drawable.superior_linea_desel);

			// The "all" tab uses no user filter.
			kind = 0;
			user_id = 0;
			lastOffset = 0;
			lista = Feed.obtenerUltimos(30, lastOffset, kind,
					user_id, this);
			if (lista != null) {
				this.setCollection(lista);
			} else {
				this.setCollection(new ArrayList<Entidad>());
			}
			cargarListado(0);
			break;
		case R.id.for_me_btn:
			btn = (Button) v;
			btn.setBackgroundResource(R.drawable.superior_linea_sel);
			btn = (Button) findViewById(R.id.all_btn);
			btn.setBackgroundResource(R.drawable.superior_linea_desel);
			// starFriendsBtn
			btn = (Button) findViewById(R.id.friends_btn);
			btn.setBackgroundResource(R.drawable.superior_linea_desel);

			// Kind 3 is filtered by the current user's id, so this tab expects getUsuario() to
			// return a user.
			kind = 3;
			user_id = getUsuario().getIduser();
			lastOffset = 0;

			lista = Feed.obtenerUltimos(30, lastOffset, kind,
					user_id, this);
			if (lista != null) {
				this.setCollection(lista);
			} else {
				this.setCollection(new ArrayList<Entidad>());
			}
			cargarListado(0);
			break;
		case R.id.friends_btn:
			btn = (Button) v;
			btn.setBackgroundResource(R.drawable.superior_linea_sel);
			// starForMeBtn
			btn = (Button) findViewById(R.id.for_me_btn);
			btn.setBackgroundResource(R.drawable.superior_linea_desel);
			btn = (Button) findViewById(R.id.all_btn);
			btn.setBackgroundResource(R.drawable.superior_linea_desel);

			// Kind 6 is the friends tab, also filtered by the current user's id.
			kind = 6;
			user_id = getUsuario().getIduser();
			lastOffset = 0;

			lista = Feed.obtenerUltimos(30, lastOffset, kind,
					user_id, this);
			if (lista != null) {
				this.setCollection(lista);
			} else {
				this.setCollection(new ArrayList<Entidad>());
			}
			cargarListado(0);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Resets the stored pending-news badge count to 0 before leaving.
		int pending = 0;
		SharedPreferences.Editor miEditor = mSharedPreferences.edit();
		miEditor.putInt("badgePendNews", pending);
		miEditor.commit();
		finishAnimated();
	}

	private void cargarNews() {
		// Requests feeds after the latest known id, sending the stored iso and pais (empty when
		// missing). The reply comes back to finishedOk with code 107.
		int lastNewsId = Feed.obtenerUltimoFeedId(this);
		String iso = mSharedPreferences.getString("iso", "");
		String pais = mSharedPreferences.getString("pais", "");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("iso", iso);
		map.put("pais", pais);
		this.serviceTask("userFeed/" + lastNewsId, 107, map);
	}

	@Override
	public void finishedOk(int screen, String respuesta) {
		// The screen code matches the code given to serviceTask. 107 is the feed request from
		// cargarNews.
		if (screen == 107) {
			updatePubli(respuesta);

			kind = 0;
			user_id = 0;
			lastOffset = 0;
			ArrayList<Entidad> lista = Feed.obtenerUltimos(30,
					lastOffset, kind, user_id, this);
			if (lista != null) {
				this.setCollection(lista);
			} else {
				this.setCollection(new ArrayList<Entidad>());
			}
			cargarListado(0);
		} else if (screen == 137) {
			SharedPreferences.Editor miEditor = mSharedPreferences.edit();
			miEditor.putBoolean("refreshBADGE", true);
			miEditor.commit();
		} else if (screen == 130) {
			// 130 stores the returned device id and ends the registration in progress.
			SharedPreferences.Editor miEditor = mSharedPreferences.edit();
			miEditor.putString("device_id", respuesta);
			miEditor.commit();
			estaRegistrandoDevice = false;
		}
	}

	private void updatePubli(String respuesta) {
		// An empty reply, an errorNumber reply or one without feeds leaves the banner unchanged.
		if (respuesta.length() > 0) {
			try {

				JSONObject jsonO = new JSONObject(respuesta);
				if (!jsonO.has("errorNumber")) {
					if (jsonO.has("feeds")) {
						JSONArray rta = jsonO.getJSONArray("feeds");
						int rl = rta.length();
						JSONObject dic;
						for (int i = 0; i < rl; i++) {
							dic = (JSONObject) rta.get(i);
							// Each kind-1 entry overwrites the banner, so the last one in the
							// array wins.
							if (dic.getInt("kind") == 1) {
								imgPubli = dic.getString("badge_image");
								enlace = dic.getString("url");

							}
						}
					}

				}
			} catch (Exception e) {
				// Values assigned before a parse error stay in place.
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onScroll(AbsListView lw, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {

		switch (lw.getId()) {
		case R.id.listNews:
			// Load the next batch once the last item is visible
			if (lw.getAdapter() instanceof NewsListAdapter) {

				final NewsListAdapter newsAdapter = (NewsListAdapter) lw
						.getAdapter();
				ArrayList<Entidad> feedsOnList = newsAdapter.getItems();

				// The bottom row is visible when this equals the total. For example, first 25 plus
				// 5 visible equals 30 rows.
				final int lastItem = firstVisibleItem + visibleItemCount;

				if (lastItem == totalItemCount && totalItemCount > 0) {
					// Paging needs a full first page in both the list and the adapter. It stops
					// once lastOffset has caught up with the list size. Example: 30 rows and
					// offset 0 set offset 30, and a full page makes 60 rows, so paging continues.
					// Next, offset 60 and a page of 12 make 72 rows and offset 72, so paging
					// stops. An empty page leaves the offset equal to the size, which also stops
					// it.
					if (collection != null && collection.size() >= 30
							&& feedsOnList != null
							&& feedsOnList.size() >= 30
							&& lastOffset < collection.size()) {
						// populate more data
						lastOffset = collection.size();
						ArrayList<Entidad> nextFeeds = Feed.obtenerUltimos(
								30, lastOffset, kind, user_id, this);
						if (collection != null && nextFeeds != null
								&& collection.size() > 0 && nextFeeds.size() > 0
								&& !collection.equals(nextFeeds)) {
							// The old size is the index of the first new row, where the rebuilt
							// list is scrolled to.
							final int ultPos = collection.size();
							if (nextFeeds.size() < 30) {
								collection.addAll(nextFeeds);
								lastOffset = collection.size();
							} else {
								collection.addAll(nextFeeds);
							}
							cargarListado(ultPos);
						}
					}

				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Builds a fresh adapter over collection on every call, which resets the scroll position, so
	 * ultPos restores it. Nothing is drawn while there is no user.
	 */
	public void cargarListado(final int ultPos) {
		if (getUsuario() != null) {
			// Copies the stored user_id, "0" when absent, before the adapter is built.
			this.setUserId(mSharedPreferences.getString("user_id", "0"));

			final ListView listv = (ListView) findViewById(R.id.listNews);

			NewsListAdapter nla = new NewsListAdapter(this, R.layout.row_news,
					this.getCollection(), getUsuario().getIduser());
			// Facebook sharing takes priority, and Twitter is enabled only when not logged in to
			// Facebook.
			if (logueadoEnFb()) {
				nla.setPuedeCompartirEnFb(true);
			} else if (logueadoEnTw()) {
				nla.setPuedeCompartirEnTw(true);
			}

			listv.setAdapter(nla);
			listv.setTextFilterEnabled(true);
			listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					vuelvoDetalle = true;
					// Cuando hago click en un item del listview
					Feed feed = (Feed) collection.get(position);
					Intent i = new Intent(NewsActivity.this,
							NewsDetailActivity.class);
					i.putExtra("feed", feed);
					startActivity(i);
				}
			});

			if (refId > 0) {
				final Feed feed = Feed.obtenerId(refId, this);
				if (feed != null) {
					vuelvoDetalle = true;
					// Opened once: the reload after the server's reply must not open it again.
					refId = 0;
					Intent i = new Intent(this, NewsDetailActivity.class);
					i.putExtra("feed", feed);
					startActivity(i);
				}
			}

			ImageView imgv = (ImageView) findViewById(R.id.banner1);
			if (imgPubli != null && !imgPubli.equals("")
					&& imgPubli.startsWith("http://")) {
				Picasso.with(context).load(imgPubli).into(imgv);
			}

			// set scroll accordingly
			if (ultPos > 1) {
				listv.setSelection(ultPos);
			}
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;
		Intent i = null;
		// The share dialog from compartirEm maps its positive button to a Facebook login.
		if (nd != null && nd.getTagId().equals("shareSocial")) {
			estaCargandoFB = true;
			signInWithFacebook();
		} else if (nd != null && nd.getTagId().equals("shareTw")) {
			twShare.shareTw();
		}

		if (dialog != null) {
			// May return an intent to start only after the dialog is dismissed.
			i = verificarSiAceptaPushDialog(nd.getTagId(), i);
			// Close the dialog
			dialog.dismiss();
		}
		// Clears the app-wide flag marking a popup as open.
		FandanzApplication.hayPopupAbierto = false;
		if (i != null) {
			this.startActivityAnimated(i);
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		NotificationDialog nd = (NotificationDialog) dialog;
		if (nd != null && nd.getTagId().equals("shareSocial")) {
			// On the share dialog, the negative button is the Twitter login.
			mTwitter.authorize();
		}
		if (dialog != null) {
			// Close the dialog
			dialog.dismiss();
		}
		FandanzApplication.hayPopupAbierto = false;
	}

	@Override
	protected void facebookSucced(GraphUser user) {
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		// tipoLogin 4 records a Facebook login, and twitterSuccess stores 5.
		ed.putInt("tipoLogin", 4);
		ed.commit();

		joinFbAccountOnServer(user);
		synFbFriends();
		kind = 0;
		user_id = 0;
		lastOffset = 0;
		ArrayList<Entidad> lista = Feed.obtenerUltimos(30, lastOffset,
				kind, user_id, this);
		if (lista != null) {
			this.setCollection(lista);
		} else {
			this.setCollection(new ArrayList<Entidad>());
		}
		// Redrawing rebuilds the adapter, which now enables Facebook sharing.
		cargarListado(0);

		// compartir el feed en fb
		if (currentFeed != null) {
			compartirFb(currentFeed.getTitleToShare(this),
					currentFeed.getTitle(), currentFeed.getSubtitle(),
					currentFeed.getImageToShare(this), currentFeed.getKind(),
					currentFeed.getSubKind(), currentFeed.getIdfeed());
		}

	}

	@Override
	protected void facebookFail() {
	}

	@Override
	protected void facebookCancel() {
	}

	@Override
	protected void twitterSuccess(String username) {
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		// Records a Twitter login, then redraws the first page so the adapter picks up the Twitter
		// share option.
		ed.putInt("tipoLogin", 5);
		ed.commit();

		kind = 0;
		user_id = 0;
		lastOffset = 0;
		ArrayList<Entidad> lista = Feed.obtenerUltimos(30, lastOffset,
				kind, user_id, this);
		if (lista != null) {
			this.setCollection(lista);
		} else {
			this.setCollection(new ArrayList<Entidad>());
		}
		cargarListado(0);

		// Completes the pending share on Twitter, tagging the feed's artist handle.
		if (currentFeed != null) {
			String artista = currentFeed.getArtistTwitter();
			compartirTw(currentFeed.getTitleToShare(this),
					currentFeed.getTitle(), currentFeed.getSubtitle(), artista,
					currentFeed.getKind(), currentFeed.getSubKind(),
					currentFeed.getIdfeed());
		}

	}

	public void compartirEm(final Feed feed) {
		// Kept until a login callback shares it. The dialog buttons are Facebook (positive) and
		// Twitter (negative).
		currentFeed = feed;
		showNoticeDialogButtons(this.getString(R.string.app_name),
				this.getString(R.string.alert_dialog_share_title),
				"http://newsapp.example/assets/images/circle1.png",
				"shareSocial",
				this.getString(R.string.facebook_login_btn),
				this.getString(R.string.twitter_login_btn));
	}
}
