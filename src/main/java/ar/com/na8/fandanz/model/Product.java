/*
 * Maps rows of the product table to Product objects, with lookups by id, by experience threshold
 * and by section, plus insert and partial update through MyDbHelper. Every query reads the same
 * nine columns, which cursorToEntity decodes by position. A Product links to its Buy record
 * through getBuyed, which restarUso relies on before delegating to that Buy. penalizationScore and
 * getExtraScore return a fraction of a score chosen by the product's id string. getCategoryName
 * maps a section number to a localized label.
 */
package ar.com.na8.fandanz.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.na8.fandanz.BaseActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.helper.MyDbHelper;

import java.util.ArrayList;

public class Product  extends Entidad {
    private static final String TAG = Product.class.getSimpleName();
    /**
     * Text key of the row; it also selects the factor in penalizationScore and getExtraScore.
     */
    private String idproduct;
    private String longDescription;
    private int kind;
    private double price;
    private int section;
    private String title;
    /**
     * A product is listed by obtenerTodos and obtenerSeccion only when this is at most the
     * caller's minXp argument.
     */
    private int minXp;
    private int coinsPrice;
    private int qty;
    /**
     * Cached Buy for this product; it stays null until getBuyed finds one.
     */
    private Buy buyed;

    public int getMinXp() {
        return minXp;
    }

