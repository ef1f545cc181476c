// Stand-in for the io.oblevik runtime engine: base type of the simple value holders,
// written from how the persistence library uses it.
package io.oblevik.runtime.engine.core.type;

import java.util.Objects;

/**
 * Holds one simple value (possibly null). Holders compare by value with nulls first; the other
 * holder's value is converted to this holder's type before comparing, so an integer holder of 12
 * and a string holder of "12" compare as equal. equals/hashCode are stricter: same holder class
 * and equal value.
 */
public abstract class ValueHolder implements Comparable<ValueHolder> {

    public abstract Object getValue();

    /**
     * The value in the text form that TypeConverter.toHolder reads back; null for a null value.
     */
    public String getString() {
        Object value = getValue();
        return value == null ? null : format(value);
    }

    public boolean isNull() {
        return getValue() == null;
    }

    /**
     * Formats a non-null value of this holder's type.
     */
    protected String format(Object value) {
        return value.toString();
    }

    /**
     * Converts a Java value or its string form to this holder's value type; throws
     * IllegalArgumentException when that is not possible.
     */
    protected abstract Object convert(Object raw);

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(ValueHolder other) {
        Object mine = getValue();
        Object theirs = other == null ? null : other.getValue();
        if (mine == null || theirs == null) {
            return mine == null ? (theirs == null ? 0 : -1) : 1;
        }
        Object converted;
        try {
            converted = convert(theirs);
        } catch (IllegalArgumentException e) {
            // not convertible to this type: fall back to comparing the text forms
            return getString().compareTo(other.getString());
        }
        return ((Comparable<Object>) mine).compareTo(converted);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(getValue(), ((ValueHolder) o).getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getValue());
    }

    @Override
    public String toString() {
        return String.valueOf(getString());
    }
}
