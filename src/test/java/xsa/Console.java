/*
 * Starts one shared server for the whole test JVM and sends HTTP requests to its resources the way
 * a browser would. The static start() boots the host once and fixes the base URL. Each instance
 * carries its own user and the session cookie the server last set, so calls through one instance
 * share a session while separate instances do not.
 */
package xsa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.simple.JSONValue;

import zero.core.Host;
import zero.core.context.GlobalContext;

/**
 * The console started once for all tests, on free ports, and called over HTTP as a browser does:
 * signed in as a user (or not), keeping its session cookie.
 */
public class Console {
	/**
	 * Null until the first start(), then set once under the class lock and read by every instance.
	 */
	private static String base;
	private final String user;
	/**
	 * The name=value pair of the last Set-Cookie seen, replayed on every later request from this
	 * instance.
	 */
	private String cookie;

	public Console(String user) throws IOException {
		start();
		this.user = user;
	}

	public static synchronized void start() throws IOException {
		if (base == null) {
			Host.load();
			// Port 0 for the HTTP and admin listeners leaves the choice of port to the server, and
			// the HTTP port is read back from the config after serve() to build the base URL.
			GlobalContext.zput("/config/http/port", 0);
			((Map<String, Object>) GlobalContext.zget("/config/xs/admin")).put("port", "0");
			Host.serve();
			base = "http://127.0.0.1:" + GlobalContext.zget("/config/http/port") + "/resources/";
		}
	}

	public Reply get(String path) throws IOException {
		return send("GET", path, null);
	}

	/** The JSON reply of a GET. */
	public <T> T json(String path) throws IOException {
		return get(path).json();
	}

	public Reply send(String method, String path, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		if (user != null) {
			// The credentials are the user name with an empty password; a null user sends no
			// Authorization header at all.
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
		}
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			// Only the pair before the first semicolon is kept, so attributes such as Path are
			// never sent back.
			cookie = setCookie.split(";")[0];
		}
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// A status of 400 or more carries its body on the error stream, which may be null, hence
		// the check below; the body then reads as an empty string.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					text.write(buffer, 0, n);
				}
			}
		}
		return new Reply(status, new String(text.toByteArray(), StandardCharsets.UTF_8));
	}

	public static class Reply {
		public final int status;
		public final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}

		public <T> T json() {
			return (T) JSONValue.parse(body);
		}
	}
}
