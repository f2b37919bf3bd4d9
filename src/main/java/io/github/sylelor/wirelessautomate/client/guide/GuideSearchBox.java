package io.github.sylelor.wirelessautomate.client.guide;

import io.github.sylelor.wirelessautomate.client.guide.layout.GuideMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * The guide's own search field, drawn as the book's ink instead of a vanilla
 * EditBox.
 * <p>
 * Results are paged, with the count and the shown range kept ready for
 * drawing.
 */
final class GuideSearchBox {

    /**
     * Widest the query may get, in pixels.
     */
    private static final int FIELD_W = 216;

    /**
     * Longest the query may get, in chars.
     */
    private static final int MAX_CHARS = 48;

    /**
     * A highlighter drawn under the matched word.
     */
    private static final int MARK = 0x4DF0603E;

    /**
     * The selected row's background, and the bar that marks it.
     */
    private static final int ROW_BG = 0x21F0603E;
    /**
     * Same colour as ROW_BG, at full alpha.
     */
    private static final int ROW_BAR = 0xFFF0603E;
    /**
     * Indent of the text inside a row.
     */
    private static final int PAD = 6;
    /**
     * Where the rows start: below the title and the break.
     */
    private static final int ROWS_Y = 28;
    /**
     * Height of one result row.
     */
    private static final int ROW_H = 28;

    private static final int KEYS_H = 12;
    private static final Style BOLD = Style.EMPTY.withBold(true);

    private final Font font;
    private final StringBuilder query = new StringBuilder();
    private boolean focused;

    /**
     * Hits for the current query. Empty query means empty ink.
     */
    private List<GuideSearch.Hit> hits = List.of();
    /**
     * First hit on the page shown.
     */
    private int first;

    /** Hits on this page: a full page, or whatever is left after {@link #first}. */
    private int visible;

    /**
     * The keyboard's place: a result, not a page.
     */
    private int selected;
    private List<GuideInk.Ink> inks = List.of();
    private final List<String> problems = new ArrayList<>();
    /**
     * What is on screen, built once per edit instead of every frame.
     */
    private FormattedCharSequence queryText = FormattedCharSequence.EMPTY;
    private int queryWidth;
    private FormattedCharSequence count = FormattedCharSequence.EMPTY;
    private FormattedCharSequence range = FormattedCharSequence.EMPTY;

    /**
     * Results per page.
     */
    private static final int FIT = 8;

    GuideSearchBox(Font font) {
        this.font = font;
    }

    boolean isEmpty() {
        return query.length() == 0;
    }

    boolean focused() {
        return focused;
    }

    void focus() {
        this.focused = true;
    }

    FormattedCharSequence queryText() {
        return queryText;
    }

    int queryWidth() {
        return queryWidth;
    }

    FormattedCharSequence count() {
        return count;
    }

    List<GuideInk.Ink> inks() {
        return inks;
    }

    List<String> problems() {
        return problems;
    }

    FormattedCharSequence range() {
        return range;
    }

    /**
     * Number of result pages.
     */
    int pages() {
        // Ceiling division: 17 hits make (17 + 7) / 8 = 3 pages, and no hits make 0.
        return (hits.size() + FIT - 1) / FIT;
    }

    /** The page the selection stands on. */
    int resultPage() {
        // selected is a hit index, so the page is derived from it.
        return selected / FIT;
    }

    /**
     * Turns the results to the given page, moving the selection onto its
     * first hit.
     */
    void turnResults(int to) {
        // The max(0, ...) keeps the upper bound from falling below 0 when there are no hits, since
        // Math.clamp throws when min exceeds max.
        int p = Math.clamp(to, 0, Math.max(0, pages() - 1));

        // Turning to the current page leaves the selection where it is.
        if (p != resultPage()) {
            selected = p * FIT;
            layoutPage();
            build();
        }
    }

    int total() {
        return hits.size();
    }

    String selectedPage() {
        // selected is reset to 0 on every edit and clamped on every move, so it stays within hits.
        return hits.isEmpty() ? null : hits.get(selected).id();
    }

    String text() {
        return query.toString();
    }

    /**
     * @return whether the character was taken
     */
    boolean type(int codePoint) {
        // Refuses control characters below 32 and DEL. MAX_CHARS counts UTF-16 chars, so a
        // supplementary code point uses two of them.
        if (codePoint < 32 || codePoint == 127 || query.length() >= MAX_CHARS) {
            return false;
        }
        int before = query.length();
        query.appendCodePoint(codePoint);

        // The width is checked after appending, and the char is taken back when the query would
        // grow wider than FIELD_W.
        if (font.width(query.toString()) > FIELD_W) {
            query.setLength(before);
            return false;
        }
        focused = true;
        changed();
        return true;
    }

