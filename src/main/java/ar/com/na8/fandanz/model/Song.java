/*
 * Song maps one row of the SQLite "song" table to an object and writes it back. The static readers
 * run a query and turn each cursor row into a Song through cursorToEntity, which also loads the
 * linked album and artist, and the favorite and genre unless lazy loading is asked for. The
 * writers build ContentValues, derive the formatted duration from the length in seconds, and run
 * inside Entidad.Lock. When no row matches an existing local file path, obtenerIdItunes builds one
 * from the file's tags and MediaStore and inserts it. Artwork is read from the embedded picture
 * and kept in one static cache shared by every Song.
 */
package ar.com.na8.fandanz.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.helper.MyDbHelper;
import ar.com.na8.fandanz.helper.imagehelper.ImageHelper;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entity for the "song" table. The constructor gives the Entidad base the table name "song" and
 * the id column "id", which getTabla and the base updateEntity then use.
 */
public class Song extends Entidad {
	private int idsong;
	/**
	 * iditunes holds the playable source, which may be an http(s) URL, an rtsp stream or a local
	 * file path. The provider checks further down tell these apart by prefix.
	 */
	private String iditunes, title, provider;
	/**
	 * length is in seconds. obtenerIdItunes divides the millisecond tag value by 1000 before
	 * storing it, and the h/m/s formatting treats it as seconds.
	 */
	private int length, active;
	private String formatedLength;
	private Album album;
	private Artist artist;
	private Favorito favorito;
	private Genero genero;
	/**
	 * seek starts at 0 and is written with the row by save, saveOrUpdate and updateOnDb.
	 */
	private int seek=0;
	
	
	
	public int getSeek() {
		return seek;
	}

