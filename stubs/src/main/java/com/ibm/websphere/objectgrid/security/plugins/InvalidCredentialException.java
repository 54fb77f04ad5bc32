/* Stand-in for the grid's rejected-credential failure. */
package com.ibm.websphere.objectgrid.security.plugins;

import com.ibm.websphere.objectgrid.ObjectGridException;

public class InvalidCredentialException extends ObjectGridException {
	public InvalidCredentialException(String message) {
		super(message);
	}
}
