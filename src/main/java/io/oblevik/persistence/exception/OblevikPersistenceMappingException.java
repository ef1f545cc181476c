/*
 * Persistence exception whose getMessage prefixes the message with "Illegal mapping: ".
 */
package io.oblevik.persistence.exception;

public class OblevikPersistenceMappingException extends
		OblevikPersistenceException {

	public OblevikPersistenceMappingException(String msg) {
		super(msg);
	}

	public String getMessage() {
		return "Illegal mapping: " + super.getMessage();
	};

}
