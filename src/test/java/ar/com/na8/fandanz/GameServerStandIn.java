package ar.com.na8.fandanz;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Test helper: starts the game server stand-in (stubs/server/game_server.py, a plain local
 * process) once per JVM unless one already answers on 127.0.0.1:80, waits until its http and
 * https ports accept connections, and stops the process it started when the JVM exits.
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

	private static boolean accepts(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
