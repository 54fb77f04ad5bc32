package xsa.monitor.overview.resources;

import com.ibm.ws.xs.stats.StatsUtil;
import com.ibm.ws.xs.stats.client.StatsHelper;
import com.ibm.ws.xs.stats.client.StatsRetriever;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import xsa.monitor.services.resources.Grids;

import zero.core.logging.LogHelper;

/**
 * Builds sparkline data for the top contributing grids
 */
public class SparklineCollection {
	private static final String CLASS_NAME = SparklineCollection.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * These keys become the JSON field names of the result. In itemStore, each item is identified
	 * by its timestamp field and labelled by its name field.
	 */
	static String TYPE_DC = "datacache";
	static String TYPE_GRID = "grid";
	static String TYPE_APPLIANCE = "appliance";
	static String TYPE_MAP = "map";
	static String KEY_TIMESTAMP = "timestamp";
	static String KEY_VALUE = "value";
	static String KEY_ITEMS = "items";
	static String KEY_ID = "identifier";
	static String KEY_LABEL = "label";
	static String KEY_NAME = "name";
	static String KEY_ITEMSTORE = "itemstore";
	static String KEY_AVG = "avg";
	static String KEY_MIN = "min";
	static String KEY_MININDEX = "minIndex";
	static String KEY_MAX = "max";
	static String KEY_MAXINDEX = "maxIndex";
	static String KEY_CURRENT = "current";
	static String KEY_TIMEINTERVAL = "interval";
	static String KEY_TIMEUNITS = "timeUnits";
	static String KEY_SPARKITEMS = "sparkItems";
	static String KEY_METRIC = "metric";
	
	static String TIMEUNIT_MIN = "min";
	static String TIMEUNIT_SEC = "sec";
	static String TIMEUNIT_HR = "hr";
	static String TIMEUNIT_DAY = "day";

	/**
	 * Calculates the top contributing DataGrids/Grids to the desired metric
	 * @param type DataGrids(default) or Grids
	 * @param metric metric type to perform the comparison on 
	 * @param count number of top DataGrids/Grids to display 
	 * @param descending sort the contributors in the resulting set
	 * @return the list of top DataGrids/Grids that contribute most to the desired metric
	 */
	public static Object getContributors(String type,
											String metric,
											String count,
											String descending) {
		String METHOD_NAME = "getContributors";
		LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "Enter" + Arrays.toString(new Object[]{type, metric, count, descending}));
		// If the type is neither datacache nor grid, this map is returned empty.
		final Map RESULT = new HashMap();
		
		// defaults
		int contributorMax = 5;
		boolean isDescendingOrder = true;
		String chartType = TYPE_DC;
		String metricType = "avgTP";
		
		// assign non-null values for given parms
		if(type != null){
			chartType = type;
		}
		if(metric != null){
			metricType = metric;
		}
		if(count != null){
			// count must parse as an int.
			contributorMax = Integer.valueOf(count).intValue();
		}
		if(descending != null){
			// Any value other than "true", in any case, gives ascending order.
			isDescendingOrder = Boolean.valueOf(descending).booleanValue();
		}
		
		if(chartType.equals(TYPE_DC) || chartType.equals(TYPE_GRID)){
			final String TOP_CONTRIBUTOR_PREFIX = "";
			Map<String, TreeMap> gridMetricValPairs = new HashMap<String, TreeMap>();
			// The widest time span, in ms, over all grids.
			long keysSpan = 0;

			List allGrids = Grids.getGridsByACL(false);
			LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "grids by acl: " + allGrids);
			// Keeps only the grids the stats helper knows about, in their ACL order.
			allGrids.retainAll(StatsHelper.listAllGrids());

			//subset of allGrids
			if (allGrids != null && !allGrids.isEmpty()){
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "allGrids = " + Arrays.toString(allGrids.toArray(new String[0])));
			
