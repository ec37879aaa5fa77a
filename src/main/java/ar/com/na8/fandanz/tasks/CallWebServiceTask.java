/*
 * Posts form parameters to a URL in the background and delivers the result to the calling
 * BaseActivity, showing a cancelable ProgressDialog meanwhile. doInBackground logs the URL and
 * parameter names, sends the POST, then reads and logs a 200 body. For some return keys it also
 * parses that body with ProcesarJson. onPostExecute always dismisses the dialog. Unless the user
 * cancelled or the result is null, it then routes the result by claveRetorno and calls
 * freeResources(true). Set the context, entity, parameters and key before execute.
 */
package ar.com.na8.fandanz.tasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import ar.com.na8.fandanz.BaseActivity;
import ar.com.na8.fandanz.LoginActivity;
import ar.com.na8.fandanz.R;
import ar.com.na8.fandanz.util.ProcesarJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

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

public class CallWebServiceTask extends MyAsyncTask {

	private static final String TAG = CallWebServiceTask.class.getSimpleName();

	/**
	 * Set only by the dialog's cancel listener; cancelling does not stop the request, it only
	 * suppresses the callbacks in onPostExecute.
	 */
	private boolean requestWasCancelledByUser = false;	
	private boolean requestFinishedOk = false;

	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();

		
		try {
			// If ctx is null, ctx.getString throws and the empty catch lets the task run with no
			// dialog.
			if (loading != null && loading.isShowing()) {

				loading.dismiss();

			} else {

				
				loading = ProgressDialog.show(getCtx(), ctx.getString(R.string.loading_title),ctx.getString(R.string.loading_msg));

				// A touch outside the dialog cancels it, which fires the listener below and marks
				// the request as cancelled by the user.
				loading.setCanceledOnTouchOutside(true);
				
				loading
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								requestWasCancelledByUser = true;
							}
						});
			}

		} catch (Exception e) {
		}
	}

	@Override
	protected String doInBackground(String... params) {
		BaseActivity.showLog(TAG, "URL: "+params[0]);

		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();

		HttpPost httpMethod = new HttpPost(params[0]);

		if(this.nameValuePairs.size()>0)
		{
			for (NameValuePair nvp : nameValuePairs) {
				// parameter values may hold passwords, so only names are logged
				BaseActivity.showLog(TAG, "Nombre: "+ nvp.getName());
			}
			try {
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
			
			// Only 200 counts as success; other statuses return the same sentinel as a connection
			// failure.
			if (statusCode == HttpStatus.SC_OK) {
				HttpEntity entity = return_response.getEntity();
				
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				// Lines are concatenated without separators, so line breaks in the body are lost,
				// e.g. "a", newline, "b" gives "ab".
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				requestFinishedOk = true;
				respuesta = builder.toString();
				
				BaseActivity entidadActual = (BaseActivity) getEntidad();
				
				BaseActivity.showLog(TAG, "Respuesta: "+respuesta);

				// Parsing runs on the worker thread before onPostExecute; an empty body is not
				// parsed but is still returned.
				if (respuesta != null && !respuesta.equals("")) {
					
					// Keys 107 and 147 both parse as feeds; unlisted keys are handled only in
					// onPostExecute.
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
				
				// Every path through this method shuts the connection manager down before
				// returning.
				client.getConnectionManager().shutdown();
				return respuesta;
			} else {
				client.getConnectionManager().shutdown();
				requestFinishedOk = true;
				return "UnknownHostException";
			}

		} catch (org.apache.http.conn.HttpHostConnectException e) {
			// Connection refused and unknown host both map to the sentinel with requestFinishedOk
			// true, so onPostExecute calls failedToConnect.
			client.getConnectionManager().shutdown();
			requestFinishedOk = true;
			return "UnknownHostException";
		} catch (UnknownHostException e) {	
			client.getConnectionManager().shutdown();
			requestFinishedOk = true;
			return "UnknownHostException";
		} catch (ClientProtocolException e) {

			// Protocol and IO errors fall through to return null, which skips every callback in
			// onPostExecute.
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		client.getConnectionManager().shutdown();

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		this.setRespuesta(result);
		// The dialog is dismissed before the outcome check, so it closes on every result,
		// including null or a user cancel.
		try {

			if (loading != null && loading.isShowing())
				loading.dismiss();

		} catch (Exception e) {

		}
		if (result != null && !requestWasCancelledByUser && requestFinishedOk) {

			
			switch (claveRetorno) {
			// Key 102 requires a LoginActivity; the notice, clearing LoginActivity.estaCargandoFB
			// and the button reset happen only when finishedFbOk() is false.
			case 102:
				LoginActivity entidad = (LoginActivity) this.getEntidad();
				if (!entidad.finishedFbOk()) {
					entidad.showNoticeDialog(entidad.getString(R.string.error_loginfb), entidad.getString(R.string.error_loginfb_msg), "http://media.example/assets/images/circle4.png", null, "errorFb");
					LoginActivity.estaCargandoFB = false;
					entidad.reestablecerBotonesLogin();
				}
				break;
				
			// Keys 98 and 100 to 161, except 101 and 102, share this path. A key without a case,
			// such as 101, gets no callback but still reaches freeResources(true).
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
			case 158:
			case 159:
			case 160:
			case 161:
				
				
				BaseActivity entidadActual = (BaseActivity) getEntidad();

				// The sentinel string leads to failedToConnect; any other result, including an
				// empty body, goes to finishedOk.
				if (result != null && result.equals("UnknownHostException")) {
					Log.e(TAG, "Failed to connect");
					entidadActual.failedToConnect();
					
				} else {
					entidadActual.finishedOk(claveRetorno, result);
					
					Log.e(TAG, "Connected: " + result);

				}
				break;

			
			}
			freeResources(true);

		}
	}
}
