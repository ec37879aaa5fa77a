/*
 * Maps rows of the partners table to Partner objects and back, opening the database through
 * MyDbHelper for each read and write. The static query methods build a WHERE clause over status
 * codes and a date window, then turn each row into a Partner through cursorToEntity.
 * cursorToEntity loads the linked Dance, creator and rival User, Song and Product by their stored
 * ids. save inserts a row, while saveOrUpdate tries the same insert and falls back to updateOnDb
 * when the insert throws. The remaining methods format the date, pick the opponent and compute
 * soyPendiente from the status and the creator.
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
import java.util.Locale;

public class Partner extends Entidad implements FriendsGame {



    public Product getWeapon() {
        return weapon;
    }

    public void setWeapon(Product weapon) {
        this.weapon = weapon;
    }

    public Dance getDance() {
        return dance;
    }

    public void setDance(Dance dance) {
        this.dance = dance;
    }

    @Override
    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    private int idpartner;
    /**
     * Set to the current time by the constructor, stored as text in the yyy-MM-dd HH:mm:ss
     * pattern, and left null by cursorToEntity when the stored text does not parse.
     */
    private Date fecha;
    /**
     * Numeric status code, compared against 101 to 104 by the queries and by soyPendiente.
     */
    private int status;
    private User creador;
    private User rival;
    private Dance dance;
    private Song song;
    private Product weapon;

    public int getIdpartner() {
        return idpartner;
    }

    public void setIdpartner(int idpartner) {
        this.idpartner = idpartner;
    }

    @Override
    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    @Override
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public User getCreador() {
        return creador;
    }
    public void setCreador(User creador) {
        this.creador = creador;
    }
    @Override
    public User getRival() {
        return rival;
    }
    public void setRival(User rival) {
        this.rival = rival;
    }
    /**
     * Binds the instance to the partners table keyed by id and stamps fecha with the current time,
     * so a fresh object always has a date for save to format.
     */
    public Partner(){
        setTabla("partners");
        setCampoId("id");
        setFecha(new Date());
    }
    @Override
    public String getValorId() {
        return getIdpartner()+"";
    }

    /**
     * Returns up to 30 rows, highest id first, where userId is the rival with status 101 or 102,
     * or the creator with status 101 or 103, and fecha lies in a window from ten days ago to
     * tomorrow, local time.
     */
    public static ArrayList<Entidad> obtenerEnviadosYRecibidos(String userId, Context ctx) {
        String[] SELECT = {"id", "fecha", "status", "dance_id", "creador", "rival", "song_id", "weapon_id"};
        // The user id appears twice because each branch of the OR has its own placeholders; the
        // six values bind in order to the six ? marks in predicate.
        String[] ARGS = {userId + "", "101", "102", userId + "", "101", "103"};
        String predicate = " ((rival = ? and (status= ? or status = ?)) or (creador= ? and (status = ? or status = ?) ))";
        // Stored fecha text is compared with date() output, which has no time part. A row dated
        // today at 23:59 sorts below tomorrow's date string and is included, while a row on
        // tomorrow's date sorts above it and is not.
        predicate = predicate + " and fecha between date('now', 'localtime', '-10 days') and date('now', 'localtime', '1 days')";
        ArrayList<Entidad> rta = new ArrayList<Entidad>();
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("partners", SELECT, predicate, ARGS, null, null, "id DESC" , "30");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Null dance and user make cursorToEntity load every linked entity from the database
            // for each row.
            Partner novio = Partner.cursorToEntity(cursor, ctx, null, null);
            rta.add(novio);
            cursor.moveToNext();
        }
        // Make sure to close the cursor

        cursor.close();
        helper.close(db);
        return rta;
    }

  /**
   * Returns up to 30 rows with status 104 in the same date window, highest id first.
   */
  public static ArrayList<Entidad> obtenerFinalizados(String userId, Context ctx) {
        String[] SELECT = {"id", "fecha", "status", "dance_id", "creador", "rival", "song_id", "weapon_id"};
        String[] ARGS = {"104"};
        String predicate = " status= ? ";
        predicate = predicate + " and fecha between date('now', 'localtime', '-10 days') and date('now', 'localtime', '1 days')";
        ArrayList<Entidad> rta = new ArrayList<Entidad>();
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("partners", SELECT, predicate, ARGS, null, null, "id DESC", "30");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Partner novio = Partner.cursorToEntity(cursor, ctx, null, null);
            rta.add(novio);
            cursor.moveToNext();
        }
      // Make sure to close the cursor
        cursor.close();
        helper.close(db);

        return rta;
    }

    /**
     * Returns the user's own created rows at status 102 within the date window, highest id first,
     * at most 30.
     */
    public static ArrayList<Entidad> obtenerEsperando(String userId, Context ctx) {
        String[] SELECT = {"id", "fecha", "status", "dance_id", "creador", "rival", "song_id", "weapon_id"};
        String[] ARGS = {userId + "", "102"};
        String predicate = " creador = ? and status= ? ";
        predicate = predicate + " and fecha between date('now', 'localtime', '-10 days') and date('now', 'localtime', '1 days')";
        ArrayList<Entidad> rta = new ArrayList<Entidad>();
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("partners", SELECT, predicate, ARGS, null, null, "id DESC", "30");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Partner novio = Partner.cursorToEntity(cursor, ctx, null, null);
            rta.add(novio);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        helper.close(db);
        return rta;
    }

    /**
     * Overload with no preloaded dance or user, so every linked entity is read from the database.
     */
    public static Partner obtenerId(int id, Context ctx) {
        return Partner.obtenerId(id, ctx, null, null);
    }


    /**
     * Looks up one row by id and returns null when none matches. The dance and user arguments are
     * passed on to cursorToEntity so objects the caller already holds are reused instead of
     * reloaded.
     */
    public static Partner obtenerId(int id, Context ctx, Dance dance, User user) {
        String[] SELECT = {"id", "fecha", "status", "dance_id", "creador", "rival", "song_id", "weapon_id"};
        String[] ARGS = {id + ""};
        String predicate = " id = ?";
        Partner rta = null;
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("partners", SELECT, predicate, ARGS, null, null, "id ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Partner novio = Partner.cursorToEntity(cursor, ctx, dance, user);
            rta = novio;
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        helper.close(db);

        return rta;
    }


    /**
     * Reads columns by position, in the SELECT order every query here uses: id, fecha, status,
     * dance_id, creador, rival, song_id, weapon_id. Each linked object costs its own database
     * lookup unless a matching one is supplied.
     */
    private static Partner cursorToEntity(Cursor cursor, Context ctx, Dance dance, User user) {
        Partner aPartner = new Partner();

        aPartner.setIdpartner(cursor.getInt(0));
        // Same pattern as save and updateOnDb use, so stored text parses back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date fecha = null;
        try {
            fecha = sdf.parse(cursor.getString(1));
        } catch (ParseException e) {
        }
        aPartner.setFecha(fecha);
        aPartner.setStatus(cursor.getInt(2));

        // A supplied dance is used as is, without checking it against dance_id.
        if (dance == null)
            dance = Dance.obtenerId(cursor.getInt(3), ctx);

        aPartner.setDance(dance);

        // Reuse the given user when it matches, to avoid reloading it
        if (user != null) {
            // For example, if user has id 7 and the row's creador is 7, that same object becomes
            // the creator, while a rival of 9 is loaded through User.obtenerId.
            if (user.getIduser() == cursor.getInt(4)) {
                aPartner.setCreador(user);
            } else {
                aPartner.setCreador(User.obtenerId(cursor.getInt(4), ctx));
            }
        } else {
            aPartner.setCreador(User.obtenerId(cursor.getInt(4), ctx));
        }

        if (user != null) {
            if (user.getIduser() == cursor.getInt(5)) {
                aPartner.setRival(user);
            } else {
                aPartner.setRival(User.obtenerId(cursor.getInt(5), ctx));
            }
        } else {
            aPartner.setRival(User.obtenerId(cursor.getInt(5), ctx));
        }

        // The dance's own song takes precedence; song_id is read only when there is no dance or
        // the dance has no song.
        if (dance != null && dance.getSong() != null)
            aPartner.setSong(dance.getSong());
        else
            aPartner.setSong(Song.obtenerId(cursor.getInt(6), ctx));

        // weapon_id is read as text. A null or empty value makes Product.obtenerId return null,
        // leaving the partner without a weapon.
        aPartner.setWeapon(Product.obtenerId(cursor.getString(7), ctx));

        return aPartner;
    }

    @Override
    public int updateEntity(String campo, String valor, Context ctx) {
        return super.updateEntity(campo, valor, ctx);
    }

    /**
     * Guarda la entidad
     */
    @Override
    public boolean save(Context ctx) {
        // insertOrThrow propagates any SQLite error, so true is returned only after a successful
        // insert.
        boolean guardoOk = true;
        SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.getDefault());

        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // An id of 0 or less is left out so the database assigns one, and the returned row id is
        // then stored back.
        if (getIdpartner() > 0)
            values.put("id", getIdpartner());
        values.put("fecha", sdf.format(getFecha()));
        values.put("status", getStatus());
        // getDanceId supplies 0 when no dance is attached.
        values.put("dance_id", getDanceId());
        values.put("creador", getCreador().getIduser());
        values.put("rival", getRival().getIduser());
        // Song is dereferenced unconditionally here, unlike in saveOrUpdate; weapon is optional in
        // both.
        values.put("song_id", getSong().getIdsong());
        if (getWeapon() != null)
            values.put("weapon_id", getWeapon().getIdproduct());

        long elid = db.insertOrThrow(getTabla(), null, values);
        setIdpartner((int) elid);

        helper.close(db);

        return guardoOk;
    }

    /**
     * Intenta guardar el objeto.
     * Si ya existe, actualiza el existente con el nuevo valor.
     */
    public void saveOrUpdate(Context ctx) {
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = null;
        boolean guardoOk = false;
        // Any exception from the insert, such as a conflict on an existing id, is caught and
        // printed, leaving guardoOk false so the row is updated instead.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.getDefault());

            db = helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            if (getIdpartner() > 0)
                values.put("id", getIdpartner());
            values.put("fecha", sdf.format(getFecha()));
            values.put("status", getStatus());
            values.put("dance_id", getDanceId());
            values.put("creador", getCreador().getIduser());
            values.put("rival", getRival().getIduser());
            if (getSong() != null)
                values.put("song_id", getSong().getIdsong());
            if (getWeapon() != null)
                values.put("weapon_id", getWeapon().getIdproduct());
            long elid = db.insertOrThrow(getTabla(), null, values);
            setIdpartner((int) elid);
            guardoOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // helper.close receives null when getWritableDatabase itself threw.
            helper.close(db);
        }

        // The update matches rows on the current idpartner, so it changes an existing row only
        // when that id is already set.
        if (!guardoOk)
            updateOnDb(ctx);
    }

    /**
     * Returns 0 when no dance is attached.
     */
    private int getDanceId() {
        return getDance() != null ? getDance().getIddance() : 0;
    }



    @Override
    public String getTituloCelda() {
        return getCreador().toString();
    }

    /**
     * Rewrites date, status, creator, rival and, when present, song and weapon for the row whose
     * id equals getValorId; dance_id is not changed. Returns the number of rows changed, which is
     * 0 when none match.
     */
    @Override
    public int updateOnDb(Context ctx) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.getDefault());
        String[] args = {getValorId()};

        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("fecha", sdf.format(getFecha()));
        values.put("status", getStatus());

        values.put("creador", getCreador().getIduser());
        values.put("rival", getRival().getIduser());
        if (getSong() != null)
            values.put("song_id", getSong().getIdsong());

        if (getWeapon() != null)
            values.put("weapon_id", getWeapon().getIdproduct());

        int affected = db.update(
                getTabla(), values, "id=?", args);

        helper.close(db);
        return affected;
    }



    @Override
    public String getSongTitle() {
        // Returns a fixed text when no song is attached, so callers always get a string.
        return getSong() != null ? getSong().getTitle() : "ERROR ON SONG";
    }


    /**
     * Uses HH:mm when isToday reports the date as today, and dd-MM-yyy otherwise; a null date
     * yields the placeholder. For example, a match at 14:05 today prints 14:05.
     */
    @Override
    public String getFechaFormateada() {
        String rta = "??-??-????";
        if (getFecha() != null) {
            SimpleDateFormat sdf;
            if (isToday(getFecha()))
                sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            else
                sdf = new SimpleDateFormat("dd-MM-yyy", Locale.getDefault());
            rta = sdf.format(getFecha()) + "";
        }
        return rta;
    }

    /**
     * Returns the rival when user is the creator. Otherwise it returns the creator, including when
     * user is null.
     */
    public User getContrario(User user) {
        return (user != null && this.creador.getIduser() == user.getIduser()) ? rival : creador;

    }

    /**
     * Treats the user as challenged whenever they are not the creator. A challenged user gets true
     * for 101 or 102, and the creator gets true for 101 or 103; any other status gives false.
     * These pairs match obtenerEnviadosYRecibidos, so a creator's row at 102 is false here but is
     * still returned by obtenerEsperando.
     */
    @Override
    public boolean soyPendiente(int elUserId) {
        boolean rta = false;

        boolean meDesafian = getCreador().getIduser() == elUserId ? false : true;

        int status = getStatus();
        if (meDesafian) {
            switch (status) {
                case 101:
                case 102:
                    rta = true;
                    break;
                default:
                    rta = false;
            }
        } else {
            switch (status) {
                case 101:
                case 103:
                    rta = true;
                    break;
                default:
                    rta = false;
            }
        }




        return rta;
    }

    @Override
    public String toString() {
        if (creador != null && rival != null)
            return "Partner: " + idpartner + " : " + creador.toString() + " : " +  rival.toString();
        else
            return "Partner: " + idpartner;
    }

    /**
     * Orders by fecha, oldest first, and reports equality when either date is null. another must
     * implement FriendsGame, or the cast throws ClassCastException.
     */
    @Override
    public int compareTo(Entidad another) {
        return getFecha() != null && ((FriendsGame)another).getFecha() != null ? getFecha().compareTo(((FriendsGame)another).getFecha()) : 0;
    }
}
