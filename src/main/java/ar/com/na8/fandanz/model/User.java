/*
 * Maps rows of the SQLite "user" table to User objects and back, with queries for a single user,
 * for followed users and for followers. A static field caches the one user loaded with cacheMyUser
 * set, and the two-argument obtenerId serves that object directly when the ids match. Single-user
 * reads, save and updateOnDb run their database work inside the inherited Lock, while
 * fastUpdateOnDb and the list queries do not. Setters clamp level to at least 1 and fix coins,
 * rank and score for one special account name, so name must be set before those setters run. Level
 * lookups turn the level into a label and a ribbon drawable.
 */
package ar.com.na8.fandanz.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.helper.MyDbHelper;

import java.util.ArrayList;
import java.util.Locale;

public class User extends Entidad {
    private static final String TAG = User.class.getSimpleName();

    /**
     * Holds whatever the last obtenerId call with cacheMyUser true returned, including null when
     * that call found no row; nothing here clears it.
     */
    private static User userCached = null;

    /**
     * cursorToEntity reads by index, so each name's position here must match the index used there.
     */
    static String[] SELECT = {
            "id",           //0
            "avatar",       //1
            "email",        //2
            "token",        //3
            "name",         //4
            "follow",       //5
            "level",        //6
            "rank",         //7
            "score",        //8
            "xp",           //9
            "pais",         //10
            "pais_iso",     //11
            "shares",       //12
            "coins",        //13
            "follower",     //14
            "fbfriend",     //15
            "fbid",         //16
            "codigo_invitacion",    //17
    };

    private int iduser;
    private String name;
    private String avatar;
    private String email;
    private String token;
    private int follow;
    private int level;
    private int rank;
    private int score;
    private int xp;
    private String pais;
    private String pais_iso;
    private int shares;
    private int coins;
    private int follower = 0;       //Para verificar si es tu seguidor o no
    private int fbfriend = 0;
    private int codigoInvitacion = 0;
    /**
     * Kept as a string and defaults to "0", not null, when never set.
     */
    private String fbid = "0";

    public User() {
        setTabla("user");
        setCampoId("id");
    }

    /**
     * The name is set before setRank and setScore because both read it. A following value of 0 or
     * less is stored as 0. coins is not assigned here, so it stays 0.
     */
    public User(int elId, String nombre, String avatar, int following,
                int level, int xp, int score, int rank, String pais,
                String iso, int shares) {
        setTabla("user");
        setCampoId("id");
        setIduser(elId);
        setName(nombre);
        setAvatar(avatar);
        setFollow((following <= 0) ? 0 : following);
        setLevel(level);
        setXp(xp);
        setRank(rank);
        setScore(score);
        setPais(pais);
        setPais_iso(iso);
        setShares(shares);
    }

    public String getFbid() {
        return fbid;
    }

    public void setFbid(String fbid) {
        this.fbid = fbid;
    }

    public int getFbfriend() {
        return fbfriend;
    }

    public void setFbfriend(int fbfriend) {
        this.fbfriend = fbfriend;
    }

    public int getFollower() {
        return follower;
    }

    public void setCodigoInvitacion(int codigoInvitacion) {
        this.codigoInvitacion = codigoInvitacion;
    }

    public int getCodigoInvitacion() {
        return codigoInvitacion;
    }

    public void setFollower(int follower) {
        this.follower = follower;
    }

    public int getCoins() {
        return coins;
    }

    /**
     * Requires a non-null name, since name is compared before coins is assigned.
     */
    public void setCoins(int coins) {
        //si es la cuenta especial, monedas fijas
        this.coins = (this.name.equals("DemoDancer")) ? 200 : coins;
    }

    public int getShares() {
        return shares;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }

    public String getPais_iso() {
        return pais_iso;
    }

    public void setPais_iso(String pais_iso) {
        this.pais_iso = pais_iso;
    }

    public String getPais() {
        return pais;
    }

    public void setPais(String pais) {
        this.pais = pais;
    }

    public int getFollow() {
        return follow;
    }

    public void setFollow(int follow) {
        this.follow = follow;
    }

    /**
     * Also writes the repaired value back, so an object that was never given a level, where the
     * field defaults to 0, reports and keeps level 1.
     */
    public int getLevel() {
        if (this.level <= 0) this.level = 1;
        return level;
    }

