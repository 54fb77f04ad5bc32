/*
 * Drives the console's REST resources end to end as two users, an admin and alice, each through
 * its own Console, and checks the parsed JSON against hard-coded expectations: three grids, two
 * servers, and their processes and maps. Most tests reduce a response list to its "name" values
 * with names, so one assertion checks both which items appear and their order. Tests that need
 * another setup write into GlobalContext and undo the change in a finally block, because the
 * context is shared and later tests expect the original values. The expected names, counts and
 * numbers are fixed, so changing the data behind the console means changing these assertions.
 */
package xsa.monitor.services.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import xsa.Console;
import zero.core.context.GlobalContext;

public class ServicesTest {
	/**
	 * Both consoles call the same resources; the admin sees every grid it is allowed, alice only
	 * Inventory, and several tests rest on that difference.
	 */
	private final Console admin = new Console("admin");
	private final Console alice = new Console("alice");

	/**
	 * The empty constructor lets the Console field initializers throw IOException, since Java
	 * requires every constructor to declare a checked exception an instance initializer can throw.
	 */
	public ServicesTest() throws IOException {
	}

	/**
	 * Keeps the items' order and adds null for an item without a name, so a missing name fails a
	 * comparison instead of vanishing.
	 */
	private static List<Object> names(List<Map<String, Object>> items) {
		List<Object> names = new ArrayList<Object>();
		for (Map<String, Object> item : items) {
			names.add(item.get("name"));
		}
		return names;
	}

	@Test
	public void gridsAreThoseTheAccessServiceAllowsAndNeverTheInternalOne() throws IOException {
		// Compared as sets because this test does not fix the order of an unfiltered, unsorted
		// grid list.
		assertEquals(new HashSet<Object>(Arrays.asList("Inventory", "WebSessions", "PageCache")),
				new HashSet<Object>(names(admin.<List<Map<String, Object>>>json("grids"))));
		assertEquals(Arrays.asList("Inventory"), names(alice.<List<Map<String, Object>>>json("grids")));
		Map<String, Object> grid = admin.<List<Map<String, Object>>>json("grids").get(0);
		// A grid's id equals its name, which is why sorting by id later gives the same order as
		// sorting by name.
		assertEquals(grid.get("name"), grid.get("id"));
		// The catalog server's orbPort comes back as the string "2809", not as a number.
		assertEquals("2809", ((Map<?, ?>) ((List<?>) grid.get("catalogServers")).get(0)).get("orbPort"));
	}

	@Test
	public void gridsFilterByNameAndSortByTheOrderField() throws IOException {
		// The name filter keeps Inventory and WebSessions, which contain n, and drops PageCache;
		// order=name then sorts what is left.
		assertEquals(Arrays.asList("Inventory", "WebSessions"), names(admin.<List<Map<String, Object>>>json("grids?name=n&order=name")));
		// The literal name=null does not filter, so all three grids come back, sorted by id.
		assertEquals(Arrays.asList("Inventory", "PageCache", "WebSessions"), names(admin.<List<Map<String, Object>>>json("grids?name=null&order=id")));
	}

	@Test
	public void outsideTheApplianceEveryKnownGridIsListedWithoutAccessChecks() throws IOException {
		// With this flag set, every known grid is listed without access checks, so even alice sees
		// all three.
		GlobalContext.zput("/config/type/xs", true);
		try {
			assertEquals(Arrays.asList("Inventory", "PageCache", "WebSessions"),
					names(alice.<List<Map<String, Object>>>json("grids?order=name")));
		} finally {
			// The key is deleted rather than set to false, restoring its absence, which the other
			// tests assume.
			GlobalContext.zdelete("/config/type/xs");
		}
	}

	@Test
	public void oneGridKeepsTheLastTenResponseTimes() throws IOException {
		List<?> values = null;
		// Twelve requests, two more than the history keeps, so the cap is reached; only the last
		// response is checked.
		for (int i = 0; i < 12; i++) {
			Map<String, Object> grid = admin.json("grids/Inventory");
			values = (List<?>) ((Map<?, ?>) ((List<?>) grid.get("items")).get(0)).get("value");
		}
		assertEquals(10, values.size());
	}

	@Test
	public void serversAreListedWholeOrByName() throws IOException {
		assertEquals(Arrays.asList("xs1", "xs2"), names(admin.<List<Map<String, Object>>>json("servers")));
		assertEquals(Arrays.asList("xs2"), names(admin.<List<Map<String, Object>>>json("servers?name=2")));
		// A single server's resource answers with an empty object.
		assertTrue(admin.<Map<?, ?>>json("servers/xs1").isEmpty());
	}

	@Test
	public void fieldsComeFromTheSettings() throws IOException {
		Map<String, Object> known = admin.json("fields/queryGrid");
		assertEquals("key", ((Map<?, ?>) ((List<?>) known.get("items")).get(0)).get("field"));
		Map<String, Object> unknown = admin.json("fields/nothing");
		// An unknown field set still answers, with label "name" and no items, instead of failing.
		assertEquals("name", unknown.get("label"));
		assertNull(unknown.get("items"));
	}

