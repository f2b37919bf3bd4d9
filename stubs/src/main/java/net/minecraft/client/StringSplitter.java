// Stand-in for Minecraft's StringSplitter: text measuring and line breaking, each character at its glyph's width.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    /** The plain characters of a sequence. */
    public static String plain(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    private static String stripFormatting(String text) {
        if (text.indexOf('\u00a7') < 0) return text;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) i++;
            else sb.append(c);
        }
        return sb.toString();
    }

    /** Advance of one character: the default font's narrow glyphs (space, i, l, t, f, k, I and
     *  punctuation) are narrower than the usual {@code charWidth}. */
    private int width(int codePoint) {
        // Fixed advances for each code point stand in for the font's glyph widths, and bold text
        // is not widened as the game's width provider does for styled text.
        return switch (codePoint) {
            case 'i', '.', ',', ':', ';', '!', '\'', '|', '\u00b7' -> 2;
            case 'l' -> 3;
            case ' ', 't', 'I' -> 4;
            case 'f', 'k' -> 5;
            default -> charWidth;
        };
    }

    public int stringWidth(String text) {
        return stripFormatting(text).codePoints().map(this::width).sum();
    }

    public float stringWidth(FormattedText text) {
        return stringWidth(text.getString());
    }

    public float stringWidth(FormattedCharSequence text) {
        return stringWidth(plain(text));
    }

    /** Index into {@code text} of the first char that no longer fits in {@code maxWidth}. */
    public int plainIndexAtWidth(String text, int maxWidth, Style style) {
        // The style argument is ignored here and in the other width methods of this stub.
        int i = 0, w = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            w += width(text.codePointAt(i));
            if (w > maxWidth) break;
            i += Character.charCount(text.codePointAt(i));
        }
        return i;
    }

    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        return text.substring(0, plainIndexAtWidth(text, maxWidth, style));
    }

    public String plainTailByWidth(String text, int maxWidth, Style style) {
        int start = text.length();
        int w = 0;
        while (start > 0) {
            int prev = text.offsetByCodePoints(start, -1);
            w += width(text.codePointAt(prev));
            if (w > maxWidth) break;
            start = prev;
        }
        return text.substring(start);
    }

    public FormattedText headByWidth(FormattedText text, int maxWidth, Style style) {
        String s = text.getString();
        String head = plainHeadByWidth(s, maxWidth, style);
        return head.length() == s.length() ? text : FormattedText.of(head);
    }

    /** Word-wraps plain text to lines no wider than {@code maxWidth} (a too long word is cut). */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int fit = Math.max(charWidth, maxWidth);
        for (String para : text.split("\n", -1)) {
            String cur = null;
            for (String word : para.split(" ", -1)) {
                while (stringWidth(word) > fit) {
                    if (cur != null) lines.add(cur);
                    cur = null;
                    int cut = Math.max(word.offsetByCodePoints(0, 1), plainIndexAtWidth(word, fit, Style.EMPTY));
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                if (cur == null) cur = word;
                else if (stringWidth(cur + " " + word) <= fit) cur = cur + " " + word;
                else {
                    lines.add(cur);
                    cur = word;
                }
            }
            if (cur != null) lines.add(cur);
        }
        return lines;
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        // Each line is rebuilt as plain text, so the input's styles are not carried into the lines
        // as they are in the game.
        for (String line : wrap(text, maxWidth)) out.add(FormattedText.of(line));
        return out;
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        return splitLines(text.getString(), maxWidth, style);
    }
}
