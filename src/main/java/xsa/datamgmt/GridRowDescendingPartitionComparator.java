package xsa.datamgmt;

import java.util.Comparator;

class GridRowDescendingPartitionComparator implements Comparator<GridRow>{

	/**
	 * Orders rows with the lower GridRow partition first.
	 */
	@Override
	public int compare(GridRow gridRow, GridRow other) {
		// Equal partitions return 1, so this never returns 0.
		if(gridRow.getPartition() < other.getPartition()) {
			return -1;
		} else {
			return 1;
		}
	}
	
}
