/*
 * Checks that the table name validator accepts a 128-character name made of letters, digits and
 * underscores. It also checks that each invalid case throws a mapping exception whose message
 * contains the matching reason.
 */
package io.oblevik.persistence.validation;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import io.oblevik.persistence.exception.OblevikPersistenceMappingException;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class TableNameValidatorTest {

    @Test
    void acceptsLettersDigitsAndUnderscoreUpToMaxLength() {
        // 128 characters, the longest name allowed
        assertDoesNotThrow(() -> TableNameValidator.validateTableName("Policy_person_01" + "x".repeat(112)));
    }

    /**
     * Each case pairs a name with its expected message fragment: whitespace only, 129 characters
     * (one over the limit), the keyword written as "Order", and a hyphen.
     */
    static Stream<Arguments> invalidNames() {
        return Stream.of(
                arguments("  ", "Table name is blank"),
                arguments("x".repeat(129), "Table name too long"),
                arguments("Order", "Table name is a reserved keyword"),
                arguments("person-x", "Table name contains forbidden character"));
    }

    @ParameterizedTest
    @MethodSource("invalidNames")
    void rejectsInvalidName(String table, String reason) {
        OblevikPersistenceMappingException e = assertThrows(OblevikPersistenceMappingException.class,
                () -> TableNameValidator.validateTableName(table));
        // contains is used rather than equals, so the message may carry more text around the
        // reason.
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }
}
