/*
 * Adds and multiplies non-negative coin amounts, throwing instead of letting a long overflow;
 * multiply with quantity 0 skips the division check and returns 0.
 */
package ru.elrirel.economy;

public final class Coins {
    private Coins() {}

    public static long add(long first, long second) {
        if (first < 0 || second < 0 || second > Long.MAX_VALUE - first)
            throw new IllegalArgumentException("Сумма превышает предел монет");
        return first + second;
    }

    public static long multiply(long price, long quantity) {
        if (price < 0 || quantity < 0 || quantity != 0 && price > Long.MAX_VALUE / quantity)
            throw new IllegalArgumentException("Сумма превышает предел монет");
        return price * quantity;
    }
}
