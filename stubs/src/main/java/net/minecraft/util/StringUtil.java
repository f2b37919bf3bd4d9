// Stand-in for Minecraft's StringUtil: text helpers (filtering of disallowed characters, truncation...).
package net.minecraft.util;

import java.util.regex.Pattern;

public final class StringUtil {
    private static final Pattern STRIP_COLOR = Pattern.compile("(?i)\\u00A7[0-9A-FK-OR]");
    private static final Pattern LINE_PATTERN = Pattern.compile("\\r\\n|\\v");
    private static final Pattern LINE_END_PATTERN = Pattern.compile("(?:\\r\\n|\\v)$");

    private StringUtil() { }

    public static String formatTickDuration(int ticks, float tps) {
        int s = Mth.floor(ticks / tps), m = s / 60;
        s %= 60;
        int h = m / 60;
        m %= 60;
        return h > 0 ? String.format(java.util.Locale.ROOT, "%02d:%02d:%02d", h, m, s) : String.format(java.util.Locale.ROOT, "%02d:%02d", m, s);
    }
    public static String stripColor(String s) { return STRIP_COLOR.matcher(s).replaceAll(""); }
    public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }
    public static String truncateStringIfNecessary(String s, int max, boolean ellipsis) {
        if (s.length() <= max) return s;
        return ellipsis && max > 3 ? s.substring(0, max - 3) + "..." : s.substring(0, max);
    }
    public static int lineCount(String s) { if (s.isEmpty()) return 0; java.util.regex.Matcher m = LINE_PATTERN.matcher(s); int n = 1; while (m.find()) n++; return n; }
    public static boolean endsWithNewLine(String s) { return LINE_END_PATTERN.matcher(s).find(); }
    public static String trimChatMessage(String s) { return truncateStringIfNecessary(s, 256, false); }
    public static boolean isAllowedChatCharacter(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }
    public static boolean isValidPlayerName(String name) { return name.length() <= 16 && name.chars().filter(c -> c <= 32 || c >= 127).findAny().isEmpty(); }
    /** Removes the characters chat does not allow (section sign, control characters). */
    public static String filterText(String s) { return filterText(s, false); }
    public static String filterText(String s, boolean allowLineBreaks) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (isAllowedChatCharacter(c)) b.append(c);
            else if (allowLineBreaks && c == '\n') b.append(c);
        }
        return b.toString();
    }
    public static boolean isWhitespace(int cp) { return Character.isWhitespace(cp) || Character.isSpaceChar(cp); }
    public static boolean isBlank(String s) { return s == null || s.isEmpty() || s.chars().allMatch(StringUtil::isWhitespace); }
}
