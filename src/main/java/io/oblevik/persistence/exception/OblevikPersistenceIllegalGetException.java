/*
 * Usage error for reading a typed value from a non-terminal property, with the property appended
 * to the message.
 */
package io.oblevik.persistence.exception;

public class OblevikPersistenceIllegalGetException extends
		OblevikPersistenceUsageException {

	public OblevikPersistenceIllegalGetException(String type, Object prop) {
		super("Getting " + type + " not allowed for non-terminal property",
				prop);
	}

}
