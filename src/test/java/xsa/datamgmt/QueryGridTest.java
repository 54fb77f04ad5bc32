/*
 * Drives the queryGrid resource over HTTP as a signed-in admin, the way the console page does, and
 * checks the JSON replies. Before every test the catalog stub is reseeded from
 * stubs/data/grid.json and every saved query under /tmp/viewCahceGrid is dropped, so invalidating,
 * clearing and expiry in one test cannot leak into another. A run with executeQuery saves its
 * whole result in the session under a queryId. Later gridAction, getRow and invalidate calls must
 * send that id back, or they get query_lost.
 */
package xsa.datamgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.ibm.ws.objectgrid.CatalogServer;

import xsa.Console;
import zero.core.context.GlobalContext;

public class QueryGridTest {
	/**
	 * Products has 4 partitions, so toPart=9 is clamped to 3. A count of 100 fits all 48 matches
	 * of P.* on one page.
	 */
	private static final String PRODUCTS = "gridName=Inventory&mapName=Products&toPart=9&count=100&showValues=true";
	/**
	 * JUnit makes a new instance for each test, so every test starts with a console that has no
	 * session cookie yet.
	 */
	private final Console console = new Console("admin");

	public QueryGridTest() throws IOException {
	}

	@Before
	public void seedTheGrid() throws IOException {
		CatalogServer.start("stubs/data/grid.json");
		// The whole subtree is deleted, which clears the saved queries of every session, not only
		// this console's.
		GlobalContext.zdelete("/tmp/viewCahceGrid", true);
	}

	private Map<String, Object> query(String params) throws IOException {
		return console.json("queryGrid?" + params);
	}

	private Map<String, Object> post(String body) throws IOException {
		return console.send("POST", "queryGrid", body).json();
	}

	private static List<Map<String, Object>> items(Map<String, Object> reply) {
		return (List<Map<String, Object>>) reply.get("items");
	}

	private static List<String> keys(Map<String, Object> reply) {
		List<String> keys = new ArrayList<String>();
		for (Map<String, Object> item : items(reply)) {
			keys.add((String) item.get("key"));
		}
		return keys;
	}

	/**
	 * Mirrors the grid's placement of keys so that expected partitions can be computed. floorMod
	 * keeps the result in 0..partitions-1 for negative hash codes, where -7 % 4 gives -3 but
	 * floorMod(-7, 4) gives 1.
	 */
	private static int partition(String key, int partitions) {
		return Math.floorMod(key.hashCode(), partitions);
	}

	@Test
	public void executeQuerySearchesTheGivenPartitionsByRegularExpression() throws IOException {
		Map<String, Object> reply = query("action=executeQuery&gridName=Inventory&mapName=Products&query=P00.*&fromPart=1&toPart=2&count=50&sort=key");
		// P00.* matches only P001 to P009, so the expected total counts those of the nine that
		// fall in partition 1 or 2 of 4.
		int expected = 0;
		for (int i = 1; i <= 9; i++) {
			int p = partition("P00" + i, 4);
			expected += p == 1 || p == 2 ? 1 : 0;
		}
		// json-simple parses JSON integers as Long, hence the casts to long before comparing.
		assertEquals((long) expected, reply.get("totalMatches"));
		for (Map<String, Object> item : items(reply)) {
			assertTrue(((String) item.get("key")).startsWith("P00"));
			assertEquals((long) partition((String) item.get("key"), 4), item.get("partition"));
			// showValues is not sent, so no row carries a value.
			assertNull(item.get("value"));
		}
		assertNotNull(reply.get("queryId"));
		// an invalid pattern is the whole reply: no query runs with it
		Map<String, Object> invalid = query("action=executeQuery&query=P(0&" + PRODUCTS);
		assertEquals("invalidQuery", invalid.get("error"));
		assertNull(invalid.get("queryId"));
	}

