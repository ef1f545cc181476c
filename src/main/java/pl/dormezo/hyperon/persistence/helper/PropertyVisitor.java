package pl.dormezo.hyperon.persistence.helper;

import pl.dormezo.hyperon.persistence.model.value.ElementType;
import pl.dormezo.hyperon.persistence.model.value.Property;

/**
 * Callback for tree walks; the no-op default lets implementors override only what they need.
 */
public interface PropertyVisitor {

    default void visit(Property p, ElementType type) {

    }
}
