/* Stand-in for the statistics service's constants and checks. */
package com.ibm.ws.xs.stats;

public class StatsUtil {
	/** The periods kept beside the default "1hr". */
	public static final String[] STATS_ADDITIOANL_TIME_SUFFICES = { "1day", "1wk", "1mon" };

	/** The statistics service keeps its own samples in grids named IBM_SYSTEM_xsastats... */
	public static boolean isStatsGrid(String gridName) {
		return gridName.startsWith("IBM_SYSTEM_xsastats");
	}
}
