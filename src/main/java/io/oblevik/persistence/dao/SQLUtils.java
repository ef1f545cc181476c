/*
 * Static helpers that read raw values out of property value holders and build repeated SQL
 * fragments such as placeholder lists and column lists.
 */
package io.oblevik.persistence.dao;

import io.oblevik.persistence.model.value.Property;
import io.oblevik.runtime.engine.core.type.ValueHolder;

import java.util.List;

/**
 * SQL related utilities
 */
public class SQLUtils {

    /**
     * Throwing here blocks instantiation, even through reflection.
     */
    private SQLUtils() {
        throw new UnsupportedOperationException();
    }

    public static Object value(TupleProperty prop) {
        return unwrap(prop.getValue());
    }

    public static Object value(Property prop) {
        return unwrap(prop.getHolder());
    }

    /**
     * A missing holder yields null instead of failing.
     */
    private static Object unwrap(ValueHolder holder) {
        return holder != null ? holder.getValue() : null;
    }

    /**
     * The separator is written before every token, including the first. For example, cnt 3, token
     * "?" and separator ", " give ", ?, ?, ?", so callers must drop the leading separator; a cnt
     * of 0 or less appends nothing.
     */
    public static void expand(StringBuilder sb, int cnt, String token, String separator) {
        for (int i = 0; i < cnt; i++) {
            sb.append(separator);
            sb.append(token);
        }
    }

    public static String expand(int cnt, String token, String separator) {
        StringBuilder sb = new StringBuilder();
        expand(sb, cnt, token, separator);
        return sb.toString();
    }

    /**
     * Uses the same leading-separator layout per column: columns a and b with suffix " = ?" and
     * separator ", " give ", a = ?, b = ?".
     */
    public static void expand(StringBuilder sb, List<TuplePropertyDef> fields, String suffix, String separator) {
        for (TuplePropertyDef prop : fields) {
            sb.append(separator);
            sb.append(prop.getColumn());
            sb.append(suffix);
        }
    }

    /**
     * An empty list returns an empty string at once, without allocating a builder.
     */
    public static String expand(List<TuplePropertyDef> fields, String suffix, String separator) {
        if (fields.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(80);
        expand(sb, fields, suffix, separator);
        return sb.toString();
    }
}
