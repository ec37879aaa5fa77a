/*
 * Maps rows of the album table, each an id and a title, to Album objects through the Entidad base,
 * which holds the table and id column names. The static finders open a database from MyDbHelper,
 * build entities with cursorToEntity and close it. save inserts a row and copies the generated id
 * back. Methods that accept a database only close it when they opened it themselves.
 */
package ar.com.na8.fandanz.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.na8.fandanz.helper.MyDbHelper;

public class Album extends Entidad {

	private int idalbum;
	private String title; 
	

	

	public int getIdalbum() {
		return idalbum;
	}

	public void setIdalbum(int idalbum) {
		this.idalbum = idalbum;
	}

	public String getTitle() {
		// A null title becomes empty, so save never writes null.
		if (this.title==null) this.title = "";
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public Album()
	{
		this.setTabla("album");
		this.setCampoId("id");
	}
	
		@Override
		public String getValorId() {
			return ""+this.getIdalbum();
		}
		
		public static Album obtenerId(int id, Context ctx) {

			String[] SELECT = { "id", "title"};

			String[] ARGS = { ""+id };
			
			Album rta = null;
			
			MyDbHelper helper = MyDbHelper.getInstance(ctx);
			SQLiteDatabase db = helper.getReadableDatabase();

			// The loop keeps only the last matching row; no match leaves rta null.
			Cursor cursor = db.query("album", SELECT, "id = ?", ARGS,
					null, null, "id ASC");

			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				Album novio = Album.cursorToEntity(cursor, ctx);
				rta = novio;
				cursor.moveToNext();
			}
			
			cursor.close();
			helper.close(db);

			return rta;
		}
	/**
	 * The column indices follow the SELECT order, id then title.
	 */
	private static Album cursorToEntity(Cursor cursor, Context ctx) {
			
		Album album = new Album();
		album.setIdalbum(cursor.getInt(0));
		album.setTitle(cursor.getString(1));
		return album;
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
			
			// Only a positive id is written; otherwise the database chooses one and insertOrThrow
			// returns it.
			if ( this.getIdalbum()>0) values.put("id", this.getIdalbum());
			
			values.put("title", this.getTitle());
			
			synchronized(Entidad.Lock) {
				// insertOrThrow raises on failure instead of returning -1, so reaching the next
				// line means the row exists, and saved is therefore always true.
				long elid = db.insertOrThrow(this.getTabla(), null,
						values);			
				this.setIdalbum((int) elid);
			}
			
			boolean saved = true;
			
			if (closeOnExit) helper.close(db);
			return saved;
		}

	
	public static Album obtenerTitle(String id, Context ctx)
	{
		return obtenerTitle(id,ctx,null);
	}
	
	public static Album obtenerTitle(String title, Context ctx, SQLiteDatabase db) {
		boolean closeOnExit = false;
		String[] SELECT = { "id", "title"};

		String[] ARGS = { title };
		
		Album rta = null;
		
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		if (db==null){
			db = helper.getReadableDatabase();
			closeOnExit = true;
		}
		// Exact title match; when several rows match, the one with the highest id is returned
		// because the last row read wins.
		Cursor cursor = db.query("album", SELECT, "title = ?", ARGS,
				null, null, "id ASC");

		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			Album novio = Album.cursorToEntity(cursor, ctx);
			rta = novio;
			cursor.moveToNext();
		}
		
		cursor.close();
		if (closeOnExit) helper.close(db);

		return rta;
	
	}
	
	public static void deleteAllAlbums(Context ctx) {
		synchronized(Entidad.Lock) {
			MyDbHelper helper = MyDbHelper.getInstance(ctx);
			SQLiteDatabase db = helper.getWritableDatabase();
			db.delete("album", null, null);
			helper.close(db);
		}
	}
	 
	public String toString() {
		return "Album: "+idalbum+" : "+title;
	}
	
}
