/* Stand-in for one grid held by the in-process catalog server: its maps and map templates. */
package com.ibm.ws.objectgrid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.websphere.objectgrid.BackingMap;
import com.ibm.websphere.objectgrid.ObjectGrid;
import com.ibm.websphere.objectgrid.Session;
import com.ibm.ws.objectgrid.dynamicmap.TemplateComparison;

public class ObjectGridImpl implements ObjectGrid {
	private final String name;
	private final String domainName;
	private final Map<String, BackingMap> maps = new LinkedHashMap<String, BackingMap>();
	private final Map<String, BackingMap> templates = new LinkedHashMap<String, BackingMap>();

	public ObjectGridImpl(String name, String domainName) {
		this.name = name;
		this.domainName = domainName;
	}

	public Session getSession() {
		return new Session(this);
	}

	public synchronized BackingMap getMap(String mapName) {
		return maps.get(mapName);
	}

	public String getName() {
		return name;
	}

	public String getDomainName() {
		return domainName;
	}

	public synchronized List<String> getTemplateMapNames() {
		return new ArrayList<String>(templates.keySet());
	}

	public synchronized BackingMap getTemplateMap(String templateName) {
		return templates.get(templateName);
	}

	public synchronized void addMap(String mapName, BackingMap map) {
		maps.put(mapName, map);
	}

	/** The template name is a regular expression of the map names it makes. */
	public synchronized void addTemplate(String templateName, BackingMap template) {
		templates.put(templateName, template);
	}

	/** The number of partitions of a map set, 0 for one the grid does not have. */
	public synchronized int getNumOfPartitions(String mapSetName) {
		List<BackingMap> all = new ArrayList<BackingMap>(maps.values());
		all.addAll(templates.values());
		for (BackingMap map : all) {
			if (map.getMapSetName().equals(mapSetName)) {
				return map.getPartitionManager().getNumOfPartitions();
			}
		}
		return 0;
	}

	/** A defined map, or a new one made from the first template its name matches; else null. */
	public synchronized BackingMap getOrCreateMap(String mapName) {
		if (!maps.containsKey(mapName)) {
			for (Map.Entry<String, BackingMap> template : templates.entrySet()) {
				if (TemplateComparison.matchesMapName(template.getKey(), mapName)) {
					maps.put(mapName, new BackingMap(template.getValue().getPartitionManager().getNumOfPartitions(),
							template.getValue().getMapSetName()));
					break;
				}
			}
		}
		return maps.get(mapName);
	}
}
