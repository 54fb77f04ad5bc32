/*
 * Lists the appliance servers from the global context as maps with matching name and id, keeping
 * only names that contain the optional name filter as a case-sensitive substring. Failures are
 * logged and the entries gathered so far are returned. getServer returns an empty map.
 */
package xsa.monitor.services.resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Servers {
	
	
    private static final String CLASS_NAME = Servers.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    

	public static Object getServers(Object filter, Object sessionID ) {
        String methodName = "getServers";
        String name = null;
       
        boolean exactMatch = false;
        
		if ( filter instanceof Map) {
			for (Map.Entry<String, String> entry : ((Map<String,String> )filter).entrySet() ) {
				String key = entry.getKey();
				if ( key.equals("name") ) {
					// A name given as the string "null" means no filter.
					if( !"null".equals(entry.getValue()) ) name = entry.getValue();
				}
				else if ( key.equals("exactMatch") ) {
					exactMatch = true;
				}
			}
		}
		
		List rc = new ArrayList();

		List servers = null;

		try {
			servers = (List) GlobalContext.zget("/appliance/appliances", (Object) null);
			if (servers != null) {

				for( Object s : servers ) {
					
					if( name != null ) {
						// Each entry is cast to String, e.g. filter "web" keeps "web01" but not
						// "Web02".
						if( !((String)s).contains(name)) {
							continue;
						}
					}
					
					Map map = new HashMap();
					map.put("name", s);
					map.put("id", s);
					rc.add(map);
					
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
		return rc;
		
	}
	
	

	/**
	 * Returns a new empty map whatever serverID is.
	 */
	public static Object getServer(String serverID) {
		
		Map rc = new HashMap();

		return rc;
		
	}


}
