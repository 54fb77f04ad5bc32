/* Stand-in for the grid client's failure to reach a catalog server. */
package com.ibm.websphere.objectgrid;

public class ConnectException extends ObjectGridException {
	public ConnectException(String message) {
		super(message);
	}
}
