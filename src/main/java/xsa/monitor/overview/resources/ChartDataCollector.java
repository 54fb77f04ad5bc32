/*
 * Turns the monitor's statistics records into chart-ready maps for a client chart. getChartData
 * splits a series descriptor string into one parameter map per series and validates them. By chart
 * type it then calls the bullet, pool or per-series retrieval method. Each retrieval method fills
 * a stats descriptor map, fetches data points through StatsRetrieverAdapter and DataAggregator,
 * and may rank them as top or bottom contributors. formatSeriesData or formatHighLowSeriesData
 * then turns the points into value, range, min, max and current strings at a shared byte-units
 * level. The only shared state is the static lookup tables and a per-thread NumberFormat; every
 * call builds and mutates its own descriptor maps.
 */
package xsa.monitor.overview.resources;

import com.ibm.websphere.rainmaker.logging.MessageUtils;
import com.ibm.ws.xs.stats.StatsUtil;
import com.ibm.ws.xs.stats.client.StatsDescriptorUtil;
import com.ibm.ws.xs.stats.client.StatsHelper;
import com.ibm.ws.xsa.common.Utility;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import xsa.monitor.overview.DataAggregator;
import xsa.monitor.overview.StatsRetrieverAdapter;
import xsa.monitor.services.resources.Grids;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class ChartDataCollector {
	private static final String CLASS_NAME = ChartDataCollector.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(ChartDataCollector.CLASS_NAME); 
	private static final String USER_MESSAGE = "USER_MESSAGE";
	/**
	 * Text written for min, max and current when no numeric value was seen; it matches the -1 that
	 * normalizeBytes keeps unscaled for missing byte values.
	 */
	private static final String MISSING_DATA = "-1";
	
	private static final String METRICTYPE = "metricType";
	/**
	 * The same key names the data-point count inside stats descriptors, where the retrieval
	 * methods store it and smoothDataValues reads it back.
	 */
	static final String NUMDATAPOINTS = "numDP";
	static final String TIMEPERIOD = "timePeriod";
	static final String SERIESTYPE = "seriesType";
	static final String SERIESID = "seriesID";
	static final String SCALER = "scaler";
	/**
	 * Order of the colon-separated fields of one series in the descriptor; parseDescriptor maps
	 * field i to entry i. Example: "usedBytes:current:1hr:datagrid:all:1" gives metricType
	 * usedBytes, numDP current, timePeriod 1hr, seriesType datagrid, seriesID all, scaler 1.
	 */
	private static final String[] DATASERIESPARMS = {METRICTYPE, NUMDATAPOINTS, TIMEPERIOD, SERIESTYPE, SERIESID, SCALER};
	/**
	 * Unit names indexed by the number of divisions by 1024, as normalizeBytes counts them: index
	 * 0 is "bytes", 2 is "mbytes", 3 is "gbytes".
	 */
	private static final String[] DATA_SIZE = {"bytes", "kbytes", "mbytes", "gbytes", "tbytes", "pbytes", "ebytes", "zbytes"};
	/**
	 * normalizeBytes never reports a level below this index, so byte values are shown in "mbytes"
	 * or larger units.
	 */
	private static final int MINIMUM_UNITS_LEVEL = 2;
	
	/**
	 * Metrics whose Long values normalizeBytes scales to a DATA_SIZE unit; the other metrics get a
	 * "u_" units key from getUnitsKey. Placeholder points also use this list to choose Long or
	 * Double zero values.
	 */
	private static final List<String> NORMALIZEABLE_METRICS = new ArrayList<String>();

	static {
		NORMALIZEABLE_METRICS.add("usedBytes");
		NORMALIZEABLE_METRICS.add("freeMem");
		NORMALIZEABLE_METRICS.add("maxMem");
		NORMALIZEABLE_METRICS.add("totalMem");
		NORMALIZEABLE_METRICS.add("usedMem");
		NORMALIZEABLE_METRICS.add("limit");
		NORMALIZEABLE_METRICS.add("primaryUsedBytes");
		NORMALIZEABLE_METRICS.add("replicaUsedBytes");
		NORMALIZEABLE_METRICS.add("unused_gridCap");
		NORMALIZEABLE_METRICS.add("totalLimitedUsedBytes");
		NORMALIZEABLE_METRICS.add("totalUnlimitedUsedBytes");
		NORMALIZEABLE_METRICS.add("totalCollectiveLimit");
		NORMALIZEABLE_METRICS.add("totalCollectiveCapacity");
	}


	/**
	 * Scope and series type names; every comparison against them ignores case.
	 */
	static String TYPE_DC = "datacache";
	static String TYPE_GRID = "datagrid";
	static String TYPE_APPLIANCE = "appliance";
	static String TYPE_HOSTNAME = "hostname";
	static String TYPE_MAP = "map";
	static String TYPE_JVM = "jvm";
	static String TYPE_ZONE = "zone";
	static String TYPE_PARTITION = "partition";
	static String TYPE_ALL = "all";

	private static final String KEY_TITLE = "title";
	private static final String KEY_FOOTER = "footer";
	private static final String KEY_SERIES = "series";
	private static final String KEY_RANGE = "range";
	private static final String KEY_LEGEND = "legend";
	private static final String KEY_UNITS = "units";
	private static final String KEY_VALUES = "values";
	private static final String KEY_VALUE = "value";	
	private static final String KEY_SCALEDVALUES = "scaledValues";
	private static final String KEY_FULLNAME = "fullName";
	private static final String KEY_NAME = "name";
	private static final String KEY_MIN = "min";
	private static final String KEY_MIN_INDEX = "minIndex";
	private static final String KEY_MAX = "max";
	private static final String KEY_MAX_INDEX = "maxIndex";
	private static final String KEY_CURRENT = "current";
	private static final String KEY_CURRENT_TIMESTAMP = "currentTimestamp";
	private static final String KEY_TOTALPOOL = "totalpool";
	
	private static final String AXIS_SERIESRANGE = "range";
	private static final String AXIS_FULLNAME = "fullName";
	private static final String AXIS_NAME = "name";
	private static final String AXIS_LEGEND = "legend";
	
	private static final String CHARTTYPE_POOL = "pool";
	private static final String CHARTTYPE_HIGHLOW = "highlow";
	private static final String CHARTTYPE_BASIC = "basic";
	private static final String CHARTTYPE_CUSTOMREP = "customreport";
	private static final String CHARTTYPE_BULLET = "bullet";
	
	/**
	 * formatSeriesData smooths points only for these chart types; the check uses contains, so it
	 * is case-sensitive, while most other chart type checks ignore case.
	 */
	private static final List<String> SMOOTHABLE_CHART_TYPES = new ArrayList<String>();
	static {
		SMOOTHABLE_CHART_TYPES.add(CHARTTYPE_BASIC);
		SMOOTHABLE_CHART_TYPES.add(CHARTTYPE_CUSTOMREP);
	}
	
	private static final String NUMDATAPOINTS_CURRENT = "current";
	private static final String NUMDATAPOINTS_ALL = "all";
	private static final String TIMEPERIOD_ALL = "all";
	private static final String SERIES_HIGH = "high";
	private static final String SERIES_ALL = "all";
	private static final String SERIES_LOW = "low";
	/**
	 * Separator inside qualified series IDs, "grid!map" for maps and "host!jvm" for JVMs; the
	 * splitting code elsewhere uses the same character as a literal.
	 */
	private static final String SERIES_ID_DELIM = "!";
	/**
	 * getArtifactInfo throws UnsupportedOperationException when a high-low chart would cover more
	 * grids than this; getChartData turns that into a user message.
	 */
	private static final int STATS_RETRIEVAL_GRIDS_NUMBER_LIMIT = 10;
	/**
	 * A NumberFormat is not safe for use by several threads at once, so each request thread gets
	 * its own.
	 */
	private static final ThreadLocal<NumberFormat> _formatter = new ThreadLocal<NumberFormat>() {
		@Override
		protected NumberFormat initialValue() {
			// The English locale fixes '.' as the decimal separator, so normalizeBytes can parse
			// the formatted text back with new Double.
			NumberFormat formatter = NumberFormat.getInstance(Locale.ENGLISH);
			if (formatter instanceof DecimalFormat)
				((DecimalFormat)formatter).applyLocalizedPattern("##########################0.00");
			return formatter;
		}
	};
	
	/**
	 * Metrics whose values are sums over several artifacts; in the high-low "all" path
	 * avgDatapoint divides these by the artifact count as well as by the number of points.
	 */
	static Set<String> summedStats = new TreeSet<String>();
	static {
		summedStats.add("freeMem");
		summedStats.add("totalMem");
		summedStats.add("availProcs");
		summedStats.add("maxMem");
		summedStats.add("usedMem");
		summedStats.add("numEntries");
		summedStats.add("totalHitCount");
		summedStats.add("totalGetCount");
		
		summedStats.add("usedBytes");
		summedStats.add("count");
		
		summedStats.add("totalTime");
		
		summedStats.add("avgTP");
		summedStats.add("avgTranTime");
	}
		
	/**
	 * Builds the whole chart response. seriesDesc holds one or more series, separated by ';'. It
	 * returns a map with title, footer, series, range and, when set, units. If validation fails
	 * the map is empty. If the grid limit is hit, the map holds only USER_MESSAGE. Any other
	 * exception is logged, and the map is returned as filled so far, which is empty when the
	 * failure came before the series were added; a null seriesDesc fails this way when split is
	 * called on it.
	 */
	public static Object getChartData(String scope, String scopeId, String chartType,
			String rangeType, String contributorLimit, String seriesDesc, String sortBy) {
		final String methodName = "getChartData";
		
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Enter: " + Arrays.toString(new Object[]{scope, scopeId, chartType, 
				rangeType, contributorLimit, seriesDesc, sortBy}));
		
		// A missing chart type is handled as a basic chart.
		if (chartType == null)
			chartType = CHARTTYPE_BASIC;
		
		Map result = new HashMap();
		
		try {
			List<Map<String, String>> seriesList = parseDescriptor(seriesDesc);

			// Validation runs on the parsed maps, so a malformed field makes the response empty
			// rather than partly filled.
			if (validateParms(scope, scopeId, chartType, contributorLimit, seriesList)) {
					
				result.put(KEY_TITLE, "Default Title");
				result.put(KEY_FOOTER, "Default Footer");
				
				// -1 means no units level has been chosen yet. After each retrieval
				// addUnitsToSeriesData may set it from the returned series, and the next retrieval
				// call then formats at that level. This keeps later series of a high-low or pool
				// chart in the first series' units.
				int unitsIndex = -1;
				// iterate over the series and retrieve the stats data from the respective providers
				List<Map> allData = new ArrayList<Map>(seriesList.size());

				// A bullet chart is served by one call that reads only the first series entry and
				// returns several derived series.
				if (chartType.equalsIgnoreCase(CHARTTYPE_BULLET)) {
					List<Map> bulletData = retrieveDataForBulletSeries(scope, scopeId, chartType, seriesList,
							contributorLimit, unitsIndex, false);
					if (bulletData != null) {
						unitsIndex = addUnitsToSeriesData(unitsIndex, chartType, bulletData);
						allData.addAll(bulletData);
						
					}
				} else if (chartType.equalsIgnoreCase(CHARTTYPE_POOL)) {
					// get the pool series
					Map<String, String> poolSeries = seriesList.get(0);
					// for each metric type (series), retrieve the stats data
					List<Map> poolData = retrieveDataForSeries(scope, scopeId, chartType, poolSeries,
							contributorLimit, unitsIndex, false);

					// remove the pool series so it is not processed twice
					seriesList.remove(0);
					// poolData holds the pool series itself; its units become the level handed to
					// the contributor series below.
					if (poolData != null) {
						unitsIndex = addUnitsToSeriesData(unitsIndex, chartType, poolData);
						allData.addAll(poolData);
						
					}
					
					// At this point seriesList lacks the pool entry, so only the contributor
					// series are ranked. The entry is put back at index 0 afterwards, because
					// setAdditionalInfo reads the pool metric from the first element.
					List<Map> seriesData = retrieveDataForPoolSeries(scope, scopeId, chartType, seriesList,
							contributorLimit, unitsIndex, sortBy, true);
					if (seriesData != null) {
						unitsIndex = addUnitsToSeriesData(unitsIndex, chartType, seriesData);
						allData.addAll(seriesData);
						
					}				
					// return the list series to its original state
					seriesList.add(0, poolSeries);
				} else {
					// for each metric type (series), retrieve the stats data
					for (Map<String, String> series : seriesList) {
						// Each series is fetched on its own. isFinal is true, so grid lists are
						// filtered by ACL.
						List<Map> seriesData = retrieveDataForSeries(scope, scopeId, chartType, series,
								contributorLimit, unitsIndex, true);
						if (seriesData != null) {
							unitsIndex = addUnitsToSeriesData(unitsIndex, chartType, seriesData);
							allData.addAll(seriesData);
							
						}
					}
				}

				// setAdditionalInfo may store the units as an Integer index (pool charts) or as 0
				// (custom reports); the check below turns that index into its name, for example 2
				// into "mbytes".
				setAdditionalInfo(result, seriesList, chartType, unitsIndex, scopeId);
				
				// A units value that is already a String is left as it is.
				if (result.containsKey(KEY_UNITS) && result.get(KEY_UNITS) instanceof Integer){
					int unitsDisplayIndex = ((Integer)result.get(KEY_UNITS)).intValue();
					result.put(KEY_UNITS, DATA_SIZE[unitsDisplayIndex]);				
				}
				
				result.put(KEY_SERIES, allData);
				// The axis range is computed from the finished series list, so it covers every
				// series added above.
				result.put(KEY_RANGE, computeTotalRange(rangeType, allData));
			}
		}
		catch (UnsupportedOperationException e){
			// Thrown only by getArtifactInfo's grid limit; the response then holds just the
			// localized message, keyed by USER_MESSAGE.
			result.put(USER_MESSAGE, getUserMessage("GridsNumberLimitExceeded", null));
		}
		catch (Exception e){
			// Any other failure, such as a non-numeric contributorLimit or scaler, ends
			// processing; the result keeps only what was put before the failure.
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName, "failed @242", e);
		}
		
		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "Exit: " + result);
		
		return result;
	}
	
	
	/**
	 * Builds the bullet chart series from the first entry of seriesList. It fetches current stats
	 * for every artifact of the series type (isFinal is false here, so no ACL filter) into
	 * seriesData, keyed by artifact name. The series for seriesId itself is then paired with
	 * DataAggregator totals over all artifacts: limited and unlimited used bytes, the selected
	 * artifact's limit, collective limit and collective capacity. Each pair is formatted at
	 * MINIMUM_UNITS_LEVEL, so all of them share "mbytes".
	 */
	private static List<Map> retrieveDataForBulletSeries(String scope, String scopeId, String chartType,
			List<Map<String, String>> seriesList, String contributorLimit,
			int unitsIndex, boolean isFinal) {
		final String methodName = "retrieveDataForBulletSeries";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
				"Enter: " + Arrays.toString(new Object[] { scope, scopeId,
						chartType, seriesList, contributorLimit, unitsIndex }));

		List<Map> list = new ArrayList<Map>();

		HashMap statsDesc = new HashMap();

		String metricType = seriesList.get(0).get(METRICTYPE);
		String scaler = seriesList.get(0).get(SCALER);
		String seriesId = seriesList.get(0).get(SERIESID);
		String seriesType = seriesList.get(0).get(SERIESTYPE);
		String timePeriod = seriesList.get(0).get(TIMEPERIOD);
		String numDP = seriesList.get(0).get(NUMDATAPOINTS);
		// A numeric numDP is sent as the point count. "all" or "current" fail the parse, and -1 is
		// sent instead.
		int numDataPoints = -1;
		try {
			numDataPoints = Integer.parseInt(numDP);
			numDP = NUMDATAPOINTS_ALL;
		} catch (NumberFormatException nfe) {
			// numDP is one of: ["all", "current"]
		}

		// The count is stored as text; smoothDataValues later parses it from the descriptor of the
		// formatted series.
		statsDesc.put("numDP", String.valueOf(numDataPoints));

		Integer metricTypeIndex = getStatsMapIndex(metricType);
		if (metricTypeIndex != null)
			statsDesc.put("metricType", metricTypeIndex.intValue());
		
		statsDesc.put("metricID", metricType);
		
		// Lists the artifact names for the series type. The descriptor has no grid name yet, so a
		// map series type would list maps with a null grid name.
		ArtifactNameInfo artifactNameInfo = getArtifactInfo(seriesId,
				seriesType, scope, statsDesc, chartType, isFinal);
		
		statsDesc.put("timeperiod", timePeriod);
		
		Map seriesData = new HashMap();
		
		// A separate map gets the per-artifact keys, so the loop does not change statsDesc. The
		// name keys are overwritten on each iteration because the scope stays the same.
		HashMap<String, Object> stats = new HashMap<String, Object>();
		
		stats.putAll(statsDesc);

		// Every artifact's current points are stored under its name, and the DataAggregator totals
		// below read them from there.
		for (String artifactName : artifactNameInfo.artifactNames) {
			if (scope.equalsIgnoreCase(TYPE_DC)
					|| scope.equalsIgnoreCase(TYPE_GRID)) {
				stats.put("ogName", artifactName);
			} else if (scope.equalsIgnoreCase(TYPE_MAP)) {
				// Map and JVM names are "grid!map" and "host!jvm" and are split at the first '!':
				// "g1!m1" gives ogName "g1" and mapName "m1". A name without '!' makes substring
				// throw.
				stats.put("ogName", artifactName.substring(0, artifactName.indexOf("!")));
				stats.put("mapName",  artifactName.substring(artifactName.indexOf("!")+1));
			} else if (scope.equalsIgnoreCase(TYPE_HOSTNAME) || scope.equalsIgnoreCase(TYPE_APPLIANCE)) {
				stats.put("hostName", artifactName);
			} else if (scope.equalsIgnoreCase(TYPE_JVM)){
				stats.put("hostName",  artifactName.substring(0, artifactName.indexOf("!")));
				stats.put("jvmName",  artifactName.substring(artifactName.indexOf("!")+1));
			}
			
			Collection<Map> artifactData = StatsRetrieverAdapter
					.getCurrentStats(stats);
			
			// A null result is stored as an empty list, so every artifact name still appears in
			// seriesData.
			if (artifactData == null) {
				artifactData = new ArrayList<Map>() {};
			}
			seriesData.put(artifactName, artifactData);
		}
		LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "All Stats " + seriesData);
		
		Map stats2 = new LinkedHashMap();

		// The bullet's own bar uses the points stored for seriesId, so seriesId must be one of the
		// artifact names listed above for real data to appear.
		Collection dps =(Collection) seriesData.get(seriesId);
		// Without data a single dummy point is used: timestamp 1, metric 0 and limit -1.
		// normalizeBytes keeps -1 unscaled, so the limit is shown as "-1.00".
		if (dps == null || dps.size()==0) {
			dps = new ArrayList<Map>() {};
			
			Map dummyMap = new HashMap();
			dummyMap.put("timstampID", new Long(1L));
			dummyMap.put(metricType, Long.valueOf("0"));
			dummyMap.put("limit", Long.valueOf("-1"));
			
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
					"Empty map (size=0). Create dummy map entry: " + dummyMap);
			
			dps.add(dummyMap);
		}


		// The selected artifact's identity is split by scope here, not by series type.
		// formatSeriesData builds the series name from these keys, and every derived descriptor
		// below copies them.
		if (scope.equalsIgnoreCase(TYPE_DC)
				|| scope.equalsIgnoreCase(TYPE_GRID)) {
			statsDesc.put("ogName", seriesId);
		} else if (scope.equalsIgnoreCase(TYPE_MAP)) {
			statsDesc.put("ogName", seriesId.substring(0, seriesId.indexOf("!")));
			statsDesc.put("mapName",  seriesId.substring(seriesId.indexOf("!")+1));
		} else if (scope.equalsIgnoreCase(TYPE_HOSTNAME) || scope.equalsIgnoreCase(TYPE_APPLIANCE)) {
			statsDesc.put("hostName", seriesId);
		} else if (scope.equalsIgnoreCase(TYPE_JVM)){
			statsDesc.put("hostName",  seriesId.substring(0, seriesId.indexOf("!")));
			statsDesc.put("jvmName",  seriesId.substring(seriesId.indexOf("!")+1));
		}
		// Descriptor maps are the keys. statsDesc is not changed after this put, so its hash stays
		// valid. A derived descriptor whose metricID equals metricType is an equal key and
		// replaces this entry.
		stats2.put(statsDesc, dps);
		
		HashMap statDescPlusMetricTypePart = new HashMap(); 
		statDescPlusMetricTypePart.putAll(statsDesc);
		statDescPlusMetricTypePart.put("metricID", "totalLimitedUsedBytes");
		
		// The totals are passed to formatSeriesData as they come, which accepts a Map or a
		// Collection of points.
		Object totals = DataAggregator.getTotalUsedBytesForLimitedGrids(seriesData);
		stats2.put(statDescPlusMetricTypePart, totals);
		
		statDescPlusMetricTypePart = new HashMap();
		statDescPlusMetricTypePart.putAll(statsDesc);
		statDescPlusMetricTypePart.put("metricID", "totalUnlimitedUsedBytes");
		totals = DataAggregator.getTotalUsedBytesForUnlimitedGrids(seriesData);
		stats2.put(statDescPlusMetricTypePart, totals);

		statDescPlusMetricTypePart = new HashMap();
		statDescPlusMetricTypePart.putAll(statsDesc);
		statDescPlusMetricTypePart.put("metricID", "limit");
		// The limit series reads the "limit" value from the same points as the main series.
		stats2.put(statDescPlusMetricTypePart, dps);
		
		statDescPlusMetricTypePart = new HashMap();
		statDescPlusMetricTypePart.putAll(statsDesc);
		statDescPlusMetricTypePart.put("metricID", "totalCollectiveLimit");
		totals = DataAggregator.getTotalCollectiveLimit(seriesData);
		stats2.put(statDescPlusMetricTypePart, totals);

		statDescPlusMetricTypePart = new HashMap();
		statDescPlusMetricTypePart.putAll(statsDesc);
		statDescPlusMetricTypePart.put("metricID", "totalCollectiveCapacity");
		totals = DataAggregator.getTotalCollectiveCapacity();
		stats2.put(statDescPlusMetricTypePart, totals);
		
		// LinkedHashMap keeps insertion order, so the series come out as metric, limited total,
		// unlimited total, limit, collective limit, then collective capacity.
		for (Iterator it = stats2.keySet().iterator(); it.hasNext();) {
			
			List<Map<String, Object>> statsDescs = new ArrayList<Map<String, Object>>();
			Object seriesStatsDesc = it.next();
			statsDescs.add((Map<String, Object>) seriesStatsDesc);
						
			// Bullet series are always formatted at MINIMUM_UNITS_LEVEL ("mbytes"), whatever
			// unitsIndex was passed in. This keeps every byte-valued series of the bullet at one
			// level.
			Map<String, Object> formatted = formatSeriesData(scopeId, seriesType,
					seriesId, statsDescs, stats2.get(seriesStatsDesc), scaler,
					MINIMUM_UNITS_LEVEL, chartType);
			list.add(formatted);
		}
		
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Exit: " + list);
		return list;
	}
	
	/**
	 * Returns the DATA_SIZE index of the first series' units for high-low and pool charts; for
	 * other chart types, or an empty list, it returns unitsIndex unchanged.
	 */
	private static int addUnitsToSeriesData(int unitsIndex, String chartType, List<Map> seriesData) {
		final String methodName = "addUnitsToSeriesData";
		
		//Move down the chart units to individual series.
		if ((chartType.equalsIgnoreCase(CHARTTYPE_HIGHLOW) || chartType.equalsIgnoreCase(CHARTTYPE_POOL)) 
				&& seriesData.size() > 0) {
			Map series = seriesData.get(0);
			
			if (series != null && series.containsKey(KEY_UNITS)) {
				Object units = series.get(KEY_UNITS);
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "units: ", units);
				// A units string outside DATA_SIZE, such as "u_numEntries", gives -1, which lets
				// the next series pick its level again; "gbytes" gives 3.
				unitsIndex = Arrays.asList(DATA_SIZE).indexOf(units);
				
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "unitsIndex updated: ", unitsIndex);
			}
		}
		
		return unitsIndex;
	}
	/**
	 * Ranks artifacts, zones or partitions by sortBy for each time period and keeps the top
	 * contributorLimit of them. Scaler, seriesId, seriesType, timePeriod and numDP come from the
	 * first entry only. Every metric of the list is read from each kept point. Each kept point
	 * becomes one formatted series with one value per metric. For a high-low chart the points are
	 * ranked but nothing is formatted, so the returned list is empty.
	 */
	private static List<Map> retrieveDataForPoolSeries(String scope,
			String scopeId, String chartType,
			List<Map<String, String>> seriesList, String contributorLimit,
			int unitsIndex, String sortBy, boolean isFinal) {
		final String methodName = "retrieveDataForPoolSeries";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
				"Enter: " + Arrays.toString(new Object[] { scope, scopeId,
						chartType, seriesList, contributorLimit, unitsIndex,
						sortBy }));

		List<Map> list = new ArrayList<Map>();

		HashMap statsDesc = new HashMap();

		List allMetricTypes = new ArrayList(seriesList.size());
		for (Map series : seriesList) {
			allMetricTypes.add(series.get(METRICTYPE));
		}	
		// Without an explicit sort metric, ranking uses the first series' metric.
		if (sortBy == null)
			sortBy = (String) allMetricTypes.get(0);
		
		String scaler = seriesList.get(0).get(SCALER);
		String seriesId = seriesList.get(0).get(SERIESID);
		String seriesType = seriesList.get(0).get(SERIESTYPE);
		String timePeriod = seriesList.get(0).get(TIMEPERIOD);
		String numDP = seriesList.get(0).get(NUMDATAPOINTS);
		int numDataPoints = -1;
		try {
			numDataPoints = Integer.parseInt(numDP);
			numDP = NUMDATAPOINTS_ALL;
		} catch (NumberFormatException nfe) {
			// numDP is one of: ["all", "current"]
		}

		statsDesc.put("numDP", String.valueOf(numDataPoints));
		
		// Unless scopeId is "all", the scope's identity narrows every retrieval, and
		// getArtifactInfo reads the grid or host from it.
		if (!scopeId.equalsIgnoreCase(TYPE_ALL)) {

			if (scope.equalsIgnoreCase(TYPE_DC)
					|| scope.equalsIgnoreCase(TYPE_GRID)) {
				statsDesc.put("ogName", scopeId);
			} else if (scope.equalsIgnoreCase(TYPE_MAP)) {
				statsDesc.put("ogName", scopeId.substring(0, scopeId.indexOf("!")));
				statsDesc.put("mapName",  scopeId.substring(scopeId.indexOf("!")+1));
			} else if (scope.equalsIgnoreCase(TYPE_HOSTNAME) || scope.equalsIgnoreCase(TYPE_APPLIANCE)) {
				statsDesc.put("hostName", scopeId);
			} else if (scope.equalsIgnoreCase(TYPE_JVM)){
				statsDesc.put("hostName",  scopeId.substring(0, scopeId.indexOf("!")));
				statsDesc.put("jvmName",  scopeId.substring(scopeId.indexOf("!")+1));
			}
		}
			
		ArtifactNameInfo artifactNameInfo = getArtifactInfo(seriesId,
				seriesType, scope, statsDesc, chartType, isFinal);
		
		// Only the first metric is requested. The other metrics are read from the same points when
		// the series are formatted, so they must be fields of the same stats records.
		Object tmpMetricType= allMetricTypes.get(0); 
		Integer metricTypeIndex = getStatsMapIndex((String)tmpMetricType);
		
		if (metricTypeIndex != null)
			statsDesc.put("metricType", metricTypeIndex.intValue());
		
		statsDesc.put("metricID", tmpMetricType);
		
		List<String> timePeriods = getTimePeriods(timePeriod);
		
		Map<String, Collection> seriesData = new HashMap<String, Collection>();
		
		// statsDesc is reused across periods and artifacts, and keys set in an earlier pass stay.
		// Each stored point therefore gets its own copy of the descriptor, taken at that moment.
		for (String tp : timePeriods) {
			statsDesc.put("timeperiod", tp);		
			
			List<DescriptiveDatapoint> descriptiveDatapoints = new ArrayList<DescriptiveDatapoint>(); 
			
			// Zones and partitions are not artifacts of getArtifactInfo. Non-aggregated current
			// stats are fetched once and split by DataAggregator per zone or partition.
			if (seriesType.equalsIgnoreCase(TYPE_ZONE)) {
				statsDesc.put("aggregate", false);
				Collection workingOnData = StatsRetrieverAdapter.getCurrentStats(statsDesc);
				
				 List zones = DataAggregator.listZoneNames(statsDesc, workingOnData);
				 for (Iterator zit = zones.iterator(); zit.hasNext();) {
					 String zn = (String) zit.next();
					 statsDesc.put("zoneName", zn);
					 
					 Collection zonePoints = DataAggregator.getRawDataPointByZone(statsDesc, workingOnData);
					 for (Iterator pointIt = zonePoints.iterator(); pointIt.hasNext();) {
						 Map thisDatapoint = (Map) pointIt.next();
						 Map pointStatsDesc = new HashMap();
						 pointStatsDesc.putAll(statsDesc);
						 descriptiveDatapoints.add(new DescriptiveDatapoint(pointStatsDesc, thisDatapoint));
					 }
				 }
			
			} else if (seriesType.equalsIgnoreCase(TYPE_PARTITION)) {
				statsDesc.put("aggregate", false);
				Collection workingOnData = StatsRetrieverAdapter.getCurrentStats(statsDesc);
				
				 List pIDs = DataAggregator.listPartitionIds(statsDesc, workingOnData);
				 for (Iterator it = pIDs.iterator(); it.hasNext();) {
					 String pID = (String) it.next();
					 statsDesc.put("partitionId", pID);
					 
					 Collection partitionPoints = DataAggregator.getRawDataPointByPartition(statsDesc, workingOnData);
					 for (Iterator pointIt = partitionPoints.iterator(); pointIt.hasNext();) {
						 Map thisDatapoint = (Map) pointIt.next();
						 Map pointStatsDesc = new HashMap();
						 pointStatsDesc.putAll(statsDesc);
						 descriptiveDatapoints.add(new DescriptiveDatapoint(pointStatsDesc, thisDatapoint));
					 }
				 }
			
			} else {

				for (String artifactName : artifactNameInfo.artifactNames) {
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "artifactName: " + artifactName);
					
					
					// Add the host name to the statsDesc Map if the artifacts are JVMs
					if (artifactNameInfo.artifactNameKey.equals("jvmName") && artifactNameInfo.jvmHostMap.containsKey(artifactName)) {
						// JVM artifacts also need their host. jvmHostMap is filled only when
						// getArtifactInfo listed the JVMs of all hosts; otherwise the scope's
						// host stays.
						statsDesc.put("hostName",
								artifactNameInfo.jvmHostMap.get(artifactName));
					}
					// The artifact key is overwritten on each pass, so every retrieval targets
					// exactly one artifact.
					statsDesc.put(artifactNameInfo.artifactNameKey, artifactName);

					Collection dps = null;

					LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "Get stats " + statsDesc);

					// High-low charts ask for the full history, whose values are the points; every
					// other chart asks for current stats. This check is case-sensitive.
					if (chartType.equals(CHARTTYPE_HIGHLOW)) {
						Map dataPoints = StatsRetrieverAdapter.getStats(statsDesc);
						if (dataPoints != null)
							dps = dataPoints.values();
						else
							dps = new ArrayList();
					} else
						dps = StatsRetrieverAdapter.getCurrentStats(statsDesc);

					LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "Stats " + dps);
					
					// if there is no data available, plot stats for the current
					// grid with 0
					if (dps == null || dps.size() == 0) {
						Map placeholderDesc = new HashMap();
						placeholderDesc.putAll(statsDesc);
						Map virtualDPs = new HashMap();
						virtualDPs.put("timstampID", Long.valueOf("0"));
						virtualDPs.put("ogName", artifactName);

						// The value starts at "0" and switches to "-1" from the first capacity
						// metric on. Normalizable metrics get Long values, so formatSeriesData
						// scales them like real byte counts.
						String value = "0";
						for (String mt : (List<String>) allMetricTypes) {
							if (mt.equalsIgnoreCase("unused_gridCap") || mt.equalsIgnoreCase("gridCap"))
								value = "-1";
							if (isNormalizable(mt))
								virtualDPs.put(mt, Long.valueOf(value));
							else
								virtualDPs.put(mt, Double.valueOf(value));
						}
						
						
						// Points without the sort key are skipped during ranking, so the
						// placeholder gets -1 for it. That places it below any non-negative value
						// in the "high" order and first in the ascending order.
						if (sortBy != null && !virtualDPs.containsKey(sortBy)) {
							if (isNormalizable(sortBy))
								virtualDPs.put(sortBy, Long.valueOf("-1"));
							else
								virtualDPs.put(sortBy, Double.valueOf("-1"));
						}
						
						descriptiveDatapoints.add(new DescriptiveDatapoint(placeholderDesc, virtualDPs));
						continue;

					}

					for (Iterator it = dps.iterator(); it.hasNext();) {
						
						// create a new map that stores statsDesc of the
						// currently processing
						// datapoint, as well as the original statsDesc's
						Map pointStatsDesc = new HashMap();
						pointStatsDesc.putAll(statsDesc);

						descriptiveDatapoints.add(new DescriptiveDatapoint(pointStatsDesc, (Map) it.next()));
					}
				}
				
			}

			LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "All Stats " + descriptiveDatapoints);
			
			// The comparator is a SortableDataKey without a number. The plain instance sorts
			// ascending, which serves "low"; "high" reverses both number and name.
			TreeMap sortedStats = new TreeMap (new SortableDataKey());
			if (seriesId.equalsIgnoreCase(SERIES_HIGH)) {
				sortedStats = new TreeMap(new SortableDataKey(Collections.reverseOrder()));
			}
						
			for (java.util.Iterator it = descriptiveDatapoints.iterator(); it.hasNext();) {

				DescriptiveDatapoint dp = (DescriptiveDatapoint)it.next();
				// Identity fields are joined without a separator and break ties between equal
				// values. Two points with the same value and the same joined name are one key, so
				// the later point replaces the earlier.
				StringBuffer nameBuf = new StringBuffer();
				if (dp.dataPoint.containsKey("ogName"))
					nameBuf.append(dp.dataPoint.get("ogName"));
				if (dp.dataPoint.containsKey("mapName"))
					nameBuf.append(dp.dataPoint.get("mapName"));
				if (dp.dataPoint.containsKey("hostName"))
					nameBuf.append(dp.dataPoint.get("hostName"));
				if (dp.dataPoint.containsKey("jvmName"))
					nameBuf.append(dp.dataPoint.get("jvmName"));
				if (dp.dataPoint.containsKey("zoneName"))
					nameBuf.append(dp.dataPoint.get("zoneName"));
				if (dp.dataPoint.containsKey("partitionId"))
					nameBuf.append(dp.dataPoint.get("partitionId"));
				
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "name: " + nameBuf.toString());

				
				Object metricSortKey = dp.dataPoint.get(sortBy);
				//Assume that metricSortKey is either a Number or a String
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "metricDataPoint: " + metricSortKey);

				if (metricSortKey != null) {
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "metricDataPoint.getClass: " + metricSortKey.getClass());
					//assume that strings assume to have a negative value; bottom of the list in relation to numbers 
					if (metricSortKey instanceof String)
						metricSortKey = new Double(-1);

					LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "metricDataPoint.getClass2: " + metricSortKey.getClass());
					
					sortedStats.put(
							new SortableDataKey( (Number)metricSortKey, nameBuf.toString()),
							dp
					);
				}
				
			}

			
			List<DescriptiveDatapoint> tmpSorted = new ArrayList<DescriptiveDatapoint>();
			// limit is the smaller of the ranked count and contributorLimit: with 7 ranked points
			// and "5", the first 5 in sort order are kept. A non-numeric contributorLimit throws
			// NumberFormatException.
			int limit = sortedStats.size() < Integer.valueOf(contributorLimit) ? sortedStats.size() : Integer.valueOf(contributorLimit);
			Collection descriptiveDatapointSorted = sortedStats.values();

			if (limit < descriptiveDatapointSorted.size()) {
				int cnt = 0;
				for (Iterator it = descriptiveDatapointSorted.iterator(); it.hasNext();) {
					tmpSorted.add( (DescriptiveDatapoint) it.next() );
					
					if ((++cnt) == limit) break;
				}
			} else {
				tmpSorted.addAll(descriptiveDatapointSorted);
			}
			
			// An array snapshot of the kept points; the loop below formats from it.
			DescriptiveDatapoint[] topDPs = tmpSorted.toArray(new DescriptiveDatapoint[0]);
			Collection tmpDPs = seriesData.get(tp);
			if (tmpDPs == null)
				tmpDPs = new ArrayList();
			tmpDPs.addAll(tmpSorted);
			seriesData.put(tp, tmpDPs);
			
			if (!chartType.equalsIgnoreCase(CHARTTYPE_HIGHLOW)) {
				for (DescriptiveDatapoint dp : topDPs) {
					Collection beforeFormat = new ArrayList();
					beforeFormat.add(dp.dataPoint);
					
					List formatStatsDescriptor = new ArrayList();
					
					// One descriptor per metric, all for this same point. formatSeriesData loops
					// over descriptors and then points, so metrics usedBytes and freeMem give two
					// values, in series order.
					for (String mt : (List<String>) allMetricTypes) {
						HashMap pointStatsDesc = new HashMap();
						pointStatsDesc.putAll(dp.statsDesc);
						pointStatsDesc.put("metricID", mt);
						
						LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "tempStatsDesc:" + pointStatsDesc);
						formatStatsDescriptor.add(pointStatsDesc);
					}
					
					Map<String, Object> formatted = formatSeriesData(scopeId,  seriesType,
							seriesId, formatStatsDescriptor, beforeFormat, scaler,
							unitsIndex, chartType);
					list.add(formatted);
				}
			}
		}
			
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Exit: " + list);
		return list;
	}
	
	/**
	 * Appends to descriptiveDatapoints one entry per point returned for statsDesc, each with its
	 * own copy of the descriptor. An empty result appends one placeholder instead, with value 0
	 * and timestamp 0. High-low charts use the full history; other charts use current stats.
	 */
	private static void retrieveStatsForChartType(HashMap statsDesc, String chartType, List<DescriptiveDatapoint> descriptiveDatapoints) {
		final String methodName = "retrieveStatsForChartType";
		
		Collection dps = null;
		
		if (chartType.equals(CHARTTYPE_HIGHLOW)) {
			Map dataPoints = StatsRetrieverAdapter.getStats(statsDesc);
			if (dataPoints != null)
				dps = dataPoints.values();
			else
				dps = new ArrayList();
		} else
			dps = StatsRetrieverAdapter.getCurrentStats(statsDesc);
		
		LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "stats: " + dps);

		// The placeholder's timestamp 0 never becomes the "current" point in formatSeriesData,
		// whose start value is 0 and which needs a later timestamp.
		if (dps.size() == 0) {
			Map placeholderDesc = new HashMap();
			placeholderDesc.putAll(statsDesc);
			
			Map virtualDPs = new HashMap();
			
			if (isNormalizable((String)statsDesc.get("metricID")))
				virtualDPs.put((String)statsDesc.get("metricID"), Long.valueOf("0"));
			else
				virtualDPs.put((String)statsDesc.get("metricID"), Double.valueOf("0"));
			
			virtualDPs.put("timstampID", Long.valueOf("0"));
			
			descriptiveDatapoints.add(new DescriptiveDatapoint(placeholderDesc, virtualDPs));
			
		} else {
		
		
			for (Iterator it = dps.iterator(); it.hasNext();) {					
				Map pointStatsDesc = new HashMap();
				pointStatsDesc.putAll(statsDesc);

				descriptiveDatapoints.add(new DescriptiveDatapoint(pointStatsDesc, (Map) it.next()));
			}
		}
	}
	
	/**
	 * Returns at most contributorLimit points, ordered by the tmpMetricType value: descending for
	 * "high", ascending otherwise, with ties broken by the joined identity name. Points without
	 * that metric are dropped. The values must be Numbers. Example: values 5, 9, 2 with "high" and
	 * limit "2" give 9, 5.
	 */
	private static List<DescriptiveDatapoint> getMaxContributors(String seriesId, String tmpMetricType, 
			List<DescriptiveDatapoint> descriptiveDatapoints, String contributorLimit) {
		
		final String methodName = "getMaxContributors";
		
		TreeMap sortedStats = new TreeMap (new SortableDataKey());
		if (seriesId.equalsIgnoreCase(SERIES_HIGH)) {
			sortedStats = new TreeMap(new SortableDataKey(Collections.reverseOrder()));
		}
		
		for (java.util.Iterator it = descriptiveDatapoints.iterator(); it.hasNext();) {

			DescriptiveDatapoint dp = (DescriptiveDatapoint) it.next();
			StringBuffer nameBuf = new StringBuffer();
			if (dp.dataPoint.containsKey("ogName"))
				nameBuf.append(dp.dataPoint.get("ogName"));
			if (dp.dataPoint.containsKey("mapName"))
				nameBuf.append(dp.dataPoint.get("mapName"));
			if (dp.dataPoint.containsKey("hostName"))
				nameBuf.append(dp.dataPoint.get("hostName"));
			if (dp.dataPoint.containsKey("jvmName"))
				nameBuf.append(dp.dataPoint.get("jvmName"));
			if (dp.dataPoint.containsKey("zoneName"))
				nameBuf.append(dp.dataPoint.get("zoneName"));
			if (dp.dataPoint.containsKey("partitionId"))
				nameBuf.append(dp.dataPoint.get("partitionId"));
			
			LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "data point descriptor: " + nameBuf.toString());

			// Unlike the pool ranking, String values are not mapped to -1 here.
			Object metricSortKey = dp.dataPoint.get(tmpMetricType);
		
			if (metricSortKey != null) {
				sortedStats.put(
						new SortableDataKey((Number) metricSortKey, nameBuf.toString()),
						dp);
			}
		}

		
		List<DescriptiveDatapoint> tmpSorted = new ArrayList<DescriptiveDatapoint>();
		int limit = sortedStats.size() < Integer.valueOf(contributorLimit) ? sortedStats
				.size() : Integer.valueOf(contributorLimit);
		Collection descriptiveDatapointSorted = sortedStats.values();

		if (limit < descriptiveDatapointSorted.size()) {
			int cnt = 0;
			for (Iterator it = descriptiveDatapointSorted.iterator(); it
					.hasNext();) {
				tmpSorted.add((DescriptiveDatapoint) it.next());

				if ((++cnt) == limit)
					break;
			}
		} else {
			tmpSorted.addAll(descriptiveDatapointSorted);
		}		
		return tmpSorted;
	}

	/**
	 * For a non-normalizable metric, -1 becomes 0. formatSeriesData then writes its values with
	 * two decimals ("12.00") but does not scale them, because scaling also needs a normalizable
	 * metric. A normalizable metric keeps -1, and its level is later chosen from the maximum
	 * value.
	 */
	private static int getUnitsIndex(int unitsIndex, String metricID) {

		if (unitsIndex == -1 && !isNormalizable(metricID)) {
			unitsIndex = 0; // indicate that we have bytes
		}

		return unitsIndex;
	}

	/**
	 * "all" expands to "1hr" followed by every StatsUtil suffix except "1mon"; any other value is
	 * used as the single period.
	 */
	private static List<String> getTimePeriods(String seriesTimePeriod) {
		List<String> timePeriods = new ArrayList<String>();
		if (seriesTimePeriod.equalsIgnoreCase(TIMEPERIOD_ALL)) {
			timePeriods.add("1hr");
			
			// The suffixes keep their StatsUtil order, which becomes the order of the high-low
			// range labels.
			for (String tp : StatsUtil.STATS_ADDITIOANL_TIME_SUFFICES) {
				if (tp.equalsIgnoreCase("1mon"))
					continue;
				
				timePeriods.add(tp);
			}
		} else
			timePeriods.add(seriesTimePeriod);
		
		return timePeriods;
	}
	
	/**
	 * Returns the length of the longest array, which is how many ranked series the high-low
	 * transposition creates; no arrays give 0.
	 */
	private static int getMaxCollectionSize(Collection<DescriptiveDatapoint[]> values) {
		int cnt =0;
		
		for (DescriptiveDatapoint[] col : values) {
			if (col.length > cnt)
				cnt = col.length;
		}
		
		return cnt;
	}
	
	/**
	 * Wraps each point with the same stats map, not a copy. The caller keeps changing that map,
	 * but only metricID is read from it later, and metricID stays the same. A null collection
	 * gives an empty list and a warning.
	 */
	private static List<DescriptiveDatapoint> highLowCvtStatCollection(Collection<Map> dps, Map stats) {
		final String methodName = "highLowCvtStatCollection";
		
		List<DescriptiveDatapoint> rt = new ArrayList<DescriptiveDatapoint>();
		
		if (dps != null) {
			for (Map dp : dps) {
				rt.add(new DescriptiveDatapoint(stats, dp));
			}
		} else {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
					"No data points for " + stats);
		}
		
		return rt;
	}
	
	// This function will return series data for single series report generation
	private static List<Map> retrieveDataForSeries(String scope, String scopeId, String chartType, Map<String, String> series, 
			String contributorLimit, int unitsIndex, boolean isFinal) {
		
		// Formats one series entry. seriesId "all" plots the scope as a whole, "high" or "low"
		// plots the top or bottom contributors, and any other value names one artifact whose ID is
		// split by seriesType. A numeric numDP becomes "all", so history is fetched. Except in the
		// high-low "all" path, points come back as separate formatted series: one per time period
		// for a named artifact, or one per contributor and period.
		final String methodName = "retrieveDataForSeries";
		
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
				"Enter: "
						+ Arrays.toString(new Object[] { scope, scopeId,
								chartType, series, contributorLimit, unitsIndex, isFinal }));

		List<Map> seriesData = new ArrayList<Map>();
		HashMap statsDesc = new HashMap();

		String seriesType = series.get(SERIESTYPE);
		String seriesId = series.get(SERIESID);
		String metricType = series.get(METRICTYPE);
		String scaler = series.get(SCALER);
		String timePeriod = series.get(TIMEPERIOD);
		// A blank period defaults to "1hr".
		if (timePeriod == null || 
			 timePeriod.trim().length()==0)
			timePeriod = "1hr";

		
		// Sets the units rule for this metric before any formatting, as described at
		// getUnitsIndex.
		unitsIndex = getUnitsIndex(unitsIndex, metricType);
		
		String numDP = series.get(NUMDATAPOINTS);
		int numDataPoints = -1;
		try {
			// After a successful parse numDP reads "all", so the branches below fetch history
			// limited to numDataPoints.
			numDataPoints = Integer.parseInt(numDP);
			numDP = NUMDATAPOINTS_ALL;
		} catch (NumberFormatException nfe) {
			// numDP is one of: ["all", "current"]
		}

		statsDesc.put("numDP", String.valueOf(numDataPoints));

		// Scope-wide series: one entry per chart, or one per period for high-low charts.
		if (seriesId.equalsIgnoreCase(SERIES_ALL)) {
			// for each grid [grids|maps|JVMs], plot outside API with output similar to Single Series plot		

			if (!scopeId.equalsIgnoreCase(TYPE_ALL)) {
				if (scope.equalsIgnoreCase(TYPE_DC)
						|| scope.equalsIgnoreCase(TYPE_GRID)) {
					statsDesc.put("ogName", scopeId);
				} else if (scope.equalsIgnoreCase(TYPE_MAP)) {
					statsDesc.put("ogName", scopeId.substring(0, scopeId.indexOf("!")));
					statsDesc.put("mapName",  scopeId.substring(scopeId.indexOf("!")+1));
				} else if (scope.equalsIgnoreCase(TYPE_HOSTNAME) || scope.equalsIgnoreCase(TYPE_APPLIANCE)) {
					statsDesc.put("hostName", scopeId);
				} else if (scope.equalsIgnoreCase(TYPE_JVM)){
					statsDesc.put("hostName",  scopeId.substring(0, scopeId.indexOf("!")));
					statsDesc.put("jvmName",  scopeId.substring(scopeId.indexOf("!")+1));
				}
			}
			Integer metricTypeIndex = getStatsMapIndex(metricType);
			if (metricTypeIndex != null)
				statsDesc.put("metricType", metricTypeIndex.intValue());

			statsDesc.put("metricID", metricType);

			statsDesc.put("timeperiod", timePeriod); //needs to be specified for high-low chart
			// A high-low chart gets one averaged point per period and a single series whose range
			// labels are the period names.
			if (chartType.equalsIgnoreCase(CHARTTYPE_HIGHLOW)) {
				final List<String> timePeriods = getTimePeriods(timePeriod);
				
				Map<String, List<DescriptiveDatapoint>> statsByPeriod = new HashMap<String, List<DescriptiveDatapoint>>();
				for (String tp : timePeriods) {
					statsDesc.put("timeperiod", tp);
					
					LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
							"get stats for " + statsDesc);
					
					List<DescriptiveDatapoint> workingOn = null;
					boolean purgedData = false;
					
					// "all" fetches the history map and "current" the latest records.
					// validateSeriesDesc admits no other numDP values.
					if (numDP.equalsIgnoreCase(NUMDATAPOINTS_ALL)) {
						
						Map results = StatsRetrieverAdapter.getStats(statsDesc);
						if (results == null || results.isEmpty()) {
							purgedData = true;
						}
						
						if (results != null) {
							workingOn = highLowCvtStatCollection(results.values(), statsDesc);
						} else {
							LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
									"No data points for " + statsDesc + " - during [" + tp + "]");
						}

					} else if (numDP.equalsIgnoreCase(NUMDATAPOINTS_CURRENT)){
					
						Collection results = StatsRetrieverAdapter.getCurrentStats(statsDesc);
						if (results == null || results.isEmpty()) {
							purgedData = true;
						}
						
						workingOn = highLowCvtStatCollection(results, statsDesc);

					}
					
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "current stats: " + workingOn);

					// Periods without data are stored as null, and a zero placeholder is plotted
					// for them later.
					if (!purgedData)
						statsByPeriod.put(tp, workingOn);
					else {
						statsByPeriod.put(tp, null);
					}
				}
					
				Map<String, DescriptiveDatapoint[]> statsCur = new HashMap<String, DescriptiveDatapoint[]>();
				for (String tp : timePeriods) {
					Object periodStats = statsByPeriod.get(tp);
					
					if (periodStats == null) {
						LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
								"No data points for " + statsDesc + "  during: [" + timePeriod + "]");
						
						statsCur.put(tp, null);

					} else {
						statsCur.put(tp, 
							(DescriptiveDatapoint[]) ((Collection) periodStats).toArray(new DescriptiveDatapoint[0])
						);
					}
				}
				
				// The artifact list is only counted for summed metrics; for grids, more than the
				// limit throws here.
				ArtifactNameInfo artifactNameInfo = getArtifactInfo(seriesId,
						seriesType, scope, statsDesc, chartType, isFinal);
				
				
				Collection seriesPoints = new ArrayList();
				for (String tp : timePeriods) {
					
					DescriptiveDatapoint[] periodPoints = statsCur.get(tp);
					if (periodPoints != null && periodPoints.length > 0) {
						double avgCalculation;
						
						// Summed metrics are divided by the artifact count as well: points 60 and
						// 90 over 4 grids give 150/4/2 = 18.75, and a non-summed metric gives 75.
						if (isStatSummedAcrossArtifacts(statsDesc)) {
							avgCalculation = avgDatapoint(periodPoints, artifactNameInfo.artifactNames.size());
						} else {
							avgCalculation = avgDatapoint(periodPoints, 1);
						}
						
						// The first point carries the period's average. Its own data map is
						// overwritten, and its timestamp becomes the point's timestamp.
						DescriptiveDatapoint dp = periodPoints[0];
						
						dp.dataPoint.put((String)dp.statsDesc.get("metricID"), avgCalculation);
						seriesPoints.add(dp);	
					} else {
						// The placeholder has value 0 and timestamp 0, so it never becomes
						// "current".
						DescriptiveDatapoint placeholder = new DescriptiveDatapoint(statsDesc, new HashMap());
						
						placeholder.dataPoint.put((String)placeholder.statsDesc.get("metricID"), Double.valueOf("0"));
						placeholder.dataPoint.put("timstampID", Long.valueOf("0"));
						
						seriesPoints.add(placeholder);
					}
				}

				// The period names are the range, one label per point.
				Map<String, Object> formatted = formatHighLowSeriesData(scopeId, seriesType,
						seriesId, seriesPoints, timePeriods, scaler,
						unitsIndex);	

				seriesData.add(formatted);

			} else {
				
				// Zone and partition series need per-container records, which DataAggregator later
				// selects.
				if (seriesType.equalsIgnoreCase(TYPE_ZONE) || seriesType.equalsIgnoreCase(TYPE_PARTITION)) {
					LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
							"Zone/Parition found: unsetting Aggregate key");
					statsDesc.put("aggregate", false);
				}

				//{"numDP": [all|current]}
				LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
						"get stats for " + statsDesc);
				
				boolean purgedData = false;
				
				Object stats = null;
				
				if (numDP.equalsIgnoreCase(NUMDATAPOINTS_ALL)) {
					stats = StatsRetrieverAdapter.getStats(statsDesc);
					// The getStats result is treated as a TreeMap here. A null or empty result
					// adds no series.
					if (stats == null || ((TreeMap) stats).isEmpty()) {
						purgedData = true;
					}
					
				} else if (numDP.equalsIgnoreCase(NUMDATAPOINTS_CURRENT)){
					stats = StatsRetrieverAdapter.getCurrentStats(statsDesc);
					
					if (stats == null || ((Collection) stats).isEmpty()) {
						purgedData = true;
					} else {
						//check if the data needs to be rolledUp.
						if (seriesType.equalsIgnoreCase(TYPE_ZONE)) {
							stats = DataAggregator.getRawDataPointByZone(statsDesc, (Collection) stats);
						} else if (seriesType.equalsIgnoreCase(TYPE_PARTITION)) {
							stats = DataAggregator.getRawDataPointByPartition(statsDesc, (Collection) stats);							
						}
					}
				}
				
				LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
						"retrieved stats: " + stats);

				// Purged or empty results add no series at all, so a scope without data yields an
				// empty series list.
				if (!purgedData) {
					List<Map<String, Object>> formatFromSingleSeries = new ArrayList();
					formatFromSingleSeries.add(statsDesc);

					Map<String, Object> formatted = formatSeriesData(scopeId,
							seriesType, seriesId, formatFromSingleSeries, stats,
							scaler, unitsIndex, chartType);
					seriesData.add(formatted);					
				}

			}
			
		} else if (!(seriesId.equalsIgnoreCase(SERIES_HIGH) || seriesId
				.equalsIgnoreCase(SERIES_LOW))) {
		
			// plot outside API
			
			if (seriesType.equalsIgnoreCase(TYPE_DC)
					|| seriesType.equalsIgnoreCase(TYPE_GRID)) {
				// A named artifact is split by seriesType, not by scope; map and JVM IDs must
				// contain '!', which validateSeriesDesc checks.
				statsDesc.put("ogName", seriesId);
			} else if (seriesType.equalsIgnoreCase(TYPE_MAP)) {
				statsDesc.put("ogName", seriesId.substring(0, seriesId.indexOf("!")));
				statsDesc.put("mapName",  seriesId.substring(seriesId.indexOf("!")+1));
			} else if (seriesType.equalsIgnoreCase(TYPE_HOSTNAME) || seriesType.equalsIgnoreCase(TYPE_APPLIANCE)) {
				statsDesc.put("hostName", seriesId);
			} else if (seriesType.equalsIgnoreCase(TYPE_JVM)){
				statsDesc.put("hostName",  seriesId.substring(0, seriesId.indexOf("!")));
				statsDesc.put("jvmName",  seriesId.substring(seriesId.indexOf("!")+1));
			}
	

			Integer metricTypeIndex = getStatsMapIndex(metricType);
			if (metricTypeIndex != null)
				statsDesc.put("metricType", metricTypeIndex.intValue());

			statsDesc.put("metricID", metricType);

			// The "zones" metric needs non-aggregated records, from which DataAggregator derives
			// the zones.
			if (metricType.equals("zones")) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
						"Metric type zones found: unsetting aggregate key");
				statsDesc.put("aggregate", false);
			}

			// Unlike getTimePeriods, this list keeps every suffix, "1mon" included.
			List<String> timePeriods = new ArrayList<String>();
			if (timePeriod.equalsIgnoreCase(TIMEPERIOD_ALL)) {
				timePeriods.add("1hr");
				for (String tp : StatsUtil.STATS_ADDITIOANL_TIME_SUFFICES)
					timePeriods.add(tp);
			} else
				timePeriods.add(timePeriod);

			for (String timeP : timePeriods) {
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
							"timeP: " + timeP);
				
				statsDesc.put("timeperiod", timeP);

				Object stats = null;
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
						"numDP: " + numDP);
				// With any other numDP, stats stays null and formatSeriesData still produces a
				// series with empty lists and "-1" for min, max and current.
				if (numDP.equalsIgnoreCase(NUMDATAPOINTS_ALL)) {
					stats = StatsRetrieverAdapter.getStats(statsDesc);
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
							"getStats: " + stats);
				} else if (numDP.equalsIgnoreCase(NUMDATAPOINTS_CURRENT)) {
					stats = StatsRetrieverAdapter.getCurrentStats(statsDesc);
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
							"getCurrentStats: " + stats);
					if (metricType.equals("zones")) {
						stats = DataAggregator.getZonesFromRawData(statsDesc, (Collection) stats);
						LogHelper.log(logger, Level.FINEST, CLASS_NAME,
								methodName, "getZonesFromRawData: " + stats);
					}
				} else {
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
							"NO HANDLING for numDP: " + numDP);
				}
				
				// The same statsDesc object is passed in each period, and its timeperiod value
				// changes in the next pass.
				List<Map<String, Object>> formatFromSingleSeries = new ArrayList();
				formatFromSingleSeries.add(statsDesc);
				Map<String, Object> formatted = formatSeriesData(scopeId, seriesType,
						seriesId, formatFromSingleSeries, stats, scaler, unitsIndex, chartType);
				seriesData.add(formatted);				
			}

		} else {
			// for each high|low grid introspect stats based on 'timePeriod' specified
			
			if (!scopeId.equalsIgnoreCase(TYPE_ALL)) {				
				if (scope.equalsIgnoreCase(TYPE_DC)
						|| scope.equalsIgnoreCase(TYPE_GRID)) {
					statsDesc.put("ogName", scopeId);
				} else if (scope.equalsIgnoreCase(TYPE_MAP)) {
					statsDesc.put("ogName", scopeId.substring(0, scopeId.indexOf("!")));
					statsDesc.put("mapName",  scopeId.substring(scopeId.indexOf("!")+1));
				} else if (scope.equalsIgnoreCase(TYPE_HOSTNAME) || scope.equalsIgnoreCase(TYPE_APPLIANCE)) {
					statsDesc.put("hostName", scopeId);
				} else if (scope.equalsIgnoreCase(TYPE_JVM)){
					statsDesc.put("hostName",  scopeId.substring(0, scopeId.indexOf("!")));
					statsDesc.put("jvmName",  scopeId.substring(scopeId.indexOf("!")+1));
				}
			}
			
			// For JVM series under a host scope, the scope's host is already set, so only that
			// host's JVMs are listed and jvmHostMap stays empty.
			ArtifactNameInfo artifactNameInfo = getArtifactInfo(seriesId,
					seriesType, scope, statsDesc, chartType, isFinal);

			Integer metricTypeIndex = getStatsMapIndex(metricType);
			if (metricTypeIndex != null)
				statsDesc.put("metricType", metricTypeIndex.intValue());
			
			statsDesc.put("metricID", metricType);
			
			final List<String> timePeriods = getTimePeriods(timePeriod);
			
			Map<String, Collection> contributorsByPeriod = new HashMap<String, Collection>();
			// Each period is ranked on its own, so the top contributors can differ between
			// periods.
			for (String p : timePeriods) {
				statsDesc.put("timeperiod", p);
				
				List<DescriptiveDatapoint> dataPoints = new ArrayList<DescriptiveDatapoint>(); 
				
				if (seriesType.equalsIgnoreCase(TYPE_ZONE)) {
					statsDesc.put("aggregate", false);
					Collection workingOnData = StatsRetrieverAdapter.getCurrentStats(statsDesc);
					
					 List zones = DataAggregator.listZoneNames(statsDesc, workingOnData);
					 for (Iterator it = zones.iterator(); it.hasNext();) {
						 String zn = (String) it.next();
						 statsDesc.put("zoneName", zn);
						 
						 Collection zonePoints = DataAggregator.getRawDataPointByZone(statsDesc, workingOnData);
						 for (Iterator pointIt = zonePoints.iterator(); pointIt.hasNext();) {
							 Map thisDatapoint = (Map) pointIt.next();
							 Map pointStatsDesc = new HashMap();
							 pointStatsDesc.putAll(statsDesc);
							 dataPoints.add(new DescriptiveDatapoint(pointStatsDesc, thisDatapoint));
						 }
					 }
				
				} else if (seriesType.equalsIgnoreCase(TYPE_PARTITION)) {
					statsDesc.put("aggregate", false);
					Collection workingOnData = StatsRetrieverAdapter.getCurrentStats(statsDesc);
					
					 List pIDs = DataAggregator.listPartitionIds(statsDesc, workingOnData);
					 for (Iterator it = pIDs.iterator(); it.hasNext();) {
						 String pID = (String) it.next();
						 statsDesc.put("partitionId", pID);
						 
						 Collection partitionPoints = DataAggregator.getRawDataPointByPartition(statsDesc, workingOnData);
						 for (Iterator pointIt = partitionPoints.iterator(); pointIt.hasNext();) {
							 Map thisDatapoint = (Map) pointIt.next();
							 Map pointStatsDesc = new HashMap();
							 pointStatsDesc.putAll(statsDesc);
							 dataPoints.add(new DescriptiveDatapoint(pointStatsDesc, thisDatapoint));
						 }
					 }
				
				} else {
			
					for (String artifactName : artifactNameInfo.artifactNames) {

						// Add the host name to the statsDesc Map if the artifacts are JVMs listed
						// over all hosts; under a host scope, the scope's host stays.
						if (artifactNameInfo.artifactNameKey.equals("jvmName") && artifactNameInfo.jvmHostMap.containsKey(artifactName)) {
							statsDesc.put("hostName",
									artifactNameInfo.jvmHostMap.get(artifactName));
							LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
									"for [" + artifactName + "]  using descriptor: " + statsDesc);
		
						}
						statsDesc.put(artifactNameInfo.artifactNameKey, artifactName);
		
						// Appends this artifact's points, or one zero placeholder, to the period's
						// list.
						retrieveStatsForChartType(statsDesc, chartType, dataPoints);
					}
				
			}
				
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
						"current data points: " + dataPoints);
		
				// Ranks by this series' metric and keeps at most contributorLimit points.
				List<DescriptiveDatapoint> contributors = getMaxContributors(seriesId, metricType, dataPoints, contributorLimit);

				Collection tmpDPs = contributorsByPeriod.get(p);
				if (tmpDPs == null)
					tmpDPs = new ArrayList();
				tmpDPs.addAll(contributors);
				contributorsByPeriod.put(p, tmpDPs);
				
				// Other chart types get one single-point series per kept contributor and period.
				if (!chartType.equalsIgnoreCase(CHARTTYPE_HIGHLOW)) {
					for (DescriptiveDatapoint dp : contributors) {
						Collection beforeFormat = new ArrayList();
						beforeFormat.add(dp.dataPoint);
						
						List<Map<String, Object>> formatFromSingleSeries = new ArrayList();
						formatFromSingleSeries.add(dp.statsDesc);
						
						Map<String, Object> formatted = formatSeriesData(scopeId,  seriesType,
								seriesId, formatFromSingleSeries, beforeFormat, scaler,
								unitsIndex, chartType);
						seriesData.add(formatted);
					}
				}
			}

			// High-low series are transposed: series i holds the i-th ranked contributor of each
			// period and is named seriesId plus i, such as "high0".
			if (chartType.equalsIgnoreCase(CHARTTYPE_HIGHLOW)) {
				
				Map<String, DescriptiveDatapoint[]> contributorArraysByPeriod = new HashMap<String, DescriptiveDatapoint[]>();

				for (String periodKey : timePeriods) {
					contributorArraysByPeriod.put(periodKey, 
							(DescriptiveDatapoint[]) contributorsByPeriod.get(periodKey).toArray(new DescriptiveDatapoint[0])
					);
				}
				
				// Example: 3 contributors for "1hr" and 2 for a longer period give 3 series.
				// Series "high2" has only the "1hr" point, so its values list is shorter than its
				// range labels.
				int seriesLimit = getMaxCollectionSize(contributorArraysByPeriod.values());

				for (int i=0; i<seriesLimit; i++) {
							
					Collection seriesPoints = new ArrayList();
					
					for (String tp : timePeriods) {
						DescriptiveDatapoint[] dps = contributorArraysByPeriod.get(tp);
						if (dps != null && i <dps.length)
							seriesPoints.add(dps[i]);
					}
					
					// The period names are passed as range labels even where a period contributed
					// no point.
					Map<String, Object> formatted = formatHighLowSeriesData(scopeId, seriesType,
						seriesId + i, seriesPoints, timePeriods, scaler,
						unitsIndex);	
					
					seriesData.add(formatted);
				}
				
			}
		}

		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Exit: " + seriesData);
		return seriesData;
	}
	

	/**
	 * Returns the stats list index of the metric: 2 for grid, 0 for map and 1 for JVM stats,
	 * tested in that order, so a metric in several lists gets the first match. null means no list
	 * knows the metric, and callers then leave "metricType" out of the descriptor.
	 */
	static Integer getStatsMapIndex(String metricType) {
		Integer index = null;
		if (StatsDescriptorUtil.GRID_STATS_LIST.contains(metricType))
			index = new Integer(2); // index for grid stats
		else if (StatsDescriptorUtil.MAP_STATS_LIST.contains(metricType))
			index = new Integer(0); // index for map stats
		else if (StatsDescriptorUtil.JVM_STATS_LIST.contains(metricType))
			index = new Integer(1); // index for jvm stats

		return index;
	}

	private static ArtifactNameInfo getArtifactInfo(String seriesId,
			String seriesType, String scope, Map<String, Object> statsDesc,
			String chartType, boolean isFinal) {
		// The returned names drive the per-artifact loops, artifactNameKey says which descriptor
		// key receives them, and jvmHostMap is filled only when JVMs of all hosts are listed.
		// Zone, partition and "all" series types get an empty list and a null key, so loops over
		// the names do nothing.
		final String methodName = "getArtifactInfo";

		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
				"Enter: "
						+ Arrays.toString(new Object[] { seriesId, seriesType,
								scope, statsDesc, chartType }));

		ArtifactNameInfo artifactNameInfo = new ArtifactNameInfo(new ArrayList(), new HashMap(), null);
		if (seriesType.equalsIgnoreCase(TYPE_DC)
				|| seriesType.equalsIgnoreCase(TYPE_GRID)) {
			artifactNameInfo.artifactNameKey = "ogName";
			
			List allGrids = StatsHelper.listAllGrids();
			LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "all grids" + allGrids);
			// With isFinal the grids allowed by ACL are kept, intersected with the grids that have
			// stats.
			if (isFinal) {
				artifactNameInfo.artifactNames = Grids.getGridsByACL(false);
				LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "grids by acl: " + artifactNameInfo.artifactNames);
				artifactNameInfo.artifactNames.retainAll(allGrids);
			} else 
				artifactNameInfo.artifactNames = allGrids;
			
			
			// A fixed system statistics grid is excluded from the artifact list.
			if (artifactNameInfo.artifactNames.contains("IBM_SYSTEM_xsastats.server"))
				artifactNameInfo.artifactNames
						.remove(artifactNameInfo.artifactNames.indexOf("IBM_SYSTEM_xsastats.server"));
			
			// The grid limit applies to high-low charts only and is checked after ACL filtering.
			if (artifactNameInfo.artifactNames.size() > STATS_RETRIEVAL_GRIDS_NUMBER_LIMIT &&
					chartType.equalsIgnoreCase(CHARTTYPE_HIGHLOW)) {
				
				LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
						"encountered UnsupportedOperationException condition: " 
							+ artifactNameInfo.artifactNames.size() + " > "
							+ STATS_RETRIEVAL_GRIDS_NUMBER_LIMIT
							+ ", seriesId=" + seriesId);
				
				throw new UnsupportedOperationException("Unsupported statistics retrieval for the specified number of grids: "
						+ STATS_RETRIEVAL_GRIDS_NUMBER_LIMIT);
			}
		} else if (seriesType.equalsIgnoreCase(TYPE_MAP)) {
			artifactNameInfo.artifactNameKey = "mapName";
			artifactNameInfo.artifactNames = StatsHelper.listAllMapNames((String) statsDesc.get("ogName"));
		} else if (seriesType.equalsIgnoreCase(TYPE_HOSTNAME)
				|| scope.equalsIgnoreCase(TYPE_APPLIANCE)) {
			// This branch is also taken when the scope is an appliance, whatever the series type,
			// and it lists all hosts.
			artifactNameInfo.artifactNameKey = "hostName";
			artifactNameInfo.artifactNames = StatsHelper.listAllHostNames();
		} else if (seriesType.equalsIgnoreCase(TYPE_JVM)) {
			artifactNameInfo.artifactNameKey = "jvmName";

			// Without a host, JVM names are collected over all hosts, and each name is mapped to
			// its host. A JVM name found on two hosts keeps the later host.
			String hostName = (String) statsDesc.get("hostName");
			if (hostName == null) {
				artifactNameInfo.artifactNames = new ArrayList();
				List<String[]> jvmHostAndNames = (List<String[]>) (List) StatsHelper.listAllJvmNames();
				for (String[] hostAndJvm : jvmHostAndNames) {
					artifactNameInfo.artifactNames.add(hostAndJvm[1]);
					artifactNameInfo.jvmHostMap.put(hostAndJvm[1], hostAndJvm[0]);
				}
			} else {
				artifactNameInfo.artifactNames = StatsHelper.listAllJVMNamess(hostName);
			}
		}

		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Exit: " + artifactNameInfo.artifactNames.toString());
		return artifactNameInfo;
	}

	/**
	 * True when the descriptor's metricID is in summedStats; a null metricID returns false.
	 */
	static boolean isStatSummedAcrossArtifacts(Map<String, Object> statsDesc) {
		String metricID = (String) statsDesc.get("metricID");
		return summedStats.contains(metricID);
	}

	// This function is to ensure comparability of data points.
	private static Object[] normalizeBytes(double bytes, int unitsIndex) {
		// Picks the units level and scales the value to it. With unitsIndex -1 it divides by 1024
		// while the value exceeds 1024, and the number of divisions becomes the DATA_SIZE index.
		// Otherwise it divides exactly unitsIndex times. A level below MINIMUM_UNITS_LEVEL is
		// raised to it. Example: 5,000,000 bytes with -1 gives 4882.8 and then 4.77 at index 2,
		// "mbytes". 3,000 bytes stops at 2.93 at index 1, is divided once more, and ends as 0.00
		// at index 2.
		int pwrIndex = 0;
		if (unitsIndex == -1) {
			while (bytes > 1024d) {
				bytes /= 1024d;
				pwrIndex++;
			}
		} else {
			pwrIndex = unitsIndex;
			while (unitsIndex-- > 0)
				bytes /= 1024d;
		}

		if (pwrIndex < MINIMUM_UNITS_LEVEL) {
			while (pwrIndex++ < MINIMUM_UNITS_LEVEL) {
				bytes /= 1024d;
			}

			pwrIndex = MINIMUM_UNITS_LEVEL;
		}

		// The value is rounded to two decimals and parsed back, so the returned Double is already
		// rounded: 4.768 becomes 4.77.
		String formatted = _formatter.get().format(bytes);

		LogHelper.log(logger, Level.FINEST, CLASS_NAME, "normalizeBytes", "bytes:" + formatted);
		return new Object[] { new Double(formatted),
				new Integer(pwrIndex) };
	}

	// This function is to ensure comparability of data points.
	private static Object[] normalizeBytes(Number bytes, int unitsIndex) {
		// -1 marks a missing value. It is returned unscaled so it stays -1 at every units level,
		// and an automatic level falls back to MINIMUM_UNITS_LEVEL.
		if (bytes.intValue() == -1) {
			if(unitsIndex == -1) {
				unitsIndex = MINIMUM_UNITS_LEVEL;
			}
			return new Object[] { new Double(bytes.doubleValue()),
					new Integer(unitsIndex) };
		}
		return normalizeBytes(bytes.doubleValue(), unitsIndex);
	}

	/**
	 * Membership in NORMALIZEABLE_METRICS decides byte scaling and units; null returns false.
	 */
	private static boolean isNormalizable(String metricID) {
		return NORMALIZEABLE_METRICS.contains(metricID);
	}

	/**
	 * True only for "basic" and "customreport", in exact case.
	 */
	private static boolean isSmoothable(String chartType) {
		return SMOOTHABLE_CHART_TYPES.contains(chartType);
	}
	
	// This function is to format the data into suitable structure for the client side to process.
	private static Map<String, Object> formatSeriesData(String scopeId, String seriesType, String seriesId,
			List<Map<String, Object>> statsDescriptor, Object seriesData, String scaler, int unitsIndex, String chartType) {
		// Builds one series map: name, fullName and legend from the first descriptor, and, for
		// each descriptor in turn, one range entry and at most one value per data point. It also
		// sets min and max with their indexes, the value at the newest timestamp as current, and
		// units. seriesData may be a Map of points, whose values are used, or a Collection. Byte
		// metrics are scaled either to the fixed unitsIndex or, with -1, to the level of the
		// maximum value.
		final String methodName = "formatSeriesData";
		
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Enter: " + Arrays.toString(new Object[]{scopeId, seriesType, 
				seriesId, statsDescriptor, seriesData, scaler, unitsIndex,
				chartType}));
		
		// Missing data is only logged; the series is still built with empty lists.
		if (seriesData == null || (seriesData instanceof Map && ((Map) seriesData).isEmpty())) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
					"NO stats data is available to format.");
		}
		
		Map result = new HashMap();
		
		// The first descriptor alone names the series and decides normalization, so every
		// descriptor passed in should be for the same artifact.
		Map sDesc_1 = (Map)statsDescriptor.get(0);
		String name = "";
		String fullName = "";
		boolean isNormalizeable = isNormalizable((String)sDesc_1.get("metricID"));
		
		// Example names: map series give fullName "g1!m1!usedBytes" and name "m1". Host series use
		// "h1!usedBytes" for both. For a zone or partition the metric is left out of fullName.
		if (scopeId.equalsIgnoreCase(TYPE_ALL) && seriesId.equalsIgnoreCase(TYPE_ALL)) {
			fullName = TYPE_ALL + "!" + (String)sDesc_1.get("metricID");
			name = TYPE_ALL;
		} else if (seriesType.equalsIgnoreCase(TYPE_DC) || seriesType.equalsIgnoreCase(TYPE_GRID)) {
			name = (String) sDesc_1.get("ogName");
			fullName = name + "!" + (String)sDesc_1.get("metricID");
		} else if (seriesType.equalsIgnoreCase(TYPE_MAP)) {
			fullName = (String) sDesc_1.get("ogName") + "!" + 
					(String) sDesc_1.get("mapName") + "!" + 
					(String)sDesc_1.get("metricID");
			name = (String) sDesc_1.get("mapName");
		} else if (seriesType.equalsIgnoreCase(TYPE_HOSTNAME) || seriesType.equalsIgnoreCase(TYPE_APPLIANCE)) {
			fullName = (String) sDesc_1.get("hostName") + "!" +
					(String)sDesc_1.get("metricID");
			name=fullName;
		} else if (seriesType.equalsIgnoreCase(TYPE_JVM)) {
			fullName = (String) sDesc_1.get("hostName") + "!" +
					(String) sDesc_1.get("jvmName") + "!" +
					(String)sDesc_1.get("metricID");
			name = (String) sDesc_1.get("jvmName");
		} else if (seriesType.equalsIgnoreCase(TYPE_ZONE)) {
			fullName = (String) sDesc_1.get("ogName") + "!" + 
					(String) sDesc_1.get("zoneName");
			name = (String) sDesc_1.get("zoneName");
		} else if (seriesType.equalsIgnoreCase(TYPE_PARTITION)) {
			fullName = (String) sDesc_1.get("ogName") + "!" + 
					(String) sDesc_1.get("mapName") + "!" +
					(String) sDesc_1.get("partitionId");
			name = (String) sDesc_1.get("partitionId");
		}
		
		result.put(KEY_NAME, name);
		result.put(KEY_FULLNAME, fullName);
		
		Number min = null;
		Integer minIndex = new Integer(0);
		Number max = null;
		Integer maxIndex = new Integer(0);
		Object current = null;
		Long currentTimestamp = new Long(0);
		List<String> range = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		List<String> scaledValues = new ArrayList<String>();
		
		float multiplier = 1;
		
		LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
				"scaler: " + scaler);

		
		// The scaler multiplies the scaledValues only; a non-numeric scaler throws
		// NumberFormatException.
		if (scaler != null && scaler.trim().length() > 0) {
			multiplier = Float.valueOf(scaler);
			
			LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
					"multiplier: " + multiplier);
		}
		
		// A value that is neither Map nor null must be a Collection of point maps.
		Collection dataPoints = null;
		if (seriesData instanceof Map)
			dataPoints = ((Map)seriesData).values();
		else
			dataPoints = (Collection)seriesData;

		
		//Smooth the data values
		int index = 0;
		if (dataPoints != null) {
	
			// Smoothing returns new points that carry only the timestamp and the first
			// descriptor's metric.
			if (isSmoothable(chartType)) {
				dataPoints = smoothDataValues(dataPoints, sDesc_1);
			}
		
			Map stats = null;
		
			// Points are repeated for each descriptor: 2 descriptors and 3 points give 6 range
			// entries. index counts across all of them, so minIndex and maxIndex are positions in
			// these flat lists.
			for (Iterator rIt = statsDescriptor.iterator(); rIt.hasNext();) {
				stats = (Map) rIt.next();
				for (Iterator sIt = dataPoints.iterator(); sIt.hasNext();) {
					Map dp = (Map) sIt.next();
					range.add(dp.get("timstampID").toString());
					Object value = dp.get(stats.get("metricID"));
					
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
						"value: " + value);
								
					// With a fixed level, a normalizable Long is scaled now. The result is a
					// Double, so the Double branch below records it. Example: 5,000,000 bytes at
					// level 2 becomes 4.77 with units "mbytes".
					if (value instanceof Long) {
						if (unitsIndex != -1 && isNormalizeable) {
							Object[] normalized = normalizeBytes((Long) value, unitsIndex);
							value = normalized[0];
							int scaledUnits = ((Integer) normalized[1]).intValue();
							
							LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
									"bytesIndex updated: ", scaledUnits);
							
							result.put(KEY_UNITS, DATA_SIZE[scaledUnits]);
						}
					}

					// current follows the largest Long timestamp, and ties keep the earlier point.
					// The start value is 0, so a placeholder at timestamp 0 leaves current unset
					// and it is written as "-1".
					if (dp.get("timstampID") instanceof Long && currentTimestamp < (Long)dp.get("timstampID")) {
						currentTimestamp = (Long)dp.get("timstampID");
						current = value;
					}

					if (value != null) {
						LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
								"{value.getClass(), value} " , value.getClass() + "," + value);
					}

					// This branch is reached only for unscaled Longs. The scaled value is
					// multiplied in float and truncated: scaler "0.5" and value 7 give 3.
					if (value instanceof Long) {
						Long scaledValue = Float.valueOf(multiplier
								* ((Long) value).longValue()).longValue();
						if (min == null) {
							min = (Long) value;
							minIndex = new Integer(index);
						} else if (((Long) value).compareTo((Long) min) < 0) {
							min = (Long) value;
							minIndex = new Integer(index);
						}

						if (max == null) {
							max = (Long) value;
							maxIndex = new Integer(index);
						} else if (((Long) value).compareTo((Long) max) > 0) {
							max = (Long) value;
							maxIndex = new Integer(index);
						}
						
						// With a units level, values are written with two decimals; otherwise they
						// stay plain integers, which normalizeBytesArray can parse later.
						if (unitsIndex != -1){
							scaledValues.add(scaledValue != null ?  _formatter.get().format(scaledValue) : MISSING_DATA);
							values.add(value != null ? _formatter.get().format(value) : MISSING_DATA);
						}else {
							scaledValues.add(scaledValue.toString());
							values.add(value.toString());
						}
						index++;
						
					} else if (value instanceof Integer) {
						if (min == null) {
							min = (Integer) value;
							minIndex = new Integer(index);
						} else if (((Integer) value).compareTo((Integer) min) < 0) {
							min = (Integer) value;
							minIndex = new Integer(index);
						}

						if (max == null) {
							max = (Integer) value;
							maxIndex = new Integer(index);
						} else if (((Integer) value).compareTo((Integer) max) > 0) {
							max = (Integer) value;
							maxIndex = new Integer(index);
						}

						Integer scaledValue = Float.valueOf(multiplier
								* ((Integer) value).intValue()).intValue();
						if (unitsIndex != -1){
							scaledValues.add(scaledValue != null ? _formatter.get().format(scaledValue) : MISSING_DATA);
							values.add(value != null ? _formatter.get().format(value) : MISSING_DATA);
						}else {
							scaledValues.add(scaledValue.toString());
							values.add(value.toString());
						}
						index++;
						
					} else if (value instanceof Double) {
						if (min == null) {
							min = (Double) value;
							minIndex = new Integer(index);
						} else if (((Double) value).compareTo((Double) min) < 0) {
							min = (Double) value;
							minIndex = new Integer(index);
						}

						if (max == null) {
							max = (Double) value;
							maxIndex = new Integer(index);
						} else if (((Double) value).compareTo((Double) max) > 0) {
							max = (Double) value;
							maxIndex = new Integer(index);
						}
						
						Double scaledValue = (Double) value * multiplier;
						
						if (unitsIndex != -1) {
							scaledValues.add(scaledValue != null ? _formatter.get().format(scaledValue) : MISSING_DATA);
							values.add(value != null ? _formatter.get().format(value) : MISSING_DATA);
						} else {
							scaledValues.add(scaledValue.toString());
							LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName,
									"value: " + value.toString());
							values.add(value.toString());
						}
						index++;

					} else if (value instanceof Float) {
						if (min == null) {
							min = (Float) value;
							minIndex = new Integer(index);
						} else if (((Float) value).compareTo((Float) min) < 0) {
							min = (Float) value;
							minIndex = new Integer(index);
						}

						if (max == null) {
							max = (Float) value;
							maxIndex = new Integer(index);
						} else if (((Float) value).compareTo((Float) max) > 0) {
							max = (Float) value;
							maxIndex = new Integer(index);
						}

						Float scaledValue = (Float) value * multiplier;
						if (unitsIndex != -1) {
							scaledValues.add(scaledValue != null ? _formatter.get().format(scaledValue) : MISSING_DATA);
							values.add(value != null ? _formatter.get().format(value) : MISSING_DATA);
						} else {
							scaledValues.add(scaledValue.toString());
							values.add(value.toString());
						}
						index++;
					} else if (value instanceof String) {
						// String values are listed and become both min and max index, but they
						// never change min or max.
						minIndex = new Integer(index);
						maxIndex = new Integer(index);
						scaledValues.add(value.toString());
						values.add(value.toString());	
						index++;
					}
				}
			}
			
		}
		
		// Non-byte metrics get a units key such as "u_numEntries".
		if (!isNormalizeable) {
			result.put(KEY_UNITS, getUnitsKey((String)sDesc_1.get("metricID")));
		} else {
			// With automatic units, the maximum picks the level, and min, current and both value
			// lists are divided to match. Example: max 5,000,000 gives "mbytes" and the value
			// "1048576" becomes "1.0".
			if (unitsIndex == -1 && max != null) {
				// Normalize all byte values to the units level of the maximum value
				Object[] normalized =  normalizeBytes(max, unitsIndex);
				max = (Number) normalized[0];
				int scaledUnits = ((Integer) normalized[1]).intValue();
				
				LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName,
						"bytesIndex updated 2: ", scaledUnits);
				
				result.put(KEY_UNITS, DATA_SIZE[scaledUnits]);
				
				normalized = normalizeBytes(min, scaledUnits);
				min = (Number) normalized[0];		
		
				if (current instanceof Long) {
					normalized = normalizeBytes((Long) current, scaledUnits);
					current = normalized[0];
				}
				
				// Entries that do not parse as whole numbers, such as Double values, are kept as
				// they are.
				values = normalizeBytesArray(values, scaledUnits);
				scaledValues = normalizeBytesArray(scaledValues, scaledUnits);
			}			
		}
				
		result.put(KEY_LEGEND, fullName);
		result.put(KEY_RANGE, range);
		result.put(KEY_VALUES, values);
		result.put(KEY_SCALEDVALUES, scaledValues);
		result.put(KEY_MIN, min != null ? _formatter.get().format(min) : MISSING_DATA);
		result.put(KEY_MIN_INDEX, minIndex.toString());
		result.put(KEY_MAX, max != null ? _formatter.get().format(max) : MISSING_DATA);
		result.put(KEY_MAX_INDEX, maxIndex.toString());

		
		// numEntries and non-numeric current values are written as they are; other numbers get two
		// decimals.
		if (current instanceof Number && !((String)sDesc_1.get("metricID")).equals("numEntries")) {
			result.put(KEY_CURRENT, current != null ? _formatter.get().format(current) : MISSING_DATA);
		} else {
			result.put(KEY_CURRENT, current != null ? current : MISSING_DATA);
		}
		result.put(KEY_CURRENT_TIMESTAMP, currentTimestamp);
				
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Exit: " + result);
		
		return result;
	}
	
	/**
	 * Units key for metrics that are not bytes, for example "u_numEntries".
	 */
	private static String getUnitsKey(String metricID) {
		return "u_" + metricID;
	}

	
	private static Collection<Map> smoothDataValues(Collection<Map> dataPoints, Map statsDescriptor) {
		
		// Reduces the points to the numDP count by averaging the earlier points into chunks while
		// keeping the last ones raw. Example: 7 points and numDP "4" give 3 slots and chunk size
		// ceil(7/3) = 3. The last point is set aside. Points 1 to 3 are averaged at point 3's
		// timestamp; then, with too few points left for full chunks, points 4 and 5 are averaged
		// at point 5's. Points 6 and 7 follow raw, for 4 points in all.
		final String methodName = "smoothDataValues";
		
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Enter: " + Arrays.toString(new Object[]{dataPoints, statsDescriptor}));

		Collection smoothedData = new ArrayList();

		// The descriptor's numDP is "-1" for "all" and "current", which gives -2 and returns the
		// points unchanged.
		int numDPParam = Integer.parseInt((String)statsDescriptor.get(NUMDATAPOINTS)) - 1; //subtract to compensate for range value
		
		// Too few slots, or more slots than points, leave the data unchanged.
		if (numDPParam < 1
				|| numDPParam > dataPoints.size()) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Exit: " + dataPoints);
			return dataPoints;
		}
		
		//split the array into chunks
		int arrayChunks = (int) Math.ceil((double) dataPoints.size() / numDPParam);
				
		LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "ratio: " + arrayChunks);
		
		if (numDPParam > dataPoints.size())
			arrayChunks = 1;
		
		LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "smoothingIndex: " + arrayChunks);

		
		// dataLoop counts points from 1, and l is dataLoop modulo the chunk size, so l is 0 at
		// each chunk end.
		int dataLoop = 1, l = 1;
		Object timeStamp = new Integer(0);
		Number value = 0;
		boolean appendAnyway = false;
		Map lastPoint = null;
		
		// The last point is found and removed from the given collection itself, then appended to
		// the result at the end.
		for (Iterator it = dataPoints.iterator(); it.hasNext();) {
			lastPoint = (Map)it.next();
		}
		
		// When the points are a Map's values view, this remove also removes the entry from that
		// map.
		if (lastPoint != null)
			dataPoints.remove(lastPoint);

		// arrayChunks was computed from the count before the removal.
		for (Iterator it = dataPoints.iterator(); it.hasNext();) {
			 Map dp = (Map)it.next();
			l = dataLoop % arrayChunks;

			LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "dataLoop: [" + appendAnyway + ", " + l + "]");

			if (appendAnyway) {
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "adding non-smoothed data: " + dp);
				smoothedData.add(dp);
			} else {
			
				timeStamp = dp.get("timstampID");
				Object rawValue = dp.get(statsDescriptor.get("metricID"));
				
				value = (Number) objectAdd(value, rawValue);
						
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "timeStamp: [" + timeStamp + "]");
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "value: [" + value + "]");
	
				// While enough points remain to fill the open slots, whole chunks are averaged.
				// Otherwise the partial sum is written once and every later point is copied raw.
				if (dataPoints.size() - dataLoop >= numDPParam - smoothedData.size()) {
					if (l == 0 ) {
						smoothedData.add(getSmoothedDataPoint(statsDescriptor, rawValue, timeStamp, value, arrayChunks));
						value = 0;
					}
				} else {
					// A partial chunk is divided by the number of points in it, l; l is 0 only
					// when the chunk is full.
					smoothedData.add(getSmoothedDataPoint(statsDescriptor, rawValue, timeStamp, value, l==0 ? arrayChunks : l));
					value =0;
					appendAnyway = true;
				}
			}
			dataLoop++;
		}
		
		// Raw values and timestamps in the result belong to the points they came from. Smoothed
		// points hold only the timestamp and the metric.
		smoothedData.add(lastPoint);
		
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Exit: " + smoothedData);

		return smoothedData;
	}
	
	/**
	 * Builds one smoothed point from a chunk: the last timestamp and the metric converted back to
	 * the type of the chunk's last raw value. Example: Longs 10, 20 and 30 in a chunk of 3 give
	 * Long 20.
	 */
	private static Map getSmoothedDataPoint(Map statsDescriptor, Object rawValue, Object timeStamp, Object value, int chunks) {
		final String methodName = "getSmoothedDataPoint";
		
		LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Enter: " + Arrays.toString(new Object[]{statsDescriptor, rawValue, timeStamp, value, chunks}));

		Map virtualDPs = new HashMap();
		
		virtualDPs.put("timstampID", timeStamp);
		
		Object newValue = null;
		String metricID = (String)statsDescriptor.get("metricID");
		// Get and hit counts are written as the chunk's sum, not its average.
		if (metricID.equals("totalGetCount") || metricID.equals("totalHitCount")) {
			Double tmpDbl = getDouble(value);

			newValue = tmpDbl;
			if (rawValue instanceof Integer)
				newValue = Integer.valueOf(tmpDbl.intValue());
			else if (rawValue instanceof Long)
				newValue = Long.valueOf(tmpDbl.longValue());
			else if (rawValue instanceof Float)
				newValue = Float.valueOf(tmpDbl.floatValue());
		} else {
			// The Double result is truncated when converted to Integer or Long.
			Double tmpDbl = objectDivide(value, chunks);

			newValue = tmpDbl;
			if (rawValue instanceof Integer)
				newValue = Integer.valueOf(tmpDbl.intValue());
			else if (rawValue instanceof Long)
				newValue = Long.valueOf(tmpDbl.longValue());
			else if (rawValue instanceof Float)
				newValue = Float.valueOf(tmpDbl.floatValue());
		}
		
		virtualDPs.put(statsDescriptor.get("metricID"), newValue);
		
		LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "adding smoothed map: " + virtualDPs);
		
		return virtualDPs;
	}
	
	/**
	 * Both operands go through getDouble, so a non-number counts as -1.
	 */
	private static double objectDivide(Object nominator, Object denominator) {
		return getDouble(nominator) / getDouble(denominator);
	}
	
	public static double objectAdd(Object op1, Object op2) {
		return getDouble(op1) + getDouble(op2);
	}
	
	/**
	 * Returns the number as a double, and -1 for null or any other type, so adding a missing value
	 * subtracts one.
	 */
	private static double getDouble(Object op1) {
		double tmpDbl = -1;
		
		if (op1 instanceof Double)
			tmpDbl = ((Double) op1).doubleValue();
		else if (op1 instanceof Integer)
			tmpDbl = ((Integer) op1).doubleValue();
		else if (op1 instanceof Long)
			tmpDbl = ((Long) op1).doubleValue();
		else if (op1 instanceof Float)
			tmpDbl = ((Float) op1).doubleValue();
		
		return tmpDbl;
	}
	
	
	/**
	 * Rescales each whole-number string to the given level and writes it with Double.toString,
	 * giving "1.0" rather than "1.00". Other strings are kept as they are.
	 */
	private static List<String> normalizeBytesArray(List<String> values, int unitsIndex) {
		List<String> normalized = new ArrayList<String>();
		for (String v :values) {
			try {
				normalized.add(((Double)normalizeBytes(Long.parseLong(v), unitsIndex)[0]).toString());
			} catch (NumberFormatException e) {
				normalized.add(v);
			}
		}

		return normalized;
	}
	
	
	private static Map<String, Object> formatHighLowSeriesData(String scopeId, String seriesType, String seriesId,
			Collection<DescriptiveDatapoint> dataPoints, List<String> range, String scaler,
			int unitsIndex) {
	
		// Builds one high-low series from one point per range label. Each value is a map with
		// value, name and fullName from createHighLowValueObject, not a plain string. With
		// unitsIndex -1, the first normalizable point fixes the level for the rest: a first value
		// of 5,000,000 picks "mbytes" and later points are divided twice.
		final String methodName = "formatHighLowSeriesData";
		
		LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Enter: " + Arrays.toString(new Object[]{scopeId, seriesType, 
				seriesId, dataPoints, range, scaler, unitsIndex}));

		Map result = new HashMap();
		
		result.put(KEY_NAME, seriesId);
		result.put(KEY_FULLNAME, seriesId);
		
		Number min = null;
		Integer minIndex = new Integer(0);
		Number max = null;
		Integer maxIndex = new Integer(0);
		Number current = null;
		Long currentTimestamp = new Long(0);
		List<String> rangeLabels = new ArrayList<String>();

		if (range != null)
			rangeLabels.addAll(range);
		
		List<Object> values = new ArrayList<Object>();
		List<String> scaledValues = new ArrayList<String>();
		
		double multiplier = 1;
		if (scaler != null && scaler.trim().length() > 0) {
			multiplier = Float.valueOf(scaler);			
		}
		
		int index = 0;

		for (DescriptiveDatapoint ddp :dataPoints) {

			Map dp = ddp.dataPoint;
			Map sDesc = ddp.statsDesc;

			// Without period labels, the points' timestamps become the range.
			if (range == null || range.isEmpty())
				rangeLabels.add(dp.get("timstampID").toString());
						
			Object value = dp.get(sDesc.get("metricID"));
			
			// Normalization turns the value into a Double, so byte points take the Double branch
			// below; a value of 0 becomes 0.0 at "mbytes".
			if (isNormalizable((String)sDesc.get("metricID"))) {
				Object[] normalized = normalizeBytes((Number) value, unitsIndex);
				value = normalized[0];
				if (unitsIndex == -1)
					unitsIndex = ((Integer) normalized[1]).intValue();
					
				result.put(KEY_UNITS, DATA_SIZE[unitsIndex]);
			}

			// The timestamp must be a Long, and the largest one picks current; ties keep the
			// earlier point.
			if (currentTimestamp < (Long)dp.get("timstampID")) {
				currentTimestamp = (Long)dp.get("timstampID");
				current = (Number)value;
			}
			
			// Here the multiplier is applied in double before truncation.
			if (value instanceof Long) {
				Long scaledValue = Double.valueOf(multiplier
						* ((Long) value).doubleValue()).longValue();

				if (min == null) {
					min = (Long) value;
					minIndex = new Integer(index);
				} else if (((Long) value).compareTo((Long) min) < 0)  {
					min = (Long) value;
					minIndex = new Integer(index);						
				}

				if (max == null) {
					max = (Long) value;
					maxIndex = new Integer(index);
				} else if (((Long) value).compareTo((Long) max) > 0)  {
					max = (Long) value;
					maxIndex = new Integer(index);
				}

				scaledValues.add(scaledValue != null ? _formatter.get().format(scaledValue) : MISSING_DATA);
				// The value object holds the unscaled value; the scaler affects only scaledValues.
				values.add(createHighLowValueObject(scopeId, seriesType, seriesId, sDesc, value));
									
				index++;
				
			} else if (value instanceof Integer) {
				if (min == null) {
					min = (Integer) value;
					minIndex = new Integer(index);
				} else if (((Integer) value).compareTo((Integer) min) < 0)  {
					min = (Integer) value;
					minIndex = new Integer(index);						
				}

				if (max == null) {
					max = (Integer) value;
					maxIndex = new Integer(index);
				} else if (((Integer) value).compareTo((Integer) max) > 0)  {
					max = (Integer) value;
					maxIndex = new Integer(index);
				}

				Integer scaledValue = Double.valueOf(multiplier
						* ((Integer) value).doubleValue()).intValue();
				scaledValues.add(scaledValue != null ? _formatter.get().format(scaledValue) : MISSING_DATA);
				values.add(createHighLowValueObject(scopeId, seriesType, seriesId, sDesc, value));
				index++;
				
			} else if (value instanceof Double) {
				if (min == null) {
					min = (Double) value;
					minIndex = new Integer(index);
				} else if (((Double) value).compareTo((Double) min) < 0) {
					min = (Double) value;
					minIndex = new Integer(index);
				}

				if (max == null) {
					max = (Double) value;
					maxIndex = new Integer(index);
				} else if (((Double) value).compareTo((Double) max) > 0) {
					max = (Double) value;
					maxIndex = new Integer(index);
				}

				Double scaledValue = multiplier * (Double) value;
				scaledValues.add(scaledValue != null ? _formatter.get().format(scaledValue) : MISSING_DATA);
				values.add(createHighLowValueObject(scopeId, seriesType, seriesId, sDesc, value));
				index++;

			} else if (value instanceof Float) {
				if (min == null) {
					min = (Float) value;
					minIndex = new Integer(index);
				} else if (((Float) value).compareTo((Float) min) < 0) {
					min = (Float) value;
					minIndex = new Integer(index);
				}

				if (max == null) {
					max = (Float) value;
					maxIndex = new Integer(index);
				} else if (((Float) value).compareTo((Float) max) > 0) {
					max = (Float) value;
					maxIndex = new Integer(index);
				}

				Float scaledValue = Double
				.valueOf(multiplier * ((Float) value).doubleValue()).floatValue();
				scaledValues.add(scaledValue != null ? _formatter.get().format(scaledValue) : MISSING_DATA);
				values.add(createHighLowValueObject(scopeId, seriesType, seriesId, sDesc, value));
				
				index++;
			}
		}

		result.put(KEY_LEGEND, seriesId);
		result.put(KEY_RANGE, rangeLabels);
		result.put(KEY_VALUES, values);
		result.put(KEY_SCALEDVALUES, scaledValues);
		result.put(KEY_MIN, min != null ? _formatter.get().format(min) : MISSING_DATA);
		result.put(KEY_MIN_INDEX, minIndex.toString());
		result.put(KEY_MAX, max != null ? _formatter.get().format(max) : MISSING_DATA);
		result.put(KEY_MAX_INDEX, maxIndex.toString());
		result.put(KEY_CURRENT, current != null ? _formatter.get().format(current) : MISSING_DATA);
		result.put(KEY_CURRENT_TIMESTAMP, currentTimestamp);

		LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Exit: " + result);
		return result;
	}
	
	/**
	 * Returns the label map for one high-low value: value with two decimals, name and fullName.
	 * Names follow the series type: a map gives "g1!m1" and "m1", a JVM "h1!j1" and "j1". Zone and
	 * partition points keep empty names.
	 */
	private static Object createHighLowValueObject(String scopeId, String seriesType, String seriesId, Map sDesc, Object value) {
		
		String name = "";
		String fullName = "";
		
		if (scopeId.equalsIgnoreCase(TYPE_ALL) && seriesId.equalsIgnoreCase(TYPE_ALL)) {
			name = TYPE_ALL;
		} else if (seriesType.equalsIgnoreCase(TYPE_DC) || seriesType.equalsIgnoreCase(TYPE_GRID)) {
			fullName = (String)sDesc.get("ogName");
			name = fullName;
		} else if (seriesType.equalsIgnoreCase(TYPE_MAP)) {
			fullName = sDesc.get("ogName") + "!" +
					sDesc.get("mapName");
			name = (String) sDesc.get("mapName");
		} else if (seriesType.equalsIgnoreCase(TYPE_HOSTNAME) || seriesType.equalsIgnoreCase(TYPE_APPLIANCE)) {
			fullName = (String)sDesc.get("hostName");
			name=fullName;
		} else if (seriesType.equalsIgnoreCase(TYPE_JVM)) {
			fullName = sDesc.get("hostName") + "!" +
					sDesc.get("jvmName");
			name = (String) sDesc.get("jvmName");
		}

		
		// Non-numeric values are written with toString.
		Map format = new HashMap();

		if (value instanceof Number){
			LogHelper.log(logger, Level.FINEST, CLASS_NAME, "createHighLowValueObject", "value (number):" + _formatter.get().format(value));
					format.put(KEY_VALUE, value != null ? _formatter.get().format(value) : MISSING_DATA);
		}else{
			LogHelper.log(logger, Level.FINEST, CLASS_NAME, "createHighLowValueObject", "value (NAN):" + value);
			format.put(KEY_VALUE, value.toString());
		}
		
		format.put(KEY_NAME, name);
		format.put(KEY_FULLNAME, fullName);
		
		return format;
	}

	/**
	 * Pairs a raw data point with the descriptor used to fetch it, so formatting and ranking can
	 * read metricID and identity keys. toString shows only the point.
	 */
	private static class DescriptiveDatapoint {
		Map statsDesc = null;
		Map dataPoint = null;

		/**
		 * Both maps are kept as references; callers that reuse a descriptor pass a copy where
		 * later changes must not show.
		 */
		public DescriptiveDatapoint(Map sDesc, Map dPoint) {
			this.statsDesc = sDesc;
			this.dataPoint = dPoint;

		}

		@Override
		public String toString() {
			return dataPoint.toString();
		}
		
	}
	
	/**
	 * Result of getArtifactInfo: the names, the descriptor key that receives each name, and a
	 * JVM-to-host map for JVMs listed over all hosts.
	 */
	private static class ArtifactNameInfo {
		public List<String> artifactNames;
		public Map<String, String> jvmHostMap;
		public String artifactNameKey;

		public ArtifactNameInfo(List<String> artifactNames,
				Map<String, String> jvmHostMap, String artifactNameKey) {
			this.artifactNames = artifactNames;
			this.jvmHostMap = jvmHostMap;
			this.artifactNameKey = artifactNameKey;
		}
	}

	
	/**
	 * Returns the mean of the points' metric divided by artifactNumber. Example: values 60 and 90
	 * with 4 artifacts give 150/4/2 = 18.75.
	 */
	private static double avgDatapoint(DescriptiveDatapoint[] datapoints, int artifactNumber) {
		final String methodName = "avgDatapoint";
		
		LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Enter: " + Arrays.asList(datapoints) + " - artifacts: " + artifactNumber);
				
		// An empty array or a zero artifact count returns 0 instead of dividing by zero.
		if (datapoints.length==0 || artifactNumber==0) {
			LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Exit: " + "No datapoints or no artifacts returning 0");			

			return 0;
		}
				
		double total = 0;
		for (DescriptiveDatapoint datapoint : datapoints) {
			Map dp = datapoint.dataPoint;

			Map statsDesc = datapoint.statsDesc;

			LogHelper.log(logger, Level.FINEST, CLASS_NAME, methodName, "avgDAtaPointFor: DP " + dp.toString());

			
			// Every point must hold its metric as a Number.
			total += ((Number) dp.get(statsDesc.get("metricID"))).doubleValue();
		}
		

		LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Exit: " + total/artifactNumber/datapoints.length);
		return total/artifactNumber/datapoints.length;
	}
	
	/**
	 * Serves as both a TreeMap key and its comparator. Keys hold a number and a joined identity
	 * name, and the comparator instance carries an optional comparator c. Example without c:
	 * (5,"a"), (3,"z") and (5,"b") sort as 3z, 5a, 5b; with reverseOrder they sort as 5b, 5a, 3z.
	 */
	private static class SortableDataKey implements Comparator {
		String name = null;
		Number number = null;
		
		Comparator c = null;
		
		SortableDataKey(Number n, String name) {
			this.name = name;
			this.number = n;
		}
		
		public SortableDataKey(Comparator c) { 
			this.c = c;
		}
		
		public SortableDataKey() { }
		
		@Override
		public int compare(Object o1, Object o2) {
			// Objects that are not keys compare as equal.
			if (o1 instanceof SortableDataKey && o2 instanceof SortableDataKey) {
				
				SortableDataKey sdk_1 = (SortableDataKey) o1; 
				SortableDataKey sdk_2 = (SortableDataKey) o2;
				
				
				int rt = 0;
				// Without c, numbers are compared only when both have the same boxed type; mixed
				// types give 0 and fall through to the names.
				if (c == null) {
					if (sdk_1.number instanceof Integer && sdk_2.number instanceof Integer) {
						rt = ((Integer)sdk_1.number).compareTo((Integer)sdk_2.number);
					} else if (sdk_1.number instanceof Long && sdk_2.number instanceof Long) {
						rt = ((Long)sdk_1.number).compareTo((Long)sdk_2.number);
					} else if (sdk_1.number instanceof Double && sdk_2.number instanceof Double) {
						rt = ((Double)sdk_1.number).compareTo((Double)sdk_2.number);
					} else if (sdk_1.number instanceof Float && sdk_2.number instanceof Float) {
						rt = ((Float)sdk_1.number).compareTo((Float)sdk_2.number);
					} else if (sdk_1.number instanceof Byte && sdk_2.number instanceof Byte) {
						rt = ((Byte)sdk_1.number).compareTo((Byte)sdk_2.number);
					} else if (sdk_1.number instanceof Short && sdk_2.number instanceof Short) {
						rt = ((Short)sdk_1.number).compareTo((Short)sdk_2.number);
					}
				} else 
					rt = c.compare(sdk_1.number, sdk_2.number);
				
				//now compare names
				if (rt == 0) {
					// A reversed comparator reverses the name order too, so equal values come out
					// with names in descending order.
					if (c == null)
						return sdk_1.name.compareTo(sdk_2.name);
					else
						return c.compare(sdk_1.name, sdk_2.name);						
				} else
					return rt;
								
			} else {
				return 0;
			}
		}
	}

	/**
	 * Splits the descriptor on ';' into series and each series on ':' into positional fields;
	 * fields past the sixth are ignored. Missing trailing fields become "", except the one at the
	 * failing position: i has already advanced when parms[i++] throws. Example:
	 * "usedBytes:current:1hr" leaves seriesType unset (null), while seriesID and scaler become "".
	 */
	private static List<Map<String, String>> parseDescriptor(
			String seriesDescriptor) {
		final String methodName = "parseDescriptor";
		
		List<Map<String, String>> series = new ArrayList<Map<String, String>>();
		// split drops trailing empty strings, so "a:b:c:d:e:" has 5 fields and leaves scaler
		// unset.
		String[] dataPoints = seriesDescriptor.split(";");

		for (String dataPoint : dataPoints) {
			int i = 0;

			String[] parms = dataPoint.split(":");
			Map<String, String> params = new HashMap<String, String>();

			try {
				// Properties are required in order
				params.put(DATASERIESPARMS[i], parms[i++]);
				params.put(DATASERIESPARMS[i], parms[i++]);
				params.put(DATASERIESPARMS[i], parms[i++]);
				params.put(DATASERIESPARMS[i], parms[i++]);
				params.put(DATASERIESPARMS[i], parms[i++]);
				params.put(DATASERIESPARMS[i], parms[i++]);
			}catch (ArrayIndexOutOfBoundsException aiobe){
				// Starts at the index after the one that threw.
				for (int j = i; j < DATASERIESPARMS.length; j++) {
					params.put(DATASERIESPARMS[j], "");
				}
			}

			LogHelper.log(logger, Level.FINER, CLASS_NAME, methodName, "Parsed Data Series: " + params);

			series.add(params);
		}

		return series;
	}

	/**
	 * Builds the chart's x-axis values. The default "range" merges every series' range lists into
	 * a TreeSet, which removes duplicates and sorts them as strings, so "1000" comes before "999".
	 * "fullName", "name" and "legend" list that key of each series in series order; any other type
	 * gives an empty list.
	 */
	private static Collection<String> computeTotalRange(String rangeType,
			List<Map> series) {
		
		if (rangeType == null || rangeType.trim().length() == 0)
			rangeType = AXIS_SERIESRANGE;

		Collection<String> totalRange = new ArrayList<String>();
		if (rangeType.equalsIgnoreCase(AXIS_SERIESRANGE)) {
			totalRange = new TreeSet<String>();
			for (Map map : series) {
				totalRange.addAll((List<String>) map.get(KEY_RANGE));
			}
		} else {
			// rangeType is tested per series, but the same branch is taken each time.
			for (Map map : series) {
				if (rangeType.equalsIgnoreCase(AXIS_FULLNAME)) {
					totalRange.add((String) map.get(KEY_FULLNAME));
				} else if (rangeType.equalsIgnoreCase(AXIS_NAME)) {
					totalRange.add((String) map.get(KEY_NAME));
				} else if (rangeType.equalsIgnoreCase(AXIS_LEGEND)) {
					totalRange.add((String) map.get(KEY_LEGEND));
				}
			}
		}

		return totalRange;
	}

	// Adds pool totals and units for the pool and custom report chart types
	private static void setAdditionalInfo(Map result, List<Map<String, String>> series,
			String chartType, int unitsIndex, String scopeId) {
		// Pool charts whose first metric is a byte or memory metric get a totalpool value, and
		// units as an Integer index that getChartData turns into a name. Custom reports get units
		// index 0, which becomes "bytes". Other charts are left unchanged.
		final String methodName = "setAdditionalInfo";
		
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName,
				"Enter: "
						+ Arrays.toString(new Object[] { result, series,
								chartType, unitsIndex, scopeId }));
		
		if (chartType != null) {
			if (chartType.equalsIgnoreCase(CHARTTYPE_POOL)) {
				// The pool series is the first element again here, as getChartData restores it
				// before this call.
				String metricType = series.iterator().next().get(METRICTYPE);
				// On an appliance the pool total is the scope's total available capacity, written
				// as a two-decimal string.
				if (Utility.isAppliance()) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Running on appliance.");
					if (metricType.equalsIgnoreCase("usedBytes")) {
						// unitsIndex is the level from the pool series, so the total is shown in
						// the same units; -1 picks the level from the total itself.
						Object[] value = normalizeBytes(
								DataAggregator.getArtifactTotalAvailableCapacity(scopeId), unitsIndex);
						
						Double v = (Double)value[0];
						Integer u = (Integer)value[1];
						double totalStorage = v.doubleValue();
						
						LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "totalStorage: " + totalStorage);
						
						String total = _formatter.get().format(totalStorage);
						
						LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "total: " + total);

						result.put(KEY_TOTALPOOL, total);
						result.put(KEY_UNITS, u);
						
					}
				} else {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "NOT Running on appliance.");
					if (metricType.equalsIgnoreCase("usedBytes")
							|| metricType.equalsIgnoreCase("freeMem")
							|| metricType.equalsIgnoreCase("usedMem")) {
						// Elsewhere, the total is the maxMem of the first JVM stats record
						// returned (metric type index 1), stored as a Double.
						HashMap rMap = new HashMap();
						rMap.put(METRICTYPE, 1);
						rMap.put("metricID", "maxMem");
						Collection rs = StatsRetrieverAdapter.getCurrentStats(rMap);
						if (rs != null && rs.size() > 0) {
							Map m = (Map) rs.iterator().next();
							// maxMem must be whole-number text to pass through new Long.
							Object[] value = normalizeBytes(new Long(m.get("maxMem").toString()).longValue(), unitsIndex);
							Double v = (Double)value[0];
							Integer u = (Integer)value[1];
							double maxMem = v.doubleValue();
							
							result.put(KEY_TOTALPOOL, maxMem);
							result.put(KEY_UNITS, u);
						} else {			
							LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
				    				"No data retrieved  for " + rMap);

							// Without data the total is 0 and the units index is 0, shown as
							// "bytes".
							result.put(KEY_TOTALPOOL, 0);
							result.put(KEY_UNITS, 0);
						}
					}
				}
			} else if (chartType.equalsIgnoreCase(CHARTTYPE_CUSTOMREP)) {
				// Custom reports always use plain byte units.
				result.put(KEY_UNITS, 0);
			}
		}
		
		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Exit: ", result );
		
	}

	private static boolean validateParms(String scope, String scopeId, String chartType, 
			String contributorLimit, List<Map<String, String>> series) {
		// Returns false when a scope other than null or "all" has no scopeId, or when any series
		// fails validateSeriesDesc.
		final String methodName = "validateParms";
		
		// An empty string counts as a missing scopeId.
		if (scope != null && !scope.equalsIgnoreCase("all")
				&& (scopeId == null || scopeId.length() == 0)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Invalid scope: " + scope + "  && scopeID: " + scopeId);
			return false;
		}
		
		if (chartType == null)
			chartType = CHARTTYPE_BASIC;
	
		// One invalid series rejects the whole chart.
		for (Map<String, String> dataSeries : series) {
			if (!validateSeriesDesc(dataSeries))
				return false;
		}

		return true;
	}
	
	private static boolean validateSeriesDesc(Map<String, String> series) {
		// Checks one parsed series: the metric must be in a stats list and the series type must be
		// known. A specific map or JVM ID must contain '!'. numDP must be "all", "current" or a
		// positive integer, and the time period must be blank, "all", "1hr" or a StatsUtil suffix.
		// A null seriesType or seriesId throws NullPointerException.
		final String methodName = "validateSeriesDesc";
		
		String metricType = series.get(METRICTYPE);
		// A null metric matches none of the lists and fails here.
		if (!(StatsDescriptorUtil.GRID_STATS_LIST.contains(metricType)
				|| StatsDescriptorUtil.MAP_STATS_LIST
						.contains(metricType) || StatsDescriptorUtil.JVM_STATS_LIST
					.contains(metricType))) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
					"Unknown metric type: " + metricType + " - for series: " + series);
			return false;
		}
	
		String seriesType = series.get(SERIESTYPE);
		if (!(seriesType.equalsIgnoreCase(TYPE_DC) || seriesType.equalsIgnoreCase(TYPE_GRID)
				|| seriesType.equalsIgnoreCase(TYPE_JVM) || seriesType.equalsIgnoreCase(TYPE_APPLIANCE)
				|| seriesType.equalsIgnoreCase(TYPE_HOSTNAME) || seriesType.equalsIgnoreCase(TYPE_MAP)
				|| seriesType.equalsIgnoreCase(TYPE_JVM) || seriesType.equalsIgnoreCase(TYPE_ZONE)
				|| seriesType.equalsIgnoreCase(TYPE_PARTITION) || seriesType.equalsIgnoreCase(TYPE_ALL))) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
					"Unknown series type: " + seriesType + " - for series: " + series);
			return false;
		}
	
		String seriesId = series.get(SERIESID);
		// "all", "high" and "low" need no qualified ID.
		if (!seriesId.equalsIgnoreCase(SERIES_ALL)
				&& !seriesId.equalsIgnoreCase(SERIES_HIGH)
				&& !seriesId.equalsIgnoreCase(SERIES_LOW)) {
			if ((seriesType.equalsIgnoreCase(TYPE_MAP) || seriesType
					.equalsIgnoreCase(TYPE_JVM)) && !seriesId
					.contains(SERIES_ID_DELIM)) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
						"NO fully qualified seriesID: " + seriesId
								+ " - for series: " + series);
	
				return false;
			}
		}
	
		String numDP = series.get(NUMDATAPOINTS);
		// A null numDP passes; "0" and "-3" fail, and "7" passes.
		if (numDP != null
				&& !(numDP.equalsIgnoreCase(NUMDATAPOINTS_ALL) || numDP
						.equalsIgnoreCase(NUMDATAPOINTS_CURRENT))) {
			int numDataPoints = -1;
			try {
				numDataPoints = Integer.parseInt(numDP);
				if (numDataPoints < 1) {
					LogHelper.log(logger, Level.WARNING, CLASS_NAME,
							methodName,
							"Invalid {'all', 'current', int>0} numDP: " + numDP
									+ " - for series: " + series);
					return false;
				}
			} catch (NumberFormatException nfe) {
	
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
						"Invalid {'all', 'current', int>0} numDP: " + numDP
								+ " - for series: " + series);
				return false;
			}
		}
	
		String timePeriod = series.get(TIMEPERIOD);
		// "all" must match exactly in lower case; "1hr" may differ in case; suffixes must match
		// exactly.
		if (timePeriod != null
				&& timePeriod.trim().length() > 0
				&& !(timePeriod.equals(TIMEPERIOD_ALL)
						|| timePeriod.equalsIgnoreCase("1hr") || Arrays.asList(
						StatsUtil.STATS_ADDITIOANL_TIME_SUFFICES).contains(
						timePeriod))) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, methodName,
					"Unsupported {see StatsUtil valid list} timePeriod: "
							+ timePeriod + " - for series: " + series);
			return false;
		}
	
		return true;
	}
	
	/**
	 * Renders a message in the user's language taken from the global context; if rendering fails,
	 * the key itself is returned.
	 */
	private static String getUserMessage (String msgKey, List<String> msgParam) {
		String rt = msgKey;
		try {
			rt = MessageUtils.message((String)GlobalContext.zget("/user/lang"), msgKey, msgParam);
		} catch (Exception e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getUserMessage", "Failed to render user message ID: " + msgKey);
		}
				
		return rt;
	}
}
