/*
 * Uploads one file to a server URL on a background thread while a blocking progress dialog is
 * shown. Set the context and file, and optionally the user id, before execute. onPreExecute shows
 * the dialog with that context. doInBackground opens the file and hands its stream to
 * HttpFileUploader, with params[0] as the server URL. onPostExecute dismisses the dialog and drops
 * the context, file and dialog references. The result is the uploader's response.
 */
package ar.com.na8.fandanz.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import ar.com.na8.fandanz.helper.HttpFileUploader;

import java.io.File;
import java.io.FileInputStream;

public class CallUploadTask extends AsyncTask<String, Void, String> {
	protected Context ctx;
	protected File file;
	private ProgressDialog loading = null;	
	private String userId = "";	
	private int seccion = 1;	
	private int clave = 0;
	
	public Context getCtx() {
		return ctx;
	}
	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}
	public void setFile(File file) {
		this.file = file;
	}
	protected void freeResources() {
		this.ctx = null;
		this.file = null;		
		loading = null;	
	}
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();

		
		try {
			if (loading != null && loading.isShowing()) {

				loading.dismiss();

			} else {

				
				loading = ProgressDialog.show(getCtx(), null,"Please wait...");

				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	@Override
	protected String doInBackground(String... parameters) {
		
		HttpFileUploader uploader = null;
		try {
			// If the file cannot be opened, this throws before the uploader exists, so the task
			// returns an empty string.
			FileInputStream fStream = new FileInputStream(file);
			String myserver = parameters[0];
			uploader = new HttpFileUploader(myserver,"no uso este param",file.getName());
			uploader.setUserId(userId);
			uploader.doStart(fStream);
			

		} catch (Exception e) {
			
		}
		
		return uploader != null ? uploader.getResponse():"";

	}
	
	@Override
	protected void onPostExecute(String resp) {
		super.onPostExecute(resp);
		try {

			if (loading != null && loading.isShowing())
				loading.dismiss();

		} catch (Exception e) {

		} catch (Throwable t) {

		}
		freeResources();
	}
}
