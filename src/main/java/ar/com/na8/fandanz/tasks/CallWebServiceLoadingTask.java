/*
 * Posts form parameters to a URL in the background and passes the result to the calling
 * BaseActivity, using an in-layout loading bar instead of a dialog. onPreExecute shows the
 * R.id.atras view and starts the R.id.animacion animation. doInBackground sends the POST and
 * stores a 200 body in respuesta. For some claveRetorno keys it also parses that body with
 * ProcesarJson on the worker thread. onPostExecute routes the result to the activity by key and
 * hides the loading UI. Set the entity, context, parameters and return key before execute, and the
 * entity must be a BaseActivity.
 */
package ar.com.na8.fandanz.tasks;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import ar.com.na8.fandanz.BaseActivity;
import ar.com.na8.fandanz.LoginActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.helper.animation.BarraLoadAnimation;
import ar.com.na8.fandanz.util.ProcesarJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;

public class CallWebServiceLoadingTask extends MyAsyncTask {

	private boolean requestWasCancelledByUser = false;	
	/**
	 * Becomes true whenever the server was reached or the failure was mapped to the sentinel
	 * string; it stays false after a protocol or IO error, which also returns null.
	 */
	private boolean requestFinishedOk = false;
	/**
	 * Non-null only while an animation is playing; a load or play failure resets it to null so
	 * ocultarLoading skips free().
	 */
	BarraLoadAnimation animacion = null;
	/**
	 * Starts as an empty list so the size check in doInBackground works when no parameters were
	 * set; with none, the POST has no body and no Accept-Language header.
	 */
	private List<NameValuePair> nameValuePairs = new ArrayList<>();
	

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The animation field acts as a guard: if this instance already started one, the views are
		// not touched again.
		if(animacion==null)
        {
            // Throws ClassCastException if the entity is not a BaseActivity.
            BaseActivity entidadActual = (BaseActivity) this.getEntidad();

            

            View loading = entidadActual.findViewById(R.id.atras);
            if (loading != null){
                loading.setVisibility(View.VISIBLE);

            }
            animacion = (BarraLoadAnimation) entidadActual.findViewById(R.id.animacion);
            if(animacion!=null)
            {
                try{
                    // Screen density goes to loadAnimation together with the asset name; any
                    // exception drops the animation but leaves the atras view visible.
                    float density = entidadActual.getResources().getDisplayMetrics().density;
                    animacion.loadAnimation("barra_loading_fill_240", density);
                    animacion.playAnimation();
                }
                catch(Exception e)
                {
                    animacion = null;
                }
            }
	}
	}
	@Override
	protected void onProgressUpdate(String... progresses) {
	}
	
	@Override
	public void setNameValuePairs(List<NameValuePair> nvp) {
		this.nameValuePairs = nvp;
	}
	@Override
	public Activity getEntidad() {
		return entidad;
	}
	@Override
	public void setEntidad(Activity entidad) {
		this.entidad = entidad;
	}
	@Override
	public Context getCtx() {
		return ctx;
	}
	@Override
	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}
	@Override
	public void setClaveRetorno(int clave) {
		this.claveRetorno = clave;
	}
	@Override
	public String getRespuesta() {
		return respuesta;
	}
	@Override
	public void setRespuesta(String respuesta) {
		this.respuesta = respuesta;
	}
	
	@Override
	protected String doInBackground(String... params) {

		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();

		// Only params[0] is used, as the full URL; any further params are ignored.
		HttpPost httpMethod = new HttpPost(params[0]);

		if(this.nameValuePairs.size()>0)
		{
			try {
				// Values are form-encoded as UTF-8, and the language header is set only inside
				// this branch.
				httpMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
				
				httpMethod.setHeader("Accept-Language", localeLang);
				
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
		try {
			HttpResponse return_response = client.execute(httpMethod);
			StatusLine statusLine = return_response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			
			// Only 200 counts as success; any other status returns the same UnknownHostException
			// sentinel as a connection failure, so the activity cannot tell the two apart.
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = return_response.getEntity();
				
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				// Lines are joined with no separator, so a body of "a", newline, "b" becomes "ab".
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				requestFinishedOk = true;
				respuesta = builder.toString();
				
				BaseActivity entidadActual = (BaseActivity) getEntidad();

				// This parsing runs on the worker thread before onPostExecute; an empty body skips
				// it but is still returned and can reach finishedOk as "".
				if (respuesta != null && !respuesta.equals("")) {
					
					// Keys 107 and 147 both go to feeds; any key not listed gets no parsing here
					// and is handled only in onPostExecute.
					switch(claveRetorno) {
						
						case 100:
							new ProcesarJson().friends(respuesta, entidadActual);
							break;
						case 107:
							new ProcesarJson().feeds(respuesta, entidadActual);
							break;
						
						case 108:
							new ProcesarJson().duelos(respuesta, entidadActual);
							break;
						
						case 109:
							new ProcesarJson().syncMusic(respuesta, entidadActual);
							break;
						case 113:
							new ProcesarJson().favoritos(respuesta, entidadActual);
							break;
						case 114:
							new ProcesarJson().badges(respuesta, entidadActual);
							break;
						case 127:
							new ProcesarJson().productos(respuesta, entidadActual);
							break;
						case 144:
							new ProcesarJson().followers(respuesta, entidadActual);
							break;
						case 150:
							new ProcesarJson().levels(respuesta, entidadActual);
							break;
						case 157:
							new ProcesarJson().partners(respuesta, entidadActual);
							break;
						case 147:
							new ProcesarJson().feeds(respuesta, entidadActual);
							break;
						default:
							break;
						
					}
					
					
					
				}
				
				// The connection manager is shut down on every return path, including the
				// fall-through after protocol or IO errors.
				client.getConnectionManager().shutdown();
				return respuesta;
			} else {
				client.getConnectionManager().shutdown();
				requestFinishedOk = true;
				return "UnknownHostException";
			}

		} catch (org.apache.http.conn.HttpHostConnectException e) {
			// A refused connection and an unresolved host both become the sentinel with
			// requestFinishedOk set, which leads onPostExecute to call failedToConnect.
			client.getConnectionManager().shutdown();
			requestFinishedOk = true;
			return "UnknownHostException";
		} catch (UnknownHostException e) {	
			client.getConnectionManager().shutdown();
			requestFinishedOk = true;
			return "UnknownHostException";
		} catch (ClientProtocolException e) {

			// Protocol and IO errors fall through to a null return, so onPostExecute only hides
			// the loading UI.
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		client.getConnectionManager().shutdown();

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		
		// Stored even when null, replacing any earlier response.
		this.setRespuesta(result);
		if (result != null && !requestWasCancelledByUser && requestFinishedOk) {
			switch (claveRetorno) {
			// Key 102 requires a LoginActivity entity; the error notice, clearing
			// LoginActivity.estaCargandoFB and the button reset happen only when finishedFbOk()
			// returns false.
			case 102:
				LoginActivity entidad = (LoginActivity) this.getEntidad();
				if (!entidad.finishedFbOk()) {
					entidad.showNoticeDialog(entidad.getString(R.string.error_loginfb), entidad.getString(R.string.error_loginfb_msg), "http://media.example/assets/images/circle4.png", null, "errorFb");
					LoginActivity.estaCargandoFB = false;
					entidad.reestablecerBotonesLogin();
				}
				break;
				
			// Keys 98, 100, 103 to 157 and 159 share one path: the sentinel string calls
			// failedToConnect, and any other result goes to finishedOk with the raw body. Keys
			// such as 101 or 158 get no callback but still hide the loading UI.
			case 98:
			case 100:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 128:
			case 129:
			case 130:
			case 131:
			case 132:
			case 133:
			case 134:
			case 135:
			case 136:
			case 137:
			case 138:
			case 139:
			case 140:
			case 141:
			case 142:
			case 143:
			case 144:
			case 145:
			case 146:
			case 147:
			case 148:
			case 149:
			case 150:
			case 151:
			case 152:
			case 153:
			case 154:
			case 155:
			case 156:
			case 157:
			case 159:
				
				
				BaseActivity entidadActual = (BaseActivity) getEntidad();

				if (result != null && result.equals("UnknownHostException")) {
					entidadActual.failedToConnect();
					
				} else {
					entidadActual.finishedOk(claveRetorno, result);

				}
				break;

			
			}
			ocultarLoading();
			freeResources(false);

		}else{
			// On a null result only the loading UI is hidden; freeResources is not called.
			ocultarLoading();
		}
	}
	/**
	 * Works whether or not the animation started: free() runs only on a non-null animation, which
	 * is then cleared, and the atras view is hidden if present.
	 */
	private void ocultarLoading() {
		BaseActivity entidadActual = (BaseActivity) getEntidad();
		View loading = entidadActual.findViewById(R.id.atras);
        if (animacion != null){
            animacion.free();
            animacion=null;
        }
         if (loading != null){
            loading.setVisibility(View.GONE);
        }

	}
}
