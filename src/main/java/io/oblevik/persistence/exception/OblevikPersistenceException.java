/*
 * Base persistence exception, an unchecked exception built on OblevikRuntimeException.
 */
package io.oblevik.persistence.exception;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class OblevikPersistenceException extends OblevikRuntimeException {

	public OblevikPersistenceException(String msg) {
		super(msg);
	}

}
