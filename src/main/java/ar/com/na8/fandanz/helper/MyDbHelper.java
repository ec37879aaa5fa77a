package ar.com.na8.fandanz.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database, one helper for the whole process. Every model asks getInstance for it,
 * takes the database with getReadableDatabase/getWritableDatabase and hands it back with close(db).
 * The models nest these calls (an entity loads its relations while the outer cursor is still open)
 * and several threads use the database at once, so close(db) only counts: the connection really
 * closes when the last caller has handed it back.
 */
public class MyDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "fandanz.db";
	private static final int DATABASE_VERSION = 1;

	/** Each table with its columns. The ids are unique, so inserting an existing one throws SQLiteConstraintException. */
	private static final String[][] TABLAS = {
		{ "album", "id INTEGER PRIMARY KEY, title TEXT" },
		{ "artist", "id INTEGER PRIMARY KEY, name TEXT, artist_image TEXT, twitter_user TEXT" },
		{ "buy", "id INTEGER PRIMARY KEY, product_id TEXT, fecha TEXT, qty INTEGER, used INTEGER" },
		{ "challenge", "id INTEGER PRIMARY KEY, fecha TEXT, status INTEGER, dance_id INTEGER, creador INTEGER, rival INTEGER, song_id INTEGER, weapon_id TEXT" },
		{ "dance", "id INTEGER PRIMARY KEY, fecha TEXT, done INTEGER, extrascore INTEGER, score INTEGER, accesory_id TEXT, song_id INTEGER, feed_id INTEGER, user_id INTEGER, danced_time INTEGER" },
		{ "favorito", "id INTEGER PRIMARY KEY, tipo INTEGER, artist_id INTEGER, song_id INTEGER, user_id INTEGER" },
		{ "feed", "id INTEGER PRIMARY KEY, badgeimage TEXT, fecha TEXT, idlocal INTEGER, kind INTEGER, profileimage TEXT, subtitle TEXT, title TEXT, url TEXT, user_id INTEGER, dance_id INTEGER, challenge_id INTEGER, logro_id INTEGER, subkind INTEGER" },
		{ "genero", "id INTEGER PRIMARY KEY, genero TEXT" },
		{ "level", "id INTEGER PRIMARY KEY, title TEXT, cinta TEXT, done INTEGER" },
		{ "logros", "id INTEGER PRIMARY KEY, fecha TEXT, orden INTEGER, feed_id INTEGER, reto_id INTEGER, dance_id INTEGER" },
		{ "partners", "id INTEGER PRIMARY KEY, fecha TEXT, status INTEGER, dance_id INTEGER, creador INTEGER, rival INTEGER, song_id INTEGER, weapon_id TEXT" },
		{ "product", "idproduct TEXT PRIMARY KEY, longDescription TEXT, kind INTEGER, price REAL, section INTEGER, title TEXT, min_xp INTEGER, coins_price INTEGER, qty INTEGER" },
		{ "retos", "id INTEGER PRIMARY KEY, artists INTEGER, badge TEXT, content TEXT, done INTEGER, duelos INTEGER, ganados INTEGER, kind INTEGER, level INTEGER, orden INTEGER, score INTEGER, songs INTEGER, time INTEGER, title TEXT, logro_id INTEGER, coins INTEGER, avance INTEGER" },
		{ "song", "id INTEGER PRIMARY KEY, active INTEGER, itunes_id TEXT, lenght INTEGER, title TEXT, album_id INTEGER, artist_id INTEGER, favorito_id INTEGER, genero_id INTEGER, formated_length TEXT, provider TEXT, seek INTEGER" },
		{ "user", "id INTEGER PRIMARY KEY, avatar TEXT, email TEXT, token TEXT, name TEXT, follow INTEGER, level INTEGER, rank INTEGER, score INTEGER, xp INTEGER, pais TEXT, pais_iso TEXT, shares INTEGER, coins INTEGER, follower INTEGER, fbfriend INTEGER, fbid TEXT DEFAULT '0', codigo_invitacion INTEGER" },
	};

	private static MyDbHelper instance;

	/** Callers that took the database and have not handed it back yet. */
	private int abiertas = 0;

	private MyDbHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized MyDbHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new MyDbHelper(ctx.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String[] tabla : TABLAS) {
			db.execSQL("CREATE TABLE " + tabla[0] + " (" + tabla[1] + ")");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		abiertas++;
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		abiertas++;
		return db;
	}

	/**
	 * Hands back a database taken with getReadableDatabase/getWritableDatabase. The connection
	 * closes only when no other caller still holds it. A null db is ignored.
	 */
	public synchronized void close(SQLiteDatabase db) {
		if (db == null || abiertas == 0) {
			return;
		}
		abiertas--;
		if (abiertas == 0) {
			close();
		}
	}

	/** Deletes every row of every table (logout). The helper stays usable. */
	public void resetDatabase(Context ctx) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			for (String[] tabla : TABLAS) {
				db.delete(tabla[0], null, null);
			}
		} finally {
			close(db);
		}
	}
}
