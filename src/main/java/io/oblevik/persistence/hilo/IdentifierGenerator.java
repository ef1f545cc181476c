/*
 * Produces the next numeric identifier on each call.
 */
package io.oblevik.persistence.hilo;

@FunctionalInterface
public interface IdentifierGenerator {
    long getNextId();
}
