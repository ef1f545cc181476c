/*
 * Creates the adapter for properties of the type code it was registered under.
 */
package io.oblevik.persistence.context;

import io.oblevik.persistence.model.value.Property;

@FunctionalInterface
public interface PropertyAdapterFactory {
    PropertyAdapter create(Property property);
}