	public void setSeek(int seek) {
		this.seek = seek;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public int getIdsong() {
		return idsong;
	}

	public void setIdsong(int idsong) {
		this.idsong = idsong;
	}

	public String getFormatedLength() {
		return formatedLength;
	}

	public void setFormatedLength(String formatedLength) {
		this.formatedLength = formatedLength;
	}

	public void setActive(int active) {
		this.active = active;
	}

	/**
	 * Column order here must match the indexes read in cursorToEntity (0 = id … 11 = seek), and
	 * the names must match the table as written. Reordering either side mixes up the fields.
	 */
	static String[] SELECT = { "id", "active", "itunes_id", "lenght", "title", "album_id", "artist_id", "favorito_id", "genero_id", "formated_length", "provider", "seek" };

	public String getTitle() {
		// The title is returned upper-cased in the default locale, and as "" when null, so callers
		// never get null. The later toUpperCase calls in the writers leave it unchanged.
		return title != null ? title.toUpperCase(Locale.getDefault()) : "";
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIditunes() {
		return iditunes;
	}
	/**
	 * Returns the raw source when it is an http(s) URL. For ids 9860 to 9865 with any non-empty
	 * source, it returns the fixed URL the switch gives for that id, so a stored local path is
	 * replaced. Otherwise it returns "", for example for id 500 with a local path.
	 */
	public String getIditunesToDownload() {
		String iditunes="";
		if(this.iditunes != null && !this.iditunes.equals("") && (this.iditunes.startsWith("http://") || this.iditunes.startsWith("https://")) ) {
			iditunes=this.iditunes;
		}else if (this.iditunes != null && !this.iditunes.equals("") && (idsong>=9860 && idsong <=9865) ) {
			switch (idsong) {
			case 9860:
				iditunes="http://www.demo-tracks.example/assets/music/track-funk.mp3";
				break;
			case 9861:
				iditunes="http://www.demo-tracks.example/assets/music/track-rock.mp3";
				break;
			case 9862:
				iditunes="http://www.demo-tracks.example/assets/music/track-dj-pop.mp3";
				break;
			case 9863:
				iditunes="http://www.demo-tracks.example/assets/music/track-hiphop.mp3";
				break;
			case 9864:
				iditunes="http://www.demo-tracks.example/assets/music/track-mistery.mp3";
				break;
			case 9865:
				iditunes="http://www.demo-tracks.example/assets/music/track-reageton.mp3";
				break;

			default:
				break;
			}
		}
		return iditunes;
	}

	public void setIditunes(String iditunes) {
		this.iditunes = iditunes;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public Album getAlbum() {
		return album;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}

	public Artist getArtist() {
		return artist;
	}

	public void setArtist(Artist artist) {
		this.artist = artist;
	}

	public Favorito getFavorito() {
		return favorito;
	}

	public void setFavorito(Favorito favorito) {
		this.favorito = favorito;
	}
	public void setGenero(Genero genero) {
		this.genero = genero;
	}


	/**
	 * Shared by all Song instances and keyed by the source string, so two songs with the same
	 * source share one bitmap. getArtwork limits its size.
	 */
	static ConcurrentHashMap<String, Bitmap> cache = new ConcurrentHashMap<String, Bitmap>();

	@Override
	public String getValorId() {
		// Used as the bound id argument in updateOnDb.
		return "" + this.getIdsong();
	}

	public Song() {
		super();
		this.setTabla("song");
		this.setCampoId("id");
	}

	/**
	 * Only rows with a non-empty itunes_id and title are returned. SQLite's "limit a,b" form means
	 * skip a rows, then take b, so limit 20 with offset 40 yields rows 41 to 60 in itunes_id
	 * order. Songs are built lazily, without favorite or genre.
	 */
	public static ArrayList<Song> obtenerTodas(int limit, int offset, Context ctx) {
		ArrayList<Song> rta = new ArrayList<Song>();
		Song song = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		final SQLiteDatabase db = helper.getReadableDatabase();
		final Cursor cursor = db.rawQuery("SELECT id,active,itunes_id,lenght,title,album_id,artist_id,favorito_id,genero_id,formated_length,provider,seek FROM song where itunes_id!='' and itunes_id NOTNULL and title NOTNULL and title!='' order by itunes_id ASC limit " + offset + "," + limit, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			song = Song.cursorToEntity(cursor, ctx, true);
			rta.add(song);
			cursor.moveToNext();
		}
		cursor.close();
		helper.close(db);
		SQLiteDatabase.releaseMemory();
		return rta;
	}

	/**
	 * The search text is wrapped in % and bound as an argument, so it matches any substring of the
	 * title. An empty string gives "%%", which matches every non-null title. At most 100 rows come
	 * back, fully loaded.
	 */
	public static ArrayList<Song> obtenerLike(final String like, Context ctx) {
		int limit= 100;
		final String[] ARGS = new String[] { "%" + like + "%" };
		final String predicate = "title LIKE ?";
		ArrayList<Song> rta = new ArrayList<Song>();
		Song song = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		final SQLiteDatabase db = helper.getReadableDatabase();
		final Cursor cursor = db.query("song", SELECT, predicate, ARGS, null, null, "itunes_id ASC", "" + limit);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			song = Song.cursorToEntity(cursor, ctx, false);
			rta.add(song);
			cursor.moveToNext();
		}
		cursor.close();
		helper.close(db);
		SQLiteDatabase.releaseMemory();
		return rta;
	}
	/**
	 * Runs one query per artist whose name matches. Each query is capped at 100, so the combined
	 * list can exceed 100 rows. Results are grouped in the order Artist.obtenerLike returns the
	 * artists.
	 */
	public static ArrayList<Song> obtenerArtistLike(final String like, Context ctx) {
		ArrayList<Song> rta = new ArrayList<Song>();
		Song song = null;
		ArrayList<Artist> art= Artist.obtenerLike(like, ctx);
		for (Artist artist : art) {
			int limit= 100;
			final String[] ARGS = new String[] { ""+artist.getIdartist()};
			final String predicate = "artist_id = ?";
			MyDbHelper helper = MyDbHelper.getInstance(ctx);
			final SQLiteDatabase db = helper.getReadableDatabase();
			final Cursor cursor = db.query("song", SELECT, predicate, ARGS, null, null, "itunes_id ASC", "" + limit);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				song = Song.cursorToEntity(cursor, ctx, false);
				rta.add(song);
				cursor.moveToNext();
			}
			cursor.close();
			helper.close(db);
			SQLiteDatabase.releaseMemory();
		}
		return rta;
	}

	
	public static Song obtenerId(int id, Context ctx) {
		return obtenerId(id, ctx, false);
	}
	/**
	 * When lazyLoad is false, favorite and genre are loaded too. The loop keeps the last row read,
	 * and null is returned when no row has that id.
	 */
	public static Song obtenerId(int id, Context ctx, boolean lazyLoad) {
		final String[] ARGS = new String[] { ""+id};
		Song rta = null, novio = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		final SQLiteDatabase db = helper.getReadableDatabase();
		final Cursor cursor = db.query("song", SELECT, "id = ?", ARGS, null, null, "id ASC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			novio = Song.cursorToEntity(cursor, ctx, lazyLoad);
			rta = novio;
			cursor.moveToNext();
		}
		cursor.close();
		helper.close(db);
		SQLiteDatabase.releaseMemory();
		return rta;
	}

	public static Song obtenerIdItunes(String iditunes, Context ctx) {
		return obtenerIdItunes(iditunes, ctx, false);
	}

	/**
	 * Looks the song up by its source string. If no row matches and the string names an existing
	 * file, the song is built from the file's metadata and inserted, so the same path finds the
	 * stored row on the next call. A non-existent path returns null.
	 */
	public static Song obtenerIdItunes(String idItunes, Context ctx, boolean lazyLoad) {
		Song novio = null;
		final String[] ARGS = new String[] { ""+idItunes};
		Song rta = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		final SQLiteDatabase db = helper.getReadableDatabase();
		final Cursor cursor = db.query("song", SELECT, "itunes_id = ?", ARGS, null, null, "id ASC");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			novio = Song.cursorToEntity(cursor, ctx, lazyLoad);
			rta = novio;
			cursor.moveToNext();
		}
		cursor.close();
		helper.close(db);
		SQLiteDatabase.releaseMemory();
		if(rta==null && idItunes!=null){
			final File file = new File(idItunes);
			if( file.exists() ){
				String fPath = file.getPath();
				
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				mmr.setDataSource(idItunes);
				mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				
				// Title fallback order is MediaStore title, then file name without its extension,
				// then "UNKNOWN TITLE". For "/sdcard/m/song.mp3" this gives "song". For a file
				// named ".mp3" the cut leaves "", which falls through to "UNKNOWN TITLE".
				String songName = searchTitleFromMediaStore(fPath, ctx);
				if (songName == null || songName.trim().equals("")) {
					songName = file.getName();
					songName = songName.lastIndexOf('.') >= 0 ? songName.substring(0, songName.lastIndexOf('.')) : songName;
					if (songName == null || songName.trim().equals("")) {
						songName = "UNKNOWN TITLE";
					}
				}
				
				// Tries the artist, album artist, author and composer tags in turn. Only a null
				// moves to the next tag; an empty string from the first three is kept. Next comes
				// MediaStore, where "<unknown>" is rejected as well, and finally "NONE".
				String artistName = (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
				if (artistName == null) {
					artistName = (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
					if (artistName == null) {
						artistName = (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR));
						if (artistName == null) {
							artistName = (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER));
							if (artistName == null || artistName.equals("")) {
								artistName = searchArtistFromMediaStore(fPath, ctx);
								if(artistName == null || artistName.equals("") || artistName.equals("<unknown>") ){
									artistName = ("NONE");
								}
							}
						}	
					}
				}
				
				// An existing artist is reused by exact name; otherwise a new one is saved first.
				// This gives the artist an id before the song row stores artist_id.
				Artist artist = Artist.obtenerName(artistName, ctx);
				if(artist == null ){
					artist = new Artist();
					artist.setName(artistName);
					artist.save(ctx);
				}
				
				
				// Album fallback order is the album tag, then MediaStore, then the literal
				// "Album". An existing album with that title is reused.
				String albumName = (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
				if (albumName == null || albumName.equals("")) {
					albumName = searchAlbumFromMediaStore(fPath, ctx);
					if (albumName == null || albumName.equals("")) {
						albumName = ("Album");
					}
				}
				
				Album alb= Album.obtenerTitle(albumName, ctx);
				if( alb == null ){
					alb = new Album();
					alb.setTitle(albumName);
					alb.save(ctx);
				}
				
				// The duration tag is in milliseconds. A missing or non-positive value becomes
				// 60000, which is stored below as 60 seconds. A tag of "215000" becomes 215.
				String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				int intLen = duration != null ? Integer.parseInt(duration) : 0;
				if(intLen<=0){
					intLen=60000;
				}

				// Any Throwable from release is rethrown unchanged through sneakyThrow, so it
				// reaches the caller as if unchecked.
				try {
					mmr.release();
				} catch (Throwable t) {
					throw Song.<RuntimeException>sneakyThrow(t);
				}
				
				rta = new Song();
				rta.setIditunes(idItunes);
				rta.setTitle(songName);
				rta.setAlbum(alb);
				rta.setArtist(artist);
				rta.setLength(intLen/1000);
				// Inserts with provider null and seek 0, and sets idsong from the new row id.
				rta.save(ctx);
			}
		}
		return rta;
	}

	// Rethrows the given throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * All inserts share one transaction. Any exception ends it without marking it successful, so
	 * no row from this batch is kept and null is returned. Each map supplies "idItunes", "artist",
	 * "lenght" in seconds, "album" and "title".
	 */
	public static ArrayList<Song> insertMassive(ArrayList<HashMap<String,String>> toConvert, Context ctx) {
		// The model lock is taken before the transaction, as the readers take it before their query.
		synchronized (Entidad.Lock) {
			return insertMassiveLocked(toConvert, ctx);
		}
	}

	/**
	 * Every lookup and save here gets the same db handle, so the artist, album and song inserts
	 * all join the one transaction begun below.
	 */
	private static ArrayList<Song> insertMassiveLocked(ArrayList<HashMap<String,String>> toConvert, Context ctx) {
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		final SQLiteDatabase db = helper.getWritableDatabase();
		ArrayList<Song> processed = new ArrayList<Song>();
		db.beginTransaction();

		try {
			for ( HashMap<String, String> hashMap : toConvert) {
				String idItunes = hashMap.get("idItunes");

				String artistName = hashMap.get("artist");
				String length = hashMap.get("lenght");
				// A missing or non-numeric "lenght" throws here. That aborts the whole batch, and
				// the catch returns null.
				int intLen = Integer.parseInt(length);
				Artist artist = Artist.obtenerName(artistName, ctx, db);
				if(artist == null ){
					artist = new Artist();
					artist.setName(artistName);
					artist.save(ctx, db);
				}
				String albumName = hashMap.get("album");
				// A missing album becomes "NONE". The artist name is used as given.
				if (albumName == null) {
					albumName = ("NONE");
				}
				Album alb= Album.obtenerTitle(albumName, ctx, db);
				if( alb == null ){
					alb = new Album();
					alb.setTitle(albumName);
					alb.save(ctx, db);
				}
				Song rta = new Song();
				rta.setIditunes(idItunes);
				rta.setTitle(hashMap.get("title"));
				rta.setAlbum(alb);
				rta.setArtist(artist);
				rta.setLength(intLen);
				
				ContentValues values = new ContentValues();

				if (rta.getIdsong() > 0) {
					values.put("id", rta.getIdsong());
				}
				if (rta.getIditunes() != "") {
					values.put("itunes_id", rta.getIditunes());
				}
				values.put("title", rta.getTitle().toUpperCase(Locale.getDefault()));
				// The given length is stored unchanged. The 60-second floor below only affects the
				// formatted text, so 0 is stored with text for one minute.
				values.put("lenght", rta.getLength());
				values.put("provider","us");
				values.put("seek",0);
				if(intLen<=0){
					intLen=60;
				}
				long duration = intLen;
				// Splits seconds into h/m/s. 3725 gives h=1, m=2, s=5 and uses the complete
				// format. 215 gives h=0, m=3, s=35 and uses the short format.
				long h = duration / 3600;
				long m = (duration - h * 3600) / 60;
				long s = duration - (h * 3600 + m * 60);
				String durationValue = "";
				if (h == 0) {
					durationValue = String.format(ctx.getString(R.string.mini_duration_string), m, s);
				} else {
					durationValue = String.format(ctx.getString(R.string.complete_duration_string), h, m, s);
				}
				values.put("formated_length", durationValue);
				rta.setFormatedLength(durationValue);
				if (rta.getAlbum() != null) {
					values.put("album_id", rta.getAlbum().getIdalbum());
				}
				if (rta.getArtist() != null) {
					values.put("artist_id", rta.getArtist().getIdartist());
				}

				// insertOrThrow raises on a constraint violation, such as a duplicate. That ends
				// the batch through the catch, and every earlier row in it is rolled back.
				long elid = db.insertOrThrow(rta.getTabla(), null, values);
				rta.setIdsong((int) elid);
				if (rta != null) {
					processed.add(rta);
				}
			}
			// Marked successful only after every map is inserted. endTransaction in the finally
			// block then commits; without the mark it rolls back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			 e.printStackTrace();
			 // The finally block still runs, so the transaction ends and the database is closed
			 // before null is returned.
			 return null;
		}finally {
			db.endTransaction();
			helper.close(db);
		}
		return processed;
	}

	/**
	 * Reads columns by position in SELECT order. Album and artist are always loaded by their own
	 * queries. Favorite and genre are loaded only when lazyLoad is false, so lazy songs keep
	 * favorito null until isFavorito fills it.
	 */
	private static Song cursorToEntity(Cursor cursor, Context ctx, boolean lazyLoad) {
		Song song = new Song();
		song.setIdsong(cursor.getInt(0));
		song.setActive(cursor.getInt(1));
		song.setIditunes(cursor.getString(2));
		song.setLength(cursor.getInt(3));
		song.setTitle(cursor.getString(4));
		song.setAlbum(	Album.obtenerId(cursor.getInt(5), ctx));
		song.setArtist(Artist.obtenerId(cursor.getInt(6), ctx));
		if (!lazyLoad) {
			song.setFavorito((Favorito.obtenerId(cursor.getInt(7), ctx, true)));
			song.setGenero(Genero.obtenerId(cursor.getInt(8), ctx));
		}
		song.setFormatedLength(cursor.getString(9));
		song.setProvider(cursor.getString(10));
		song.setSeek(cursor.getInt(11));
		return song;
	}

	@Override
	public boolean save(Context ctx) {
		boolean saved=false;
		synchronized (Entidad.Lock) {
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		final SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();

		if (getIdsong() > 0) {
			values.put("id", getIdsong());
		}
		if (getIditunes() != "") {
			values.put("itunes_id", getIditunes());
		}
		values.put("title", getTitle().toUpperCase(Locale.getDefault()));
		values.put("lenght", getLength());
		// The original length was already put in the row, so a 0 stays stored. The field itself
		// now becomes 60, so getLength and the formatted text both reflect 60 afterwards.
		if(length<=0){
			length=60;
		}
		long duration = length;
		long h = duration / 3600;
		long m = (duration - h * 3600) / 60;
		long s = duration - (h * 3600 + m * 60);
		String durationValue = "";
		if (h == 0) {
			durationValue = String.format(ctx.getString(R.string.mini_duration_string), m, s);
		} else {
			durationValue = String.format(ctx.getString(R.string.complete_duration_string), h, m, s);
		}
		values.put("formated_length", durationValue);
		setFormatedLength(durationValue);
		if (getAlbum() != null) {
			values.put("album_id", getAlbum().getIdalbum());
		}
		if (getArtist() != null) {
			values.put("artist_id", getArtist().getIdartist());
		}
		values.put("provider", getProvider());
		values.put("seek", getSeek());
		try {
			long elid = db.insertOrThrow(getTabla(), null, values);
			this.setIdsong((int) elid);
			saved=true;
		} catch (android.database.sqlite.SQLiteConstraintException ee) {
			 ee.printStackTrace();
		}finally {
			helper.close(db);
			SQLiteDatabase.releaseMemory();
		}
		}
		return saved;
	}

	/**
	 * Sets column campo to valor on every song whose artist_id equals viejoArtId, and returns the
	 * number of rows changed. Passing "artist_id", "7", "3" moves all songs of artist 3 to artist
	 * 7. Any exception is printed and 0 is returned.
	 */
	public int updateArtistMasive(String campo, String valor, String viejoArtId, Context ctx) {
		int affected=0;
		SQLiteDatabase db = null ;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		synchronized (Entidad.Lock) {
		try {

			final String[] ARGS = new String[] { viejoArtId};
			db  = helper.getReadableDatabase();
			ContentValues values = new ContentValues();
			values.put(campo, valor);

			affected = db.update(this.getTabla(), values, "artist_id=?", ARGS);
			
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (db != null){
				helper.close(db);
				SQLiteDatabase.releaseMemory();
			}
		}
		}
		return affected;
	}
	
	/**
	 * Same as updateArtistMasive, but matches on album_id.
	 */
	public int updateAlbumMasive(String campo, String valor, String viejoArtId, Context ctx) {
		int affected=0;
		SQLiteDatabase db = null ;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		synchronized (Entidad.Lock) {
		try {

			final String[] ARGS = new String[] { viejoArtId};
			db  = helper.getReadableDatabase();
			ContentValues values = new ContentValues();
			values.put(campo, valor);

			affected = db.update(this.getTabla(), values, "album_id=?", ARGS);
			
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (db != null){
				helper.close(db);
				SQLiteDatabase.releaseMemory();
			}
		}
		}
		return affected;
	}

	@Override
	public int updateOnDb(Context ctx) {

		final String[] ARGS = new String[] { this.getValorId() };
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		final SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();

		values.put("itunes_id", getIditunes());
		values.put("title", getTitle().toUpperCase(Locale.getDefault()));
		if (getAlbum() != null) {
			values.put("album_id", getAlbum().getIdalbum());
		}
		if (getArtist() != null) {
			values.put("artist_id", getArtist().getIdartist());
		}
		values.put("provider", this.getProvider());
		values.put("seek", getSeek());
		synchronized (Entidad.Lock) {
			int affected = db.update(this.getTabla(), values, "id=?", ARGS);
			helper.close(db);
			SQLiteDatabase.releaseMemory();
			
			return affected;
		}

	}
	
	@Override
	public int updateEntity(String campo, String valor, Context ctx){
		int affected = super.updateEntity(campo, valor, ctx);
		if(affected>0 ){
			if(campo.equals("id")){
				this.idsong = Integer.parseInt(valor);
			}
		}
		return affected;
	}
	/**
	 * Updates one column of the song whose id is valorWhere, independent of this object's own id.
	 * It returns -1 on a constraint violation and 0 on any other failure, and does not take
	 * Entidad.Lock.
	 */
	public int updateEntity(String campo, String valorWhere, String nuevoValor, Context ctx) {
		int affected = 0;
		SQLiteDatabase db = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		try {

			final String[] ARGS = new String[] { valorWhere };
			db = helper.getReadableDatabase();
			ContentValues values = new ContentValues();
			values.put(campo, nuevoValor);
			affected = db.update("song", values, "id=?", ARGS);

		}catch (SQLiteConstraintException e1) {
			affected = -1;
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				helper.close(db);
		}

		return affected;
	}
	/**
	 * Tries an insert first and falls back to updateOnDb when a constraint rejects it, such as an
	 * existing id. The lock is released before the update, which takes it again on its own.
	 */
	public void saveOrUpdate(Context ctx){
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		boolean saved = false;
		final SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();

		if (getIdsong() > 0) {
			values.put("id", getIdsong());
		}
		if (getIditunes() != "") {
			values.put("itunes_id", getIditunes());
		}
		values.put("title", getTitle());
		values.put("lenght", getLength());
		if(length<=0){
			length=60;
		}
		long duration = length;
		long h = duration / 3600;
		long m = (duration - h * 3600) / 60;
		long s = duration - (h * 3600 + m * 60);
		String durationValue = "";
		if (h == 0) {
			durationValue = String.format(ctx.getString(R.string.mini_duration_string), m, s);
		} else {
			durationValue = String.format(ctx.getString(R.string.complete_duration_string), h, m, s);
		}
		values.put("formated_length", durationValue);
		setFormatedLength(durationValue);
		if (getAlbum() != null) {
			values.put("album_id", getAlbum().getIdalbum());
		}
		if (getArtist() != null) {
			values.put("artist_id", getArtist().getIdartist());
		}
		values.put("provider", getProvider());
		values.put("seek", getSeek());
		synchronized (Entidad.Lock) {
			try {
				long elid = db.insertOrThrow(getTabla(), null, values);
				this.setIdsong((int) elid);
				saved =true;
			} catch (android.database.sqlite.SQLiteConstraintException ee) {
				ee.printStackTrace();
				saved =false;
			}finally {
				helper.close(db);
				SQLiteDatabase.releaseMemory();
			}
		}
		if(!saved){
			this.updateOnDb(ctx);
		}
		
	}
	
	@SuppressLint("NewApi")
	private Bitmap downloadBitmap(String url, DisplayMetrics dm, int width, int height) {
		MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
		byte[] art;
		try {
		metaRetriver.setDataSource(url);
		art = metaRetriver.getEmbeddedPicture();
		metaRetriver.release();
		float wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, dm);
		float ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm);
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(art, 0, art.length, bfo);
		bfo.inSampleSize = calculateInSampleSize(bfo, (int) wt_px, (int) ht_px);
		bfo.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length, bfo);
		return Bitmap.createScaledBitmap(bitmap, (int) wt_px, (int) ht_px, true);
		} catch (Exception e) {
			
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Divides the shorter side by its requested size, rounded. A 1000x600 image with 180x180
	 * requested gives round(600/180)=3. An image already within both bounds keeps 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			
			inSampleSize= (width>height) ? Math.round((float)height / (float)reqHeight):Math.round((float)width / (float)reqWidth);
		}

		return inSampleSize;
	}
	
	public Bitmap getArtwork(DisplayMetrics dm, Resources res,int maxForCache){
		return getArtwork( dm, res,maxForCache, 90, 90);
	}
	
	/**
	 * Cached bitmaps are returned at once. Otherwise artwork is read only when needsDownload is
	 * false, so sources needing a download return null. A missing picture becomes the app icon
	 * when res is given and the artist has no image; otherwise null is returned without caching.
	 */
	public Bitmap getArtwork(DisplayMetrics dm, Resources res, int maxForCache, int width,int height){
		Bitmap rta = null;
		Bitmap enCache = cache.get(iditunes);
		if (enCache != null) {
			rta = enCache;
		} else {
			if(!this.needsDownload()){
			enCache = downloadBitmap(iditunes, dm, width, height);
			if (enCache == null && res != null && getArtist_image() == null) {
				enCache = BitmapFactory.decodeResource(res, R.drawable.main_action_bar_icon);
			}else if(enCache != null){
				enCache = ImageHelper.getRoundedCornerBitmap(enCache, 0);
			}else {
				return rta;
			}
			cache.put(iditunes, enCache);
			// After adding, one entry is dropped when the size exceeds maxForCache. It is
			// whichever key the ConcurrentHashMap iterator yields first, which follows hash layout
			// rather than insertion order.
			if (cache.size() > maxForCache) {				
				// obtengo la keyFirst
				String key =  ((AbstractMap<String, Bitmap>) cache).keySet().iterator().next();
				cache.remove(key);
			}
			rta = enCache;
			}
		}

		return rta;
	}

	/**
	 * Loads the favorite by song id on first use and keeps it on the object, so later calls return
	 * true without a query. When none is found, favorito stays null and the next call queries
	 * again.
	 */
	public boolean isFavorito(Context ctx) {
		if(this.getFavorito() == null ){
			Favorito fav=Favorito.obtenerIdSong(this.getIdsong(), ctx, true);
			
			this.setFavorito(fav);
			if(this.getFavorito() == null ){
				return false;
			}else{
		return true;
			}
		}else{
			return true;
		}
	}

	/**
	 * These getters return "" when artist or album is missing, so display code needs no null
	 * check.
	 */
	public String getArtistName() {
		return this.artist!=null ? this.artist.getName() : "";
	}
	public String getArtistTwitter() {
		return this.artist!=null ? this.artist.getTwitter_user() : "";
	}
	public String getAlbumTitle() {
		return this.album!=null ? this.album.getTitle() : "";
	}
	

	/**
	 * Ids 9860 to 9865 whose source is a readable local file need no download. Stream sources
	 * never need one. http(s) sources need one, as do the reserved ids without a readable file.
	 * For example, id 9861 with a missing path returns true, and getIditunesToDownload then
	 * supplies its URL. Any other local path returns false.
	 */
	public boolean needsDownload() {
		if(this.iditunes!=null && !iditunes.equals("") && (idsong>=9860 && idsong <=9865) ){
			File file = new File(this.iditunes);
			if(file.exists() && file.canRead()){
				return false;
			}
		}
		if (this.isYoutube() || this.isDeezer() || this.isSpotify()) {
			return false;
		}else if(this.iditunes!=null && !iditunes.equals("") && (iditunes.startsWith("http://") || iditunes.startsWith("https://") || (idsong>=9860 && idsong <=9865) )  ){
			return true;
		}
		return false;
	}
	public String getGenreName() {
		return this.genero!=null ? this.genero.getGenero() : "";
	}
	/**
	 * Unlike the name getters, this returns null rather than "" when there is no artist, which
	 * getArtwork relies on.
	 */
	public String getArtist_image() {
		return this.getArtist() != null ? this.getArtist().getArtist_image() : null;
	}

	/**
	 * Removes every row of the song table under the model lock. The static artwork cache is not
	 * cleared.
	 */
	public static void deleteAllSongs(Context ctx) {
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		synchronized (Entidad.Lock) {
			SQLiteDatabase db = helper.getWritableDatabase();
			db.delete("song", null, null);
			helper.close(db);
			SQLiteDatabase.releaseMemory();
			
		}
	}
	@Override
	public String toString() {
		return "Song: "+idsong+" : "+title+" : "+iditunes + " " + this.artist.toString();
	}

	/**
	 * Stream sources count as ready. Every other source is treated as a file path that must exist
	 * and be readable, so an http URL reports false.
	 */
	public boolean isSourceReady() {
		boolean rta = true;
		
		if (!this.isYoutube() && !this.isDeezer() && !this.isSpotify()) {
			File file = new File(this.getIditunes());
			if(!file.exists() || !file.canRead()){
				rta=false;
			}
		}
		return rta;
	}

	/**
	 * Each provider check matches either a source prefix or a provider code, compared
	 * case-insensitively ("yt", "de" or "sp").
	 */
	public boolean isYoutube(){
		return ((this.iditunes!=null && this.iditunes.startsWith("rtsp://")) || (this.provider != null && this.provider.equalsIgnoreCase("yt") ) );
		
	}
	public boolean isDeezer(){
		return ((this.iditunes!=null && this.getIditunes().startsWith("http://cdn-preview")) || (this.provider != null && this.provider.equalsIgnoreCase("de") ) );
	}
	public boolean isSpotify() {
		return ((this.iditunes!=null && this.getIditunes().startsWith("https://p.scdn.co/")) || (this.provider!=null && this.provider.equalsIgnoreCase("sp")  ) );
	}



	/**
	 * These three lookups query external MediaStore audio by exact file path and read the first
	 * match. They return null when there is no row or the resolver returns no cursor.
	 */
	private static String searchTitleFromMediaStore(String path, Context ctx) {
		String result= null;
		final Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,new String[]{MediaStore.Audio.Media.TITLE},MediaStore.Audio.Media.DATA+"=?",new String[]{path},null);
		if(c!=null && c.moveToFirst()){
		    result = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
		}
		if(c!=null){
			c.close();
		}
		return result;
	}
	
	private static String searchArtistFromMediaStore(String path, Context ctx) {
		String result = null;
		final Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.ARTIST }, MediaStore.Audio.Media.DATA + "=?",
				new String[] { path }, null);
		if (c != null && c.moveToFirst()) {
			result = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		}
		if (c != null) {
			c.close();
		}
		return result;
	}

	private static String searchAlbumFromMediaStore(String path, Context ctx) {
		String result = null;
		final Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.ALBUM }, MediaStore.Audio.Media.DATA + "=?",
				new String[] { path }, null);
		if (c != null && c.moveToFirst()) {
			result = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
		}
		if (c != null) {
			c.close();
		}
		return result;
	}



	public boolean isValidProvider() {
		return (this.provider == null || !this.provider.equals("us") || this.isYoutube() || this.isDeezer() || this.isSpotify()) ? false : true;
	}



	
}
