package io.oblevik.persistence.model.value;

/**
 * Whether a property is only in memory (dropped on persist unless it holds something) or meant to
 * be stored.
 */
public enum EntityState {
    /**
     * Every new property starts in this state.
     */
    TRANSIENT,
    PERSISTENT
}
