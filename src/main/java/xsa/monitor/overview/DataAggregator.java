/*
 * Turns grid usage rows and raw stats stores into the one-row result collections that the
 * monitoring views read, and works out storage capacity from appliance data held in GlobalContext.
 * The grid methods take a map from a name to rows carrying "limit" and "usedBytes" and add up
 * bytes or limits. The raw-data methods walk collections of TreeMaps of XSStatsStore entries,
 * filtering by the "ogName" parameter and, where asked, by zone, map or partition. Most results
 * share one shape: a list with a single map holding "timstampID"=1 and the named value. Capacity
 * lookups fall back from a grid's own limit to the summed space of all appliances.
 */
package xsa.monitor.overview;

import com.ibm.ws.xs.stats.datamodel.MapStatsStore;
import com.ibm.ws.xs.stats.datamodel.OGStatsStore;
import com.ibm.ws.xs.stats.datamodel.XSStatsStore;

import java.util.ArrayList;
import java.util.Arrays;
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

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class DataAggregator {
    private static final String CLASS_NAME = DataAggregator.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Fixed per-appliance capacity of 160 × 2^30 bytes, which getCollectiveStorageSpace adds for
	 * model types beginning with "9235"; the next constant, 240 × 2^30 bytes, is used for model
	 * types beginning with "7199".
	 */
	private static final Long CAPACITY_9004 = new Long("171798691840");//160GB
	private static final Long CAPACITY_9005 = new Long("257698037760");//240GB
	
	/** return totalUsedBytes for all unlimited grids (limit = -1).
	 */
	public static Collection getTotalUsedBytesForUnlimitedGrids(Map<String, Collection<Map>> grids) {
		
		final String METHOD_NAME = "getTotalUsedBytesForUnlimitedGrids";
		
		if (logger.isLoggable(Level.FINER)) {
			String methodEntering = "Enter: ";
			Object[] parameters = {grids};
			methodEntering += Arrays.toString(parameters);
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodEntering);
		}
		// Only rows whose "limit" equals the String "-1" count; usedBytes may be a Long or a
		// numeric String, and any other type or null adds nothing. Example: {limit "-1", usedBytes
		// 100L} and {limit "-1", usedBytes "250"} give 350. A row without "limit" throws
		// NullPointerException.
		long totalUnlimitedUsedBytes =0;
		
		Iterator keys = grids.keySet().iterator();
		while(keys.hasNext()){
			String key = (String) keys.next();
		    Collection<Map> gridValues = grids.get(key);
		    for(Map m : gridValues){
		    	if(m.get("limit").equals("-1")){
		    		Object usedBytes = m.get("usedBytes");
		    		if(usedBytes!=null){
		    			if(usedBytes instanceof Long){
		    				totalUnlimitedUsedBytes += (Long) usedBytes;
		    			} else if(usedBytes instanceof String) {
		    				totalUnlimitedUsedBytes += new Long((String) usedBytes);
		    			}
		    		}
		    	}
		    }
		}
		
		if (logger.isLoggable(Level.FINER)) {
			String methodExiting = "Exit: ";
			Object parameters = getStatsMapFormat("totalUnlimitedUsedBytes", new Long(totalUnlimitedUsedBytes));
			methodExiting += parameters;
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodExiting);
		}
		return getStatsMapFormat("totalUnlimitedUsedBytes", new Long(totalUnlimitedUsedBytes));
		
	}
	
	/** return totalUsedBytes for all limited grids (limit != -1).
	 */
	public static Collection getTotalUsedBytesForLimitedGrids(Map<String, Collection<Map>> grids) {
		
		final String METHOD_NAME = "getTotalUsedBytesForLimitedGrids";
		
		if (logger.isLoggable(Level.FINER)) {
			String methodEntering = "Enter: ";
			Object[] parameters = {grids};
			methodEntering += Arrays.toString(parameters);
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodEntering);
		}
		// Mirror of the unlimited sum: every row whose limit is anything other than the String
		// "-1" is counted, with the same Long or String handling of usedBytes.
		long totalLimitedUsedBytes=0;
		
		Iterator keys = grids.keySet().iterator();
		while(keys.hasNext()){
			String key = (String) keys.next();
		    Collection<Map> gridValues = grids.get(key);
		    for(Map m : gridValues){
		    	if(!m.get("limit").equals("-1")){
		    		Object usedBytes = m.get("usedBytes");
		    		if(usedBytes!=null){
		    			if(usedBytes instanceof Long){
		    				totalLimitedUsedBytes += (Long) usedBytes;
		    			} else if(usedBytes instanceof String) {
		    				totalLimitedUsedBytes += new Long((String) usedBytes);
		    			}
		    		}
		    	}
		    }
		}
		
		if (logger.isLoggable(Level.FINER)) {
			String methodExiting = "Exit: ";
			Object parameters = getStatsMapFormat("totalLimitedUsedBytes", new Long(totalLimitedUsedBytes));
			methodExiting += parameters;
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodExiting);
		}
		return getStatsMapFormat("totalLimitedUsedBytes", new Long(totalLimitedUsedBytes));
		
	}	
	
	/** return the collective limit for all grids where limit != -1 (if there is at least one has limit != -1, otherwise should be -1).
	 */
	public static Collection getTotalCollectiveLimit(Map<String, Collection<Map>> grids) {
		
		final String METHOD_NAME = "getTotalCollectiveLimit";
		
		if (logger.isLoggable(Level.FINER)) {
			String methodEntering = "Enter: ";
			Object[] parameters = {grids};
			methodEntering += Arrays.toString(parameters);
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodEntering);
		}
		// hasLimited tells an empty sum apart from a real total of 0, so the result is -1 only
		// when no row had a limit other than "-1". Each such limit must be a Long, or the cast
		// throws ClassCastException. Example: limits "-1", 500L and 300L give 800; rows with only
		// "-1" limits give -1.
		boolean hasLimited=false;
		long limitSum=0;
		
		Iterator keys = grids.keySet().iterator();
		while(keys.hasNext()){
			String key = (String) keys.next();
		    Collection<Map> gridValues = grids.get(key);
		    for(Map m : gridValues){
		    	Object limit = m.get("limit");
		    	if(!limit.equals("-1")){
		    		limitSum += (Long) limit;
		    		hasLimited = true;
		    	}
		    }
		}
		
		Long totalCollectiveLimit=null;
		if(hasLimited){
			totalCollectiveLimit = limitSum;
		} else {
			totalCollectiveLimit = Long.valueOf("-1");
		}
		
		if (logger.isLoggable(Level.FINER)) {
			String methodExiting = "Exit: ";
			Object parameters = getStatsMapFormat("totalCollectiveLimit", totalCollectiveLimit);
			methodExiting += parameters;
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodExiting);
		}
		return getStatsMapFormat("totalCollectiveLimit", totalCollectiveLimit);
		
	}				
	
	/** get total collective capacity for all Appliances */
	public static Collection getTotalCollectiveCapacity(){
		// Wraps the summed appliance space in the same one-row format as the other totals, reading
		// GlobalContext afresh on each call.
		return getStatsMapFormat("totalCollectiveCapacity",new Long(getCollectiveStorageSpace()));
	}
	
	/** helper method to return value of stats given the name of the stats object, make format same as stats interface
	 */
	@SuppressWarnings("unchecked")
	private static Collection getStatsMapFormat(String name, Object value) {
		
		final String METHOD_NAME = "getStatsMapFormat";
		
		if (logger.isLoggable(Level.FINER)) {
			String methodEntering = "Enter: ";
			Object[] parameters = {name, value};
			methodEntering += Arrays.toString(parameters);
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodEntering);
		}

		// Builds the shape the stats interface returns: a list with one map holding "timstampID"
		// fixed at 1, plus name mapped to value. Example: name "totalLimitedUsedBytes" and 800
		// give [{timstampID=1, totalLimitedUsedBytes=800}].
		Collection result = new ArrayList();
		Map row = new HashMap();
		row.put("timstampID", new Long(1));
		row.put(name, value);
		result.add(row);
		
		if (logger.isLoggable(Level.FINER)) {
			String methodExiting = "Exit: ";
			Object parameters = result;
			methodExiting += parameters;
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodExiting);
		}
		return result;
		
	}
	/**
	 * 
	 * @param artifactName Map or Container name
	 * @return the capacity of the grid, or collective capacity if there is no explicit capacity being set
	 */
	public static long getArtifactTotalAvailableCapacity(String artifactName) {
		
		final String METHOD_NAME = "getArtifactTotalAvailableCapacity";
		
		if (logger.isLoggable(Level.FINER)) {
			String methodEntering = "Enter: ";
			Object[] parameters = {artifactName};
			methodEntering += Arrays.toString(parameters);
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodEntering);
		}
		
		// Only the text before the first "!" names the grid, so "grid1!mapA" looks up grid1; a
		// name without "!" is used whole.
		String gridName = artifactName.split("!")[0];
		//For All Grids case
		if(!gridName.equalsIgnoreCase("all")) {
			// Any casing of "all" skips the per-grid lookup; a grid with no capacity limit (null)
			// also falls through to the collective space of all appliances.
			Long capacity = StatsRetrieverAdapter.getGridCapacityLimit(gridName);
			if(capacity!=null){
				return capacity.longValue();
			}
		 
		}
		
		// When FINER logging is on, getCollectiveStorageSpace runs twice, once for the log and
		// once for the result; the early return above logs no exit.
		if (logger.isLoggable(Level.FINER)) {
			String methodExiting = "Exit: ";
			Object parameters = getCollectiveStorageSpace();
			methodExiting += parameters;
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodExiting);
		}
		return getCollectiveStorageSpace();		
		
	}	
	
	/** get total storage space (wxsdataCapacity + availableMemoryCacheSize - requiredMinDiskSpace, or a fixed capacity for known model types), for appliances available in the global context
	 */
	public static long getCollectiveStorageSpace() {
		final String METHOD_NAME = "getCollectiveStorageSpace";

		if (logger.isLoggable(Level.FINER)) {
			String methodEntering = "Enter: ";
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodEntering);
		}

		// The appliance ID list lives at "/appliance/appliances" and each appliance's details map
		// at that path plus "/" and its ID; an ID whose details are missing is skipped and adds
		// nothing.
		List<String> appliances = (List<String>)GlobalContext.zget("/appliance/appliances");
		
		long collectiveSize = 0;

		for(String appID : appliances) {
			Map applianceNodeDetails = (Map)GlobalContext.zget("/appliance/appliances/"+appID);
			if(applianceNodeDetails != null) {
				String modelType = (String)applianceNodeDetails.get("modelType");
				// Model types with these prefixes add a fixed capacity instead of a computed one;
				// modelType must be present, or startsWith throws NullPointerException.
				if(modelType.startsWith("7199")){
					collectiveSize+=CAPACITY_9005;
				} else if(modelType.startsWith("9235")){
					collectiveSize+=CAPACITY_9004;
				} else {
					// Other models add their memory cache size plus the disk data space above the
					// required minimum; both context values default to 0 when their paths are
					// absent.
					Long availableMemoryCacheSize = 0l;
					String availableMemoryCacheSizePath = "/appliance/appliances/"+appID+"/availableMemoryCacheSize";
					if(GlobalContext.zcontains(availableMemoryCacheSizePath)){
						availableMemoryCacheSize = (Long)GlobalContext.zget(availableMemoryCacheSizePath);
					}
					Long requiredMinDiskSpace = 0l;
					String requiredMinDiskSpacePath = "/appliance/appliances/"+appID+"/requiredMinDiskSpace";
					if(GlobalContext.zcontains(requiredMinDiskSpacePath)){
						requiredMinDiskSpace = (Long)GlobalContext.zget(requiredMinDiskSpacePath);		
					}
					Long wxsdataCapacity = (Long)applianceNodeDetails.get("wxsdataCapacity");

					long maxSpaceForData = 0;
					// Disk space is clamped at 0 rather than going negative. Example:
					// wxsdataCapacity 1000, requiredMinDiskSpace 200 and cache 50 add 850; with
					// wxsdataCapacity 100 only the cache of 50 is added. A missing wxsdataCapacity
					// throws NullPointerException on unboxing.
					if(wxsdataCapacity<requiredMinDiskSpace) {
						maxSpaceForData = 0;
					} else {
						maxSpaceForData = wxsdataCapacity - requiredMinDiskSpace;
					}

					collectiveSize += availableMemoryCacheSize + maxSpaceForData;							
				}
			} else {
				if (logger.isLoggable(Level.FINER)) {
					LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Skipping "+appID+ 
							" because it is not available in the global context.");
				}
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			String methodExiting = "Exit: ";
			Object parameters = collectiveSize;
			methodExiting += parameters;
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodExiting);
		}
		return collectiveSize;				
	}	
	
	
	/** get zones name from raw stats data
	 */
	@SuppressWarnings("unchecked")
	public static Collection getZonesFromRawData(Map<String, Object> params, Collection stores) {
		final String METHOD_NAME = "getZonesFromRawData";

		if (logger.isLoggable(Level.FINER)) {
			String methodEntering = "Enter: ";
			Object[] parameters = {params, stores};
			methodEntering += Arrays.toString(parameters);
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodEntering);
		}	
	
		// Packs the zone names into one comma-separated string under "zones"; when no zone
		// matches, the value is "-1".
		Collection result = new ArrayList();
		List zones = listZoneNames(params, stores);
		Map row = new HashMap();
		row.put("timstampID", new Long(1));
		row.put("zones", collectionToString(zones));
		result.add(row);
		
		if (logger.isLoggable(Level.FINER)) {
			String methodExiting = "Exit: ";
			Object parameters = result;
			methodExiting += parameters;
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodExiting);
		}		
		return result;
	}
	
	/** get zones name list from raw stats data
	 */
	@SuppressWarnings("unchecked")
	public static List<String> listZoneNames(Map<String, Object> params, Collection stores) {
		final String METHOD_NAME = "listZoneNames";

		if (logger.isLoggable(Level.FINER)) {
			String methodEntering = "Enter: ";
			Object[] parameters = {params, stores};
			methodEntering += Arrays.toString(parameters);
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodEntering);
		}	

		// Each store maps Long keys to XSStatsStore entries; the set gathers zone names so a zone
		// seen in many entries appears once, and the list order follows the HashSet, not the
		// stores.
		Set<String> zoneNameSet = new HashSet<String>();
		
		for (TreeMap store : (Collection<TreeMap>)stores) {
			for (Long elem : (Set<Long>)store.keySet()) {
				XSStatsStore elemStats = (XSStatsStore)store.get(elem);
				String ogName = getOGName(elemStats);
				// params must hold "ogName", or equals throws NullPointerException; entries whose
				// type gives no OG name never match.
				if(params.get("ogName").equals(ogName))
					zoneNameSet.add(elemStats.getZoneName());
			}
		}
		
		List<String> result = new ArrayList<>();
		result.addAll(zoneNameSet);
				
		if (logger.isLoggable(Level.FINER)) {
			String methodExiting = "Exit: ";
			Object parameters = result;
			methodExiting += parameters;
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodExiting);
		}		
		return result;
	}	
	/**
	 * Gets the set of partition IDs that belongs to a given map name within an OG
	 */
	public static List<String> listPartitionIds(Map<String, Object> params, Collection stores) {
		final String METHOD_NAME = "listPartitionIds";

		if (logger.isLoggable(Level.FINER)) {
			String methodEntering = "Enter: ";
			Object[] parameters = {params, stores};
			methodEntering += Arrays.toString(parameters);
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodEntering);
		}	

		// Only MapStatsStore entries carry a map name, so only they can match both "ogName" and
		// "mapName"; partition numbers are turned into Strings and deduplicated through the set.
		Set<String> partitionIdsSet = new HashSet<String>();
		String mapName, ogName;
		for (TreeMap store : (Collection<TreeMap>)stores) {
			for (Long elem : (Set<Long>)store.keySet()) {
				XSStatsStore elemStats = (XSStatsStore)store.get(elem);
				ogName = getOGName(elemStats);
				mapName = getOGMapName(elemStats);
				if(params.get("ogName").equals(ogName) && params.get("mapName").equals(mapName))
					partitionIdsSet.add(getPartitionId(elemStats));
			}
		}
		
		List<String> result = new ArrayList<>();
		result.addAll(partitionIdsSet);
				
		if (logger.isLoggable(Level.FINER)) {
			String methodExiting = "Exit: ";
			Object parameters = result;
			methodExiting += parameters;
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodExiting);
		}		
		return result;
	}	
	
	
	/** utility method to convert a collection of string to string separate by ,
	 */
	private static String collectionToString(Collection<String> strCol) {
		// "-1" stands for an empty collection and is replaced by the first element; later elements
		// are appended after ", ". Example: ["z1", "z2"] gives "z1, z2"; an empty collection gives
		// "-1".
		String result = "-1";
		
		for(String str : strCol){
			
			if(result.equals("-1")){
				result = str;
			} else {
				result+=", "+str;
			}
		}
		
		return result;
	}	
	
	/** return the raw data point of all metrics/object relevant by zone, each transaction return only one map, 
	 * [{timstampID=1, zoneName=<zone>, <metricID>=<number>}]
	 */
	@SuppressWarnings("unchecked")
	public static Collection<Map> getRawDataPointByZone(Map<String, Object> params, Collection stores) {

		final String METHOD_NAME = "getRawDataPointByZone";

		if (logger.isLoggable(Level.FINER)) {
			String methodEntering = "Enter: ";
			Object[] parameters = {params, stores};
			methodEntering += Arrays.toString(parameters);
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodEntering);
		}
		
		String ogName;
		Collection<Map> result = new ArrayList<Map>();
		// A null zoneName means every zone of the OG is summed; the zone, or null, is echoed back
		// in the row.
		String zoneName = (String) params.get("zoneName");
		String metricID=(String) params.get("metricID");
		
		// Entries that are not MapStatsStore add 0 via getUsedBytes. Example: two matching map
		// entries with 40 and 60 used bytes give {timstampID=1, zoneName=z1, <metricID>=100}.
		Long usedBytesTotal = Long.parseLong("0");
		
		for (TreeMap store : (Collection<TreeMap>)stores) {
			for (Long elem : (Set<Long>)store.keySet()) {
				XSStatsStore elemStats = (XSStatsStore)store.get(elem);
				ogName = getOGName(elemStats);
				if(params.get("ogName").equals(ogName) &&
						(zoneName==null || zoneName.equals(elemStats.getZoneName()))){
					usedBytesTotal += getUsedBytes(elemStats);
				}
			}
		}
		Map row = new HashMap();
		row.put("timstampID", new Long(1));
		row.put("zoneName", zoneName);	
		// The metric ID from params becomes the key of the summed value; a null metricID gives a
		// null key in the HashMap.
		row.put(metricID, usedBytesTotal);
		result.add(row);
					
		if (logger.isLoggable(Level.FINER)) {
			String methodExiting = "Exit: ";
			Object parameters = result;
			methodExiting += parameters;
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodExiting);
		}
		return result;				
	}
		
	/** return the raw data point of all metrics/object relevant by partition ID, each transaction return only one map, 
	 * [{timstampID=1, partitionId=<partitionID>, <metricID>=<number>}]
	 */
	@SuppressWarnings("unchecked")
	public static Collection<Map> getRawDataPointByPartition(Map<String, Object> params, Collection stores) {

		final String METHOD_NAME = "getRawDataPointByPartition";

		if (logger.isLoggable(Level.FINER)) {
			String methodEntering = "Enter: ";
			Object[] parameters = {params, stores};
			methodEntering += Arrays.toString(parameters);
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodEntering);
		}

		String ogName;
		Collection<Map> result = new ArrayList<Map>();
		// A null partitionId sums the whole OG; otherwise the String is compared with the entry's
		// partition number as text, so "3" matches partition 3 but "03" does not.
		String partitionId = (String) params.get("partitionId");
		String metricID=(String) params.get("metricID");
		
		Long usedBytesTotal = Long.parseLong("0");
		
		for (TreeMap store : (Collection<TreeMap>)stores) {
			for (Long elem : (Set<Long>)store.keySet()) {
				XSStatsStore elemStats = (XSStatsStore)store.get(elem);
				ogName = getOGName(elemStats);
				if(params.get("ogName").equals(ogName) &&
						(partitionId == null || partitionId.equals(getPartitionId(elemStats)))){
					usedBytesTotal += getUsedBytes(elemStats);
				}
			}
		}
		Map row = new HashMap();
		row.put("timstampID", new Long(1));
		row.put("partitionId", partitionId);
		row.put(metricID, usedBytesTotal);
		result.add(row);
					
		if (logger.isLoggable(Level.FINER)) {
			String methodExiting = "Exit: ";
			Object parameters = result;
			methodExiting += parameters;
			LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, methodExiting);
		}
		return result;				
	}
	
	/** get the og name associates with the raw stats data
	 */
	private static String getOGName(XSStatsStore elemStats) {
		// Only MapStatsStore and OGStatsStore carry an OG name; any other store type gives null
		// and so never matches a non-null "ogName" parameter.
		String ogName = null;
		if(elemStats instanceof MapStatsStore){
			ogName = ((MapStatsStore)elemStats).getOgName();
		} else if(elemStats instanceof OGStatsStore){
			ogName = ((OGStatsStore)elemStats).getOgName();
		}
		return ogName;
	}
/**
 * Gets the map name out of the raw stats store. Uses InstanceOf to determine the type of stats store
 */
	private static String getOGMapName(XSStatsStore elemStats) {
		String mapName = null;
		if(elemStats instanceof MapStatsStore)
			mapName = ((MapStatsStore)elemStats).getMapName();
		return mapName;
	}	
	
/**
 * Gets the number of used bytes for the stats store
 */
	private static Long getUsedBytes(XSStatsStore elemStats){
		// Non-map stores count as 0 used bytes, so OG-level entries leave the sums unchanged.
		Long usedBytes = Long.parseLong("0");
		
		if(elemStats instanceof MapStatsStore)
			usedBytes = ((MapStatsStore)elemStats).getUsedBytes();

		return usedBytes;
	}
/**
 * Gets the partition ID from the stats store
 */
	private static String getPartitionId(XSStatsStore elemStats) {
		// Non-map stores report "-1", which the partition filters compare as an ordinary string.
		int partitionId = -1;
		if(elemStats instanceof MapStatsStore)
			partitionId = ((MapStatsStore)elemStats).getPartitionId();
		return String.valueOf(partitionId) ;
	}

}