	@Test
	public void pagesAreCutFromTheWholeResult() throws IOException {
		// Here count=100 is dropped from PRODUCTS so that count=10 is the only count sent. start
		// is zero-based: 45 skips P001 to P045 and leaves the last three of 48, though ten were
		// asked for.
		Map<String, Object> page = query("action=executeQuery&query=P.*&start=45&count=10&sort=key&" + PRODUCTS.replace("&count=100", ""));
		assertEquals(48L, page.get("numRows"));
		assertEquals(Arrays.asList("P046", "P047", "P048"), keys(page));
		// A start past the 48th row gives an empty page rather than an error.
		assertTrue(items(query("action=executeQuery&query=P.*&start=60&count=10&" + PRODUCTS.replace("&count=100", ""))).isEmpty());
	}

	@Test
	public void everySortOrdersTheWholeResultAsItsNameSays() throws IOException {
		for (String sort : new String[] { "key", "-key", "partition", "-partition", "value", "-value" }) {
			List<Map<String, Object>> rows = items(query("action=executeQuery&query=P.*&sort=" + sort + "&" + PRODUCTS));
			assertEquals(sort, 48, rows.size());
			// A leading minus means descending and is stripped to find the field to compare. Each
			// adjacent pair must be in order, and equal values are allowed either way.
			String field = sort.replace("-", "");
			for (int i = 1; i < rows.size(); i++) {
				int order = ((Comparable<Object>) rows.get(i - 1).get(field)).compareTo(rows.get(i).get(field));
				assertTrue(sort + " at " + i, sort.startsWith("-") ? order >= 0 : order <= 0);
			}
		}
	}

	@Test
	public void valuesAreShownOnlyWhenAskedFor() throws IOException {
		assertEquals("Oslo", items(query("action=executeQuery&gridName=Inventory&mapName=Warehouses&query=WH-north&toPart=3&count=5&showValues=true")).get(0).get("value"));
		assertNull(items(query("action=executeQuery&gridName=Inventory&mapName=Warehouses&query=WH-north&toPart=3&count=5")).get(0).get("value"));
	}

	@Test
	public void showFullKeyValueFetchesEachRowAgain() throws IOException {
		// The same parameters can come as a JSON body on POST. showFullKeyValue returns the value
		// even though showValues is absent.
		Map<String, Object> row = items(post("{\"action\":\"executeQuery\",\"gridName\":\"Inventory\",\"mapName\":\"Warehouses\",\"query\":\"WH-port\",\"toPart\":3,\"count\":5,\"showFullKeyValue\":true}")).get(0);
		assertEquals("WH-port", row.get("key"));
		assertEquals("Rotterdam", row.get("value"));
	}

	@Test
	public void anUnsavedQueryLeavesTheSavedOneInPlace() throws IOException {
		// in a session that has no saved query yet
		Map<String, Object> first = new Console("admin").send("POST", "queryGrid", "{\"action\":\"executeQuery\",\"gridName\":\"Inventory\",\"mapName\":\"Products\",\"query\":\"P03.*\",\"toPart\":9,\"count\":100,\"doNotSaveQuery\":true}").json();
		assertEquals(10, items(first).size());
		assertEquals(10L, first.get("totalMatches"));

		// The P01 result is saved in this test's own session, and the unsaved P02 run that follows
		// must not replace it.
		Object queryId = query("action=executeQuery&query=P01.*&" + PRODUCTS).get("queryId");
		Map<String, Object> unsaved = post("{\"action\":\"executeQuery\",\"gridName\":\"Inventory\",\"mapName\":\"Products\",\"query\":\"P02.*\",\"toPart\":9,\"count\":100,\"doNotSaveQuery\":true}");
		assertNull(unsaved.get("queryId"));
		assertEquals(10, items(unsaved).size());
		// Paging by the old queryId still yields the 10 rows of P01, so the unsaved P02 run left
		// the saved result alone.
		Map<String, Object> saved = query("action=gridAction&query=P01.*&gridName=Inventory&mapName=Products&toPart=3&count=100&queryId=" + queryId);
		assertEquals(queryId, saved.get("queryId"));
		assertEquals(10L, saved.get("numRows"));
	}

