/*
 * Screen where the user picks a song to dance alone, to duel a friend or to dance with a partner,
 * equips store items, and then launches DancingActivity. onCreate copies intent extras into
 * fields. onStart and uiPantallaInicial then route on which of aFriend, aPartnerFriend and aSong
 * is set, or draw the list for the filter saved under "ultimoFiltro". Server replies come back to
 * finishedOk by the code each request passed, and dialog answers come back to
 * onDialogPositiveClick or onDialogNegativeClick by tag. A download runs from the "download"
 * dialog through DownloadFileAsync to dismissMyDialog, and iniciarCancion clears the per-dance
 * fields after launching.
 */
package ar.com.na8.fandanz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.na8.fandanz.adapter.DuelosListAdapter;
import ar.com.na8.fandanz.adapter.FriendsListAdapter;
import ar.com.na8.fandanz.adapter.PartnersListAdapter;
import ar.com.na8.fandanz.adapter.ProductosListAdapter;
import ar.com.na8.fandanz.adapter.SongsListAdapter;
import ar.com.na8.fandanz.config.Constantes;
import ar.com.na8.fandanz.helper.dialog.NotificationDialog;
import ar.com.na8.fandanz.helper.imagehelper.ImageHelper;
import ar.com.na8.fandanz.model.Artist;
import ar.com.na8.fandanz.model.Buy;
import ar.com.na8.fandanz.model.Challenge;
import ar.com.na8.fandanz.model.Dance;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.Favorito;
import ar.com.na8.fandanz.model.Feed;
import ar.com.na8.fandanz.model.FriendsGame;
import ar.com.na8.fandanz.model.Partner;
import ar.com.na8.fandanz.model.Product;
import ar.com.na8.fandanz.model.Song;
import ar.com.na8.fandanz.model.User;
import ar.com.na8.fandanz.tasks.DownloadFileAsync;
import ar.com.na8.fandanz.tasks.ReadSongsAsync2;
import ar.com.na8.fandanz.util.CircleTransform;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state lives in fields because it spans callbacks: a tap sets song or songToDownload, and a
 * dialog answer or a server reply reads it later; onStart after a dance reads what iniciarCancion
 * left. Field values therefore decide which branch uiPantallaInicial, refreshLista and
 * dismissMyDialog take, so setting or clearing one out of order changes the next screen.
 */