	@Test
	public void timeRangesAreTheFourLocalisedPeriods() throws IOException {
		List<Map<String, Object>> items = (List<Map<String, Object>>) admin.<Map<?, ?>>json("timeRanges").get("items");
		// The names are the localised labels, ordered from the shortest period to the longest; the
		// fourth one's field is "1mon".
		assertEquals(Arrays.asList("Last hour", "Last day", "Last week", "Last month"), names(items));
		assertEquals("1mon", items.get(3).get("field"));
	}

	@Test
	public void processesStopThroughTheAdminServiceAndDelete() throws IOException {
		// The body is the plain text "true" or "false"; a process the admin service does not know
		// gives "false".
		assertEquals("true", admin.send("PUT", "servers/xs1/procs/container_4001", "{\"request\":\"stop\"}").body);
		assertEquals("false", admin.send("PUT", "servers/xs1/procs/container_9999", "{\"request\":\"stop\"}").body);
		assertEquals("true", admin.send("DELETE", "servers/xs1/procs/container_4001", null).body);
	}

	@Test
	public void anAdminFilteringOnOwnerSeesOnlyTheSecuredGridsItOwns() throws IOException {
		// a query parameter without super user grid access makes the tree filter on the owner
		assertEquals(Arrays.asList("PageCache", "WebSessions"), names(treeItems(admin, "treeData?query=x")));
		// Without a query the admin is not filtered on owner and sees all three grids.
		assertEquals(Arrays.asList("Inventory", "PageCache", "WebSessions"), names(treeItems(admin, "treeData")));
		GlobalContext.zput("/config/xs/allowSuperUserGridAccess", true);
		try {
			// Super user grid access turns the owner filter off even when a query is given.
			assertEquals(3, treeItems(admin, "treeData?query=x").size());
		} finally {
			GlobalContext.zdelete("/config/xs/allowSuperUserGridAccess");
		}
		// a user who is no admin is never filtered on owner
		assertEquals(Arrays.asList("Inventory"), names(treeItems(alice, "treeData?query=x")));
		// a grid without a backing resource is listed once
		Object webSessions = GlobalContext.zget("/appliance/grids/WebSessions");
		GlobalContext.zput("/appliance/grids/WebSessions", new HashMap<String, Object>());
		try {
			assertEquals(Arrays.asList("PageCache", "WebSessions"), names(treeItems(admin, "treeData?query=x")));
		} finally {
			GlobalContext.zput("/appliance/grids/WebSessions", webSessions);
		}
	}

	/**
	 * Unwraps the "items" list of a response; the cast is unchecked, so a wrong element type fails
	 * only when it is used.
	 */
	private static List<Map<String, Object>> treeItems(Console console, String path) throws IOException {
		return (List<Map<String, Object>>) console.<Map<?, ?>>json(path).get("items");
	}

	@Test
	public void mapsOfAGridCarryTheirRecentStatistics() throws IOException {
		Map<String, Object> maps = admin.json("grids/Inventory/maps");
		List<Map<String, Object>> items = (List<Map<String, Object>>) maps.get("items");
		// the statistics map and the template are left out
		assertEquals(Arrays.asList("Products", "Warehouses"), names(items));
		// Each map carries ten samples; usedBytesS repeats the newest one, at index 9.
		List<?> usedBytes = (List<?>) items.get(0).get("usedBytes");
		assertEquals(10, usedBytes.size());
		assertEquals(usedBytes.get(9), items.get(0).get("usedBytesS"));
		assertTrue(items.get(0).get("hitRateS") instanceof Long);
		// time_range has one entry per sample, ten here.
		assertEquals(10, ((List<?>) maps.get("time_range")).size());
		assertEquals(items.get(0).get("usedBytesS"), admin.<Map<?, ?>>json("grids/Inventory/maps/Products").get("usedBytesS"));

		((Map<String, Object>) GlobalContext.zget("/config/xs/stats")).put("filter_xsastats", false);
		try {
			assertEquals(Arrays.asList("Products", "Warehouses", "xsastatsInventory"),
					names((List<Map<String, Object>>) admin.<Map<?, ?>>json("grids/Inventory/maps").get("items")));
		} finally {
			((Map<String, Object>) GlobalContext.zget("/config/xs/stats")).put("filter_xsastats", true);
		}
	}

	@Test
	public void processesOfAServerCarryTheirMemoryInMegabytes() throws IOException {
		List<Map<String, Object>> procs = (List<Map<String, Object>>) admin.<Map<?, ?>>json("servers/xs1/procs").get("items");
		assertEquals(new HashSet<Object>(Arrays.asList("catalog", "container")), new HashSet<Object>(names(procs)));
		for (Map<String, Object> proc : procs) {
			// Every process reports the same maxMemS, 2147, as a Long.
			assertEquals(2147L, proc.get("maxMemS"));
			assertTrue((Long) proc.get("freeMemS") < (Long) proc.get("totalMemS"));
			assertNotNull(proc.get("pid"));
		}
		// Asking for one process still answers with a one-item list under "items".
		Map<?, ?> one = (Map<?, ?>) ((List<?>) admin.<Map<?, ?>>json("servers/xs2/procs/container_4002").get("items")).get(0);
		assertEquals(2147L, one.get("maxMemS"));
		assertEquals(10, ((List<?>) one.get("freeMem")).size());
	}
}
