/* Stand-in for the framework's JSON codec: hands on to json-simple. */
package zero.json;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Json {
	/** Declares the bean-encoding failures that the framework's codec reports and callers catch. */
	public static String encode(Object value)
			throws IOException, IllegalAccessException, IntrospectionException, InvocationTargetException {
		return JSONValue.toJSONString(plain(value));
	}

	/** Numbers decode to Long or Double, true and false to Boolean, objects to Maps, arrays to Lists. */
	public static Object decode(InputStream input) throws IOException {
		try {
			return new JSONParser().parse(new InputStreamReader(input, StandardCharsets.UTF_8));
		} catch (ParseException e) {
			throw new IOException(e);
		}
	}

	/** json-simple writes only Lists as arrays, so every other collection (sets, map values) is copied into one. */
	private static Object plain(Object value) {
		if (value instanceof Map) {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				map.put(entry.getKey(), plain(entry.getValue()));
			}
			return map;
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (Collection<?>) value) {
				list.add(plain(item));
			}
			return list;
		}
		return value;
	}
}
