package io.github.sylelor.wirelessautomate.client.tv;

public final class TvNumbers {
    private TvNumbers() {}

    /*Thousands fold at 1000 with a suffix, carrying to the next unit when rounding reaches 1000 (never 1000k).
    decimals (clamped 0-3) applies to fractions and abbreviations alike, trailing zeros included. sign prefixes an
    explicit "+". NaN/Infinity -> "—"*/
    public static String format(double value, int decimals, boolean abbreviate, boolean sign, char decimalSep, char groupSep) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return "\u2014";
        // Values outside 0-3 are clamped so that they always index POW.
        int d = Math.max(0, Math.min(3, decimals));
        StringBuilder out = new StringBuilder(16);
        if (value < 0)
            out.append('-');
        else if (sign && value > 0)
            out.append('+');
        double abs = Math.abs(value);
        if (abbreviate && abs >= 1000) {
            int suffix = -1;
            while (abs >= 1000 && suffix < SUFFIXES.length - 1) {
                abs /= 1000;
                suffix++;
            }
            /*Carry: 999.999 rounds to 1000 at the decimal count above, which must read as the next unit*/
            if (Math.round(abs * POW[d]) >= 1000 * POW[d] && suffix < SUFFIXES.length - 1) {
                abs /= 1000;
                suffix++;
            }
            fixed(out, abs, d, decimalSep);
            return out.append(SUFFIXES[suffix]).toString();
        }
        /*Large or whole values are grouped; smaller fractions keep the decimals*/
        if (abs >= 1000 || abs == Math.rint(abs))
            grouped(out, Math.round(abs), groupSep);
        else
            fixed(out, abs, d, decimalSep);
        return out.toString();
    }

    private static final String[] SUFFIXES = {"k", "M", "G", "T", "P"};
    private static final long[] POW = {1L, 10, 100, 1000};

    private static void fixed(StringBuilder out, double value, int decimals, char sep) {
        long pow = POW[decimals];
        // Rounding is done once on the scaled value so that the integer and fraction parts agree.
        // Example: 0.05 with two decimals scales to 5 and prints "0.05".
        long scaled = Math.round(value * pow);
        out.append(scaled / pow);
        if (decimals > 0) {
            out.append(sep);
            String frac = Long.toString(scaled % pow);
            // The fraction is left-padded to the decimal count, so a fraction of 5 with two
            // decimals reads "05".
            for (int k = frac.length(); k < decimals; k++)
                out.append('0');
            out.append(frac);
        }
    }

    private static void grouped(StringBuilder out, long value, char sep) {
        String digits = Long.toString(value);
        // The leading group takes the 1 to 3 digits left over. Example: 7 digits give a leading
        // group of 1 and then two groups of 3.
        int first = digits.length() % 3 == 0 ? 3 : digits.length() % 3;
        out.append(digits, 0, first);
        for (int k = first; k < digits.length(); k += 3)
            out.append(sep).append(digits, k, k + 3);
    }
}
