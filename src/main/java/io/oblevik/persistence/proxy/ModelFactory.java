/*
 * Creates a model object of type T that wraps a given Property.
 */
package io.oblevik.persistence.proxy;

import io.oblevik.persistence.model.value.Property;

@FunctionalInterface
public interface ModelFactory<T> {
    
    T create(Property prop);
    
}