    public void setMinXp(int minXp) {
        this.minXp = minXp;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public int getCoinsPrice() {
        return coinsPrice;
    }

    public void setCoinsPrice(int coinsPrice) {
        this.coinsPrice = coinsPrice;
    }

    public String getIdproduct() {
        return idproduct;
    }

    public void setIdproduct(String idproduct) {
        this.idproduct = idproduct;
    }


    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    /**
     * Replaces a null title with an empty string and keeps it, so callers and save never see null.
     */
    public String getTitle() {
        if (title==null)
            title = "";
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Loads the Buy by product id on first use and points it back at this product. A null result
     * is not cached, so each later call queries again until a Buy exists.
     */
    public Buy getBuyed(Context ctx) {
        if (buyed==null) {
            buyed = Buy.obtenerId(idproduct, ctx, true);
            if (buyed != null)
                buyed.setProduct(this);
        }
        return buyed;
    }

    public void setBuyed(Buy buyed) {
        this.buyed = buyed;
    }

    /**
     * Binds to the product table keyed by idproduct, the key that getValorId and updateOnDb match
     * on.
     */
    public Product() {
        super();
        setTabla("product");
        setCampoId("idproduct");
    }

    @Override
    public String getValorId() {
        return getIdproduct()+"";
    }

    /**
     * Returns null for a null or empty id before the database is opened. Otherwise it returns the
     * last matching row read, or null if none matches.
     */
    public static Product obtenerId(String id, Context ctx) {
        String[] SELECT = {"idproduct", "longDescription", "kind", "price", "section", "title", "min_xp", "coins_price", "qty"};
        String[] ARGS = {id};
        String predicate = " idproduct = ?";
        Product rta = null;
        if (id==null || id.equals(""))
            return null;
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("product", SELECT, predicate, ARGS, null, null, "idproduct ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product aProduct = Product.cursorToEntity(cursor);
            rta = aProduct;
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        helper.close(db);
        return rta;
    }

    /**
     * Lists every product whose min_xp is at most minXp, ordered by section. For example, minXp 5
     * includes products needing 0 through 5.
     */
    public static ArrayList<Product> obtenerTodos(int minXp, Context ctx) {
        String[] SELECT = {"idproduct", "longDescription", "kind", "price", "section", "title", "min_xp", "coins_price", "qty"};
        String[] ARGS = {minXp+""};
        String predicate = " min_xp <= ?";
        ArrayList<Product> rta = new ArrayList<Product>();
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("product", SELECT, predicate, ARGS, null, null, "section ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product aProduct = Product.cursorToEntity(cursor);
            rta.add(aProduct);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        helper.close(db);
        return rta;
    }

    /**
     * Column indexes follow the SELECT arrays: idproduct, longDescription, kind, price, section,
     * title, min_xp, coins_price, qty; a change in either must be made in both.
     */
    private static Product cursorToEntity(Cursor cursor){
        Product prod = new Product();

        prod.setIdproduct(cursor.getString(0));
        prod.setLongDescription(cursor.getString(1));
        prod.setKind(cursor.getInt(2));
        prod.setPrice(cursor.getDouble(3));
        prod.setSection(cursor.getInt(4));
        prod.setTitle(cursor.getString(5));
        prod.setMinXp(cursor.getInt(6));
        prod.setCoinsPrice(cursor.getInt(7));
        prod.setQty(cursor.getInt(8));

        return prod;
    }

    /**
     * Inserts a full row, sending idproduct only when it is non-empty. insertOrThrow raises on a
     * duplicate key or other SQLite error, so true is returned only after a successful insert. The
     * returned row id is ignored because the key is text.
     */
    @Override
    public boolean save(Context ctx) {
        boolean guardoOk = true;
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (getIdproduct()!=null && getIdproduct().length()>0)
            values.put("idproduct", getIdproduct());
        values.put("longDescription", getLongDescription());
        values.put("kind", getKind());
        values.put("price", getPrice());
        values.put("section", getSection());
        values.put("title", getTitle());
        values.put("min_xp", getMinXp());
        values.put("coins_price", getCoinsPrice());
        values.put("qty", getQty());

        db.insertOrThrow(getTabla(), null, values);

        helper.close(db);

        return guardoOk;
    }
    /**
     * Updates only description, title, min_xp, coins_price and qty for the row matching idproduct;
     * kind, price and section keep their stored values. Returns the number of rows changed.
     */
    @Override
    public int updateOnDb(Context ctx) {
        String[] args = {getValorId()};

        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("longDescription", getLongDescription());
        values.put("title", getTitle());
        values.put("min_xp", getMinXp());
        values.put("coins_price", getCoinsPrice());
        values.put("qty", getQty());

        int affected = db.update(
                getTabla(), values, "idproduct=?", args);

        helper.close(db);
        return affected;
    }


    /**
     * Applies the obtenerTodos filter narrowed to one section, logging each product and the final
     * count through BaseActivity.showLog.
     */
    public static ArrayList<Product> obtenerSeccion(int seccion, int minXp, Context ctx) {
        String[] SELECT = {"idproduct", "longDescription", "kind", "price", "section", "title", "min_xp", "coins_price", "qty"};
        String[] ARGS = {seccion + "", minXp + ""};
        String predicate = " section = ? and min_xp <= ?";
        ArrayList<Product> rta = new ArrayList<Product>();
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("product", SELECT, predicate, ARGS, null, null, "section ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Product aProduct = Product.cursorToEntity(cursor);
            BaseActivity.showLog(TAG, "Producto: " + aProduct.getTitle() + ", sección: " + aProduct.getSection());
            rta.add(aProduct);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        helper.close(db);
        BaseActivity.showLog(TAG, "Tamaño productos: " + rta.size());
        return rta;
    }


    /**
     * Returns the part of the current score to deduct, chosen by a case-insensitive match on the
     * id; any other id falls back to 0.035. For example, a score of 1000 with the maracas id gives
     * 75.
     */
    public double penalizationScore(double theCurrentScore) {
        double rta;


        if (getIdproduct().equalsIgnoreCase("ar.com.na8.fandanz.product.noise"))
            rta = theCurrentScore * 0.052;
        else if (getIdproduct().equalsIgnoreCase("ar.com.na8.fandanz.product.maracas"))
            rta = theCurrentScore * 0.075;
        else if (getIdproduct().equalsIgnoreCase("ar.com.na8.fandanz.product.popo"))
            rta = theCurrentScore * 0.085;
        else if (getIdproduct().equalsIgnoreCase("ar.com.na8.fandanz.product.espejo"))
            rta = theCurrentScore * 0.09;
        else if (getIdproduct().equalsIgnoreCase("ar.com.na8.fandanz.product.flash"))
            rta = theCurrentScore * 0.095;
        else if (getIdproduct().equalsIgnoreCase("ar.com.na8.fandanz.product.chicle"))
            rta = theCurrentScore * 0.1;
        else
            rta = theCurrentScore * 0.035;
        return rta;
    }

    /**
     * Calls getBuyed to fill the cached field, then reads that field directly. It does nothing
     * when no Buy exists.
     */
    public void restarUso(Context ctx ) {
        getBuyed(ctx);
        if (buyed != null)
            buyed.restarUso(ctx);
    }

    /**
     * Sections 0 to 5 and 8 have their own string resources. Any other number, such as 6 or 7,
     * keeps the store_cat_otros label that is set first.
     */
    public static String getCategoryName(int section, Context ctx) {
        String cat = ctx.getString(R.string.store_cat_otros);
        switch (section) {
            case 0:
                cat = ctx.getString(R.string.store_cat_0);
                break;
            case 1:
                cat = ctx.getString(R.string.store_cat_1);
                break;
            case 2:
                cat = ctx.getString(R.string.store_cat_2);
                break;
            case 3:
                cat = ctx.getString(R.string.store_cat_3);
                break;
            case 4:
                cat = ctx.getString(R.string.store_cat_4);
                break;
            case 5:
                cat = ctx.getString(R.string.store_cat_5);
                break;
            case 8:
                cat = ctx.getString(R.string.store_cat_regalos);
                break;
        }
        return cat;
    }

    /**
     * Follows the same scheme as penalizationScore with its own id list, returning a bonus part of
     * the score; unknown ids get 0.035. For example, a score of 800 with the pesas id gives 96.
     */
    public double getExtraScore(double currentScore) {
        double rta;


        if (getIdproduct().equalsIgnoreCase("ar.com.na8.fandanz.product.tutu"))
            rta = currentScore * 0.052;
        else if (getIdproduct().equalsIgnoreCase("ar.com.na8.fandanz.product.cinta"))
            rta = currentScore * 0.075;
        else if (getIdproduct().equalsIgnoreCase("ar.com.na8.fandanz.product.pelota"))
            rta = currentScore * 0.085;
        else if (getIdproduct().equalsIgnoreCase("ar.com.na8.fandanz.product.deportivas"))
            rta = currentScore * 0.09;
        else if (getIdproduct().equalsIgnoreCase("ar.com.na8.fandanz.product.aro"))
            rta = currentScore * 0.095;
        else if (getIdproduct().equalsIgnoreCase("ar.com.na8.fandanz.product.medias"))
            rta = currentScore * 0.1;
        else if (getIdproduct().equalsIgnoreCase("ar.com.na8.fandanz.product.pesas"))
            rta = currentScore * 0.12;
        else
            rta = currentScore * 0.035;
        return rta;
    }
}
