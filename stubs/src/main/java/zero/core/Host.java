/*
 * Stand-in for the framework's host: loads the settings and the appliance data, starts the grid
 * and statistics stand-ins from their seeds, serves the console's routes over HTTP on 127.0.0.1,
 * plays the framework's part for each request (request data, session cookie, sign-in) and stands
 * in for the admin service that process start and stop calls. Sign-in takes the Basic-auth user
 * name of a known user and checks no password.
 */
package zero.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ibm.ws.objectgrid.CatalogServer;
import com.ibm.ws.xs.stats.client.StatsRetriever;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import xsa.datamgmt.QueryGrid;
import xsa.monitor.overview.resources.ChartDataCollector;
import xsa.monitor.overview.resources.SparklineCollection;
import xsa.monitor.overview.resources.StatisticHandler;
import xsa.monitor.overview.resources.TimeRanges;
import xsa.monitor.overview.resources.TreeData;
import xsa.monitor.services.resources.Fields;
import xsa.monitor.services.resources.Grids;
import xsa.monitor.services.resources.Maps;
import xsa.monitor.services.resources.Procs;
import xsa.monitor.services.resources.Servers;
import zero.core.context.GlobalContext;
import zero.json.Json;

public class Host {
	private static final Logger logger = Logger.getLogger(Host.class.getName());
	private static final String RESOURCES = "/resources/";

	public static void main(String[] args) throws IOException {
		load();
		serve();
	}

	public static void load() throws IOException {
		GlobalContext.load("config/zero.config");
		GlobalContext.load("stubs/data/appliance.config");
		CatalogServer.start("stubs/data/grid.json");
		StatsRetriever.load("stubs/data/stats.json");
	}

