/*
 * Collects measured atoms (text runs, icons, images) into one line with x positions relative to
 * the line start, keeping height as the tallest atom. It then emits them as SheetOps at a given
 * origin. Consecutive text atoms with the same style and link page are merged into one item, so
 * each run becomes a single Text op, plus a LinkArea when it has a page.
 */
package io.github.sylelor.wirelessautomate.client.guide.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Uma linha ja medida: texto consecutivo com mesmo estilo e mesmo link e
 * encadeado num StringBuilder so. Os itens sao centrados verticalmente na
 * altura da linha.
 */
final class Line {
    enum Kind { TEXT, ICON, IMAGE }

    /**
     * w is mutable because merged text widens the item, while x stays where its first atom began.
     */
    private static final class Item {
        final Kind kind;
        final int x, h;
        int w;
        final StringBuilder text;
        final TextStyle style;
        final String page, id, components;
        final double scale;

        Item(TextWrap.Atom a, int x) {
            this.kind = a.kind();
            this.x = x;
            this.w = a.w();
            this.h = a.h();
            // Copied into a builder so later merges append to the line, not to the atom. For IMAGE
            // items this text holds the path that emit uses.
            this.text = a.text() == null ? null : new StringBuilder(a.text());
            this.style = a.style();
            this.page = a.page();
            this.id = a.id();
            this.scale = a.scale();
            this.components = a.components();
        }
    }

    private final double textScale;
    private final List<Item> items = new ArrayList<>(4);
    private int height;

    Line(double textScale) {
        this.textScale = textScale;
    }

    int height() { return height; }
    /**
     * The right edge of the last item, since add only appends in increasing x.
     */
    int width() {
        if (items.isEmpty()) return 0;
        Item last = items.get(items.size() - 1);
        return last.x + last.w;
    }

    /** Espaca gap px antes do atomo. Retorna o fim X. */
    int add(TextWrap.Atom a, int x, int gap) {
        height = Math.max(height, a.h());
        Item last = items.isEmpty() ? null : items.get(items.size() - 1);
        // When merging, a space is added only if gap > 0. The width grows by gap plus the atom
        // width, and the passed x is ignored. Example: "foo" at 0, 18 wide, plus "bar" 18 wide
        // with gap 4 gives "foo bar", 40 wide, returning 40.
        if (a.kind() == Kind.TEXT && last != null
                && last.kind == Kind.TEXT && last.style == a.style() && Objects.equals(last.page, a.page())) {
            if (gap > 0) last.text.append(' ');
            last.text.append(a.text());
            last.w += gap + a.w();
            return last.x + last.w;
        }
        Item it = new Item(a, x + gap);
        items.add(it);
        return it.x + it.w;
    }

    /** Emite a linha com o canto superior em (ox, oy). */
    void emit(List<SheetOp> out, int ox, int oy) {
        for (Item it : items) {
            // Integer centring: a 9-high item in an 18-high line goes 4 px down.
            int x = ox + it.x, y = oy + (height - it.h) / 2;
            switch (it.kind) {
                case TEXT -> {
                    out.add(new SheetOp.Text(x, y, it.w, it.h, it.text.toString(), it.style, textScale));
                    // The LinkArea covers exactly the text rectangle and carries the item's page.
                    if (it.page != null) out.add(new SheetOp.LinkArea(x, y, it.w, it.h, it.page));
                }
                case ICON -> out.add(new SheetOp.Icon(x, y, it.w, it.h, it.id, it.scale, it.components));
                // The image path comes from the item's text field.
                case IMAGE -> out.add(new SheetOp.Image(x, y, it.w, it.h, it.text.toString()));
            }
        }
    }
}
