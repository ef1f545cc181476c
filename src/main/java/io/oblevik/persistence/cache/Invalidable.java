package io.oblevik.persistence.cache;

/**
 * Invalidable can have its state invalidated.
 */
public interface Invalidable {

    /**
     * Drops all cached state; later reads go back to the source.
     */
    void clear();
}
