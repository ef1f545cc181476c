// Stand-in for the io.oblevik runtime engine: holder of a "boolean" value.
package io.oblevik.runtime.engine.types.bool;

import io.oblevik.runtime.engine.core.type.ValueHolder;

public class BooleanHolder extends ValueHolder {

    private final Boolean value;

    public BooleanHolder(Boolean value) {
        this.value = value;
    }

    /**
     * Accepts null, a Boolean, a Number (non-zero is true) or the text "true"/"false"/"1"/"0"
     * (any case); a blank string gives null.
     */
    public static Boolean toBoolean(Object raw) {
        if (raw == null || raw instanceof Boolean) {
            return (Boolean) raw;
        }
        if (raw instanceof Number) {
            return ((Number) raw).doubleValue() != 0;
        }
        if (raw instanceof String) {
            String text = ((String) raw).trim();
            if (text.isEmpty()) {
                return null;
            } else if (text.equalsIgnoreCase("true") || text.equals("1")) {
                return Boolean.TRUE;
            } else if (text.equalsIgnoreCase("false") || text.equals("0")) {
                return Boolean.FALSE;
            }
        }
        throw new IllegalArgumentException("Cannot convert to boolean: " + raw);
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    public Boolean getBoolean() {
        return value;
    }

    @Override
    protected Object convert(Object raw) {
        return toBoolean(raw);
    }
}
