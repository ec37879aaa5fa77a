/*
 * Scans the device's music on a background thread while the activity's progress dialog shows a
 * percentage and the file being scanned. onPreExecute sets the static isRunning flag and opens the
 * dialog. doInBackground starts the scan through the activity, then polls archivosLeidos() until
 * it returns -1, publishing the percentage and a shortened path each time. It then collects the
 * song list. onPostExecute closes the dialog, refreshes the local list and clears isRunning. Call
 * setActivity before execute.
 */
package ar.com.na8.fandanz.tasks;

import android.os.AsyncTask;
import android.util.Log;

import ar.com.na8.fandanz.BaseActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.model.Song;

import java.util.ArrayList;

public class ReadSongsAsync extends AsyncTask<String, String, String> {
	
	private static final String TAG = ReadSongsAsync.class.getSimpleName();
	BaseActivity activity = null;
	ArrayList<Song> canciones = null;
	int offset = 0;
	int limit = 0;
	
/**
 * Static, so one flag covers every instance; it is set in onPreExecute and cleared at the end of
 * onPostExecute.
 */
static boolean isRunning = false;
	
	public static boolean getIsRunnning() {
		return isRunning;
	}
	
	public BaseActivity getActivity() {
		return activity;
	}
	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	@Override
    protected void onPreExecute() {
		Log.e(TAG, "onPreExecute");
        super.onPreExecute();
        isRunning = true;
        getActivity().getmProgressDialog(activity.getString(R.string.loading_music_text), true);
        getActivity().getmProgressDialog(true).setTitle(activity.getString(R.string.loading_music_text));
        // Resets the bar to 0 with an empty message before any file is counted.
        publishProgress("0", "");
    }

    @Override
    protected String doInBackground(String... params) {
       
        try {
        	
			
        	activity.obtenerMusicaDelMovil(offset,limit);
        	activity.cantArchivos();
        	int arch_leidos = activity.archivosLeidos();
                	
	        	while(arch_leidos!=-1) {					        	
		        	int totalArchivos = activity.cantArchivos(); 
		        	
		        	// Integer percentage of files read, e.g. 37 of 120 gives 3700 / 120 = 30.
		        	int porcentaje = arch_leidos*100/totalArchivos;
		        	// The scanned path is cut to its last 20 characters for the dialog message.
		        	publishProgress(""+porcentaje, truncate(activity.currentScan(),20));
		        	
		        	arch_leidos = activity.archivosLeidos();
		        }
	        	canciones = activity.getCanciones();
			
			
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
       

        return null;
    }
    
    @Override
    protected void onProgressUpdate(String... progress) {
    	// progress[0] must parse as an integer; the message is replaced only when a second value
    	// was published.
    	getActivity().getmProgressDialog(true).setProgress(Integer.parseInt(progress[0]));
    	if(progress.length > 1){
    		getActivity().getmProgressDialog(true).setMessage(progress[1]);
    	}
    	
   }
	
    @Override
    protected void onPostExecute(String result) {
    	
		getActivity().dismissReadFiles(100);
		activity.refrescarListadoLocal(canciones);
		isRunning = false;
		
    }

    // keeps the last maxLength characters of the input
    public String truncate(String input, int maxLength) {
        String output = input;
        if (input != null && input.length() > maxLength) {
            output = input.substring(input.length()-maxLength, input.length());
        }
        return output;
    }

}
