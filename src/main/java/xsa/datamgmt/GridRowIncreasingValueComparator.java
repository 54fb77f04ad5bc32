package xsa.datamgmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class GridRowIncreasingValueComparator implements Comparator<GridRow>{

	/**
	 * Sort in ascending after considering the GridRow value.
	 */
	@Override
	public int compare(GridRow gridRow, GridRow other) {
		List<String> list = new ArrayList<String>();
		list.add(gridRow.getValue());
		list.add(other.getValue());
		Collections.sort(list);
		// gridRow comes first when its value sorts first or equals the other value. This never
		// returns 0, and a null value makes the sort throw NullPointerException.
		if (list.get(0).equals(gridRow.getValue())) {
			return -1;
		} else {
			return 1;
		}
	}

}
