/*
 * Records purchases in the buy table, each linking a product id with a date, a remaining quantity
 * and a used count. The readers load only rows with qty above zero and, unless lazy loading is
 * asked for, resolve each product through Product.obtenerId. save inserts a row and keeps the new
 * id, and updateOnDb rewrites the row by that id. restarUso moves one unit from qty to used and
 * writes it back, so a fully used purchase drops out of the readers' results.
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

public class Buy extends Entidad {

	
	
	private int idbuy;
	private Product product; 
	private int qty;
	private int used;
	private Date fecha;
	
	
	public Date getFecha() {
		return fecha;
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public int getUsed() {
		return used;
	}

	public void setUsed(int used) {
		this.used = used;
	}

	public int getIdbuy() {
		return idbuy;
	}

	public void setIdbuy(int id) {
		this.idbuy = id;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	
	
	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}
	


	public Buy()
	{
		this.setTabla("buy");
		this.setCampoId("id");
	}
	
	@Override
	public String getValorId() {
		return ""+this.getIdbuy();
	}
	
	/**
	 * Defaults to loading the product with each purchase.
	 */
	public static Buy obtenerId(String id, Context ctx)
	{
		return obtenerId(id,ctx,false);
	}
	
	public static Buy obtenerId(String id, Context ctx, boolean lazyLoad) {

		String[] SELECT = { "id", "product_id", "fecha","qty","used"
				
					};


		String[] ARGS = { id };
		
		Buy rta = null;
		
		
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		// Adquiridos
		Cursor cursor = db.query("buy", SELECT, "product_id = ? and qty>0", ARGS,
				null, null, "id ASC");		
		
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			Buy novio = Buy.cursorToEntity(cursor, ctx, lazyLoad);
			rta = novio;
			cursor.moveToNext();
		}
		
		cursor.close();
		helper.close(db);

		return rta;
	}
	
	/**
	 * Returns one product per purchase row with qty above zero, so a product bought in two rows
	 * appears twice.
	 */
	public static ArrayList<Product> obtenerComprados(Context ctx) {

		String[] SELECT = { "id", "product_id", "fecha","qty","used"
				
					};


		String[] ARGS = null;
		
		String predicate = "qty>0";
				
		ArrayList<Product> rta = new ArrayList<Product>();
		
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		// Adquiridos
		Cursor cursor = db.query("buy", SELECT, predicate, ARGS,
				null, null, "id ASC");		
		
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			Buy novio = Buy.cursorToEntity(cursor, ctx, false);
			rta.add(novio.getProduct());
			cursor.moveToNext();
		}
		
		cursor.close();
		helper.close(db);

		return rta;
	}	
	
	
	private static Buy cursorToEntity(Cursor cursor, Context ctx, boolean lazyLoadProduct) {
		
		Buy user = new Buy();
	
		user.setIdbuy(cursor.getInt(0));
		
		// With lazy loading the product stays null, so toString prints only the id.
		if ( !lazyLoadProduct ) {
			user.setProduct(Product.obtenerId(cursor.getString(1), ctx));
		}
		
		// This is the same pattern that save and updateOnDb write; a date that does not parse
		// leaves fecha null instead of failing.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
		Date fecha = null;
		try {
			fecha = (Date)dateFormat.parse(cursor.getString(2));
		} catch (ParseException e) {
		}
		user.setFecha(fecha);
		
		user.setQty(cursor.getInt(3));
		user.setUsed(cursor.getInt(4));
		
	
		return user;
	}	
	

	
	// Guardo en DB! No en la nube..
		@Override
		public boolean save(Context ctx)
		{
			// Both fecha and product must be set before saving. The generated row id is stored
			// back into idbuy, so a later restarUso or updateOnDb reaches this row.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
			
			MyDbHelper helper = MyDbHelper.getInstance(ctx);
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			// Only a positive id is written; otherwise the database assigns one and insertOrThrow
			// returns it, throwing on failure, so saved is always true.
			if ( this.getIdbuy()>0) values.put("id", this.getIdbuy());
			values.put("fecha", dateFormat.format(this.getFecha()));	
			values.put("qty", this.getQty());
			values.put("used", this.getUsed());
			
			values.put("product_id", this.getProduct().getIdproduct()); 
			
			this.setIdbuy((int) db.insertOrThrow(this.getTabla(), null,
					values));
			
			boolean saved = true;		
			
			helper.close(db);
			
			return saved;
		}
		
		@Override
		public int updateOnDb(Context ctx)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
			
			String[] args = {""+ this.getValorId() };
			
			MyDbHelper helper = MyDbHelper.getInstance(ctx);
			SQLiteDatabase db = helper.getReadableDatabase();

			ContentValues values = new ContentValues();
		
			values.put("fecha", dateFormat.format(this.getFecha()));	
			values.put("qty", this.getQty());
			values.put("used", this.getUsed());
			// Without a product, the stored product_id is left as it was.
			if ( this.getProduct()!=null ) {
				values.put("product_id", this.product.getIdproduct());
			}
			
			// Matches by id and returns the number of rows changed, which is 0 when idbuy has no
			// row.
			int affected = db.update(this.getTabla(), values, "id=?", args);
			
			helper.close(db);
			
			return affected;
		}
		
		// Descuenta a DB
		public void restarUso(Context ctx) {
			// Starting from qty 3 and used 0, this gives qty 2 and used 1; once qty reaches 0, the
			// readers no longer find the row.
			used++;
			qty--;
			updateOnDb(ctx);
		}
		
		public String toString() {
			
			if (product!=null)  return "Buy: "+this.idbuy+" : "+ this.product.toString();
			
			return "Buy: "+this.idbuy;
			
		}


	
}
