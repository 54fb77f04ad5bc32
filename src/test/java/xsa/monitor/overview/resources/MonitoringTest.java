/*
 * Checks the monitoring resources over HTTP as admin against the stub statistics. statisticHandler
 * returns its series as text inside a JSON string, which statistics() breaks apart with two
 * regular expressions. chartDataCollector, sparklineCollection and treeData return JSON objects
 * and are read as maps. A seriesDesc lists one or more colon-separated descriptors joined by
 * semicolons. Each gives metric, number of points, time range, scope kind, scope name and a final
 * field.
 */
package xsa.monitor.overview.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import xsa.Console;

public class MonitoringTest {
	/**
	 * The lazy group stops at the first "] }", so a data list such as [1, 2], [3, 4] is captured
	 * whole, since its inner brackets are followed by commas.
	 */
	private static final Pattern SERIES = Pattern.compile("\\{ label : \"(\\w+)\", data : \\[(.*?)\\] \\}");
	/**
	 * Each match is one [timestamp, value] pair, with the value taken as text up to the closing
	 * bracket.
	 */
	private static final Pattern POINT = Pattern.compile("\\[(\\d+), ([^\\]]+)\\]");
	private final Console console = new Console("admin");

	public MonitoringTest() throws IOException {
	}

	/** The statistic handler's reply: label to its [timestamp, value] points. */
	private Map<String, List<String[]>> statistics(String params) throws IOException {
		// A LinkedHashMap keeps the labels in reply order, which the tests compare.
		Map<String, List<String[]>> series = new LinkedHashMap<String, List<String[]>>();
		Matcher label = SERIES.matcher(console.<String>json("statisticHandler?" + params));
		while (label.find()) {
			List<String[]> points = new ArrayList<String[]>();
			for (Matcher point = POINT.matcher(label.group(2)); point.find();) {
				points.add(new String[] { point.group(1), point.group(2) });
			}
			series.put(label.group(1), points);
		}
		return series;
	}

	private Map<String, Object> chart(String params) throws IOException {
		return console.json("chartDataCollector?" + params);
	}

	private static List<Map<String, Object>> series(Map<String, Object> chart) {
		return (List<Map<String, Object>>) chart.get("series");
	}

	private static List<Object> field(List<Map<String, Object>> items, String name) {
		List<Object> values = new ArrayList<Object>();
		for (Map<String, Object> item : items) {
			values.add(item.get(name));
		}
		return values;
	}

	@Test
	public void statisticHistoryOfMapMetricsIsTrimmedToTheNewestPoints() throws IOException {
		Map<String, List<String[]>> all = statistics("scope=datagrid&resourceName=Inventory&metrics=usedBytes,numEntries");
		assertEquals(Arrays.asList("usedBytes", "numEntries"), new ArrayList<String>(all.keySet()));
		assertEquals(12, all.get("usedBytes").size());
		Map<String, List<String[]>> newest = statistics("scope=datagrid&resourceName=Inventory&metrics=usedBytes,numEntries&numberOfDatapoints=3");
		assertEquals(3, newest.get("numEntries").size());
		// numberOfDatapoints=3 keeps the newest three of 12, so the first point kept is index 9 of
		// the full history and the last is index 11.
		assertEquals(all.get("usedBytes").get(9)[0], newest.get("usedBytes").get(0)[0]);
		assertEquals(all.get("usedBytes").get(11)[1], newest.get("usedBytes").get(2)[1]);
	}

	@Test
	public void statisticHistoryOfProcessMetricsSumsEveryProcess() throws IOException {
		Map<String, List<String[]>> processes = statistics("scope=all&resourceName=all&metrics=maxMem,availProcs");
		assertEquals(12, processes.get("maxMem").size());
		for (int i = 0; i < 12; i++) {
			// Every point is the sum over all processes: 6442450944 bytes, that is 6 × 1024³, and
			// 12 processors.
			assertEquals("6442450944", processes.get("maxMem").get(i)[1]);
			assertEquals("12", processes.get("availProcs").get(i)[1]);
		}
	}

	@Test
	public void mapAndProcessMetricsAreMergedByTimestamp() throws IOException {
		Map<String, List<String[]>> both = statistics("scope=all&resourceName=all&metrics=usedBytes,maxMem&numberOfDatapoints=4");
		assertEquals(4, both.get("usedBytes").size());
		for (int i = 0; i < 4; i++) {
			// The grid series and the process series must line up on the same timestamps.
			assertEquals(both.get("usedBytes").get(i)[0], both.get("maxMem").get(i)[0]);
			assertEquals("6442450944", both.get("maxMem").get(i)[1]);
		}
	}

