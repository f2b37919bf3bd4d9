package io.github.sylelor.wirelessautomate.client.guide;

import io.github.sylelor.wirelessautomate.client.guide.doc.Block;
import io.github.sylelor.wirelessautomate.client.guide.doc.GuideDoc;
import io.github.sylelor.wirelessautomate.client.guide.doc.Span;
import io.github.sylelor.wirelessautomate.client.router.NetworkSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * The search index. Pure logic: no Minecraft types beyond what a caller hands
 * in.
 * <p>
 * Pages are indexed from their compiled {@link GuideDoc}, so the query
 * matches what the reader sees.
 */
public final class GuideSearch {

    /** Characters of text kept around the first match, for the snippet. */
    static final int SNIPPET = 40;

    private GuideSearch() {
    }

    /**
     * One indexed page. Folding happens once, here, not per keystroke.
     */
    public record Page(String id, String title, String text,
                       String foldedTitle, String foldedText) {
    }

    /**
     * One result: where the page lives, what to show under its title, and
     * which span to mark.
     */
    public record Hit(String id, String title, String snippet,
                      int markStart, int markLen, int titleMark, int titleMarkLen) {
    }

    /** Indexes one page from its id, its title and its visible text. */
    public static Page page(String id, String title, String text) {
        // The snippet is cut from this collapsed text at offsets found in its folded copy, so both
        // strings come from the one collapsed source.
        String clean = collapse(text);
        return new Page(id, title, clean, NetworkSearch.fold(title), NetworkSearch.fold(clean));
    }

    /**
     * The visible text of a compiled page, in reading order, with the block
     * boundaries turned into spaces.
     */
    public static String textOf(GuideDoc doc) {
        StringBuilder sb = new StringBuilder();
        for (Block b : doc.blocks()) {
            append(sb, b);
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, Block b) {
        switch (b) {
            case Block.Heading h -> spans(sb, h.spans());
            case Block.Paragraph p -> spans(sb, p.spans());
            case Block.ListBlock l -> l.items().forEach(i -> spans(sb, i));
            case Block.Table t -> {
                t.header().forEach(c -> spans(sb, c));
                t.rows().forEach(r -> r.forEach(c -> spans(sb, c)));
            }
            case Block.Row r -> r.children().forEach(c -> append(sb, c));
            default -> { }
        }
        // Without the trailing space, the last word of one block would run into the first word of
        // the next, e.g. "Setup" then "Place" as "SetupPlace". collapse later squeezes the doubled
        // spaces.
        sb.append(' ');
    }

    private static void spans(StringBuilder sb, List<Span> spans) {
        for (Span s : spans) {
            switch (s) {
                case Span.Text t -> sb.append(t.text());
                case Span.Bold t -> sb.append(t.text());
                case Span.Code t -> sb.append(t.text());
                case Span.Link t -> sb.append(t.text());
                default -> { }
            }
        }
        // Keeps list items, cells and spans of separate blocks from fusing into one word.
        sb.append(' ');
    }

    /**
     * Single-spaced, trimmed. Offsets are found in this string, so the match
     * marks and the extracted snippet stay aligned.
     */
    private static String collapse(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        // Starting as true drops any leading whitespace.
        boolean space = true;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                if (!space) {
                    sb.append(' ');
                }
                space = true;
            } else {
                sb.append(c);
                space = false;
            }
        }
        int n = sb.length();
        // Runs are already squeezed to one space, so at most one trailing space can be left to
        // drop.
        return n > 0 && sb.charAt(n - 1) == ' ' ? sb.substring(0, n - 1) : sb.toString();
    }

    /**
     * The folded query split into its non-empty words.
     */
    public static List<String> words(String query) {
        List<String> out = new ArrayList<>();
        // A blank query splits into a single empty string, which the check below drops.
        for (String w : NetworkSearch.fold(query).trim().split("\\s+")) {
            if (!w.isEmpty()) {
                out.add(w);
            }
        }
        return out;
    }

    /**
     * Every page that holds all the words, pages that hold them all in their
     * title first.
     * <p>
     * Title hits keep the pages' order among themselves, body hits after.
     */
    public static List<Hit> search(List<Page> pages, String query) {
        List<String> words = words(query);
        List<Hit> byTitle = new ArrayList<>();

        // An empty or blank query matches nothing rather than every page.
        if (words.isEmpty()) {
            return byTitle;
        }

        List<Hit> byBody = new ArrayList<>();
        for (Page p : pages) {
            boolean inTitle = true;
            boolean found = true;

            for (String w : words) {
                boolean t = p.foldedTitle().contains(w);
                inTitle &= t;
                // Each word may sit in the title or the body on its own, so one word in the title
                // and another in the text still counts as found.
                found &= t || p.foldedText().contains(w);
            }

            if (found) {
                (inTitle ? byTitle : byBody).add(hit(p, words.get(0)));
            }
        }
        byTitle.addAll(byBody);
        return byTitle;
    }

    /**
     * One page, one snippet. The first word is marked in both title and body.
     */
    private static Hit hit(Page p, String word) {
        // Only the first query word is marked, in the title and in the body.
        int titleMark = p.foldedTitle().indexOf(word);
        int titleLen = titleMark < 0 ? 0 : word.length();
        String text = p.text();
        int at = p.foldedText().indexOf(word);

        if (at < 0) {
            // The page matched on its title alone, so the snippet is the opening of the text with
            // no mark (-1).
            int end = cut(text, Math.min(text.length(), SNIPPET), 0);
            return new Hit(p.id(), p.title(), snippet(text, 0, end), -1, 0, titleMark, titleLen);
        }
        // Puts the word about a third of the way into the window. With SNIPPET 40, a 7-char word
        // at 100 gives start 100 - 33/3 = 89 and end max(129, 107) = 129.
        int start = Math.max(0, at - (SNIPPET - word.length()) / 3);
        // The max keeps a word longer than SNIPPET whole.
        int end = Math.min(text.length(), Math.max(start + SNIPPET, at + word.length()));

        if (start > 0) {
            // Moves the start to just past the next space, but only when that space comes before
            // the match, so the snippet does not open mid-word.
            int sp = text.indexOf(' ', start);
            start = sp >= 0 && sp < at ? sp + 1 : start;
        }
        end = cut(text, end, at + word.length());
        // Counts the one-char leading ellipsis, so markStart indexes into the snippet. With start
        // 90 and at 100, markStart is 100 - 90 + 1 = 11.
        int lead = start > 0 ? 1 : 0;
        return new Hit(p.id(), p.title(), snippet(text, start, end),
                at - start + lead, word.length(), titleMark, titleLen);
    }

    /**
     * Ends a window on a word boundary, but never before the matched word.
     *
     * @param floor the match's end within {@code text}
     */
    private static int cut(String text, int end, int floor) {
        // At the text's end or on a space, the window already ends on a boundary.
        if (end >= text.length() || text.charAt(end) == ' ') {
            return end;
        }
        int sp = text.lastIndexOf(' ', end);
        // Backs up to the last space only when it lies past floor. Otherwise the cut would clip
        // the matched word, and the window stays mid-word.
        return sp > floor ? sp : end;
    }

    private static String snippet(String text, int start, int end) {
        return (start > 0 ? "\u2026" : "") + text.substring(start, end)
                + (end < text.length() ? "\u2026" : "");
    }
}
