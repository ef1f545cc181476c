// Stand-in for the io.oblevik runtime engine: holder of a "number" value, kept as a BigDecimal
// without trailing zeros.
package io.oblevik.runtime.engine.types.number;

import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.math.BigDecimal;
import java.math.BigInteger;

public class NumberHolder extends ValueHolder {

    private final BigDecimal value;

    public NumberHolder(BigDecimal value) {
        this.value = normalize(value);
    }

    /**
     * Accepts null, any Number, or its string form ("12.5"); a blank string gives null. The result
     * has no trailing zeros, so 12.50 and 12.5 are the same value.
     */
    public static BigDecimal toDecimal(Object raw) {
        BigDecimal result;
        if (raw == null) {
            return null;
        } else if (raw instanceof BigDecimal) {
            result = (BigDecimal) raw;
        } else if (raw instanceof BigInteger) {
            result = new BigDecimal((BigInteger) raw);
        } else if (raw instanceof Long || raw instanceof Integer || raw instanceof Short || raw instanceof Byte) {
            result = BigDecimal.valueOf(((Number) raw).longValue());
        } else if (raw instanceof Number || raw instanceof String) {
            String text = raw.toString().trim();
            if (text.isEmpty()) {
                return null;
            }
            try {
                result = new BigDecimal(text);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a number: " + text, e);
            }
        } else {
            throw new IllegalArgumentException("Cannot convert " + raw.getClass().getName() + " to number: " + raw);
        }
        return normalize(result);
    }

    private static BigDecimal normalize(BigDecimal d) {
        if (d == null) {
            return null;
        }
        if (d.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal stripped = d.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    @Override
    public BigDecimal getValue() {
        return value;
    }

    @Override
    protected String format(Object value) {
        return ((BigDecimal) value).toPlainString();
    }

    @Override
    protected Object convert(Object raw) {
        return toDecimal(raw);
    }
}
