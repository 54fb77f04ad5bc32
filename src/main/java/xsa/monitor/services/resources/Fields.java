/*
 * Returns a map whose items are the value found in the global context under the config path for
 * the given field, labelled by "name".
 */
package xsa.monitor.services.resources;

import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;

public class Fields {

	
	
	public static Object getField(String fieldName) {
		
		Map rc = new HashMap();
		rc.put("label", "name");
		rc.put("items", GlobalContext.zget("/config/fields/" + fieldName));		
		return rc;
		
		
	}
	
}