    public void setLevel(int level) {
        this.level = (level <= 0) ? 1 : level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRank() {
        return rank;
    }

    /**
     * Like setCoins and setScore, this reads name and needs it set beforehand.
     */
    public void setRank(int rank) {
        //si es la cuenta especial, rank fijo
        this.rank = (this.name.equals("DemoDancer")) ? 99999 : rank;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        //si es la cuenta especial, score fijo
        this.score = (this.name.equals("DemoDancer")) ? 1000 : score;
    }

    public int getXp() {
        return xp;
    }

    public void setXp(int xp) {
        this.xp = xp;
    }

    /**
     * Replaces a null or empty avatar with a default profile icon and stores it, so save and the
     * update methods write that default to the row.
     */
    public String getAvatar() {
        if (this.avatar == null || this.avatar.equals(""))
            avatar = "http://www.game.example/assets/images/badges/ico-profile.png";
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getIduser() {
        return iduser;
    }

    public void setIduser(int uid) {
        this.iduser = uid;
    }

    @Override
    public String getValorId() {
        return "" + this.getIduser();
    }

    /**
     * On a cache hit this returns the shared cached instance itself, so changes a caller makes to
     * it are seen by every later hit. On a miss it loads with cacheMyUser false, which leaves the
     * cache as it was.
     */
    public static User obtenerId(int id, Context ctx) {
        if (userCached != null && userCached.getIduser() == id) return userCached;
        return obtenerId(id, ctx, false);
    }

    /**
     * Returns null when no row matches; if several match, the last one is kept. The query, the
     * cursor close and the helper close all run under Lock.
     */
    public static User obtenerId(int id, Context ctx, boolean cacheMyUser) {
        final String[] ARGS = {"" + id};

        User rta = null;
        User novio = null;

        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        synchronized (Lock) {
            Cursor cursor = db.query("user", SELECT, "id = ?",
                    ARGS, null, null, "id ASC");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                novio = cursorToEntity(cursor);
                rta = novio;
                cursor.moveToNext();
            }
            cursor.close();
            helper.close(db);
        }
        if (cacheMyUser)
            User.userCached = rta;
        return rta;
    }

    /**
     * Index 4 (name) is applied before rank, score and coins, whose setters depend on it.
     */
    private static User cursorToEntity(Cursor cursor) {
        User user = new User();
        user.setIduser(cursor.getInt(0));
        user.setAvatar(cursor.getString(1));
        user.setEmail(cursor.getString(2));
        user.setToken(cursor.getString(3));
        user.setName(cursor.getString(4));
        user.setFollow(cursor.getInt(5));
        user.setLevel(cursor.getInt(6));
        user.setRank(cursor.getInt(7));
        user.setScore(cursor.getInt(8));
        user.setXp(cursor.getInt(9));
        user.setPais(cursor.getString(10));
        user.setPais_iso(cursor.getString(11));
        user.setShares(cursor.getInt(12));
        user.setCoins(cursor.getInt(13));
        user.setFollower(cursor.getInt(14));
        user.setFbfriend(cursor.getInt(15));
        user.setFbid(cursor.getString(16));
        user.setCodigoInvitacion(cursor.getInt(17));
        return user;
    }

    @Override
    public int updateEntity(String campo, String valor, Context ctx) {
        return super.updateEntity(campo, valor, ctx);
    }

    /**
     * The values are built outside the lock, and the insert runs in a transaction under Lock. Any
     * exception is printed and makes this return false. The new row id replaces iduser, and the id
     * is sent only when positive.
     */
    @Override
    public boolean save(Context ctx) {
        boolean saved = false;

        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            if (this.getIduser() > 0)
                values.put("id", getIduser());
            values.put("avatar", getAvatar());
            values.put("email", getEmail());
            values.put("name", getName());
            values.put("token", getToken());
            values.put("follow", getFollow());
            values.put("level", getLevel());
            values.put("rank", getRank());
            values.put("score", getScore());
            values.put("xp", getXp());
            values.put("pais", getPais());
            values.put("pais_iso", getPais_iso());
            values.put("shares", getShares());
            values.put("coins", getCoins());
            values.put("follower", getFollower());
            values.put("fbfriend", getFbfriend());
            values.put("fbid", getFbid());
            values.put("codigo_invitacion", getCodigoInvitacion());
            synchronized (Lock) {
                db.beginTransaction();
                long elid = db.insertOrThrow(this.getTabla(), null, values);
                this.setIduser((int) elid);
                db.setTransactionSuccessful();
                saved = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Ending the transaction here commits only if setTransactionSuccessful was reached;
            // otherwise the insert is rolled back.
            db.endTransaction();
            helper.close(db);
        }

        return saved;
    }

    @Override
    public String getTituloCelda() {
        return this.getAvatar();
    }

    @Override
    public int updateOnDb(Context ctx) {
        final String[] whereArgs = new String[]{this.getValorId()};
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("avatar", getAvatar());
        values.put("email", getEmail());
        values.put("name", getName());
        values.put("token", getToken());
        values.put("follow", getFollow());
        values.put("level", getLevel());
        values.put("rank", getRank());
        values.put("score", getScore());
        values.put("xp", getXp());
        values.put("pais", getPais());
        values.put("pais_iso", getPais_iso());
        values.put("shares", getShares());
        values.put("coins", getCoins());
        values.put("follower", getFollower());
        values.put("fbfriend", getFbfriend());
        values.put("fbid", getFbid());
        values.put("codigo_invitacion", getCodigoInvitacion());
        synchronized (Lock) {
            int affected = db.update(this.getTabla(), values, "id=?",
                    whereArgs);
            helper.close(db);
            return affected;
        }
    }

    /**
     * Updates only avatar, level, rank, score and follow, and does so without taking Lock.
     */
    public int fastUpdateOnDb(Context ctx) {
        final String[] whereArgs = new String[]{this.getValorId()};
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("avatar", getAvatar());
        values.put("level", getLevel());
        values.put("rank", getRank());
        values.put("score", getScore());
        values.put("follow", getFollow());
        int affected = db.update(this.getTabla(), values, "id=?", whereArgs);
        helper.close(db);
        return affected;
    }

    /**
     * Returns users with follow = 1, excluding the given id, ordered by name without regard to
     * case; returns an empty list when none match.
     */
    public static ArrayList<Entidad> obtenerAmigos(String miId, Context ctx) {
        final String[] ARGS = {miId};

        ArrayList<Entidad> rta = new ArrayList<Entidad>();
        User user = null;
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("user", SELECT, "follow = 1 and id!= ?",
                ARGS, null, null, "name COLLATE NOCASE ASC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            user = cursorToEntity(cursor);
            rta.add(user);
            cursor.moveToNext();
        }
        cursor.close();
        helper.close(db);
        return rta;
    }

    /**
     * Same as obtenerAmigos, but selects on the follower flag instead of follow.
     */
    public static ArrayList<Entidad> obtenerFollowers(String miId, Context ctx) {
        final String[] ARGS = {miId};

        ArrayList<Entidad> rta = new ArrayList<Entidad>();
        User user = null;
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("user", SELECT, "follower = 1 and id!= ?",
                ARGS, null, null, "name COLLATE NOCASE ASC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            user = cursorToEntity(cursor);
            rta.add(user);
            cursor.moveToNext();
        }
        cursor.close();
        helper.close(db);
        return rta;
    }

    /**
     * Changes the field directly, bypassing the fixed amount setCoins applies to the special
     * account; with restarMonedas the balance has no lower bound and can go negative.
     */
    public void addCoins(int coins) {
        this.coins += coins;
    }

    public void restarMonedas(int price) {
        this.coins -= price;
    }

    /**
     * Clamps level to 1 and then looks up the matching Level; its title is uppercased with the
     * device locale. If no Level row exists, it returns a fixed prompt instead.
     */
    public String userXpLabel(Context ctx) {
        String label = "LEVEL";
        if (this.level <= 0) this.level = 1;
        Level lev = Level.obtenerId(this.level, ctx);
        label = (lev != null) ? lev.getTitle().toUpperCase(Locale.getDefault()) : "UPDATE LEVELS FIRST";
        return label;
    }

    /**
     * Clamps level to 1, asks the matching Level for its ribbon drawable for this level, and uses
     * cinta_0 when no Level row exists.
     */
    public int userXpImage(Context ctx) {
        int cinta = R.drawable.cinta_0;
        if (this.level <= 0)
            this.level = 1;
        Level lev = Level.obtenerId(this.level, ctx);
        cinta = (lev != null) ? lev.getCintaResource(this.level) : R.drawable.cinta_0;
        return cinta;
    }

    @Override
    public String toString() {
        return "User: " + this.iduser + " : " + this.name;
    }
}
