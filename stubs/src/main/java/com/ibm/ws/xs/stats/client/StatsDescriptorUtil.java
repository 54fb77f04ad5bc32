/* Stand-in for the statistics client's metric lists, one per metric type. */
package com.ibm.ws.xs.stats.client;

import java.util.Arrays;
import java.util.List;

public class StatsDescriptorUtil {
	/** Metric type 0: map partitions, with the capacity figures derived from them. */
	public static final List<String> MAP_STATS_LIST = Arrays.asList("usedBytes", "numEntries", "hitRate",
			"totalHitCount", "totalGetCount", "limit", "gridCap", "unused_gridCap", "primaryUsedBytes",
			"replicaUsedBytes", "zones");
	/** Metric type 1: server processes. */
	public static final List<String> JVM_STATS_LIST = Arrays.asList("freeMem", "maxMem", "totalMem", "availProcs",
			"usedMem");
	/** Metric type 2: grids. */
	public static final List<String> GRID_STATS_LIST = Arrays.asList("avgTP", "avgTranTime", "count", "totalTime");
}
