// Stand-in for the io.oblevik runtime engine: separators used when printing.
package io.oblevik.runtime.engine.util;

public enum Separator {
    /** Line break used in printed output; text built with it is read back line by line. */
    DEFAULT("\n");

    private final String value;

    Separator(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
