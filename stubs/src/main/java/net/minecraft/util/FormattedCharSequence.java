// Stand-in for Minecraft's FormattedCharSequence: styled code points in visual order, fed to a sink.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence codepoint(int cp, Style style) { return sink -> sink.accept(0, style, cp); }
    /**
     * Unpaired surrogates pass through here as code points of their own, while Minecraft's version
     * iterates through StringDecomposer, which sends the Unicode replacement character for them;
     * backward differs the same way.
     */
    static FormattedCharSequence forward(String text, Style style) {
        return text.isEmpty() ? EMPTY : sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
    static FormattedCharSequence forward(String text, Style style, it.unimi.dsi.fastutil.ints.Int2IntFunction map) {
        return text.isEmpty() ? EMPTY : sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, map.apply(cp))) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
    static FormattedCharSequence backward(String text, Style style) {
        return text.isEmpty() ? EMPTY : sink -> {
            for (int i = text.length(); i > 0; ) {
                int cp = text.codePointBefore(i);
                i -= Character.charCount(cp);
                if (!sink.accept(i, style, cp)) return false;
            }
            return true;
        };
    }
    static FormattedCharSequence composite() { return EMPTY; }
    static FormattedCharSequence composite(FormattedCharSequence one) { return one; }
    static FormattedCharSequence composite(FormattedCharSequence a, FormattedCharSequence b) { return sink -> a.accept(sink) && b.accept(sink); }
    static FormattedCharSequence composite(FormattedCharSequence... parts) { return composite(List.of(parts)); }
    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> { for (FormattedCharSequence p : parts) if (!p.accept(sink)) return false; return true; };
    }
    static FormattedCharSequence fromList(List<FormattedCharSequence> parts) { return composite(parts); }
    static FormattedCharSequence fromPair(FormattedCharSequence a, FormattedCharSequence b) { return composite(a, b); }
}
