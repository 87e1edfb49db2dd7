/*
 * Checks that coin sums and products past Long.MAX_VALUE are refused with an
 * IllegalArgumentException instead of wrapping negative, and that a negative operand is refused
 * too.
 */
package ru.elrirel.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CoinsTest {
    @Test
    void sumsPastTheLimitAreRefusedNotWrapped() {
        assertEquals(Long.MAX_VALUE, Coins.add(Long.MAX_VALUE - 1, 1));
        assertEquals("Сумма превышает предел монет",
                assertThrows(IllegalArgumentException.class, () -> Coins.add(Long.MAX_VALUE, 1)).getMessage());
        // Long.MAX_VALUE / 2 is 4611686018427387903, so doubling it gives MAX_VALUE - 1. One more,
        // doubled, would be MAX_VALUE + 1 and must throw.
        assertEquals(Long.MAX_VALUE - 1, Coins.multiply(Long.MAX_VALUE / 2, 2));
        assertThrows(IllegalArgumentException.class, () -> Coins.multiply(Long.MAX_VALUE / 2 + 1, 2));
        assertThrows(IllegalArgumentException.class, () -> Coins.add(-1, 1));
    }
}
