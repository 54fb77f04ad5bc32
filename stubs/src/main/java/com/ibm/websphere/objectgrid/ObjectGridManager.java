/* Stand-in for the grid client's manager: connects to the in-process catalog server. */
package com.ibm.websphere.objectgrid;

import java.net.URL;

import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;
import com.ibm.ws.objectgrid.CatalogServer;
import com.ibm.ws.objectgrid.config.IObjectGridConfiguration;

public class ObjectGridManager {
	/** endpoints is "host:port"; no catalog listening there gives ConnectException. */
	public ClientClusterContext connect(String endpoints, ClientSecurityConfiguration security, URL overrideXml)
			throws ConnectException {
		// Only the exact seeded endpoint connects; an endpoint list, which the real client
		// accepts, fails here.
		if (!CatalogServer.listensAt(endpoints)) {
			throw new ConnectException("No catalog server answers at " + endpoints);
		}
		return new ClientClusterContext(endpoints);
	}

	public ObjectGrid getObjectGrid(ClientClusterContext ccc, String gridName, IObjectGridConfiguration config) {
		ObjectGrid grid = CatalogServer.getGrid(gridName);
		if (grid == null) {
			throw new ObjectGridRuntimeException("The catalog server at " + ccc.getCatalogEndpoint()
					+ " does not know grid " + gridName);
		}
		return grid;
	}

	/** Nothing stays open between an in-process client and its catalog. */
	public void disconnect(ClientClusterContext ccc) {
	}
}
