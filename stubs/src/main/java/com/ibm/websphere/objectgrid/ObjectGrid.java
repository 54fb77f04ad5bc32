/* Stand-in for the grid client's view of one grid. */
package com.ibm.websphere.objectgrid;

public interface ObjectGrid {
	Session getSession();

	/** The backing map of that name, or null. */
	BackingMap getMap(String name);

	String getName();
}
