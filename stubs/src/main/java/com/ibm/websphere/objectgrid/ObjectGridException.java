/* Stand-in for the grid client's checked failure. */
package com.ibm.websphere.objectgrid;

public class ObjectGridException extends Exception {
	public ObjectGridException(String message) {
		super(message);
	}
}
