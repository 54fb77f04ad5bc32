/*
 * Checks the figures the stats adapter and the data aggregator derive from the stub statistics and
 * the grid caps: capacity and percentages per grid, used process memory, totals over capped and
 * uncapped grids, and the collective storage space. Every test shares the server started once by
 * Console. A test that changes the loaded stats or the appliance flag puts them back in a finally
 * block.
 */
package xsa.monitor.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.ws.xs.stats.client.StatsRetriever;

import xsa.Console;
import zero.core.context.GlobalContext;

public class StatsRulesTest {
	private static final long MB = 1024L * 1024L;

	@BeforeClass
	public static void startTheConsole() throws IOException {
		Console.start();
	}

	/**
	 * metricType 0 asks for grid figures by ogName. Type 1 with no grid name returns process
	 * memory figures. Only the first result is read.
	 */
	private static Map current(String grid, int metricType, String metricIDs) {
		HashMap<String, Object> query = new HashMap<String, Object>();
		query.put("ogName", grid);
		query.put("metricType", metricType);
		query.put("metricID", metricIDs);
		return StatsRetrieverAdapter.getCurrentStats(query).iterator().next();
	}

	@Test
	public void capacityFiguresFollowTheGridCapAndItsStartedShards() {
		// a 100 MB cap, one asynchronous replica, and two servers to hold it: two shards
		Map inventory = current("Inventory", 0, "usedBytes");
		long used = (Long) inventory.get("usedBytes");
		// The limit is the 100 MB cap on each of 2 shards. If used were 50 MB, gridCap would be
		// 100 * 50 / 200 = 25.0 percent.
		assertEquals(200 * MB, inventory.get("limit"));
		assertEquals(200 * MB - used, inventory.get("unused_gridCap"));
		assertEquals(100.0 * used / (200 * MB), (Double) inventory.get("gridCap"), 1e-9);
		// With one replica, the used bytes are split evenly between primary and replica.
		assertEquals(used / 2, inventory.get("primaryUsedBytes"));
		assertEquals(used / 2, inventory.get("replicaUsedBytes"));
		// no cap, no replica
		Map pages = current("PageCache", 0, "usedBytes");
		// A grid without a cap reports the string "-1" and not a number, and all of its bytes
		// count as primary.
		assertEquals("-1", pages.get("limit"));
		assertEquals("-1", pages.get("gridCap"));
		assertEquals(pages.get("usedBytes"), pages.get("primaryUsedBytes"));
		assertEquals(0L, pages.get("replicaUsedBytes"));
		// outside the appliance there are no capacity figures
		GlobalContext.zput("/config/type/xs", true);
		try {
			assertFalse(current("Inventory", 0, "usedBytes").containsKey("limit"));
		} finally {
			GlobalContext.zdelete("/config/type/xs");
		}
	}

	@Test
	public void aGridWithoutUsedBytesYetGetsNoCapacityFigures() throws IOException {
		Path seed = Files.createTempFile("stats", ".json");
		// A seed with only numEntries and no usedBytes for Inventory replaces the stub statistics
		// until the finally block loads them again.
		Files.write(seed, ("{\"ago\": [60], \"samples\": [{\"metricType\": 0, \"ogName\": \"Inventory\", \"mapName\": \"Products\","
				+ " \"partitionId\": 0, \"zoneName\": \"zoneA\", \"numEntries\": [0]}]}").getBytes(StandardCharsets.UTF_8));
		StatsRetriever.load(seed.toString());
		try {
			Map fresh = current("Inventory", 0, "numEntries");
			assertEquals(0L, fresh.get("numEntries"));
			assertFalse(fresh.containsKey("limit"));
		} finally {
			StatsRetriever.load("stubs/data/stats.json");
			Files.delete(seed);
		}
	}

	@Test
	public void usedMemoryIsTotalLessFree() {
		Map processes = current(null, 1, "freeMem,usedMem");
		// usedMem is never read from the source: it is derived as totalMem less freeMem.
		assertEquals((Long) processes.get("totalMem") - (Long) processes.get("freeMem"), processes.get("usedMem"));
	}

	private static Map<String, Object> row(Object limit, Object usedBytes) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("limit", limit);
		row.put("usedBytes", usedBytes);
		return row;
	}

	private static Object total(Collection totals, String name) {
		return ((Map<?, ?>) totals.iterator().next()).get(name);
	}

	@Test
	public void usedBytesAreTotalledForLimitedAndUnlimitedGrids() {
		Map<String, Collection<Map>> grids = new HashMap<String, Collection<Map>>();
		// The capped grid's limits add up to 5000 + 7000 = 12000. Its used bytes add up to 1000,
		// because the row with null used bytes adds nothing.
		grids.put("capped", new ArrayList<Map>(Arrays.asList(row(5000L, 1000L), row(7000L, null))));
		// Used bytes given as the string "500" still count, so the uncapped total is 500 + 250 =
		// 750.
		grids.put("open", new ArrayList<Map>(Arrays.asList(row("-1", "500"), row("-1", 250L))));
		assertEquals(1000L, total(DataAggregator.getTotalUsedBytesForLimitedGrids(grids), "totalLimitedUsedBytes"));
		assertEquals(750L, total(DataAggregator.getTotalUsedBytesForUnlimitedGrids(grids), "totalUnlimitedUsedBytes"));
		assertEquals(12000L, total(DataAggregator.getTotalCollectiveLimit(grids), "totalCollectiveLimit"));
		grids.remove("capped");
		// With no capped grid left, the collective limit is -1 instead of 0.
		assertEquals(-1L, total(DataAggregator.getTotalCollectiveLimit(grids), "totalCollectiveLimit"));
	}

	@Test
	public void aGridWithoutACapHasTheWholeCollectiveCapacity() {
		// 16 GB of cache plus 100 GB less 5 GB of disk on one server, a fixed 240 GB on the other
		long collective = (16 + 95 + 240) * 1024 * MB;
		assertEquals(collective, DataAggregator.getCollectiveStorageSpace());
		assertEquals(collective, DataAggregator.getArtifactTotalAvailableCapacity("WebSessions"));
		assertEquals(collective, DataAggregator.getArtifactTotalAvailableCapacity("all"));
		// A grid with a cap, and any of its maps, gets the cap of 200 MB instead of the collective
		// space.
		assertEquals(200 * MB, DataAggregator.getArtifactTotalAvailableCapacity("Inventory!Products"));
	}
}
