package xsa.monitor.overview;

import com.ibm.ws.xs.stats.client.StatsRetriever;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import xsa.monitor.services.resources.Servers;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Adds derived metrics to the stat maps returned by StatsRetriever. The maps are changed in place,
 * so callers get the derived entries in the same maps they receive.
 */
public class StatsRetrieverAdapter {
	private static final String CLASS_NAME = StatsRetrieverAdapter.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
    /**
     * Retrieves the statistics based on the search parameters
     * @param searchParms containing a Map of key-value pairs used to filter the global catalog
     * @return a Map containing the cumulative statistics snapshot taken throughout a time period
     */
	public static Map getStats(HashMap<String, Object> searchParms){
		String METHOD_NAME = "getStats";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Enter: " + java.util.Arrays.toString(new Object[]{searchParms}));
		
		// Each value of the returned map is one stat map. A null result is returned as it is, with
		// nothing calculated.
		Map aStats = StatsRetriever.getStats(searchParms);
		
		if(aStats != null){
			Collection allStats = aStats.values();
			calculateStats(allStats, searchParms);
		}
		
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Exit: " + java.util.Arrays.toString(new Object[]{aStats}));
		return aStats;
	}
	
    /**
     * Retrieves the current statistics based on the search parameters
     * @param searchParms containing a Map of key-value pairs used to filter the global catalog
     * @return a Collection of Maps containing the current statistics snapshot
     */
	public static Collection<Map> getCurrentStats(HashMap<String, Object> searchParms){
		String METHOD_NAME = "getCurrentStats";
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Enter: " + java.util.Arrays.toString(new Object[]{searchParms}));
		
		Collection allStats = StatsRetriever.getCurrentStats(searchParms);
		
		if(allStats != null){
			calculateStats(allStats, searchParms);
		}
		
		LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, "Exit: " + java.util.Arrays.toString(new Object[]{allStats}));
		return allStats;
	}
	
	private static void calculateStats(Collection<Map> stats, HashMap<String, Object> searchParms){
		String METHOD_NAME = "calculateStats";
		LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Enter: " + java.util.Arrays.toString(new Object[]{stats, searchParms}));
		
		// searchParms must hold "metricID" as a comma-separated String. Entries are not trimmed,
		// so "freeMem, usedMem" yields " usedMem", which does not match below.
		String metricIDs = (String)searchParms.get("metricID");
		String[] idArray = metricIDs.split(",");
		
		// usedMem must be calculated as totalMem - freeMem
		for(int i = 0; i < idArray.length; i++){
			final String ID_USEDMEM = "usedMem";
			// The match ignores case. The break below means usedMem is derived only once, even if
			// it is listed twice.
			if(idArray[i].equalsIgnoreCase(ID_USEDMEM)){
				for(Map aStats: stats){
					// value metricID==freeMem
					Long freeMem = (Long)aStats.get("freeMem");
					// value metricID==totalMem
					Long totalMem = (Long)aStats.get("totalMem");
					// overwrite usedMem value with totalMem-freeMem
					Long usedMem = totalMem - freeMem;
					// Every stat map must hold Long values for both freeMem and totalMem. For
					// example, totalMem 1024 and freeMem 256 give usedMem 768.
					aStats.put(ID_USEDMEM, usedMem.longValue());
				}
				break;
			}
		}
		
		// capacity and shard usage are only calculated on the appliance for metric type 0
		final boolean IS_APPLIANCE = isAppliance();
		final int METRIC_TYPE_OGMAP = 0;
		// isAppliance() is checked first, so metricType is only read on the appliance. There it
		// must be an Integer.
		if(IS_APPLIANCE && (METRIC_TYPE_OGMAP == ((Integer)searchParms.get("metricType")).intValue())){
	       	// we need to be able to (re)use one time calculations done in a loop
	       	Map<String,Long> gridCapacityCache = new HashMap<String,Long>();
	       	Map<String,Integer> startedReplicaShardSizes = new HashMap<String,Integer>();
	       	for(Map stat: stats){
	        	
	        	LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "data point: " + stat);
	        	Long usedBytesLong = null;
	        	String usedBytesStr;
	        	
	        	String usedBytesID = "usedBytes";
	    		// if no value, we'll get a ClassCastException
	    		try {
	            	// usedBytes may be a Long or a numeric String. A String that does not parse as
	            	// a long throws NumberFormatException. A value of any other type leaves the
	            	// loop, so the remaining stat maps get no derived entries.
	            	if(stat.containsKey(usedBytesID)){
	            		try {
	    	        		usedBytesLong = (Long)stat.get(usedBytesID);
	        			}
	        			catch(ClassCastException notLong){
	        				// value may be stored as a String
	        				usedBytesStr = (String)stat.get(usedBytesID);
	        				LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "tempUsedBytes" + usedBytesStr);
	        				usedBytesLong = Long.valueOf(usedBytesStr);
	        			}
	            	}
	    		}
	    		catch(ClassCastException noPutDataCastException){
	    			// can't calculate these metrics without at least 1 put call
	    			break;
	    		}
	    		// A map without usedBytes (no put yet) gets no derived entries; the others still do.
	    		if(usedBytesLong == null){
	    			continue;
	    		}
	        	
	        	LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "usedBytes: " + usedBytesLong);
	        	final String GRID_NAME = (String) stat.get("ogName");

	        	Integer startedReplicaShardSize;
		        if(startedReplicaShardSizes.containsKey(GRID_NAME)){
		        	startedReplicaShardSize = startedReplicaShardSizes.get(GRID_NAME);
		        }
		        else {
		        	// See getStartedReplicaShards: the number of replicas that can actually run,
		        	// capped by the number of servers.
		        	startedReplicaShardSize = getStartedReplicaShards(GRID_NAME);
		        	startedReplicaShardSizes.put(GRID_NAME, startedReplicaShardSize);
		        }
	        
	        	// optional overall-grid percent metric, only exists when grids have caps set!
	        	Long gridCapacityLimit;
	        	if(gridCapacityCache.containsKey(GRID_NAME)){
	        		gridCapacityLimit = gridCapacityCache.get(GRID_NAME);
	        	}
	        	else {
	        		// The +1 counts the primary. For example, 2 started replicas give 3 shards.
	        		gridCapacityLimit = getCapacityLimitLong(GRID_NAME, startedReplicaShardSize.intValue() + 1);
	        		gridCapacityCache.put(GRID_NAME, gridCapacityLimit);
	        	}
	        	// A null limit means no cap is configured for the grid. In that case the three
	        	// entries are set to the String "-1" instead of numbers, so readers must accept
	        	// both types.
	        	if(gridCapacityLimit != null){
	        		stat.put("limit", gridCapacityLimit.longValue());
	        		// For example, a limit of 3,145,728 bytes with usedBytes 1,048,576 gives
	        		// unused_gridCap 2,097,152 and gridCap 33.33.
	        		long unused_gridCap = gridCapacityLimit.longValue() - usedBytesLong;
	        		stat.put("unused_gridCap", unused_gridCap);
	        		// user defined 0 capacity limit
	        		if(gridCapacityLimit != 0){
    	        		Double percentUsedCapacityLimit = 100*(usedBytesLong.doubleValue() / gridCapacityLimit.doubleValue());
	        	        LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "percentUsedCapacityLimit: " + percentUsedCapacityLimit);
					    stat.put("gridCap", percentUsedCapacityLimit);
	        		}
        		}
	        	else {
	        		stat.put("limit", "-1");
	        		stat.put("unused_gridCap", "-1");
	        		stat.put("gridCap", "-1");
	        	}
	        	
	        	LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "startedReplicaShardSize: " + startedReplicaShardSize);
        		final double ONE = 1.0;
	        	// usedBytes is split evenly over the primary and the started replicas. Fractions
	        	// are dropped by longValue(). For example, usedBytes 1000 with 2 replicas gives
	        	// 333.33 per shard, so primaryUsedBytes is 333 and replicaUsedBytes is 666.
	        	Double usedBytesPerShardDouble = usedBytesLong.doubleValue() / (startedReplicaShardSize.doubleValue() + ONE);
	        	LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "usedBytesPerShard: " + usedBytesPerShardDouble);
        		
        		Long primaryUsedBytes = new Long(usedBytesPerShardDouble.longValue());
	        	LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "primaryUsedBytes: " + primaryUsedBytes);
	        	stat.put("primaryUsedBytes", primaryUsedBytes);
	        	
	        	Long replicaUsedBytes = new Long(usedBytesPerShardDouble.longValue() * startedReplicaShardSize);
	        	LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "replicasUsedBytes: " + replicaUsedBytes);
	        	stat.put("replicaUsedBytes", replicaUsedBytes);
	        }
		}
		
		LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "Exit: " + stats);
	}
	
	/**
	 * Obtains the capacity limit set on the ObjectGrid
	 * @param gridName
	 * @return capacity limit in bytes or null if no cap set
	 */
	protected static Long getGridCapacityLimit(String gridName){
		// Same calculation as in calculateStats, without the per-call caches.
		Integer numStartedReplicaShards = getStartedReplicaShards(gridName);
		Long capacityLimit = getCapacityLimitLong(gridName, numStartedReplicaShards.intValue() + 1);
		return capacityLimit;
	}
	
	/**
     * Obtains the capacity limit set on the ObjectGrid
     * @param gridName
     * @param totalStartedShards number of started shards, including the primary
     * @return capacity limit in bytes or null if no cap set
     */
	private static Long getCapacityLimitLong(String gridName, int totalStartedShards){
		String METHOD_NAME = "getCapacityLimitLong";
		LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "Enter: " + java.util.Arrays.toString(new Object[]{gridName, totalStartedShards}));
		
		Long resultLongCapacityLimit = null;
        
        // The cap is stored per grid as an Integer number of MB. Boxing it as a Long makes the
        // multiplication run in long, so large caps do not overflow int. For example, 100 MB times
        // 3 shards gives 314,572,800 bytes.
        Integer capLimitMB = (Integer)GlobalContext.zget("/appliance/gridCaps/" + gridName);
        if(capLimitMB != null)
        { 
        	LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "capacityLimit: " + capLimitMB);
        	final long CONVERT_MB_TO_BYTES = 1024L*1024L;

        	resultLongCapacityLimit = new Long(capLimitMB.intValue()) * CONVERT_MB_TO_BYTES * totalStartedShards;
        }
        
		LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "Exit: " + resultLongCapacityLimit);
        return resultLongCapacityLimit;
	}
	private static Integer getStartedReplicaShards(String gridName) {
		String METHOD_NAME = "getStartedReplicaShards";
		LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "Enter: " + java.util.Arrays.toString(new Object[]{gridName}));
		
		Integer resultStartedReplicaShardSize;
		int definedReplicaShardSize = getDefinedReplicaShardSize(gridName);
        int containers = getCollectiveMembershipSize();
    
        // there must always be a primary shard (hence -1 overall containers)
        int startedReplicaShardSize;
        // Each shard needs its own server, so at most containers-1 replicas can start. For
        // example, 3 defined replicas on 2 servers give 1 started replica.
        if( (containers-1) < definedReplicaShardSize){
        	startedReplicaShardSize = containers-1;
        }
        else{
        	startedReplicaShardSize = definedReplicaShardSize;
        }
        resultStartedReplicaShardSize = new Integer(startedReplicaShardSize);

		LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "Exit: " + resultStartedReplicaShardSize);
		return resultStartedReplicaShardSize;
	}

	/**
	 * Obtains the number of replica shards for ObjectGrid
	 * @param gridName ObjectGrid name
	 * @return number of replica shards if found. Returns 0 if not found.
	 */
	private static int getDefinedReplicaShardSize(String gridName){
		String METHOD_NAME = "getDefinedReplicaShardSize";
		LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "Enter: " + java.util.Arrays.toString(new Object[]{gridName}));
		
		int definedReplicaSize = 0;
		final String GRID_ZPREFIX = "/appliance/grids/";
		// The grid entry's collection and resourceId locate its persistence entry. If either entry
		// is absent, the result stays 0.
		Map gridEntry = (Map)GlobalContext.zget(GRID_ZPREFIX + gridName);
		if(gridEntry != null){
    		final String PROPERTIES_KEY_COLLECTION = "collection";
			String collection = (String)gridEntry.get(PROPERTIES_KEY_COLLECTION);
    		final String PROPERTIES_KEY_RESOURCE_ID = "resourceId";
			Integer resourceId = (Integer)gridEntry.get(PROPERTIES_KEY_RESOURCE_ID);

			final String PERSISTENCE_ZPREFIX = "/appliance/xsa/persistence/";
			Map persistenceEntry = (Map)GlobalContext.zget(PERSISTENCE_ZPREFIX + collection + "/" + resourceId);
			if(persistenceEntry != null){
        		final String PROPERTIES_KEY_REPLICATION = "replication";
				Map replicationProperties = (Map)persistenceEntry.get(PROPERTIES_KEY_REPLICATION);
        		
        		final String PROPERTIES_KEY_ASYNC_REPLICAS = "maxAsyncReplicas";
        		String asyncReplicaSize = (String)replicationProperties.get(PROPERTIES_KEY_ASYNC_REPLICAS);
        		final String PROPERTIES_KEY_SYNC_REPLICAS = "maxSyncReplicas";
        		String syncReplicaSize = (String)replicationProperties.get(PROPERTIES_KEY_SYNC_REPLICAS);
        		
        		// Both counts are stored as Strings and must parse as ints. For example, "1" async
        		// plus "2" sync gives 3.
        		definedReplicaSize = Integer.parseInt(asyncReplicaSize) + Integer.parseInt(syncReplicaSize);
			}
		}
		
		LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "Exit: " + definedReplicaSize);
		return definedReplicaSize;
	}
	
	private static int getCollectiveMembershipSize(){
		// number of servers in the collective
		int collectiveMembershipSize = ((List)Servers.getServers(new Object(), null)).size();
		return collectiveMembershipSize;
	}
	
	/**
     * Used to check if this is an appliance or not
     * @return true if this is an appliance
     */
    private static boolean isAppliance(){
    	// this is only set for XS; if doesn't exist, then this is appliance
    	return !GlobalContext.zcontains("/config/type/xs");
	}
}
