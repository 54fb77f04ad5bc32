/* Stand-in for a grid client's connection to a catalog server. */
package com.ibm.websphere.objectgrid;

public class ClientClusterContext {
	private final String catalogEndpoint;

	public ClientClusterContext(String catalogEndpoint) {
		this.catalogEndpoint = catalogEndpoint;
	}

	public String getCatalogEndpoint() {
		return catalogEndpoint;
	}
}
