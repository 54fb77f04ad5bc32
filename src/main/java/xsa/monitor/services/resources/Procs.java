/*
 * Serves process statistics for the server named in the serversId request parameter. getProcs
 * reads the server's xsProcesses map from the global context and, for each process key, queries
 * the stats service with metricType 1. It then adds the type, pid, a display name and a jvmName
 * fallback. getItem and addData fold stats snapshots into per-key lists of up to ten values, with
 * memory figures scaled to megabytes and the latest value under key+"S". updateProc sends the
 * entity as a JSON PUT to the admin server and reports success by status code.
 */
package xsa.monitor.services.resources;

import com.ibm.ws.xs.stats.client.StatsRetriever;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class Procs {
	
	private static final String CLASS_NAME = Procs.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Decimal divisor: bytes divided by one million give megabytes.
     */
    private static final int B_2_MB = 1000000;

	public static Object getProcs(Object filter, Object sessionID) {
			
        String methodName = "getProcs";

    	String name = null;
    	boolean exactMatch = false;
    	if ( filter instanceof Map) {    		
			for (Map.Entry<String, String> entry : ((Map<String,String>)filter).entrySet() ) {
				String key = entry.getKey();
				if ( key.equals("name") ) {
					if( entry.getValue() != "null" ) name = entry.getValue();
				}
				else if ( key.equals("exactMatch") ) {
					exactMatch = true;
				}
			}
    	}
    		
		Map rc = new HashMap();
		rc.put("label", "name");
		
		String serverId = (String) GlobalContext.zget("/request/params/serversId");
		List items = new ArrayList();
		List time = null;
		
		try {
			
			// All process data comes from the stats map
			Object procs = GlobalContext.zget(MessageFormat.format("/appliance/appliances/{0}#xsProcesses", serverId), (Object) null);
			if ( procs != null && procs instanceof Map) {
				Map<String,Object> map = (Map<String,Object>)procs;
				
				for (Map.Entry<String, Object> entry : map.entrySet() ) {
					String pName = getProcessName(entry.getKey());
					// getStats returns an empty map on failure, so the process is still listed
					// with its type and name.
					Map<String, Object> property = getStats(serverId, entry.getKey());
					property.put("type", ((Map<String,Object>)entry.getValue()).get("type"));
					property.put("name", pName);
					if( ((Map<String,Object>)entry.getValue()).get("pid") != null ) {
						property.put("pid", ((Map<String,Object>)entry.getValue()).get("pid"));
					}
					// Falls back to the raw process key when the stats carry no jvmName.
					if( property.get("jvmName") == null ) {
						property.put("jvmName", entry.getKey());
					}
					
					items.add(property);
					if( time == null ) {
						List t = (List)property.get("timstampID");
						if( t != null ) {
							time = t;
						}
					}
				}
			}
			
		} catch (Throwable e) {
			LogHelper.log(logger,
					Level.WARNING, 
					CLASS_NAME, 
					methodName, 
					e.getMessage(),
					e);			
		}
		rc.put("time_range", time);
		rc.put("items", items);
		return rc;
		
	}

	
	/**
	 * Strips the suffix after the last underscore, e.g. "server1_4321" becomes "server1", "a_b_c"
	 * becomes "a_b", and a name without "_" is unchanged.
	 */
	protected static String getProcessName(String key) {
		String name = key;
		int i = name.lastIndexOf('_');
		if( i != -1 ) {
			name = name.substring(0, i);
		}
		return name;
	}

	protected static Map<String,Object> getStats(String serverId, String procName) {
	
		String methodName = "getStats";
		LogHelper.log(logger,
				Level.INFO, 
				CLASS_NAME, 
				methodName, 
				"getStats, serverId {0}, procname {1}",
				new Object[] {serverId, procName});
		Map<String,Object> stats = new HashMap<String,Object>();
		HashMap queryProperties = new HashMap();
		queryProperties.put("hostName", serverId);
		queryProperties.put("jvmName", procName);			
		queryProperties.put("metricType", 1);
		
		try {
			// On an exception the empty map created above is returned.
			TreeMap<Object, Map> jsonStats = StatsRetriever.getStats(queryProperties);
			stats = getItem(procName, jsonStats);
		} catch (Exception e) {
			LogHelper.log(logger,
					Level.WARNING, 
					CLASS_NAME, 
					methodName, 
					e.getMessage(),
					e);
			
		}

		return stats;
		
	}
	
	/**
	 * Unlike getStats, a failure in the stats query is not caught here and reaches the caller.
	 */
	public static Object getProc(String procId) {
		String serverId = (String) GlobalContext.zget("/request/params/serversId");
		Map rc = new HashMap();
		rc.put("label", "name");
		HashMap queryProperties = new HashMap(1);
		queryProperties.put("hostName", serverId);
		queryProperties.put("jvmName", procId);			
		queryProperties.put("metricType", 1);
		TreeMap<Object, Map> jsonStats = StatsRetriever.getStats(queryProperties);		
		List items = new ArrayList();
		items.add(getItem(procId,jsonStats));		
		rc.put("items", items);
		return rc;
		
	}
	
	
	/**
	 * Returns true without acting on procId.
	 */
	public static Object deleteProc(String procId) {
		
		return true;
	}


	protected static Map<String, Object> getItem(String procId, TreeMap<Object, Map> jsonStats) {
		HashMap<String,Object> proc = new HashMap<String,Object>();

		// jsonStats must not be null; an empty map gives an empty result.
		if ( !jsonStats.isEmpty() ) {

			Set keys = jsonStats.keySet();
			for (Object key : keys) {
				HashMap m = (HashMap) jsonStats.get(key);
				addData(procId, proc, m);
			}
		}

		return proc;

	}		
	
	private static void addData(String procId, Map<String, Object> responseMap,
			Map m ) {
		
		
		
		

		Set keys = m.keySet();
		for (Object k : keys) {
			
			String key = (String) k;
			List values = (List) responseMap.get(key);
			Object value = m.get(k);
			
			if ( values == null ) {
				values = new ArrayList();
				responseMap.put(key, values);
			} 
			
			if ( key.equals("totalMem") ) { // Long
				// Integer division, e.g. 2,500,000 bytes gives 2.
				value = (Long)value / B_2_MB;
			} else if ( key.equals("maxMem") ) { // Long
				value = (Long)value / B_2_MB;
			} else if ( key.equals("freeMem") ) { // Long
				value = (Long)value / B_2_MB;
			}
			
			// Keeps only the ten most recent values per key.
			if ( values.size() >= 10 ) {
				values.remove(0);
			}
			 values.add(value);
			 
			 responseMap.put(key + "S", value);				
		}

	}

	/**
	 * Returns true for any status below 300; a caught exception leaves status at 500, so the
	 * result is false.
	 */
	protected static Object updateProc(Map<String, String> entity) {
		
		String methodName = "updateProc";
		String id = "";
		int status = 500;
		
		try {

			id = entity.get("id");
			
			LogHelper.log(logger,
					Level.INFO, 
					CLASS_NAME, 
					methodName, 
					"process {0} is getting {1}",
					new Object[] {id, entity.get("request")});
			
			URL url = null;
			String protocol="http";
			String host="localhost";
			int port=9080;
			
			// jvmName, when present, replaces the id and is written back into the caller's entity
			// as both id and name before it is sent.
			if ( entity.get("jvmName") != null ) {
				id = entity.get("jvmName");
				entity.put("id", id); 
				entity.put("name", id);
			}
			
			String path = "/resources/servers/"+id;
			
			Map<String,Object> adminConfig = (Map<String,Object>)GlobalContext.zget("/config/xs/admin");
			if ( adminConfig != null ) {
				port = Integer.decode((String) adminConfig.get("port"));
				protocol = (String)adminConfig.get("protocol");
				host = (String)adminConfig.get("host");
			}


			url = new URL(protocol, host, port, path);
			Connection conn = new Connection(url.toExternalForm(), Connection.Operation.PUT);
			conn.addRequestHeader("Content-Type","text/json; charset=\"UTF-8\"");
			
			conn.setRequestBody(Json.encode(entity));
			
			status = conn.getResponse().getResponseStatus();
			
		} catch (IOException e) {
			LogHelper.log(logger,
					Level.WARNING, 
					CLASS_NAME, 
					methodName, 
					e.getMessage(),
					e);							
		} catch (ConnectionException e) {
			LogHelper.log(logger,
					Level.WARNING, 
					CLASS_NAME, 
					methodName, 
					e.getMessage(),
					e);			
		} catch (IllegalArgumentException e) {
			LogHelper.log(logger,
					Level.WARNING, 
					CLASS_NAME, 
					methodName, 
					e.getMessage(),
					e);			
		} catch (IllegalAccessException e) {
			LogHelper.log(logger,
					Level.WARNING, 
					CLASS_NAME, 
					methodName, 
					e.getMessage(),
					e);			
		} catch (IntrospectionException e) {
			LogHelper.log(logger,
					Level.WARNING, 
					CLASS_NAME, 
					methodName, 
					e.getMessage(),
					e);			
		} catch (InvocationTargetException e) {
			LogHelper.log(logger,
					Level.WARNING, 
					CLASS_NAME, 
					methodName, 
					e.getMessage(),
					e);		
		}
		
		if( status < 300 ) {
			return true;
		}
		
		
		return false;
		
		
	}


}