	@Test
	public void currentStatisticsAreTheNewestPointOnly() throws IOException {
		Map<String, List<String[]>> history = statistics("scope=datagrid&resourceName=Inventory&metrics=usedBytes,hitRate");
		Map<String, List<String[]>> current = statistics("scope=datagrid&resourceName=Inventory&metrics=usedBytes,hitRate&numberOfDatapoints=1");
		assertEquals(1, current.get("hitRate").size());
		// A single point is the newest one, index 11 of the 12.
		assertEquals(history.get("usedBytes").get(11)[1], current.get("usedBytes").get(0)[1]);
		assertEquals(history.get("hitRate").get(11)[1], current.get("hitRate").get(0)[1]);
	}

	@Test
	public void theStatisticHandlerServesGetOnly() throws IOException {
		for (String method : new String[] { "POST", "PUT", "DELETE" }) {
			// DELETE is sent without a body. Every method other than GET gets 501 with an empty
			// body.
			Console.Reply reply = console.send(method, "statisticHandler", method.equals("DELETE") ? null : "{}");
			assertEquals(501, reply.status);
			assertEquals("", reply.body);
		}
	}

	@Test
	public void aBasicChartIsSmoothedToTheAskedNumberOfPoints() throws IOException {
		// The point count "all" keeps all 12 points, while 6 gives a 6-point series.
		Map<String, Object> raw = series(chart("scope=datagrid&scopeId=Inventory&chartType=basic&seriesDesc=usedBytes:all:1hr:datagrid:Inventory:1")).get(0);
		Map<String, Object> smooth = series(chart("scope=datagrid&scopeId=Inventory&chartType=basic&seriesDesc=usedBytes:6:1hr:datagrid:Inventory:1")).get(0);
		assertEquals(12, ((List<?>) raw.get("values")).size());
		assertEquals(6, ((List<?>) smooth.get("values")).size());
		assertEquals("mbytes", smooth.get("units"));
		assertEquals("Inventory!usedBytes", smooth.get("fullName"));
		// the newest point is kept as it is
		assertEquals(raw.get("current"), smooth.get("current"));
		assertEquals(raw.get("currentTimestamp"), smooth.get("currentTimestamp"));
	}

	@Test
	public void anAllSeriesSumsEveryGrid() throws IOException {
		Map<String, Object> all = series(chart("scope=all&scopeId=all&chartType=basic&seriesDesc=usedBytes:all:1hr:datagrid:all:1")).get(0);
		assertEquals("all", all.get("name"));
		double sum = 0;
		for (String grid : new String[] { "Inventory", "WebSessions", "PageCache" }) {
			sum += Double.parseDouble((String) series(chart("scope=datagrid&scopeId=" + grid
					+ "&chartType=basic&seriesDesc=usedBytes:all:1hr:datagrid:" + grid + ":1")).get(0).get("current"));
		}
		// Each current value is a string rounded to two decimals, so the sum of three can differ
		// from the all series by up to 0.015. The tolerance of 0.02 covers that.
		assertEquals(sum, Double.parseDouble((String) all.get("current")), 0.02);
	}

	@Test
	public void aHighLowChartRanksContributorsOverEveryPeriod() throws IOException {
		Map<String, Object> chart = chart("scope=all&scopeId=all&chartType=highlow&contributorLimit=2"
				+ "&seriesDesc=usedBytes:all:all:datagrid:high:1;usedBytes:all:all:datagrid:low:1");
		// contributorLimit=2 gives two series for each descriptor, named by kind and rank.
		assertEquals(Arrays.asList("high0", "high1", "low0", "low1"), field(series(chart), "name"));
		assertEquals(Arrays.asList("1hr", "1day", "1wk"), series(chart).get(0).get("range"));
		assertEquals("PageCache", ((Map<?, ?>) ((List<?>) series(chart).get(0).get("values")).get(0)).get("name"));
		assertEquals("Inventory", ((Map<?, ?>) ((List<?>) series(chart).get(2).get("values")).get(0)).get("name"));
		// The chart's range list comes out in text order, unlike each series' own order.
		assertEquals(Arrays.asList("1day", "1hr", "1wk"), chart.get("range"));
		// processes ranked under a host scope keep that host
		Map<?, ?> process = (Map<?, ?>) ((List<?>) series(chart("scope=hostname&scopeId=xs1&chartType=highlow&contributorLimit=2"
				+ "&seriesDesc=freeMem:all:all:jvm:high:1")).get(0).get("values")).get(0);
		// Under a host scope, each process keeps the host in its full name.
		assertEquals("xs1!" + process.get("name"), process.get("fullName"));
	}

