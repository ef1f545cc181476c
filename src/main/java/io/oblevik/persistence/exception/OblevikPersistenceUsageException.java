/*
 * Usage error that keeps the offending object as a transient field and appends it to an "Illegal
 * usage: " message.
 */
package io.oblevik.persistence.exception;

public class OblevikPersistenceUsageException extends OblevikPersistenceException {

	private final transient Object prop;

	public OblevikPersistenceUsageException(String msg, Object prop) {
		super(msg);
		this.prop = prop;
	}

	public String getMessage() {
		return "Illegal usage: " + super.getMessage() + " : " + prop;
	};

}
