/* Stand-in for the grid's cluster store: the partition ids of a grid's map set. */
package com.ibm.ws.objectgrid.corba.cluster;

import com.ibm.ws.objectgrid.CatalogServer;
import com.ibm.ws.objectgrid.ObjectGridImpl;

public class ClusterStore {
	private static final ClusterStore INSTANCE = new ClusterStore();

	public static ClusterStore instance() {
		return INSTANCE;
	}

	public SessionHandleManager getSessionHandleManager(String domainName, String gridName, String mapSetName) {
		ObjectGridImpl grid = CatalogServer.getGrid(gridName);
		boolean known = grid != null && grid.getDomainName().equals(domainName);
		return new SessionHandleManager(known ? grid.getNumOfPartitions(mapSetName) : 0);
	}

	public static class SessionHandleManager {
		private final int partitions;

		SessionHandleManager(int partitions) {
			this.partitions = partitions;
		}

		public int[] getPartitionIds() {
			int[] ids = new int[partitions];
			for (int i = 0; i < partitions; i++) {
				ids[i] = i;
			}
			return ids;
		}
	}
}