	@Test
	public void aPoolChartHasThePoolThenItsTopContributors() throws IOException {
		String pool = "chartType=pool&contributorLimit=2&seriesDesc=usedBytes:current:1hr:";
		Map<String, Object> byGrid = chart("scope=datagrid&scopeId=Inventory&" + pool + "datagrid:Inventory:1;usedBytes:current:1hr:datagrid:high:1");
		// The pool comes first and its top two contributors follow it.
		assertEquals(Arrays.asList("Inventory", "PageCache", "WebSessions"), field(series(byGrid), "name"));
		// the pool total is the grid's cap of 100 MB on each of its 2 started shards
		assertEquals("200.00", byGrid.get("totalpool"));
		assertEquals("mbytes", byGrid.get("units"));

		Map<String, Object> byZone = chart("scope=datagrid&scopeId=Inventory&" + pool + "datagrid:Inventory:1;usedBytes:current:1hr:zone:low:1");
		assertEquals(Arrays.asList("Inventory", "zoneA", "zoneB"), field(series(byZone), "name"));

		List<Map<String, Object>> byPartition = series(chart("scope=map&scopeId=Inventory!Products&" + pool
				+ "map:Inventory!Products:1;usedBytes:current:1hr:partition:high:1"));
		assertEquals(3, byPartition.size());
		// Partition contributors ranked high come in descending order of current value, and their
		// full names carry grid and map.
		assertTrue(Double.parseDouble((String) byPartition.get(1).get("current")) >= Double.parseDouble((String) byPartition.get(2).get("current")));
		assertEquals("Inventory!Products!" + byPartition.get(1).get("name"), byPartition.get(1).get("fullName"));

		List<Map<String, Object>> byProcess = series(chart("scope=hostname&scopeId=xs1&chartType=pool&contributorLimit=2"
				+ "&seriesDesc=freeMem:current:1hr:hostname:xs1:1;freeMem:current:1hr:jvm:high:1"));
		// The host series comes first, then its processes, each named host!process!metric.
		assertEquals(Arrays.asList("xs1!freeMem", "xs1!catalog_2809!freeMem", "xs1!container_4001!freeMem"), field(byProcess, "fullName"));
	}

	@Test
	public void aBulletChartAddsTheApplianceTotals() throws IOException {
		List<Map<String, Object>> bullet = series(chart("scope=datagrid&scopeId=Inventory&chartType=bullet&seriesDesc=usedBytes:current:1hr:datagrid:Inventory:1"));
		assertEquals(Arrays.asList("Inventory!usedBytes", "Inventory!totalLimitedUsedBytes", "Inventory!totalUnlimitedUsedBytes",
				"Inventory!limit", "Inventory!totalCollectiveLimit", "Inventory!totalCollectiveCapacity"), field(bullet, "fullName"));
		// In the stub, the usedBytes of Inventory equal the total used by capped grids.
		assertEquals(bullet.get(0).get("current"), bullet.get(1).get("current"));
		// The limit and the collective limit are both 200.00 MB, so Inventory's cap is the only
		// one counted in the collective limit.
		assertEquals("200.00", bullet.get(3).get("current"));
		assertEquals("200.00", bullet.get(4).get("current"));
		// 16 GB cache and 100 GB less 5 GB on one server, a fixed 240 GB on the other
		assertEquals("359424.00", bullet.get(5).get("current"));
	}

	@Test
	public void aCustomReportChartsEachSeriesInBytes() throws IOException {
		Map<String, Object> report = chart("scope=datagrid&scopeId=Inventory&chartType=customreport"
				+ "&seriesDesc=usedBytes:3:1hr:datagrid:Inventory:1;numEntries:3:1hr:datagrid:Inventory:1");
		// The report as a whole is in bytes, while each series keeps its own units.
		assertEquals("bytes", report.get("units"));
		assertEquals(Arrays.asList("mbytes", "u_numEntries"), field(series(report), "units"));
		assertEquals(3, ((List<?>) series(report).get(1).get("values")).size());
	}

