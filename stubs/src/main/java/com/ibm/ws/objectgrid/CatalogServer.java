/*
 * Stand-in for the grid's catalog server: runs in process, at the endpoint and with the domain,
 * grids, maps, entries and map templates of a JSON seed.
 */
package com.ibm.ws.objectgrid;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.ibm.websphere.objectgrid.BackingMap;

public class CatalogServer {
	private static String endpoint;
	private static final Map<String, ObjectGridImpl> grids = new HashMap<String, ObjectGridImpl>();

	public static synchronized void start(String seedFile) throws IOException {
		Map<String, Object> seed;
		try (Reader reader = Files.newBufferedReader(Paths.get(seedFile), StandardCharsets.UTF_8)) {
			seed = (Map<String, Object>) new JSONParser().parse(reader);
		} catch (ParseException e) {
			throw new IOException(seedFile, e);
		}
		grids.clear();
		for (Map.Entry<String, Map<String, Map<String, Map<String, Object>>>> gridSeed
				: ((Map<String, Map<String, Map<String, Map<String, Object>>>>) seed.get("grids")).entrySet()) {
			ObjectGridImpl grid = new ObjectGridImpl(gridSeed.getKey(), (String) seed.get("domain"));
			for (Map.Entry<String, Map<String, Object>> mapSeed : gridSeed.getValue().get("maps").entrySet()) {
				BackingMap map = newMap(mapSeed.getValue());
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) mapSeed.getValue().get("entries")).entrySet()) {
					map.put(entry.getKey(), entry.getValue());
				}
				grid.addMap(mapSeed.getKey(), map);
			}
			for (Map.Entry<String, Map<String, Object>> template : gridSeed.getValue().get("templates").entrySet()) {
				grid.addTemplate(template.getKey(), newMap(template.getValue()));
			}
			grids.put(grid.getName(), grid);
		}
		endpoint = (String) seed.get("catalog");
	}

	private static BackingMap newMap(Map<String, Object> seed) {
		return new BackingMap(((Long) seed.get("partitions")).intValue(), (String) seed.get("mapSet"));
	}

	public static synchronized boolean listensAt(String hostAndPort) {
		return hostAndPort.equals(endpoint);
	}

	public static synchronized ObjectGridImpl getGrid(String name) {
		return grids.get(name);
	}
}
