// Stand-in for the io.oblevik runtime engine: holder of an "integer" value, kept as a Long.
package io.oblevik.runtime.engine.types.integer;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.math.BigDecimal;

public class IntegerHolder extends ValueHolder {

    private final Long value;

    public IntegerHolder(Long value) {
        this.value = value;
    }

    /**
     * Accepts null, a Number without a fractional part, or its string form ("12", "12.0");
     * a blank string gives null.
     */
    public static Long toLong(Object raw) {
        if (raw == null || raw instanceof Long) {
            return (Long) raw;
        }
        if (raw instanceof Integer || raw instanceof Short || raw instanceof Byte) {
            return ((Number) raw).longValue();
        }
        String text;
        if (raw instanceof Number || raw instanceof String) {
            text = raw.toString().trim();
        } else {
            throw new IllegalArgumentException("Cannot convert " + raw.getClass().getName() + " to integer: " + raw);
        }
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text).longValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            throw new IllegalArgumentException("Not an integer: " + text, e);
        }
    }

    @Override
    public Long getValue() {
        return value;
    }

    public Long getLong() {
        return value;
    }

    /**
     * 0 for a null value.
     */
    public int intValue() {
        return value == null ? 0 : value.intValue();
    }

    @Override
    protected Object convert(Object raw) {
        return toLong(raw);
    }
}
