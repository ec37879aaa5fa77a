package ar.com.na8.fandanz.helper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one file, synchronously, as multipart/form-data: the field "user_id" and the file under
 * the field "uploadedfile" with the given file name. The response body is kept for getResponse.
 */
public class HttpFileUploader {

	private final String urlString;
	private final String fileName;
	private String userId = "";
	private String response = "";

	/** params is not used. */
	public HttpFileUploader(String urlString, String params, String fileName) {
		this.urlString = urlString;
		this.fileName = fileName;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** Sends the stream, then closes it. */
	public void doStart(FileInputStream in) throws IOException {
		String boundary = "----upload" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			escribir(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"user_id\"\r\n\r\n" + userId + "\r\n");
			escribir(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			copiar(in, out);
			escribir(out, "\r\n--" + boundary + "--\r\n");
			out.close();

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream rta = conn.getInputStream();
			copiar(rta, body);
			rta.close();
			response = body.toString("UTF-8");
		} finally {
			in.close();
			conn.disconnect();
		}
	}

	/** The server's answer, or "" before a successful upload. */
	public String getResponse() {
		return response;
	}

	private static void escribir(OutputStream out, String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}

	private static void copiar(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
