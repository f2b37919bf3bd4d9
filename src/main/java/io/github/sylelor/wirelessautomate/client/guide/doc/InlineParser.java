package io.github.sylelor.wirelessautomate.client.guide.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * Inline markup of one paragraph, heading, item, cell or note: {@code **bold**}, {@code `code`},
 * {@code [text](page.md)}, {@code ![alt](path)}, {@code <ItemImage .../>}, {@code <ItemLink .../>};
 * a backslash takes the next character literally. Markup that does not close stays as text.
 */
public final class InlineParser {

    private final String s;
    private final Source src;
    private final List<Span> out = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();

    private InlineParser(String s, Source src) {
        this.s = s;
        this.src = src;
    }

    public static List<Span> parse(String text, Source src) {
        InlineParser p = new InlineParser(text, src);
        p.run();
        return List.copyOf(p.out);
    }

    private void run() {
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int next = -1;
            if (c == '\\' && i + 1 < n) {
                text.append(s.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '*' && s.startsWith("**", i)) {
                int close = s.indexOf("**", i + 2);
                if (close > i + 2) {
                    add(new Span.Bold(s.substring(i + 2, close)));
                    next = close + 2;
                } else {
                    src.warn("negrito sem fechamento");
                }
            } else if (c == '`') {
                int close = s.indexOf('`', i + 1);
                if (close > i + 1) {
                    add(new Span.Code(s.substring(i + 1, close)));
                    next = close + 1;
                } else {
                    src.warn("código sem fechamento");
                }
            } else if (c == '!' && i + 1 < n && s.charAt(i + 1) == '[') {
                next = link(i + 1, true);
            } else if (c == '[') {
                next = link(i, false);
            } else if (c == '<') {
                next = tag(i);
            }
            if (next < 0) {
                // Not markup: one literal character.
                text.append(c);
                i++;
            } else {
                i = next;
            }
        }
        flush();
    }

    /** {@code [text](target)} at {@code open}; the index after it, or -1 when it is not one. */
    private int link(int open, boolean image) {
        // The ']' that closes this '[' (nested pairs and escapes skipped) must be followed by '('.
        int mid = -1;
        for (int i = open + 1, depth = 0; i < s.length() && mid < 0; i++) {
            char ch = s.charAt(i);
            if (ch == '\\') i++;
            else if (ch == '[') depth++;
            else if (ch == ']' && depth-- == 0) mid = i;
        }
        if (mid < 0 || !s.startsWith("](", mid)) return -1;
        int close = s.indexOf(')', mid + 2);
        if (close < 0) return -1;
        String label = s.substring(open + 1, mid);
        String target = s.substring(mid + 2, close).strip();
        if (target.isEmpty()) {
            src.warn("link sem destino: " + label);
            return -1;
        }
        add(image ? new Span.InlineImage(target) : new Span.Link(target, label.isEmpty() ? target : label));
        return close + 1;
    }

    private int tag(int at) {
        Tag tag = Tag.read(s, at);
        if (tag == null) return -1;
        String id = tag.get("id");
        switch (tag.name()) {
            case "ItemImage" -> {
                if (id == null) src.warn("<ItemImage> sem id");
                else {
                    String comps = tag.get("components");
                    add(new Span.ItemIcon(id, tag.num("scale", 1, src), comps == null ? "" : comps));
                }
            }
            case "ItemLink" -> {
                if (id == null) src.warn("<ItemLink> sem id");
                else add(new Span.ItemLink(id));
            }
            case "br" -> text.append(' ');
            default -> src.warn("tag desconhecida: <" + (tag.closing() ? "/" : "") + tag.name() + ">");
        }
        return tag.end();
    }

    private void add(Span span) {
        flush();
        out.add(span);
    }

    private void flush() {
        if (!text.isEmpty()) {
            out.add(new Span.Text(text.toString()));
            text.setLength(0);
        }
    }
}
