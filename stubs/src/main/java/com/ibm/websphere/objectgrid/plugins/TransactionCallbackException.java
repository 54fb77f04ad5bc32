/* Stand-in for the grid's transaction failure. */
package com.ibm.websphere.objectgrid.plugins;

import com.ibm.websphere.objectgrid.ObjectGridException;

public class TransactionCallbackException extends ObjectGridException {
	public TransactionCallbackException(String message) {
		super(message);
	}
}
