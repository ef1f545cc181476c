package io.oblevik.persistence.model.def;

/**
 * Whether an entity type is only in memory or already stored.
 */
public enum EntityTypeState {
    TRANSIENT,
    PERSISTENT
}
