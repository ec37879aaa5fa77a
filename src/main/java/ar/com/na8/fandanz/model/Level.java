/*
 * Level maps rows of the "level" table (id, title, cinta, done) to objects and back, using the
 * table name and id column that the constructor hands to Entidad. obtenerId and obtenerTodos query
 * through the shared MyDbHelper instance and turn each row into a Level with cursorToEntity, which
 * also loads that level's Reto list. Both close the cursor and database before returning. save
 * inserts a row and copies the generated id back, while updateOnDb rewrites title and cinta for
 * the current id. getCintaResource picks a drawable from the cinta file name, relative to the
 * player's current level.
 */
package ar.com.na8.fandanz.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.helper.MyDbHelper;

import java.util.ArrayList;

public class Level extends Entidad{
	
	private int idlevel;
	private String title;
	private ArrayList<Reto> retos;
	private String cintaImage;
	private int done=0;
	
	public String getCintaImage() {
		return cintaImage;
	}
	public void setCintaImage(String cintaImage) {
		this.cintaImage = cintaImage;
	}
	public int getDone() {
		return done;
	}
	public void setDone(int done) {
		this.done = done;
	}
	public int getIdlevel() {
		return idlevel;
	}
	public void setIdlevel(int idlevel) {
		this.idlevel = idlevel;
	}
	public String getTitle() {
		// A null title is replaced and stored as "", so save writes an empty string rather than
		// NULL. toString reads the field directly and can still print null.
		if (title==null){
			title="";
		}
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public ArrayList<Reto> getRetos() {
		return retos;
	}
	public void setRetos(ArrayList<Reto> retos) {
		this.retos = retos;
	}
	/**
	 * getTabla() and the "id" column set here are what save and updateOnDb target.
	 */
	public Level() {
		setTabla("level");
		setCampoId("id");
	}
	
	@Override
	public String getValorId() {
		// The id as text fills the "id=?" argument in updateOnDb.
		return ""+getIdlevel();
	}
    
	
	/**
	 * Returns null when no row matches. The loop keeps the last row read, so if several matched,
	 * the one with the highest id wins.
	 */
	public static Level obtenerId(int id,Context ctx){
		 String[] SELECT = {
	        	"id",
	        	"title",
	        	"cinta",
	        	"done"};
		 String[] ARGS = { ""+id};	
	        Level rta =null;
			MyDbHelper helper=MyDbHelper.getInstance(ctx);
			SQLiteDatabase db_reader=helper.getReadableDatabase();
			Cursor cursor=db_reader.query("level", SELECT, "id = ?", ARGS, null, null,"id ASC");
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){					
    	            Level novio= cursorToEntity(cursor,ctx);
    	            rta=novio;
    	        cursor.moveToNext();
    	        }			
    	        cursor.close();	    
    	        
    	        helper.close(db_reader);
    	        return rta;
	}
	public static ArrayList<Level> obtenerTodos(Context ctx) {
		 String[] SELECT = {
	        	"id",
	        	"title",
	        	"cinta",
	        	"done"};
		 String[] ARGS =null;
		String predicate = null;
		ArrayList<Level> rta= new ArrayList<Level>();	        
		MyDbHelper helper=MyDbHelper.getInstance(ctx);
		SQLiteDatabase db_reader=helper.getReadableDatabase();
		Cursor cursor=db_reader.query("level", SELECT, predicate, ARGS, null, null,"id ASC");
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){				
	            Level nivel= cursorToEntity(cursor,ctx);
	            rta.add(nivel);
	        cursor.moveToNext();
	        }			
	        cursor.close();
	        helper.close(db_reader);
	        return rta;
	}
	
	/**
	 * Column indices follow the SELECT order: 0 id, 1 title, 2 cinta, 3 done. Reto.obtenerLevel
	 * runs another query for each row, so obtenerTodos issues one extra query per level.
	 */
	private static Level cursorToEntity(Cursor cursor, Context ctx) {
		Level level = new Level();
		level.setIdlevel(cursor.getInt(0));
		level.setTitle(cursor.getString(1));
		level.setCintaImage(cursor.getString(2));
		level.setDone(cursor.getInt(3));
		level.setRetos(Reto.obtenerLevel(cursor.getInt(0), ctx));
		return level;
	}

	
	@Override
    public boolean save( Context ctx) {    	
		
		MyDbHelper helper=MyDbHelper.getInstance(ctx);
       boolean guardoOk;
            SQLiteDatabase db=helper.getWritableDatabase();
            ContentValues values = new ContentValues();
	        // The id is sent only when positive. With idlevel 0, SQLite assigns a new row id,
	        // which the insert returns and which is then cast to int and stored.
	        if(getIdlevel()>0)
        	  values.put("id",getIdlevel());
        	 
        	values.put("title",getTitle() );
        	values.put("cinta",getCintaImage() );
        	values.put("done",getDone() );
            try {
            // insertOrThrow throws on a constraint failure such as an existing id. The finally
            // block still closes the database and the exception propagates, so guardoOk is true
            // whenever the method returns.
            long elid=db.insertOrThrow(getTabla(),null, values);
            setIdlevel((int) elid);
            guardoOk=true;
            
            } finally {
        helper.close(db);
            }
        return guardoOk;
     }
	
	@Override
	public int updateOnDb(Context ctx) {	
		int affected;
		 String[] ARGS = { getValorId()};
	        
		MyDbHelper helper=MyDbHelper.getInstance(ctx);	       
	    SQLiteDatabase db_reader=helper.getReadableDatabase();	 
	    ContentValues values = new ContentValues();
	    // done is not written here; only title and cinta change. The result is the number of rows
	    // changed, 0 when no row has this id.
	    values.put("title",getTitle() );
    	values.put("cinta",getCintaImage() );	
	    affected = db_reader.update(getTabla(), values, "id=?", ARGS);
	    helper.close(db_reader);
		return affected;
	}
	

	@Override
	public String toString() {
		return "Level: "+idlevel+ " : "+title ;  
	}
	public int getCintaResource(int currentLevel) {
		// A level above the current one is shaded whatever its cinta is. For example, currentLevel
		// 2 and idlevel 3 gives sombra. Otherwise cintaImage must be non-null, and it is compared
		// case-insensitively, so "RIBETE3.PNG" gives ribete3. "ribete1.png" and any unmatched name
		// both give orden.
		if (currentLevel<idlevel)
			return R.drawable.sombra;
		if (cintaImage.equalsIgnoreCase("ribete1.png")){
			return R.drawable.orden;
		}
		else if (cintaImage.equalsIgnoreCase("ribete2.png")){
			return R.drawable.ribete2;
		}
		else if (cintaImage.equalsIgnoreCase("ribete3.png")){
			return R.drawable.ribete3;
		}
		else if (cintaImage.equalsIgnoreCase("ribete4.png")){
			return R.drawable.ribete4;
		}
		else if (cintaImage.equalsIgnoreCase("ribete5.png")){
			return R.drawable.ribete5;
		}
		else if (cintaImage.equalsIgnoreCase("ribete6.png")){
			return R.drawable.ribete6;
		} else if (cintaImage.equalsIgnoreCase("ribete7.png")){
			return R.drawable.ribete7;
		}
		else if (cintaImage.equalsIgnoreCase("ribete8.png")){
			return R.drawable.ribete8;
		}
		else if (cintaImage.equalsIgnoreCase("ribete9.png")){
			return R.drawable.ribete9;
		}
		else if (cintaImage.equalsIgnoreCase("ribete10.png")){
			return R.drawable.ribete10;
		}
		else {
			return R.drawable.orden;
		}		
	}
	/**
	 * Returns 0 when the Reto list was never set.
	 */
	public int getRetosSize() {
		if (retos!=null)
			return retos.size();
		return 0;
	}

}
