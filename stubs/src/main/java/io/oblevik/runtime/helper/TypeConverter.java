// Stand-in for the io.oblevik runtime engine: converts between Java values, their string forms
// and value holders for the simple type codes.
package io.oblevik.runtime.helper;

import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.date.DateTimeHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Type codes (case-insensitive) and their Java values: string - String, integer - Long,
 * number - BigDecimal, boolean - Boolean, date - java.util.Date at start of day,
 * datetime - java.util.Date. A null or unknown code is treated as string. Conversions accept the
 * Java value or its string form (toHolder also a value holder) and throw IllegalArgumentException
 * for anything else. Stateless.
 */
public class TypeConverter {

    private static final TypeConverter INSTANCE = new TypeConverter();

    private enum SimpleType { STRING, INTEGER, NUMBER, BOOLEAN, DATE, DATETIME }

    private TypeConverter() {
    }

    public static TypeConverter getInstance() {
        return INSTANCE;
    }

    private static SimpleType typeOf(String code) {
        String lower = AsciiUtil.lowercase(code);
        if (lower != null) {
            for (SimpleType t : SimpleType.values()) {
                if (AsciiUtil.lowercase(t.name()).equals(lower)) {
                    return t;
                }
            }
        }
        return SimpleType.STRING;
    }

    /**
     * Converts a value (for example a JDBC column value) to the Java value of the type.
     */
    public Object cast(Object value, String type) {
        switch (typeOf(type)) {
            case INTEGER:
                return IntegerHolder.toLong(value);
            case NUMBER:
                return NumberHolder.toDecimal(value);
            case BOOLEAN:
                return BooleanHolder.toBoolean(value);
            case DATE:
                return DateHolder.toDate(value);
            case DATETIME:
                return DateTimeHolder.toDatetime(value);
            default:
                return StringHolder.toText(value);
        }
    }

    /**
     * A holder of the type's holder class; a null value gives a holder whose isNull() is true. A
     * value holder is taken as the value it holds.
     */
    public ValueHolder toHolder(Object value, String simpleType) {
        if (value instanceof ValueHolder) {
            value = ((ValueHolder) value).getValue();
        }
        switch (typeOf(simpleType)) {
            case INTEGER:
                return new IntegerHolder(IntegerHolder.toLong(value));
            case NUMBER:
                return new NumberHolder(NumberHolder.toDecimal(value));
            case BOOLEAN:
                return new BooleanHolder(BooleanHolder.toBoolean(value));
            case DATE:
                return new DateHolder(DateHolder.toDate(value));
            case DATETIME:
                return new DateTimeHolder(DateTimeHolder.toDatetime(value));
            default:
                return new StringHolder(StringHolder.toText(value));
        }
    }

    private static Object valueOf(ValueHolder holder) {
        return holder == null ? null : holder.getValue();
    }

    public String getString(ValueHolder holder) {
        return holder == null ? null : holder.getString();
    }

    public Integer getInteger(ValueHolder holder) {
        Long value = IntegerHolder.toLong(valueOf(holder));
        return value == null ? null : Math.toIntExact(value);
    }

    public BigDecimal getDecimal(ValueHolder holder) {
        return NumberHolder.toDecimal(valueOf(holder));
    }

    /**
     * false for a null holder or value.
     */
    public boolean getBoolean(ValueHolder holder) {
        return Boolean.TRUE.equals(BooleanHolder.toBoolean(valueOf(holder)));
    }

    public Date getDate(ValueHolder holder) {
        return DateHolder.toDate(valueOf(holder));
    }

    public Date getDatetime(ValueHolder holder) {
        return DateTimeHolder.toDatetime(valueOf(holder));
    }

    /**
     * 0 for a null holder or value.
     */
    public double getNumber(ValueHolder holder) {
        BigDecimal value = NumberHolder.toDecimal(valueOf(holder));
        return value == null ? 0 : value.doubleValue();
    }

    /**
     * Never null; holds null when the holder or its value is null.
     */
    public BooleanHolder toBooleanHolder(ValueHolder holder) {
        if (holder instanceof BooleanHolder) {
            return (BooleanHolder) holder;
        }
        return new BooleanHolder(BooleanHolder.toBoolean(valueOf(holder)));
    }

    /**
     * Never null; holds null when the holder or its value is null.
     */
    public IntegerHolder toIntegerHolder(ValueHolder holder) {
        if (holder instanceof IntegerHolder) {
            return (IntegerHolder) holder;
        }
        return new IntegerHolder(IntegerHolder.toLong(valueOf(holder)));
    }
}