	@Test
	public void anEmptyQueryRunsNoSearch() throws IOException {
		// An empty pattern returns -1 as totalMatches in place of a count of zero.
		assertEquals(-1L, query("action=executeQuery&query=&" + PRODUCTS).get("totalMatches"));
	}

	@Test
	public void aCatalogServerThatIsNotThereIsReported() throws IOException {
		Object catalogs = GlobalContext.zget("/appliance/catalogServers");
		// The first value is kept so that the finally block can restore the stub's catalog list
		// for the other tests.
		GlobalContext.zput("/appliance/catalogServers", Arrays.asList(java.util.Collections.singletonMap("hostName", "localhost")));
		try {
			// The error is checked against the exact text the user sees.
			assertEquals("An error occurred. See the monitoring server logs for details.",
					query("action=executeQuery&query=P.*&" + PRODUCTS).get("error"));
			// the first catalog server that answers serves the request, whatever follows it
			GlobalContext.zput("/appliance/catalogServers", Arrays.asList(((List<?>) catalogs).get(0),
					java.util.Collections.singletonMap("hostName", "localhost")));
			assertEquals(48L, query("action=executeQuery&query=P.*&" + PRODUCTS).get("totalMatches"));
		} finally {
			GlobalContext.zput("/appliance/catalogServers", catalogs);
		}
	}

	@Test
	public void gridActionPagesAndResortsTheSavedResult() throws IOException {
		// P0[1-3].* matches P010 to P039, 30 rows. Sorted by -key they run P039, P038, P037 and so
		// on, so start=1 with count=2 gives P038 and P037.
		Object queryId = query("action=executeQuery&query=P0[1-3].*&sort=key&" + PRODUCTS).get("queryId");
		String saved = "action=gridAction&query=P0[1-3].*&gridName=Inventory&mapName=Products&toPart=3&queryId=" + queryId;
		assertEquals(Arrays.asList("P038", "P037"), keys(query(saved + "&sort=-key&start=1&count=2")));
		// No sort is sent this time, yet start=2 gives P037 and P036: the descending order from
		// the previous call stays with the saved result.
		assertEquals(Arrays.asList("P037", "P036"), keys(query(saved + "&start=2&count=2")));
		// Any id other than the saved one, here 1, is reported as query_lost.
		assertEquals("query_lost", query(saved.replace("queryId=" + queryId, "queryId=1") + "&count=2").get("error"));
	}

	@Test
	public void getRowFetchesOneRowById() throws IOException {
		Map<String, Object> reply = query("action=executeQuery&query=WH-.*&gridName=Inventory&mapName=Warehouses&toPart=3&count=10");
		Map<String, Object> first = items(reply).get(0);
		// Row ids come from the items of the saved query, and getRow returns the value even though
		// the query did not ask for values.
		Map<String, Object> row = post("{\"action\":\"getRow\",\"query\":\"WH-.*\",\"gridName\":\"Inventory\",\"mapName\":\"Warehouses\",\"toPart\":3,\"queryId\":\""
				+ reply.get("queryId") + "\",\"rowId\":\"" + first.get("id") + "\"}");
		assertEquals(first.get("key"), row.get("key"));
		assertNotNull(row.get("value"));
	}

	@Test
	public void invalidateSelectedRemovesOnlyThoseEntries() throws IOException {
		Map<String, Object> reply = query("action=executeQuery&query=P01.*&sort=key&" + PRODUCTS);
		List<Map<String, Object>> rows = items(reply);
		// Sorted by key, rows 0 and 5 are P010 and P015, and those are the two keys missing from
		// the list checked below.
		String selected = "[\"" + rows.get(0).get("id") + "\",\"" + rows.get(5).get("id") + "\"]";
		Map<String, Object> done = post("{\"action\":\"invalidateSelected\",\"query\":\"P01.*\",\"gridName\":\"Inventory\",\"mapName\":\"Products\",\"toPart\":3,\"queryId\":\""
				+ reply.get("queryId") + "\",\"selected\":" + selected + "}");
		assertNull(done.get("error"));
		List<String> left = keys(query("action=executeQuery&query=P01.*&sort=key&" + PRODUCTS));
		assertEquals(Arrays.asList("P011", "P012", "P013", "P014", "P016", "P017", "P018", "P019"), left);
	}

