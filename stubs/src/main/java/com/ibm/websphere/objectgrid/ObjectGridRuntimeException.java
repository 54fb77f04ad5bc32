/* Stand-in for the grid client's unchecked failure. */
package com.ibm.websphere.objectgrid;

public class ObjectGridRuntimeException extends RuntimeException {
	public ObjectGridRuntimeException(String message) {
		super(message);
	}
}
