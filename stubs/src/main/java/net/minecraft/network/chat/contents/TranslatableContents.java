// Stand-in for Minecraft's TranslatableContents: a translation key, fallback and arguments; renders through Language with %s / %n$s substituted.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * Renders a key, looked up in the current Language with the fallback as default, by splitting the
 * template into literal pieces and arguments for %s and %n$s, where %% gives a percent sign. The
 * split is cached until the Language instance changes. Any other % sequence or out-of-range index
 * shows the whole template as plain text. Component arguments stay as given, since this stub's
 * inherited resolve only wraps the contents, unlike the game's, which resolves them.
 */
public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private static final FormattedText TEXT_PERCENT = FormattedText.of("%");
    private static final FormattedText TEXT_NULL = FormattedText.of("null");
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;
    private Language decomposedWith;
    private List<FormattedText> decomposedParts = List.of();

    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }
    public static boolean isAllowedPrimitiveArgument(Object o) { return o instanceof Number || o instanceof Boolean || o instanceof String; }

    private void decompose() {
        Language lang = Language.getInstance();
        if (lang == decomposedWith) return;
        decomposedWith = lang;
        String pattern = fallback != null ? lang.getOrDefault(key, fallback) : lang.getOrDefault(key);
        try {
            List<FormattedText> parts = new ArrayList<>();
            decomposeTemplate(pattern, parts);
            decomposedParts = parts;
        } catch (TranslatableFormatException e) {
            decomposedParts = List.of(FormattedText.of(pattern));
        }
    }
    private void decomposeTemplate(String pattern, List<FormattedText> out) {
        Matcher m = FORMAT_PATTERN.matcher(pattern);
        int next = 0, pos = 0;
        while (m.find(pos)) {
            int start = m.start(), end = m.end();
            if (start > pos) {
                String lit = pattern.substring(pos, start);
                if (lit.indexOf('%') >= 0) throw new TranslatableFormatException(this, "Unsupported format");
                out.add(FormattedText.of(lit));
            }
            String type = m.group(2), full = pattern.substring(start, end);
            if ("%".equals(type) && "%%".equals(full)) out.add(TEXT_PERCENT);
            else if ("s".equals(type)) {
                String idx = m.group(1);
                int i = idx != null ? Integer.parseInt(idx) - 1 : next++;
                out.add(getArgument(i));
            } else throw new TranslatableFormatException(this, "Unsupported format: '" + full + "'");
            pos = end;
        }
        if (pos < pattern.length()) {
            String rest = pattern.substring(pos);
            if (rest.indexOf('%') >= 0) throw new TranslatableFormatException(this, "Unsupported format");
            out.add(FormattedText.of(rest));
        }
    }
    public FormattedText getArgument(int index) {
        if (index < 0 || index >= args.length) throw new TranslatableFormatException(this, index);
        Object a = args[index];
        return a instanceof Component c ? c : a == null ? TEXT_NULL : FormattedText.of(a.toString());
    }

    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> c, Style style) {
        decompose();
        for (FormattedText p : decomposedParts) { Optional<T> r = p.visit(c, style); if (r.isPresent()) return r; }
        return Optional.empty();
    }
    @Override public <T> Optional<T> visit(FormattedText.ContentConsumer<T> c) {
        decompose();
        for (FormattedText p : decomposedParts) { Optional<T> r = p.visit(c); if (r.isPresent()) return r; }
        return Optional.empty();
    }
    @Override public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents t && Objects.equals(key, t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }
    @Override public int hashCode() { return Objects.hash(key, fallback) * 31 + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "'" + (fallback != null ? ", fallback='" + fallback + "'" : "") + ", args=" + Arrays.toString(args) + "}"; }
}
