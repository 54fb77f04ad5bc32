package xsa.datamgmt;

import java.util.Comparator;

class GridRowIncreasingPartitionComparator implements Comparator<GridRow>{

	/**
	 * Orders rows with the lower GridRow partition first.
	 */
	@Override
	public int compare(GridRow gridRow, GridRow other) {
		// Equal partitions give 0.
		return Integer.compare(gridRow.getPartition(), other.getPartition());
	}
	
}
