/* Stand-in for a map's partition layout: partitions 0 to n-1. */
package com.ibm.ws.objectgrid;

public class PartitionManagerImpl {
	private final int numOfPartitions;

	public PartitionManagerImpl(int numOfPartitions) {
		this.numOfPartitions = numOfPartitions;
	}

	public int getNumOfPartitions() {
		return numOfPartitions;
	}

	/** Style 0: partition ids run from 0 to n-1. */
	public int getPartitionStyle() {
		return 0;
	}
}
