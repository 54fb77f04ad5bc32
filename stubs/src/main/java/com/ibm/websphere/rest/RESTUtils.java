/* Stand-in for the framework's REST security check. */
package com.ibm.websphere.rest;

import zero.core.context.GlobalContext;

public class RESTUtils {
	/** Any signed-in user may reach the path. */
	public static boolean authorized(String path) {
		return GlobalContext.zcontains("/user/remoteUser");
	}
}