    /**
     * Clipboard in: only the first line is typed.
     */
    void paste(String text) {
        // A \r before the newline is a control character, and type refuses it.
        int end = text.indexOf('\n');
        String line = end < 0 ? text : text.substring(0, end);
        boolean any = false;
        int i = 0;
        while (i < line.length()) {
            int cp = line.codePointAt(i);
            i += Character.charCount(cp);
            // Each accepted char re-runs the search. A refused char does not stop later, narrower
            // ones from being tried.
            any |= type(cp);
        }
        focused |= any;
    }

    void backspace() {
        if (query.length() > 0) {
            // offsetByCodePoints removes a whole surrogate pair, not half of one.
            query.setLength(query.offsetByCodePoints(query.length(), -1));
            changed();
        }
    }

    void clear() {
        query.setLength(0);
        changed();
    }

    /**
     * Walks the selection by the given number of results, paging the menu
     * along with it.
     */
    void move(int delta) {
        if (!hits.isEmpty()) {
            // The clamp keeps the selection on an existing hit, so moving past either end is a
            // no-op.
            int to = Math.clamp(selected + delta, 0, hits.size() - 1);

            if (to != selected) {
                selected = to;
                layoutPage();
                build();
            }
        }
    }

    private void changed() {
        queryText = FormattedCharSequence.forward(query.toString(), Style.EMPTY);
        queryWidth = font.width(queryText);
        hits = GuideSearch.search(GuidePages.searchPages(), query.toString());
        // Must come before layoutPage, which derives first from selected.
        selected = 0;
        layoutPage();
        count = hits.isEmpty() ? FormattedCharSequence.EMPTY
                : Component.translatable(hits.size() == 1
                        ? "gui.wirelessautomate.guide.search.found.one"
                        : "gui.wirelessautomate.guide.search.found.many", hits.size())
                        .getVisualOrderText();
        build();
    }

    private void layoutPage() {
        // Rounds down to the page's first hit: selected 13 gives first 8.
        first = selected / FIT * FIT;
        // With no hits, first is 0 and visible is 0.
        visible = Math.min(FIT, hits.size() - first);
        // The range shows only with two or more pages. 17 hits on the third page read 17 to 17 of
        // 17.
        range = pages() < 2 ? FormattedCharSequence.EMPTY
                : Component.translatable("gui.wirelessautomate.guide.search.range",
                        first + 1, first + visible, hits.size()).getVisualOrderText();
    }

    private void build() {
        problems.clear();

        // An empty query draws nothing at all, not even the header.
        if (isEmpty()) {
            inks = List.of();
            return;
        }
        List<GuideInk.Ink> out = new ArrayList<>(visible * 8 + 4);
        out.add(text(0, 0, Component.translatable("gui.wirelessautomate.guide.search.results").getString(),
                BOLD, GuideInk.TITLE));
        out.add(new GuideInk.Ornament(0, 12, GuideMetrics.SHEET_W, 10));

        if (hits.isEmpty()) {
            out.add(text(PAD, ROWS_Y, Component.translatable("gui.wirelessautomate.guide.search.none").getString(),
                    Style.EMPTY, GuideInk.FAINT));
        }

        for (int i = 0; i < visible; i++) {
            // Eight rows end at 28 + 7 * 28 + 26 = 250, above the key hint near the bottom.
            row(out, hits.get(first + i), ROWS_Y + i * ROW_H, first + i == selected);
        }

        if (visible > 0) {
            /* Anchored to the bottom of the page instead of following the last row. */
            String keys = Component.translatable("gui.wirelessautomate.guide.search.keys").getString();
            Objects.requireNonNull(font);
            out.add(text(0, GuideMetrics.SHEET_H - font.lineHeight, fit(keys, Style.EMPTY, GuideMetrics.SHEET_W), Style.EMPTY, GuideInk.FAINT));
        }
        inks = List.copyOf(out);
    }

