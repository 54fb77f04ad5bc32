/* Stand-in for the grid client's entry point. */
package com.ibm.websphere.objectgrid;

public class ObjectGridManagerFactory {
	private static final ObjectGridManager MANAGER = new ObjectGridManager();

	public static ObjectGridManager getObjectGridManager() {
		return MANAGER;
	}
}
