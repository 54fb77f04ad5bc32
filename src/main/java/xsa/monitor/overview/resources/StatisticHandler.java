/*
 * Serves chart statistics for GET requests and answers 501 to POST, PUT and DELETE. GET reads its
 * parameters from the GlobalContext under /request/params. It builds one descriptor per distinct
 * recognised metric, then fetches either the latest values (numberOfDatapoints "1") or history
 * through StatsRetrieverAdapter. The results are merged by timestamp, trimmed to numDP entries and
 * rendered as series text, which result encodes with Json.encode and writes to /request/writer.
 * The request status is always reported through /request/status. The call chain is onGET,
 * getStatistics, getStatisticsDescriptors, then formatCurrentResult or formatResult, and finally
 * result.
 */
package xsa.monitor.overview.resources;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import xsa.monitor.overview.StatsRetrieverAdapter;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * Called to handle retrieving statistics
 */
public class StatisticHandler {
	private static final String CLASS_NAME = StatisticHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * GET is the only verb that produces a body; the status is set later, by result, once writing
	 * succeeds or fails.
	 */
	public static void onGET() {
		String METHOD_NAME = "onGET";

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "GET request");
		}

		getStatistics();
	}

	public static void onPOST() {
		String METHOD_NAME = "onPOST";

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "POST request ");
		}

		// Sets status 501 and writes no body; PUT and DELETE below do the same.
		GlobalContext.zput("/request/status", HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	public static void onPUT() {
		String METHOD_NAME = "onPUT";

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "PUT request ");
		}

		GlobalContext.zput("/request/status", HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	public static void onDELETE() {
		String METHOD_NAME = "onDELETE";

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "DELETE request ");
		}

		GlobalContext.zput("/request/status", HttpServletResponse.SC_NOT_IMPLEMENTED);
	}
	
	//get requested statistics and format result
	private static void getStatistics() {		
		// The parameter may be absent (null); it is passed through unchanged as each descriptor's
		// numDP.
		String numberOfDatapoints = (String) GlobalContext.zget("/request/params/numberOfDatapoints");
		List<HashMap<String, Object>> statDescriptors = getStatisticsDescriptors(numberOfDatapoints);

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("getStatistics: " + numberOfDatapoints);
		}
		
		// Only the exact string "1" selects the latest-value path. Null, "10" or " 1" all take the
		// history path, where the null first argument tells formatResult to fetch history.
		if (numberOfDatapoints != null && numberOfDatapoints.equals("1"))
			formatCurrentResult(statDescriptors);
		else
			formatResult(null, statDescriptors);
	}
	
	//builds an array list of stat descriptions to request
	private static List<HashMap<String, Object>> getStatisticsDescriptors(String numberOfDatapoints) {
		// Returns one copy of a shared default descriptor per distinct metric index, differing
		// only in metricType. The list is empty when no metric name is recognised.
		final String METHOD_NAME = "getStatisticsDescriptors"; 
		
		List<HashMap<String, Object>> statDescriptors = new ArrayList<HashMap<String, Object>>();
				
		//get request parameters
		String scope = (String) GlobalContext.zget("/request/params/scope");
		String resourceName = (String) GlobalContext.zget("/request/params/resourceName");
		String metricString = (String) GlobalContext.zget("/request/params/metrics");
		// The metrics and scope parameters must be present, since split and equalsIgnoreCase are
		// called on them directly. Names are not trimmed, so "a, b" looks up " b" with its leading
		// space.
		String metricNames[] = metricString.split(",");
		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(metricString);
		}

		//build a default stats descriptor		
		HashMap<String, Object> statDescription = new HashMap<String, Object>();
		// These fields are common to every descriptor; scaler is the string "1", not a number.
		statDescription.put("scaler", String.valueOf(1));
		statDescription.put("seriesID", resourceName);
		statDescription.put("seriesType", scope);

		// ogName is added only when the scope matches ChartDataCollector.TYPE_GRID, ignoring case.
		if (scope.equalsIgnoreCase(ChartDataCollector.TYPE_GRID)) {
			statDescription.put("ogName", resourceName);
		}
		// The period is fixed at "1hr". The full comma-separated metricID is kept because
		// formatResult later splits it again to get the series labels.
		statDescription.put("timePeriod", "1hr");
		statDescription.put("numDP", numberOfDatapoints);
		statDescription.put("metricID", metricString);
		
		//get a collection of unique stat metrics
		Set<Integer> metricIndices = new HashSet<Integer>();  
		Integer index;

		for (int i = 0; i < metricNames.length; i++) {
			// Unrecognised names map to null and are skipped. Names sharing an index collapse in
			// the set: with "a,b,c", where a and b both give 3 and c is unknown, only one
			// descriptor results.
			index = ChartDataCollector.getStatsMapIndex(metricNames[i]);
			
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("metric " + metricNames[i] + " is metric index: " + index);
			}

			if (index != null) {
				metricIndices.add(index);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("metricIndices: " + metricIndices);
		}

		//set the metric IDs
		for (Integer i : metricIndices) {
			// The map is cloned after each put, so every descriptor keeps its own metricType.
			// Adding the map itself would leave all entries pointing at one map holding the last
			// type. HashMap.clone is shallow, which is enough here because the values are Strings
			// and Integers.
			statDescription.put("metricType", i);
			statDescriptors.add((HashMap<String, Object>) statDescription.clone());
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, statDescriptors);
		}
		
		return statDescriptors;
	}
	
	
	//get current stat, i.e. last available statistical value
	private static void formatCurrentResult(List<HashMap<String, Object>> descriptors) {
		// Takes only the first map from each descriptor's current-stats collection and folds all
		// of them into one table, so a later descriptor overwrites keys an earlier one also set.
		final String METHOD_NAME = "formatCurrentResult";

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { descriptors });
		}

		Map<String, Object> statTableCur;
		Map<String, Object> statTable = new HashMap<String, Object>();

		for (HashMap<String, Object> descriptor : descriptors) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Retrieving current stats for: " + descriptors);
			}					

			Collection<Map> collectionMaps = StatsRetrieverAdapter.getCurrentStats(descriptor);

			if (logger.isLoggable(Level.FINER)) {
				logger.finer("collectionMaps: " + collectionMaps);
			}
			
			Iterator iterator = StatsRetrieverAdapter.getCurrentStats(descriptor).iterator();
			
			// A descriptor whose collection is empty adds nothing to the table.
			if (iterator.hasNext()) {
				statTableCur = (Map<String, Object>) iterator.next();
				statTable.putAll(statTableCur);
			}
		}

		// Wraps the merged table as a single-entry history keyed by its "timstampID" value, which
		// must be a Long. With no timestamp the map stays empty but non-null, so formatResult
		// skips fetching history and writes "[]".
		TreeMap<Long, Map> statValue = new TreeMap<Long, Map>();
		
		if (statTable.get("timstampID") != null) {
			statValue.put( (Long) statTable.get("timstampID"), statTable);
		}
		
		formatResult(statValue, descriptors);
	}	
	
	//convert the stats into the UI format
	private static void formatResult(TreeMap<Long , Map> statValue, List<HashMap<String, Object>> descriptors) {
		// A null statValue means history must be fetched here; a non-null one, even an empty one,
		// is formatted as given.
		final String METHOD_NAME = "formatResult";
		
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { descriptors });
		}

		//if there is no existing stats table
		if (statValue == null) {
			//grab stats
			statValue = new TreeMap<Long , Map>();

			for (HashMap<String, Object> descriptor : descriptors) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Retrieving historic stats for: " + descriptor);
				}					
	
				// Merges each descriptor's history into statValue keyed by timestamp; see
				// mergeStatTables for which timestamps survive.
				mergeStatTables(statValue, StatsRetrieverAdapter.getStats(descriptor));
			}
		}

		//cache labels; without descriptors (no metric recognised) there are none and the result
		//is empty
		String labels[] = descriptors.isEmpty() ? new String[0] : ( (String) descriptors.get(0).get("metricID")).split(",");

		//trim no of stats
		String numDPString = descriptors.isEmpty() ? null : (String) descriptors.get(0).get("numDP");
		
		// A numDP that is not a whole number leaves the history untrimmed.
		if (numDPString != null && numDPString.matches("-?\\d+")) {
			// The regex accepts any length of digits, so a value beyond the int range makes
			// parseInt throw NumberFormatException, which propagates. "0" or a negative number
			// removes every entry.
			Integer numDP = Integer.parseInt(numDPString);
			
			// TreeMap iterates in ascending key order, so the first entries removed are the oldest
			// timestamps. With 12 entries and numDP 10, the first 2 are discarded.
			if (statValue.size() > numDP) {
				int numDiscardStat = statValue.size() - numDP;
				
				//remove oldest no of records
				Iterator iterator = statValue.entrySet().iterator();
				
				int i = 0;
				
				while (iterator.hasNext() && (i < numDiscardStat)) {
					iterator.next();
					iterator.remove();
					
					i++;
					
					if (logger.isLoggable(Level.FINER)) {
						logger.finer(iterator.hasNext() + " " + i + " " + numDiscardStat);
					}
				}
			}
		}
		
		//output value
		String sValue = "";
		// Holds one accumulated text per label, at the same index as that label in labels.
		List<String> metrics = new ArrayList<String>();

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Number of stat entries: " + statValue.size());
		}

		// Ascending timestamp order gives each series its points in time order.
		for (Long id : statValue.keySet()) {
			Map value = statValue.get(id);

			for (int i = 0; i < labels.length; i++) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Formatting " + labels[i] + " for timeStamp " + id);
				}
				
				// On the first timestamp, get(i) throws and the catch appends a new entry. On
				// later ones, add(i) followed by remove(i+1) replaces the entry in place. For
				// labels "a,b" over t1 and t2, entry 0 grows from "[t1, a1]" to "[t1, a1], [t2,
				// a2]".
				try {
					String existingValue = metrics.get(i);		
					// The point's time comes from the map's own "timstampID" value, not the key
					// id. A label missing from the map is printed as null.
					metrics.add(i, existingValue + ", [" + value.get("timstampID") + ", " + value.get(labels[i]) + "]");
					metrics.remove(i+1);
					
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("Existing metric, appending to old value: " + metrics.get(i));
					}
				} catch (IndexOutOfBoundsException ioobe) {
					// Appending at the end lines up with index i only because the first timestamp
					// fills labels in order 0, 1, 2 and so on.
					metrics.add("[" + value.get("timstampID") + ", " + value.get(labels[i]) + "]");
					
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("New metric, creating new entry: " + metrics.get(i));
					}
				}
			}
		}
		
		// Each series becomes { label : "x", data : [points] }, joined with ", ". With no metrics,
		// sValue stays empty and the result is "[]".
		for (int i = 0; i < metrics.size(); i++) {
			if (sValue.isEmpty()) {
				sValue =  "{ label : \"" + labels[i] + "\", data : [" + metrics.get(i) + "] }";
			} else {
				sValue +=  ", { label : \"" + labels[i] + "\", data : [" + metrics.get(i) + "] }";
			}
		}
		
		sValue = "[" + sValue + "]";
		
		result(sValue);
	}
	
	//merge stat tables by timestamp
	private static void mergeStatTables(Map<Long, Map> statTable, Map<Long, Map> statTableCur) {
		// The first table is copied whole. Later tables only add fields to timestamps that already
		// exist, and their other timestamps are dropped. For example, starting with {t1,t2},
		// merging {t2,t3} enriches t2 and ignores t3.
		final String METHOD_NAME = "mergeStatTables";
		
		if (statTable.isEmpty()) {
			statTable.putAll(statTableCur);
			
		} else {
			for (Long mapKey : statTableCur.keySet()) {
				if (statTable.containsKey(mapKey)) {
					// Writes into the inner map already stored in statTable, so fields from later
					// descriptors join the same per-timestamp map.
					statTable.get(mapKey).putAll(statTableCur.get(mapKey));
				}
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, METHOD_NAME, statTable);
		}
	}
	
	/**
	 * Status 200 is set only after the write succeeds. Any exception, including a missing writer,
	 * logs a warning and sets 500 instead.
	 */
	private static void result(Object result) {
		// JSON the result
		Writer responseWriter = (Writer) GlobalContext.zget("/request/writer");
		try {
			responseWriter.write(Json.encode(result));
			GlobalContext.zput("/request/status", HttpServletResponse.SC_OK);
		} catch (Exception e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "result", "Failed to encode result: ", e);
			GlobalContext.zput("/request/status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	//writes fixed sample data points as the response
	private static void getDummyStats() {
		// Writes one of two fixed point lists as a JSON-encoded string, setting 200 on success and
		// 500 on failure.
		final String dataPointsSimpleString = "[[1383682440000, 470], [1383682470000, 703], [1383682500000, 287], [1383682530000, 157], [1383682560000, 96], [1383682590000, 687], [1383682620000, 372], [1383682650000, 625], [1383682680000, 608], [1383682710000, 654], [1383682740000, 627], [1383682770000, 116], [1383682800000, 421], [1383682830000, 40], [1383682860000, 765], [1383682890000, 332], [1383682920000, 882], [1383682950000, 802], [1383682980000, 958], [1383683010000, 281], [1383683040000, 529], [1383683070000, 69], [1383683100000, 221], [1383683130000, 70], [1383683160000, 459], [1383683190000, 748], [1383683220000, 755], [1383683250000, 265], [1383683280000, 37], [1383683310000, 923], [1383683340000, 844], [1383683370000, 81], [1383683400000, 583], [1383683430000, 732], [1383683460000, 818], [1383683490000, 679], [1383683520000, 378], [1383683550000, 875], [1383683580000, 338], [1383683610000, 964], [1383683640000, 353], [1383683670000, 849], [1383683700000, 742], [1383683730000, 327], [1383683760000, 25], [1383683790000, 514], [1383683820000, 478], [1383683850000, 949], [1383683880000, 862], [1383683910000, 592], [1383683940000, 721], [1383683970000, 431], [1383684000000, 27], [1383684030000, 289], [1383684060000, 107], [1383684090000, 714], [1383684120000, 620], [1383684150000, 299], [1383684180000, 141], [1383684210000, 483], [1383684240000, 866], [1383684270000, 63], [1383684300000, 261], [1383684330000, 502], [1383684360000, 429], [1383684390000, 316], [1383684420000, 699], [1383684450000, 626], [1383684480000, 940], [1383684510000, 641], [1383684540000, 279], [1383684570000, 545], [1383684600000, 99], [1383684630000, 934], [1383684660000, 23], [1383684690000, 684], [1383684720000, 192], [1383684750000, 460], [1383684780000, 980], [1383684810000, 45], [1383684840000, 691], [1383684870000, 435], [1383684900000, 1], [1383684930000, 220], [1383684960000, 679], [1383684990000, 872], [1383685020000, 272], [1383685050000, 215], [1383685080000, 173], [1383685110000, 793], [1383685140000, 309], [1383685170000, 247], [1383685200000, 114], [1383685230000, 724], [1383685260000, 768], [1383685290000, 136], [1383685320000, 663], [1383685350000, 864], [1383685380000, 843], [1383685410000, 490], [1383685440000, 669], [1383685470000, 167], [1383685500000, 286], [1383685530000, 442], [1383685560000, 674], [1383685590000, 117], [1383685620000, 44], [1383685650000, 294], [1383685680000, 560], [1383685710000, 895], [1383685740000, 306], [1383685770000, 315.71], [1383685830000, 243.5], [1383685860000, 315.86], [1383685890000, 14.93], [1383685920000, 315.71], [1383685950000, 317.45], [1383685980000, 317.5], [1383686010000, 315.86], [1383686040000, 314.93]]";
		final String dataPointsShortString = "[[1383685740000, 306], [1383685770000, 315.71], [1383685830000, 243.5], [1383685860000, 315.86], [1383685890000, 14.93], [1383685920000, 315.71], [1383685950000, 317.45], [1383685980000, 317.5], [1383686010000, 315.86], [1383686040000, 314.93]]";
		String numberOfDatapoints = (String) GlobalContext.zget("/request/params/numberOfDatapoints");

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Request parameters: " + numberOfDatapoints);
		}

		try {
			Writer responseWriter = (Writer) GlobalContext.zget("/request/writer");
			// Any numberOfDatapoints value, even "1", selects the shorter list; only an absent
			// parameter selects the longer one.
			String dataPoint = numberOfDatapoints != null ? dataPointsShortString : dataPointsSimpleString;
			responseWriter.write(Json.encode(dataPoint));
							
			GlobalContext.zput("/request/status", HttpServletResponse.SC_OK);
		} catch (Exception e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getDummyStats", "Failed to retrieve getDummyStats: ", e);
			GlobalContext.zput("/request/status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
