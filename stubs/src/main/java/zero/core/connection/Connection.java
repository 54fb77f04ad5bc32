/* Stand-in for the framework's outbound HTTP connection, on java.net.HttpURLConnection. */
package zero.core.connection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Connection {
	public enum Operation {
		GET, PUT, POST, DELETE
	}

	private final String url;
	private final Operation operation;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String body;

	public Connection(String url, Operation operation) {
		this.url = url;
		this.operation = operation;
	}

	public void addRequestHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setRequestBody(String body) {
		this.body = body;
	}

	/** Sends the request and waits for its status. */
	public Response getResponse() throws ConnectionException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(operation.name());
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (body != null) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			Response response = new Response(connection.getResponseCode());
			connection.disconnect();
			return response;
		} catch (IOException e) {
			throw new ConnectionException(operation + " " + url + " failed", e);
		}
	}

	public static class Response {
		private final int status;

		Response(int status) {
			this.status = status;
		}

		public int getResponseStatus() {
			return status;
		}
	}
}
