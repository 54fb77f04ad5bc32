/* Stand-in for one raw grid sample. */
package com.ibm.ws.xs.stats.datamodel;

public class OGStatsStore extends XSStatsStore {
	private final String ogName;

	public OGStatsStore(String ogName, String zoneName) {
		super(zoneName);
		this.ogName = ogName;
	}

	public String getOgName() {
		return ogName;
	}
}
