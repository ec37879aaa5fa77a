/*
 * Maps rows of the artist table to Artist objects: id, name, image and twitter user, read in the
 * column order of the shared SELECT. save stores names uppercased, and lookups by name uppercase
 * their argument, so exact searches ignore case. The finders open a database through MyDbHelper
 * and close it when done. save and obtenerName accept a caller's database and close only one they
 * opened, and updateEntity keeps the in-memory id in step with the base class update.
 */
package ar.com.na8.fandanz.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.na8.fandanz.helper.MyDbHelper;

import java.util.ArrayList;
import java.util.Locale;

public class Artist extends Entidad {

	
	private int idartist;
	private String name;
	private String artist_image;

    /**
     * The order here fixes the indices 0 to 3 that cursorToEntity reads.
     */
    static String[] SELECT = { "id", "name", "artist_image", "twitter_user" };



    private String twitter_user;


    public String getTwitter_user() {
        return twitter_user;
    }

    public void setTwitter_user(String twitter_user) {
        this.twitter_user = twitter_user;
    }

    public int getIdartist() {
		return idartist;
	}

	public void setIdartist(int idartist) {
		this.idartist = idartist;
	}

	public String getName() {
		// Null becomes empty, so the uppercase call in save always has a string.
		if (this.name==null) name = "";
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtist_image() {
		return artist_image;
	}

	public void setArtist_image(String artist_image) {
		this.artist_image = artist_image;
	}
	
	
	public Artist()
	{
		this.setTabla("artist");
		this.setCampoId("id");
	}	

	@Override
	public String getValorId() {
		return ""+this.getIdartist();
	}
	
	public static Artist obtenerId(int id, Context ctx)
	{
		String[]  ARGS = { ""+id };
		
		Artist rta = null;
		
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		// SELECT
		Cursor cursor = db.query("artist" , Artist.SELECT, "id = ?", ARGS,
				null, null, "id ASC");

		cursor.moveToFirst();
		
		
		while (!cursor.isAfterLast()) {
			Artist novio = Artist.cursorToEntity(cursor, ctx);
			rta = novio;
			cursor.moveToNext();
		}
		
		cursor.close();
		helper.close(db);

		return rta;
		
	}
	
	private static Artist cursorToEntity(Cursor cursor, Context ctx) {
		Artist artist = new Artist();
		artist.setIdartist(cursor.getInt(0));
		artist.setName(cursor.getString(1));
		artist.setArtist_image(cursor.getString(2));
        artist.setTwitter_user(cursor.getString(3));
		return artist;
	}	
	
	public static Artist obtenerName(String id, Context ctx)
	{
		return  obtenerName(id,ctx,null);
	}
	
	public static Artist obtenerName(String name, Context ctx, SQLiteDatabase db)
	{
		boolean closeOnExit = false;
		// Uppercased the same way save stores names, so madonna searches for MADONNA.
		String[]  ARGS = { name.toUpperCase(Locale.getDefault()) };
		
		Artist rta = null;
		
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		if (db==null){
			db = helper.getReadableDatabase();
			closeOnExit = true;
		}

		// SELECT
		Cursor cursor = db.query("artist" , Artist.SELECT, "name = ?", ARGS,
				null, null, "id ASC");

		cursor.moveToFirst();
		
		
		while (!cursor.isAfterLast()) {
			Artist novio = Artist.cursorToEntity(cursor, ctx);
			rta = novio;
			cursor.moveToNext();
		}
		
		cursor.close();
		if (closeOnExit) helper.close(db);

		return rta;
		
	}
	
	
	public static ArrayList<Artist> obtenerLike(String like, Context ctx)
	{
		String predicate = "name LIKE ?";
		int limit = 10;
		// Input longer than two characters loses its last character before the prefix search:
		// Madon becomes Mado, matched as mado% against at most 10 rows in id order. Shorter input
		// is kept whole, and an empty string becomes %, which matches every name.
		if(like.length()>2){
			like = like.substring(0,like.length()-1);
		}
		
		// SQLite's LIKE ignores ASCII case by default, so the lowercased pattern still matches the
		// uppercased stored names.
		String[] ARGS = { like.toLowerCase()+"%" };
		
		ArrayList<Artist> rta = new ArrayList<Artist>();
		
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		// SELECT
		Cursor cursor = db.query("artist" , Artist.SELECT, predicate, ARGS,
				null, null, "id ASC", ""+ limit);

		cursor.moveToFirst();
		
		
		while (!cursor.isAfterLast()) {
			Artist artist = Artist.cursorToEntity(cursor, ctx);
			rta.add(artist);
			cursor.moveToNext();
		}
		
		cursor.close();
		helper.close(db);

		return rta;
	}
	
	
// Guardo en DB! No en la nube..
	@Override
	public boolean save(Context ctx, SQLiteDatabase db)
	{
		boolean closeOnExit = false;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		
		if (db==null) {
			db = helper.getWritableDatabase();
			closeOnExit = true;
		}
		ContentValues values = new ContentValues();
		
		// A positive id is inserted as given; otherwise the database generates one, which is
		// stored back under the shared lock.
		if ( this.getIdartist()>0) values.put("id", this.getIdartist());
		
		values.put("name", this.getName().toUpperCase(Locale.getDefault()));
		values.put("artist_image", this.getArtist_image());
        values.put("twitter_user", this.getTwitter_user());
		
		synchronized(Entidad.Lock) {
			long elid = db.insertOrThrow(this.getTabla(), null,
					values);			
			this.setIdartist((int) elid);
		}

		boolean saved = true;
		
		if (closeOnExit) helper.close(db);
		
		return saved;
	}
	
	public static void deleteAllArtists(Context ctx) {
		synchronized(Entidad.Lock) {
			MyDbHelper helper = MyDbHelper.getInstance(ctx);
			SQLiteDatabase db = helper.getWritableDatabase();
			db.delete("artist", null, null);
			helper.close(db);
		}
	}
	
	@Override
	public int updateEntity(String campo, String valor, Context ctx)
	{
		int affected = super.updateEntity(campo, valor, ctx);
		// After the base update, a change to id is mirrored into idartist; a non-numeric value
		// throws NumberFormatException after the row has already been updated.
		if ( campo.equals("id") ) this.idartist = Integer.parseInt(valor); 
		
		return affected;
		
		
	}
	
	public String toString() {
		return "Artist: "+this.idartist+" : "+this.name;
	}
}
