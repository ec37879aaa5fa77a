package ar.com.na8.fandanz.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ar.com.na8.fandanz.BaseActivity;

import java.util.Locale;

/**
 * Posts a prepared share to Twitter through TwitterApp, off the UI thread. The status is the text
 * the share dialog shows (artist and caption); a post that succeeds is counted as a Twitter share
 * (SumarCompartirFb with 2).
 */
public class TwitterShare {

	private final BaseActivity act;
	private final TwitterApp app;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String texto = "";
	private int kind;
	private int subkind;
	private int feedId;

	public TwitterShare(BaseActivity act, TwitterApp app) {
		this.act = act;
		this.app = app;
	}

	public void prepare(String title, String caption, String subtitle, String artista, int kind, int subkind, int feedId) {
		texto = act.truncate((artista == null ? "" : artista) + (caption == null ? "" : caption.toLowerCase(Locale.getDefault())), 120);
		this.kind = kind;
		this.subkind = subkind;
		this.feedId = feedId;
	}

	public void shareTw() {
		final String status = texto;
		final int k = kind;
		final int sk = subkind;
		final int feed = feedId;
		new Thread(new Runnable() {
			public void run() {
				boolean ok;
				try {
					app.updateStatus(status);
					ok = true;
				} catch (Exception e) {
					ok = false;
				}
				final boolean posted = ok;
				handler.post(new Runnable() {
					public void run() {
						if (posted) {
							act.SumarCompartirFb(2, k, sk, feed);
						}
						Toast.makeText(act, posted ? "Posted to Twitter" : "Post to Twitter failed", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
}
