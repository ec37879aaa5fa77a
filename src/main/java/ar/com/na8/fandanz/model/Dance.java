/*
 * Maps rows of the SQLite `dance` table to Dance objects and writes them back through MyDbHelper.
 * Readers build a cursor and pass each row to cursorToEntity, which loads the accessory Product,
 * the Song and the Feed through their obtenerId lookups. The owning User is loaded only when
 * lazyload is false, and the callers here all pass true. Every method that writes the dance table
 * runs inside synchronized (Lock), so those writers do not overlap on it. save inserts a new row;
 * updateOnDb later rewrites only the scoring columns.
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

public class Dance extends Entidad {

	/**
	 * Column order matches the positions 0 to 9 read in cursorToEntity; reordering a name here
	 * shifts the mapped fields.
	 */
	static String[] SELECT = { "id", "fecha", "done", "extrascore", "score",
			"accesory_id", "song_id", "feed_id", "user_id", "danced_time" };
	private int iddance;
	private int done;
	private Date fecha;
	private int score;

	public int getExpert() {
		return expert;
	}

	public void setExpert(int expert) {
		this.expert = expert;
	}

	public int getExpertscore() {
		return expertscore;
	}

	public void setExpertscore(int expertscore) {
		this.expertscore = expertscore;
	}

	public int getPenalscore() {
		return penalscore;
	}

	public void setPenalscore(int penalscore) {
		this.penalscore = penalscore;
	}

	private int extrascore;
	private Feed feed;
	private User user;
	private Song song;
	private Product accesory;
	private int dancedTime;

	/**
	 * expert, expertscore and penalscore are neither selected nor saved, so they exist only in
	 * memory, though they still change totalScore.
	 */
	private int expert;
	private int expertscore;
	private int penalscore;

	public int getDancedTime() {
		return dancedTime;
	}

	public void setDancedTime(int dancedTime) {
		this.dancedTime = dancedTime;
	}

	public int getIddance() {
		return iddance;
	}

	public void setIddance(int iddance) {
		this.iddance = iddance;
	}

	public int getDone() {
		return done;
	}

	public void setDone(int done) {
		this.done = done;
	}

	public Date getFecha() {
		return fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getExtrascore() {
		return extrascore;
	}

	public void setExtrascore(int extrascore) {
		this.extrascore = extrascore;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setFeed(Feed feed) {
		this.feed = feed;
	}

	public Song getSong() {
		return song;
	}

	public void setSong(Song song) {
		this.song = song;
	}

	public Product getAccesory() {
		return accesory;
	}

	public void setAccesory(Product accesory) {
		this.accesory = accesory;
	}

	/**
	 * Defaults give a new dance the current time, zero scores and done 0. removeUndonedDances
	 * deletes any saved row whose done is still 0.
	 */
	public Dance() {
		super();
		this.setTabla("dance");
		this.setCampoId("id");
		this.setFecha(new Date());
		this.setScore(0);
		this.setExtrascore(0);
		this.setDone(0);
	}

	@Override
	public String getValorId() {
		return "" + getIddance();
	}

	public static Dance obtenerId(int id, Context ctx) {
		return obtenerId(id, ctx, null);
	}

	/**
	 * Returns null when no row has this id. A supplied feed is attached directly instead of being
	 * fetched again.
	 */
	public static Dance obtenerId(int id, Context ctx, Feed aFeed) {
		Dance rta = null;
		String[] ARGS = { "" + id };
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query("dance", SELECT, "id = ?", ARGS, null, null,
				"id ASC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Dance novio = cursorToEntity(cursor, ctx, aFeed, true);
			rta = novio;
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();

		helper.close(db);

		return rta;
	}

	private static Dance cursorToEntity(Cursor cursor,
			Context ctx, Feed aFeed,
			boolean lazyload) {
		Dance aDance = new Dance();
		aDance.setIddance(cursor.getInt(0));

		// No locale is passed, so the default locale is used, as in save.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");

		Date fecha1 = null;
		try {
			fecha1 = dateFormat.parse(cursor.getString(1));
		} catch (ParseException e) {

		}

		aDance.setFecha(fecha1);
		aDance.setDone(cursor.getInt(2));
		aDance.setExtrascore(cursor.getInt(3));
		aDance.setScore(cursor.getInt(4));
		aDance.setAccesory(Product.obtenerId(cursor.getString(5), ctx));
		aDance.setSong(Song.obtenerId(cursor.getInt(6), ctx));
		// The dance being built is handed to Feed.obtenerId, so the feed lookup receives this
		// object rather than loading the dance again.
		if(aFeed==null)			
			aDance.setFeed(Feed.obtenerId(cursor.getInt(7), ctx,aDance));
		else
			aDance.setFeed(aFeed);


		// Every reader in this class passes lazyload true, so user is left null on dances loaded
		// here.
		if (!lazyload) {
			aDance.setUser(User.obtenerId(cursor.getInt(8), ctx));
		}

		aDance.setDancedTime(cursor.getInt(9));

		return aDance;
	}

	@Override
	public boolean save(Context ctx) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");

		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		if (this.getIddance() > 0)
			values.put("id", this.getIddance());

		values.put("fecha", dateFormat.format(this.getFecha()));
		values.put("done", this.getDone());
		values.put("extrascore", this.getExtrascore());
		values.put("score", this.getScore());
		values.put("danced_time", this.getDancedTime());
		values.put("song_id", this.getSong().getIdsong());
		values.put("user_id", this.getUser().getIduser());

		if (this.getAccesory() != null)
			values.put("accesory_id", this.getAccesory().getIdproduct());

		synchronized (Lock) {
			try {
			long elid = db.insertOrThrow(this.getTabla(), null, values);
			this.setIddance((int) elid);
			} finally {
			helper.close(db);
			}

			return true;
		}

	}

	public String getArtistName() {

		return this.getSong() != null && this.getSong().getArtist() != null ? this
				.getSong().getArtistName() : "";

	}

	public String getAlbumName() {

		return this.getSong() != null && this.getSong().getAlbum() != null ? this
				.getSong().getAlbum().getTitle() : "";

	}

	public static Dance getMaxScore(Context ctx) {
		// Returns the single row with the highest score, or null when the table is empty.
		Dance rta = null;

		String[] ARGS = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("dance", SELECT, null, ARGS, null, null,
				"score DESC", "1");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Dance novio = cursorToEntity(cursor, ctx, null, true);
			rta = novio;
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();

		helper.close(db);

		return rta;
	}

	@Override
	public int updateOnDb(Context ctx) {

		String[] whereArgs = { getValorId() };
		synchronized (Lock) {
			MyDbHelper helper = MyDbHelper.getInstance(ctx);
			SQLiteDatabase db = helper.getReadableDatabase();

			ContentValues values = new ContentValues();
			values.put("done", this.getDone());
			values.put("extrascore", this.getExtrascore());
			values.put("score", this.getScore());
			values.put("danced_time", this.getDancedTime());

			int affected = db.update(this.getTabla(), values, "id=?", whereArgs);
			helper.close(db);
			return affected;
		}
	}

	/**
	 * cuantos becomes the LIMIT text. fecha is stored year first, so sorting the text descending
	 * gives newest first.
	 */
	public static ArrayList<Dance> getLastDances(int cuantos, Context ctx) {
		ArrayList<Dance> rta = new ArrayList<Dance>();

		String[] ARGS = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("dance", SELECT, null, ARGS, null, null,
				"fecha DESC", "" + cuantos);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Dance novio = cursorToEntity(cursor, ctx, null, true);
			rta.add(novio);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();

		helper.close(db);

		return rta;
	}

	/**
	 * Deletes every dance still marked done 0, under Lock.
	 */
	public static void removeUndonedDances(Context ctx) {
		synchronized (Lock) {
			MyDbHelper helper = MyDbHelper.getInstance(ctx);
			SQLiteDatabase db = helper.getWritableDatabase();

			db.delete("dance", "done=0", null);

			helper.close(db);
		}
	}

	public int totalScore() {
		// For example, score 100, extrascore 20, expertscore 10 and penalscore 5 give 125.
		return this.score + extrascore + expertscore - penalscore;
	}

	public String getSongTitle() {
		return song != null ? song.getTitle() : "";
	}

	/**
	 * Moves every dance pointing at song viejoId to nuevoId under Lock. Errors are printed and
	 * swallowed.
	 */
	public static void updateSongId(int viejoId, int nuevoId, Context ctx) {
		synchronized (Lock) {
			SQLiteDatabase db = null;
			MyDbHelper helper = MyDbHelper.getInstance(ctx);
			try {

				String[] whereArgs = { "" + viejoId };

				db = helper.getReadableDatabase();

				ContentValues values = new ContentValues();
				values.put("song_id", nuevoId);
				db.update("dance", values, "song_id=?", whereArgs);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				if (db != null) {
					helper.close(db);
				}
			}
		}
	}

	public String getArtistTwitter() {
		return this.getSong() != null && this.getSong().getArtist() != null ? this
				.getSong().getArtistTwitter() : "";

	}

	@Override
	public String toString() {
		return "Dance: " + iddance + " : " + fecha.toString() + " : " + done;
	}

	/**
	 * Deletes the single row with the given id under Lock; the id is an int, so the where clause
	 * is built by concatenation.
	 */
	public static void removeDanceId(int iddance, Context ctx) {

		synchronized (Lock) {
			MyDbHelper helper = MyDbHelper.getInstance(ctx);
			SQLiteDatabase db = helper.getWritableDatabase();

			db.delete("dance", "id=" + iddance, null);

			helper.close(db);
		}
	}

}