@SuppressLint("HandlerLeak")
public class DanceActivity extends BaseShareActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    private static final String TAG = DanceActivity.class.getSimpleName();
    /**
     * Songs behind the trending and last-dances lists. onScroll grows it in pages of 50 from the
     * local cache, updateSearchSong replaces its contents, and iniciarCancion sets it to null so
     * the next trending load rereads the cache.
     */
    private ArrayList<Song> canciones = null;
    private SensorManager mSensorManager = null;
    private Challenge challenge = null;
    private User aFriend = null;
    /**
     * Songs drawn by refreshLista for shared-song and free-song replies. iniciarCancion sets it to
     * null; cargarCancionesEnComun and updateListadoCancionesServer create it again before use.
     */
    private ArrayList<Song> searchedData = new ArrayList<Song>();
    /**
     * Suggested songs from the last shared-songs reply; refreshLista appends them to searchedData,
     * so they show after the shared songs.
     */
    private ArrayList<Song> suggestions = new ArrayList<Song>();
    /**
     * The song chosen for a duel or partner dance, or the one to download. It ranks first both
     * when the download starts and when dismissMyDialog rewrites a path.
     */
    private Song song = null;
    /**
     * Song received in the "song" extra, or the one just downloaded through songToDownload.
     * uiPantallaInicial dances it when its source is ready, offers a download when it needs one,
     * and clears it once danced.
     */
    private Song aSong = null;
    /**
     * Row that a tap asked to download; after a complete download it moves into aSong and this
     * goes back to null.
     */
    private Song songToDownload = null;
    /**
     * Items equipped for the next dance: accessory (section 1), weapon (section 2) and gift
     * (section 8). All three go to DancingActivity as extras; iniciarCancion clears accessory and
     * weapon, and onStart clears the gift on the return from a dance.
     */
    private Product accesory = null;
    private Product weapon = null;
    private Product gift = null;
    /**
     * Product shown in the buy dialog; the "comprarItem" answer and reply code 140 both read it.
     */
    private Product selectedItem = null;
    private DuelosListAdapter adapterDuelos = null;
    private PartnersListAdapter adapterPartners = null;
    private FriendsListAdapter adapterAmigos = null;
    private SongsListAdapter songsAdapter = null;
    /**
     * iniciaBusqueda marks that a local filter was just started, and resultadoBusqueda marks that
     * the list came from a server search. The observer in registrarBusquedasEnServer sends a
     * server search only when the first is true and the second false.
     */
    private boolean iniciaBusqueda = false;
    private boolean resultadoBusqueda = false;
    /**
     * Song offered in a random-song or random-duel dialog, read back when that dialog is accepted.
     */
    private Song randomSong = null;
    private Dance currentDance = null;
    /**
     * From the "bailaAmigos" extra: when true the filter bar shows the friend and duel filters and
     * weapons are allowed; when false it shows the song filters.
     */
    private boolean bailaAmigos = false;
    /**
     * Set when a random rival is loaded, so the next onStart outside the results path drops that
     * rival.
     */
    private boolean vengoDeRandom = false;
    /**
     * Set by iniciarCancion so the next onStart handles the return from a dance: it opens pending
     * results once, then resets the friend, song and gift.
     */
    private boolean vengoDeResultados = false;
    /**
     * True when the friend arrived in an intent extra, so onStart keeps aFriend after a dance
     * instead of clearing it.
     */
    private boolean amigoDePantallaExterna = false;
    /**
     * True while a friend picked from the friends list is shown; onBackPressed then returns to the
     * list instead of closing, and onStart reloads filter 4.
     */
    private boolean desdePantallaAmigos = false;
    /**
     * Artist text to search for, first from the "artist" extra. While non-empty it makes
     * uiPantallaInicial ignore the saved filter and actualizarListadoCanciones type it into the
     * search box; the search methods set it to empty once applied.
     */
    private String artistNameFilter = null;
    private Partner partner = null;
    private User aPartnerFriend = null;
    /**
     * Counts result redirects per dance: onStart opens ResultActivity only while this is 0, and
     * iniciarCancion sets it back to 0.
     */
    int reintentosDeIrAResultados = 0;
    /**
     * List position and pixel offset of its top row, saved in onPause and restored in onResume.
     */
    private int lastViewedPosition = 0;
    private int topOffset = 0;
    /**
     * Cache offset already requested by onScroll; it keeps repeated bottom-of-list events from
     * fetching the same page twice and stops paging once a short page arrives.
     */
    private int lastOffset = 0;
    /**
     * Challenge waiting for the "deleteDuelo" dialog answer; set by desactivarDuelo and cleared
     * once handled.
     */
    private Challenge dueloABorrar = null;

    /**
     * solicitarBailePartner refuses to send a partner request while this is null.
     */
    public void setGift(Product gift) {
        this.gift = gift;
    }

    public void setSelectedItem(Product selectedItem) {
        this.selectedItem = selectedItem;
    }

    public void setWeapon(Product weapon) {
        this.weapon = weapon;
    }

    public void setAccesory(Product accesory) {
        this.accesory = accesory;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public ArrayList<Song> getSearchedData() {
        return searchedData;
    }

    public User getaFriend() {
        return aFriend;
    }

    public void setaFriend(User aFriend) {
        this.aFriend = aFriend;
    }

    public Challenge getChallenge() {
        return challenge;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }

    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public User getaPartnerFriend() {
        return aPartnerFriend;
    }

    public void setaPartnerFriend(User aPartnerFriend) {
        this.aPartnerFriend = aPartnerFriend;
    }

    /**
     * The store panel main_container starts hidden and flayggs shown; mostrarProductos and the
     * close paths swap the same pair. Intent extras only fill fields here, and routing waits for
     * onStart, which runs after onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dance);
        findViewById(R.id.main_container).setVisibility(View.GONE);
        findViewById(R.id.flayggs).setVisibility(View.VISIBLE);
        View btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        View btnGift = findViewById(R.id.btnGift);
        btnGift.setOnClickListener(this);
        View btnWeapon = findViewById(R.id.btnWeapon);
        btnWeapon.setOnClickListener(this);
        View btnSearch = findViewById(R.id.btnBuscar);
        btnSearch.setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.list);				
        listView.setOnScrollListener(this);	        
        View btnFb = findViewById(R.id.btnFB);
        btnFb.setOnClickListener(this);
        
        TextView lbl1 = (TextView) findViewById(R.id.lblPerfil1);
        lbl1.setTypeface(FONT_BOLD);
        TextView lbl2 = (TextView) findViewById(R.id.tvWeap);
        lbl2.setTypeface(FONT_BOLD);
        TextView lbl3 = (TextView) findViewById(R.id.activity_dance_filtros_tv3);
        lbl3.setTypeface(FONT_BOLD);
        
        if (!logueadoEnFb()) {
            btnFb.setVisibility(View.GONE);
        }
        // Le seteo la orientacion: portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Extras: "user" sets a duel friend, "partnerFriend" a partner friend, "song" a song to
        // dance or download, "challenge" an existing duel and "artist" a search text. Either
        // friend extra sets amigoDePantallaExterna so onStart keeps that friend after a dance.
        Intent i = getIntent();
        bailaAmigos = i.getBooleanExtra("bailaAmigos", false);
        aFriend = (User) i.getSerializableExtra("user");
        if (aFriend != null) {
            amigoDePantallaExterna = true;
        }
        aSong = (Song) i.getSerializableExtra("song");
        Challenge chal = (Challenge) i.getSerializableExtra("challenge");
        if (chal != null) {
            this.setChallenge(chal);
        }
        this.artistNameFilter = i.getStringExtra("artist");
        aPartnerFriend = (User) i.getSerializableExtra("partnerFriend");
        if (aPartnerFriend != null) {
            amigoDePantallaExterna = true;
        }
        // Dance rows left unfinished are removed before anything is chosen; a database error here
        // is ignored so the screen still opens.
        try {
            Dance.removeUndonedDances(DanceActivity.this);
        } catch (SQLiteException e) {

        }
        // Keeps the soft keyboard closed when the screen opens, even though the search box is on
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * After actualizarMonedas, the method either handles the return from a dance or simply
     * redraws; in both cases, unless it leaves for ResultActivity, it then tries to re-equip the
     * last item used.
     */
    @Override
    protected void onStart() {
        super.onStart();
        actualizarMonedas();
        if (vengoDeResultados) {
            // Example: after a dance, the first onStart finds the unseen feed and, with
            // reintentosDeIrAResultados at 0, sets it to 1, opens ResultActivity and returns at
            // once. When the user comes back the counter is 1, so this branch falls through and
            // resets the screen.
            Feed feed = Feed.ultimoBaileSinVerResultados(this.getUsuario().getIduser(), this);
            if (feed != null && reintentosDeIrAResultados == 0) {
                reintentosDeIrAResultados = 1;
                Intent i = new Intent(DanceActivity.this, ResultActivity.class);
                i.putExtra("feed", feed);
                startActivity(i);
                return;
            }
            vengoDeResultados = false;
            lastOffset = 0;
            // A friend that came from an intent stays for a new duel; one picked here is dropped
            // together with the song.
            if (song != null) {
                if (!amigoDePantallaExterna) {
                    aFriend = null;
                }
                song = null;
            }
            // A gift serves one dance, so it is cleared and the slot shows the free-item image
            // again.
            if (gift != null) {
                gift = null;
                ImageView imgv = (ImageView) findViewById(R.id.btnGiftImg);
                Picasso.with(context).load(R.drawable.item_free).into(imgv);
            }
            // A dance started from a friend's shared songs returns to the friends filter (4), with
            // the search box and artist filter emptied.
            if (desdePantallaAmigos) {
                this.artistNameFilter = "";
                ((EditText)findViewById(R.id.activity_peliculas_et_buscar)).setText("");
                uiPantallaInicial(true, false);
                limpiarBotonesFiltros();
                ((Button) findViewById(R.id.btnListaSuperRandomSong)).setBackgroundResource(R.drawable.btn_gradiente2);
                cargarCancionesDeFiltro(4, false);
            } else {
                uiPantallaInicial(true, false);
            }
        } else {
            // A rival from a random match is not kept for later visits.
            if (vengoDeRandom) {
                aFriend = null;
                vengoDeRandom = false;
            }
            uiPantallaInicial(true, false);
        }
        //para utilizar el último item que se tenía seleccionado...
        String ultimoItem = mSharedPreferences.getString("lastItemUsed", null);
        if (ultimoItem != null) { //trae info del SharedPreferences
            Product aProduct = Product.obtenerId(ultimoItem, this);
            if (aProduct != null) {
                // si hay un producto, verificamos si el usuario lo compró, si es una compra valida
                Buy buyed = aProduct.getBuyed(this);
                if (buyed != null && buyed.getQty() > 0 && !(aProduct.getSection() == 2 && !bailaAmigos) && aProduct.getSection() == 1 && aPartnerFriend == null) {
                    this.seleccionarItemComprado(aProduct.getSection(), aProduct);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Example: if row 12 is the first visible one and scrolled 30 pixels up, position 12 and
        // offset -30 are saved, and onResume puts the list back there with setSelectionFromTop. An
        // empty list saves offset 0.
        super.onPause();
        ListView listView = (ListView) findViewById(R.id.list);
        if (listView != null) {
            this.lastViewedPosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            this.topOffset = (v == null) ? 0 : v.getTop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.canShowAd = true;
        ListView listView = (ListView) findViewById(R.id.list);
        if (listView != null) {
            listView.setSelectionFromTop(this.lastViewedPosition, this.topOffset);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Redraws without touching the top bar and without asking for a random song;
     * seleccionarItemComprado uses it after a gift is chosen so the partner flow carries on.
     */
    private void uiPantallaInicial() {
        uiPantallaInicial(false, false);
    }

    /**
     * Central router. It checks, in order, a duel friend, a partner friend and a song from the
     * intent, and otherwise shows the filter bar; the first one set wins. currentDance is reset
     * first so a Dance exists only when the chosen path creates one.
     */
    private void uiPantallaInicial(boolean solicitaRandom, boolean actualizarBarraDeArriba) {
        View filtros = findViewById(R.id.filtros);
        filtros.setVisibility(View.GONE);
        ListView listView = (ListView) findViewById(R.id.list);
        this.currentDance = null;
        if (actualizarBarraDeArriba) {
            seteoBarraDeArriba();
        }
        this.configurarKeyboard();

        // Without a sensor service the dance cannot run, so a dialog tagged "no_sensor_on_device"
        // is shown; accepting it leaves the screen.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (mSensorManager == null) {
            showNoticeDialog(getString(R.string.app_name_free), getString(R.string.no_sensor_on_device), "http://media.example/assets/images/circle4.png", null, "no_sensor_on_device");
        }
        drawAvatarRivales();
        // Duel friend: song and challenge both set means an existing duel to dance now
        // (interstitial first unless esUsuarioVip); a song with no challenge means a new duel
        // request; no song means loading the songs shared with the friend.
        if (this.getaFriend() != null) {
            if (this.song != null && this.challenge != null) {
                if (!esUsuarioVip()) {
                    showAdmobInterstitial(this, Constantes.TIPO_BAILE.DUELO);
                } else {
                    iniciarDuelo();
                }
            } else if (this.song != null && this.challenge == null) {
                mostrarBotonArmas();
                solicitarDuelo(this.song);
            } else {
                mostrarBotonArmas();
                cargarCancionesEnComun(getaFriend().getIduser());
            }
        } else if (this.getaPartnerFriend() != null) {
            if (this.song != null && this.partner != null && this.gift != null) {
                iniciarBailePareja();
            } else if (this.song != null && this.gift != null && this.partner == null) {
                mostrarBotonArmasPartner();
                solicitarBailePartner(this.song);
            } else if (this.gift == null) {
                mostrarBotonArmasPartner();
                mostrarProductos(8);
            } else {
                mostrarBotonArmasPartner();
                cargarCancionesEnComun(getaPartnerFriend().getIduser());
            }
        } else if (this.aSong != null) {
            if (this.aSong.isSourceReady()) {
                selectSongToDance(this.aSong);
                this.aSong = null;
            } else if (this.aSong.needsDownload()) {
                downloadSongFromServer(this.aSong.getIditunesToDownload(), this.aSong.getTitle());
            } else {
                alertUser(getString(R.string.app_name_free), getString(R.string.download_alert));
            }
        } else {
            filtros.setVisibility(View.VISIBLE);
            View btnSuper = findViewById(R.id.btnListaSuper);
            View btnInviteFriends = findViewById(R.id.btnListaSuperInviteFriends);
            View btnLast = findViewById(R.id.btnListaSuperLast);
            View btnTrending = findViewById(R.id.btnListaSuperTrending);
            View btnRandomSong = findViewById(R.id.btnListaSuperRandomSong);
            View btnChallenges = findViewById(R.id.btnListaSuperChallenges);
            View btnFinalizados = findViewById(R.id.rbListaSuperFinalizados);
            View btnPartner = findViewById(R.id.btnListaSuperPartners);
            // bailaAmigos picks the friend-side buttons (random, challenges, finished, partners)
            // or the song-side ones (btnListaSuper, btnListaSuperLast, btnListaSuperTrending); the
            // other group is hidden. The invite button is wired in both modes.
            if (bailaAmigos) {
                btnRandomSong.setOnClickListener(this);
                btnChallenges.setOnClickListener(this);
                btnFinalizados.setOnClickListener(this);
                btnPartner.setOnClickListener(this);
                btnSuper.setVisibility(View.GONE);
                btnLast.setVisibility(View.GONE);
                btnTrending.setVisibility(View.GONE);
            } else {
                btnSuper.setOnClickListener(this);
                btnLast.setOnClickListener(this);
                btnTrending.setOnClickListener(this);
                btnRandomSong.setVisibility(View.GONE);
                btnChallenges.setVisibility(View.GONE);
                btnFinalizados.setVisibility(View.GONE);
                btnPartner.setVisibility(View.GONE);
            }
            btnInviteFriends.setOnClickListener(this);
            listadoCargando(listView);
            // With an artist filter the saved filter is ignored and filter 0 is used, because only
            // that list applies the artist text.
            int ultimoFiltro = 0;
            if (this.artistNameFilter == null) {
                ultimoFiltro = mSharedPreferences.getInt("ultimoFiltro", 0);
            }			
            this.limpiarBotonesFiltros();
            int refBtn = R.id.btnListaSuper;
            // Maps the saved filter number to its button so it is highlighted; any value outside 0
            // to 7 leaves btnListaSuper.
            switch (ultimoFiltro) {
                case 0:
                    refBtn = R.id.btnListaSuper;
                    break;
                case 1:
                    refBtn = R.id.btnListaSuperTrending;
                    break;
                case 2:
                    refBtn = R.id.btnListaSuperLast;
                    break;
                case 3:
                    refBtn = R.id.btnListaSuperInviteFriends;
                    break;
                case 4:
                    refBtn = R.id.btnListaSuperRandomSong;
                    break;
                case 5:
                    refBtn = R.id.btnListaSuperChallenges;
                    break;
                case 6:
                    refBtn = R.id.rbListaSuperFinalizados;
                    break;
                case 7:
                    refBtn = R.id.btnListaSuperPartners;
                    break;
            }			
            Button btn = (Button) findViewById(refBtn);
            // The partners button has its own highlighted background, matching its orange default
            // in limpiarBotonesFiltros.
            if (refBtn == R.id.btnListaSuperPartners) {
                btn.setBackgroundResource(R.drawable.btn_gradiente3);
            } else {
                btn.setBackgroundResource(R.drawable.btn_gradiente2);
            }
            final int filtroElegido = ultimoFiltro;
            // runOnUiThread runs the action at once when already on the UI thread, as from
            // onStart, so the list loads right after the buttons are set up.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLog(TAG, "runnable cargarCancionesDeFiltro");
                    cargarCancionesDeFiltro(filtroElegido, solicitaRandom);
                }
            });
        }
    }

    /**
     * The keyboard send action runs the same search as btnBuscar: filters 0 to 2 filter songs, 3
     * filters the duel list by user, 4 filters friends or shared songs, and other filters do
     * nothing. Returning false for other actions leaves them to the default handling.
     */
    protected void configurarKeyboard() {
        TextView.OnEditorActionListener myListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    int ultimoFiltro = mSharedPreferences.getInt("ultimoFiltro", 0);
                    switch (ultimoFiltro) {
                        case 0:
                        case 1:
                        case 2:
                            resultadoBusqueda = false;
                            buscarArtistas();
                            break;
                        case 3:
                            filtrarUsuarios();
                            break;
                        case 4:
                            resultadoBusqueda = false;
                            filtrarAmigos();
                            break;
                        default:
                            break;
                    }
                    handled = true;
                }
                return handled;
            }
        };
        EditText txtbuscar = (EditText) findViewById(R.id.activity_peliculas_et_buscar);
        txtbuscar.setOnEditorActionListener(myListener);
    }

    /**
     * INVISIBLE rather than GONE keeps the weapon slot's space, so the top bar does not shift.
     */
    private void ocultarBotonArmas() {
        View btn1 = findViewById(R.id.btnWeapon);
        View btn2 = findViewById(R.id.btnWeaponImg);
        View btn3 = findViewById(R.id.tvWeap);
        btn1.setVisibility(View.INVISIBLE);
        btn2.setVisibility(View.INVISIBLE);
        btn3.setVisibility(View.INVISIBLE);
    }

    private void mostrarBotonArmas() {
        View btn1 = findViewById(R.id.btnWeapon);
        View btn2 = findViewById(R.id.btnWeaponImg);
        View btn3 = findViewById(R.id.tvWeap);
        btn1.setVisibility(View.VISIBLE);
        btn2.setVisibility(View.VISIBLE);
        btn3.setVisibility(View.VISIBLE);
    }

    /**
     * Partner dances use the gift slot, so the weapon controls are hidden here just as in
     * ocultarBotonArmas.
     */
    private void mostrarBotonArmasPartner() {
        View btn1 = findViewById(R.id.btnWeapon);
        View btn2 = findViewById(R.id.btnWeaponImg);
        View btn3 = findViewById(R.id.tvWeap);
        btn1.setVisibility(View.INVISIBLE);
        btn2.setVisibility(View.INVISIBLE);
        btn3.setVisibility(View.INVISIBLE);
    }

    /**
     * The filter is saved before loading, because finishedOk for reply 108, refreshLista and the
     * search actions all read "ultimoFiltro" to decide what to redraw. desdePantallaAmigos is
     * cleared since any filter leaves the friend view.
     */
    private void cargarCancionesDeFiltro(int cual, boolean solicitaRandom) {
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putInt("ultimoFiltro", cual);
        e.commit();
        EditText txtSearch = (EditText) findViewById(R.id.activity_peliculas_et_buscar);
        int hintId = R.string.search_by_artist;
        desdePantallaAmigos = false;
        switch (cual) {
            case 1: //favoritos
                ocultarBotonArmas();
                // Favourites are fetched with updateInfo (reply 113) only when "refreshFavs" is
                // set and the app is online; reply 113 clears the flag and draws the local list.
                // Runnable.run here is a plain call on this thread.
                boolean needRefresh = mSharedPreferences.getBoolean("refreshFavs", false);
                if (needRefresh && !FandanzApplication.modoOffline) {
                    Runnable rr = new Runnable() {
                        @Override
                        public void run() {
                            showLog(TAG, "runnable updateInfo favoritos");
                            updateInfo("favoritos", 113);
                        }
                    };
                    rr.run();
                } else {
                    cargarListadoFavoritos();
                }
                break;
            case 2: //last
                ocultarBotonArmas();
                // Last 25 dances, with repeats of the same title and artist dropped, so the first
                // dance seen for a song wins. Example: dances of A, B, A give the list A, B. An
                // empty list offers a random song instead.
                ArrayList<Dance> todos = Dance.getLastDances(25, DanceActivity.this);
                ArrayList<Song> canciones1 = new ArrayList<Song>();
                ArrayList<String> songsUsed = new ArrayList<String>();

                int tot = todos.size();
                for (int i = 0; i < tot; i++) {
                    Dance dance = todos.get(i);
                    Song cancion = dance.getSong();
                    if (cancion != null && !songsUsed.contains(cancion.getTitle()+"-"+cancion.getArtistName())) {
                        songsUsed.add(cancion.getTitle()+"-"+cancion.getArtistName());
                        canciones1.add(cancion);
                    }
                }
                this.canciones = canciones1;
                reloadListView(2);
                if (canciones1 == null || canciones1.size() <= 0) {
                    buscarCancionRandom();
                }
                break;
            case 0: //trending
                ocultarBotonArmas();
                // Trending reads the first 50 cached songs unless canciones still holds a list;
                // with nothing cached ReadSongsAsync2 is started instead.
                if (canciones == null) {
                    canciones = obtenerCancionesDeCache(0);
                }
                if (!(canciones != null && canciones.size() > 0)) {
                    ReadSongsAsync2 rsa2 = new ReadSongsAsync2();
                    rsa2.setActivity(this);
                    rsa2.execute();
                } else {
                    // Search text of two or more characters becomes the artist filter, so
                    // actualizarListadoCanciones applies it again to the new list.
                    EditText txtbuscar = (EditText) findViewById(R.id.activity_peliculas_et_buscar);
                    if (txtbuscar != null && (("" + txtbuscar.getText()).length() > 1)) {
                        this.artistNameFilter = "" + txtbuscar.getText();
                    }
                    this.actualizarListadoCanciones(0);
                }
                break;
            case 3: //users
                ocultarBotonArmas();
                // Duels are fetched (userChallenges/1, reply 108) while "refreshDuelo" is true,
                // which is also its default; reply 108 clears it and redraws filter 3.
                needRefresh = mSharedPreferences.getBoolean("refreshDuelo", true);
                if (needRefresh && !FandanzApplication.modoOffline) {
                    Runnable rr = new Runnable() {
                        @Override
                        public void run() {
                            showLog(TAG, "runnable userChallenges");
                            serviceTask("userChallenges/1", 108, null);
                        }
                    };
                    rr.run();
                } else {
                    cargarListadoDuelos(3);
                }
                hintId = R.string.search_opponent_by_name;
                break;
            case 4: //amigos
                mostrarBotonArmas();
                cargarListadoAmigos();
                hintId = R.string.search_opponent_by_name;
                break;
            case 5: //duelos
                ocultarBotonArmas();
                cargarListadoDuelos(5);
                break;
            case 6: //finalizados
                ocultarBotonArmas();
                cargarListadoDuelos(6);
                break;
            case 7: //duelos de pareja
                // Partner dances: the server request (reply 157) goes out and the local list is
                // drawn at once; reply 157 draws it again with fresh data.
                Runnable rr = new Runnable() {
                    @Override
                    public void run() {
                        showLog(TAG, "runnable userPartners (filtro duelos pareja)");
                        serviceTask("userPartners/0", 157, null);
                    }
                };
                rr.run();
                this.cargarListadoDuelos(7);
                break;
        }
        // Filters 3 and 4 search by opponent name; the rest keep the artist hint.
        txtSearch.setHint(hintId);
    }

    /**
     * Friends come from the server (updateInfo, reply 100) while "refreshFriends" is true, its
     * default; reply 100 clears the flag and calls this again, which then takes the local branch.
     */
    private void cargarListadoAmigos() {
        boolean needRefresh = mSharedPreferences.getBoolean("refreshFriends", true);
        if (needRefresh && !FandanzApplication.modoOffline) {
            Runnable rr = new Runnable() {
                @Override
                public void run() {
                    showLog(TAG, "runnable updateInfo amigos");
                    updateInfo("amigos", 100, false);
                }
            };
            rr.run();
        } else {
            ArrayList<Entidad> amigos = User.obtenerAmigos(getUserId_2(), this);
            ListView listv = (ListView) findViewById(R.id.list);
            if (amigos != null && amigos.size() > 0) {
                // Inserts a one-letter header User whenever the uppercase first letter changes.
                // Example: Ana, Andrés, Bea gives A, Ana, Andrés, B, Bea. Names of two characters
                // or fewer are left out, and a letter gets a single header only when friends
                // arrive ordered by name. The click handler tells headers apart by their
                // one-character name.
                ArrayList<Entidad> conLetras = new ArrayList<Entidad>();
                String ultLetra = "";
                for (Entidad amigoE : amigos) {
                    User amigo = (User) amigoE;
                    if (amigo.getName() != null && amigo.getName().length() > 2) {
                        if (!amigo.getName().substring(0, 1).toUpperCase(Locale.getDefault()).equals(ultLetra)) {
                            ultLetra = amigo.getName().substring(0, 1).toUpperCase(Locale.getDefault());
                            User letra = new User();
                            letra.setName(ultLetra);
                            conLetras.add(letra);
                        }
                        conLetras.add(amigo);
                    }
                }
                adapterAmigos = new FriendsListAdapter(this, android.R.layout.simple_list_item_2, conLetras);
                listv.setAdapter(adapterAmigos);
                listv.setTextFilterEnabled(true);
                listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        User user = (User) adapterAmigos.getItems().get(position);
                        boolean esLetra = (user.getName().length() == 1);
                        if (!esLetra) {
                        }
                    }
                });
            } else {
                // With no friends the flag is set again so the next visit fetches from the server,
                // and both the single row and the "addFriends" dialog lead to InvitarActivity.
                SharedPreferences.Editor miEditor = mSharedPreferences.edit();
                miEditor.putBoolean("refreshFriends", true);
                miEditor.commit();
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
                arrayAdapter.add(getString(R.string.btn_add_friends));
                listv.setAdapter(arrayAdapter);
                listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            Intent i = new Intent(DanceActivity.this, InvitarActivity.class);

                            startActivity(i);
                        }
                    }
                });
                showNoticeDialog(getString(R.string.sorry), getString(R.string.no_hay_amigos_aun), "http://media.example/assets/images/circle1.png", null, "addFriends");
            }
        }
    }

    /**
     * Setting aFriend makes uiPantallaInicial take the duel-friend branch and load shared songs;
     * desdePantallaAmigos then makes back return to the friends list and onStart reload filter 4.
     */
    public void clickDueloUser(User user) {
        setaFriend(user);
        uiPantallaInicial(false, true);
        desdePantallaAmigos = true;
    }

    /**
     * Same as clickDueloUser for a partner friend; with no gift yet, uiPantallaInicial opens the
     * gift section first.
     */
    public void clickPartnerUser(User user) {
        setaPartnerFriend(user);
        uiPantallaInicial(false, true);
        desdePantallaAmigos = true;
    }

    /**
     * One page of at most 50 cached songs starting at offset; onScroll passes the current list
     * size to get the next page.
     */
    private ArrayList<Song> obtenerCancionesDeCache(int offset) {
        return Song.obtenerTodas(50, offset, this);
    }

    /**
     * Favourites whose song is gone are skipped. Only songs whose source is ready can be danced
     * from here; others show an alert rather than a download. No favourites offers a random song.
     */
    private void cargarListadoFavoritos() {
        ArrayList<Favorito> todos = Favorito.obtenerTodos(this);
        ArrayList<Song> canciones1 = new ArrayList<Song>();
        for (Favorito fav : todos) {
            Song favSong = fav.getCancion();
            if (favSong != null) {
                canciones1.add(favSong);
            }
        }
        ListView listv = (ListView) findViewById(R.id.list);
        if (this.songsAdapter != null) {
            this.songsAdapter.notifyDataSetChanged();
        }
        songsAdapter = new SongsListAdapter(this, android.R.layout.simple_list_item_2, canciones1, calcularMaxCache());
        songsAdapter.notifyDataSetChanged();
        listv.setAdapter(this.songsAdapter);
        songsAdapter.setSeccion(1);
        songsAdapter.setUsarCeldaDuelos(false);
        listv.setTextFilterEnabled(true);
        listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (songsAdapter != null) {
                    Song hSong = songsAdapter.getItems().get(position);
                    if (hSong.isSourceReady()) {
                        selectSongToDance(hSong);
                    } else {
                        showNoticeDialog(getString(R.string.app_name_free), getString(R.string.download_alert), "http://media.example/assets/images/badges/duelo-ico-lose2.png", null, "nofav");
                    }
                }
            }
        });
        if (canciones1 == null || canciones1.size() <= 0) {
            buscarCancionRandom();
        }
    }

    /**
     * Builds the duel or partner list for filters 3, 5, 6 and 7 from local data; any other value
     * gives an empty list. The user id is reread from "user_id" (default "0") and parsed as an
     * int, so a non-numeric id throws. The method is synchronized on the activity for the whole
     * build.
     */
    public synchronized void cargarListadoDuelos(int filtro) {
        setUserId(mSharedPreferences.getString("user_id", "0"));
        int elUserId = Integer.parseInt(this.getUserId_2());
        int pending = 0;
        ArrayList<Entidad> collection = new ArrayList<Entidad>();
        // Filter 3: challenges whose local dance is done are skipped. Received ones count with
        // status 1 or 2, sent ones only with status 1. Example: a received challenge with status 2
        // counts, a sent one with status 2 does not. The count is saved as "badgePending".
        if (filtro == 3) {
            ArrayList<Entidad> collectionAux = Challenge.obtenerEnviadosYRecibidos(this.getUserId_2(), this);
            for (Entidad e : collectionAux) {
                Challenge aChallenge = (Challenge) e;
                Dance dnc = aChallenge.getDance();
                if (dnc != null && dnc.getDone() == 1) continue;
                if (aChallenge.getCreador().getIduser() != elUserId && (aChallenge.getStatus() == 2 || aChallenge.getStatus() == 1)) {
                    pending++;
                    collection.add(aChallenge);
                } else if (aChallenge.getCreador().getIduser() == elUserId && aChallenge.getStatus() == 1) {
                    pending++;
                    collection.add(aChallenge);
                }
            }
            SharedPreferences.Editor miEditor = mSharedPreferences.edit();
            miEditor.putInt("badgePending", pending);
            miEditor.commit();
        } else if (filtro == 6) {
            ArrayList<Entidad> collectionAux = Challenge.obtenerFinalizados(this.getUserId_2(), this);
            ArrayList<Entidad> collectionAux2 = Partner.obtenerFinalizados(this.getUserId_2(), this);
            for (Entidad e : collectionAux) {
                Challenge aChallenge = (Challenge) e;
                if (aChallenge.getStatus() != 6 && aChallenge.getStatus() != 5 && aChallenge.getStatus() != 8 && aChallenge.getStatus() != 7) {
                    continue;
                }
                collection.add(aChallenge);
            }
            for (Entidad e : collectionAux2) {
                Partner aChallenge = (Partner) e;
                if (aChallenge.getStatus() != 104) {
                    continue;
                }
                collection.add(aChallenge);
            }
            Collections.sort(collection, Collections.reverseOrder());
        } else if (filtro == 5) {
            ArrayList<Entidad> collectionAux = Challenge.obtenerEsperando(this.getUserId_2(), this);
            ArrayList<Entidad> collectionAux2 = Partner.obtenerEsperando(this.getUserId_2(), this);
            for (Entidad e : collectionAux) {
                Challenge aChallenge = (Challenge) e;
                if (aChallenge.getCreador().getIduser() == elUserId && aChallenge.getStatus() == 2) {
                    collection.add(aChallenge);
                } else {
                    Dance dnc = aChallenge.getDance();
                    if (dnc != null && dnc.getDone() == 1) {
                        collection.add(aChallenge);
                    }
                }
            }
            for (Entidad e2 : collectionAux2) {
                Partner aPartner = (Partner) e2;
                if (aPartner.getCreador().getIduser() == elUserId && aPartner.getStatus() == 2) {
                    collection.add(aPartner);
                } else {
                    Dance dnc = aPartner.getDance();
                    if (dnc != null && dnc.getDone() == 1) {
                        collection.add(aPartner);
                    }
                }
            }
            Collections.sort(collection, Collections.reverseOrder());
        } else if (filtro == 7) {
            ArrayList<Entidad> collectionAux = Partner.obtenerEnviadosYRecibidos(this.getUserId_2(), this);
            for (Entidad e : collectionAux) {
                Partner aPartner = (Partner) e;
                if (aPartner.getStatus() > 100 && aPartner.getStatus() <= 103) {
                    collection.add(aPartner);
                }
            }
        }
        ListView listv = (ListView) findViewById(R.id.list);
        // Empty list: one message row. For filters other than 7, tapping it starts a random match;
        // filters 3 and 5 also start one right away, so an empty duel list leads straight to a
        // random rival.
        if (collection.size() <= 0) {
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
            if (filtro == 5) {
                arrayAdapter.add(getString(R.string.no_tengo_duelos_esperando));
            } else if (filtro == 6) {
                arrayAdapter.add(getString(R.string.no_tengo_duelos_finalizados));
            } else if (filtro == 7) {
            	arrayAdapter.add(getString(R.string.tengo_duelos_pareja_recibidos_notyet));
            } else {
                arrayAdapter.add(getString(R.string.no_tengo_duelos_enviados_y_recibidos));
            }
            listv.setAdapter(arrayAdapter);
            if (filtro != 7) listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!cd.isConnectingToInternet()) {
                        showNoticeDialog(getString(R.string.sorry), getString(R.string.no_internet), "http://media.example/assets/images/circle2.png", null, "alert");
                    } else if (position == 0) {
                        buscarPartidaRandom();
                    }
                }
            });
            if (filtro == 5 || filtro == 3) {
                buscarPartidaRandom();
            }
        } else {
        	// Partner rows: only a partner dance waiting on this user can be danced. A ready song
        	// starts it; a song that needs a download is fetched unless its code starts with one
        	// of the two store-page prefixes, in which case openExternalMusicPartner opens the
        	// artist outside; anything else shows an alert.
        	if (filtro == 7) {
        		this.adapterPartners = new PartnersListAdapter(this, android.R.layout.simple_list_item_2, collection, elUserId);
                adapterPartners.setShowButtons(false);
                listv.setAdapter(adapterPartners);
                listv.setTextFilterEnabled(true);
                listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (!cd.isConnectingToInternet()) {
                            showNoticeDialog(getString(R.string.sorry), getString(R.string.no_internet), "http://media.example/assets/images/circle2.png", null, "alert");
                        } else if (collection != null && 1 + position <= collection.size() && adapterPartners != null && adapterPartners.getItems() != null) {
                            Partner partnerA = (Partner) adapterPartners.getItems().get(position);
                            if (partnerA.soyPendiente(elUserId)) {
                                setPartner(partnerA);
                                song = partnerA.getSong();
                                if (song != null) {
                                    if (song.isSourceReady()) {
                                    	iniciarBailePareja();
                                    } else if (song.needsDownload()) {
                                        if (!song.getIditunes().startsWith("http://m.7digital.com") && !song.getIditunes().startsWith("https://itunes.apple.com")) {
                                            downloadSongFromServer(song.getIditunesToDownload(), song.getTitle());
                                        } else {
                                            String artist = song.getArtistName();
                                            openExternalMusicPartner("7d", artist);
                                        }
                                    } else {
                                        showNoticeDialog(getString(R.string.app_name_free), getString(R.string.download_alert), "http://media.example/assets/images/badges/duelo-ico-lose2.png", null, "nofav");
                                    }
                                } else {
                                	showNoticeDialog(getString(R.string.app_name_free), getString(R.string.download_alert), "http://media.example/assets/images/badges/duelo-ico-lose2.png", null, "nofav");
                                }
                            }
                        }
                    }
                });
        	} else {
	            // Duel rows: filter 3 also shows delete buttons. A challenge waiting on this user
	            // is played as in the partner branch, with an interstitial unless esUsuarioVip.
	            // Any other row, partner dances in filters 5 and 6 included, opens
	            // NewsDetailActivity with the local feed or, when there is none, the id from
	            // getValorId.
	            adapterDuelos = new DuelosListAdapter(this, android.R.layout.simple_list_item_2, collection, elUserId);
	            adapterDuelos.setShowButtons(false);
	            if (filtro == 3) {
	                adapterDuelos.setShowDelete(true);
	            }
	            listv.setAdapter(adapterDuelos);
	            listv.setTextFilterEnabled(true);
	            listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                @Override
	                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                    if (!cd.isConnectingToInternet()) {
	                        showNoticeDialog(getString(R.string.sorry), getString(R.string.no_internet), "http://media.example/assets/images/circle2.png", null, "alert");
	                    } else if (collection != null && 1 + position <= collection.size() && adapterDuelos != null && adapterDuelos.getItems() != null) {
	                        FriendsGame duelo = (FriendsGame) adapterDuelos.getItems().get(position);
	                        if (duelo instanceof Challenge && duelo.soyPendiente(elUserId)) {
	                            setChallenge((Challenge) duelo);
	                            song = duelo.getSong();
	                            if (song != null) {
	                                if (song.isSourceReady()) {
	                                    if (!esUsuarioVip()) {
	                                        showAdmobInterstitial(DanceActivity.this, Constantes.TIPO_BAILE.DUELO);
	                                    } else {
	                                        iniciarDuelo();
	                                    }
	                                } else if (song.needsDownload()) {
	                                    if (!song.getIditunes().startsWith("http://m.7digital.com") && !song.getIditunes().startsWith("https://itunes.apple.com")) {
	                                        downloadSongFromServer(song.getIditunesToDownload(), song.getTitle());
	                                    } else {
	                                        String artist = song.getArtistName();
	                                        openExternalMusicPartner("7d", artist);
	                                    }
	                                } else {
	                                    showNoticeDialog(getString(R.string.app_name_free), getString(R.string.download_alert), "http://media.example/assets/images/badges/duelo-ico-lose2.png", null, "nofav");
	                                }
	                            } else {
	                                showNoticeDialog(getString(R.string.app_name_free), getString(R.string.download_alert), "http://media.example/assets/images/badges/duelo-ico-lose2.png", null, "nofav");
	                            }
	                        } else {
	                            Feed feed = Feed.obtenerPorChallengeId(Integer.parseInt(duelo.getValorId()), DanceActivity.this);
	                            Intent i = new Intent(DanceActivity.this, NewsDetailActivity.class);
	                            i.putExtra("nobutton", true);
	                            if (feed != null) {
	                                i.putExtra("feed", feed);
	                            } else {
	                                i.putExtra("feedChallengeId", Integer.parseInt(duelo.getValorId()));
	                            }
	                            startActivity(i);
	                        }
	                    }
	                }
	            });
        	}
        }
    }

    /**
     * Shows canciones for filter 2; section 4 also registers the server-search observer. A tap
     * that only downloads sets songToDownload, which the "download" dialog and dismissMyDialog
     * read after song and aSong.
     */
    private void reloadListView(int seccion) {
        ListView listv = (ListView) findViewById(R.id.list);
        if (this.songsAdapter != null) {
            this.songsAdapter.notifyDataSetChanged();
        }
        songsAdapter = new SongsListAdapter(this, android.R.layout.simple_list_item_2, canciones, calcularMaxCache());
        songsAdapter.setUsarCeldaDuelos(false);
        songsAdapter.notifyDataSetChanged();
        listv.setAdapter(this.songsAdapter);
        songsAdapter.setSeccion(seccion);
        if (seccion == 4) {
            registrarBusquedasEnServer();
        }
        listv.setTextFilterEnabled(true);
        listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (songsAdapter != null) {
                    Song songL = songsAdapter.getItems().get(position);
                    if (songL.isSourceReady()) {
                        selectSongToDance(songL);
                    } else if (songL.needsDownload()) {
                    	song = null; // the tapped row, not an earlier pick, is the one downloaded
                    	songToDownload = songL;
                    	downloadSongFromServer(songL.getIditunesToDownload(), songL.getTitle());
                    } else {
                        alertUser(getString(R.string.app_name_free), getString(R.string.download_alert));
                    }
                }
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView lw, int scrollState) {

    }

    /**
     * Loads the next cache page when the last row is visible. Both canciones and the adapter must
     * hold at least 50 songs, and lastOffset must be below the list size.
     */
    @Override
    public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

        switch (lw.getId()) {
            case R.id.list:
                //Sample calculation to determine if the last item is fully visible.
                if (lw.getAdapter() instanceof SongsListAdapter) {
                    SongsListAdapter songAd = (SongsListAdapter) lw.getAdapter();
                    ArrayList<Song> songsOnList = songAd.getItems();
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount && totalItemCount > 0 && this.canciones != null && this.canciones.size() >= 50 && songsOnList != null && songsOnList.size() >= 50 && lastOffset < this.canciones.size()) {
                        // Example: with 50 songs and lastOffset 0, lastOffset becomes 50 and the
                        // page at 50 is read. If 30 come back the list has 80 and lastOffset is
                        // set to 80, so paging stops. If 50 come back the list has 100 while
                        // lastOffset stays 50, so the next bottom reads offset 100.
                        lastOffset = this.canciones.size();
                        Toast.makeText(this, getString(R.string.reading_more), Toast.LENGTH_LONG).show();
                        ArrayList<Song> canciones1 = obtenerCancionesDeCache(lastOffset);
                        // A page equal to the current list is not appended; ultPos makes the
                        // redraw jump to where the old list ended.
                        if (this.canciones != null && canciones1 != null && canciones.size() > 0 && canciones1.size() > 0 && !this.canciones.equals(canciones1)) {
                            int ultPos = this.canciones.size();
                            if (canciones1.size() < 50) {
                                this.canciones.addAll(canciones1);
                                lastOffset = this.canciones.size();
                            } else {
                                this.canciones.addAll(canciones1);
                            }
                            this.actualizarListadoCanciones(ultPos);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shared songs with one user, cached per user id in "duelF"+id, with the save time in
     * "refreshDuels"+id; reply 117 fills both for a duel friend.
     */
    private void cargarCancionesEnComun(int iduser) {
        if (this.searchedData == null) {
            this.searchedData = new ArrayList<Song>();
        }
        int numMinutes = 15;// 15 minutos es lo refresco
        // The cache is used only when saved less than 15 minutes ago. A missing time defaults to
        // exactly 15 minutes ago, which is not after the cutoff, so the server is asked. Example:
        // saved 10 minutes ago, the time is after the cutoff, so the cache is used.
        long longDate = mSharedPreferences.getLong("refreshDuels" + iduser, (new Date().getTime() - (numMinutes * 60 * 1000)));
        Date ultFecha = new Date(longDate);
        Date esPosterior = new Date(new Date().getTime() - (numMinutes * 60 * 1000));
        String result = mSharedPreferences.getString("duelF" + iduser, "");
        if (!result.equals("") && esPosterior.before(ultFecha) && result != null) {
            updateListadoCanciones(result);
        } else {
            // The device locale's country goes into the request path and friend_id into the body;
            // the reply arrives as code 117.
            String countryCode = getResources().getConfiguration().locale.getCountry();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("friend_id", "" + iduser);
            prepareServiceTask("sharedSongs/" + countryCode, 117, map);
        }
    }

    /**
     * Dispatches each server reply by the code its request passed; codes not listed here do
     * nothing.
     */
    @Override
    public void finishedOk(int screen, String respuesta) {
        if (this.songsAdapter != null) {
            this.songsAdapter.notifyDataSetChanged();
        }
        // Only a duel friend's reply is cached; for a partner friend the shared songs are shown
        // but not stored.
        if (screen == 117) {
            if (this.getaFriend() != null) {
                SharedPreferences.Editor ed = mSharedPreferences.edit();
                ed.putString("duelF" + this.getaFriend().getIduser(), respuesta);
                ed.putLong("refreshDuels" + this.getaFriend().getIduser(), new Date().getTime());
                ed.commit();
            }
            updateListadoCanciones(respuesta);
        } else if (screen == 152 || screen == 148) {

        } else if (screen == 118) {
            crearDuelo(respuesta);
        } else if (screen == 156) {        	
            crearPartnerDance(respuesta);
        } else if (screen == 134) {
            jugarRandom(respuesta);
        } else if (screen == 135) {
            updateListadoCancionesServer(respuesta);
        } else if (screen == 113) { //update de los favoritos
            SharedPreferences.Editor miEditor = mSharedPreferences.edit();
            miEditor.putBoolean("refreshFavs", false);
            miEditor.commit();
            cargarListadoFavoritos();
        } else if (screen == 157){
            this.cargarListadoDuelos(7);
        } else if (screen == 108) {
            // Reply 108 (userChallenges) clears "refreshDuelo" and stores the refresh time, then
            // redraws whichever of filters 3, 5 or 6 is saved; other filters are left as they are.
            boolean needRefresh = mSharedPreferences.getBoolean("refreshDuelo", false);
            if (needRefresh) {
                SharedPreferences.Editor miEditor = mSharedPreferences.edit();
                miEditor.putBoolean("refreshDuelo", false);
                miEditor.putLong("lastRefreshed", new Date().getTime());
                miEditor.commit();
            }
            int ultimoFiltro = mSharedPreferences.getInt("ultimoFiltro", 3);
            if (ultimoFiltro == 3) {
                cargarListadoDuelos(3);
            } else if (ultimoFiltro == 5) {
            	cargarCancionesDeFiltro(5, false);
            } else if (ultimoFiltro == 6) {
            	cargarCancionesDeFiltro(6, false);
            }
        } else if (screen == 127) {
            // Reply 127 (getProducts) marks products as fresh and reopens the section
            // mostrarProductos saved, which now takes the local branch.
            SharedPreferences.Editor miEditor = mSharedPreferences.edit();
            miEditor.putBoolean("refreshProd", false);
            miEditor.commit();
            int seccion = mSharedPreferences.getInt("lastSection", 1);
            this.mostrarProductos(seccion);
        } else if (screen == 140) {
            // Code 140 confirms a purchase. The bought item is then equipped in its own section,
            // as an owned item is.
            Map<String, String> gaEvent = MapBuilder.createEvent("Store", "Buy Product", "Success " + this.selectedItem.getIdproduct(), Long.valueOf(2)).build();
            EasyTracker.getInstance(this).send(gaEvent);
            this.seleccionarItemComprado(this.selectedItem.getSection(), this.selectedItem);
        } else if (screen == 100) {
            // Reply 100 clears "refreshFriends", so the following call to cargarListadoAmigos
            // draws from local data instead of asking again.
            SharedPreferences.Editor miEditor = mSharedPreferences.edit();
            miEditor.putBoolean("refreshFriends", false);
            miEditor.commit();
            cargarListadoAmigos();
        } else if (screen == 130) {
            // Reply 130 stores the device id and clears the registration flag.
            SharedPreferences.Editor miEditor = mSharedPreferences.edit();
            miEditor.putString("device_id", respuesta);
            miEditor.commit();
            estaRegistrandoDevice = false;
        } else if (screen == 145) {
            // resultadoBusqueda is set before the list is rebuilt, so the search observer does not
            // send the same search again.
            resultadoBusqueda = true;
            updateSearchSong(respuesta);
        }
    }

    /**
     * Replaces canciones with the songs in "founded" and redraws from the top. An "errorNumber"
     * reply shows the server error and a reply without "founded" shows a no-results alert. A parse
     * error stops the loop, leaving the songs added so far in canciones without a redraw.
     */
    private void updateSearchSong(String result) {
        if (result.length() > 0) {
            try {
                JSONObject jsonO = new JSONObject(result);
                if (jsonO.has("errorNumber")) {
                    alertaErrorServer(getString(R.string.search_song_error), jsonO);
                } else if (jsonO.has("founded")) {
                    if (this.canciones != null) {
                        this.canciones.clear();
                    } else {
                        this.canciones = new ArrayList<Song>();
                    }
                    JSONArray rta = jsonO.getJSONArray("founded");
                    int rl = rta.length();
                    for (int i = 0; i < rl; i++) {
                        JSONObject dic = (JSONObject) rta.get(i);
                        int elId = dic.getInt("id");
                        int aid = dic.getInt("aid");
                        int albumid = dic.getInt("album_id");
                        int length = dic.getInt("length");
                        String album = dic.getString("album");
                        String idItunes = dic.getString("idItunes");
                        String title = dic.getString("song");
                        String artist = dic.getString("artist");
                        String provider = dic.getString("provider");
                        String artist_image = dic.getString("artistImage");
                        int seek = dic.getInt("seek");
                        Song unaSong = checkearSong(elId, idItunes, title, aid, artist, albumid, album, provider, seek, length, artist_image);
                        this.canciones.add(unaSong);
                    }
                    this.actualizarListadoCanciones(0);
                } else {
                    this.alertUser(getString(R.string.no_reportes_titulo), getString(R.string.no_reportes_mensaje));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reply 134 (newRandom): loads the rival and a song both users share, then asks the user to
     * accept. Accepting ("randomDuelo") calls solicitarDuelo with randomSong; refusing clears
     * aFriend and song.
     */
    private void jugarRandom(String respuesta) {
        if (respuesta.length() > 0) {
            try {
                JSONObject jsonO = new JSONObject(respuesta);
                if (jsonO.has("errorNumber")) {
                    this.alertaErrorServer(getString(R.string.app_name), jsonO);
                } else if (jsonO.has("rival")) {
                    vengoDeRandom = true;
                    JSONObject dic = jsonO.getJSONObject("rival");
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
                    // The rival is reused by id when known locally; otherwise it is built from the
                    // reply and saved.
                    User friend = User.obtenerId(elId, this);
                    if (friend == null) {
                        friend = new User(elId, nombre, avatar, 0, level, xp, score, rank, pais, iso, shares);
                        friend.save(this);
                    }
                    setaFriend(friend);
                    JSONObject dic2 = jsonO.getJSONObject("shared");
                    int songId = dic2.getInt("id");
                    int aid = dic2.getInt("aid");
                    int albumid = dic2.getInt("album_id");
                    int length = dic2.getInt("length");
                    String album = dic2.getString("album");
                    String idItunes = dic2.getString("idItunes");
                    String title = dic2.getString("song");
                    String artist = dic2.getString("artist");
                    String artist_image = dic2.getString("artistImage");
                    String provider = dic2.getString("provider");
                    // seek is optional in this reply and defaults to 0.
                    int seek = 0;
                    if (dic2.has("seek")) {
                        seek = dic2.getInt("seek");
                    }
                    Song song = checkearSong(songId, idItunes, title, aid, artist, albumid, album, provider, seek, length, artist_image);
                    this.setSong(song);
                    randomSong = song;
                    // An http artist image is passed as a URL; otherwise the song's 55 by 55
                    // artwork is used, or the dummy drawable when it has none.
                    String ruta2 = song.getArtist_image();
                    if (ruta2 != null && !ruta2.equals("") && ruta2.startsWith("http://")) {
                        this.showNoticeDialog(friend.getName().toUpperCase(Locale.getDefault()), getString(R.string.random_duel_explain) + " " + song.getTitle().toUpperCase(Locale.getDefault()) + " " + getString(R.string.random_duel_explain2) + " " + song.getArtistName().toUpperCase(Locale.getDefault()) + "?", friend.getAvatar(), ruta2, "randomDuelo");
                    } else {
                        Bitmap bmp = song.getArtwork(this.getResources().getDisplayMetrics(), this.getResources(), 1, 55, 55);
                        if (bmp == null) {
                            bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.artwork_dummy_55div2);
                            this.showNoticeDialog(friend.getName().toUpperCase(Locale.getDefault()), getString(R.string.random_duel_explain) + " " + song.getTitle().toUpperCase(Locale.getDefault()) + " " + getString(R.string.random_duel_explain2) + " " + song.getArtistName().toUpperCase(Locale.getDefault()) + "?", "randomDuelo", null, bmp, friend.getAvatar(), null);
                        } else {
                            this.showNoticeDialog(friend.getName().toUpperCase(Locale.getDefault()), getString(R.string.random_duel_explain) + " " + song.getTitle().toUpperCase(Locale.getDefault()) + " " + getString(R.string.random_duel_explain2) + " " + song.getArtistName().toUpperCase(Locale.getDefault()) + "?", "randomDuelo", null, ImageHelper.getRoundedCornerBitmap(bmp, 0), friend.getAvatar(), null);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reply 118 (newChallenge): stores the new challenge locally with status 1, this user as
     * creator and aFriend as rival, carrying song and weapon. The duel then starts, or the song is
     * downloaded first when it needs it.
     */
    private void crearDuelo(String respuesta) {
        if (respuesta.length() > 0) {
            try {
                JSONObject jsonO = new JSONObject(respuesta);
                if (jsonO.has("errorNumber")) {
                    this.alertaErrorServer(getString(R.string.app_name), jsonO);
                } else if (jsonO.has("challenge_id")) {
                    int elId = jsonO.getInt("challenge_id");
                    Challenge duelo = new Challenge();
                    duelo.setIdchallenge(elId);
                    duelo.setStatus(1);
                    duelo.setFecha(new Date());
                    duelo.setCreador(miUsuario());
                    duelo.setRival(this.getaFriend());
                    duelo.setSong(this.getSong());
                    duelo.setWeapon(weapon);
                    duelo.saveOrUpdate(this);
                    setChallenge(duelo);
                    if (song.needsDownload()) {
                        downloadSongFromServer(song.getIditunesToDownload(), song.getTitle());
                    } else {
                        if (!esUsuarioVip()) {
                            showAdmobInterstitial(this, Constantes.TIPO_BAILE.DUELO);
                        } else {
                            iniciarDuelo();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reply 156 (newPartnerDance): like crearDuelo, but with status 101, aPartnerFriend as rival
     * and the gift stored as the weapon. No interstitial is shown on this path.
     */
    private void crearPartnerDance(String respuesta) {
        if (respuesta.length() > 0) {
            try {
                JSONObject jsonO = new JSONObject(respuesta);
                showLog(TAG, "crearPartnerDance, respuesta: " + respuesta);
                if (jsonO.has("errorNumber")) {
                    this.alertaErrorServer(getString(R.string.app_name), jsonO);
                } else if (jsonO.has("partner_id")) {
                    int elId = jsonO.getInt("partner_id");
                    Partner myPartner = new Partner();
                    myPartner.setIdpartner(elId);
                    myPartner.setStatus(101);
                    myPartner.setFecha(new Date());
                    myPartner.setCreador(miUsuario());
                    myPartner.setRival(this.getaPartnerFriend());
                    myPartner.setSong(this.getSong());
                    myPartner.setWeapon(gift);
                    myPartner.saveOrUpdate(this);
                    setPartner(myPartner);
                    if (song.needsDownload()) {
                        downloadSongFromServer(song.getIditunesToDownload(), song.getTitle());
                    } else {
                        iniciarBailePareja();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds and saves a Dance with the current song and accessory and the expert mode from
     * "modoExperto" (default 0), before iniciarCancion launches it.
     */
    public void iniciarBailePareja() {
        this.canciones = null;
        Dance dance = new Dance();
        dance.setUser(this.getUsuario());
        dance.setSong(this.getSong());
        dance.setAccesory(this.accesory);
        dance.setExpert(mSharedPreferences.getInt("modoExperto", 0));
        dance.save(DanceActivity.this);
        this.currentDance = dance;
        iniciarCancion();
    }

    /**
     * Same steps as iniciarBailePareja; which kind of dance runs depends on challenge and partner,
     * which startDancingActivity passes on.
     */
    public void iniciarDuelo() {
        this.canciones = null;
        Dance dance = new Dance();
        dance.setUser(this.getUsuario());
        dance.setSong(this.getSong());
        dance.setAccesory(this.accesory);
        dance.setExpert(mSharedPreferences.getInt("modoExperto", 0));
        dance.save(DanceActivity.this);
        this.currentDance = dance;
        iniciarCancion();
    }

    /**
     * Reply 117 (sharedSongs): fills searchedData with shared songs and suggestions with suggested
     * ones, then draws both through refreshLista.
     */
    private void updateListadoCanciones(String respuesta) {
        boolean aceptaYoutube = true;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            aceptaYoutube = false;
        }
        if (respuesta.length() > 0) {
            try {
                JSONObject jsonO = new JSONObject(respuesta);
                if (jsonO.has("errorNumber")) {
                    this.alertaErrorServer(getString(R.string.app_name), jsonO);
                } else if (jsonO.has("shared")) {
                    JSONArray rta = jsonO.getJSONArray("shared");
                    int rl = rta.length();
                    this.searchedData.clear();
                    for (int i = 0; i < rl; i++) {
                        JSONObject dic = (JSONObject) rta.get(i);
                        int elId = dic.getInt("id");
                        int aid = dic.getInt("aid");
                        int albumid = dic.getInt("album_id");
                        int length = dic.getInt("length");
                        String album = dic.getString("album");
                        String idItunes = dic.getString("idItunes");
                        String title = dic.getString("song");
                        String artist = dic.getString("artist");
                        String provider = dic.getString("provider");
                        String artist_image = dic.getString("artistImage");
                        int seek = 0;
                        if (dic.has("seek")) {
                            seek = dic.getInt("seek");
                        }
                        if (idItunes != null && !idItunes.equals("")) {
                            if (!idItunes.startsWith("rtsp://") || aceptaYoutube) {
                                Song song = checkearSong(elId, idItunes, title, aid, artist, albumid, album, provider, seek, length, artist_image);
                                this.searchedData.add(song);
                            }
                        }
                    }
                    this.suggestions.clear();
                    if (jsonO.has("suggest")) {
                        rta = jsonO.getJSONArray("suggest");
                        rl = rta.length();
                        for (int i = 0; i < rl; i++) {
                            JSONObject dic = (JSONObject) rta.get(i);
                            String idItunes = dic.getString("idItunes");
                            String title = dic.getString("song");
                            String artist2 = dic.getString("artist");
                            Song song = new Song();
                            song.setTitle(title);
                            // Each suggested song gets its artist by name, created and saved when
                            // not stored yet; it carries only title, artist and code.
                            Artist artist = Artist.obtenerName(artist2, this);
                            if (artist == null) {
                                artist = new Artist();
                                artist.setName(artist2);
                                artist.save(this);
                            }
                            song.setArtist(artist);
                            if (idItunes != null && !idItunes.equals("")) {
                                song.setIditunes(idItunes);
                                this.suggestions.add(song);
                            }
                        }
                    }
                    refreshLista();
                } else {
                    this.alertUser(getString(R.string.no_reportes_titulo), getString(R.string.no_reportes_mensaje));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reply 135 (freeSongsList): fills searchedData from "serverSongs". suggestions is not cleared
     * here, so whatever the last shared-songs reply left is appended by refreshLista.
     */
    private void updateListadoCancionesServer(String respuesta) {
        if (respuesta.length() > 0) {
            try {
                JSONObject jsonO = new JSONObject(respuesta);
                if (jsonO.has("errorNumber")) {
                    this.alertaErrorServer(getString(R.string.app_name), jsonO);
                } else if (jsonO.has("serverSongs")) {
                    JSONArray rta = jsonO.getJSONArray("serverSongs");
                    int rl = rta.length();
                    // A dance started from this screen leaves searchedData null.
                    if (this.searchedData == null) {
                        this.searchedData = new ArrayList<Song>();
                    }
                    this.searchedData.clear();
                    for (int i = 0; i < rl; i++) {
                        JSONObject dic = (JSONObject) rta.get(i);
                        int elId = dic.getInt("id");
                        int aid = dic.getInt("aid");
                        int albumid = dic.getInt("album_id");
                        int length = dic.getInt("length");
                        String album = dic.getString("album");
                        String idItunes = dic.getString("idItunes");
                        String title = dic.getString("song");
                        String artist2 = dic.getString("artist");
                        String provider = dic.getString("provider");
                        String artist_image = dic.getString("artistImage");
                        int seek = 0;
                        if (dic.has("seek")) {
                            seek = dic.getInt("seek");
                        }
                        Song song = checkearSong(elId, idItunes, title, aid, artist2, albumid, album, provider, seek, length, artist_image);
                        this.searchedData.add(song);
                    }
                    refreshLista();
                } else {
                    this.alertUser(getString(R.string.no_reportes_titulo), getString(R.string.no_reportes_mensaje));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws searchedData with suggestions appended into the same list. A tap decides by state in
     * this order: download, existing challenge, existing partner dance, duel request, partner
     * request, then solo dance.
     */
    private void refreshLista() {
        ListView listView = (ListView) findViewById(R.id.list);
        if (suggestions.size() > 0) {
            this.searchedData.addAll(suggestions);
        }
        if (this.songsAdapter != null) {
            this.songsAdapter.notifyDataSetChanged();
        }
        songsAdapter = new SongsListAdapter(this, R.layout.songs_list_row, this.searchedData, calcularMaxCache());
        int seccion = mSharedPreferences.getInt("ultimoFiltro", 0);
        if (seccion == 4) {
            songsAdapter.setSeccion(4);
        } else {
            songsAdapter.setSeccion(0);
        }
        this.registrarBusquedasEnServer();
        songsAdapter.notifyDataSetChanged();
        listView.setAdapter(songsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (songsAdapter != null) {
                    ArrayList<Song> ll = songsAdapter.getItems();
                    if (ll != null && ll.size() > 0 && (ll.size() - 1) >= position) {
                        Song songa = ll.get(position);
                        if (songa != null && songa.needsDownload()) {
                            // Store-page codes cannot be downloaded, so the artist is opened with
                            // openExternalMusicPartner. For other codes song is set too, so
                            // dismissMyDialog rewrites this song's path and uiPantallaInicial
                            // carries on with it.
                            if (!songa.getIditunes().startsWith("http://m.7digital.com") && !songa.getIditunes().startsWith("https://itunes.apple.com")) {
	                            setSong(songa);
	                            songToDownload = songa;
	                            downloadSongFromServer(songa.getIditunesToDownload(), songa.getTitle());
                            } else {
                            	String artist = songa.getArtistName();
                    	    	openExternalMusicPartner("7d", artist);
                            }
                        } else if (songa != null && getChallenge() != null) {
                            setSong(songa);
                            if (!esUsuarioVip()) {
                                showAdmobInterstitial(DanceActivity.this, Constantes.TIPO_BAILE.DUELO);
                            } else {
                                iniciarDuelo();
                            }
                        } else if (songa != null && getPartner() != null) {
                            setSong(songa);
                            if (!esUsuarioVip()) {
                                showAdmobInterstitial(DanceActivity.this , Constantes.TIPO_BAILE.PAREJA);
                            } else {
                                iniciarBailePareja();
                            }
                        } else if (songa != null && aFriend != null) {
                            solicitarDuelo(songa);
                        } else if (songa != null && aPartnerFriend != null) {
                            solicitarBailePartner(songa);
                        } else if (songa != null) {
                            if (songa.isSourceReady()) {
                                selectSongToDance(songa);
                            } else if (songa.needsDownload()) {
                            	song = null; // the tapped row, not an earlier pick, is the one downloaded
                            	songToDownload = songa;
                            	downloadSongFromServer(songa.getIditunesToDownload(), songa.getTitle());
                            } else {
                                showNoticeDialog(getString(R.string.app_name_free), getString(R.string.download_alert), "http://media.example/assets/images/badges/duelo-ico-lose2.png", null, "nofav");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends newChallenge/ with the friend id, song code and song id; reply 118 goes to crearDuelo.
     * song is set even when no friend is set, and then nothing is sent.
     */
    private void solicitarDuelo(Song songa) {
        if (songa != null) {
            this.setSong(songa);
            HashMap<String, String> map = new HashMap<String, String>();
            if (this.getaFriend() != null) {
                map.put("friend_id", "" + this.getaFriend().getIduser());
                map.put("songCode", songa.getIditunes());
                map.put("songId", "" + songa.getIdsong());
                prepareServiceTask("newChallenge/", 118, map);
                Map<String, String> gaEvent = MapBuilder.createEvent("Dance", "Duel", "User create new Challenge", Long.valueOf(1)).build();
                EasyTracker.getInstance(this).send(gaEvent);
            }
        }
    }

    /**
     * A partner request needs a gift; without one a "partner_mandatory_gift" dialog opens, whose
     * accept shows the gift section. Reply 156 goes to crearPartnerDance.
     */
    private void solicitarBailePartner(Song songa) {
        if (gift == null) {
            showNoticeDialog(getString(R.string.sorry), getString(R.string.gifts_mandatory), "http://media.example/assets/images/circle2.png", null, "partner_mandatory_gift");
        } else if (songa != null) {
            this.setSong(songa);
            HashMap<String, String> map = new HashMap<String, String>();
            if (this.getaPartnerFriend() != null) {
                map.put("friend_id", "" + this.getaPartnerFriend().getIduser());
                map.put("songCode", songa.getIditunes());
                map.put("songId", "" + songa.getIdsong());
                map.put("gift", "" + gift.getIdproduct());
                serviceTask("newPartnerDance/", 156, map);
                Map<String, String> gaEvent = MapBuilder.createEvent("Dance", "Partner", "User create new Partner Dance", Long.valueOf(1)).build();
                EasyTracker.getInstance(this).send(gaEvent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The filter saved before the click decides how search behaves and whether the invite and
        // all-songs buttons refresh or reload.
        int ultimoFiltro = mSharedPreferences.getInt("ultimoFiltro", 0);
        switch (v.getId()) {
            case R.id.btnListaSuperPartners:
                this.limpiarBotonesFiltros();
                ((Button) v).setBackgroundResource(R.drawable.btn_gradiente3);
                this.cargarCancionesDeFiltro(7, false);
                break;
            case R.id.imgClose:
                // Closing the store panel shows flayggs again, fades out main_container and
                // removes the close listener until mostrarProductos sets it again.
                View s2 = findViewById(R.id.flayggs);
                s2.setVisibility(View.VISIBLE);
                View sv = findViewById(R.id.main_container);
                hideTabAnimated(sv);
                v.setOnClickListener(null);
                break;
            case R.id.btnBuscar:
                switch (ultimoFiltro) {
                    case 0:
                    case 1:
                    case 2:
                        resultadoBusqueda = false;
                        this.buscarArtistas();
                        break;
                    case 3:
                        this.filtrarUsuarios();
                        break;
                    case 4:
                        resultadoBusqueda = false;
                        this.filtrarAmigos();
                        break;
                    default:
                        break;
                }
                break;
            case R.id.btnGift:
                sv = findViewById(R.id.main_container);
                // The gift button toggles the store: partner mode opens gifts (8), otherwise
                // accessories (1).
                if (sv.isShown()) {
                    ocultarSelectorProductos();
                } else {
                    if (aPartnerFriend != null) {
                        this.mostrarProductos(8);
                    } else {
                        this.mostrarProductos(1);
                    }
                }
                break;
            case R.id.btnWeapon:
                sv = findViewById(R.id.main_container);
                if (sv.isShown()) {
                    ocultarSelectorProductos();
                } else if (bailaAmigos || getaFriend() != null) {
                    this.mostrarProductos(2);
                } else {
                    showNoticeDialog(getString(R.string.app_name_free), getString(R.string.weapon_available), "http://media.example/assets/images/badges/duelo-ico-lose2.png", null, "nofav");
                }
                break;
            case R.id.btnFB:
                Intent i = new Intent(DanceActivity.this, InvitarFbActivity.class);
                startActivityAnimated(i);
                break;
            case R.id.btnListaSuperInviteFriends:
                this.limpiarBotonesFiltros();
                Button btn = (Button) v;
                btn.setBackgroundResource(R.drawable.btn_gradiente2);
                // A second tap on the already selected filter 3 only refreshes from the server;
                // reply 108 redraws it.
                if (ultimoFiltro != 3) {
                    // amigos
                    this.cargarCancionesDeFiltro(3, false);//users
                } else {
                    Runnable rr = new Runnable() {
                        @Override
                        public void run() {
                            showLog(TAG, "runnable userChallenges 1");
                            serviceTask("userChallenges/1", 108, null);
                        }
                    };
                    rr.run();
                }
                break;
            case R.id.btnListaSuper:
                this.limpiarBotonesFiltros();
                Button btn2 = (Button) v;
                btn2.setBackgroundResource(R.drawable.btn_gradiente2);
                // Coming from another filter, canciones holds that filter's songs, so it is
                // dropped and trending rereads the cache.
                if (ultimoFiltro != 0) {
                    canciones = null;
                }
                this.cargarCancionesDeFiltro(0, false); //trending
                break;
            case R.id.btnListaSuperLast:
                this.limpiarBotonesFiltros();
                Button btn4 = (Button) v;
                btn4.setBackgroundResource(R.drawable.btn_gradiente2);
                // ultimos
                this.cargarCancionesDeFiltro(2, false); //last
                break;
            case R.id.btnListaSuperTrending:
                this.limpiarBotonesFiltros();
                Button btn3 = (Button) v;
                btn3.setBackgroundResource(R.drawable.btn_gradiente2);
                this.cargarCancionesDeFiltro(1, false); //favoritos
                break;
            case R.id.btnListaSuperRandomSong:
                // The random/friends filter needs a connection; without one only the alert shows
                // and the highlight does not move.
                if (!cd.isConnectingToInternet()) {
                    showNoticeDialog(getString(R.string.sorry), getString(R.string.no_internet), "http://media.example/assets/images/circle2.png", null, "alert");
                } else {
                    this.limpiarBotonesFiltros();
                    Button btn8 = (Button) v;
                    btn8.setBackgroundResource(R.drawable.btn_gradiente2);
                    this.cargarCancionesDeFiltro(4, false); //amigos
                }
                break;
            case R.id.btnListaSuperChallenges:
                this.limpiarBotonesFiltros();
                Button btn9 = (Button) v;
                btn9.setBackgroundResource(R.drawable.btn_gradiente2);
                // Challenges and finished duels ask the server (userChallenges/2 and /3, reply
                // 108) and draw the local list at once; the reply redraws with fresh data.
                Runnable rr = new Runnable() {
                    @Override
                    public void run() {
                        showLog(TAG, "runnable userChallenges");
                        serviceTask("userChallenges/2", 108, null);
                    }
                };
                rr.run();
                this.cargarCancionesDeFiltro(5, false); //duelos
                break;
            case R.id.rbListaSuperFinalizados:
                this.limpiarBotonesFiltros();
                Button btn10 = (Button) v;
                btn10.setBackgroundResource(R.drawable.btn_gradiente2);
                Runnable rr2 = new Runnable() {
                    @Override
                    public void run() {
                        showLog(TAG, "runnable userChallenges 3");
                        serviceTask("userChallenges/3", 108, null);
                    }
                };
                rr2.run();
                this.cargarCancionesDeFiltro(6, false); //finalizados
                break;
            case R.id.btnBack:
                this.onBackPressed();
                break;
        }
    }

    /**
     * Filters the song list by the search text, or reloads shared songs when a duel friend is set
     * and the text is empty; nothing is filtered without an adapter. iniciaBusqueda lets the
     * observer send the text to the server if the filter leaves no rows.
     */
    private void buscarArtistas() {
        EditText txtbuscar = (EditText) findViewById(R.id.activity_peliculas_et_buscar);
        String busqueda = "" + txtbuscar.getText();
        if (this.songsAdapter != null) {
            if (this.aFriend == null || busqueda.length() > 0) {
                showLog(TAG, "Se buscan canciones sin ser en común");
                this.artistNameFilter = "";
                this.songsAdapter.getFilter().filter(busqueda);
                iniciaBusqueda = true;
            } else {
                showLog(TAG, "Se buscan canciones en común");
                this.cargarCancionesEnComun(getaFriend().getIduser());
            }
        }
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(txtbuscar.getWindowToken(), 0);
    }

    /**
     * Filters the duel list by user name when one is shown, then hides the keyboard.
     */
    private void filtrarUsuarios() {
        EditText txtbuscar = (EditText) findViewById(R.id.activity_peliculas_et_buscar);
        if (adapterDuelos != null) {
            String username = "" + txtbuscar.getText();
            this.adapterDuelos.notifyDataSetChanged();
            this.adapterDuelos.getFilter().filter(username);
        }
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(txtbuscar.getWindowToken(), 0);
    }

    /**
     * In a friend's shared-songs view, filters songs as buscarArtistas does; in the friends list,
     * filters friends by name.
     */
    private void filtrarAmigos() {
        EditText txtbuscar = (EditText) findViewById(R.id.activity_peliculas_et_buscar);
        if (desdePantallaAmigos) {
            if (this.songsAdapter != null) {
                String busqueda = "" + txtbuscar.getText();
                // The text is applied here, so it is not left as a pending artist filter: a later
                // rebuild of the list (the server's search reply) would clear and filter it again.
                this.artistNameFilter = "";
                if (this.aFriend == null || busqueda.length() > 0) {
                    this.songsAdapter.notifyDataSetChanged();
                    this.songsAdapter.getFilter().filter(busqueda);
                    iniciaBusqueda = true;
                } else {
                	cargarCancionesEnComun(getaFriend().getIduser());
                }
            }
        } else {
            if (this.adapterAmigos != null) {
                String username = "" + txtbuscar.getText();
                this.adapterAmigos.notifyDataSetChanged();
                this.adapterAmigos.getFilter().filter(username);
            }
        }
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(txtbuscar.getWindowToken(), 0);
    }

    /**
     * Runs only when the panel is shown; same steps as the close button, except that the close
     * listener stays.
     */
    private void ocultarSelectorProductos() {
        View sv = findViewById(R.id.main_container);
        View s2 = findViewById(R.id.flayggs);
        if (sv.isShown()) {
            s2.setVisibility(View.VISIBLE);
            hideTabAnimated(sv);
        }
    }

    /**
     * While "refreshProd" is true (its default) and the app is online, products are fetched
     * (getProducts/, reply 127) with the section saved as "lastSection"; the reply clears the flag
     * and calls this again. Otherwise the panel opens with the section's products from local data
     * for the user's xp.
     */
    private void mostrarProductos(int seccion) {
        User miUser = this.getUsuario();
        showLog(TAG, "mostrarProductos");
        if (miUser == null) {
            showLog(TAG, "miUser es NULO");
            return;
        }
        View imgClose = findViewById(R.id.imgClose);
        imgClose.setOnClickListener(this);
        boolean needRefresh = mSharedPreferences.getBoolean("refreshProd", true);
        showLog(TAG, "needsRefresh: " + needRefresh + ", modo offline: " + FandanzApplication.modoOffline);
        if (needRefresh && !FandanzApplication.modoOffline) {
            SharedPreferences.Editor miEditor = mSharedPreferences.edit();
            miEditor.putInt("lastSection", seccion);
            miEditor.commit();
            Runnable rr = new Runnable() {
                @Override
                public void run() {
                    showLog(TAG, "runnable getProducts");
                    prepareServiceTask("getProducts/", 127);
                }
            };
            rr.run();
        } else {
            View sv = findViewById(R.id.main_container);
            View s2 = findViewById(R.id.flayggs);
            TextView tvLegend = (TextView) findViewById(R.id.activity_store_legend);
            // Gifts (section 8) have their own legend.
            if (seccion == 8) {
                tvLegend.setText(getString(R.string.items_gift_discount));
            } else {
                tvLegend.setText(getString(R.string.items_disfruta2));
            }
            s2.setVisibility(View.GONE);
            if (!sv.isShown()) {
                showTabAnimated(sv);
            }
            ArrayList<Product> todos = Product.obtenerSeccion(seccion, miUser.getXp(), this);
            showLog(TAG, "Todos los productos: " + todos.size());
            for (Product producto : todos) {
                showLog(TAG, "Producto: " + producto.getTitle() + ", tipo: " + producto.getKind() + ", min xp: " + producto.getMinXp() + ", qty: " + producto.getQty());
            }
            ArrayList<ArrayList<Product>> collection = new ArrayList<ArrayList<Product>>();
            int tot = todos.size();
            ArrayList<Product> fila = new ArrayList<Product>();
            int secActual = 0;
            showLog(TAG, "Seccion : " + seccion + ", user xp: " + miUser.getXp() + ", size: " + tot);
            // Groups consecutive products by section into rows, starting a new row whenever the
            // section changes. Example: sections 1, 1, 2 give rows [p1, p2] and [p3]. secActual
            // starts at 0, so the first product opens a new row unless its section is 0, in which
            // case it joins the initial row.
            for (int i = 0; i < tot; i++) {
                Product prod = todos.get(i);
                int sec = prod.getSection();
                if (sec != secActual) {
                    secActual = sec;
                    if (fila != null && fila.size() > 0) {
                        collection.add(fila);
                    }
                    fila = new ArrayList<Product>();
                }
                if (fila != null) {
                    fila.add(prod);
                }
            }
            if (fila != null && fila.size() > 0) {
                collection.add(fila);
                showLog(TAG, "Se deberían mostrar: ");
                for (Product producto : fila) {
                    showLog(TAG, "Producto: " + producto.getTitle() + ", tipo: " + producto.getKind() + ", min xp: " + producto.getMinXp() + ", qty: " + producto.getQty());
                }
            }
            this.cargarListadoItems(collection);
        }
    }

    /**
     * Shows the rows in listProducts with quantity badges, 4 as the row width and the current user
     * passed to the adapter.
     */
    public void cargarListadoItems(ArrayList<ArrayList<Product>> collection) {
        ListView listv = (ListView) findViewById(R.id.listProducts);
        ProductosListAdapter adapter = new ProductosListAdapter(this, android.R.layout.simple_list_item_2, collection);
        adapter.setUser(this.getUsuario());
        adapter.setQtyBadge(true);
        adapter.setMaxItemsFila(4);
        listv.setAdapter(adapter);
        listv.setTextFilterEnabled(true);
    }

    /**
     * Handles an item pick. An item already held (quantity above 0) is equipped; otherwise it is
     * kept in selectedItem and offered for its coin price. Example: 40 coins for a 50-coin item
     * gives the "noEnoughCoins" dialog, which on accept opens StoreCoinsActivity.
     */
    @Override
    public void showSelectedItem(Product aProduct) {
        Buy buyed = aProduct.getBuyed(this);
        if (buyed != null && buyed.getQty() > 0) {
            seleccionarItemComprado(aProduct.getSection(), aProduct);
        } else {
            this.setSelectedItem(aProduct);
            String ruta = "http://www.media.example/assets/images/store/" + aProduct.getIdproduct() + ".png";
            if (this.getUsuario().getCoins() >= aProduct.getCoinsPrice()) {
                showNoticeDialog(aProduct.getTitle(), getString(R.string.item_ask_buy) + " (" + aProduct.getCoinsPrice() + " FANCOINZ)", ruta, null, "comprarItem");
            } else {
                Map<String, String> gaEvent = MapBuilder.createEvent("Store", "Buy product", "Not enough coins for " + aProduct.getIdproduct(), Long.valueOf(1)).build();
                EasyTracker.getInstance(this).send(gaEvent);
                showNoticeDialog(aProduct.getTitle(), getString(R.string.txt_no_hay_coins), ruta, null, "noEnoughCoins");
            }
        }
    }

    /**
     * Equips the item in its slot. Section 1 goes to accessory and section 8 to gift, both shown
     * in btnGiftImg; section 2 goes to weapon only when duelling friends. The panel always closes
     * and the item id is saved as "lastItemUsed" for onStart.
     */
    private void seleccionarItemComprado(int seccion, Product aProduct) {
        if (seccion == 1) {
            this.setAccesory(aProduct);
            String ruta = "http://www.media.example/assets/images/store/" + aProduct.getIdproduct() + ".png";
            ImageView imgv = (ImageView) findViewById(R.id.btnGiftImg);
            imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Picasso.with(context).load(ruta).error(R.drawable.item_free).into(imgv);
        } else if (seccion == 2) {
            if (!bailaAmigos && getaFriend() == null) {
                showNoticeDialog(getString(R.string.app_name_free), getString(R.string.weapon_available), "http://media.example/assets/images/badges/duelo-ico-lose2.png", null, "nofav");
            } else {
                this.setWeapon(aProduct);
                String ruta = "http://www.media.example/assets/images/store/" + aProduct.getIdproduct() + ".png";
                ImageView imgv = (ImageView) findViewById(R.id.btnWeaponImg);
                imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Picasso.with(context).load(ruta).error(R.drawable.item_free).into(imgv);
            }
        } else if (seccion == 8) {
            this.setGift(aProduct);
            String ruta = "http://www.media.example/assets/images/store/" + aProduct.getIdproduct() + ".png";
            ImageView imgv = (ImageView) findViewById(R.id.btnGiftImg);
            imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Picasso.with(context).load(ruta).error(R.drawable.item_free).into(imgv);
        }
        findViewById(R.id.flayggs).setVisibility(View.VISIBLE);
        View sv = findViewById(R.id.main_container);
        hideTabAnimated(sv);
        findViewById(R.id.imgClose).setOnClickListener(null);
        SharedPreferences.Editor miEditor = mSharedPreferences.edit();
        miEditor.putBoolean("refreshBADGE", true);
        miEditor.putString("lastItemUsed", aProduct.getIdproduct());
        miEditor.commit();
        this.actualizarMonedasEnPantalla();
        // After a gift the partner flow goes on: with a partner friend and no song,
        // uiPantallaInicial now loads shared songs; with a song and no partner, it sends the
        // request.
        if (seccion == 8) {
            this.uiPantallaInicial();
        }
    }

    /**
     * Resets every filter button to its plain background before the chosen one is highlighted;
     * partners gets its orange one.
     */
    private void limpiarBotonesFiltros() {
        View btn0 = findViewById(R.id.btnListaSuper);
        btn0.setBackgroundResource(R.drawable.btn_gradiente);
        View btn1 = findViewById(R.id.btnListaSuperTrending);
        btn1.setBackgroundResource(R.drawable.btn_gradiente);
        View btn2 = findViewById(R.id.btnListaSuperLast);
        btn2.setBackgroundResource(R.drawable.btn_gradiente);
        View btn3 = findViewById(R.id.btnListaSuperInviteFriends);
        btn3.setBackgroundResource(R.drawable.btn_gradiente);
        View btn4 = findViewById(R.id.btnListaSuperRandomSong);
        btn4.setBackgroundResource(R.drawable.btn_gradiente);
        View btn5 = findViewById(R.id.btnListaSuperChallenges);
        btn5.setBackgroundResource(R.drawable.btn_gradiente);
        findViewById(R.id.btnListaSuperPartners).setBackgroundResource(R.drawable.btn_gradiente_naranja);
        View btn6 = findViewById(R.id.rbListaSuperFinalizados);
        btn6.setBackgroundResource(R.drawable.btn_gradiente);
    }

    /**
     * Asks for a random rival; reply 134 goes to jugarRandom.
     */
    private void buscarPartidaRandom() {
        serviceTask("newRandom/", 134, null);
    }

    /**
     * Merges a new batch of songs. When both lists are non-empty and differ, ultPos is the old
     * size and the batch is appended only if it has 50 or more songs and its first title differs
     * from the current first title (or the second, when the first has none). Otherwise the batch
     * replaces the list.
     */
    @Override
    public void refrescarListadoLocal(ArrayList<Song> canciones1) {
        int ultPos = 0;
        if (this.canciones != null && canciones1 != null && canciones.size() > 0 && canciones1.size() > 0 && !this.canciones.equals(canciones1)) {
            ultPos = this.canciones.size();
            if (canciones1.size() >= 50) {
                // nos aseguramos que la primera de la actual no sea la primera ahora
                Song primeraActual = canciones.get(0);
                Song primeraNueva = canciones1.get(0);
                String s1 = primeraActual.getTitle();
                if (s1 == null) {
                    Song segundaActual = canciones.get(1);
                    s1 = segundaActual.getTitle();
                }
                String s2 = primeraNueva.getTitle();
                if (!s1.equals(s2)) {
                    this.canciones.addAll(canciones1);
                }
            }
        } else {
            canciones = canciones1;
        }
        // An empty result shows a no-more-results row and asks the server for free songs (reply
        // 135).
        if (canciones != null && canciones.size() > 0) {
            this.actualizarListadoCanciones(ultPos);
        } else {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
            arrayAdapter.add(getString(R.string.no_mas_resultados));
            ListView listView = (ListView) findViewById(R.id.list);
            listView.setAdapter(arrayAdapter);
            this.buscarCancionesServer();
        }
    }

    /**
     * Rebuilds the song adapter over canciones and sets the tap handler; the adapter gets section
     * 4 when that filter is saved, else 0.
     */
    private void actualizarListadoCanciones(int ultPos) {
        ListView listView = (ListView) findViewById(R.id.list);
        if (this.songsAdapter != null) {
            this.songsAdapter.notifyDataSetChanged();
        }
        // With an artist filter pending, the list is emptied first. buscarArtistas below then
        // filters an empty adapter, the observer sees no rows and sends the artist text to
        // searchSong/ (reply 145), and updateSearchSong refills canciones.
        if (this.artistNameFilter != null && artistNameFilter.length() > 0) {
            canciones.clear();
            songsAdapter = new SongsListAdapter(this, android.R.layout.simple_list_item_2, canciones, calcularMaxCache());
        } else {
            songsAdapter = new SongsListAdapter(this, android.R.layout.simple_list_item_2, canciones, calcularMaxCache());
        }
        songsAdapter.setUsarCeldaDuelos(false);
        int seccion = mSharedPreferences.getInt("ultimoFiltro", 0);
        if (seccion == 4) {
            songsAdapter.setSeccion(4);
        } else {
            songsAdapter.setSeccion(0);
        }
        this.registrarBusquedasEnServer();
        songsAdapter.notifyDataSetChanged();
        listView.setAdapter(songsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (songsAdapter != null) {
                    ArrayList<Song> ll = songsAdapter.getItems();
                    if (ll != null && (ll.size() - 1) >= position) {
                        Song songL = ll.get(position);
                        if (songL != null && songL.isSourceReady()) {
                        	// From a friend's view a ready song becomes a duel request; otherwise
                        	// it is danced alone.
                        	if (desdePantallaAmigos && songL != null && aFriend != null) {
                                solicitarDuelo(songL);
                            } else {
                                selectSongToDance(songL);
                            }
                        } else if (songL != null && songL.needsDownload()) {
                        	song = null; // the tapped row, not an earlier pick, is the one downloaded
                        	songToDownload = songL;
                        	downloadSongFromServer(songL.getIditunesToDownload(), songL.getTitle());
                        } else {
                            showNoticeDialog(getString(R.string.app_name_free), getString(R.string.download_alert), "http://media.example/assets/images/badges/duelo-ico-lose2.png", null, "nofav");
                        }
                    }
                }
            }
        });
        // ultPos above 1 means rows were appended, so the list jumps to the first new row.
        if (ultPos > 1) {
            // se posiciona donde terminaba el listado anterior
            listView.setSelection(ultPos);
        }
        if (this.artistNameFilter != null && artistNameFilter.length() > 0) {
            EditText txtbuscar = (EditText) findViewById(R.id.activity_peliculas_et_buscar);
            txtbuscar.setText(artistNameFilter);
            this.buscarArtistas();
        }
    }

    /**
     * Registers an observer on the current adapter. When a local filter was just started, the list
     * is not a server result, the filter left no rows and the text is non-empty, the text is sent
     * to searchSong/ (reply 145). iniciaBusqueda is cleared first, so one search sends at most one
     * request. Example: typing an artist that is not cached gives 0 rows and one request.
     */
    protected void registrarBusquedasEnServer() {
        songsAdapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                EditText txtbuscar = (EditText) findViewById(R.id.activity_peliculas_et_buscar);
                if (txtbuscar != null && songsAdapter != null) {
                    String busqueda = "" + txtbuscar.getText();
                    if (iniciaBusqueda && !resultadoBusqueda && songsAdapter.getCount() <= 0 && busqueda.length() > 0) {
                        iniciaBusqueda = false;
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("search", "" + busqueda);
                        serviceTask("searchSong/", 145, map);
                    }
                }
            }
        });
    }

    /**
     * Offers a random song from the first 50 cached, never the first one: with 5 songs, nextInt(4)
     * + 1 gives 1 to 4. At least 2 songs are needed, and the song is offered only when its code is
     * a readable local file; otherwise nothing happens.
     */
    private void buscarCancionRandom() {
        ArrayList<Song> lCanciones = obtenerCancionesDeCache(0);
        if (lCanciones != null && lCanciones.size() > 1) {
            Random r = new Random();
            int position = r.nextInt(lCanciones.size() - 1) + 1;
            Song nSong = lCanciones.get(position);
            String ruta = nSong.getIditunes();
            File file = new File(ruta);
            if (file.exists() && file.canRead()) {
                randomSong = nSong;
                String ruta2 = nSong.getArtist_image();
                if (ruta2 != null && !ruta2.equals("") && ruta2.startsWith("http://")) {
                    this.showNoticeDialog(getString(R.string.randomsong), getString(R.string.randomsong2) + " " + nSong.getTitle().toUpperCase(Locale.getDefault()) + " " + getString(R.string.random_duel_explain2) + " " + nSong.getArtistName().toUpperCase(Locale.getDefault()) + "?", ruta2, null, "randomSong");
                } else {
                    Bitmap bmp = nSong.getArtwork(this.getResources().getDisplayMetrics(), this.getResources(), 1, 55, 55);
                    if (bmp == null) {
                        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.artwork_dummy_55div2);
                        this.showNoticeDialog(getString(R.string.randomsong), getString(R.string.randomsong2) + " " + nSong.getTitle().toUpperCase(Locale.getDefault()) + " " + getString(R.string.random_duel_explain2) + " " + nSong.getArtistName().toUpperCase(Locale.getDefault()) + "?", "randomSong", bmp, null);
                    } else {
                        this.showNoticeDialog(getString(R.string.randomsong), getString(R.string.randomsong2) + " " + nSong.getTitle().toUpperCase(Locale.getDefault()) + " " + getString(R.string.random_duel_explain2) + " " + nSong.getArtistName().toUpperCase(Locale.getDefault()) + "?", "randomSong", ImageHelper.getRoundedCornerBitmap(bmp, 0), null);
                    }
                }
            }
        }
    }

    private void buscarCancionesServer() {
        prepareServiceTask("freeSongsList/", 135);
    }

    /**
     * Asks before downloading when more than 2 MB are free on external storage, else warns of no
     * space. The download itself starts from the "download" dialog, which reads song, aSong and
     * songToDownload.
     */
    private void downloadSongFromServer(String url, String name) {
        if (megabytesAvailable(Environment.getExternalStorageDirectory()) > 2) {
            this.showNoticeDialog(getString(R.string.download_title), getString(R.string.download_cancion), "http://media.example/assets/images/badges/duelo-ico-win3.png", null, "download");
        } else {
            this.showNoticeDialog(getString(R.string.download_title), getString(R.string.download_file_nospace), "http://media.example/assets/images/circle4.png", null, "alert");
        }
    }

    /**
     * The multiplication is done in long so large volumes do not overflow int. Example: 1,000,000
     * blocks of 4096 bytes is 4,096,000,000 bytes, which divided by 1,048,576 gives 3906.25.
     */
    public static float megabytesAvailable(File f) {
        StatFs stat = new StatFs(f.getPath());
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        return bytesAvailable / (1024.f * 1024.f);
    }

    /**
     * Spaces and both kinds of slash become dashes, and the result is lower-cased with a fixed
     * .mp3 extension. Example: "AC/DC Live" becomes "ac-dc-live.mp3". dismissMyDialog builds the
     * saved path, and BaseActivity.checkearSong looks for it, with this same function.
     */
    static String nombreArchivoCancion(String title) {
        return title.replaceAll(" ", "-").replaceAll("[/\\\\]", "-").toLowerCase(Locale.getDefault()) + ".mp3";
    }

    /**
     * Declining a random duel drops the offered rival and song; declining a purchase closes the
     * store panel. hayPopupAbierto is cleared in every case.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        NotificationDialog nd = (NotificationDialog) dialog;
        if (nd != null && nd.getTagId().equals("randomDuelo")) {
            aFriend = null;
            song = null;
        }
        if (nd != null && (nd.getTagId().equals("comprarItem") || nd.getTagId().equals("noEnoughCoins"))) {
            View s2 = findViewById(R.id.flayggs);
            s2.setVisibility(View.VISIBLE);
            View sv = findViewById(R.id.main_container);
            hideTabAnimated(sv);
            View imgClose = findViewById(R.id.imgClose);
            imgClose.setOnClickListener(null);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        FandanzApplication.hayPopupAbierto = false;
    }

    /**
     * Acts on the accepted dialog by its tag. An intent chosen here is started after the dialog
     * closes, and verificarSiAceptaPushDialog may replace it.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        Intent i = null;
        NotificationDialog nd = (NotificationDialog) dialog;
        if (nd != null && nd.getTagId().equals("error")) {
            if (errorNumber == 111) {
                logoutApp();
            }
        } else if (nd != null && nd.getTagId().equals("addFriends")) {
            i = new Intent(this, InvitarActivity.class);
        } else if (nd != null && nd.getTagId().equals("randomDuelo")) {
            this.solicitarDuelo(randomSong);
        } else if (nd != null && nd.getTagId().equals("partner_mandatory_gift")) {
            this.mostrarProductos(8);
        } else if (nd != null && nd.getTagId().equals("randomSong")) {
            // Accepting a random song dances it only when its source is ready.
            if (randomSong.isSourceReady()) {
                selectSongToDance(randomSong);
            }
        } else if (nd != null && nd.getTagId().equals("download")) {
            DownloadFileAsync daf = new DownloadFileAsync();
            daf.setActivity(this);
            if (song != null) {
                showLog(TAG, "Song: " + song.getTitle().replaceAll(" ", "-").toLowerCase(Locale.getDefault()) + ".mp3, url: " + song.getIditunesToDownload());
            }
            if (songToDownload != null) {
                showLog(TAG, "songToDownload: " + songToDownload.getTitle().replaceAll(" ", "-").toLowerCase(Locale.getDefault()) + ".mp3, url: " + songToDownload.getIditunesToDownload());
            }
            if (aSong != null) {
                showLog(TAG, "Asong: " + aSong.getTitle().replaceAll(" ", "-").toLowerCase(Locale.getDefault()) + ".mp3, url: " + aSong.getIditunesToDownload());
            }
            // Source priority is song, then aSong, then songToDownload, each only while it still
            // needs a download. dismissMyDialog checks them the same way, so the entry that was
            // downloaded is the one whose path gets rewritten.
            if (song != null && song.needsDownload()) {
            	daf.execute(song.getIditunesToDownload(), nombreArchivoCancion(song.getTitle()));
            } else if (aSong != null && aSong.needsDownload()) {
            	daf.execute(aSong.getIditunesToDownload(), nombreArchivoCancion(aSong.getTitle()));
            } else if (songToDownload != null) {
            	daf.execute(songToDownload.getIditunesToDownload(), nombreArchivoCancion(songToDownload.getTitle()));
            }
        } else if (nd != null && nd.getTagId().equals("deleteDuelo")) {
            if (dueloABorrar != null) {
                // The challenge is deactivated locally first and the server told with
                // desactivarChallenge/ (reply 148); the list redraws from local data, so the
                // change shows at once.
                dueloABorrar.desactivar(DanceActivity.this);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("challengeId", "" + dueloABorrar.getIdchallenge());
                this.prepareServiceTask("desactivarChallenge/", 148, map);
                dueloABorrar = null;
            }
            this.cargarListadoDuelos(3);
        } else if (nd != null && nd.getTagId().equals("no_sensor_on_device")) {
            this.onBackPressed();
        } else if (nd != null && nd.getTagId().equals("acelerometer_failed_init")) {
            this.onBackPressed();
        } else if (nd != null && nd.getTagId().equals("noEnoughCoins")) {
            i = new Intent(DanceActivity.this, StoreCoinsActivity.class);
        } else if (nd != null && nd.getTagId().equals("comprarItem")) {
            // Coins are deducted and the purchase stored locally before buyItem/ is sent; reply
            // 140 then equips the item. A repeat buy adds to the held quantity: holding 2 and
            // buying a pack of 3 leaves 5.
            User user = this.getUsuario();
            user.restarMonedas(selectedItem.getCoinsPrice());
            user.updateOnDb(DanceActivity.this);
            Buy buy = Buy.obtenerId(selectedItem.getIdproduct(), this);
            if (buy == null) {
                buy = new Buy();
                buy.setFecha(new Date());
                buy.setProduct(selectedItem);
                buy.setQty(selectedItem.getQty());
                buy.setUsed(0);
                buy.save(DanceActivity.this);
            } else {
                buy.setFecha(new Date());
                buy.setQty(buy.getQty() + selectedItem.getQty());
                buy.updateOnDb(DanceActivity.this);
            }
            selectedItem.setBuyed(buy);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("productId", selectedItem.getIdproduct());
            map.put("qty", "" + selectedItem.getQty());
            this.prepareServiceTask("buyItem/", 140, map);
        }
        if (dialog != null) {
            // nd is the same object as dialog, so it is non-null here.
            i = verificarSiAceptaPushDialog(nd.getTagId(), i);
            dialog.dismiss();
        }
        FandanzApplication.hayPopupAbierto = false;
        if (i != null) {
            startActivityAnimated(i);
        }
    }

    /**
     * Runs when the download dialog closes. At 100 percent, the first of song, aSong and
     * songToDownload still needing a download gets its path set under Music in external storage,
     * is stored, and is reported with updateDownloaded/ (reply 152). The screen is routed again in
     * every case.
     */
    @Override
    public void dismissMyDialog(int dialogDownloadProgress) {
        super.dismissMyDialog(dialogDownloadProgress);
        if (dialogDownloadProgress == 100 && this.song != null && this.song.needsDownload()) {
            // Example: the title "Long Road" gives the external storage path followed by
            // /Music/long-road.mp3. A failed save or an exception falls back to updating only the
            // itunes_id column.
            String nuevaRuta = Environment.getExternalStorageDirectory().getPath() + "/Music/" + nombreArchivoCancion(this.song.getTitle());
            this.song.setIditunes(nuevaRuta);
            try {
                boolean saved = this.song.save(this);
                if (!saved) {
                    this.song.updateEntity("itunes_id", nuevaRuta, DanceActivity.this);
                }
            } catch (Exception e) {
                this.song.updateEntity("itunes_id", nuevaRuta, DanceActivity.this);
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("songId", "" + this.song.getIdsong());
            map.put("idItunes", "" + this.song.getIditunes());
            map.put("cancion", "" + this.song.getTitle());
            map.put("duracion", "" + this.song.getLength());
            map.put("artista", "" + this.song.getArtistName());
            map.put("album", "" + this.song.getAlbumTitle());
            this.prepareServiceTask("updateDownloaded/", 152, map);
        } else if (dialogDownloadProgress == 100 && this.aSong != null && this.aSong.needsDownload()) {
            String nuevaRuta = Environment.getExternalStorageDirectory().getPath() + "/Music/" + nombreArchivoCancion(this.aSong.getTitle());
            this.aSong.setIditunes(nuevaRuta);
            try {
                boolean saved = this.aSong.save(this);
                if (!saved) {
                    this.aSong.updateEntity("itunes_id", nuevaRuta, DanceActivity.this);
                }
            } catch (Exception e) {
                this.aSong.updateEntity("itunes_id", nuevaRuta, DanceActivity.this);
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("songId", "" + this.aSong.getIdsong());
            map.put("idItunes", "" + this.aSong.getIditunes());
            map.put("cancion", "" + this.aSong.getTitle());
            map.put("duracion", "" + this.aSong.getLength());
            map.put("artista", "" + this.aSong.getArtistName());
            map.put("album", "" + this.aSong.getAlbumTitle());
            this.prepareServiceTask("updateDownloaded/", 152, map);
        } else if (dialogDownloadProgress == 100 && this.songToDownload != null && this.songToDownload.needsDownload()) {
            String nuevaRuta = Environment.getExternalStorageDirectory().getPath() + "/Music/" + nombreArchivoCancion(this.songToDownload.getTitle());
            this.songToDownload.setIditunes(nuevaRuta);
            try {
                boolean saved = this.songToDownload.save(this);
                if (!saved) {
                    this.songToDownload.updateEntity("itunes_id", nuevaRuta, DanceActivity.this);
                }
            } catch (Exception e) {
                this.songToDownload.updateEntity("itunes_id", nuevaRuta, DanceActivity.this);
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("songId", "" + this.songToDownload.getIdsong());
            map.put("idItunes", "" + this.songToDownload.getIditunes());
            map.put("cancion", "" + this.songToDownload.getTitle());
            map.put("duracion", "" + this.songToDownload.getLength());
            map.put("artista", "" + this.songToDownload.getArtistName());
            map.put("album", "" + this.songToDownload.getAlbumTitle());
            this.prepareServiceTask("updateDownloaded/", 152, map);
            // Moving the song to aSong lets uiPantallaInicial, called just below, handle it
            // through the song-from-intent branch.
            this.aSong = this.songToDownload;
            this.songToDownload = null;
        }
        uiPantallaInicial(false, true);
    }

    /**
     * Creates and saves a solo Dance for the song with the current accessory and expert mode.
     */
    private void selectSongToDance(Song selectedSong) {
        Dance dance = new Dance();
        dance.setUser(this.getUsuario());
        dance.setSong(selectedSong);
        dance.setAccesory(this.accesory);
        dance.setExpert(mSharedPreferences.getInt("modoExperto", 0));
        dance.save(DanceActivity.this);
        this.currentDance = dance;
        // A dance picked here is a solo dance: a duel or partner dance picked before and not gone
        // on with (its download put off) does not go along with it.
        this.challenge = null;
        this.partner = null;
        // When isUsingChromecast is true only http sources can be sent: the title goes out with
        // "showText" when a menu activity is set, and local files get an alert instead of a dance.
        if (this.isUsingChromecast()) {
            Uri laUri = Uri.parse(currentDance.getSong().getIditunes());
            if (laUri.toString().startsWith("http")) {
                HashMap<String, String> listaComandosValores = new HashMap<String, String>();
                listaComandosValores.put("text", selectedSong.getTitle());
                if (this.getMenuActivity() != null) {
                    this.getMenuActivity().sendToChromecast("showText", listaComandosValores);
                }
                iniciarCancion();
            } else {
                showNoticeDialog(getString(R.string.no_reportes_titulo), getString(R.string.download_chromecast), "http://media.example/assets/images/circle2.png", null, "alert");
            }
        } else {
            iniciarCancion();
        }
    }

    /**
     * Passes the dance and every equipped item to DancingActivity; any of these fields may be
     * null.
     */
    private void startDancingActivity() {
        Intent i = new Intent(DanceActivity.this, DancingActivity.class);
        i.putExtra("currentDance", currentDance);
        i.putExtra("challenge", challenge);
        i.putExtra("partner", partner);
        i.putExtra("accesory", accesory);
        i.putExtra("weapon", weapon);
        i.putExtra("gift", gift);
        startActivity(i);
    }

    /**
     * vengoDeResultados is set before the coin check, so the next onStart takes the
     * return-from-dance path. At least 15 coins are needed; with fewer, the "noEnoughCoins" dialog
     * opens the coin store on accept.
     */
    private void iniciarCancion() {
        vengoDeResultados = true;
        User user = this.getUsuario();
        if (user.getCoins() >= 15) {
            startDancingActivity();
            // After launching, the per-dance state is cleared so the next onStart does not reuse a
            // challenge, item or list. cargarCancionesEnComun and the free-songs reply recreate searchedData.
            reintentosDeIrAResultados = 0;
            currentDance = null;
            weapon = null;
            challenge = null;
            partner = null;
            accesory = null;
            selectedItem = null;
            mSensorManager = null;
            canciones = null;
            searchedData = null;
            adapterDuelos = null;
            songsAdapter = null;
            adapterAmigos = null;
        } else {
            showNoticeDialog(getString(R.string.app_name), getString(R.string.txt_no_hay_coins_bailar), "http://media.example/assets/images/badges/duelo-ico-lose2.png", null, "noEnoughCoins");
        }
    }

    /**
     * Shows the "badgePendNews" count on tvPendingN when above 0, else writes 0 there.
     */
    private void seteoBarraDeArriba() {
        actualizarMonedasEnPantalla();
        TextView pendingNews = (TextView) findViewById(R.id.tvPendingN);
        int pendingN = mSharedPreferences.getInt("badgePendNews", 0);
        if (pendingNews != null && pendingN > 0) {
            pendingNews.setTypeface(FONT_BOLD);
            pendingNews.setVisibility(View.VISIBLE);
            pendingNews.setText("" + pendingN);
        } else if (pendingNews != null) {
            pendingNews.setText("0");
        }
    }

    /**
     * Without a challenge or friend, shows only the user's own avatar together with the search
     * row. Otherwise shows both duel avatars and hides the user's own header.
     */
    private void drawAvatarRivales() {
        View avataresDuelo = findViewById(R.id.iflayggs1);
        View avatarPropio = findViewById(R.id.Loquesea);
        View lblBuscar = findViewById(R.id.activity_dance_filtros_tv3);
        EditText txtbuscar = (EditText) findViewById(R.id.activity_peliculas_et_buscar);
        View btnBuscar = findViewById(R.id.btnBuscar);
        View btnFb = findViewById(R.id.btnFB);
        View busWrap = findViewById(R.id.busqueda_wrap);
        if (this.getChallenge() == null && aFriend == null) {
            avataresDuelo.setVisibility(View.GONE);
            if (lblBuscar != null) {
                lblBuscar.setVisibility(View.VISIBLE);
                txtbuscar.setVisibility(View.VISIBLE);
                btnBuscar.setVisibility(View.VISIBLE);
                busWrap.setVisibility(View.VISIBLE);
                if (logueadoEnFb()) {
                    btnFb.setVisibility(View.VISIBLE);
                }
            }
            if (avatarPropio != null) {
                avatarPropio.setVisibility(View.VISIBLE);
                // yo
                ImageView imgv1 = (ImageView) findViewById(R.id.imvAvI1);
                User miUser = this.getUsuario();
                String ruta = miUser.getAvatar();
                Picasso.with(context).load(ruta).resize(80, 80).centerCrop().transform(new CircleTransform()).into(imgv1);
                TextView txtUsername1 = (TextView) findViewById(R.id.tv_first_user_name);
                txtUsername1.setTypeface(FONT_BOLD);
                txtUsername1.setText(miUser.getName().toUpperCase(Locale.getDefault()));
                Button ribete = (Button) findViewById(R.id.imvAvI5);
                ribete.setText(miUser.userXpLabel(this));
                ribete.setBackgroundResource(miUser.userXpImage(this));
            }
        } else {
            avataresDuelo.setVisibility(View.VISIBLE);
            if (avatarPropio != null) {
                avatarPropio.setVisibility(View.GONE);
                View rayos = findViewById(R.id.bgRayos5);
                rayos.setVisibility(View.GONE);
                View purp = findViewById(R.id.bgPurple);
                purp.setVisibility(View.GONE);
                View seld = findViewById(R.id.vsduelo);
                seld.setVisibility(View.GONE);
            }
            if (lblBuscar != null) {
                lblBuscar.setVisibility(View.GONE);
                btnFb.setVisibility(View.GONE);
                txtbuscar.setHint(R.string.search_by_artist);
            }
            ImageView imgv1 = (ImageView) findViewById(R.id.imvAvI31);
            ImageView imgv2 = (ImageView) findViewById(R.id.imvAvI51);
            User miUser = this.getUsuario();
            String ruta = miUser.getAvatar();
            Picasso.with(context).load(ruta).resize(80, 80).centerCrop().transform(new CircleTransform()).into(imgv1);
            TextView txtUsername1 = (TextView) findViewById(R.id.tv_first_user_name1);
            txtUsername1.setText(miUser.getName().toUpperCase(Locale.getDefault()));
            txtUsername1.setTypeface(FONT_BOLD);
            Button ribete = (Button) findViewById(R.id.imvAvI3);
            ribete.setText(miUser.userXpLabel(this));
            ribete.setBackgroundResource(miUser.userXpImage(this));
            // With no aFriend, the rival is the other side of the challenge: when this user is its
            // rival, aFriend becomes the creator, otherwise the rival. The field is set here, so
            // later code sees a friend.
            if (aFriend != null) {
                ruta = aFriend.getAvatar();
            } else {
                if (miUser.getIduser() == challenge.getRival().getIduser()) {
                    aFriend = this.getChallenge().getCreador();
                    ruta = aFriend.getAvatar();
                } else {
                    aFriend = this.getChallenge().getRival();
                    ruta = aFriend.getAvatar();
                }
            }
            Picasso.with(context).load(ruta).resize(80, 80).centerCrop().transform(new CircleTransform()).into(imgv2);
            TextView txtUsername2 = (TextView) findViewById(R.id.tv_second_user_name1);
            txtUsername2.setText(aFriend.getName().toUpperCase(Locale.getDefault()));
            txtUsername2.setTypeface(FONT_BOLD);
            Button ribete2 = (Button) findViewById(R.id.imvAvI);
            ribete2.setText(aFriend.userXpLabel(this));
            ribete2.setBackgroundResource(aFriend.userXpImage(this));
            btnIrAPerfil(aFriend, imgv2);
        }
    }

    /**
     * Tapping the rival's avatar opens UserInfoActivity for that user.
     */
    private void btnIrAPerfil(final User aFriend, View avatar) {
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(DanceActivity.this, UserInfoActivity.class);
                i.putExtra("user", aFriend);
                startActivity(i);
            }
        });
    }

    /**
     * From a friend's view, back drops the friend and redraws the list screen; otherwise the
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (desdePantallaAmigos) {
            aFriend = null;
            uiPantallaInicial(false, true);
            desdePantallaAmigos = false;
        } else {
            this.finishAnimated();
        }
    }

    /**
     * Keeps the challenge until the "deleteDuelo" dialog is answered; accepting deactivates it.
     */
    public void desactivarDuelo(Challenge aBorrar) {
        this.dueloABorrar = aBorrar;
        this.showNoticeDialog(this.getString(R.string.deleteNoticiaTitle), this.getString(R.string.desactivar_duelo), aBorrar.getCreador().getAvatar(), null, "deleteDuelo");
    }

    /**
     * Keeps the view visible during the fade and sets it INVISIBLE at the end, so isShown then
     * reports false and the store toggles see it as closed.
     */
    private void hideTabAnimated(final View prodView) {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                prodView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                prodView.setVisibility(View.INVISIBLE);
            }
        });
        prodView.startAnimation(fadeOut);
    }

    /**
     * Opposite of hideTabAnimated; the view ends VISIBLE, so isShown reports true and the next
     * toggle closes it.
     */
    private void showTabAnimated(final View prodView) {
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                prodView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                prodView.setVisibility(View.VISIBLE);
            }
        });
        prodView.startAnimation(fadeIn);
    }

    /**
     * Always passes 1 to the superclass method, whatever tipoPubli is.
     */
    @Override
    protected void agregarPublicidad(int tipoPubli) {
        super.agregarPublicidad(1);
    }
}