    /**
     * One result row: title, snippet, and the link over both.
     */
    private void row(List<GuideInk.Ink> out, GuideSearch.Hit hit, int y, boolean marked) {
        int w = GuideMetrics.SHEET_W;
        int avail = w - PAD * 2;

        if (marked) {
            out.add(new GuideInk.Fill(0, y, w, ROW_H - 2, ROW_BG));
            /* A bar down the left edge of the selected row */
            out.add(new GuideInk.Fill(0, y, 3, ROW_H - 2, ROW_BAR));
        }
        String title = fit(hit.title(), BOLD, avail);
        int titleY = y + 4;

        // The title may have been shortened by fit, so it is marked only when the range still
        // falls within it.
        if (hit.titleMark() >= 0 && hit.titleMark() + hit.titleMarkLen() <= title.length()) {
            // Added before the title text so the fill sits behind it.
            mark(out, title, BOLD, hit.titleMark(), hit.titleMarkLen(), PAD, titleY);
        }
        out.add(text(PAD, titleY, title, BOLD, GuideInk.TEXT));
        int snipY = titleY + font.lineHeight + 3;
        snippet(out, hit, snipY, avail);
        /* After the ink: the click must answer on top of what it covers */
        out.add(new GuideInk.Link(0, y, w, ROW_H - 2, hit.id(),
                Component.literal(GuidePages.title(hit.id()))));
    }

    /**
     * The window around the match, with its word marked.
     */
    private void snippet(List<GuideInk.Ink> out, GuideSearch.Hit hit, int y, int avail) {
        String s = hit.snippet();
        String shown = fit(s, Style.EMPTY, avail);
        boolean matched = false;
        int ms = hit.markStart();
        int me = ms + hit.markLen();
        /* A shortened snippet ends in an added ellipsis, which the mark must
         * not reach. */
        boolean cutShort = !shown.equals(s);

        // When the snippet was shortened, its last char is the added ellipsis. me must stop short
        // of it.
        if (ms >= 0 && (!cutShort || me <= shown.length() - 1)) {
            // The snippet is split in three so the matched word can take a darker colour than its
            // surroundings.
            String before = shown.substring(0, ms);
            String word = shown.substring(ms, me);
            int wordX = PAD + font.width(before);
            mark(out, shown, Style.EMPTY, ms, hit.markLen(), PAD, y);
            out.add(text(PAD, y, before, Style.EMPTY, GuideInk.FAINT));
            out.add(text(wordX, y, word, Style.EMPTY, GuideInk.TEXT));
            out.add(text(wordX + font.width(word), y, shown.substring(me), Style.EMPTY, GuideInk.FAINT));
            matched = true;
        }
        if (!matched) {
            out.add(text(PAD, y, shown, Style.EMPTY, GuideInk.FAINT));
        }
    }

    /**
     * The match's highlighter: behind the word, never in front of it.
     */
    private void mark(List<GuideInk.Ink> out, String s, Style style, int start, int len, int x, int y) {
        // Offsets and widths are measured with the same style as the drawn text, so bold titles
        // are marked at the right place.
        int x0 = x + font.width(FormattedText.of(s.substring(0, start), style));
        int i = font.width(FormattedText.of(s.substring(start, start + len), style)) + 2;
        // The fill reaches one pixel past the word on each side and one pixel above it.
        out.add(new GuideInk.Fill(x0 - 1, y - 1, i, font.lineHeight + 1, MARK));
    }

    /**
     * A line of text, recorded as a problem when it leaves the page.
     */
    private GuideInk.Ink text(int x, int y, String s, Style style, int color) {
        // Out-of-page text is only recorded as a problem; it is still returned and drawn.
        if (x + font.width(FormattedText.of(s, style)) > GuideMetrics.SHEET_W || y + font.lineHeight > GuideMetrics.SHEET_H) {
            problems.add("o texto \"" + s + "\" dos resultados sai da folha (até "
                    + (x + font.width(FormattedText.of(s, style))) + ", " + (y + font.lineHeight) + ")");
        }
        return new GuideInk.Txt(x, y, FormattedCharSequence.forward(s, style), color, 1f, 0);
    }

    private int width(String s, Style style) {
        return font.width(FormattedText.of(s, style));
    }

    /**
     * Shortens a string to fit the given width, ending it with an ellipsis.
     */
    private String fit(String s, Style style, int max) {
        if (width(s, style) <= max) {
            return s;
        }
        int n = s.length();

        // Drops one char at a time until the text plus the ellipsis fits. It may reach 0 chars and
        // leave only the ellipsis.
        while (n > 0 && width(s.substring(0, n) + "\u2026", style) > max) {
            n--;
        }
        return s.substring(0, n) + "\u2026";
    }
}
