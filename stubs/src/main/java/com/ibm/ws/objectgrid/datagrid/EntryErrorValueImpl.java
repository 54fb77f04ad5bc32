/* Stand-in for an agent's per-entry failure. */
package com.ibm.ws.objectgrid.datagrid;

public class EntryErrorValueImpl {
	private final Throwable exception;

	public EntryErrorValueImpl(Throwable exception) {
		this.exception = exception;
	}

	public Throwable getException() {
		return exception;
	}

	@Override
	public String toString() {
		return "EntryErrorValue: " + exception;
	}
}
