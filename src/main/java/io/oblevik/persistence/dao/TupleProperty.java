/*
 * Pairs a TuplePropertyDef, which supplies the type, column and property name, with the
 * ValueHolder that carries that field's value.
 */
package io.oblevik.persistence.dao;

import io.oblevik.runtime.engine.core.type.ValueHolder;

/**
 * Tuple property represent object field.
 */
public class TupleProperty {

    private final TuplePropertyDef def;
    private final ValueHolder value;

    public String getType() {
        return def.getType();
    }

    public String getColumn() {
        return def.getColumn();
    }

    public String getPropertyName() {
        return def.getPropertyName();
    }

    @Override
    public String toString() {
        // Prints column=value using the holder's own toString, so a null holder prints as null.
        return getColumn() + "=" + value;
    }

    public TupleProperty(TuplePropertyDef def, ValueHolder value) {
        this.def = def;
        this.value = value;
    }

    public ValueHolder getValue() {
        return value;
    }

}
