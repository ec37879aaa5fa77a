/*
 * Maps rows of the SQLite "retos" table to Reto objects and back, and works out how a challenge's
 * progress is shown. Reads go through obtenerId or obtenerLevel, which query with the SELECT
 * column list and hand each cursor row to cursorToEntity; because it reads by position, SELECT's
 * order is binding. save inserts a full row and updateOnDb rewrites only a subset of columns.
 * getMaxAvance derives a progress cap from the kind and its counters, getAvanceImage turns that
 * cap and the current progress into a drawable, and getBadgeImageUrl resolves the badge into a
 * full image URL.
 */
package ar.com.na8.fandanz.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.config.Constantes;
import ar.com.na8.fandanz.helper.MyDbHelper;

import java.util.ArrayList;

public class Reto extends Entidad {
	private static final String TAG = Reto.class.getSimpleName();

	/**
	 * cursorToEntity reads columns by index, so the position of each name here must match the
	 * index used there; inserting or reordering a name shifts every later read.
	 */
	public static String[] SELECT = {
			"id",           //0
			"artists",      //1
			"badge",        //2
			"content",      //3
			"done",         //4
			"duelos",       //5
			"ganados",      //6
			"kind",         //7
			"level",        //8
			"orden",        //9
			"score",        //10
			"songs",        //11
			"time",         //12
			"title" ,       //13
			"logro_id",     //14
			"coins",        //15
			"avance",       //16
	};

	private int idreto;
	private int artists;
	private String badge;
	private String content;
	private String title;
	private int done;
	//Cantidad total de duelos. Comienza con 0
	private int duelos;
	//Cantidad total de duelos ganados.
	private int ganados;
	private int kind;
	private int level;
	private int orden;
	//Cantidad total de puntos. Comienza con 0
	private int score;
	//Cantidad total de canciones. Comienza con 0
	private int songs;
	//Cantidad total de tiempo acumulado. Comienza con 0
	private int time;
	private int avance;

	/**
	 * Filled only when the row is loaded eagerly and its logro_id is positive; otherwise it stays
	 * null, and save and updateOnDb then leave logro_id out of the written values.
	 */
	private Logro logro;
	private int coins;

	/**
	 * Derived from idreto inside setIdreto and set through a private setter, so it changes only
	 * when the id changes.
	 */
	private String gamesAchievementId;

	public int getAvance() {
		switch (kind) {
			default:
				return avance;
		}
	}

	public void setAvance(int avance) {
		this.avance = avance;
	}

	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public int getIdreto() {
		return idreto;
	}

	/**
	 * Every path that assigns an id (cursorToEntity and save) goes through here, so the
	 * achievement id is looked up again whenever the challenge id changes.
	 */
	public void setIdreto(int idreto) {
		this.idreto = idreto;
		setGamesAchievementId(Constantes.ID_LOGRO_GAMES_SERVICES.get(idreto));
	}

	public int getArtists() {
		return artists;
	}

	public void setArtists(int artists) {
		this.artists = artists;
	}

