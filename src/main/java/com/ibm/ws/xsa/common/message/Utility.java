/*
 * Reads the browser session id from the zsessionid cookie that the global context holds for the
 * current request.
 */
package com.ibm.ws.xsa.common.message;

import zero.core.context.GlobalContext;

public class Utility {
	/**
	 * @return the id of the browser session making the current request
	 */
	public static String getZSessionID() {
		return (String) GlobalContext.zget("/request/cookies/in/zsessionid");
	}
}
