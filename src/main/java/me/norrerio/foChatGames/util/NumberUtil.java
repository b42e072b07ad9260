package me.norrerio.foChatGames.util;

import java.math.BigInteger;
import java.util.Locale;

/**
 * Number formatting for player-facing text and lenient parsing for typed input.
 */
public final class NumberUtil {
    private static final BigInteger LONG_MIN = BigInteger.valueOf(Long.MIN_VALUE);
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private NumberUtil() {
    }

    /**
     * Groups thousands, so 12345 becomes "12,345".
     */
    public static String format(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Two decimals and a unit, so 2.5 becomes "2.50s".
     */
    public static String formatSeconds(double seconds) {
        return String.format(Locale.ROOT, "%.2fs", seconds);
    }

    /**
     * Returns null for null, blank or non-numeric input, and for values outside the long range.
     */
    public static Long parseLong(String input) {
        if (input == null) {
            return null;
        }
        try {
            return Long.parseLong(input.trim());
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Accepts any whole number, however large, clamped to the long range; callers clamp further.
     * Decimals and words give null.
     */
    public static Long parseLarge(String input) {
        if (input == null) {
            return null;
        }
        try {
            BigInteger value = new BigInteger(input.trim());
            return value.max(LONG_MIN).min(LONG_MAX).longValue();
        } catch (NumberFormatException exception) {
            return null;
        }
    }
}
