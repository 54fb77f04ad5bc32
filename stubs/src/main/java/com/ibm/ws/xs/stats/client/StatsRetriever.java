/*
 * Stand-in for the statistics client: samples of map partitions (metric type 0), server
 * processes (1) and grids (2), read from a JSON seed whose times are seconds before start.
 */
package com.ibm.ws.xs.stats.client;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.ibm.ws.xs.stats.datamodel.MapStatsStore;
import com.ibm.ws.xs.stats.datamodel.OGStatsStore;
import com.ibm.ws.xs.stats.datamodel.XSStatsStore;

public class StatsRetriever {
	/** The keys that name what a sample measures; a query may hold any of them. */
	static final List<String> NAMES = Arrays.asList("ogName", "mapName", "hostName", "jvmName", "zoneName",
			"partitionId");
	/** Ratios are averaged over the samples of one time; every other metric is summed. */
	private static final List<String> AVERAGED = Arrays.asList("hitRate", "avgTP", "avgTranTime");
	private static final Map<String, Long> PERIOD_SECONDS = new HashMap<String, Long>();
	static {
		PERIOD_SECONDS.put("1hr", 3600L);
		PERIOD_SECONDS.put("1day", 86400L);
		PERIOD_SECONDS.put("1wk", 604800L);
		PERIOD_SECONDS.put("1mon", 2592000L);
	}
	private static final List<Map<String, Object>> samples = new ArrayList<Map<String, Object>>();

	/**
	 * The seed holds "ago", the sample times in seconds before start, and "samples", one object per
	 * artifact: its metricType and names, and for each metric one value per time.
	 */
	public static synchronized void load(String seedFile) throws IOException {
		Map<String, List<?>> seed;
		try (Reader reader = Files.newBufferedReader(Paths.get(seedFile), StandardCharsets.UTF_8)) {
			seed = (Map<String, List<?>>) new JSONParser().parse(reader);
		} catch (ParseException e) {
			throw new IOException(seedFile, e);
		}
		long start = System.currentTimeMillis();
		List<Long> ago = (List<Long>) seed.get("ago");
		samples.clear();
		for (Map<String, Object> artifact : (List<Map<String, Object>>) seed.get("samples")) {
			for (int i = 0; i < ago.size(); i++) {
				Map<String, Object> sample = new HashMap<String, Object>();
				for (Map.Entry<String, Object> field : artifact.entrySet()) {
					Object value = field.getValue();
					sample.put(field.getKey(), value instanceof List ? ((List<?>) value).get(i) : value);
				}
				sample.put("timestamp", start - ago.get(i) * 1000);
				samples.add(sample);
			}
		}
	}

	static synchronized List<Map<String, Object>> samples() {
		return new ArrayList<Map<String, Object>>(samples);
	}

	/** The matching samples summed per time: timestamp in ms to a map with timstampID and the query's names. */
	public static TreeMap getStats(Map<String, Object> query) {
		TreeMap<Long, List<Map<String, Object>>> byTime = new TreeMap<Long, List<Map<String, Object>>>();
		for (Map<String, Object> sample : matching(query)) {
			if (!byTime.containsKey(time(sample))) {
				byTime.put(time(sample), new ArrayList<Map<String, Object>>());
			}
			byTime.get(time(sample)).add(sample);
		}
		TreeMap<Long, Map> stats = new TreeMap<Long, Map>();
		for (Map.Entry<Long, List<Map<String, Object>>> entry : byTime.entrySet()) {
			stats.put(entry.getKey(), combine(entry.getKey(), entry.getValue(), query));
		}
		return stats;
	}

	/**
	 * The newest summed map, or with "aggregate" false, one store per matching artifact holding its
	 * newest raw sample, keyed by its timestamp.
	 */
	public static Collection<Map> getCurrentStats(Map<String, Object> query) {
		List<Map> current = new ArrayList<Map>();
		if (Boolean.FALSE.equals(query.get("aggregate"))) {
			Map<List<Object>, Map<String, Object>> newest = new LinkedHashMap<List<Object>, Map<String, Object>>();
			for (Map<String, Object> sample : matching(query)) {
				List<Object> artifact = new ArrayList<Object>();
				artifact.add(sample.get("metricType"));
				for (String name : NAMES) {
					artifact.add(sample.get(name));
				}
				if (!newest.containsKey(artifact) || time(newest.get(artifact)) < time(sample)) {
					newest.put(artifact, sample);
				}
			}
			for (Map<String, Object> sample : newest.values()) {
				TreeMap<Long, XSStatsStore> store = new TreeMap<Long, XSStatsStore>();
				store.put(time(sample), store(sample));
				current.add(store);
			}
		} else {
			TreeMap<Long, Map> stats = getStats(query);
			if (!stats.isEmpty()) {
				current.add(stats.lastEntry().getValue());
			}
		}
		return current;
	}

	/** Samples of the query's metricType and names, within its "timeperiod" ("1hr" when absent) before now. */
	private static List<Map<String, Object>> matching(Map<String, Object> query) {
		Object period = query.get("timeperiod") == null ? "1hr" : query.get("timeperiod");
		long since = System.currentTimeMillis() - PERIOD_SECONDS.get(period) * 1000;
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> sample : samples()) {
			boolean match = time(sample) >= since && matches(query.get("metricType"), sample.get("metricType"));
			for (String name : NAMES) {
				match = match && matches(query.get(name), sample.get(name));
			}
			if (match) {
				found.add(sample);
			}
		}
		return found;
	}

	/** A name the query does not hold matches anything; values compare as text, so "0" matches 0. */
	private static boolean matches(Object wanted, Object actual) {
		return wanted == null || String.valueOf(wanted).equals(String.valueOf(actual));
	}

	private static Map<String, Object> combine(Long time, List<Map<String, Object>> group, Map<String, Object> query) {
		HashMap<String, Object> stat = new HashMap<String, Object>();
		for (Map<String, Object> sample : group) {
			for (Map.Entry<String, Object> field : sample.entrySet()) {
				if (field.getValue() instanceof Number && !NAMES.contains(field.getKey())) {
					stat.put(field.getKey(), add((Number) stat.get(field.getKey()), (Number) field.getValue()));
				}
			}
		}
		for (String ratio : AVERAGED) {
			if (stat.containsKey(ratio)) {
				stat.put(ratio, ((Number) stat.get(ratio)).doubleValue() / group.size());
			}
		}
		stat.remove("metricType");
		stat.remove("timestamp");
		stat.put("timstampID", time);
		for (String name : NAMES) {
			if (query.get(name) != null) {
				stat.put(name, query.get(name));
			}
		}
		return stat;
	}

	private static Number add(Number sum, Number value) {
		if (sum == null) {
			return value;
		}
		if (sum instanceof Long && value instanceof Long) {
			return (Long) sum + (Long) value;
		}
		return sum.doubleValue() + value.doubleValue();
	}

	private static long time(Map<String, Object> sample) {
		return (Long) sample.get("timestamp");
	}

	private static XSStatsStore store(Map<String, Object> sample) {
		String zone = (String) sample.get("zoneName");
		switch (((Number) sample.get("metricType")).intValue()) {
		case 0:
			return new MapStatsStore((String) sample.get("ogName"), (String) sample.get("mapName"),
					((Number) sample.get("partitionId")).intValue(), ((Number) sample.get("usedBytes")).longValue(), zone);
		case 2:
			return new OGStatsStore((String) sample.get("ogName"), zone);
		default:
			return new XSStatsStore(zone);
		}
	}
}
