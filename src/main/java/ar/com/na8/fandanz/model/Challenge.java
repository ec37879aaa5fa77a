/*
 * Reads and writes rows of the SQLite `challenge` table as Challenge objects, going through
 * MyDbHelper for each open and close. Every query builds a cursor and hands each row to
 * cursorToEntity, which resolves the linked Dance, users, Song and weapon Product through their
 * own obtenerId lookups. Callers may pass an already-loaded Dance or User so that those objects
 * are reused instead of fetched again. Writes go through save, a plain insert, or saveOrUpdate,
 * which inserts and falls back to updateOnDb when the insert fails. The integer status codes
 * decide which list query returns a row and whether soyPendiente reports it as pending.
 */
package ar.com.na8.fandanz.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.na8.fandanz.helper.MyDbHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Challenge extends Entidad implements FriendsGame {

	/**
	 * Column order matters: cursorToEntity reads by position 0 to 7, so inserting or reordering a
	 * name here shifts every field it maps.
	 */
	static String[] SELECT = { "id", "fecha", "status", "dance_id", "creador",
			"rival", "song_id", "weapon_id" };

	private int idchallenge;
	private Date fecha;
	private int status;
	private Dance dance;
	private User creador;
	private User rival;
	private Song song;

	public Product getWeapon() {
		return weapon;
	}

	public void setWeapon(Product weapon) {
		this.weapon = weapon;
	}

	private Product weapon;

	public Dance getDance() {
		return dance;
	}

	public void setDance(Dance dance) {
		this.dance = dance;
	}

	public Song getSong() {
		return song;
	}

	public void setSong(Song song) {
		this.song = song;
	}

	public int getIdchallenge() {
		return idchallenge;
	}

	public void setIdchallenge(int idchallenge) {
		this.idchallenge = idchallenge;
	}

	public Date getFecha() {
		return fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public User getCreador() {
		return creador;
	}

	public void setCreador(User creador) {
		this.creador = creador;
	}

	public User getRival() {
		return rival;
	}

	public void setRival(User rival) {
		this.rival = rival;
	}

	/**
	 * The table and id-column names set here are used by inherited helpers such as updateEntity.
	 * fecha starts as the creation time, so a new challenge can be saved without setting a date.
	 */
	public Challenge() {
		super();
		this.setTabla("challenge");
		this.setCampoId("id");
		this.setFecha(new Date());
	}

	@Override
	public String getValorId() {
		return "" + getIdchallenge();
	}

	/**
	 * Returns at most 30 rows, highest id first. A row qualifies when the user is the rival and
	 * status is 1 or 2, or when the user is the creator and status is 1. Its fecha must also fall
	 * between ten days before today and one day after. ARGS follows the placeholder order userId,
	 * 1, 2, userId, 1.
	 */
	public static ArrayList<Entidad> obtenerEnviadosYRecibidos(
			String userId, Context ctx) {
		String[] ARGS = { "" + userId, "1", "2", "" + userId, "1" };
		ArrayList<Entidad> rta = new ArrayList<Entidad>();
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db
				.query("challenge",
						SELECT,
						" ((rival = ? and (status= ? or status = ?)) or (creador= ? and status = ?)) and fecha between date('now', 'localtime', '-10 days') and date('now', 'localtime', '1 days')",
						ARGS, null, null, "id DESC", "30");

		// On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped and an
		// empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Challenge novio = cursorToEntity(cursor, ctx, null, null);
			rta.add(novio);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();

		helper.close(db);

		return rta;
	}

	public static ArrayList<Entidad> obtenerFinalizados(
			String userId, Context ctx) {
		// Matches status 5, 6, 7 or 8 for any creator or rival, with the same date window and the
		// same limit of 30 rows.
		String[] ARGS = { "6", "5", "8", "7" };

		ArrayList<Entidad> rta = new ArrayList<Entidad>();
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db
				.query("challenge",
						SELECT,
						" (status= ? or status = ? or status = ? or status = ?)  and fecha between date('now', 'localtime', '-10 days') and date('now', 'localtime', '1 days')",
						ARGS, null, null, "id DESC", "30");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Challenge novio = cursorToEntity(cursor, ctx, null, null);
			rta.add(novio);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();

		helper.close(db);

		return rta;
	}

	//Los que envie y estan esperando...
	public static ArrayList<Entidad> obtenerEsperando(
			String userId, Context ctx) {
		// Selects challenges the user created that still have status 2, within the same ten-day
		// window.
		String[] ARGS = { "" + userId, "2" };

		ArrayList<Entidad> rta = new ArrayList<Entidad>();
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query("challenge", SELECT,
				" creador = ? and status= ? and fecha between date('now', 'localtime', '-10 days') and date('now', 'localtime', '1 days')",
				ARGS, null, null, "id DESC", "30");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Challenge novio = cursorToEntity(cursor, ctx, null, null);
			rta.add(novio);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();

		helper.close(db);

		return rta;
	}

	public static Challenge obtenerId(int id, Context ctx) {
		// Passing nulls makes cursorToEntity load the dance and both users from the database.
		return obtenerId(id, ctx, null, null);
	}

	/**
	 * Returns null when no row has this id. If the loop sees more than one row, the last one read
	 * is kept.
	 */
	public static Challenge obtenerId(int id, Context ctx, Dance dance,
			User user) {

		String[] ARGS = { "" + id };
		Challenge rta = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("challenge", SELECT, "id = ?", ARGS, null,
				null, "id ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Challenge novio = cursorToEntity(cursor, ctx, dance, user);
			rta = novio;
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();

		helper.close(db);

		return rta;
	}

	private static Challenge cursorToEntity(Cursor cursor,
			Context ctx, Dance dance, User user) {
		Challenge aChallenge = new Challenge();
		// Reads by index into SELECT: 0 id, 1 fecha, 2 status, 3 dance_id, 4 creador, 5 rival, 6
		// song_id, 7 weapon_id.
		aChallenge.setIdchallenge(cursor.getInt(0));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		Date fecha1 = null;
		try {
			// If the stored text does not match the pattern, fecha stays null. getFechaFormateada
			// then shows its placeholder, and compareTo treats the row as equal to any other.
			fecha1 = dateFormat.parse(cursor.getString(1));
		} catch (ParseException e) {

		}
		aChallenge.setFecha(fecha1);

		aChallenge.setStatus(cursor.getInt(2));

		// A dance supplied by the caller is used as-is; column 3 is only read when none was given.
		if (dance == null) {
			dance = Dance.obtenerId(cursor.getInt(3), ctx);
		}
		aChallenge.setDance(dance);

		// The given user is reused only for the side whose id matches. For example, with user 7,
		// creador 7 and rival 9, creador is the passed object and rival is loaded with
		// User.obtenerId(9).
		if (user != null && user.getIduser() == cursor.getInt(4)) {
			aChallenge.setCreador(user);
		} else {
			aChallenge.setCreador(User.obtenerId(cursor.getInt(4), ctx));
		}

		if (user != null && user.getIduser() == cursor.getInt(5)) {
			aChallenge.setRival(user);
		} else {
			aChallenge.setRival(User.obtenerId(cursor.getInt(5), ctx));
		}

		// The song comes from the dance when the dance already carries one; otherwise it is looked
		// up by song_id.
		if (dance != null && dance.getSong() != null) {

			aChallenge.setSong(dance.getSong());

		} else {
			aChallenge.setSong(Song.obtenerId(cursor.getInt(6), ctx));
		}

		// weapon_id is read as text because Product ids are strings.
		aChallenge.setWeapon(Product.obtenerId(cursor.getString(7), ctx));

		return aChallenge;
	}

	@Override
	public int updateEntity(String campo, String valor, Context ctx) {
		return super.updateEntity(campo, valor, ctx);
	}

	/**
	 * Includes id only when it is positive, so a new challenge gets its id from SQLite and the
	 * returned rowid is stored back. insertOrThrow throws on a constraint failure, such as an
	 * existing id. creador, rival and song must be non-null here, and the method returns true
	 * whenever no exception escapes.
	 */
	@Override
	public boolean save(Context ctx) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		if (this.getIdchallenge() > 0)
			values.put("id", this.getIdchallenge());
		values.put("fecha", dateFormat.format(this.getFecha()));
		values.put("status", this.getStatus());
		values.put("dance_id", this.getDanceId());
		values.put("creador", this.getCreador().getIduser());
		values.put("rival", this.getRival().getIduser());
		values.put("song_id", this.getSong().getIdsong());

		if (this.getWeapon() != null) {
			values.put("weapon_id", this.getWeapon().getIdproduct());
		}

		long elid = db.insertOrThrow(this.getTabla(), null, values);
		this.setIdchallenge((int) elid);

		helper.close(db);

		return true;

	}

	/**
	 * Unlike save, song is optional here. Any exception during the insert, including a duplicate
	 * id or a null creador or rival, is printed and swallowed. The helper is still closed in
	 * finally.
	 */
	public void saveOrUpdate(Context ctx) {
		boolean guardoOk = false;

		SQLiteDatabase db = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyy-MM-dd HH:mm:ss", Locale.getDefault());

			db = helper.getWritableDatabase();

			ContentValues values = new ContentValues();
			if (this.getIdchallenge() > 0)
				values.put("id", this.getIdchallenge());

			values.put("fecha", dateFormat.format(this.getFecha()));

			values.put("status", this.getStatus());
			values.put("dance_id", this.getDanceId());
			values.put("creador", this.getCreador().getIduser());
			values.put("rival", this.getRival().getIduser());

			// la song puede no estar cargada
			if (this.getSong() != null)
				values.put("song_id", this.getSong().getIdsong());

			if (this.getWeapon() != null) {
				values.put("weapon_id", this.getWeapon().getIdproduct());
			}

			long elid = db.insertOrThrow(this.getTabla(), null, values);
			this.setIdchallenge((int) elid);
			guardoOk = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			helper.close(db);
		}

		// si el insert falla (ya existe), se actualiza
		if (!guardoOk) {
			// Runs only after the failed insert's database has been closed, and updates the
			// existing row by id.
			this.updateOnDb(ctx);
		}

	}

	private int getDanceId() {
		// Returns 0 when no dance is attached, so the stored dance_id is 0 rather than null.
		return this.getDance() != null ? this.getDance().getIddance() : 0;
	}

	@Override
	public String getTituloCelda() {
		return this.getCreador().toString();
	}

	@Override
	public int updateOnDb(Context ctx) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss",
				Locale.getDefault());

		String[] whereArgs = { getValorId() };

		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put("fecha", dateFormat.format(this.getFecha()));
		values.put("status", this.getStatus());
		values.put("creador", this.getCreador().getIduser());
		values.put("rival", this.getRival().getIduser());
		if (this.getSong() != null)
			values.put("song_id", this.getSong().getIdsong());
		if (this.getWeapon() != null) {
			values.put("weapon_id", this.getWeapon().getIdproduct());
		}

		int affected = db.update(this.getTabla(), values, "id=?", whereArgs);
		helper.close(db);
		return affected;
	}

	@Override
	public String getSongTitle() {
		return this.getSong() != null ? this.getSong().getTitle()
				: "ERROR ON SONG";
	}

	@Override
	public String getFechaFormateada() {

		SimpleDateFormat dateFormat;
		String s = "";
		// Shows only HH:mm when isToday reports the date is today, otherwise a day-month-year
		// date. A null fecha gives a fixed placeholder.
		if (getFecha() != null) {

			if (isToday(this.getFecha())) {
				dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			} else {
				dateFormat = new SimpleDateFormat("dd-MM-yyy",
						Locale.getDefault());
			}

			s = dateFormat.format(this.getFecha()) + "";
		} else
			s = "??-??-????";
		return s;
	}

	public boolean hasWeaponAgainstMe(User user) {
		// True only when a user is given, that user is not the creator, and the weapon exists with
		// a non-empty product id.
		return user != null && this.creador.getIduser() != user.getIduser()
				&& weapon != null && !weapon.getIdproduct().equals("");
	}

	@Override
	public boolean soyPendiente(int elUserId) {
		boolean rta = false;
		// Any user who is not the creator is treated as the challenged side. For example, with
		// creator 5 and status 2: user 9 gets true, while user 5 gets false, because the creator
		// is pending only at status 1.
		boolean meDesafian = getCreador().getIduser() != elUserId;
		int status = getStatus();

		if (meDesafian) {

			switch (status) {
			case 1:
			case 2:
				rta = true;
				break;
			default:
				break;
			}
		} else {
			switch (status) {
			case 1:
				rta = true;
				break;
			default:
				break;
			}

		}
		return rta;
	}

	@Override
	public String toString() {
		String rta = null;
		if (creador != null && rival != null)
			rta = "Challenge: " + idchallenge + " : " + creador.toString()
					+ " : " + rival.toString();
		else
			rta = "Challenge: " + idchallenge;
		return rta;
	}

	public static void updateSongId(int viejoId, int nuevoId, Context ctx) {

		SQLiteDatabase db = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		try {

			String[] whereArgs = { "" + viejoId };

			db = helper.getReadableDatabase();

			ContentValues values = new ContentValues();
			values.put("song_id", nuevoId);
			db.update("challenge", values, "song_id=?", whereArgs);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (db != null) {
				helper.close(db);
			}
		}
	}

	public void desactivar(Context ctx) {
		// The in-memory status is changed first, so the object matches the row after updateEntity
		// writes the status column.
		this.setStatus(0);
		this.updateEntity("status", "0", ctx);
	}

	public static void deleteAll(Context ctx) {
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		// A null where clause removes every challenge row.
		db.delete("challenge", null, null);
		
		helper.close(db);
		
	}

	public static void bloquearUsuario(User user, Context ctx) {
		// The same id fills both placeholders, so every challenge the user created or received is
		// deleted.
		String[] whereArgs = { "" + user.getIduser(), "" + user.getIduser() };

		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();

		db.delete("challenge", " creador = ? or rival = ?", whereArgs);

		helper.close(db);
	}

	@Override
	public int compareTo(Entidad another) {
		int rta=0;
		// Orders by fecha and returns 0 when either date is null. The cast means another must
		// implement FriendsGame, or a ClassCastException is thrown.
		if (this.getFecha() != null && ((FriendsGame)another).getFecha() != null) {
			rta = this.getFecha().compareTo(((FriendsGame)another).getFecha() );
		} 
		
		return rta;
	}
	

}
