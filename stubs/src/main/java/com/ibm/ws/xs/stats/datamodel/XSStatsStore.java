/* Stand-in for one raw statistics sample. */
package com.ibm.ws.xs.stats.datamodel;

public class XSStatsStore {
	private final String zoneName;

	public XSStatsStore(String zoneName) {
		this.zoneName = zoneName;
	}

	public String getZoneName() {
		return zoneName;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[zone " + zoneName + "]";
	}
}