				// reduce list based on constraints and existence of ObjectGrid
				List<String> filteredGrids = new ArrayList<String>();
			for(String aGrid : (List<String>)allGrids){

				if (aGrid.contains("partition.info") || StatsUtil.isStatsGrid(aGrid) || aGrid.equals("IBM_SYSTEM_xsastats.cache"))
				{
					// skip any internal-only grids
				}
				else {
					filteredGrids.add(aGrid);
				}
			}
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "initial filteredGrids = " + Arrays.toString(filteredGrids.toArray(new String[0])));
		
				// determine the order desired by sample metric type and its value
				if(filteredGrids.size() > contributorMax){
					// contains a list or maps, each with metric name and its value
					List<Map> currentStatsMaps = new ArrayList<Map>();
					for(String aGrid: filteredGrids){
			
						HashMap searchParams = new HashMap();
						searchParams.put("ogName", aGrid);
						searchParams.put("metricType", 2);
				
						Collection<Map> currentStatsMapCollection = StatsRetriever.getCurrentStats(searchParams);
						currentStatsMaps.addAll(currentStatsMapCollection);
					}
					
					// Sorts ascending, then reverses for descending. Values the comparator cannot
					// compare count as equal, and the stable sort keeps their relative order.
					Collections.sort(currentStatsMaps, new CurrentMetricComparator(metricType));
					if(isDescendingOrder){
						Collections.reverse(currentStatsMaps);
					}
					filteredGrids.clear();
					int maxCounter = 0;
					// Counts distinct grids: a grid with several current maps takes one slot.
					for(Map oneCurrentMetric: currentStatsMaps){
						String currentMetricGrid = (String)oneCurrentMetric.get("ogName");
						if(filteredGrids.contains(currentMetricGrid))
							continue;
						filteredGrids.add(currentMetricGrid);
						// we are done filling when we hit max
						if(++maxCounter == contributorMax)
							break;
					}
				}
			
				LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "final filteredGrids = " + Arrays.toString(filteredGrids.toArray(new String[0])));

		
				for(String gridName:filteredGrids ){
		
					HashMap searchParams = new HashMap();
					searchParams.put("ogName", gridName);
					searchParams.put("metricType", 2);
		
					LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "get data = " + searchParams);
                    
					// Keys are timestamps in ms in ascending order, so firstKey and lastKey bound
					// the sampled period.
					TreeMap<Long, Map> metricValPairs = StatsRetriever.getStats(searchParams);

					LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "got data = " + metricValPairs);
					if( (metricValPairs != null) && (!metricValPairs.isEmpty()) )
					{
						long firstKey = metricValPairs.firstKey();
						long lastKey = metricValPairs.lastKey();
						// For example, keys 1,000,000 and 1,600,000 give a span of 600,000 ms.
						long spanOfKeys = lastKey - firstKey;
						if(keysSpan < spanOfKeys){
							keysSpan = spanOfKeys;
						}
						gridMetricValPairs.put( TOP_CONTRIBUTOR_PREFIX + gridName , metricValPairs);
					}
				}
			}

			long chartTimeInterval = 0l;
			if(keysSpan > 0){
				final long MILLI_TO_SEC = 1000;
				// Converts ms to whole minutes, truncated. For example, 600,000 ms is 10 minutes
				// and 90,000 ms is 1. The unit is always minutes.
				chartTimeInterval = (keysSpan / MILLI_TO_SEC) / 60;
			}
			String timeUnit = TIMEUNIT_MIN;

			String timeIntervalString = String.valueOf(chartTimeInterval);
			RESULT.put(KEY_METRIC, metricType);
			RESULT.put(KEY_TIMEINTERVAL, timeIntervalString);
			RESULT.put(KEY_TIMEUNITS, timeUnit);
		
			List sparkItems = buildSparkItemArray(metricType, gridMetricValPairs);
		
			// Orders the items by their formatted current value, parsed back to a number.
			Collections.sort(sparkItems, new JSONCurrentComparator());
			if(isDescendingOrder){
				Collections.reverse(sparkItems);
			}
		
			RESULT.put(KEY_SPARKITEMS, sparkItems);
		}
		
		LogHelper.log(logger, Level.INFO, CLASS_NAME, METHOD_NAME, "Exit" + RESULT);
		return RESULT;
	}
	
	/**
	 * Parses in-memory stats and converts it's data into an array of JSON objects for sparkline rendering;
	 * metrics OTHER than the provided top contributing metric are filtered out
	 */
	public static List<Map<String, Object>> buildSparkItemArray(String metricType, 
			Map<String, TreeMap> identifierAndMetricPairs){
		// "#.00" always prints two decimals and drops a leading zero. For example, 3.14159 becomes
		// "3.14" and 0.5 becomes ".50". English symbols keep the '.' that JSONCurrentComparator
		// parses back, whatever the server's locale.
		NumberFormat metricFormatter = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		List<Map<String, Object>> resultsSparkItemArray = new ArrayList<Map<String, Object>>();
        
		Iterator grids = identifierAndMetricPairs.keySet().iterator();
		while(grids.hasNext())
		{
			Map oneSparkItem = new HashMap();
			Map itemStore = new HashMap();
			itemStore.put(KEY_ID, KEY_TIMESTAMP);
			itemStore.put(KEY_LABEL, KEY_NAME);
			List items = new ArrayList();


			String sparkitemName = (String)grids.next();
			TreeMap metricValPairs = (TreeMap)identifierAndMetricPairs.get(sparkitemName);
		
			// The current value is the sample at the latest timestamp. It must be numeric for the
			// formatter.
			Object lastKey = metricValPairs.lastKey();
			Map currentValue = (Map)metricValPairs.get(lastKey);
		
			oneSparkItem.put(KEY_CURRENT, metricFormatter.format( currentValue.get(metricType) ) );
			// find average, min and max during given time interval and also keep the index for min and max
			Number totalOfValues = null;
			int averageDivisor = 0; // will use for average calculation
			Number minValue = null;
			Number maxValue = null;
			Integer minIndex = null;
			Integer maxIndex = null;
			final int FIRST_ELEM_INDEX = 0;
		
			
			Set timeKeys = metricValPairs.keySet();
			Iterator keysItr = timeKeys.iterator();

			int index = FIRST_ELEM_INDEX;
			while(keysItr.hasNext()){
				Long timeKey = (Long)keysItr.next();
			
				Map<String, Object> metricUsedAndValuePair = (Map)metricValPairs.get(timeKey);
				Object value = metricUsedAndValuePair.get(metricType);
			
				// make generic, by use instanceof
				if(value instanceof Long){
					// start with first metric value
					if(minValue == null){
						minValue = (Long)value;
						minIndex = new Integer(index);
					}
					else if( ((Long)value).compareTo((Long)minValue) < 0){
						// current value is less; is the new minimum
						minValue = (Long)value;
						minIndex = new Integer(index);
					}
					if(maxValue == null){
						maxValue = (Long)value;
						maxIndex = new Integer(index);
					}
					else if( ((Long)value).compareTo((Long)maxValue) > 0){
						maxValue = (Long)value;
						maxIndex = new Integer(index);
					}
					averageDivisor += 1;
					if(totalOfValues == null){
						totalOfValues = (Long)value;
					}
					else{
						totalOfValues = totalOfValues.longValue() + (Long)value;
					}
				}
				else if(value instanceof Integer){
				// start with first metric value
				if(minValue == null){
					minValue = (Integer)value;
					minIndex = new Integer(index);
				}
				else if( ((Integer)value).compareTo((Integer)minValue) < 0){
					minValue = (Integer)value;
					minIndex = new Integer(index);
				}
				if(maxValue == null){
					maxValue = (Integer)value;
					maxIndex = new Integer(index);
				}
				else if( ((Integer)value).compareTo((Integer)maxValue) > 0){
					maxValue = (Integer)value;
					maxIndex = new Integer(index);
				}
				averageDivisor += 1;
				if(totalOfValues == null){
					totalOfValues = (Integer)value;
				}
				else{
					totalOfValues = totalOfValues.intValue() + ((Integer)value).intValue();
				}
			}
			else if(value instanceof Double){
				// start with first metric value
				if(minValue == null){
					minValue = (Double)value;
					minIndex = new Integer(index);
				}
				else if( ((Double)value).compareTo((Double)minValue) < 0){
					minValue = (Double)value;
					minIndex = new Integer(index);
				}
				if(maxValue == null){
					maxValue = (Double)value;
					maxIndex = new Integer(index);
				}
				else if( ((Double)value).compareTo((Double)maxValue) > 0){
					maxValue = (Double)value;
					maxIndex = new Integer(index);
				}
				averageDivisor += 1;
				if(totalOfValues == null){
					totalOfValues = (Double)value;
				}
				else{
					totalOfValues = totalOfValues.doubleValue() + ((Double)value).doubleValue();
				}
			}
			else if(value instanceof Float){
				// start with first metric value
				if(minValue == null){
					minValue = (Float)value;
					minIndex = new Integer(index);
				}
				else if( ((Float)value).compareTo((Float)minValue) < 0){
					minValue = (Float)value;
					minIndex = new Integer(index);
				}
				if(maxValue == null){
					maxValue = (Float)value;
					maxIndex = new Integer(index);
				}
				else if( ((Float)value).compareTo((Float)maxValue) > 0){
					maxValue = (Float)value;
					maxIndex = new Integer(index);
				}
				averageDivisor += 1;
				if(totalOfValues == null){
					totalOfValues = (Float)value;
				}
				else{
					totalOfValues = totalOfValues.floatValue() + ((Float)value).floatValue();
				}
			}
		
			// Advances for every timestamp, so minIndex and maxIndex match positions in items.
			index += 1;
			
			Map itemTimeKeyAndValue = new HashMap(3);
			itemTimeKeyAndValue.put(KEY_NAME, sparkitemName);
			// The timestamp is sent as a string.
			itemTimeKeyAndValue.put(KEY_TIMESTAMP, timeKey.toString());
			itemTimeKeyAndValue.put(KEY_VALUE, metricFormatter.format(value) );
			
			items.add(itemTimeKeyAndValue);
			}
		
			// The average keeps the type of the total, so Integer and Long totals truncate. For
			// example, 7 over 2 gives 3, formatted "3.00". avg, min and max are omitted when no
			// sample is one of the four types.
			Number averageValue;
			if(totalOfValues != null){
				if(totalOfValues instanceof Long){
					averageValue = totalOfValues.longValue() / averageDivisor;
				}
				else if(totalOfValues instanceof Integer){
					averageValue = totalOfValues.intValue() / averageDivisor;
				}
				else if(totalOfValues instanceof Float){
					averageValue = totalOfValues.floatValue() / averageDivisor;
				}
				else {
					averageValue = totalOfValues.doubleValue() / averageDivisor;
				}
				
				oneSparkItem.put(KEY_AVG, metricFormatter.format( averageValue ) );
			}
			if(minValue != null)
				oneSparkItem.put(KEY_MIN, metricFormatter.format( minValue ) );
			oneSparkItem.put(KEY_MININDEX, minIndex);
			if(maxValue != null)
				oneSparkItem.put(KEY_MAX, metricFormatter.format( maxValue ) );
			oneSparkItem.put(KEY_MAXINDEX, maxIndex);
			oneSparkItem.put(KEY_NAME, sparkitemName);
		
			itemStore.put(KEY_ITEMS, items);
			oneSparkItem.put(KEY_ITEMSTORE, itemStore );
		
			resultsSparkItemArray.add(oneSparkItem);
		}
	
		return resultsSparkItemArray;
	}

	/**
	 * Compares two stat maps by one metric. The type of the first value decides the comparison,
	 * and the second value must have the same type. Any other type counts as equal.
	 */
	public static class CurrentMetricComparator implements Comparator<Map> {
		private String _metricType;

		public CurrentMetricComparator(String metricType){
			_metricType = metricType;
		}

		@Override
		public int compare(Map map1, Map map2){
			//value for specific metric type
			Object value1 = map1.get(_metricType);
			Object value2 = map2.get(_metricType);

			if(value1 instanceof Long) {
				return ((Long)value1).compareTo((Long)value2);
			}
			else if(value1 instanceof Integer) {
				return ((Integer)value1).compareTo((Integer)value2);
			}
			else if(value1 instanceof Double) {
				return ((Double)value1).compareTo((Double)value2);
			}
			else if(value1 instanceof Float) {
				return ((Float)value1).compareTo((Float)value2);
			}
			else{
				if(logger.isLoggable(Level.FINER)){
					logger.finer("CurrentMetricComparator.compare::Could not compare: (" + value1 + ", " + value2 + ")");
				}
			}

			return 0;
		}
	}

	/**
     * Compares one Map to another by their "current" key; used to sort final JSON array for chart rendering
     * Assumption is the "KEY_CURRENT" is string of a number is present
     */
    public static class JSONCurrentComparator implements Comparator<Map> {
        @Override
        public int compare(Map map1, Map map2) {
        	String current1 = (String)map1.get(KEY_CURRENT);
        	String current2 = (String)map2.get(KEY_CURRENT);

        	// Strings such as ".50" from the "#.00" format parse, since Double.valueOf accepts a
        	// missing leading digit.
        	Double current1Double = Double.valueOf(current1);
        	Double current2Double = Double.valueOf(current2);
  
        	return current1Double.compareTo(current2Double);
        }
    }
}
