package ar.com.na8.fandanz.tasks;

import ar.com.na8.fandanz.BaseActivity;

/**
 * The same POST and response parsing as CallWebServiceTask, for background calls: it shows no
 * dialog, reports a success to finishedOk and drops a failed connection quietly.
 */
public class CallSilenceWebServiceTask extends CallWebServiceTask {

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(String result) {
		this.setRespuesta(result);
		if (result != null) {
			if (!result.equals("UnknownHostException")) {
				((BaseActivity) getEntidad()).finishedOk(claveRetorno, result);
			}
			freeResources(false);
		}
	}
}
