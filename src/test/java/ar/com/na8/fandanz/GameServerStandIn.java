package ar.com.na8.fandanz;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Test helper: starts the game server stand-in (stubs/server/game_server.py, a plain local
 * process) once per JVM unless one already answers on 127.0.0.1:80, waits until its http and
 * https ports accept connections, and stops the process it started when the JVM exits. Also makes
 * the calls that another device or player would make to it.
 */
public final class GameServerStandIn {

	private GameServerStandIn() {
	}

	public static synchronized void ensureRunning() {
		if (!accepts(80)) {
			File script = new File(System.getProperty("stubs.dir", "stubs"), "server/game_server.py");
			try {
				final Process process = new ProcessBuilder("python3", script.getPath())
						.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			} catch (IOException e) {
				throw new IllegalStateException("cannot start " + script, e);
			}
		}
		// Another JVM may have started one at the same time; then ours stops at once and that
		// one answers.
		long end = System.currentTimeMillis() + 20000;
		while (!(accepts(80) && accepts(443))) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the game server stand-in does not answer on 127.0.0.1:80/443");
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
		}
	}

	/** Posts the form (name, value, name, value...) to the API, as another device would; the reply. */
	public static JSONObject post(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		return postBody(path, body.toString());
	}

	/** Posts a body already form-encoded to the API; the reply. */
	public static JSONObject postBody(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.game.example/index12.php/api14/" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), UTF_8));
		}
	}

	/** A call as the account (its user_id and token, from a log-in or sign-up reply). */
	public static JSONObject call(JSONObject account, String path, String... form) throws Exception {
		String[] all = new String[form.length + 4];
		all[0] = "user_id";
		all[1] = account.getString("user_id");
		all[2] = "token";
		all[3] = account.getString("token");
		System.arraycopy(form, 0, all, 4, form.length);
		return post(path, all);
	}

	private static boolean accepts(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
