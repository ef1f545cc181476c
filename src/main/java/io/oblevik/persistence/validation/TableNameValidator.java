/*
 * Checks a proposed table name and throws OblevikPersistenceMappingException on the first rule it
 * breaks. A name fails if it is blank, longer than 128 characters, equal to one of a small set of
 * SQL keywords in any case, or contains a character other than an ASCII letter, digit or
 * underscore. The checks run in that order, so a name breaking several rules reports only the
 * first. All members are static and the constructor throws, so the class is used only through
 * validateTableName.
 */
package io.oblevik.persistence.validation;

import io.oblevik.persistence.exception.OblevikPersistenceMappingException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public abstract class TableNameValidator {
    private static final Set<String> ANSI_SQL_KEYWORDS = new HashSet<>(Arrays.asList(
            "as",
            "case",
            "create",
            "delete",
            "from",
            "having",
            "insert",
            "join",
            "merge",
            "null",
            "order",
            "prepare",
            "select",
            "truncate",
            "union",
            "update",
            "where",
            "with"));
    private static final int ANSI_SQL_MAX_TABLENAME_LEN = 128;
    /**
     * Built once when the class loads and only read afterwards.
     */
    private static final Set<Character> VALID_TABLENAME_CHARS = createLegalCharacters();

    private TableNameValidator() {
        throw new UnsupportedOperationException("util class");
    }

    public static void validateTableName(String table) {
        // isBlank rejects null, empty and whitespace-only names, so the later length and
        // toLowerCase calls need no null check.
        if (StringUtils.isBlank(table)) {
            throw new OblevikPersistenceMappingException("Table name is blank");
        }

        // Length counts chars: a 128-character name passes and a 129-character one fails.
        if (table.length() > ANSI_SQL_MAX_TABLENAME_LEN) {
            throw new OblevikPersistenceMappingException(
                    String.format("Table name too long [%s]. Max length: %d", table, ANSI_SQL_MAX_TABLENAME_LEN));
        }

        // Keywords are compared lower-cased, so "SELECT" and "Select" are rejected too.
        if (ANSI_SQL_KEYWORDS.contains(table.toLowerCase())) {
            throw new OblevikPersistenceMappingException(String.format("Table name is a reserved keyword: [%s]", table));
        }

        // Example: "order_items" passes, while "order-items" fails on the hyphen and "my table"
        // fails on the space.
        if (containsIllegalChar(table)) {
            throw new OblevikPersistenceMappingException("Table name contains forbidden character: [" + table + "]");
        }
    }

    private static Set<Character> createLegalCharacters() {
        Set<Character> set = new TreeSet<>();

        set.add('_');
        // range excludes its upper bound, so the +1 adds 'z', 'Z' and '9' themselves; accented and
        // other non-ASCII letters stay outside the set.
        IntStream.range('a', 'z' + 1).forEach(c -> set.add((char) c));
        IntStream.range('A', 'Z' + 1).forEach(c -> set.add((char) c));
        IntStream.range('0', '9' + 1).forEach(c -> set.add((char) c));

        return set;
    }

    private static boolean isIllegalChar(char c) {
        return !VALID_TABLENAME_CHARS.contains(c);
    }

    private static boolean containsIllegalChar(String table) {
        // Returns true at the first character outside the set, and false for a name made only of
        // allowed characters.
        for (int i = 0; i < table.length(); i++) {
            char c = table.charAt(i);
            if (isIllegalChar(c)) {
                return true;
            }
        }
        return false;
    }
}