	public String getBadge() {
		return badge;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getDone() {
		return done;
	}

	public void setDone(int done) {
		this.done = done;
	}

	public int getDuelos() {
		return duelos;
	}

	public void setDuelos(int duelos) {
		this.duelos = duelos;
	}

	public int getGanados() {
		return ganados;
	}

	public void setGanados(int ganados) {
		this.ganados = ganados;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getOrden() {
		return orden;
	}

	public void setOrden(int orden) {
		this.orden = orden;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getSongs() {
		return songs;
	}

	public void setSongs(int songs) {
		this.songs = songs;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public Logro getLogro() {
		return logro;
	}

	public void setLogro(Logro logro) {
		this.logro = logro;
	}

	/**
	 * The table and key names set here are what getTabla returns in save and updateOnDb.
	 */
	public Reto() {
		setTabla("retos");
		setCampoId("id");
	}

	@Override
	public String getValorId() {
		return "" + getIdreto();
	}

	/**
	 * Defaults to lazy loading, so the returned object has no Logro attached.
	 */
	public static Reto obtenerId(int id, Context ctx) {
		return obtenerId(id, ctx, true);
	}

	/**
	 * Returns null when no row has this id; if several rows match, the loop keeps the last one.
	 * With lazyload false, a positive logro_id also triggers a Logro query.
	 */
	public static Reto obtenerId(int id, Context ctx, boolean lazyload) {
		final String[] ARGS = { "" + id };

		Reto rta = null;
		Reto novio = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("retos", SELECT, "id = ?", ARGS, null, null, "id ASC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			novio = cursorToEntity(cursor, ctx, lazyload);
			rta = novio;
			cursor.moveToNext();
		}
		cursor.close();
		helper.close(db);
		return rta;
	}

	/**
	 * Results are sorted by orden and loaded eagerly, so each row with a positive logro_id costs
	 * one extra Logro query; returns an empty list when the level has no rows.
	 */
	public static ArrayList<Reto> obtenerLevel(int level, Context ctx) {
		final String[] ARGS = { "" + level };
		final String predicate = " level = ?";

		ArrayList<Reto> rta = new ArrayList<Reto>();
		Reto novio = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("retos", SELECT, predicate, ARGS, null, null, "orden ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			novio = cursorToEntity(cursor, ctx, false);
			rta.add(novio);
			cursor.moveToNext();
		}
		cursor.close();
		helper.close(db);
		return rta;
	}

	/**
	 * setIdreto runs first, so the achievement id is resolved as soon as the row is read. Each
	 * index matches the position of a column name in SELECT.
	 */
	private static Reto cursorToEntity(Cursor cursor, Context ctx, boolean lazyLoad) {
		Reto reto = new Reto();
		reto.setIdreto(cursor.getInt(0));
		reto.setArtists(cursor.getInt(1));
		reto.setBadge(cursor.getString(2));
		reto.setContent(cursor.getString(3));
		reto.setDone(cursor.getInt(4));
		reto.setDuelos(cursor.getInt(5));
		reto.setGanados(cursor.getInt(6));
		reto.setKind(cursor.getInt(7));
		reto.setLevel(cursor.getInt(8));
		reto.setOrden(cursor.getInt(9));
		reto.setScore(cursor.getInt(10));
		reto.setSongs(cursor.getInt(11));
		reto.setTime(cursor.getInt(12));
		reto.setTitle(cursor.getString(13));
		int lid = cursor.getInt(14);
    	// Here a logro_id of 0 or less counts as having no Logro.
    	if(!lazyLoad && lid > 0)reto.setLogro(Logro.obtenerId(lid, ctx, true));
		reto.setCoins(cursor.getInt(15));
		reto.setAvance(cursor.getInt(16));
		return reto;
	}

	@Override
	public int updateOnDb(Context ctx) {
		final String[] whereArgs = new String[] {getValorId()};
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("orden", getOrden());
		values.put("level", getLevel());
		values.put("done", getDone());
		values.put("coins", getCoins());
		values.put("badge", getBadge());
		values.put("title", getTitle());
		values.put("content", getContent());
		values.put("avance", getAvance());
		if (this.getLogro() != null) {
			values.put("logro_id", getLogro().getIdlogro());
		}
		int affected = db.update(this.getTabla(), values, "id=?", whereArgs);
		helper.close(db);
		return affected;
	}

	@Override
	public boolean save(Context ctx) {
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		if (this.getIdreto() > 0) values.put("id", getIdreto());
		values.put("artists", getArtists());
		values.put("badge", getBadge());
		values.put("title", getTitle());
		values.put("content", getContent());
		values.put("done", getDone());
		values.put("duelos", getDuelos());
		values.put("ganados", getGanados());
		values.put("kind", getKind());
		values.put("level", getLevel());
		values.put("orden", getOrden());
		values.put("score", getScore());
		values.put("songs", getSongs());
		values.put("time", getTime());
		values.put("coins", getCoins());
		values.put("avance", getAvance());
		if (this.getLogro() != null) {
			values.put("logro_id", getLogro().getIdlogro());
		}

		long elid = db.insertOrThrow(this.getTabla(), null, values);
		// Takes on the row id the database assigned, which also refreshes gamesAchievementId
		// through setIdreto.
		this.setIdreto((int) elid);
		helper.close(db);

		return true;
	}

	/**
	 * Starts from songs and caps it at 10. For kind 0, a positive time replaces it, then artists
	 * above 1 replaces that; for kind 1, duelos takes priority over ganados; kind 8 is fixed at 1.
	 * Every branch caps at 10. Example: kind 0, songs 3, time 0, artists 4 gives 4. Kind 1, duelos
	 * 0, ganados 15 gives 10. With all counters at 0 the result is 0.
	 */
	public int getMaxAvance() {
		int avanceMax = this.getSongs();
		if (avanceMax > 10) avanceMax = 10;

		switch (this.getKind()) {
			case 0:
				if (this.getTime() > 0) {
					avanceMax = this.getTime();
					if (avanceMax > 10) avanceMax = 10;
				}
				// The first test is implied by the second, so in effect this requires more than
				// one artist.
				if (this.getArtists() != 1 && this.getArtists() > 1) {
					avanceMax = this.getArtists();
					if (avanceMax > 10) avanceMax = 10;
				}

				break;
			case 1:
				if (this.getDuelos() > 0) {
					avanceMax = this.getDuelos();
					if (avanceMax > 10) avanceMax = 10;
				} else if (this.getGanados() > 0) {
					avanceMax = this.getGanados();
					if (avanceMax > 10) avanceMax = 10;
				}
				break;
			case 8:
				avanceMax = 1;
				break;
		}
		if(this.getKind() == 2 &&
				this.getArtists() == 1) {
		}
		return avanceMax;
	}

	/**
	 * Only caps of 10, 5, 3, 2 and 1 have image sets. Any other cap, such as 4 or 0, and any
	 * target outside the cap's range, fall back to reto_avance_1_0. Example: cap 5 with avance 3
	 * gives reto_avance_5_3, and with avanceFull true it gives reto_avance_5_5.
	 */
	public int getAvanceImage(boolean avanceFull) {
		int resImage = R.drawable.reto_avance_1_0;

		//Si no viene setear el avance full, que muestre el actual
		int target = getAvance();
		int avanceMax = getMaxAvance();

		if(avanceFull) target = avanceMax;
		switch (avanceMax) {
			case 10:
				switch (target) {
					case 0:
						resImage = R.drawable.reto_avance_10_0;
						break;
					case 1:
						resImage = R.drawable.reto_avance_10_1;
						break;
					case 2:
						resImage = R.drawable.reto_avance_10_2;
						break;
					case 3:
						resImage = R.drawable.reto_avance_10_3;
						break;
					case 4:
						resImage = R.drawable.reto_avance_10_4;
						break;
					case 5:
						resImage = R.drawable.reto_avance_10_5;
						break;
					case 6:
						resImage = R.drawable.reto_avance_10_6;
						break;
					case 7:
						resImage = R.drawable.reto_avance_10_7;
						break;
					case 8:
						resImage = R.drawable.reto_avance_10_8;
						break;
					case 9:
						resImage = R.drawable.reto_avance_10_9;
						break;
					case 10:
						resImage = R.drawable.reto_avance_10_10;
						break;
				}
				break;
			case 5:
				switch (target) {
					case 0:
						resImage = R.drawable.reto_avance_5_0;
						break;
					case 1:
						resImage = R.drawable.reto_avance_5_1;
						break;
					case 2:
						resImage = R.drawable.reto_avance_5_2;
						break;
					case 3:
						resImage = R.drawable.reto_avance_5_3;
						break;
					case 4:
						resImage = R.drawable.reto_avance_5_4;
						break;
					case 5:
						resImage = R.drawable.reto_avance_5_5;
						break;
				}
				break;
			case 3:
				switch (target) {
					case 0:
						resImage = R.drawable.reto_avance_3_0;
						break;
					case 1:
						resImage = R.drawable.reto_avance_3_1;
						break;
					case 2:
						resImage = R.drawable.reto_avance_3_2;
						break;
					case 3:
						resImage = R.drawable.reto_avance_3_3;
						break;
				}
				break;
			case 2:
				switch (target) {
					case 0:
						resImage = R.drawable.reto_avance_2_0;
						break;
					case 1:
						resImage = R.drawable.reto_avance_2_1;
						break;
					case 2:
						resImage = R.drawable.reto_avance_2_2;
						break;
				}
				break;
			// With a cap of 1, a target of 0 has no dedicated case and keeps the default
			// reto_avance_1_0.
			case 1:
				switch (target) {
					case 1:
						resImage = R.drawable.reto_avance_1_1;
						break;
				}
				break;
		}
		return resImage;
	}

	public String getBadgeImageUrl() {
		String ruta;
		if (this.badge == null || this.badge.equalsIgnoreCase("")) {
			ruta = "http://www.game.example/assets/images/badges/badge-locked.png";
		} else {
			if (this.badge.startsWith("http://")) {
				ruta = this.getBadge();
				showLog(TAG, "(1) Ruta badges: " + ruta, false);
			} else {
				ruta = "http://www.game.example/assets/images/badges/"
						+ this.getBadge();
				showLog(TAG, "(2) Ruta badges: " + ruta, false);
			}
		}
		return ruta;
	}

	@Override
	public String toString() {
		return "Reto: " + this.idreto + " : " + this.title + " : " + this.done;
	}

	private void setGamesAchievementId(String gamesAchievementId) {
		this.gamesAchievementId = gamesAchievementId;
	}

	public String getGamesAchievementId() {
		return this.gamesAchievementId;
	}
}
