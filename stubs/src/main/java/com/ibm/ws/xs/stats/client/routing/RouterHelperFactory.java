/* Stand-in for the statistics client's routing helper. */
package com.ibm.ws.xs.stats.client.routing;

import com.ibm.websphere.objectgrid.security.config.ClientSecurityConfiguration;

public class RouterHelperFactory {
	private static final RouterHelper HELPER = new RouterHelper();

	public static RouterHelper getRouterHelper() {
		return HELPER;
	}

	public static class RouterHelper {
		/** Client security is off here, so there is no client security configuration. */
		public ClientSecurityConfiguration getUserClientConfig() {
			return null;
		}
	}
}