	/** Port 0 in the settings takes a free port, which is written back to them. */
	public static void serve() throws IOException {
		Map<String, Object> adminConfig = (Map<String, Object>) GlobalContext.zget("/config/xs/admin");
		HttpServer admin = HttpServer.create(
				new InetSocketAddress("127.0.0.1", Integer.decode((String) adminConfig.get("port"))), 0);
		admin.createContext("/resources/servers/", Host::admin);
		admin.start();
		adminConfig.put("port", String.valueOf(admin.getAddress().getPort()));

		HttpServer console = HttpServer.create(
				new InetSocketAddress("127.0.0.1", (Integer) GlobalContext.zget("/config/http/port", 8080)), 0);
		console.createContext(RESOURCES, Host::handle);
		console.start();
		GlobalContext.zput("/config/http/port", console.getAddress().getPort());
		logger.info("Console at http://127.0.0.1:" + console.getAddress().getPort() + RESOURCES);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Writer writer = new OutputStreamWriter(body, StandardCharsets.UTF_8);
		try {
			Map<String, String> params = prepare(exchange, body, writer);
			String[] segments = exchange.getRequestURI().getPath().substring(RESOURCES.length()).split("/");
			Object result = call(exchange.getRequestMethod(), segments, params);
			writer.flush();
			if (result != null) {
				body.reset();
				body.write(Json.encode(result).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, exchange.getRequestURI().toString(), e);
			body.reset();
			GlobalContext.zput("/request/status", 500);
		}
		for (String header : GlobalContext.zlistAll("/request/headers/out")) {
			exchange.getResponseHeaders().set(header.substring("/request/headers/out/".length()),
					String.valueOf(GlobalContext.zget(header)));
		}
		byte[] bytes = body.toByteArray();
		exchange.sendResponseHeaders((Integer) GlobalContext.zget("/request/status", 200),
				bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** Fresh request data, the browser's session cookie, the language and the signed-in user. */
	private static Map<String, String> prepare(HttpExchange exchange, ByteArrayOutputStream body, Writer writer) {
		GlobalContext.zdelete("/request", true);
		GlobalContext.zdelete("/user", true);
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			params.put(decode(nameAndValue[0]), nameAndValue.length > 1 ? decode(nameAndValue[1]) : "");
		}
		for (Map.Entry<String, String> param : params.entrySet()) {
			GlobalContext.zput("/request/params/" + param.getKey(), param.getValue());
		}
		GlobalContext.zput("/request/path", exchange.getRequestURI().getPath());
		GlobalContext.zput("/request/input", exchange.getRequestBody());
		GlobalContext.zput("/request/outputStream", body);
		GlobalContext.zput("/request/writer", writer);

		String sessionId = null;
		for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
			for (String cookie : cookies.split(";")) {
				if (cookie.trim().startsWith("zsessionid=")) {
					sessionId = cookie.trim().substring("zsessionid=".length());
				}
			}
		}
		if (sessionId == null) {
			sessionId = UUID.randomUUID().toString();
			exchange.getResponseHeaders().add("Set-Cookie", "zsessionid=" + sessionId + "; Path=/");
		}
		GlobalContext.zput("/request/cookies/in/zsessionid", sessionId);
		GlobalContext.zput("/user/lang", "en");

		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			String name = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
					StandardCharsets.UTF_8).split(":")[0];
			Map<?, ?> user = (Map<?, ?>) GlobalContext.zget("/appliance/xsa/users/" + name);
			if (user != null) {
				Map<String, Object> session = new HashMap<String, Object>();
				session.put("id", user.get("id"));
				GlobalContext.zput("/user/remoteUser", name);
				GlobalContext.zput("/user/session", session);
			}
		}
		return params;
	}

	/** Handlers write their own reply and answer null; a resource call's value is the JSON reply. */
	private static Object call(String method, String[] segments, Map<String, String> params) throws Exception {
		StringBuilder route = new StringBuilder(method).append(' ').append(segments[0]);
		for (int i = 1; i < segments.length; i++) {
			if (i % 2 == 1) {
				// nested ids as the resources read them: /grids/{gridsId}/maps/{mapsId}
				GlobalContext.zput("/request/params/" + segments[i - 1] + "Id", segments[i]);
				route.append("/{}");
			} else {
				route.append('/').append(segments[i]);
			}
		}
		Object sessionId = GlobalContext.zget("/user/session#id");
		switch (route.toString()) {
		case "GET queryGrid": case "POST queryGrid": case "PUT queryGrid": case "DELETE queryGrid":
			QueryGrid.class.getMethod("on" + method).invoke(null);
			return null;
		case "GET statisticHandler": case "POST statisticHandler": case "PUT statisticHandler": case "DELETE statisticHandler":
			StatisticHandler.class.getMethod("on" + method).invoke(null);
			return null;
		case "GET grids":
			return Grids.getGrids(params, sessionId);
		case "GET grids/{}":
			return Grids.getGrid(segments[1]);
		case "GET grids/{}/maps":
			return Maps.getMaps(params, sessionId);
		case "GET grids/{}/maps/{}":
			return Maps.getMap(segments[3], segments[1]);
		case "GET servers":
			return Servers.getServers(params, sessionId);
		case "GET servers/{}":
			return Servers.getServer(segments[1]);
		case "GET servers/{}/procs":
			return Procs.getProcs(params, sessionId);
		case "GET servers/{}/procs/{}":
			return Procs.getProc(segments[3]);
		case "PUT servers/{}/procs/{}":
			Map<String, String> entity = (Map<String, String>) Json.decode((InputStream) GlobalContext.zget("/request/input"));
			entity.put("id", segments[3]);
			// updateProc is protected; the framework's scripts reached it by reflection too
			Method updateProc = Procs.class.getDeclaredMethod("updateProc", Map.class);
			updateProc.setAccessible(true);
			return updateProc.invoke(null, entity);
		case "DELETE servers/{}/procs/{}":
			return Procs.deleteProc(segments[3]);
		case "GET fields/{}":
			return Fields.getField(segments[1]);
		case "GET timeRanges":
			return TimeRanges.getTimeRange(null);
		case "GET treeData":
			return TreeData.getTreeData(null);
		case "GET sparklineCollection":
			return SparklineCollection.getContributors(params.get("type"), params.get("metric"), params.get("count"),
					params.get("descending"));
		case "GET chartDataCollector":
			return ChartDataCollector.getChartData(params.get("scope"), params.get("scopeId"), params.get("chartType"),
					params.get("rangeType"), params.get("contributorLimit"), params.get("seriesDesc"), params.get("sortBy"));
		default:
			GlobalContext.zput("/request/status", 404);
			return null;
		}
	}

	/** The admin service: PUT /resources/servers/{name} is 200 for a process of some server, else 404. */
	private static void admin(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/resources/servers/".length());
		boolean known = false;
		for (Object server : (List<?>) GlobalContext.zget("/appliance/appliances", Collections.emptyList())) {
			Map<?, ?> processes = (Map<?, ?>) GlobalContext.zget("/appliance/appliances/" + server + "#xsProcesses");
			known = known || (processes != null && processes.containsKey(name));
		}
		exchange.sendResponseHeaders("PUT".equals(exchange.getRequestMethod()) && known ? 200 : 404, -1);
		exchange.close();
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
