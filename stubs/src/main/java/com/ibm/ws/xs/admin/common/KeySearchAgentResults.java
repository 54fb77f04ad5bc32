/* Stand-in for the key search agent's answer from one partition. */
package com.ibm.ws.xs.admin.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class KeySearchAgentResults {
	/** One map per entry: key, and keybytes and value when asked for. */
	public List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	public List<String> columns = Arrays.asList("key", "value");
	/** Every key that matched, including those past the partition maximum. */
	public int ksaMatches;
	public int partitionNo;
	/** Set when the search could not run, such as for a bad pattern. */
	public String ksaExceptiontxt;

	public KeySearchAgentResults(int partitionNo) {
		this.partitionNo = partitionNo;
	}
}
