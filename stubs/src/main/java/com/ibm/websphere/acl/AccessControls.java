/*
 * Stand-in for the appliance's access service: users from /appliance/xsa/users, resource records
 * and their owners from /appliance/xsa/persistence.
 */
package com.ibm.websphere.acl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;

public class AccessControls {
	public static boolean isAdmin(int userId) {
		for (String path : GlobalContext.zlistAll("/appliance/xsa/users")) {
			Map<?, ?> user = (Map<?, ?>) GlobalContext.zget(path);
			if (Integer.valueOf(userId).equals(user.get("id"))) {
				return Boolean.TRUE.equals(user.get("admin"));
			}
		}
		return false;
	}

	public static Integer getResourceOwnerId(String type, Integer resourceId) {
		return (Integer) GlobalContext.zget("/appliance/xsa/persistence/" + type + "/" + resourceId + "#ownerId");
	}

	/** The records of that type the user owns, or all of them for an admin; none without a user. */
	public static List<Map<String, Object>> getResourcesByUserACL(String type, Map filter, Integer userId) {
		List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>();
		if (userId == null) {
			return resources;
		}
		boolean admin = isAdmin(userId);
		for (String path : GlobalContext.zlistAll("/appliance/xsa/persistence/" + type)) {
			Map<String, Object> resource = (Map<String, Object>) GlobalContext.zget(path);
			if (admin || userId.equals(resource.get("ownerId"))) {
				resources.add(resource);
			}
		}
		return resources;
	}
}
