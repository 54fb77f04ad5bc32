/* Stand-in for the framework's render helpers: the console always answers in JSON. */
package com.ibm.websphere.rest;

public class RenderUtils {
	public static String getRequestedView() {
		return "JSON";
	}
}
