/* Stand-in for the statistics client's listings: the artifacts the samples name. */
package com.ibm.ws.xs.stats.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatsHelper {
	public static List<String> listAllGrids() {
		return distinct("ogName", null, null);
	}

	public static List<String> listAllMapNames(String gridName) {
		return distinct("mapName", "ogName", gridName);
	}

	public static List<String> listAllHostNames() {
		return distinct("hostName", null, null);
	}

	public static List<String> listAllJVMNamess(String hostName) {
		return distinct("jvmName", "hostName", hostName);
	}

	/** Each process as a [host, jvm] pair. */
	public static List<String[]> listAllJvmNames() {
		List<String[]> pairs = new ArrayList<String[]>();
		for (String host : listAllHostNames()) {
			for (String jvm : listAllJVMNamess(host)) {
				pairs.add(new String[] { host, jvm });
			}
		}
		return pairs;
	}

	/** A new list of the distinct values of key among the samples whose filterKey holds filterValue. */
	private static List<String> distinct(String key, String filterKey, String filterValue) {
		List<String> values = new ArrayList<String>();
		for (Map<String, Object> sample : StatsRetriever.samples()) {
			Object value = sample.get(key);
			if (value != null && !values.contains(value)
					&& (filterKey == null || String.valueOf(filterValue).equals(sample.get(filterKey)))) {
				values.add((String) value);
			}
		}
		return values;
	}
}
