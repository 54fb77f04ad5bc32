package xsa.datamgmt;

import java.util.Comparator;

class GridRowDescendingPartitionComparator implements Comparator<GridRow>{

	/**
	 * Orders rows with the higher GridRow partition first.
	 */
	@Override
	public int compare(GridRow gridRow, GridRow other) {
		// Equal partitions give 0.
		return Integer.compare(other.getPartition(), gridRow.getPartition());
	}
	
}
