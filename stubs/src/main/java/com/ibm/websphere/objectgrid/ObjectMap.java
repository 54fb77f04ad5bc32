/* Stand-in for a session's view of one grid map. */
package com.ibm.websphere.objectgrid;

import com.ibm.websphere.objectgrid.datagrid.AgentManager;

public class ObjectMap {
	private final Session session;
	private final String name;

	ObjectMap(Session session, String name) {
		this.session = session;
		this.name = name;
	}

	public void clear() throws ObjectGridException {
		getBackingMap().clear();
	}

	public AgentManager getAgentManager() {
		return new AgentManager(session, this);
	}

	/** The map's data; a map template makes it on first use. */
	public BackingMap getBackingMap() throws ObjectGridException {
		BackingMap map = session.getObjectGrid().getOrCreateMap(name);
		if (map == null) {
			throw new ObjectGridException("Map " + name + " is not defined in grid " + session.getObjectGrid().getName());
		}
		return map;
	}
}
