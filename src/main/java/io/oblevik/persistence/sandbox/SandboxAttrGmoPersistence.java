package io.oblevik.persistence.sandbox;

public enum SandboxAttrGmoPersistence {

    /**
     * Attribute not persisted in Oblevik.
     */
    NO,

    /**
     * Attribute persisted in Oblevik.
     */
    YES,

    /**
     * Attribute persisted in Oblevik.
     * Mapping between attribute and database column is not specified.
     */
    GENERIC,

    /**
     * Attribute persisted in Oblevik.
     * Mapping between attribute and database column is specified.
     */
    DB_COLUMN;

    /**
     * Null is encoded as NO, matching from, so a missing value round-trips to NO.
     */
    public static String code(SandboxAttrGmoPersistence value) {
        return value != null ? value.name() : NO.name();
    }

    public static SandboxAttrGmoPersistence from(String code) {
        // Case-insensitive, so "generic" maps to GENERIC; an unknown code throws
        // IllegalArgumentException from valueOf.
        return (code != null) ? valueOf(code.toUpperCase()) : NO;
    }

    /**
     * Every value except NO and null counts as managed.
     */
    public static boolean isGmoManaged(SandboxAttrGmoPersistence value) {
        return ((value == YES) || (value == GENERIC) || (value == DB_COLUMN));
    }

    public static boolean isGmoManaged(String code) {
        return isGmoManaged(from(code));
    }

}
