package ar.com.na8.fandanz.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.na8.fandanz.helper.MyDbHelper;

import java.util.ArrayList;

/**
 * Row of table "favorito", keyed by column "id".
 */
public class Favorito extends Entidad {

	private int idfavorito;
	private int tipo;
	private Song cancion;
	
	
	public int getIdfavorito() {
		return idfavorito;
	}
	
	public void setIdfavorito(int idfavorito) {
		this.idfavorito = idfavorito;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public Song getCancion() {
		return cancion;
	}

	public void setCancion(Song cancion) {
		this.cancion = cancion;
	}

	public Favorito() {
		super();
		setTabla("favorito");
		setCampoId("id");	
	}
	
	@Override
	public String getValorId(){
		// Gives "0" until the row has been saved or loaded with an id.
		return ""+getIdfavorito();
	}
	
	/**
	 * obtenerId; con lazyLoad no carga la cancion relacionada desde db
	 * @param id
	 * @param ctx
	 * @param lazyLoad
	 * @return el objeto solicitado o null si no existe
	 */
	public static Favorito obtenerId(int id, Context ctx, boolean lazyLoad) {

		Favorito rta = null;

		// Order matters: cursorToEntity reads by index (0 id, 1 tipo, 3 song_id). artist_id and
		// user_id are fetched but not read.
		String[] SELECT = { "id",
				"tipo", "artist_id", "song_id", "user_id" }; 

		String[] ARGS = { "" + id };

		// inicializa el control de la BD
		MyDbHelper controladorBD = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = controladorBD.getReadableDatabase();

		// consulta la BD
		Cursor cursor = db.query("favorito", SELECT, "id = ?", ARGS, null,
				null, "id ASC");
		// se mueve por el cursor
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Favorito novio = cursorToEntity(cursor, ctx, lazyLoad);
			rta=novio;
		}
		
		// cierra el cursor
		cursor.close();
		controladorBD.close(db);
		return rta;
	}
	
	public static Favorito obtenerIdSong(int id, Context ctx) {
		return obtenerIdSong(id, ctx, false);
	}

	public static Favorito obtenerIdSong(int id, Context ctx, boolean lazyLoad) {

		Favorito rta = null;

		String[] SELECT = { "id",
				"tipo", "artist_id", "song_id", "user_id" }; 

		String[] ARGS = { "" + id };

		// inicializa el control de la BD
		MyDbHelper controladorBD = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = controladorBD.getReadableDatabase();

		// consulta la BD
		Cursor cursor = db.query("favorito", SELECT, "song_id = ?", ARGS, null,
				null, "id ASC");
		// se mueve por el cursor
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Favorito novio = cursorToEntity(cursor, ctx, lazyLoad);
			rta=novio;
		}
		// cierra el cursor
		cursor.close();
		controladorBD.close(db);
		return rta;
	}
	
	public static ArrayList<Favorito> obtenerTodos(Context ctx) {
		return obtenerTodos(ctx, false);
	}

	public static ArrayList<Favorito> obtenerTodos(Context ctx,boolean lazyLoad) {

		String[] SELECT = { "id",
				"tipo", "artist_id", "song_id", "user_id" }; // campos a recuperar

		String[] ARGS = null;

		ArrayList<Favorito> rta = new ArrayList<Favorito>();

		// inicializa el control de la BD
		MyDbHelper controladorBD = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = controladorBD.getReadableDatabase();

		// consulta la BD
		Cursor cursor = db.query("favorito", SELECT, null, ARGS, null,
				null, "id ASC");
		// se mueve por el cursor
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Favorito novio = cursorToEntity(cursor, ctx, lazyLoad);
			rta.add(novio);
		}

		// cierra el cursor
		cursor.close();
		controladorBD.close(db);
		return rta;
	}

	private static Favorito cursorToEntity(Cursor cursor, Context ctx, boolean lazyLoad) {

		Favorito favorito = new Favorito();
		favorito.setIdfavorito(cursor.getInt(0));
		favorito.setTipo(cursor.getInt(1));
		if (!lazyLoad){
			// The song is loaded with lazyLoad true, so loading stops at one level.
			favorito.setCancion(Song.obtenerId(cursor.getInt(3), ctx, true));
		}
		return favorito;
	}

	@Override
	public boolean save(Context ctx) {
		
        // inicializa el control de la BD
        MyDbHelper controladorBD = MyDbHelper.getInstance(ctx);

        SQLiteDatabase db = controladorBD.getWritableDatabase();

        ContentValues nuevosValores = new ContentValues();
        // Without a positive id the column is omitted, so SQLite assigns one. An explicit id that
        // already exists makes insertOrThrow throw.
        if (getIdfavorito() > 0){
        	nuevosValores.put("id", getIdfavorito());
        }
        nuevosValores.put("tipo", getTipo());
        // getCancion() must not be null here or in updateOnDb.
        nuevosValores.put("song_id", getCancion().getIdsong());
        // guarda el registro en la BD
        try {
        long elid = db.insertOrThrow(getTabla(), null, nuevosValores);

        // The long row id returned by the insert is narrowed to int.
        setIdfavorito((int) elid);
        
        } finally {
        controladorBD.close(db);
        }
        return true;
    
	}
	
	@Override
	public int updateOnDb(Context ctx) {

        String[] WHERE_ARGS = { getValorId() };
        // inicializa el control de la BD
        MyDbHelper controladorBD = MyDbHelper.getInstance(ctx);

        SQLiteDatabase db = controladorBD.getReadableDatabase();

        ContentValues nuevosValores = new ContentValues();

        nuevosValores.put("tipo", getTipo());
        nuevosValores.put("song_id", getCancion().getIdsong());
        // guarda el registro en la BD
        int rta = db.update(getTabla(), nuevosValores, "id=?", WHERE_ARGS);

        controladorBD.close(db);

        return rta;
	}
	
	/**
	 * Actualiza el songId de todos los favoritos que coicidan con el songid viejo
	 * @param viejoId
	 * @param nuevoId
	 * @param ctx
	 */
	public static void updateSongId(int viejoId, int nuevoId, Context ctx) {
		SQLiteDatabase db=null;
		 MyDbHelper controladorBD  = MyDbHelper.getInstance(ctx);
		try{
	           String[] WHERE_ARGS = { viejoId + "" };
		        // inicializa el control de la BD
		        db = controladorBD.getReadableDatabase();

		        ContentValues nuevosValores = new ContentValues();

		        nuevosValores.put("song_id", nuevoId);

		        db.update("favorito", nuevosValores, "song_id=?", WHERE_ARGS);

		        
		    }catch (Exception e){
				e.printStackTrace();
			}finally{
				if (db != null) {
					controladorBD.close(db);
				}
			}
		
	}
}