	@Test
	public void invalidateQueryRemovesEveryMatch() throws IOException {
		Object queryId = query("action=executeQuery&query=P02.*&" + PRODUCTS).get("queryId");
		assertNull(post("{\"action\":\"invalidateQuery\",\"query\":\"P02.*\",\"gridName\":\"Inventory\",\"mapName\":\"Products\",\"toPart\":3,\"queryId\":\"" + queryId + "\"}").get("error"));
		// The ten P02 keys are gone from the grid, which leaves 48 - 10 = 38 for P.*.
		assertEquals(0L, query("action=executeQuery&query=P02.*&" + PRODUCTS).get("totalMatches"));
		assertEquals(38L, query("action=executeQuery&query=P.*&" + PRODUCTS).get("totalMatches"));
		// the cache was dropped, so the old query is lost
		assertEquals("query_lost", post("{\"action\":\"invalidateQuery\",\"query\":\"P02.*\",\"gridName\":\"Inventory\",\"mapName\":\"Products\",\"toPart\":3,\"queryId\":\"" + queryId + "\"}").get("error"));
	}

	@Test
	public void clearEmptiesOneMapAndClearGridEveryMapOfTheGrid() throws IOException {
		assertNull(query("action=clear&gridName=Inventory&mapName=Warehouses").get("error"));
		// Clearing Warehouses must leave the other map of the same grid, Products, with all 48
		// entries.
		assertEquals(0L, query("action=executeQuery&query=.*&gridName=Inventory&mapName=Warehouses&toPart=3&count=10").get("totalMatches"));
		assertEquals(48L, query("action=executeQuery&query=.*&" + PRODUCTS).get("totalMatches"));
		assertEquals("Clear map failed. Map Nothing is not defined in grid Inventory",
				query("action=clear&gridName=Inventory&mapName=Nothing").get("error"));

		assertNull(query("action=clearGrid&gridName=WebSessions").get("error"));
		for (String map : new String[] { "SessionMeta", "SessionAttr" }) {
			// WebSessions maps are queried with toPart=2, and both must be empty after clearGrid.
			assertEquals(0L, query("action=executeQuery&query=.*&gridName=WebSessions&mapName=" + map + "&toPart=2&count=10").get("totalMatches"));
		}
	}

	@Test
	public void partitionFiltersListEveryPartitionOfTheMap() throws IOException {
		for (String map : new String[] { "Products", "Reservation42" }) {
			Map<String, Object> reply = query("action=populatePartitionFilters&gridName=Inventory&mapName=" + map);
			// Both maps list 4 partitions, and the option at index 3 has the value 3. The to list
			// must be the same as the from list.
			List<?> options = (List<?>) ((Map<?, ?>) reply.get("from")).get("items");
			assertEquals(map, 4, options.size());
			assertEquals(3L, ((Map<?, ?>) options.get(3)).get("option"));
			assertEquals(options, ((Map<?, ?>) reply.get("to")).get("items"));
		}
		Map<String, Object> unknown = query("action=populatePartitionFilters&gridName=Inventory&mapName=Nothing");
		assertEquals("Failed to find the map.", unknown.get("error"));
		// the error is the whole reply
		assertNull(unknown.get("from"));
	}

	@Test
	public void validateQueryCompilesThePattern() throws IOException {
		// The brackets are percent-encoded because the parameters go into the URL unchanged.
		assertEquals(true, query("action=validateQuery&query=P0%5B1-3%5D.*").get("result"));
		assertEquals("invalidQuery", query("action=validateQuery&query=P(0").get("error"));
	}

