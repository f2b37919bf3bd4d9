package io.github.sylelor.wirelessautomate.client;

import java.util.Locale;

/** Short numbers for rates and amounts: 950, 1.2k, 34k, 5.6M, 7.8G. */
public final class RateFormat {

    private static final String[] UNITS = {"", "k", "M", "G", "T", "P", "E"};

    private RateFormat() {}

    /** A rate: one decimal below ten of a unit (1.2k), whole above (34k). */
    public static String abbreviate(long value) {
        return format(value, 1_000);
    }

    /** An amount, kept whole up to 9999 so stack-sized counts read exactly (4096, 12k). */
    public static String abbreviateAmount(long value) {
        return format(value, 10_000);
    }

    private static String format(long value, long plainBelow) {
        long abs = value == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(value);
        String sign = value < 0 ? "-" : "";
        if (abs < plainBelow) return sign + abs;
        double v = abs;
        int unit = 0;
        while (v >= 1000 && unit < UNITS.length - 1) {
            v /= 1000;
            unit++;
        }
        // Rounded down, so a shown value never claims more than there is (1999 is 1.9k).
        String number = v < 10 ? String.format(Locale.ROOT, "%.1f", Math.floor(v * 10) / 10)
                : Long.toString((long) Math.floor(v));
        if (number.endsWith(".0")) number = number.substring(0, number.length() - 2);
        return sign + number + UNITS[unit];
    }
}
