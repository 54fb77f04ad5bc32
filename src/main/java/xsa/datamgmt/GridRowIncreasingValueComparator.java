package xsa.datamgmt;

import java.util.Comparator;

class GridRowIncreasingValueComparator implements Comparator<GridRow>{

	/**
	 * Sort in ascending after considering the GridRow value.
	 */
	@Override
	public int compare(GridRow gridRow, GridRow other) {
		// Lexically smaller values first; equal values give 0. A null value makes the sort throw
		// NullPointerException.
		return gridRow.getValue().compareTo(other.getValue());
	}

}
