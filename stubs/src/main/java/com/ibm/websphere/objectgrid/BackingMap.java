/* Stand-in for a grid map: its entries, kept per partition. */
package com.ibm.websphere.objectgrid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.ws.objectgrid.PartitionManagerImpl;

public class BackingMap {
	private final String mapSetName;
	private final PartitionManagerImpl partitionManager;
	private final List<Map<Object, Object>> partitions = new ArrayList<Map<Object, Object>>();

	public BackingMap(int numOfPartitions, String mapSetName) {
		this.mapSetName = mapSetName;
		this.partitionManager = new PartitionManagerImpl(numOfPartitions);
		for (int i = 0; i < numOfPartitions; i++) {
			partitions.add(new LinkedHashMap<Object, Object>());
		}
	}

	public PartitionManagerImpl getPartitionManager() {
		return partitionManager;
	}

	public String getMapSetName() {
		return mapSetName;
	}

	/** An entry's partition is its key's hash modulo the number of partitions. */
	public synchronized void put(Object key, Object value) {
		partitions.get(Math.floorMod(key.hashCode(), partitions.size())).put(key, value);
	}

	/** The live entries of one partition. */
	public Map<Object, Object> getPartition(int partition) {
		return partitions.get(partition);
	}

	public synchronized void clear() {
		for (Map<Object, Object> partition : partitions) {
			partition.clear();
		}
	}
}
