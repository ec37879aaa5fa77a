package ar.com.na8.fandanz.tasks;

import android.os.AsyncTask;
import android.os.Environment;

import ar.com.na8.fandanz.BaseActivity;
import ar.com.na8.fandanz.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a song (execute(url, fileName)) to Music/ on external storage, showing the percentage
 * in the activity's progress dialog. Then calls the activity's dismissMyDialog: 100 when the file
 * is complete, 0 when the download failed (the partial file is deleted).
 */
public class DownloadFileAsync extends AsyncTask<String, Integer, Boolean> {

	private BaseActivity activity = null;

	public void setActivity(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.getmProgressDialog(activity.getString(R.string.download_title), false).setProgress(0);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Music");
		dir.mkdirs();
		File file = new File(dir, params[1]);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode());
				}
				long total = conn.getContentLength();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					long leidos = 0;
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						leidos += n;
						if (total > 0) {
							publishProgress((int) (leidos * 100 / total));
						}
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				conn.disconnect();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		activity.getmProgressDialog(false).setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		activity.dismissMyDialog(ok ? 100 : 0);
	}
}
