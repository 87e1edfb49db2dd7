/*
 * Checks the password character filter and the quoting that puts a password into a command.
 */
package ru.elrirel.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AuthPasswordsTest {
    @Test
    void charactersThatCannotSurviveACommandAreRefused() {
        assertTrue(AuthPasswords.validCharacters(""));
        // Cyrillic letters, a space, a quote and a backslash pass, and quote escapes the last two.
        assertTrue(AuthPasswords.validCharacters("Пароль 1\"\\"));
        // A tab, the DEL control character and the section sign are refused.
        assertFalse(AuthPasswords.validCharacters("tab\there"));
        assertFalse(AuthPasswords.validCharacters("del\u007f"));
        assertFalse(AuthPasswords.validCharacters("§cred"));
    }

    @Test
    void quotingEscapesQuotesAndBackslashes() {
        assertEquals("\"a\\\"b\\\\c\"", AuthPasswords.quote("a\"b\\c"));
    }
}
