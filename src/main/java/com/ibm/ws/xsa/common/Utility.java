/*
 * Tells an appliance from a plain XS install by whether /config/type/xs is present in the global
 * context.
 */
package com.ibm.ws.xsa.common;

import zero.core.context.GlobalContext;

public class Utility {
	/**
	 * Used to check if this is an appliance or not
	 * @return true if this is an appliance
	 */
	public static boolean isAppliance() {
		// this is only set for XS; if doesn't exist, then this is appliance
		return !GlobalContext.zcontains("/config/type/xs");
	}
}
