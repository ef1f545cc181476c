/*
 * Callback for BundleWalker and traverse whose default visit does nothing, so implementers
 * override only what they need.
 */
package io.oblevik.persistence.helper;

import io.oblevik.persistence.model.value.ElementType;
import io.oblevik.persistence.model.value.Property;

public interface PropertyVisitor {

	default void visit(Property p, ElementType type) {
	
	}
}
