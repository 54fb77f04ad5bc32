/* Stand-in for the grid's dynamic map matching: a template name is a regular expression. */
package com.ibm.ws.objectgrid.dynamicmap;

import java.util.regex.Pattern;

public class TemplateComparison {
	public static boolean matchesMapName(String template, String mapName) {
		return Pattern.matches(template, mapName);
	}
}
