/* Stand-in for the grid's agent contract: an agent works on the entries of one partition. */
package com.ibm.websphere.objectgrid.datagrid;

import java.util.Map;

public interface ReduceGridAgent {
	/**
	 * The real interface instead reduces through a Session and an ObjectMap, and it also declares
	 * reduceResults.
	 */
	Object reduce(Map<Object, Object> entries, int partition);
}
