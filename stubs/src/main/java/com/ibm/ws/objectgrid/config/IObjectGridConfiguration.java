/* Stand-in for a client's grid settings. */
package com.ibm.ws.objectgrid.config;

public interface IObjectGridConfiguration {
	void disableNearCacheForAllMaps();

	void disablePlugins();

	void disableObjectQuery();

	void setStripEntityClassesEnabled(boolean enabled);
}
