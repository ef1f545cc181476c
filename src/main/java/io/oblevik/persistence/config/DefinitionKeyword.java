/*
 * Holds the tokens that DefinitionParser reads and DefinitionPrinter writes, keeping both on one
 * vocabulary.
 */
package io.oblevik.persistence.config;

import java.util.regex.Pattern;

public abstract class DefinitionKeyword {

    private DefinitionKeyword() {
        throw new UnsupportedOperationException("util class");
    }

    static final String TOKEN_DEF = "def";
    static final String TOKEN_TABLE = "table";
    static final String TOKEN_DESC = "@desc";
    static final String TOKEN_TRANSIENT = "@transient";
    static final String TOKEN_ATTR_INDENT = "  ";

    /**
     * Symbol for indicating collection type, appended to the type name.
     */
    static final String TOKEN_MULTI = "*";

    static final String TOKEN_COLUMN = "column";

    /**
     * Splits on one whitespace, comma or semicolon; runs of separators leave blank pieces that the
     * parser drops.
     */
    static final Pattern SPLIT_PATTERN = Pattern.compile("[\\s,;]");
}
