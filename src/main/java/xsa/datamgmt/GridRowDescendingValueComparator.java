package xsa.datamgmt;

import java.util.Comparator;

class GridRowDescendingValueComparator implements Comparator<GridRow>{

	/**
	 * Sort in descending after considering the GridRow value.
	 */
	@Override
	public int compare(GridRow gridRow, GridRow other) {
		// Lexically larger values first; equal values give 0. A null value makes the sort throw
		// NullPointerException.
		return other.getValue().compareTo(gridRow.getValue());
	}
}
