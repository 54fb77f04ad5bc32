package xsa.datamgmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class GridRowDescendingKeyComparator implements Comparator<GridRow>{

	/**
	 * Sort in descending after considering the GridRow key.
	 */
	@Override
	public int compare(GridRow gridRow, GridRow other) {
		List<String> list = new ArrayList<String>();
		list.add(gridRow.getKey());
		list.add(other.getKey());
		Collections.sort(list);
		// The lexically smaller key (or an equal key) makes gridRow compare as larger, giving
		// descending order. This never returns 0, and a null key makes the sort throw
		// NullPointerException.
		if (list.get(0).equals(gridRow.getKey())) {
			return 1;
		} else {
			return -1;
		}
	}

}
