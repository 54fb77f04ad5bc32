/* Stand-in for a session handle: it routes a session's agent calls to one partition. */
package com.ibm.ws.objectgrid;

public class SessionHandleImpl {
	private final int partitionId;

	public SessionHandleImpl(int partitionId) {
		this.partitionId = partitionId;
	}

	public int getPartitionId() {
		return partitionId;
	}
}
