/*
 * Logro stores records of the "logros" table, each with a timestamp, an orden value and the ids of
 * a linked Feed, Reto and Dance. The three reads (by id, by reto id, and newest first by fecha up
 * to a limit) share the SELECT list and cursorToEntity. cursorToEntity parses fecha and, unless
 * lazyLoad is set, fetches each linked object with its own query. Writes store the linked objects'
 * ids, with 0 for a missing link. saveOrUpdate tries an insert and falls back to updateOnDb, which
 * rewrites only the three link ids.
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

public class Logro extends Entidad {
	
	private  int idlogro; 
	private  Date fecha;
	private  int orden;
	private Reto reto;
	private Feed feed;
	private Dance dance;
	/**
	 * cursorToEntity reads columns by index 0 to 5, so this order must match it. All three queries
	 * use this array.
	 */
	static String[] SELECT = {
    	"id",
    	"fecha",
    	"orden",
    	"feed_id",
    	"reto_id",
    	"dance_id"};
	 
	public Dance getDance() {
		return dance;
	}
	public void setDance(Dance dance) {
		this.dance = dance;
	}
	public int getIdlogro() {
		return idlogro;
	}
	public void setIdlogro(int idlogro) {
		this.idlogro = idlogro;
	}
	public Date getFecha() {
		return fecha;
	}
	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}
	public int getOrden() {
		return orden;
	}
	public void setOrden(int orden) {
		this.orden = orden;
	}
	public Feed getFeed() {
		return feed;
	}
	public void setFeed(Feed feed) {
		this.feed = feed;
	}
	public Reto getReto() {
		return reto;
	}
	public void setReto(Reto reto) {
		this.reto = reto;
	}
	
	public Logro() {
		setTabla("logros");
		setCampoId("id");
		// A new Logro is stamped with its creation time, which save and saveOrUpdate then format.
		setFecha(new Date());
	}
	
	@Override
	public String getValorId() {
		return ""+getIdlogro();
	}
    
	
	/**
	 * Returns null when no row matches, and otherwise the last row read. With lazyLoad false, the
	 * feed, reto and dance are loaded too.
	 */
	public static Logro obtenerId(int id,Context ctx,boolean lazyLoad){	       
		 String[] ARGS = { ""+id};
	        Logro rta =null;
			MyDbHelper helper=MyDbHelper.getInstance(ctx);
			SQLiteDatabase db_reader=helper.getReadableDatabase();
			Cursor cursor=db_reader.query("logros", SELECT, "id = ?", ARGS, null, null,"id ASC");
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){					
    	            Logro novio= cursorToEntity(cursor,ctx,lazyLoad);
    	            rta=novio;
    	        cursor.moveToNext();
    	        }			
    	        cursor.close();	    
    	        helper.close(db_reader);
    	        return rta;
	}
	/**
	 * Returns a Logro whose reto_id equals retoid, or null if there is none. Because rows come in
	 * ascending id order and the last is kept, several matches yield the highest id. Links are
	 * always loaded eagerly.
	 */
	public static Logro yaExisteLogroParaReto(int retoid,Context ctx){		
		
		 String[] ARGS = { ""+retoid};
	        Logro rta =null;
			MyDbHelper helper=MyDbHelper.getInstance(ctx);
			SQLiteDatabase db_reader=helper.getReadableDatabase();
			Cursor cursor=db_reader.query("logros", SELECT, "reto_id = ?", ARGS, null, null,"id ASC");
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){					
    	            Logro novio= cursorToEntity(cursor,ctx,false);
    	            rta=novio;
    	        cursor.moveToNext();
    	        }			
    	        cursor.close();	    
    	        helper.close(db_reader);
    	        return rta;
	}
	public static ArrayList<Logro> getLastBadge(Context ctx, int limit, boolean lazyLoad) {
		String predicate = null;
		 String[] ARGS =null;
		ArrayList<Logro> rta= new ArrayList<Logro>();	        
		MyDbHelper helper=MyDbHelper.getInstance(ctx);
		SQLiteDatabase db_reader=helper.getReadableDatabase();
		// The fecha text is zero-padded, year first, so for four-digit years text order equals
		// time order. A limit of 5 returns at most the five newest rows.
		Cursor cursor=db_reader.query("logros", SELECT, predicate, ARGS, null, null,"fecha DESC",""+limit);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){				
	            Logro novio= cursorToEntity(cursor,ctx,lazyLoad);
	            rta.add(novio);
	        cursor.moveToNext();
	        }			
	        cursor.close();
	        helper.close(db_reader);
	        return rta;
	}
	private static Logro cursorToEntity(Cursor cursor, Context ctx, boolean lazyLoad) {
		Logro logro = new Logro();
		logro.setIdlogro(cursor.getInt(0));	
		 // This is the same pattern that save writes. A value that fails to parse is ignored,
		 // leaving fecha null.
		 SimpleDateFormat m_ISO8601Local =new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
		Date fecha1 = null;
		try {
			fecha1 = m_ISO8601Local.parse(cursor.getString(1));			
		}catch ( ParseException e ){			
		}
		logro.setFecha(fecha1);
		logro.setOrden(cursor.getInt(2));	
		// With lazyLoad the links stay null. Calling updateOnDb on such an object would then write
		// 0 for all three ids.
		if (!lazyLoad){ //consulta de logros
			logro.setFeed(Feed.obtenerId(cursor.getInt(3), ctx));		
			logro.setReto(Reto.obtenerId(cursor.getInt(4),ctx));	
			logro.setDance(Dance.obtenerId(cursor.getInt(5),ctx));
		}
		return logro;
	}

	
	@Override
    public boolean save( Context ctx) {    	
		 SimpleDateFormat m_ISO8601Local =new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
		MyDbHelper helper=MyDbHelper.getInstance(ctx);
       boolean guardoOk;
            SQLiteDatabase db=helper.getWritableDatabase();
            ContentValues values = new ContentValues();
	        // The id is sent only when positive; otherwise SQLite assigns one, and it is copied
	        // back after the insert.
	        if(getIdlogro()>0)
        	  values.put("id",getIdlogro());
        	 
        	values.put("fecha", m_ISO8601Local.format(getFecha()));
        	values.put("orden",getOrden() );
        	// Each missing link is stored as 0 rather than NULL.
        	if (getFeed()!=null)
        		values.put("feed_id",getFeed().getIdfeed() );
        	else 
        		values.put("feed_id",0 );
        	if (getReto()!=null)
        		values.put("reto_id",getReto().getIdreto());
        	else 
        		values.put("reto_id",0);
        	if (getDance()!=null)
        		values.put("dance_id",getDance().getIddance());
        	else 
        		values.put("dance_id",0);
            try {
            // A constraint failure propagates as an exception after the finally block closes the
            // database.
            long elid=db.insertOrThrow(getTabla(),null, values);
            setIdlogro((int) elid);
            guardoOk=true;
            
            } finally {
        helper.close(db);
            }
        return guardoOk;
     }
	
	@Override
	public int updateOnDb(Context ctx) {	
		// Only the link ids change; fecha and orden in the row keep their stored values.
		int affected;
		 String[] ARGS = { getValorId()};
	        
		MyDbHelper helper=MyDbHelper.getInstance(ctx);	       
	    SQLiteDatabase db_reader=helper.getReadableDatabase();	 
	    ContentValues values = new ContentValues();
	    	
	    	if (getFeed()!=null)
	    		values.put("feed_id",getFeed().getIdfeed());
	    	else 
	    		values.put("feed_id",0);
	    	if (getReto()!=null)
	    		values.put("reto_id",getReto().getIdreto());
	    	else
	    		values.put("reto_id",0);
	    	if (getDance()!=null)
	    		values.put("dance_id",getDance().getIddance());
	    	else 
	    		values.put("dance_id",0);
	    	affected = db_reader.update(getTabla(), values, "id=?", ARGS);	    
	    helper.close(db_reader);
		return affected;
	}
	@Override
	public int updateEntity(String campo, String valor, Context ctx) {
		return super.updateEntity(campo,valor,ctx);
	}
	/**
	 * Only SQLiteConstraintException triggers the update; any other exception propagates after the
	 * database is closed. For example, if row 7 already exists, the insert fails and updateOnDb
	 * rewrites feed_id, reto_id and dance_id of row 7, but not its fecha or orden. updateOnDb
	 * opens its own database after this one is closed.
	 */
	public void saveOrUpdate(Context ctx) {
		MyDbHelper helper=MyDbHelper.getInstance(ctx);
			boolean guardoOk;
			SQLiteDatabase db = null;
	         // An id already stored makes insertOrThrow throw; the row is then updated instead.
	         // The finally block closes the database either way.
	         try{
	                SimpleDateFormat m_ISO8601Local =new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
	                db=helper.getWritableDatabase();
		            ContentValues values = new ContentValues();
			        if(getIdlogro()>0)
		        	  values.put("id",getIdlogro());
		        	 
		        	values.put("fecha", m_ISO8601Local.format(getFecha()));
		        	values.put("orden",getOrden() );
		        	if (getFeed()!=null)
		        		values.put("feed_id",getFeed().getIdfeed());
		        	else 
		        		values.put("feed_id",0 );
		        	if (getReto()!=null)
		        		values.put("reto_id",getReto().getIdreto() );
		        	else
		        		values.put("reto_id",0);
		        	if (getDance()!=null)
		        		values.put("dance_id",getDance().getIddance() );
		        	else 
		        		values.put("dance_id",0);
		            long elid=db.insertOrThrow(getTabla(),null, values);
		            setIdlogro((int) elid);		            
		            guardoOk=true;
	         }catch (android.database.sqlite.SQLiteConstraintException ee) {
	        	 guardoOk=false;
	         }finally{
	        	 helper.close(db);	 
	         }
	         if (!guardoOk)
	        	 updateOnDb(ctx);
	}

	@Override
	public String toString() {
		// reto is null after a lazy load or when it was never set, and then only the id is
		// printed.
		if (reto!=null)
			return "Logro: "+idlogro+ " : "+reto.toString() ;
		else 
			return "Logro: "+idlogro+ " : " ;
	}

}