	@Test
	public void onlySignedInUsersMayQueryAndOnlyGetAndPostAreServed() throws IOException {
		// A console with no user sends no credentials, and an unknown user is turned away with the
		// same 401.
		assertEquals(401, new Console(null).get("queryGrid?action=validateQuery&query=x").status);
		assertEquals(401, new Console("nobody").get("queryGrid?action=validateQuery&query=x").status);
		assertEquals(501, console.send("PUT", "queryGrid", "{}").status);
		assertEquals(501, console.send("DELETE", "queryGrid", null).status);
	}

	@Test
	public void thePartitionRangeIsClampedToTheMap() throws IOException {
		// fromPart -5 and toPart 99 are clamped to 0 and 3, the only partitions of Products.
		Map<String, Object> reply = query("action=executeQuery&query=P.*&gridName=Inventory&mapName=Products&fromPart=-5&toPart=99&count=100");
		assertEquals(48L, reply.get("totalMatches"));
		// the result is saved under the clamped range 0 to 3
		assertEquals(48L, query("action=gridAction&query=P.*&gridName=Inventory&mapName=Products&fromPart=0&toPart=3&count=1&queryId=" + reply.get("queryId")).get("numRows"));
	}

	@Test
	public void savedQueriesExpireAfterTenIdleMinutes() throws IOException {
		Object queryId = query("action=executeQuery&query=P.*&" + PRODUCTS).get("queryId");
		// A path such as /tmp/viewCahceGrid/S/timestamp splits into "", tmp, viewCahceGrid and S,
		// so index 3 is the session id.
		String session = GlobalContext.zlistAll("/tmp/viewCahceGrid").get(0).split("/")[3];
		// The timestamp is moved back 11 minutes, past the 10-minute idle limit.
		GlobalContext.zput("/tmp/viewCahceGrid/" + session + "/timestamp", System.currentTimeMillis() - 11 * 60 * 1000L);
		// This entry has no timestamp at all, and the sweep must remove it as well.
		GlobalContext.zput("/tmp/viewCahceGrid/untimed/queryId", "1");
		// Any request, here from another user in another session, runs the sweep that removes both
		// entries.
		new Console("alice").get("queryGrid?action=executeQuery&query=P.*&" + PRODUCTS);
		assertFalse(GlobalContext.zcontains("/tmp/viewCahceGrid/untimed/queryId"));
		assertNull(GlobalContext.zget("/tmp/viewCahceGrid/" + session + "/queryId"));
		assertEquals("query_lost", post("{\"action\":\"getRow\",\"query\":\"P.*\",\"gridName\":\"Inventory\",\"mapName\":\"Products\",\"toPart\":3,\"queryId\":\"" + queryId + "\",\"rowId\":\"0_0\"}").get("error"));
	}

	@Test
	public void failedPartitionsAreReportedBesideTheRowsThatCameBack() throws IOException {
		Object unreadable = new Object() {
			@Override
			public String toString() {
				throw new IllegalStateException("unreadable key");
			}
		};
		// A key whose toString throws makes reading its partition fail. The partition is found the
		// same way the partition helper does it, from the key's hash code over 4.
		CatalogServer.getGrid("Inventory").getMap("Warehouses").put(unreadable, "x");
		Map<String, Object> reply = query("action=executeQuery&query=.*&gridName=Inventory&mapName=Warehouses&toPart=3&count=10");
		assertEquals("Could not get results from the following partitions: " + Math.floorMod(unreadable.hashCode(), 4), reply.get("warning"));
		// The rows from the partitions that worked still come back beside the warning.
		assertFalse(items(reply).isEmpty());
		// a map that is neither defined nor made by a template fails on every partition
		assertEquals("An error occurred. See the monitoring server logs for details.",
				query("action=executeQuery&query=.*&gridName=Inventory&mapName=Nothing&toPart=1&count=10").get("error"));
	}
}
