package io.oblevik.persistence.model.value;

/**
 * Names the kinds of node a property tree can contain.
 */
public enum ElementType {
    ENTITY,
    COLLECTION,
    VALUE,
    REF
}