	@Test
	public void aProcessSeriesIsNamedByHostAndJvm() throws IOException {
		// A process is named host!process in the scope id, and its series name is the process part
		// alone.
		Map<String, Object> jvm = series(chart("scope=jvm&scopeId=xs1!container_4001&chartType=basic&seriesDesc=freeMem:all:1hr:jvm:xs1!container_4001:1")).get(0);
		assertEquals("container_4001", jvm.get("name"));
		assertEquals("xs1!container_4001!freeMem", jvm.get("fullName"));
		assertEquals(12, ((List<?>) jvm.get("values")).size());
		// two processes of 1 GB or so each are shown in gbytes
		assertEquals("gbytes", series(chart("scope=hostname&scopeId=xs1&chartType=basic&seriesDesc=totalMem:all:1hr:hostname:xs1:1")).get(0).get("units"));
	}

	@Test
	public void anInvalidDescriptorGivesAnEmptyChart() throws IOException {
		// An unknown metric, a point count of 0 and an empty scope id each give an empty map
		// instead of an error.
		assertTrue(chart("scope=datagrid&scopeId=Inventory&chartType=basic&seriesDesc=bogus:all:1hr:datagrid:Inventory:1").isEmpty());
		assertTrue(chart("scope=datagrid&scopeId=Inventory&chartType=basic&seriesDesc=usedBytes:0:1hr:datagrid:Inventory:1").isEmpty());
		assertTrue(chart("scope=datagrid&scopeId=&chartType=basic&seriesDesc=usedBytes:all:1hr:datagrid:Inventory:1").isEmpty());
	}

	@Test
	public void sparklinesShowTheTopContributors() throws IOException {
		Map<String, Object> top = console.json("sparklineCollection?type=grid&metric=avgTP&count=2&descending=true");
		List<Map<String, Object>> items = (List<Map<String, Object>>) top.get("sparkItems");
		// descending=true ranks the highest avgTP first, and false ranks the lowest first.
		assertEquals(Arrays.asList("WebSessions", "Inventory"), field(items, "name"));
		assertEquals("55", top.get("interval"));
		assertEquals("min", top.get("timeUnits"));
		assertEquals(12, ((List<?>) ((Map<?, ?>) items.get(0).get("itemstore")).get("items")).size());
		Map<String, Object> bottom = console.json("sparklineCollection?type=grid&metric=avgTP&count=2&descending=false");
		assertEquals(Arrays.asList("PageCache", "Inventory"), field((List<Map<String, Object>>) bottom.get("sparkItems"), "name"));
		// a server whose locale writes decimal commas still ranks and writes decimal points
		Locale locale = Locale.getDefault();
		// Under a German default locale, numbers would format with a decimal comma. The reply must
		// still use a point, and the default is restored in finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			top = console.json("sparklineCollection?type=grid&metric=avgTP&count=2&descending=true");
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("643.70", ((List<Map<String, Object>>) top.get("sparkItems")).get(0).get("current"));
	}

	@Test
	public void theTreeListsGridsWithTheirSortedMaps() throws IOException {
		List<Map<String, Object>> grids = (List<Map<String, Object>>) console.<Map<?, ?>>json("treeData").get("items");
		// Grids come sorted by name, and each grid's maps sit under a "Data cache maps" child,
		// also sorted.
		assertEquals(Arrays.asList("Inventory", "PageCache", "WebSessions"), field(grids, "name"));
		Map<?, ?> maps = (Map<?, ?>) ((List<?>) grids.get(2).get("children")).get(0);
		assertEquals("Data cache maps", maps.get("name"));
		assertEquals(Arrays.asList("WebSessions!SessionAttr", "WebSessions!SessionMeta"),
				field((List<Map<String, Object>>) maps.get("children"), "seriesID"));
		// A console with no user gets a single noGrids item labelled "No grids" in place of the
		// grid list.
		List<Map<String, Object>> none = (List<Map<String, Object>>) new Console(null).<Map<?, ?>>json("treeData").get("items");
		assertEquals(Arrays.asList("noGrids"), field(none, "seriesID"));
		assertEquals("No grids", none.get(0).get("name"));
	}
}
