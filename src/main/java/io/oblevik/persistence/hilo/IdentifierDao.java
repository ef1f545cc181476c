/*
 * Supplies the next raw value of a named database sequence.
 */
package io.oblevik.persistence.hilo;

@FunctionalInterface
public interface IdentifierDao {
    long getUniqueId(String sequenceName);
}
