/*
 * Builds per-map statistics for the grid named in the gridsId request parameter. getMaps reads the
 * grid's map names from the global context, skips wildcard maps and, unless configured otherwise,
 * xsastats maps, then calls getMap for each. getMap queries the stats service with metricType 0,
 * and itemMap and addData fold each returned snapshot into per-key lists of up to ten values plus
 * the latest value under key+"S". The time range comes from the first item that has a timstampID
 * list.
 */
package xsa.monitor.services.resources;

import com.ibm.ws.xs.stats.client.StatsRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Maps {
	
	
    private static final String CLASS_NAME = Maps.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    

	public static Object getMaps(Object filter, Object sessionID) {
        String methodName = "getMaps";
		Map rc = new HashMap();
		rc.put("label", "name");
		List items = new ArrayList();
		

		///appliance/grids/GridName/maps
		String gridName = (String) GlobalContext.zget("/request/params/gridsId");
		List mapsNames = null;
		try {
			Map grid = (Map) GlobalContext.zget("/appliance/grids/"+ gridName );
			if( grid != null )
				mapsNames= (List) grid.get("mapNames");
			
		} catch (Exception e) {
			LogHelper.log(logger,
					Level.WARNING, 
					CLASS_NAME, 
					methodName, 
					e.getMessage(),
					e);
		}

	
			
		if (null != mapsNames) {

			// When the setting is absent, xsastats maps are filtered.
			boolean filterXsaStats = (Boolean) GlobalContext.zget("/config/xs/stats#filter_xsastats", Boolean.valueOf(true));
			
			List time = null;
			for (String name : (List<String> )mapsNames) {
				
				if( (name.startsWith("xsastats") && filterXsaStats) || name.contains("*")) {
					LogHelper.log(logger,
							Level.INFO, 
							CLASS_NAME, 
							methodName, 
							"filtered map {0}", 
							new Object[] {name});
					continue;
				}
				
				Object item = getMap( name, gridName);
				if ( item != null ) {
					// Only the first timstampID list found is used as the shared time range.
					if( time == null) {
						List t = (List)((Map)item).get("timstampID");
						if( t!= null ) {
							time = t;
						}
					}
				
					items.add(item);
				} else {
					LogHelper.log(logger,
							Level.INFO, 
							CLASS_NAME, 
							methodName, 
							"Attempt to obtain map data for map {0} grid {1} resulted in null",
							new Object[] {name, gridName});							
				}
			}
			// time_range and items are set only when the grid has map names; otherwise the result
			// holds just the label.
			rc.put("time_range", time);
			rc.put("items", items);
		}
		return rc;
		
	}


	public static Map<String,Object> getMap(String mapName, String gridName) {
		String methodName = "getMap";
		Map<String,Object> map = null;
		
		try {
			HashMap queryProperties = new HashMap();
			LogHelper.log(logger,
					Level.INFO, 
					CLASS_NAME, 
					methodName, 
					"Get the map {0} for grid {1}",
					new Object[] {mapName, gridName});
			queryProperties.put("ogName", gridName);
			queryProperties.put("mapName", mapName);
			queryProperties.put("metricType", 0);
			TreeMap<Object,Map> jsonStats = StatsRetriever.getStats(queryProperties);
			// Any exception in the stats query is logged and the map comes back null, which
			// getMaps logs and skips.
			map = getItem(mapName, jsonStats);
		} catch( Exception e ) {
			LogHelper.log(logger,
					Level.WARNING, 
					CLASS_NAME, 
					methodName, 
					e.getMessage(),
					e);
		}
		return  map;			
	}
	
	
	protected static Map<String,Object> getItem(String mapName, TreeMap<Object, Map> jsonStats) {
		return itemMap(new HashMap<String, Object>(), mapName,   jsonStats);
	}


	private static Map<String, Object> itemMap(Map<String, Object> dataMap, String name,
			TreeMap<Object, Map> jsonStats) {
		
		// Snapshots are folded in the TreeMap's key order; null or empty stats give a map holding
		// only the two name entries.
		if ( jsonStats != null && !jsonStats.isEmpty() ) {

			Set keys = jsonStats.keySet();
			for (Object key : keys) {
				HashMap m = (HashMap) jsonStats.get(key);
				addData(name, dataMap, m);
			}
		}
		
		// Written after the stats, so these two entries replace any stats key of the same name.
		dataMap.put("name", name);
		dataMap.put("mapName", name);


		return dataMap;

	}
	
	private static void addData(String mapName, Map<String, Object> responseMap,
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
			
			if ( key.equals("hitRate") && value instanceof Double ) {
				
				// A Double hit rate is rounded to a Long, e.g. 97.6 becomes 98.
				value = Math.round((Double)value);
			}
			
			
			// Keeps the ten most recent values, e.g. twelve snapshots leave snapshots 3 to 12.
			if ( values.size() >= 10 ) {
				values.remove(0);
			}
			 values.add(value);
			 
			 // key+"S" holds the latest single value, e.g. "hitRateS".
			 responseMap.put(key + "S", value);				
		}

	}

}
