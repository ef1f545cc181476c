// Stand-in for the io.oblevik runtime engine: a dialect together with the schema to use.
package io.oblevik.runtime.sql;

public class DialectTemplate {

    private final RuntimeDialect dialect;

    private final String schema;

    public DialectTemplate(RuntimeDialect dialect, String schema) {
        this.dialect = dialect;
        this.schema = schema;
    }

    public RuntimeDialect getDialect() {
        return dialect;
    }

    /**
     * Null when no schema is configured.
     */
    public String getSchema() {
        return schema;
    }
}
