package ar.com.na8.fandanz.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import ar.com.na8.fandanz.helper.MyDbHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Base for rows stored in one table. Subclasses set the table name and the id column in their
 * constructor and override getValorId, which supplies the value used in every "id=?" clause.
 */
public class Entidad implements Serializable, Comparable<Entidad>{

	private String tabla="TABLA";
	private String campoId;
	private String valorId;
	
	public String getTabla() {
		return tabla;
	}

	public void setTabla(String tabla) {
		this.tabla = tabla;
	}

	public void setCampoId(String campoId) {
		this.campoId = campoId;
	}

	public String getValorId(){
		return valorId;
	}
	
	public void showLog(String t, String msg, boolean v){
		
	}

	/**
	 * Returns the number of rows updated, -1 on a constraint violation, or 0 when any other
	 * exception occurs (the stack trace is printed and the exception is not rethrown).
	 */
	public int updateEntity(String campo, String valor, Context ctx) {
		int rta = 0;
		SQLiteDatabase db=null;
		MyDbHelper controladorBD = MyDbHelper.getInstance(ctx);
		try {
			String[] WHERE_ARGS = { getValorId() };
			db = controladorBD.getReadableDatabase();
			
			ContentValues nuevosValores = new ContentValues();
			nuevosValores.put(campo, valor);
		
			// The row is matched on the column "id" whatever campoId holds.
			rta = db.update(getTabla(), nuevosValores, "id=?", WHERE_ARGS);
		
		}catch(SQLiteConstraintException sqle) {
			 rta = -1;
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			if (db != null) {
				controladorBD.close(db);
			}
		}
			
		return rta;
	}
	
	public int updateOnDb(Context ctx){
		
		// Every caller that synchronizes on Lock shares this monitor. Overrides of this method do
		// not take it unless they synchronize themselves.
		synchronized (Entidad.Lock) {
	        String[] WHERE_ARGS = { getValorId() };
	        // inicializa el control de la BD
	        MyDbHelper controladorBD = MyDbHelper.getInstance(ctx);

	        SQLiteDatabase db = controladorBD.getReadableDatabase();

	        ContentValues nuevosValores = new ContentValues();

	        nuevosValores.put("campo", "valor");

	        int rta = db.update(getTabla(), nuevosValores, "id=?", WHERE_ARGS);

	        controladorBD.close(db);

	        return rta;
	}
	}

	/**
	 * Salva el elemento en BD y actualiza el Id del mismo
	 * @param ctx contexto para acceder a la BD
	 */
	public boolean save(Context ctx) {
			// Delegates with a null db. The base overload returns false without writing, so only
			// subclasses that override save persist anything.
			return save(ctx, null); 
	}
	
	/**
	 * Salva el elemento en BD y actualiza el Id del mismo usando el db proporcionado (puede ser una transaccion)
	 * @param ctx contexto para acceder a la BD
	 * @param db base de datos a usar
	 */
	public boolean save(Context ctx, SQLiteDatabase db) {
		return false;		
	}
	
	public String getTituloCelda (){
		return "implementar en objeto";
	}
	
	/**
	 * A String literal is interned, so any code synchronizing on "dblock" uses this same monitor.
	 */
	public static String Lock = "dblock";
	
	/**
	 * Compares two dates for equality, ignoring the time of day.
	 *
	 * @param date1  the first date, not altered, not null
	 * @param date2  the second date, not altered, not null
	 *
	 * @return true if the day, month and year are equal
	 *
	 * @throws IllegalArgumentException if either date is <code>null</code>
	 *
	 */
	public static boolean isSameDay(Date date1, Date date2) {
	    if (date1 == null || date2 == null) {
	        throw new IllegalArgumentException("The dates must not be null");
	    }
	    // Both calendars use the default time zone, so "same day" means the same local calendar
	    // day.
	    Calendar cal1 = Calendar.getInstance();
	    cal1.setTime(date1);
	    Calendar cal2 = Calendar.getInstance();
	    cal2.setTime(date2);
	    return isSameDay(cal1, cal2);
	}

	/**
	 * Compares two calendars for equality, ignoring the time of day.
	 *
	 * @param cal1  the first calendar, not altered, not null.
	 * @param cal2  the second calendar, not altered, not null.
	 *
	 * @return true if the day, month and year are equal
	 *
	 * @throws IllegalArgumentException if either calendar is <code>null</code>
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
	    if (cal1 == null || cal2 == null) {
	        throw new IllegalArgumentException("The dates must not be null");
	    }
	    // Era, year and day-of-year together identify a day. For example, 31 Dec 2020 23:59 and 1
	    // Jan 2021 00:00 differ in YEAR.
	    return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
	                      cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
	                      cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}
	/**
	 * Pregunta si la fecha es today usando calndars
	 * @param fechaCheck fecha a verificar
	 * @return true si la fecha es de hoy
	 */
	public static boolean isToday(Date fechaCheck) {
	    return isSameDay(fechaCheck, Calendar.getInstance().getTime());
	} 
	
	@Override
	public int compareTo(Entidad arg0) {
		return 0;
		
	}
}
