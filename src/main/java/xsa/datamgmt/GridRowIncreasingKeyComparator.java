package xsa.datamgmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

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
		List<String> list = new ArrayList<String>();
		list.add(gridRow.getKey());
		list.add(other.getKey());
		Collections.sort(list);
		// gridRow comes first when its key sorts first or equals the other key. For example, "a"
		// against "b" gives -1. This never returns 0, and a null key makes the sort throw
		// NullPointerException.
		if (list.get(0).equals(gridRow.getKey())) {
			return -1;
		} else {
			return 1;
		}
	}
}
