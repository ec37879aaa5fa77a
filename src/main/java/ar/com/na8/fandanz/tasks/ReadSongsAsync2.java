package ar.com.na8.fandanz.tasks;

import android.util.Log;

import ar.com.na8.fandanz.BaseActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.model.Song;

import java.util.ArrayList;

public class ReadSongsAsync2{
	
	private static final String TAG = ReadSongsAsync2.class.getSimpleName();
	BaseActivity activity = null;
	ArrayList<Song> canciones = null;
	int offset = 0;
	int limit = 0;

	public BaseActivity getActivity() {
		return activity;
	}
	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}
    /**
     * Runs the whole scan inside runOnUiThread. Only the title is set on the dialog and no
     * percentage is published.
     */
    public void execute(){
    	Log.e(TAG, "execute");
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getActivity().getmProgressDialog(activity.getString(R.string.loading_music_text), true);
		    	
		        try {
		        	
					
		        	activity.obtenerMusicaDelMovil(offset,limit);
		        	activity.cantArchivos();
		        	getActivity().getmProgressDialog(true).setTitle(activity.getString(R.string.loading_music_text));
		                	
			        	// waits until every file has been read
			        	while(activity.archivosLeidos()!=-1) {
				        }
			        	canciones = activity.getCanciones();
					
					
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
		       
				// Also reached after an exception, when canciones may still be null.
				activity.refrescarListadoLocal(canciones);
			}
		});

    }
}
