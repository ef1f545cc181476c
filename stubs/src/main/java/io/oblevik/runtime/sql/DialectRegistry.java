// Stand-in for the io.oblevik runtime engine: the known SQL dialects by name.
package io.oblevik.runtime.sql;

import io.oblevik.runtime.helper.AsciiUtil;

import java.util.Map;

/**
 * Dialect names (case-insensitive): "h2" and "postgresql". The current template is h2 with no
 * schema.
 */
public final class DialectRegistry {

    private static final Map<String, RuntimeDialect> DIALECTS = Map.of(
            "h2", (sequence, schema) -> "SELECT NEXT VALUE FOR " + qualify(sequence, schema),
            "postgresql", (sequence, schema) -> "SELECT nextval('" + qualify(sequence, schema) + "')");

    private static final DialectTemplate TEMPLATE = new DialectTemplate(DIALECTS.get("h2"), null);

    private DialectRegistry() {
    }

    private static String qualify(String sequence, String schema) {
        return schema != null ? schema + "." + sequence : sequence;
    }

    public static DialectTemplate getDialectTemplate() {
        return TEMPLATE;
    }

    /**
     * Throws IllegalArgumentException for a null or unknown name.
     */
    public static RuntimeDialect getDialectFor(String dialectName) {
        RuntimeDialect dialect = dialectName == null ? null : DIALECTS.get(AsciiUtil.lowercase(dialectName.trim()));
        if (dialect == null) {
            throw new IllegalArgumentException("Unknown dialect: " + dialectName + ", known: " + DIALECTS.keySet());
        }
        return dialect;
    }
}
