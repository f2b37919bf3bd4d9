package io.github.sylelor.wirelessautomate.tv;

/**
 * Bounds for the values a screen's records hold: numbers clamped, texts cut.
 */
public final class TvText {
    private TvText() {
    }

    /** {@code value} kept within min..max; when max is below min, min wins. */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** The text cut to at most {@code max} code points, never splitting a surrogate pair. */
    public static String cut(String text, int max) {
        if (text.length() <= max) return text;
        if (max <= 0) return "";
        int end = text.offsetByCodePoints(0, Math.min(max, text.codePointCount(0, text.length())));
        return text.substring(0, end);
    }
}
