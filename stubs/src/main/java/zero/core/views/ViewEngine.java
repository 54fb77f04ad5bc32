/* Stand-in for the framework's view engine: renders /request/json/output as the JSON response body. */
package zero.core.views;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import zero.core.context.GlobalContext;
import zero.json.Json;

public class ViewEngine {
	/** The rendered view is the whole body: what was written before it is replaced. */
	public static void render() {
		Object output = GlobalContext.zget("/request/json/output");
		if (output == null) {
			return;
		}
		ByteArrayOutputStream body = (ByteArrayOutputStream) GlobalContext.zget("/request/outputStream");
		body.reset();
		try {
			body.write(Json.encode(output).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
