// Stand-in for the io.oblevik runtime engine: database specific SQL.
package io.oblevik.runtime.sql;

public interface RuntimeDialect {

    /**
     * A select returning one row with the next value of the sequence; the sequence name is
     * prefixed with "schema." when schema is not null.
     */
    String selectFromSequence(String sequenceName, String schema);
}
