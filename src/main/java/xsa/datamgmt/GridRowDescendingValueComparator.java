package xsa.datamgmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class GridRowDescendingValueComparator implements Comparator<GridRow>{

	/**
	 * Sort in descending after considering the GridRow value.
	 */
	@Override
	public int compare(GridRow gridRow, GridRow other) {
		List<String> list = new ArrayList<String>();
		list.add(gridRow.getValue());
		list.add(other.getValue());
		Collections.sort(list);
		// The lexically smaller value (or an equal value) makes gridRow compare as larger. This
		// never returns 0, and a null value makes the sort throw NullPointerException.
		if (list.get(0).equals(gridRow.getValue())) {
			return 1;
		} else {
			return -1;
		}
	}
}
