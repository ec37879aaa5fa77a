package ar.com.na8.fandanz.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Base of the tasks that POST a form to the game server: execute(url) sends nameValuePairs,
 * keeps the body in respuesta and reports claveRetorno to the BaseActivity in entidad.
 */
public abstract class MyAsyncTask extends AsyncTask<String, String, String> {

	protected ProgressDialog loading = null;
	protected Activity entidad;
	protected Context ctx;
	protected int claveRetorno;
	protected String respuesta;
	protected List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	/** Sent as Accept-Language; callers that never set it send "en". */
	protected String localeLang = "en";

	public void setNameValuePairs(List<NameValuePair> nvp) {
		this.nameValuePairs = nvp;
	}

	public Activity getEntidad() {
		return entidad;
	}

	public void setEntidad(Activity entidad) {
		this.entidad = entidad;
	}

	public Context getCtx() {
		return ctx;
	}

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

	public void setClaveRetorno(int clave) {
		this.claveRetorno = clave;
	}

	public String getRespuesta() {
		return respuesta;
	}

	public void setRespuesta(String respuesta) {
		this.respuesta = respuesta;
	}

	public void setLocaleLang(String lang) {
		this.localeLang = lang;
	}

	/** Closes the progress dialog, so that it does not outlive a paused or stopped activity. */
	public void dismissDialogs() {
		try {
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the references to the activity, the context and the form once the result has been
	 * delivered; with dismissDialog the progress dialog is closed and dropped too. respuesta stays.
	 */
	protected void freeResources(boolean dismissDialog) {
		if (dismissDialog) {
			dismissDialogs();
			loading = null;
		}
		entidad = null;
		ctx = null;
		nameValuePairs = new ArrayList<NameValuePair>();
	}
}
