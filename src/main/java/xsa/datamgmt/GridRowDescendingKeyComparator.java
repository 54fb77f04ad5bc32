package xsa.datamgmt;

import java.util.Comparator;

class GridRowDescendingKeyComparator implements Comparator<GridRow>{

	/**
	 * Sort in descending after considering the GridRow key.
	 */
	@Override
	public int compare(GridRow gridRow, GridRow other) {
		// Lexically larger keys first; equal keys give 0. A null key makes the sort throw
		// NullPointerException.
		return other.getKey().compareTo(gridRow.getKey());
	}

}
