/*
 * Gives access, through unproxy, to the property that a proxy wraps.
 */
package io.oblevik.persistence.proxy;

@FunctionalInterface
public interface PropertySource<T> {
    
    T unproxy();
    
}
