/*
 * Turns JSON responses from the server into local model objects and stores them through each
 * model's save and update methods. Each method that takes a string handles it the same way. An
 * empty string is ignored. An object holding errorNumber goes to alertaErrorServer. A missing
 * top-level list key goes to alertUser with a generic message. Otherwise each array entry is
 * matched locally by id and either created or refreshed. Any exception is printed and ends
 * processing, so entries handled before it stay saved. The BaseActivity argument supplies strings,
 * the current user, the database context and the checkearSong, checkearUsuario, checkearChallenge
 * and checkearPartner helpers whose results are used here.
 */
package ar.com.na8.fandanz.util;

import ar.com.na8.fandanz.BaseActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.model.Album;
import ar.com.na8.fandanz.model.Artist;
import ar.com.na8.fandanz.model.Buy;
import ar.com.na8.fandanz.model.Challenge;
import ar.com.na8.fandanz.model.Dance;
import ar.com.na8.fandanz.model.Entidad;
import ar.com.na8.fandanz.model.Favorito;
import ar.com.na8.fandanz.model.Feed;
import ar.com.na8.fandanz.model.Level;
import ar.com.na8.fandanz.model.Logro;
import ar.com.na8.fandanz.model.Partner;
import ar.com.na8.fandanz.model.Product;
import ar.com.na8.fandanz.model.Reto;
import ar.com.na8.fandanz.model.Song;
import ar.com.na8.fandanz.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcesarJson {

	/**
	 * Static, so every instance shares it. syncMusic pre-increments it on each song id collision,
	 * so the first collision uses 1001, the next 1002, and so on; it is never reset while the
	 * process lives.
	 */
	static int offsetId = 1000;

	/**
	 * Adds the favorites listed under favoritos that are not yet stored. Existing favorites are
	 * never updated from the response. respuesta must be non-null, because the length check sits
	 * outside the try.
	 */
	public void favoritos(String respuesta, BaseActivity activity) {
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					activity.alertaErrorServer(activity.getString(R.string.respuesta_servidor), jsonO);
				} else if (jsonO.has("favoritos")) {
					JSONArray rta = jsonO.getJSONArray("favoritos");
					int rl = rta.length();
					for (int i = 0; i < rl; i++) {
						// Each element is cast to JSONObject; a non-object element throws
						// ClassCastException, which is caught below like any other failure.
						JSONObject dic = (JSONObject) rta.get(i);
						int elId = dic.getInt("id");
						int songId = dic.getInt("song_id");
						final String idItunes = dic.getString("idItunes");
						// Looks up by favorite id first, then by song id, so a favorite listed
						// under a new id but with the same song is not stored twice.
						Favorito fav = Favorito.obtenerId(elId, activity, true);
						if (fav == null) {
							fav = Favorito.obtenerIdSong(songId, activity);
							if (fav == null) {
								fav = new Favorito();
								fav.setIdfavorito(elId);
								fav.setTipo(1);
								// All of these keys must be present: getString and getInt throw on
								// a missing key, and that ends the whole loop.
								Song cancion = activity.checkearSong(songId, idItunes, dic.getString("title"), dic.getInt("aid"),
										dic.getString("artist"), dic.getInt("album_id"), dic.getString("album"),
										dic.getString("provider"), dic.getInt("seek"), dic.getInt("length"), dic.getString("artistImage"));
								Artist artist = cancion.getArtist();
								// The artist image is written both on the in-memory Artist and in
								// its stored row, so the object and the database agree.
								artist.setArtist_image(dic.getString("artistImage"));
								artist.updateEntity("artist_image", dic.getString("artistImage"), activity);
								fav.setCancion(cancion);
								// Saved only after the song is attached, so the stored favorite
								// refers to it.
								fav.save(activity);
							}
						}
					}
				} else {
					activity.alertUser(activity.getString(R.string.app_name), activity.getString(R.string.respuesta_incorrecta));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores new feed entries with their author, rival, challenge or partner, achievement and
	 * dance. Returns the Feed for the first entry whose kind is not 1, whether it was newly saved
	 * or already stored. Returns null when the response is empty, an error, malformed, or holds
	 * only kind-1 entries.
	 */
	public Feed feeds(String respuesta, BaseActivity activity) {
		Feed primero = null;
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					activity.alertaErrorServer(activity.getString(R.string.novedades_error), jsonO);
				} else if (jsonO.has("feeds")) {
					JSONArray rta = jsonO.getJSONArray("feeds");
					int rl = rta.length();
					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject) rta.get(i);
						int elId = dic.getInt("id");
						int kind = dic.getInt("kind");
						int subkind = dic.getInt("subkind");
						// Entries of kind 1 are skipped entirely: nothing is stored for them and
						// they cannot become primero.
						if (kind != 1) {
							// A feed that is already stored is reused as it is; none of its fields
							// are refreshed from the response.
							Feed feed = Feed.obtenerId(elId, activity);
							if (feed == null) {
								// no existe
								feed = new Feed();
								feed.setIdfeed(elId);
								feed.setIdlocal(elId);
								feed.setKind(kind);
								feed.setSubKind(subkind);
								feed.setTitle(dic.getString("title"));
								feed.setSubtitle(dic.getString("subtitle"));
								final SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
								Date fecha = null;
								// A parse failure is swallowed, leaving fecha null. That null then
								// goes to the feed and to any Challenge or Partner created below.
								try {
									fecha = dateFormat.parse(dic.getString("fecha"));
								} catch (ParseException e) {

								}
								feed.setFecha(fecha);
								feed.setBadgeImage(dic.getString("badge_image"));
								feed.setProfileImage(dic.getString("profile_image"));
								feed.setUrl(dic.getString("url"));
								// guardo user
								User user = User.obtenerId(dic.getInt("user_id"), activity);
								if (user == null) {
									int level = dic.getInt("level");
									int xp = dic.getInt("xp");
									user = new User(dic.getInt("user_id"), dic.getString("username"), dic.getString("profile_image"), 0, level, xp, 0, 0, "", "", 0);
									user.save(activity);
								}
								feed.setUser(user);
								int challengeId = dic.getInt("challenge_id");
								// A rival is handled only for a positive challenge_id combined
								// with kind 6, subkind 310 or subkind 311. For example, kind 6
								// with challenge_id 42 yields a Challenge with id 42, while kind 3
								// with subkind 310 yields a Partner with id 42.
								if (challengeId > 0 && (kind == 6 || subkind == 310 || subkind == 311)) {
									// guardo rival
									int rivalId = dic.getInt("rival_id");
									User rival = User.obtenerId(rivalId, activity);
									if (rival == null) {
										// el otro user no esta guardado
										rival = new User(rivalId, dic.getString("rival"), dic.getString("rival_avatar"), 0, dic.getInt("rival_level"), dic.getInt("rival_xp"), 0, 0, "", "", 0);
										rival.save(activity);
									}
									// The same challenge_id keys two different tables: kind 6 goes
									// to Challenge, and any other kind reaching this point goes to
									// Partner.
									if (kind == 6) {
										// duelo/reto
										Challenge duelo = Challenge.obtenerId(challengeId, activity);
										if (duelo == null) {
											// Created with status 4 and with no dance, song or
											// weapon; only the id, date and the two users come
											// from the feed.
											duelo = new Challenge();
											duelo.setIdchallenge(challengeId);
											duelo.setStatus(4);
											duelo.setFecha(fecha);
											duelo.setCreador(user);
											duelo.setRival(rival);
											duelo.setDance(null);
											duelo.setSong(null);
											duelo.setWeapon(null);
											duelo.saveOrUpdate(activity);
										}
										feed.setChallenge(duelo);
									} else {
										Partner partner = Partner.obtenerId(challengeId, activity);
										if (partner == null) {
											// no existe
											partner = new Partner();
											partner.setIdpartner(challengeId);
											partner.setStatus(104);
											partner.setFecha(fecha);
											partner.setCreador(user);
											partner.setRival(rival);
											partner.setDance(null);
											partner.setSong(null);
											partner.setWeapon(null);
											partner.saveOrUpdate(activity);
										}
										feed.setPartner(partner);
									}
								}
								int logroId = dic.getInt("logro_id");
								int retoId = dic.getInt("reto_id");
								// An achievement is attached only when both ids are positive and
								// the Reto already exists locally. guardarLogro returns the stored
								// Logro for that Reto if there is one.
								if (logroId > 0 && retoId > 0) {
									Reto reto = Reto.obtenerId(retoId, activity);
									if (reto != null) {
										// existe el reto
										Logro logro = this.guardarLogro(dic, reto, activity);
										feed.setLogro(logro);
									}
								}
								// dance_id is optional here, unlike in guardarLogro. Whatever
								// Dance.obtenerId returns, including null, is set on the feed.
								if (dic.has("dance_id")) {
									if (dic.getInt("dance_id") > 0) {
										// tiene baile
										int danceId = dic.getInt("dance_id");
										Dance dance = Dance.obtenerId(danceId, activity);
										feed.setDance(dance);
									}
								}
								// Saving depends on a title being set; the feed is still used for
								// primero below even when it is not saved.
								if (feed.getTitle() != null) {
									feed.save(activity);
								}
							}
							// primero is set by the first entry that gets past the kind filter. At
							// i == 0 the feed is never null, and later entries fill primero only
							// while it is still null. Example: kinds [1, 6, 3] give the Feed of
							// the second entry.
							if (i == 0) {
								// el primero
								primero = feed;
							} else {
								if (primero == null && feed != null) {
									primero = feed;
								}
							}
						}
					}
				} else {
					activity.alertUser(activity.getString(R.string.app_name), activity.getString(R.string.respuesta_incorrecta));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return primero;
	}

	/**
	 * Realigns local song, artist and album ids with the server's ids, matching local songs by
	 * idItunes. Songs not stored locally, or whose id already matches, are left alone; nothing new
	 * is created.
	 */
	public void syncMusic(String respuesta, BaseActivity activity) {
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					activity.alertaErrorServer(activity.getString(R.string.respuesta_servidor), jsonO);
				} else if (jsonO.has("music")) {
					JSONArray rta = jsonO.getJSONArray("music");
					int rl = rta.length();
					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject) rta.get(i);
						final int nuevoId = dic.getInt("songId");
						final int artId = dic.getInt("artId");
						final int albId = dic.getInt("albId");
						final String idItunes = dic.getString("idItunes");
						String twitter_user = "";
						// Defaults to the empty string when the key is absent, and that empty
						// value is still written if the artist id changes.
						if (dic.has("twitter_user")) {
							twitter_user = dic.getString("twitter_user");
						}
						final Song song = Song.obtenerIdItunes(idItunes, activity, true);
						if (song != null) {
							if (song.getIdsong() != nuevoId) {
								// nuevoId, idItunes -> VIEJO ID
								final int viejoId = song.getIdsong();
								int intentos = 0;
								// At most two attempts. If the first update returns -1 (the new id
								// already exists, per the comment below), the four-argument
								// updateEntity is called with nuevoId and a fresh offset, and the
								// update is tried again. A result of 0 also counts as a failed
								// attempt. Two failures leave the song and all its references on
								// the old id.
								while (intentos < 2) {
									// cambio ID cancion
									final int affected = song.updateEntity("id", "" + nuevoId, activity);
									if (affected > 0) {
										// Setting intentos to 2 ends the loop after this pass, so
										// the reference updates below run once.
										intentos = 2; // salgo del loop
										// arreglo el artista
										Artist art = song.getArtist();
										if (art != null) {
											// The artist id and twitter_user are changed only when
											// the ids differ. Then every song still pointing to
											// the old artist id is moved to the new one.
											if (art.getIdartist() != artId) {
												final int viejoArtId = art.getIdartist();
												// cambio id del artista
												art.updateEntity("id", "" + artId, activity);
												// y lo twitter user
												art.updateEntity("twitter_user", twitter_user, activity);
												// cambio id de todas las songs de pertenece al artista
												song.updateArtistMasive("artist_id", "" + artId, "" + viejoArtId, activity);
											}
										}
										Album alb = song.getAlbum();
										if (alb != null) {
											// Album ids are handled the same way as artist ids,
											// moving every song that pointed to the old album id.
											if (alb.getIdalbum() != albId) {
												final int viejoAlbId = alb.getIdalbum();
												// cambio id del album
												alb.updateEntity("id", "" + albId, activity);
												// cambio id de todas las songs del album
												song.updateAlbumMasive("album_id", "" + albId, "" + viejoAlbId, activity);
											}
										}
										// These run only after the song row holds nuevoId, moving
										// dependent rows from viejoId to nuevoId.
										Challenge.updateSongId(viejoId, nuevoId, activity);
										Dance.updateSongId(viejoId, nuevoId, activity);
										Favorito.updateSongId(viejoId, nuevoId, activity);
									} else if (affected == -1) {
										// ya existe el id nuevoId en la base
										intentos++;
										// Pre-increment gives each collision its own value, and
										// the values keep rising across calls.
										int offset = ++offsetId;
										song.updateEntity("id", "" + nuevoId, "" + offset, activity);
									} else {
										intentos++;
									}
								}
							}
						}
					}
				} else {
					activity.alertUser(activity.getString(R.string.app_name), activity.getString(R.string.respuesta_incorrecta));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores duels from two lists. In guest entries the other user is under host; in host entries
	 * the other user is under guest. Each entry with a song goes to checkearChallenge. The host
	 * key must be present whenever guest is: otherwise getJSONArray throws after the guest entries
	 * are already handled.
	 */
	public void duelos(String respuesta, BaseActivity activity) {
		if (respuesta.length() > 0) {
			// Read once and passed to every checkearChallenge call.
			User miUser = activity.getUsuario();
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					activity.alertaErrorServer(activity.getString(R.string.error_consulta), jsonO);
				} else if (jsonO.has("guest")) {
					JSONArray rta = jsonO.getJSONArray("guest");
					int rl = rta.length();
					// Caches the last resolved user across consecutive entries and across both
					// loops. An entry whose host_id equals the cached user's id reuses that user
					// without reading the nested object. Only adjacent repeats are caught: ids 5,
					// 5, 7, 5 resolve three times.
					User prevUser = null;
					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject) rta.get(i);
						JSONObject usrs = dic.getJSONObject("host");
						User user;
						int otherId = usrs.getInt("id");
						if (prevUser != null && prevUser.getIduser() == dic.getInt("host_id")) {
							user = prevUser;
						} else {
							// For an id of -2 in the nested object, the local copy is tried first
							// by host_id. Only when none is stored is the user built from the
							// nested fields, still passing -2 as its id.
							if (otherId == -2) {
								user = User.obtenerId(dic.getInt("host_id"), activity);
								if (user == null) {
									user = this.cargoYchequeoUser(activity, usrs, otherId);
								}
							} else {
								user = this.cargoYchequeoUser(activity, usrs, otherId);
							}
							prevUser = user;
						}
						int elId = dic.getInt("id");
						String fecha = dic.getString("fecha");
						String idItunes = dic.getString("idItunes");
						int status = dic.getInt("status");
						// The weapon stays null when weapon_id is absent or empty. A non-empty id
						// is passed to Product.obtenerId, and its result is used as is.
						Product weapon = null;
						if (dic.has("weapon_id")) {
							String weapon_id = dic.getString("weapon_id");
							if (!weapon_id.equals("")) {
								weapon = Product.obtenerId(weapon_id, activity);
							}
						}
						// Entries with an empty song_id array are skipped entirely, so no
						// challenge is recorded for them even though their user was resolved.
						JSONArray theSong = dic.getJSONArray("song_id");
						if (theSong != null && theSong.length() > 0) {
							Song song;
							int songid;
							JSONObject songDic = (JSONObject) theSong.get(0);
							songid = songDic.getInt("id");
							// For a song id of -2, the song is only looked up locally by idItunes,
							// and the result, possibly null, goes straight to checkearChallenge.
							if (songid == -2) {
								song = Song.obtenerIdItunes(idItunes, activity);
							} else {
								String title = songDic.getString("title");
								int length = songDic.getInt("length");
								// Artist and album come from the first element of their own arrays
								// on the entry, not from inside song_id.
								JSONArray theArt = dic.getJSONArray("artist");
								JSONObject artistDic = (JSONObject) theArt.get(0);
								int aid = artistDic.getInt("id");
								String aname = artistDic.getString("name");
								String artist_image = "";
								// Either spelling of the image key is accepted, artistImage first;
								// with neither, the empty string is passed.
								if (artistDic.has("artistImage")) {
									artist_image = artistDic.getString("artistImage");
								} else if (artistDic.has("artist_image")) {
									artist_image = artistDic.getString("artist_image");
								}
								JSONArray theAlb = dic.getJSONArray("album");
								JSONObject albumDic = (JSONObject) theAlb.get(0);
								int albumid = albumDic.getInt("id");
								String album = albumDic.getString("title");
								String provider = dic.getString("provider");
								int seek = dic.getInt("seek");
								song = activity.checkearSong(songid, idItunes, title, aid,
										aname, albumid, album, provider, seek, length, artist_image);
								// Saved again only when the song still needs a download.
								if (song.needsDownload()) song.saveOrUpdate(activity);
							}
							// The other user comes first and the current user second for guest
							// entries.
							activity.checkearChallenge(elId, user, miUser, status, song, fecha, weapon);
						}
					} // -- guest
					// Reuses rta, rl and prevUser from the guest loop, so the cached user may
					// already match the first host entry.
					rta = jsonO.getJSONArray("host");
					rl = rta.length();
					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject) rta.get(i);
						JSONObject usrs = dic.getJSONObject("guest");
						User user;
						int otherId = usrs.getInt("id");
						// Same cache check as the guest loop, keyed on guest_id in this list.
						if (prevUser != null && prevUser.getIduser() == dic.getInt("guest_id")) {
							user = prevUser;
						} else {
							if (otherId == -2) {
								user = User.obtenerId(dic.getInt("guest_id"), activity);
								if (user == null) {
									user = this.cargoYchequeoUser(activity, usrs, otherId);
								}
							} else {
								user = this.cargoYchequeoUser(activity, usrs, otherId);
							}
							prevUser = user;
						}
						int elId = dic.getInt("id");
						String fecha = dic.getString("fecha");
						String idItunes = dic.getString("idItunes");
						int status = dic.getInt("status");
						Product weapon = null;
						if (dic.has("weapon_id")) {
							String weapon_id = dic.getString("weapon_id");
							if (!weapon_id.equals("")) {
								weapon = Product.obtenerId(weapon_id, activity);
							}
						}
						JSONArray theSong = dic.getJSONArray("song_id");
						if (theSong != null && theSong.length() > 0) {
							Song song;
							int songid;
							JSONObject songDic = (JSONObject) theSong.get(0);
							songid = songDic.getInt("id");
							if (songid == -2) {
								song = Song.obtenerIdItunes(idItunes, activity);
							} else {
								String title = songDic.getString("title");
								int length = songDic.getInt("length");
								JSONArray theArt = dic.getJSONArray("artist");
								JSONObject artistDic = (JSONObject) theArt.get(0);
								int aid = artistDic.getInt("id");
								String aname = artistDic.getString("name");
								String artist_image = "";
								if (artistDic.has("artistImage")) {
									artist_image = artistDic.getString("artistImage");
								} else if (artistDic.has("artist_image")) {
									artist_image = artistDic.getString("artist_image");
								}
								JSONArray theAlb = dic.getJSONArray("album");
								JSONObject albumDic = (JSONObject) theAlb.get(0);
								int albumid = albumDic.getInt("id");
								String album = albumDic.getString("title");
								String provider = dic.getString("provider");
								int seek = dic.getInt("seek");
								song = activity.checkearSong(songid, idItunes, title, aid, aname, albumid, album, provider, seek, length, artist_image);
								if (song.needsDownload()) song.saveOrUpdate(activity);
							}
							// The current user comes first for host entries, the reverse of the
							// guest loop.
							activity.checkearChallenge(elId, miUser, user, status, song, fecha, weapon);
						}
					} // host
				} else {
					activity.alertUser(activity.getString(R.string.app_name), activity.getString(R.string.respuesta_incorrecta));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same parsing as duelos, but records each entry through checkearPartner. The method is
	 * synchronized on this instance, so two calls on the same ProcesarJson run one after another;
	 * duelos and the other methods here are not synchronized.
	 */
	public synchronized void partners(String respuesta, BaseActivity activity) {
		if (respuesta.length() > 0) {
			User miUser = activity.getUsuario();
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					activity.alertaErrorServer(activity.getString(R.string.error_consulta), jsonO);
				} else if (jsonO.has("guest")) {
					JSONArray rta = jsonO.getJSONArray("guest");
					int rl = rta.length();
					User prevUser = null;
					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject)rta.get(i);
						JSONObject usrs = dic.getJSONObject("host");
						User user;
						int otherId = usrs.getInt("id");
						// Same adjacent-repeat user cache as in duelos, shared by the guest and
						// host loops below.
						if (prevUser != null && prevUser.getIduser() == dic.getInt("host_id")) {
							user = prevUser;
						} else {
							if (otherId == -2) {
								user = User.obtenerId(dic.getInt("host_id"), activity);
								if (user == null) {
									user = this.cargoYchequeoUser(activity, usrs, otherId);
								}
							} else {
								user = this.cargoYchequeoUser(activity, usrs, otherId);
							}
							prevUser = user;
						}
						int elId = dic.getInt("id");
						String fecha = dic.getString("fecha");
						String idItunes = dic.getString("idItunes");
						int status = dic.getInt("status");
						Product weapon = null;
						if (dic.has("weapon_id")) {
							String weapon_id = dic.getString("weapon_id");
							if (!weapon_id.equals("")) {
								weapon = Product.obtenerId(weapon_id, activity);
							}
						}
						JSONArray theSong = dic.getJSONArray("song_id");
						if (theSong != null && theSong.length() > 0) {
							Song song;
							int songid;
							JSONObject songDic = (JSONObject) theSong.get(0);
							songid = songDic.getInt("id");
							// For a song id of -2, the song comes only from the local idItunes
							// lookup and may be null.
							if (songid == -2) {
								song = Song.obtenerIdItunes(idItunes, activity);
							} else {
								String title = songDic.getString("title");
								int length = songDic.getInt("length");
								JSONArray theArt = dic.getJSONArray("artist");
								JSONObject artistDic = (JSONObject) theArt.get(0);
								int aid = artistDic.getInt("id");
								String aname = artistDic.getString("name");
								String artist_image = "";
								if (artistDic.has("artistImage")) {
									artist_image = artistDic.getString("artistImage");
								} else if (artistDic.has("artist_image")) {
									artist_image = artistDic.getString("artist_image");
								}
								JSONArray theAlb = dic.getJSONArray("album");
								JSONObject albumDic = (JSONObject) theAlb.get(0);
								int albumid = albumDic.getInt("id");
								String album = albumDic.getString("title");
								String provider = dic.getString("provider");
								int seek = dic.getInt("seek");
								song = activity.checkearSong(songid, idItunes, title, aid, aname, albumid, album,
										provider, seek, length, artist_image);
								if (song.needsDownload()) song.saveOrUpdate(activity);
							}
							// The other user comes first and the current user second, as in
							// duelos.
							activity.checkearPartner(elId, user, miUser, status, song, fecha, weapon);
						}
					} // -- guest
					rta = jsonO.getJSONArray("host");
					rl = rta.length();
					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject)rta.get(i);
						JSONObject usrs = dic.getJSONObject("guest");
						User user;
						int otherId = usrs.getInt("id");
						if (prevUser != null && prevUser.getIduser() == dic.getInt("guest_id")) {
							user = prevUser;
						} else {
							if (otherId == -2) {
								user = User.obtenerId(dic.getInt("guest_id"), activity);
								if (user == null) {
									user = this.cargoYchequeoUser(activity, usrs, otherId);
								}
							} else {
								user = this.cargoYchequeoUser(activity, usrs, otherId);
							}
							prevUser = user;
						}
						int elId = dic.getInt("id");
						String fecha = dic.getString("fecha");
						String idItunes = dic.getString("idItunes");
						int status = dic.getInt("status");
						Product weapon = null;
						if (dic.has("weapon_id")) {
							String weapon_id = dic.getString("weapon_id");
							if (!weapon_id.equals("")) {
								weapon = Product.obtenerId(weapon_id, activity);
							}
						}
						JSONArray theSong = dic.getJSONArray("song_id");
						if (theSong != null && theSong.length() > 0) {
							Song song;
							int songid;
							JSONObject songDic = (JSONObject) theSong.get(0);
							songid = songDic.getInt("id");
							if (songid == -2) {
								song = Song.obtenerIdItunes(idItunes, activity);
							} else {
								String title = songDic.getString("title");
								int length = songDic.getInt("length");
								JSONArray theArt = dic.getJSONArray("artist");
								JSONObject artistDic = (JSONObject) theArt.get(0);
								int aid = artistDic.getInt("id");
								String aname = artistDic.getString("name");
								String artist_image = "";
								if (artistDic.has("artistImage")) {
									artist_image = artistDic.getString("artistImage");
								} else if (artistDic.has("artist_image")) {
									artist_image = artistDic.getString("artist_image");
								}
								JSONArray theAlb = dic.getJSONArray("album");
								JSONObject albumDic = (JSONObject) theAlb.get(0);
								int albumid = albumDic.getInt("id");
								String album = albumDic.getString("title");
								String provider = dic.getString("provider");
								int seek = dic.getInt("seek");
								song = activity.checkearSong(songid, idItunes, title, aid, aname, albumid, album,
										provider, seek, length, artist_image);
								if (song.needsDownload()) song.saveOrUpdate(activity);
							}
							// The current user comes first for host entries.
							activity.checkearPartner(elId, miUser, user, status, song, fecha, weapon);
						}
					} // host
				} else {
					activity.alertUser(activity.getString(R.string.app_name), activity.getString(R.string.respuesta_incorrecta));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads nine user fields from the nested object and passes them with otherId to
	 * checkearUsuario, returning its result. A missing key throws JSONException to the caller,
	 * which ends the caller's loop. The constant 1 is passed in the fourth position, as friends
	 * also does.
	 */
	protected User cargoYchequeoUser(BaseActivity activity, JSONObject usrs, final int otherId) throws JSONException {
		int level = usrs.getInt("level");
		int xp = usrs.getInt("xp");
		int score = usrs.getInt("score");
		int shares = usrs.getInt("shares");
		int rank = usrs.getInt("rank");
		String name = usrs.getString("name");
		String avatar = usrs.getString("avatar");
		String pais = usrs.getString("pais");
		String iso = usrs.getString("iso");
		return activity.checkearUsuario(otherId, name, avatar, 1, rank, score, pais, iso, shares, level, xp);
	}

	/**
	 * Syncs the product catalogue and the quantity the user has bought. Product ids are strings.
	 * Stored products get their title, description, min xp, price and quantity refreshed, but keep
	 * their kind and section.
	 */
	public void productos(String respuesta, BaseActivity activity) {
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					activity.alertaErrorServer(activity.getString(R.string.productos_lista), jsonO);
				} else if (jsonO.has("products")) {
					JSONArray rta = jsonO.getJSONArray("products");
					int rl = rta.length();
					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject) rta.get(i);
						String elId = dic.getString("id");
						Product aProduct = Product.obtenerId(elId, activity);
						if (aProduct != null) {
							aProduct.setTitle(dic.getString("productName"));
							aProduct.setLongDescription(dic.getString("productDesc"));
							aProduct.setMinXp(dic.getInt("min_xp"));
							aProduct.setCoinsPrice(dic.getInt("coins_price"));
							aProduct.setQty(dic.getInt("qty"));
							// A positive buyed count either creates a Buy dated now with used 0,
							// when none exists, or overwrites the quantity of the existing one. A
							// count of 0 or less leaves any existing Buy as it is.
							Buy buyed = aProduct.getBuyed(activity);
							int buyQty = dic.getInt("buyed");
							if (buyQty > 0 && buyed == null) {
								Buy buy = new Buy();
								buy.setFecha(new Date());
								buy.setProduct(aProduct);
								buy.setQty(buyQty);
								buy.setUsed(0);
								buy.save(activity);
								aProduct.setBuyed(buy);
							} else if (buyQty > 0 && buyed != null) {
								// un buy ya existente
								buyed.setQty(buyQty);
								buyed.setProduct(aProduct);
								buyed.updateOnDb(activity);
								aProduct.setBuyed(buyed);
							}
							// The product row is updated after its Buy is saved and attached.
							aProduct.updateOnDb(activity);
						} else {
							// no existe lo grabo
							final Product newProduct = new Product();
							newProduct.setIdproduct(elId);
							newProduct.setKind(dic.getInt("kind"));
							newProduct.setSection(dic.getInt("section"));
							newProduct.setTitle(dic.getString("productName"));
							newProduct.setLongDescription(dic.getString("productDesc"));
							newProduct.setMinXp(dic.getInt("min_xp"));
							newProduct.setCoinsPrice(dic.getInt("coins_price"));
							newProduct.setQty(dic.getInt("qty"));
							int buyQty = dic.getInt("buyed");
							if (buyQty > 0) {
								// The Buy is saved before the new product itself, and then
								// attached to it.
								Buy buy = new Buy();
								buy.setFecha(new Date());
								buy.setProduct(newProduct);
								buy.setQty(buyQty);
								buy.setUsed(0);
								buy.save(activity);
								newProduct.setBuyed(buy);
							}
							newProduct.save(activity);
						}
					}
				} else {
					activity.alertUser(activity.getString(R.string.app_name), activity.getString(R.string.respuesta_incorrecta));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Syncs challenges (Reto) from retos and records an achievement (Logro) for each done one that
	 * has none. Stored retos get badge, order, level, coins, progress, done, title and content
	 * refreshed. Score, songs, duelos, ganados, artists, time and kind are set only when a Reto is
	 * first created.
	 */
	public void badges(String respuesta, BaseActivity activity) {
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					activity.alertaErrorServer(activity.getString(R.string.badges_cargando), jsonO);
				} else if (jsonO.has("retos")) {
					JSONArray rta = jsonO.getJSONArray("retos");
					int rl = rta.length();
					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject) rta.get(i);
						int elId = dic.getInt("id");
						int done = dic.getInt("done");
						final String badge = dic.getString("badge");
						// The third argument false is passed through as is; only the null check on
						// the result decides the branch.
						Reto reto = Reto.obtenerId(elId, activity, false);
						if (reto != null) {
							// existe el reto
							reto.setBadge(badge);
							reto.setOrden(dic.getInt("orden"));
							reto.setLevel(dic.getInt("level"));
							reto.setCoins(dic.getInt("coins"));
							reto.setAvance(dic.getInt("avance"));
							reto.setDone(done);

							reto.setTitle(dic.getString("title"));
							reto.setContent(dic.getString("content"));
							// done must equal 1 exactly. guardarLogro needs dance_id in the entry
							// and throws without it, which ends the loop.
							if (done == 1 && reto.getLogro() == null) {
								// no tiene logro creo uno
								Logro logro = this.guardarLogro(dic, reto, activity);
								reto.setLogro(logro);
							}
							// Updated after the Logro is attached.
							reto.updateOnDb(activity);
						} else {
							// no existe
							Reto newReto = new Reto();
							newReto.setIdreto(elId);
							newReto.setBadge(badge);
							newReto.setDone(done);
							newReto.setOrden(dic.getInt("orden"));
							newReto.setLevel(dic.getInt("level"));
							newReto.setScore(dic.getInt("score"));
							newReto.setSongs(dic.getInt("songs"));
							newReto.setDuelos(dic.getInt("duelos"));
							newReto.setGanados(dic.getInt("ganados"));
							newReto.setArtists(dic.getInt("artists"));
							newReto.setTime(dic.getInt("time"));
							newReto.setKind(dic.getInt("kind"));
							newReto.setCoins(dic.getInt("coins"));
							newReto.setAvance(dic.getInt("avance"));

							newReto.setTitle(dic.getString("title"));
							newReto.setContent(dic.getString("content"));
							// A new Reto gets its Logro before being saved, so it is saved with
							// the Logro attached.
							if (done == 1) {
								// tengo logro creo uno
								Logro logro = this.guardarLogro(dic, newReto, activity);
								newReto.setLogro(logro);
							}
							newReto.save(activity);
						}
					}
				} else {
					activity.alertUser(activity.getString(R.string.app_name), activity.getString(R.string.respuesta_incorrecta));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Syncs levels by id. Stored levels get their title and cinta image refreshed and keep their
	 * done value; new levels start with done 0. The error alert reuses the badges_cargando string.
	 */
	public void levels(String respuesta, BaseActivity activity) {
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					activity.alertaErrorServer(activity.getString(R.string.badges_cargando), jsonO);
				} else if (jsonO.has("levels")) {
					JSONArray rta = jsonO.getJSONArray("levels");
					int rl = rta.length();
					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject) rta.get(i);
						int elId = dic.getInt("id");
						String title = dic.getString("title");
						String cinta = dic.getString("cinta");
						Level level = Level.obtenerId(elId, activity);
						if (level != null) {
							// existe
							level.setTitle(title);
							level.setCintaImage(cinta);
							level.updateOnDb(activity);
						} else {
							// no existe
							Level newLevel = new Level();
							newLevel.setIdlevel(elId);
							newLevel.setTitle(title);
							newLevel.setCintaImage(cinta);
							newLevel.setDone(0);
							newLevel.save(activity);
						}
					}
				} else {
					activity.alertUser(activity.getString(R.string.app_name), activity.getString(R.string.respuesta_incorrecta));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds an in-memory list of Reto objects from badges without saving any; unlike badges,
	 * avance is not read. Returns an empty list on empty, error or malformed input. If an entry
	 * fails midway, the entries added before it are still returned.
	 */
	public ArrayList<Reto> badgesCollection(String respuesta, BaseActivity activity) {
		ArrayList<Reto> userBadges = new ArrayList<Reto>();
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					activity.alertaErrorServer(activity.getString(R.string.badges_cargando), jsonO);
				} else if (jsonO.has("badges")) {
					JSONArray rta = jsonO.getJSONArray("badges");
					int rl = rta.length();
					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject) rta.get(i);
						int elId = dic.getInt("id");
						int done = dic.getInt("done");
						final String badge = dic.getString("badge");
						Reto reto = new Reto();
						reto.setIdreto(elId);
						reto.setBadge(badge);
						reto.setDone(done);
						reto.setOrden(dic.getInt("orden"));
						reto.setLevel(dic.getInt("level"));
						reto.setScore(dic.getInt("score"));
						reto.setSongs(dic.getInt("songs"));
						reto.setDuelos(dic.getInt("duelos"));
						reto.setGanados(dic.getInt("ganados"));
						reto.setArtists(dic.getInt("artists"));
						reto.setTime(dic.getInt("time"));
						reto.setKind(dic.getInt("kind"));
						reto.setCoins(dic.getInt("coins"));

						reto.setTitle(dic.getString("title"));
						reto.setContent(dic.getString("content"));
						userBadges.add(reto);
					}
				} else {
					activity.alertUser(activity.getString(R.string.app_name), activity.getString(R.string.respuesta_incorrecta));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return userBadges;
	}

	/**
	 * Returns the Logro already stored for this Reto unchanged, if there is one; otherwise it
	 * creates, saves and returns a new one. dance_id is required and attaches a Dance only when
	 * positive.
	 */
	public Logro guardarLogro(JSONObject dic, Reto reto, BaseActivity activity) throws JSONException {
		Logro logro = Logro.yaExisteLogroParaReto(reto.getIdreto(), activity);
		if (logro != null) {
			// ya existe el logro para el reto
			return logro;
		}
		logro = new Logro();
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.getDefault());
		// When fecha exists but fails to parse, the date is left unset; only an absent key gives
		// the current time.
		if (dic.has("fecha")) {
			try {
				Date fecha = dateFormat.parse(dic.getString("fecha"));
				logro.setFecha(fecha);
			} catch (ParseException e) {
			}
		} else {
			logro.setFecha(new Date());
		}
		logro.setReto(reto);
		int danceId = dic.getInt("dance_id");
		if (danceId > 0) {
			// tiene baile
			Dance dance = Dance.obtenerId(danceId, activity);
			logro.setDance(dance);
		}
		logro.saveOrUpdate(activity);

		return logro;
	}

	/**
	 * Stores friends from amigos through checkearUsuario. The numeric fields are read outside the
	 * inner try, so a missing one ends the whole loop. Failures reading the string fields or
	 * saving are swallowed per entry, skipping just that friend.
	 */
	public void friends(String respuesta, BaseActivity activity) {
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					activity.alertaErrorServer(activity.getString(R.string.respuesta_servidor), jsonO);
				} else if (jsonO.has("amigos")) {
					JSONArray rta = jsonO.getJSONArray("amigos");
					int rl = rta.length();
					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject) rta.get(i);
						int elId = dic.getInt("id");
						int level = dic.getInt("level");
						int xp = dic.getInt("xp");
						int score = dic.getInt("score");
						int shares = dic.getInt("shares");
						int rank = dic.getInt("rank");
						int fbfriend = dic.getInt("fbfriend");
						try {
							String fbid = dic.getString("fbid");
							String nombre = dic.getString("name");
							String avatar = dic.getString("avatar");
							String pais = dic.getString("pais");
							String iso = dic.getString("iso");
							// Names shorter than two characters are skipped.
							if (nombre != null && nombre.length() > 1) {
								User friend = activity.checkearUsuario(elId, nombre, avatar, 1, rank, score, pais, iso, shares, level, xp);
								// An fbid of "0" leaves the Facebook fields untouched. Otherwise
								// both fbfriend and fbid are set on the object and written to its
								// row.
								if (fbid.equals("0") == false) {
									// si tiene FB me guardo dicha info
									friend.setFbfriend(fbfriend);
									friend.updateEntity("fbfriend", "" + fbfriend, activity);
									friend.setFbid(fbid);
									friend.updateEntity("fbid", fbid, activity);
								}
							}
						} catch(Exception ignored) {
						}
					}
				} else {
					activity.alertUser(activity.getString(R.string.app_name), activity.getString(R.string.respuesta_incorrecta));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks users from followers with follower set to 1. A stored user gets only its name, avatar
	 * and flag refreshed, keeping its level, xp, score and shares; an unknown one is created from
	 * all fields.
	 */
	public void followers(String respuesta, BaseActivity activity) {
		if (respuesta.length() > 0) {
			try {
				JSONObject jsonO = new JSONObject(respuesta);
				if (jsonO.has("errorNumber")) {
					activity.alertaErrorServer(activity.getString(R.string.respuesta_servidor), jsonO);
				} else if (jsonO.has("followers")) {
					JSONArray rta = jsonO.getJSONArray("followers");
					int rl = rta.length();
					for (int i = 0; i < rl; i++) {
						JSONObject dic = (JSONObject) rta.get(i);
						int elId = dic.getInt("id");
						int level = dic.getInt("level");
						int xp = dic.getInt("xp");
						int score = dic.getInt("score");
						int shares = dic.getInt("shares");
						String nombre = dic.getString("name");
						String avatar = dic.getString("avatar");
						String pais = dic.getString("pais");
						String iso = dic.getString("iso");
						User friend = User.obtenerId(elId, activity);
						if (friend != null) {
							// existe el follower
							friend.setName(nombre);
							friend.setAvatar(avatar);
							friend.setFollower(1);
							friend.updateOnDb(activity);
						} else {
							// no existe el follower
							friend = new User(elId, nombre, avatar, 0, level, xp, score, 0, pais, iso, shares);
							friend.setFollower(1);
							friend.save(activity);
						}
					}
				} else {
					activity.alertUser(activity.getString(R.string.app_name), activity.getString(R.string.respuesta_incorrecta));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes an already parsed JSONObject, so the caller handles empty input and JSON syntax
	 * errors. Returns one User per entry, in order: the stored one, unchanged, or a new unsaved
	 * User for an unknown id. Nothing is written to the database. An exception midway returns the
	 * users collected so far.
	 */
	public ArrayList<Entidad> following(JSONObject jsonO, BaseActivity activity) {
		ArrayList<Entidad> result = new ArrayList<Entidad>();
		try {
			if (jsonO.has("errorNumber") == true) {
				activity.alertaErrorServer(activity.getString(R.string.respuesta_servidor), jsonO);
			} else if (jsonO.has("following")) {
				JSONArray rta = jsonO.getJSONArray("following");
				int rl = rta.length();
				for (int i = 0; i < rl; i++) {
					JSONObject dic = (JSONObject) rta.get(i);
					int elId = dic.getInt("id");
					int level = dic.getInt("level");
					int xp = dic.getInt("xp");
					int score = dic.getInt("score");
					int shares = dic.getInt("shares");
					String nombre = dic.getString("name");
					String avatar = dic.getString("avatar");
					String pais = dic.getString("pais");
					String iso = dic.getString("iso");
					User friend = User.obtenerId(elId, activity);
					// The JSON fields are used only when no stored user exists; a stored user is
					// not refreshed from them.
					if (friend == null) {
						// no existe el following
						friend = new User(elId, nombre, avatar, 0, level, xp, score, 0, pais, iso, shares);
					}
					result.add(friend);
				}
			} else {
				activity.alertUser(activity.getString(R.string.app_name), activity.getString(R.string.respuesta_incorrecta));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
