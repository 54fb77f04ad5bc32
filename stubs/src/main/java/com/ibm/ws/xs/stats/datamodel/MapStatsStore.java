/* Stand-in for one raw map partition sample. */
package com.ibm.ws.xs.stats.datamodel;

public class MapStatsStore extends XSStatsStore {
	private final String ogName;
	private final String mapName;
	private final int partitionId;
	private final long usedBytes;

	public MapStatsStore(String ogName, String mapName, int partitionId, long usedBytes, String zoneName) {
		super(zoneName);
		this.ogName = ogName;
		this.mapName = mapName;
		this.partitionId = partitionId;
		this.usedBytes = usedBytes;
	}

	public String getOgName() {
		return ogName;
	}

	public String getMapName() {
		return mapName;
	}

	public int getPartitionId() {
		return partitionId;
	}

	public long getUsedBytes() {
		return usedBytes;
	}
}
