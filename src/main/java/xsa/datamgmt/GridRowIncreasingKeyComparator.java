package xsa.datamgmt;

import java.util.Comparator;

/**
 * The GridRowIncreasingKeyComparator compares two gridRow objects in alphabetical order when considering their keys
 *
 */
class GridRowIncreasingKeyComparator implements Comparator<GridRow>{

	/**
	 * Sort in ascending after considering the GridRow key.
	 */
	@Override
	public int compare(GridRow gridRow, GridRow other) {
		// Lexically smaller keys first, so "a" against "b" gives a negative number and equal keys 0.
		// A null key makes the sort throw NullPointerException.
		return gridRow.getKey().compareTo(other.getKey());
	}
}
