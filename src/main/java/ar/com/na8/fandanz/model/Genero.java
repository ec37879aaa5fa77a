/*
 * Maps rows of the local genero table, each an id and a name, to objects read through MyDbHelper.
 * obtenerId queries by id and builds the object with cursorToEntity. The constructor gives Entidad
 * the table name and id column.
 */
package ar.com.na8.fandanz.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.na8.fandanz.helper.MyDbHelper;

public class Genero extends Entidad{
	private int idgenero;
	private String genero;
	
	
	/**
	 * @return the idgenero
	 */
	public int getIdgenero() {
		return idgenero;
	}
	/**
	 * @param idgenero the idgenero to set
	 */
	public void setIdgenero(int idgenero) {
		this.idgenero = idgenero;
	}
	/**
	 * @return the genero
	 */
	public String getGenero() {
		// Null becomes an empty string and is stored back in the field.
		if(genero == null){
			genero = "";
		}
		return genero;
	}
	/**
	 * @param genero the genero to set
	 */
	public void setGenero(String genero) {
		this.genero = genero;
	}
	public Genero() {
		super();
		setTabla("genero");
		setCampoId("id");
	}
	@Override
	public String getValorId() {
		return ""+this.getIdgenero();
	}
	
	public static Genero obtenerId(int id, Context ctx) {
		String[] SELECT = {"id", "genero"};
		String[] ARGS = {""+id};
		Genero rta = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("genero", SELECT , "id = ?", ARGS, null, null, "id ASC");
		// Returns null when no row has the id. If several rows match, the last in ascending id
		// order is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Genero novio = Genero.cursorToEntity(cursor, ctx);
			rta = novio;
			cursor.moveToNext();
		}
		cursor.close();
		helper.close(db);
		return rta;
	}
	private static Genero cursorToEntity(Cursor cursor, Context ctx) {
		Genero genero = new Genero();
		// Indexes follow the local SELECT in obtenerId: 0 is id, 1 is genero.
		genero.setIdgenero(cursor.getInt(0));
		genero.setGenero(cursor.getString(1));
		return genero;
	}

}
