/* Stand-in for the grid's agent runner. */
package com.ibm.websphere.objectgrid.datagrid;

import java.util.ArrayList;
import java.util.List;

import com.ibm.websphere.objectgrid.BackingMap;
import com.ibm.websphere.objectgrid.ObjectMap;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.ws.objectgrid.SessionHandleImpl;

public class AgentManager {
	private final Session session;
	private final ObjectMap map;

	public AgentManager(Session session, ObjectMap map) {
		this.session = session;
		this.map = map;
	}

	/**
	 * Runs the agent on the partition the session is routed to, or on every partition without a
	 * handle. The List holds the agent's result, or the Exception it threw.
	 */
	public Object callReduceAgent(ReduceGridAgent agent) {
		List<Object> results = new ArrayList<Object>();
		SessionHandleImpl handle = session.getSessionHandle();
		try {
			BackingMap backingMap = map.getBackingMap();
			int first = handle == null ? 0 : handle.getPartitionId();
			int last = handle == null ? backingMap.getPartitionManager().getNumOfPartitions() - 1 : first;
			for (int partition = first; partition <= last; partition++) {
				synchronized (backingMap) {
					results.add(agent.reduce(backingMap.getPartition(partition), partition));
				}
			}
		} catch (Exception e) {
			results.add(e);
		}
		// Unlike the real manager, which merges partition results through the agent's
		// reduceResults, this returns them unmerged.
		return results;
	}
}
