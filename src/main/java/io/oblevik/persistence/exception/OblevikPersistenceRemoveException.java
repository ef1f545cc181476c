/*
 * Thrown when removing an element that contains a referenced element; both properties are
 * formatted into the message through their string forms.
 */
package io.oblevik.persistence.exception;

import io.oblevik.persistence.model.value.Property;

public class OblevikPersistenceRemoveException extends
		OblevikPersistenceException {

	public OblevikPersistenceRemoveException(Property prop, Property referenced) {
		super(String.format(
				"This element: %s cannot be removed. It contains element that is referenced: %s",
				prop, referenced));
	}

}
