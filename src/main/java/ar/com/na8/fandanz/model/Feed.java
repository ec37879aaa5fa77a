/*
 * Maps rows of the local SQLite feed table to objects and back, and picks the text and images used
 * when an entry is listed or shared. The static finders open the database through MyDbHelper and
 * run a query whose columns follow SELECT. Each row is built with cursorToEntity, which also loads
 * the linked user, dance and achievement, and either a challenge or a partner, through their own
 * finders. save always inserts a new row and takes back the generated id, while updateOnDb
 * rewrites only some columns of an existing row. The share and list helpers choose a string
 * resource or an image address by kind first and by subKind second.
 */
package ar.com.na8.fandanz.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.helper.MyDbHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Feed extends Entidad {

	/**
	 * Set only while reading a row with subkind 310 or 311 and a positive challenge_id; save
	 * writes its id into the challenge_id column.
	 */
	private Partner partner;
	private int idfeed;
	/**
	 * Starts at 0, the value sinEnviar selects on; ultimoBaileSinVerResultados instead selects
	 * rows where it is -1.
	 */
	private int idlocal = 0;
	private int kind;
	private int subKind;
	private String badgeImage;
	private String profileImage;
	private String title;
	private String subtitle;
	private String url;
	/**
	 * Read from and written as text in the yyy-MM-dd HH:mm:ss pattern. It stays null when the
	 * stored text cannot be parsed.
	 */
	private Date fecha;
	private User user;
	private Dance dance;
	private Challenge challenge;
	private Logro logro;


    public Partner getPartner() {
        return partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public int getSubKind() {
		return subKind;
	}
	public void setSubKind(int subKind) {
		this.subKind = subKind;
	}
	public Logro getLogro() {
		return logro;
	}
	public void setLogro(Logro logro) {
		this.logro = logro;
	}
	public Challenge getChallenge() {
		return challenge;
	}
	public void setChallenge(Challenge challenge) {
		this.challenge = challenge;
	}
	public Dance getDance() {
		return dance;
	}
	public void setDance(Dance dance) {
		this.dance = dance;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	/**
	 * The table name and id column set here are read back through getTabla by save and updateOnDb.
	 */
	public Feed() {
		super();
		setTabla("feed");
		setCampoId("id");
	}
	
	/**
	 * cursorToEntity reads columns by position in this order, and the raw query in obtenerUltimos
	 * repeats the same list by hand. Adding or moving a column means changing all three places
	 * together.
	 */
	static String[] SELECT = {"id", "badgeimage", "fecha", "idlocal", "kind", "profileimage", "subtitle", "title", "url", "user_id", "dance_id", "challenge_id", "logro_id", "subkind"};

	/**
	 * @return the idfeed
	 */
	public int getIdfeed() {
		return idfeed;
	}
	/**
	 * @param idfeed the idfeed to set
	 */
	public void setIdfeed(int idfeed) {
		this.idfeed = idfeed;
	}
	/**
	 * @return the idlocal
	 */
	public int getIdlocal() {
		return idlocal;
	}
	/**
	 * @param idlocal the idlocal to set
	 */
	public void setIdlocal(int idlocal) {
		this.idlocal = idlocal;
	}
	/**
	 * @return the kind
	 */
	public int getKind() {
		return kind;
	}
	/**
	 * @param kind the kind to set
	 */
	public void setKind(int kind) {
		this.kind = kind;
	}
	/**
	 * @return the badgeImage
	 */
	public String getBadgeImage() {
		return badgeImage;
	}
	/**
	 * @param badgeImage the badgeImage to set
	 */
	public void setBadgeImage(String badgeImage) {
		this.badgeImage = badgeImage;
	}
	/**
	 * @return the profileImage
	 */
	public String getProfileImage() {
		return profileImage;
	}
	/**
	 * @param profileImage the profileImage to set
	 */
	public void setProfileImage(String profileImage) {
		this.profileImage = profileImage;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		// Null is replaced by an empty string and kept, so the field is no longer null after a
		// call. Code that must detect a missing title reads the field directly, as obtenerUltimos
		// and sinEnviar do.
		if(title == null){
			title = "";
		}
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the subtitle
	 */
	public String getSubtitle() {
		// Same rule as getTitle: null becomes an empty string and is stored back.
		if(subtitle == null){
			subtitle = "";
		}
		return subtitle;
	}
	/**
	 * @param subtitle the subtitle to set
	 */
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * @return the fecha
	 */
	public Date getFecha() {
		return fecha;
	}
	/**
	 * @param fecha the fecha to set
	 */
	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	@Override
	public String getValorId() {
		// The id as text; updateOnDb uses it as the argument of its where clause.
		return ""+this.getIdfeed();
	}

	public static Feed obtenerId(int id, Context ctx) {
		// With no dance passed, cursorToEntity loads the dance, the achievement and the challenge
		// or partner itself.
		return Feed.obtenerId(id, ctx, null);
	}
	public static Feed obtenerId(int id, Context ctx, Dance dance) {
		String[] ARGS = {""+id};
		Feed rta = null;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("feed", SELECT , "id = ?", ARGS, null, null, "id ASC");
		// Rows come in ascending id order and each one overwrites rta, so the last match is
		// returned. With no match the result is null.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Feed novio = Feed.cursorToEntity(cursor, ctx, dance);
			rta = novio;
			cursor.moveToNext();
		}
		cursor.close();
		helper.close(db);
		return rta;
	}

    public static Feed obtenerPorChallengeId(int id, Context ctx) {
        String[] ARGS = {""+id};
        Feed rta = null;
        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Matches on challenge_id, which for subkinds 310 and 311 holds a partner id, so partner
        // rows can match too. With several matches the one with the highest id is returned; with
        // none, null.
        Cursor cursor = db.query("feed", SELECT , "challenge_id = ?", ARGS, null, null, "id ASC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Feed novio = Feed.cursorToEntity(cursor, ctx, null);
            rta = novio;
            cursor.moveToNext();
        }
        cursor.close();
        helper.close(db);
        return rta;
    }

	/**
	 * Column indexes follow SELECT's order. When the caller supplies a dance, that dance is reused
	 * and the achievement is loaded with true instead of false. In that case neither a challenge
	 * nor a partner is loaded.
	 */
	private static Feed cursorToEntity(Cursor cursor, Context ctx, Dance dance) {
		Feed aFeed = new Feed();
		aFeed.setIdfeed(cursor.getInt(0));
		aFeed.setBadgeImage(cursor.getString(1));
		// With more than two y letters, SimpleDateFormat reads and writes the full year rather
		// than truncating it.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date fecha = null;
		try {
			fecha = dateFormat.parse(cursor.getString(2));
		} catch (ParseException e) {
			// la fecha queda en null si no se puede leer
		}
		aFeed.setFecha(fecha);
		aFeed.setIdlocal(cursor.getInt(3));
		aFeed.setKind(cursor.getInt(4));
		
		// subkind is read early because it decides below whether column 11 holds a partner id or a
		// challenge id.
		int subkind = cursor.getInt(13);
		
		aFeed.setProfileImage(cursor.getString(5));
		aFeed.setSubtitle(cursor.getString(6));
		aFeed.setTitle(cursor.getString(7));
		aFeed.setUrl(cursor.getString(8));
		// The user is loaded for every row and is passed on to the partner and challenge lookups.
		User user = User.obtenerId(cursor.getInt(9), ctx);
		aFeed.setUser(user);
		
		if(dance==null){
			// The dance lookup receives this partly built feed. At this point its id, texts, kind
			// and user are set, but its subKind is not.
			Dance feedDance = Dance.obtenerId(cursor.getInt(10), ctx, aFeed);
			aFeed.setDance(feedDance);
			aFeed.setLogro(Logro.obtenerId(cursor.getInt(12), ctx,false));
			
			// challenge_id guarda el id de un partner para los subkinds 310 y 311
			if(cursor.getInt(11)>0){
                if(subkind == 310 || subkind == 311){
                    aFeed.setPartner(Partner.obtenerId(cursor.getInt(11), ctx,feedDance, user));
                }else{
                    aFeed.setChallenge(Challenge.obtenerId(cursor.getInt(11), ctx,feedDance , user));
                }
            }	
		}else{
			aFeed.setDance(dance);
			aFeed.setLogro(Logro.obtenerId(cursor.getInt(12), ctx, true));
		}
		
		// subKind is stored last, so anything called above that reads it from this feed sees 0.
		aFeed.setSubKind(subkind);
		return aFeed;
	}
	
	/**
	 * Entidad performs the stored update and supplies the affected count. When the field name is
	 * user1, in any letter case, the value is also copied into title in memory.
	 */
	public int updateEntity(String campo, String valor, Context ctx) {
		int affected = super.updateEntity(campo, valor, ctx);
		if(campo.equalsIgnoreCase("user1")){
			setTitle(valor);
		}
		return affected;
	}
	
	/**
	 * Always inserts a new row. insertOrThrow throws if the insert fails, so the method either
	 * returns true or throws. fecha must be set beforehand, because formatting a null Date throws.
	 */
	public boolean save(Context ctx) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.getDefault());
		
		MyDbHelper helper = MyDbHelper.getInstance(ctx); 
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		// An id of 0 or less is left out of the insert. The row id that insertOrThrow returns is
		// then stored back, narrowed to int.
		if(this.getIdfeed() > 0){
			values.put("id", this.getIdfeed());
		}
		values.put("title", this.getTitle());
		values.put("subtitle", this.getSubtitle());
		values.put("badgeimage", this.getBadgeImage());
		values.put("fecha", dateFormat.format(this.getFecha() ));
		values.put("idlocal", this.getIdlocal());
		values.put("kind", this.getKind());
		values.put("subkind", this.getSubKind());
		values.put("profileimage", this.getProfileImage());
		values.put("url", this.getUrl());
		
		// A null relation leaves its column out of the insert entirely.
		if(this.getUser() != null){
			values.put("user_id", this.getUser().getIduser());
		}
		if(this.getDance() != null){
			values.put("dance_id", this.getDance().getIddance());
		}
		if(this.getChallenge() != null){
			values.put("challenge_id", this.getChallenge().getIdchallenge());
		}
		// The partner is put after the challenge, so if both are set, challenge_id receives the
		// partner's id.
		if(this.getPartner() != null){
			values.put("challenge_id", this.getPartner().getIdpartner());
		}

		if(this.getLogro() != null){
			values.put("logro_id", this.getLogro().getIdlogro());
		}
		long elid = db.insertOrThrow(this.getTabla(), null, values);
		this.setIdfeed((int) elid);
		helper.close(db);
		return true;
	}

	@Override
	public String getTituloCelda() {
		return this.getTitle();
	}

	/**
	 * Rewrites only title, idlocal, subtitle, badgeimage, subkind and, when present, logro_id on
	 * the row with this id. kind, url, fecha, profileimage and the user, dance and challenge
	 * columns keep their stored values. Returns the number of rows changed, which is 0 when no row
	 * has this id.
	 */
	@Override
	public int updateOnDb(Context ctx) {
		String[] whereArgs = new String[1];
		whereArgs[0] = this.getValorId() ;
		
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put("title", this.getTitle());
		values.put("idlocal", this.getIdlocal());
		values.put("subtitle", this.getSubtitle());
		values.put("badgeimage", this.getBadgeImage());
		values.put("subkind", this.getSubKind());
		if(this.getLogro() != null){
			values.put("logro_id", this.getLogro().getIdlogro());
		}
	
	    int affected = db.update(this.getTabla(), values, "id=?", whereArgs);
		helper.close(db);
		
		return affected;
	}
	/**
	 * Returns the largest id in feed, or 0 when the table is empty, since the loop never runs and
	 * ultimoId keeps its start value.
	 */
	public static int obtenerUltimoFeedId(Context ctx) {
		String[] SELECT = {"id"};
		int limit = 1;
		int ultimoId = 0;
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query("feed", SELECT, null, null, null, null, "id DESC", ""+limit);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ultimoId = cursor.getInt(0);
			cursor.moveToNext();
		}
		cursor.close();
		helper.close(db);
		return ultimoId;
	}
	/**
	 * Formats fecha as day-month-year, or returns the question-mark placeholder when fecha is
	 * null.
	 */
	public String getFechaFormateada() {
		String rta = "??-??-????" ;
		if (getFecha() != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyy", Locale.getDefault());
			rta = "" + dateFormat.format(getFecha());
		}
		return rta;
	} 
	/**
	 * Pages through the feed, newest id first. A kind of 0 or less drops the filter and passes no
	 * arguments. Any positive kind filters on both kind and user_id, and every branch fills in the
	 * same arguments.
	 */
	public static ArrayList<Entidad> obtenerUltimos(int limit, int offset, int kind, int user_id, Context ctx) {
		String[] ARGS = {"",""};
		String predicate = "";
		if (kind > 0) {
			predicate = " where kind = ? and user_id = ?";
			if (kind == 3) {
				ARGS[0] = "" + kind; ARGS[1]= "" + user_id;
			}else if(kind == 6){
				ARGS[0] = "" + kind; ARGS[1]= "" + user_id;
			}else{
				ARGS[0] = "" + kind; ARGS[1]= "" +user_id;
			}
		}
		ArrayList<Entidad> rta = new ArrayList<Entidad>();
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		// offset and limit go into SQLite's "limit offset,count" form. For example, offset 20 and
		// limit 10 give "limit 20,10", which skips 20 rows and returns the next 10.
		Cursor cursor = db.rawQuery("SELECT id,badgeimage,fecha,idlocal,kind,profileimage,subtitle,title,url,user_id,dance_id,challenge_id,logro_id,subkind FROM feed" + predicate + " order by id DESC,fecha DESC limit "+offset+","+limit, kind > 0 ? ARGS : null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Feed feed = Feed.cursorToEntity(cursor, ctx, null);
			// Reads the field rather than getTitle, because the getter would turn null into an
			// empty string. Rows whose title column is NULL are dropped, so a page can hold fewer
			// than limit entries.
			if(feed.title != null){
				rta.add(feed);
			}
			cursor.moveToNext();
		}
		cursor.close();
		helper.close(db);
		return rta;
	}

	/**
	 * Returns at most 5 of the given user's entries whose idlocal is 0, newest fecha first.
	 * Entries with a NULL title are skipped, as in obtenerUltimos.
	 */
	public static ArrayList<Entidad> sinEnviar(int myUserId,  Context ctx) {
		String[] ARGS = {""+myUserId};
		int limit = 5;
		String predicate = " idlocal = 0 and user_id = ?";
		ArrayList<Entidad> rta = new ArrayList<Entidad>();
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("feed", SELECT, predicate , ARGS, null, null, "fecha DESC", ""+limit);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Feed feed = Feed.cursorToEntity(cursor, ctx, null);
			if(feed.title != null){
				rta.add(feed);
			}
			cursor.moveToNext();
		}
		cursor.close();
		helper.close(db);
		return rta;
	}

	/**
	 * Returns null when there is no dance, or when the dance has no song.
	 */
	public Song getSong() {
		if(this.getDance() != null && this.getDance().getSong() != null){
			return this.getDance().getSong();
		}
		return null;


	}

    /**
     * Returns an empty string when no dance is set.
     */
    public String getSongTitle() {
        if(dance != null){
            return dance.getSongTitle();
        }
        return "";
    }

    @Override
	public String toString(){
		return "Feed: "+this.idfeed+" : "+this.title;
	}

	
	/**
	 * Deletes every local feed row whose user_id is this user's, so user must be non-null. Rows
	 * that only refer to this user through a linked challenge or partner are kept.
	 */
	public static void bloquearUsuario(User user , Context ctx){
		String[] whereArgs = new String[1];
		whereArgs[0] = ""+ user.getIduser();
		
		MyDbHelper helper = MyDbHelper.getInstance(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();

		db.delete("feed", "user_id = ? ", whereArgs);
		helper.close(db);
	}

    /**
     * Uses this entry's own kind and subKind; the three-argument form lets a caller pass others.
     */
    public String getImageToShare(Context ctx) {
        return getImageToShare(ctx, this.kind, this.subKind);
    }

    /**
     * The kind sets a first choice and the subkind may replace it. Kinds other than 3 to 6 keep
     * the default, and kind 3 or 4 with an unlisted subkind keeps share_img_baile. For example,
     * kind 4 with subkind 35 gives share_img_s34, and kind 5 with subkind 52 gives
     * share_img_topdanz.
     */
    public String getImageToShare(Context ctx, int forceKind, int forceSubkind) {
        String imgShare = ctx.getString(R.string.share_img_default); //default imagen de share
        switch (forceKind) {
            case 3:
            case 4:
                imgShare = ctx.getString(R.string.share_img_baile);
                switch (forceSubkind) {
                    case 32:
                        // The address ends in getRetoId, which yields 1 when there is no
                        // achievement or it has no reto.
                        imgShare = "http://www.fandanz.com/index12.php/ser/badgeImage/"+ getRetoId();
                        break;

                    case 33:
                        imgShare = ctx.getString(R.string.share_img_topdanz);
                        break;

                    case 34:
                    case 35:
                    case 36:
                        imgShare = ctx.getString(R.string.share_img_s34);
                        break;

                    case 37:
                        imgShare = ctx.getString(R.string.share_img_monedas);
                        break;

                    case 38:
                        imgShare = ctx.getString(R.string.share_img_nivel);
                        break;

                    case 39:
                    case 71:
                    case 72:
                        imgShare = ctx.getString(R.string.share_img_items);
                        break;

                    case 310:
                        // Needs partner to be non-null. cursorToEntity sets it for this subkind
                        // only when challenge_id is positive and no dance was passed in.
                        imgShare = "http://www.fandanz.com/index12.php/ser/partnerImage/" + getPartner().getContrario(getUser()).getIduser();
                        break;
                    
                    case 311:
                        // Needs both partner and its weapon to be non-null.
                        imgShare = "http://www.fandanz.com/index12.php/ser/storeImage/" + getPartner().getWeapon().getIdproduct();
                        break;
                    case 312:
                        imgShare = "http://www.fandanz.com/assets/images/share/baile_pareja.png";
                        break;


                    default:
                        break;
                }
                break;

            case 5:
                imgShare = ctx.getString(R.string.share_img_topfan);
                switch (forceSubkind) {
                    case 52:
                        imgShare = ctx.getString(R.string.share_img_topdanz);
                        break;

                    default:
                        break;
                }
                break;

            case 6:
                imgShare = ctx.getString(R.string.share_img_duelo);
                switch (forceSubkind) {
                    case 63:
                        imgShare = ctx.getString(R.string.share_img_duelo_ganado);
                        break;

                    default:
                        break;
                }
                break;
        }
        return imgShare;
    }
    
    
    /**
     * Starts from the author's avatar, so user must be non-null. Unlike the share helpers, it
     * always uses this entry's own kind and subKind, and it returns addresses rather than string
     * resources.
     */
    public String getImageToList(User miUser) {
        String imgShare = this.user.getAvatar(); //default imagen de la lista
        
        switch (this.kind) {
            case 3:
            case 4:
                switch (this.subKind) {
                    case 32:
                        imgShare = "http://fandanz.com/assets/images/circle3.png";
                        break;

                    case 34:
                    case 35:
                    case 36:
                        imgShare = "http://fandanz.com/assets/images/circle2.png";
                        break;

                    case 37:
                        imgShare = "http://fandanz.com/assets/images/badges/badge_fancoinz.png";
                        break;

                    case 38:
                        imgShare = "http://fandanz.com/assets/images/circle1.png";
                        break;

                    case 39:
                    case 71:
                    case 72:
                        imgShare = "http://fandanz.com/assets/images/badges/badge_accesorios.png";
                        break;

                    default:
                        break;
                }
                break;

            case 5:
                switch (this.subKind) {
                    case 52:
                        imgShare = "http://fandanz.com/assets/images/badges/badge_topfan.png";
                        break;

                    default:
                        break;
                }
                break;

            case 6:
                // For duels, the avatar shown is the other player's from miUser's point of view:
                // the creator's when miUser is the rival, otherwise the rival's, including when
                // miUser is null. The challenge's rival must be non-null. Subkinds 63 and 64 then
                // replace the avatar with a fixed icon.
                if(this.getChallenge() != null){
                    if(miUser !=null && miUser.getIduser() == this.getChallenge().getRival().getIduser() ){
                        User aFriend = this.getChallenge().getCreador();
                        imgShare = aFriend.getAvatar();
                    }else{
                        User aFriend = this.getChallenge().getRival();
                        imgShare = aFriend.getAvatar();
                    }
                    

                }
                
                switch (subKind) {
                    case 63:
                        imgShare = "http://fandanz.com/assets/images/badges/duelo-ico-win3.png";
                        break;
                    case 64:
                        imgShare = "http://fandanz.com/assets/images/badges/duelo-ico-lose2.png";
                        break;
                    default:
                        break;
                }
                
                break;
        }
        return imgShare;
    }

    /**
     * Returns the id of the achievement's reto, or 1 when either one is missing.
     */
    private int getRetoId() {
        if(this.logro != null && this.logro.getReto() != null){
           return this.logro.getReto().getIdreto();
        }
        return 1;
    }

    public String getTitleToShare(Context ctx) {
        return getTitleToShare(ctx, this.kind, this.subKind);
    }

    /**
     * Makes the same kind-then-subkind choice as getImageToShare. Here, however, subkind 39 and
     * subkinds 71 and 72 get different titles, although they share one image there. Subkind 312
     * uses its own string resource.
     */
    public String getTitleToShare(Context ctx, int forceKind, int forceSubkind){
        String tituloPpal = ctx.getString(R.string.share_title_default); //default description
        switch (forceKind) {
            case 3:
            case 4:
                tituloPpal = ctx.getString(R.string.share_title_baile);
                switch (forceSubkind) {
                    case 32:
                        tituloPpal = ctx.getString(R.string.share_title_logro);
                        break;

                    case 33:
                        tituloPpal = ctx.getString(R.string.share_title_s33);
                        break;

                    case 34:
                    case 35:
                    case 36:
                        tituloPpal = ctx.getString(R.string.share_title_s34);
                        break;

                    case 37:
                        tituloPpal = ctx.getString(R.string.share_title_monedas);
                        break;

                    case 38:
                        tituloPpal = ctx.getString(R.string.share_title_nivel);
                        break;

                    case 39:
                        tituloPpal = ctx.getString(R.string.share_title_items);
                        break;

                    case 71:
                    case 72:
                        tituloPpal = ctx.getString(R.string.share_title_accesorios);
                        break;

                    case 310:
                        tituloPpal = ctx.getString(R.string.share_title_pareja);
                        break;
                        
                    case 311:
                        tituloPpal = ctx.getString(R.string.share_title_regalo);
                        break;                        

                    case 312:
                        tituloPpal = ctx.getString(R.string.share_title_pareja_espera);
                        break;

                    
                    default:
                        break;
                }
                break;

            case 5:
                tituloPpal = ctx.getString(R.string.share_title_topfan);
                switch (forceSubkind) {
                    case 52:
                        tituloPpal = ctx.getString(R.string.share_title_topdanz);
                        break;

                    default:
                        break;
                }
                break;

            case 6:
                tituloPpal = ctx.getString(R.string.share_title_duelo);
                switch (forceSubkind) {
                    case 63:
                        tituloPpal = ctx.getString(R.string.share_title_duelo_ganado);
                        break;

                    default:
                        break;
                }
                break;
        }
        return tituloPpal;
    }
    
   
    
    /**
     * Prefers a Twitter handle: first the dance's, then the song's if the dance's is null or
     * empty. A non-empty handle is returned as stored. If the dance's handle is empty and there is
     * no song, that null or empty value is returned at once. Only when both handles are empty, or
     * there is no dance, does the method continue to the name-based hashtag below.
     */
    public String getArtistTwitter(){
        String artista = "";
        if (getDance() != null) {
            artista = getDance().getArtistTwitter();
            if (artista == null  ||  artista.equals("") ) {
                if (getSong() != null) {
                    artista = getSong().getArtistTwitter();
                    if (artista == null  ||  artista.equals("")) {
                        artista = "";
                    }else{
                        return artista;
                    }
                }else{
                    return artista;
                }
            }else{
                return artista;
            }
        }
            
        // The song's artist name is used only when the dance's name is null, not when it is an
        // empty string. With no dance, artista is still the empty string, so the result is empty.
        if (getDance() != null) {
            artista = getDance().getArtistName();
        }
        if (artista == null) {
            if (getSong() != null) {
                artista = getSong().getArtistName();
            }
        }
        if (artista == null  ||  artista.equals("") ) {
            artista = "";
        }else{
            // All whitespace is removed and one space is appended. For example, an artist name of
            // " Big  Band " becomes "#BigBand ".
            artista = "#" + artista.trim().replaceAll("\\s+", "") + " ";
        }
        return artista;
    }
    
    
    
    /**
     * Returns the user's newest entry with idlocal -1 inside the date window below, or null when
     * there is none.
     */
    public static Feed ultimoBaileSinVerResultados(int myUserId,Context ctx) {
        String[] ARGS = {""+myUserId};
        int limit = 1;
        Feed rta = null;
        // date('now', 'localtime') yields the device's local day with no time, the time fecha is
        // written in. As text, 'yyyy-MM-dd HH:mm:ss' sorts after its bare day, so the window
        // covers yesterday and today but not tomorrow.
        String predicate = " idlocal = -1 and user_id = ? and fecha between date('now', 'localtime', '-1 days') and date('now', 'localtime', '1 days')";

        MyDbHelper helper = MyDbHelper.getInstance(ctx);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("feed", SELECT , predicate, ARGS, null, null, "fecha DESC", ""+limit);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Feed novio = Feed.cursorToEntity(cursor, ctx, null);
            rta = novio;
            cursor.moveToNext();
        }
        cursor.close();
        helper.close(db);
        return rta;
    }

}
