package io.github.sylelor.wirelessautomate.client.guide.doc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * One {@code <Name attr="value" flag/>} or {@code </Name>} token. Values may be double-quoted,
 * single-quoted or bare; an attribute without a value is a flag.
 */
public final class Tag {

    /** Attributes that are not block-state properties. */
    private static final Set<String> RESERVED = Set.of("id", "scale", "float", "x", "y", "z");

    private final String name;
    private final boolean closing, selfClosing;
    private final int end;
    private final Map<String, String> attrs;

    private Tag(String name, boolean closing, boolean selfClosing, int end, Map<String, String> attrs) {
        this.name = name;
        this.closing = closing;
        this.selfClosing = selfClosing;
        this.end = end;
        this.attrs = attrs;
    }

    /**
     * Reads the tag whose {@code <} is at {@code from}; {@code null} when no well-formed tag starts
     * there ("a < b", a missing {@code >}, an unclosed quote).
     */
    public static @Nullable Tag read(String line, int from) {
        int n = line.length();
        if (from >= n || line.charAt(from) != '<') return null;
        int i = from + 1;
        boolean closing = i < n && line.charAt(i) == '/';
        if (closing) i++;
        int s = i;
        while (i < n && (Character.isLetterOrDigit(line.charAt(i)) || line.charAt(i) == '_' || line.charAt(i) == '-')) i++;
        if (i == s || !Character.isLetter(line.charAt(s))) return null;
        String name = line.substring(s, i);
        Map<String, String> attrs = new LinkedHashMap<>();
        while (true) {
            while (i < n && Character.isWhitespace(line.charAt(i))) i++;
            if (i >= n) return null;
            char c = line.charAt(i);
            if (c == '>') return new Tag(name, closing, false, i + 1, Collections.unmodifiableMap(attrs));
            if (c == '/') {
                return i + 1 < n && line.charAt(i + 1) == '>'
                        ? new Tag(name, closing, true, i + 2, Collections.unmodifiableMap(attrs)) : null;
            }
            int k = i;
            while (i < n && !Character.isWhitespace(line.charAt(i)) && "=>/\"'".indexOf(line.charAt(i)) < 0) i++;
            if (i == k) return null;
            String key = line.substring(k, i);
            while (i < n && Character.isWhitespace(line.charAt(i))) i++;
            if (i >= n || line.charAt(i) != '=') {
                attrs.put(key, "");
                continue;
            }
            i++;
            while (i < n && Character.isWhitespace(line.charAt(i))) i++;
            if (i >= n) return null;
            char q = line.charAt(i);
            if (q == '"' || q == '\'') {
                int close = line.indexOf(q, i + 1);
                if (close < 0) return null;
                attrs.put(key, line.substring(i + 1, close));
                i = close + 1;
            } else {
                int v = i;
                while (i < n && !Character.isWhitespace(line.charAt(i)) && line.charAt(i) != '>'
                        && !line.startsWith("/>", i)) i++;
                attrs.put(key, line.substring(v, i));
            }
        }
    }

    public String name() {
        return name;
    }

    /** {@code </Name>}. */
    public boolean closing() {
        return closing;
    }

    /** {@code <Name .../>}. */
    public boolean selfClosing() {
        return selfClosing;
    }

    /** Index just past the {@code >}. */
    public int end() {
        return end;
    }

    public @Nullable String get(String attr) {
        return attrs.get(attr);
    }

    /** Present, as a bare flag or with any value but "false". */
    public boolean flag(String attr) {
        String v = attrs.get(attr);
        return v != null && !v.equalsIgnoreCase("false");
    }

    /** The attribute as a number; {@code def} when absent, or with a warning when not a finite number. */
    public double num(String attr, double def, Source warnings) {
        String v = attrs.get(attr);
        if (v == null) return def;
        try {
            double d = Double.parseDouble(v.strip());
            if (Double.isFinite(d)) return d;
        } catch (NumberFormatException ignored) {
            // warned below
        }
        warnings.warn("número inválido em <" + name + "> " + attr + "=\"" + v + "\"");
        return def;
    }

    /** The {@code float} attribute: left, right, or none. */
    public Flow flow(Source warnings) {
        String v = attrs.get("float");
        if (v == null || v.isEmpty() || v.equalsIgnoreCase("none")) return Flow.NONE;
        return switch (v.toLowerCase(Locale.ROOT)) {
            case "left" -> Flow.LEFT;
            case "right" -> Flow.RIGHT;
            default -> {
                warnings.warn("float inválido em <" + name + ">: " + v);
                yield Flow.NONE;
            }
        };
    }

    /**
     * The attributes that are block-state properties: all but id, scale, float and x, y, z; a
     * {@code p:} prefix ({@code p:facing="south"}) is dropped from the name.
     */
    public Map<String, String> props() {
        Map<String, String> out = new LinkedHashMap<>();
        attrs.forEach((k, v) -> out.put(k.startsWith("p:") ? k.substring(2) : k, v));
        out.keySet().removeAll(RESERVED);
        return out;
    }
}
