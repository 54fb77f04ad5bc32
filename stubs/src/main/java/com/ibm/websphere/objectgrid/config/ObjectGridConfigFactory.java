/* Stand-in for the grid client's configuration factory: the settings are recorded as flags. */
package com.ibm.websphere.objectgrid.config;

import com.ibm.ws.objectgrid.config.IObjectGridConfiguration;

public class ObjectGridConfigFactory {
	public static IObjectGridConfiguration createObjectGridConfiguration(String gridName) {
		// The flags are never read, so unlike the real configuration these settings change
		// nothing.
		return new Configuration();
	}

	private static class Configuration implements IObjectGridConfiguration {
		boolean nearCache = true;
		boolean plugins = true;
		boolean objectQuery = true;
		boolean stripEntityClasses;

		public void disableNearCacheForAllMaps() {
			nearCache = false;
		}

		public void disablePlugins() {
			plugins = false;
		}

		public void disableObjectQuery() {
			objectQuery = false;
		}

		public void setStripEntityClassesEnabled(boolean enabled) {
			stripEntityClasses = enabled;
		}
	}
}
