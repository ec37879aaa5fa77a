package ar.com.na8.fandanz.tasks;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Walks the given music folders and reads each audio file's title, artist, album and length for
 * Song.insertMassive. Other threads poll the progress: archivosLeidos() counts the files read and
 * is -1 once the scan is over; setArchivosLeidos(-1) stops the scan.
 */
public class ReadingFilesRunnable implements Runnable {

	private static final String[] EXTENSIONES = { ".mp3", ".m4a", ".aac", ".ogg", ".wav" };

	private final ArrayList<String> dirs;
	private final int offset;
	private final int limit;
	private final Context ctx;

	private final ArrayList<HashMap<String, String>> canciones = new ArrayList<HashMap<String, String>>();
	private volatile String actual = "";
	private volatile int cantidad = 1;
	private int leidos = 0;

	/** Skips the first offset files and reads at most limit (all when limit is 0 or less). */
	public ReadingFilesRunnable(ArrayList<String> dirs, int offset, int limit, Context ctx) {
		this.dirs = dirs;
		this.offset = offset;
		this.limit = limit;
		this.ctx = ctx;
	}

	@Override
	public void run() {
		try {
			ArrayList<File> archivos = new ArrayList<File>();
			for (String dir : dirs) {
				buscar(new File(dir), archivos);
			}
			int desde = Math.min(offset, archivos.size());
			int hasta = (limit > 0) ? Math.min(desde + limit, archivos.size()) : archivos.size();
			List<File> aLeer = archivos.subList(desde, hasta);
			cantidad = Math.max(1, aLeer.size());

			for (File archivo : aLeer) {
				if (archivosLeidos() == -1) {
					return;
				}
				actual = archivo.getPath();
				HashMap<String, String> cancion = leer(archivo);
				synchronized (this) {
					if (leidos == -1) {
						return;
					}
					canciones.add(cancion);
					leidos++;
				}
			}
		} finally {
			// the callers wait for -1, whatever happened
			setArchivosLeidos(-1);
		}
	}

	private void buscar(File dir, ArrayList<File> archivos) {
		File[] hijos = dir.listFiles();
		if (hijos == null) {
			return;
		}
		Arrays.sort(hijos);
		for (File hijo : hijos) {
			if (archivosLeidos() == -1) {
				return;
			}
			if (hijo.isDirectory()) {
				buscar(hijo, archivos);
			} else if (esAudio(hijo.getName())) {
				archivos.add(hijo);
			}
		}
	}

	private static boolean esAudio(String nombre) {
		String n = nombre.toLowerCase(Locale.US);
		for (String ext : EXTENSIONES) {
			if (n.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The tags of the file, then MediaStore's; lacking both, the title is the file name without
	 * its extension, the artist "NONE" and the length one minute.
	 */
	private HashMap<String, String> leer(File archivo) {
		String path = archivo.getPath();
		String title = null;
		String artist = null;
		String album = null;
		String duracion = null;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(path);
			title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			int[] claves = { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
					MediaMetadataRetriever.METADATA_KEY_AUTHOR, MediaMetadataRetriever.METADATA_KEY_COMPOSER };
			for (int i = 0; i < claves.length && vacio(artist); i++) {
				artist = mmr.extractMetadata(claves[i]);
			}
			album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			duracion = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		} catch (RuntimeException e) {
			// unreadable file: the fallbacks below
		} finally {
			try {
				mmr.release();
			} catch (Exception e) {
			}
		}

		if (vacio(title) || vacio(artist) || vacio(album)) {
			Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM },
					MediaStore.Audio.Media.DATA + "=?", new String[] { path }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					title = vacio(title) ? c.getString(0) : title;
					artist = vacio(artist) ? c.getString(1) : artist;
					album = vacio(album) ? c.getString(2) : album;
				}
				c.close();
			}
		}
		if (vacio(title)) {
			String nombre = archivo.getName();
			title = nombre.substring(0, nombre.lastIndexOf('.'));
			if (vacio(title)) {
				title = "UNKNOWN TITLE";
			}
		}
		if (vacio(artist) || artist.equals("<unknown>")) {
			artist = "NONE";
		}
		int segundos = 0;
		try {
			segundos = Integer.parseInt(duracion) / 1000;
		} catch (NumberFormatException e) {
		}

		HashMap<String, String> cancion = new HashMap<String, String>();
		cancion.put("idItunes", path);
		cancion.put("title", title);
		cancion.put("artist", artist);
		cancion.put("album", vacio(album) ? null : album);
		cancion.put("lenght", "" + (segundos > 0 ? segundos : 60));
		return cancion;
	}

	private static boolean vacio(String s) {
		return s == null || s.trim().equals("");
	}

	/** The path of the file being read. */
	public String currentScan() {
		return actual;
	}

	/** The number of files to read, at least 1. */
	public int cantArchivos() {
		return cantidad;
	}

	/** The number of files read so far, or -1 once the scan is over. */
	public synchronized int archivosLeidos() {
		return leidos;
	}

	public synchronized void setArchivosLeidos(int n) {
		leidos = n;
	}

	/** The songs read so far. */
	public synchronized ArrayList<HashMap<String, String>> getCanciones() {
		return new ArrayList<HashMap<String, String>>(canciones);
	}
}
