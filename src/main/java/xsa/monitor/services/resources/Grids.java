/*
 * Serves grid data for the monitor. getGrids collects grid names, drops internal and stats grids,
 * keeps names that contain the optional name filter, optionally sorts them, and returns one map
 * per grid that also carries the catalog server list. On an appliance, the names come from the
 * datacaches2Grids mapping and are kept only when the session's ACL resource list for that grid's
 * type contains them. Otherwise they come straight from the global context. getGridsByACL calls
 * getGrids and, for admin sessions when asked, also filters by resource ownership. getGrid builds
 * a rolling sample series in a shared static list.
 */
package xsa.monitor.services.resources;

import com.ibm.websphere.acl.AccessControls;
import com.ibm.ws.xsa.common.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Grids {
    
	/**
	 * Sample history for getGrid, oldest first, never longer than ten entries; no other method
	 * reads or writes it.
	 */
	private static List<Integer> values = new ArrayList<Integer>();
	
	private static final String CLASS_NAME = Grids.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Maps the type segment of a datacaches2Grids key to the resource type passed to the ACL
     * lookup; a type not listed here gives null.
     */
    private static final Map<String,String> DATAGRID_MAPPINGS = new HashMap<String,String>();
    
    static {
    	DATAGRID_MAPPINGS.put("session", "sessions");
    	DATAGRID_MAPPINGS.put("simple", "simplecaches");
    	DATAGRID_MAPPINGS.put("dynacache", "dynacaches");
    }
    
	/**
	 * Reads only the "name" and "order" filter keys here, but the whole filter is still passed to
	 * the ACL resource lookup on an appliance.
	 */
	@SuppressWarnings("rawtypes")
	public static List<Map> getGrids(Map<String, String> filter, Object sessionID) {
        String methodName = "getGrids";
		if (logger.isLoggable(Level.INFO)) {
    		LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName, "filter: " + filter + " - sessionID: " + sessionID);
    	}

		List<Map> rc = new ArrayList<Map>();
		
		String name = null;
		String order = null;
		
		for (Map.Entry<String, String> entry : filter.entrySet() ) {
			String key = entry.getKey();
			if ( key.equals("name") ) {
				// A name given as the string "null" is treated as no name filter.
				if( !"null".equals(entry.getValue()) ) name = entry.getValue();
			}
			else if ( key.equals("order") ) {
				order = entry.getValue();
			}
		}
		
		List<String> grids = new ArrayList<String>();
		if (Utility.isAppliance()) {
			
			
			// We cache accessible resources per type so we
			// won't have to call the ACL service over and over again
			Map<String,List<Map<String,Object>>> resourcesMap = new HashMap<String,List<Map<String,Object>>>();
			
			// Get the mapping of grid names to resources
			Map<String, Object> grid2DataGrids = getResourcesFromGlobalContext("/appliance/datacaches2Grids");
			if( grid2DataGrids != null ) {
				// Check if we have access to these resources;
				// add them to the list if we do
				for( String key : grid2DataGrids.keySet() ) {
					// Keys have the form name/type, e.g. "Orders/session" gives grid "Orders" and
					// type "session", which is looked up as "sessions".
					String gridName = key.split("/")[0];
					String gridType = key.split("/")[1];
					if( !resourcesMap.containsKey(gridType) ) {
						resourcesMap.put(gridType, getResources(DATAGRID_MAPPINGS.get(gridType), filter, sessionID));
					}
					// The grid is kept only if some resource in the cached list for its type has
					// exactly this name.
					if( isGridAuthorized(gridName, resourcesMap.get(gridType)) ) {
						grids.add(gridName);
					}
				}
			}
		}
		else {
			List<String> gridsFromContext = new ArrayList<String>();
			try {
				// If the lookup throws, the list stays empty; if it returns null, the check below
				// skips it.
				gridsFromContext = (List<String>) GlobalContext.zget("/appliance/grids", (Object[]) null);
			} catch (Exception ex) {
				LogHelper.log(logger,
						Level.WARNING, 
						CLASS_NAME, 
						methodName, 
						ex.getMessage(), 
						ex);
			}
			if( gridsFromContext != null ) {
				grids.addAll(gridsFromContext);
			}
		}
		
		// The same list reference is put into every result map.
		List<String> catalogServers = (List<String>) GlobalContext.zget("/appliance/catalogServers");

		if (grids.isEmpty()) {
			LogHelper.log(logger,
					Level.FINE, 
					CLASS_NAME, 
					methodName, 
					"no grids were found");
		} else {
			for (String g : grids) {
				// Partition-info grids, stats grids and the xsastats cache grid are internal and
				// never returned.
				if (g.contains("partition.info"))
					continue;
				if( com.ibm.ws.xs.stats.StatsUtil.isStatsGrid(g)) {
					continue;
				}
				if( g.equals("IBM_SYSTEM_xsastats.cache")) {
					continue;
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", g);
				map.put("id", g);
				map.put("catalogServers", catalogServers);
				// The name filter is a case-sensitive substring test, e.g. name "Ord" keeps
				// "Orders1" and drops "orders2".
				if (name != null) {
					if (!g.contains(name)) {
						continue;
					}
				}

				rc.add(map);
			}
		}
		

		if( order != null ) {
			// Sorts ascending by the String stored under the order key, e.g. order "name" sorts by
			// grid name.
			Collections.sort(rc, new StringComparator(order) );
		}
		
		if( logger.isLoggable(Level.FINE) ) {
    		LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "result:" + rc);
    	}
		return rc;
                
	}
	
	/**
	 * Returns the grid names the current session may see; off an appliance it returns the context
	 * list as it is, which may be null.
	 */
	public static List<String> getGridsByACL(boolean filterOnOwner) {
		
        String methodName = "getGridsByACL";

		
		List<String> gridNames = new ArrayList<String>();

		if (Utility.isAppliance()) {
			Map<String,String> filter = new HashMap<String,String>();
			// All values are null, so getGrids applies no name filter and no sort.
			filter.put("name", null);
			filter.put("order", null);
			filter.put("page", null);
			filter.put("count", null);

		    Integer sessionID = (Integer)GlobalContext.zget("/user/session#id");

		    boolean isAdmin = false;
		    // Admin status is checked only when owner filtering is requested and a session exists;
		    // a failed check leaves isAdmin false.
		    if( filterOnOwner && sessionID != null ) { 
		    	try { 
		    		isAdmin = AccessControls.isAdmin((int)sessionID); 
		    	} catch (Exception e) {
		    		LogHelper.log(logger,
		    				Level.WARNING, 
		    				CLASS_NAME, 
		    				methodName, 
		    				e.getMessage(),
		    				e);
		    	}
		    }
		    
		    List<Map> grids = getGrids(filter, sessionID);
		    
		    for( Map grid : grids ) {
		    	String gridName = (String)grid.get("name");
		    	// Non-admins keep every grid getGrids returned, since that list is already
		    	// ACL-filtered on an appliance.
		    	if( isAdmin ) {
		    		String resourceType = null;
		    		Integer resourceID=null;
		    		Map<String,Object> security = null;
		    		
		    		Map<String,Object> gridInfo = (Map<String,Object>)GlobalContext.zget("/appliance/grids/" + gridName);
		    		if( gridInfo != null ) {
		    			resourceType = (String)gridInfo.get("collection");
		    			resourceID = (Integer)gridInfo.get("resourceId");
		    			// A grid with no collection or resourceId has no backing resource and is
		    			// listed for the admin at once.
		    			if( resourceType != null && resourceID != null ) {
		    				Map<String,Object> persistenceInfo = (Map<String,Object>)GlobalContext.zget("/appliance/xsa/persistence/" + resourceType + "/" + resourceID);
		    				if( persistenceInfo  != null ) {
		    					security = (Map<String,Object>)persistenceInfo.get("security");
		    				}
		    			}
		    			else {
		    				// If no backing resource corresponding to this Grid, it can be listed 
		    				// for an Admin
		    				gridNames.add(gridName);
		    				continue;
		    			}
		    		}

		    		// Ownership matters only when the persisted security settings say
		    		// securityAuthorization is true; a missing grid info or security entry lets
		    		// the grid through.
		    		if( security != null && (boolean)security.get("securityAuthorization") == true ) {
		    			// We only care about ACL if 'securityAuthorization' is true
		    			// for this resource type
		    			try {
		    				Integer ownerID = null;
		    				try {
		    					ownerID = AccessControls.getResourceOwnerId(resourceType,resourceID);
		    				} catch( Exception e) {
		    					LogHelper.log(logger,
			    						Level.WARNING, 
			    						CLASS_NAME, 
			    						methodName, 
			    						e.getMessage(),
			    						e);
		    				}
		    				// A failed owner lookup leaves ownerID null, so the grid is skipped as
		    				// not owned.
		    				if( ownerID == null || !ownerID.equals(sessionID) ){
		    					if( logger.isLoggable(Level.FINE) ) {
		    						LogHelper.log(logger, Level.FINE, CLASS_NAME, methodName, "Skipping " + gridName + " because user is not owner");
		    					}
		    					continue;
		    				}
		    			} catch( Exception ex ) {
		    				LogHelper.log(logger,
		    						Level.WARNING, 
		    						CLASS_NAME, 
		    						methodName, 
		    						ex.getMessage(),
		    						ex);
		    				continue;
		    			}
		    		}
		    		gridNames.add(gridName);
		    	}
		    	else {
		    		gridNames.add(gridName);
		    	}
		    }
		}
		else {
			gridNames = (List<String>) GlobalContext.zget("/appliance/grids", (Object[]) null);			
		}
		
		return gridNames;
		
	}
	
	
	/**
	 * Linear scan over the resources; an empty list gives false.
	 */
	private static boolean isGridAuthorized(String gridName, List<Map<String,Object>> allResources) {
		for( Map<String,Object> resource : allResources ) {
			if( gridName.equals(resource.get("name")) ) {
				return true;
			}
		}
		return false;		
	}
	
	
	/**
	 * gridsId is not read. Each call appends Math.abs(nextInt()) % 100 to the shared history; on
	 * the 11th call the oldest is dropped. Calls take turns at the shared history.
	 */
	public static synchronized Object getGrid(String gridsId) {
		
		// Result shape: {label:"name", items:[{name:"reponseTime", value:[up to ten samples]}]}.
		Map<String, Object> rc = new HashMap<String, Object>();
		rc.put("label", "name");
		List items = new ArrayList();
		Map grid = new HashMap();
		grid.put("name", "reponseTime");
		int x = Math.abs(new Random(new Date().getTime()).nextInt()) % 100;
		values.add(x);
		if ( values.size() > 10 )
			values.remove(0);
		// The result holds a copy, so later calls leave what earlier results hold unchanged.
		grid.put("value", new ArrayList<Integer>(values));
		items.add(grid);
		rc.put("items", items);
		return rc;
		
	}

	/**
	 * Returns an empty map if the lookup throws, or whatever the context holds, possibly null,
	 * which getGrids checks.
	 */
	private static Map<String, Object> getResourcesFromGlobalContext(String key) {
		String methodName = "getResourcesFromGlobalContext";

		// Get the mapping of grid names to resources
		HashMap<String, Object> resources = new HashMap<String, Object>();
		try {
			resources = (HashMap<String, Object>) GlobalContext.zget(key,
					(Object[]) null);
		} catch (Exception ex) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					ex.getMessage(), ex);
		}
		return resources;
	}

	/**
	 * Returns an empty list if the ACL call throws, so every grid of that type then fails
	 * authorization.
	 */
	private static List<Map<String, Object>> getResources(String type,
			Object filter, Object token) {
		String methodName = "getResources";

		// Get the resources of this type the user may access
		List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>();
		try {
			resources = com.ibm.websphere.acl.AccessControls
					.getResourcesByUserACL(type, (Map) filter, (Integer) token);
		} catch (Exception ex) {
			LogHelper.log(logger, Level.INFO, CLASS_NAME, methodName,
					ex.getMessage(), ex);
		}
		return resources;
	}
	

	/**
	 * Orders result maps by the String value under orderBy, with null values placed before any
	 * non-null value.
	 */
	private static class StringComparator implements Comparator<Map> {
		
		private String orderBy;
		
		public StringComparator(String orderBy) {
			this.orderBy = orderBy;
		}

		public int compare(Map arg0, Map arg1) {
			int rc = -1;
			
			String arg0Str = (String)arg0.get(orderBy);
			String arg1Str  = (String)arg1.get(orderBy);
			if( arg0Str == null) {
				if( arg1Str == null ) {
					rc = 0; // both null
				} else {
					rc = -1; // arg0 null 
				}
			} else {
				if( arg1Str == null ) {
					rc = 1; // arg1 null
				} else {
					// Case-sensitive lexicographic order, so "Z" sorts before "a".
					rc = arg0Str.compareTo(arg1Str);
				}
				
			}
			return rc;
		}

	}
}
