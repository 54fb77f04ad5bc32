/*
 * Stand-in for the framework's global context: one in-memory tree of paths, and a loader for
 * settings files whose lines read "/path = <JSON value>".
 */
package zero.core.context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class GlobalContext {
	private static final Map<String, Object> values = new HashMap<String, Object>();

	public static Object zget(String path) {
		return zget(path, null);
	}

	/** "a/b#field" reads the field entry of the Map stored at a/b. */
	public static synchronized Object zget(String path, Object defaultValue) {
		int hash = path.indexOf('#');
		Object value = values.get(hash < 0 ? path : path.substring(0, hash));
		if (hash >= 0) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(path.substring(hash + 1)) : null;
		}
		return value == null ? defaultValue : value;
	}

	public static synchronized void zput(String path, Object value) {
		values.put(path, value);
	}

	public static boolean zcontains(String path) {
		return zget(path) != null;
	}

	public static void zdelete(String path) {
		zdelete(path, false);
	}

	/** With recursive, every path under path/ goes too. */
	public static synchronized void zdelete(String path, boolean recursive) {
		values.remove(path);
		if (recursive) {
			values.keySet().removeAll(zlistAll(path));
		}
	}

	/** The full paths of every key under prefix/. */
	public static synchronized List<String> zlistAll(String prefix) {
		List<String> paths = new ArrayList<String>();
		for (String path : values.keySet()) {
			if (path.startsWith(prefix + "/")) {
				paths.add(path);
			}
		}
		return paths;
	}

	/** Loads "/path = <JSON value>" lines; blank lines and lines starting with # are skipped. */
	public static void load(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (line.trim().isEmpty() || line.startsWith("#") || eq < 0) {
				continue;
			}
			try {
				zput(line.substring(0, eq).trim(), plain(new JSONParser().parse(line.substring(eq + 1))));
			} catch (ParseException e) {
				throw new IOException(file + ": " + line, e);
			}
		}
	}

	/** Objects become HashMaps, arrays ArrayLists, and whole numbers Integer when they fit. */
	private static Object plain(Object json) {
		if (json instanceof Map) {
			Map<Object, Object> map = new HashMap<Object, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) json).entrySet()) {
				map.put(entry.getKey(), plain(entry.getValue()));
			}
			return map;
		}
		if (json instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<?>) json) {
				list.add(plain(item));
			}
			return list;
		}
		if (json instanceof Long && (Long) json == ((Long) json).intValue()) {
			return ((Long) json).intValue();
		}
		return json;
	}
}
