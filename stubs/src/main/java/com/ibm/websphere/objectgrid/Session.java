/* Stand-in for a grid client session. */
package com.ibm.websphere.objectgrid;

import com.ibm.ws.objectgrid.ObjectGridImpl;
import com.ibm.ws.objectgrid.SessionHandleImpl;

public class Session {
	private final ObjectGridImpl grid;
	private SessionHandleImpl sessionHandle;
	private int transactionTimeout;

	public Session(ObjectGridImpl grid) {
		this.grid = grid;
	}

	public void setTransactionTimeout(int seconds) {
		// Stored but never read, so nothing times out, unlike a real session.
		transactionTimeout = seconds;
	}

	/** As a client does, any name gives a map; one the grid cannot hold fails when used. */
	public ObjectMap getMap(String name) {
		return new ObjectMap(this, name);
	}

	/** Routes the following agent calls to the handle's partition. */
	public void setSessionHandle(SessionHandleImpl sessionHandle) {
		this.sessionHandle = sessionHandle;
	}

	public SessionHandleImpl getSessionHandle() {
		return sessionHandle;
	}

	public ObjectGridImpl getObjectGrid() {
		return grid;
	}

	public void close() {
		sessionHandle = null;
	}
}
