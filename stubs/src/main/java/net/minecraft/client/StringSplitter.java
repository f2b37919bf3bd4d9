// Stand-in for Minecraft's StringSplitter: text measuring and line breaking at a fixed width per character.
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

    public int stringWidth(String text) {
        String s = stripFormatting(text);
        return s.codePointCount(0, s.length()) * charWidth;
    }

    public float stringWidth(FormattedText text) {
        return stringWidth(text.getString());
    }

    public float stringWidth(FormattedCharSequence text) {
        return stringWidth(plain(text));
    }

    /** Index into {@code text} of the first char that no longer fits in {@code maxWidth}. */
    public int plainIndexAtWidth(String text, int maxWidth, Style style) {
        int fit = Math.max(0, maxWidth) / charWidth;
        int i = 0, n = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            if (n >= fit) break;
            i += Character.charCount(text.codePointAt(i));
            n++;
        }
        return i;
    }

    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        return text.substring(0, plainIndexAtWidth(text, maxWidth, style));
    }

    public String plainTailByWidth(String text, int maxWidth, Style style) {
        int fit = Math.max(0, maxWidth) / charWidth;
        int start = text.length();
        int n = 0;
        while (start > 0 && n < fit) {
            start = text.offsetByCodePoints(start, -1);
            n++;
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
        int fit = Math.max(1, maxWidth / charWidth);
        for (String para : text.split("\n", -1)) {
            String cur = null;
            for (String word : para.split(" ", -1)) {
                while (word.codePointCount(0, word.length()) > fit) {
                    if (cur != null) lines.add(cur);
                    cur = null;
                    int cut = word.offsetByCodePoints(0, fit);
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                if (cur == null) cur = word;
                else if (stringWidth(cur) / charWidth + 1 + word.codePointCount(0, word.length()) <= fit) cur = cur + " " + word;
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
        for (String line : wrap(text, maxWidth)) out.add(FormattedText.of(line));
        return out;
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        return splitLines(text.getString(), maxWidth, style);
    }
}
