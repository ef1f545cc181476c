/*
 * Persistence exception thrown when a bundle header update finds its revision already changed.
 */
package io.oblevik.persistence.exception;

public class OblevikPersistenceConcurrentModificationException extends
		OblevikPersistenceException {

	public OblevikPersistenceConcurrentModificationException(String msg) {
		super(msg);
	}

}
