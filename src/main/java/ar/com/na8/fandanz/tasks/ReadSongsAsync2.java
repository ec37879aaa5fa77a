package ar.com.na8.fandanz.tasks;

import android.os.AsyncTask;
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
     * Shows the dialog, then runs the whole scan on a background thread; the dialog is closed and
     * the list refreshed on the UI thread. Only the title is set on the dialog and no percentage
     * is published.
     */
    public void execute(){
    	Log.e(TAG, "execute");
		getActivity().getmProgressDialog(activity.getString(R.string.loading_music_text), true);
		getActivity().getmProgressDialog(true).setTitle(activity.getString(R.string.loading_music_text));
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			
			@Override
			public void run() {
		        try {
		        	
					
		        	activity.obtenerMusicaDelMovil(offset,limit);
		        	activity.cantArchivos();
		                	
			        	// waits until every file has been read
			        	while(activity.archivosLeidos()!=-1) {
				        }
			        	canciones = activity.getCanciones();
					
					
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
		       
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getActivity().dismissReadFiles(100);
						// Also reached after an exception, when canciones may still be null.
						activity.refrescarListadoLocal(canciones);
					}
				});
			}
		});

    }
}
