package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The panel's dropdowns: the network list (with its search box and no-preference row), the redstone
 * mode list and the target list. Placement, scrolling and hit testing belong to {@link DropdownList};
 * this class decides what each dropdown lists and how its rows are drawn.
 */
final class PanelLists
{
    private final PanelModel model;
    private final PanelLayout layout;
    private final TargetLine targetLine;

    /** The popup overlays; each hangs from the matching {@link PanelLayout.Kind} hot spot. */
    enum Popup
    {
        NONE, NETWORK, REDSTONE, TARGET
    }

    /** Receives what the user picked in a dropdown. */
    interface Choice
    {
        void network(Optional<UUID> network);

        void redstone(RedstoneMode mode);

        void target(EditTarget target);
    }

    private final DropdownList list = new DropdownList();
    private Popup popup = Popup.NONE;
    /** The live search text and its folded image — the match lives in {@link NetworkSearch}. */
    private String query = "";
    private String folded = "";
    /** Filtered rows and the match start per row for the current query, recomputed only when the network
     *  snapshot or the query actually changes ({@link #shown()}). */
    private List<RouterSnapshot.NetworkEntry> shown = List.of();
    private int[] hits = new int[0];
    @Nullable
    private List<RouterSnapshot.NetworkEntry> shownFor;
    private String shownQuery = "";

    private static final int MAX_QUERY = 24;
    /** Heights of the network list's title strip and search box. */
    private static final int TITLE_H = 12;
    private static final int SEARCH_H = 13;
    /** The network list's top band: title, search box and the no-preference row, with their gaps. */
    private static final int NETWORK_TOP = 42;

    PanelLists(PanelModel model, PanelLayout layout, TargetLine targetLine)
    {
        this.model = model;
        this.layout = layout;
        this.targetLine = targetLine;
    }

    /** Which dropdown is open. */
    Popup popup()
    { return popup; }

    boolean open()
    { return popup != Popup.NONE; }

    /** Closes whichever dropdown is open, forgetting the search. */
    void close()
    {
        popup = Popup.NONE;
        setQuery("");
    }

    /** Opens {@code popup} with a cleared search and the given scroll. */
    void open(Popup popup, int scroll)
    {
        this.popup = popup;
        setQuery("");
        // Set after setQuery, which resets the scroll to 0.
        list.setScroll(scroll);
    }

    /** Changes the search and scrolls back to the top. */
    private void setQuery(String text)
    {
        query = text;
        folded = NetworkSearch.fold(text);
        // The filtered rows change with the query, so an old scroll could point past the end.
        list.setScroll(0);
    }

    /** The networks whose name matches the folded query ({@link NetworkSearch#find}), with each match start
     *  kept in {@link #hits}; cached until the snapshot's list or the query changes. */
    private List<RouterSnapshot.NetworkEntry> shown()
    {
        var all = model.snapshot().networks();
        // The cache is keyed on the identity of the snapshot's list, not its contents, so any new
        // list from a fresh snapshot recomputes even if it holds the same networks.
        if (all != shownFor || !folded.equals(shownQuery)) {
            var out = new ArrayList<RouterSnapshot.NetworkEntry>();
            // Sized to the full list because at most every entry matches; only the first
            // shown().size() slots are meaningful.
            var found = new int[all.size()];
            for (var entry : all) {
                int at = NetworkSearch.find(entry.name(), folded);
                if (at >= 0) {
                    // Written before the add so hits[i] holds the match start of shown row i.
                    found[out.size()] = at;
                    out.add(entry);
                }
            }
            shown = out;
            hits = found;
            shownFor = all;
            shownQuery = folded;
        }
        return shown;
    }

    /** The count line: matched / total while searching (none when nothing matches), otherwise the total
     *  once there are more than 8 networks. */
    @Nullable
    private Component networkFooter()
    {
        int total = model.snapshot().networks().size();
        if (!folded.isEmpty()) {
            // A search with no matches has no count line, so the bottom band disappears too.
            return shown().isEmpty() ? null
                   : PanelModel.tr("network.count", shown().size(), total);
        }
        return total > 8 ? PanelModel.tr("network.total", total) : null;
    }

    /** Bottom band height: the count line, when there is one. */
    private int bottomH()
    {
        return popup == Popup.NETWORK && networkFooter() != null ? TITLE_H : 0;
    }

    /** Top band height: the title strip, search box and no-preference row, on the network list. */
    private int topH()
    {
        return popup == Popup.NETWORK ? NETWORK_TOP : 0;
    }

    /** The scroll that brings the current target into view, clamped so a full page of 8 rows stays shown. */
    int targetScroll()
    {
        var rows = targetLine.rows();
        // indexOf gives -1 when the current row is absent, which clamps to 0; with fewer than 8
        // rows the upper bound goes negative and also clamps to 0. With 20 rows and the target at
        // 15: min(15, 12) = 12.
        return Math.max(0, Math.min(rows.indexOf(targetLine.currentRow()), rows.size() - 8));
    }

    /** Sizes and positions the open dropdown against its anchor within the body. */
    void place(Font font)
    {
        var anchor = anchor();
        int entries = count();
        if (anchor == null) {
            // Nothing to anchor to: drop the previous placement.
            list.unplace(entries, topH(), bottomH());
            return;
        }
        list.place(anchor.x(), anchor.y(), anchor.h(), wantedWidth(font, anchor),
                   layout.bodyX, layout.bodyW, entries, topH(), bottomH());
    }

    /** How many rows the open dropdown holds; the network list keeps one for its no-match line. */
    private int count()
    {
        return switch (popup) {
            case NONE -> 0;
            // With no matches a single row stays to carry the "no match" message drawn by
            // renderNetworkRow.
            case NETWORK -> Math.max(1, shown().size());
            case REDSTONE -> RedstoneMode.values().length;
            case TARGET -> targetLine.rows().size();
        };
    }

    /** The hot spot the open dropdown hangs from, or {@code null} when there is none. */
    @Nullable
    private PanelLayout.Hot anchor()
    {
        return switch (popup) {
            case NONE -> null;
            case NETWORK -> layout.hot(PanelLayout.Kind.NETWORK);
            case REDSTONE -> layout.hot(PanelLayout.Kind.REDSTONE);
            case TARGET -> layout.hot(PanelLayout.Kind.TARGET);
        };
    }

    /** The title above the search box, naming the side and the resource type. */
    private Component networkListTitle()
    {
        return PanelModel.tr("network.list.title", model.sideName(model.face()), ResourceStyle.name(model.type()));
    }

    /** Wide enough to carry the longest row and the title. */
    private int wantedWidth(Font font, PanelLayout.Hot anchor)
    {
        int w = anchor.w();
        switch (popup) {
            case NETWORK -> {
                for (var entry : model.snapshot().networks())
                    w = Math.max(w, font.width(entry.name()) + 24);
                w = Math.max(w, font.width(PanelModel.tr("network.none")) + 24);
                w = Math.max(w, font.width(networkListTitle()) + 12);
                // The network list is never narrower than 110, even when every name is short.
                w = Math.max(w, 110);
            }
            case TARGET -> w = targetLine.listWidth(font, w);
            case NONE, REDSTONE -> {}
        }
        return w;
    }

    boolean contains(double mx, double my)
    {
        return popup != Popup.NONE && list.contains(mx, my);
    }

    /** Centre of a row of {@code which}, or {@code null} when another dropdown is open. */
    int @Nullable [] rowCenter(Popup which, int row)
    {
        return popup == which ? list.rowCenter(row) : null;
    }

    /** A click on a row picks it; a click outside the list closes it. */
    void click(double mx, double my, Choice choice)
    {
        int row = list.rowAt(mx, my);
        if (row >= 0) {
            switch (popup) {
                case NETWORK -> {
                    var shown = shown();
                    // The bound check skips the placeholder row shown when nothing matches;
                    // unusable networks ignore the click and the list stays open.
                    if (row < shown.size() && shown.get(row).usable()) choice.network(Optional.of(shown.get(row).id()));
                }
                case REDSTONE -> {
                    // Only the redstone list closes itself on a pick; the network and target lists
                    // are left open here.
                    popup = Popup.NONE;
                    choice.redstone(RedstoneMode.values()[row]);
                }
                case TARGET -> choice.target(targetLine.rows().get(row).target());
                case NONE -> {}
            }
            return;
        }
        // Not on a row: outside the list closes it; inside, only the network list's top band reacts.
        if (!contains(mx, my)) close();
        else if (popup == Popup.NETWORK) headerClick(mx, my, choice);
    }

    void scroll(double mx, double my, double scrollY)
    {
        list.scroll(mx, my, scrollY);
    }

    /** Click in the network list's top band: the no-preference row clears the network, the "x" clears the
     *  search, anything else is inert. */
    private void headerClick(double mx, double my, Choice choice)
    {
        // The no-preference row is 12 tall, matching the row drawn in renderNetworkTop.
        if (my >= pinY() && my < pinY() + 12) {
            choice.network(Optional.empty());
        } else if (!query.isEmpty() && my >= searchY() && my < searchY() + SEARCH_H
                   && mx >= list.x() + list.width() - 3 - 11
                   && mx < list.x() + list.width() - 3) {
            setQuery("");
        }
    }

    /** A printable character extends the network search — eaten even when the query is full. */
    boolean charTyped(char c)
    {
        // Control characters and DEL are refused so they fall through to other handlers.
        if (popup != Popup.NETWORK || c < ' ' || c == '\u007F') return false;
        if (query.length() < MAX_QUERY) setQuery(query + c);
        // Returning true even when the query is at MAX_QUERY keeps the character from reaching
        // anything else.
        return true;
    }

    /** Keys the open network search claims: Esc clears the query first and only closes when already clear;
     *  Backspace deletes; Enter/keypad-Enter picks the first usable row. Other keys below the function keys
     *  are consumed too. */
    boolean keyPressed(int keyCode, Choice choice)
    {
        if (popup != Popup.NETWORK) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_ESCAPE -> {
                // Esc is claimed in both cases, so a first press only clears the search.
                if (query.isEmpty()) close();
                else setQuery("");
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (!query.isEmpty()) setQuery(query.substring(0, query.length() - 1));
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Picks the first usable match in list order; with none, Enter is still claimed
                // but does nothing.
                for (var entry : shown())
                    if (entry.usable()) {
                        choice.network(Optional.of(entry.id()));
                        break;
                    }
            }
            default -> {
                // GLFW codes below F1 cover the printable and editing keys, so they are held back
                // while the search is open; function keys and above pass on.
                return keyCode < GLFW.GLFW_KEY_F1;
            }
        }
        return true;
    }

    /** Top of the search box. */
    private int searchY()
    { return list.y() + 2 + TITLE_H + 2; }

    /** Top of the no-preference row. */
    private int pinY()
    { return searchY() + SEARCH_H + 2; }

    /** Sets the search text directly. */
    void previewQuery(String text)
    {
        setQuery(text);
    }

    /** Centre of the no-preference row while the network list is placed; {@code null} otherwise. */
    int @Nullable [] noneCenter()
    {
        return popup == Popup.NETWORK && list.placed()
               ? new int[]{list.x() + list.width() / 2, pinY() + 6}
               : null;
    }

    // =================== Generic List Rendering =====================

    /** Draws the open, placed dropdown. */
    void render(GuiGraphics g, Font font, int mouseX, int mouseY)
    {
        if (popup == Popup.NONE || !list.placed()) return;
        boolean network = popup == Popup.NETWORK;
        // Only the network list has top and bottom bands.
        list.render(g, font,
                network ? (gg, f, x, y, w) -> renderNetworkTop(gg, f, x, y, w, mouseX, mouseY) : null,
                (network && networkFooter() != null) ? this::renderNetworkFooter : null,
                mouseX, mouseY,
                switch (popup) {
                    case NETWORK -> this::renderNetworkRow;
                    case REDSTONE -> this::renderRedstoneRow;
                    case TARGET -> targetLine::renderRow;
                    // Never drawn: render returns early when no dropdown is open.
                    case NONE -> (a, b, c, d, e, f, h) -> {};
                });
    }

    /**
     * The network list's top band — {@link #NETWORK_TOP} tall: the title, the search box, and the row that
     * drops the network preference.
     */
    private void renderNetworkTop(GuiGraphics g, Font font, int x, int top, int w, int mouseX, int mouseY)
    {
        GuiText.draw(g, font, networkListTitle(), x + 5, top + 2, w - 10, GuiPaint.MUTED);
        // Cut between the title and the search box.
        g.fill(x + 3, top + TITLE_H, x + w - 3, top + TITLE_H + 1, GuiPaint.LINE);
        // The search box: placeholder text, or the query with a blinking caret.
        int sy = top + TITLE_H + 2;
        GuiPaint.box(g, x + 3, sy, w - 6, SEARCH_H, GuiPaint.INSET, GuiPaint.BUTTON_BORDER);
        if (query.isEmpty()) {
            GuiText.draw(g, font, PanelModel.tr("network.search"), x + 7, sy + 3, w - 16, GuiPaint.MUTED);
        } else {
            GuiText.draw(g, font, Component.literal(query), x + 7, sy + 3, w - 24, GuiPaint.FG);
            // Blinks on a one-second cycle: shown for 500 ms, hidden for 500 ms.
            if (System.currentTimeMillis() / 500 % 2 == 0) {
                // Clamped so the caret never runs under the clear cross at the right of the box.
                int caretX = Math.min(x + 7 + font.width(query), x + w - 17);
                g.fill(caretX, sy + 2, caretX + 1, sy + SEARCH_H - 2, GuiPaint.FG);
            }
            // The clear "x", shown only with a query.
            RangeRowButtons.cross(g, x + w - 3 - 9, sy + 4, GuiPaint.MUTED);
        }

        // The "no preference" row: hover highlight, accent bar and check when no network is set, a hollow box.
        int py = sy + SEARCH_H + 2;
        boolean current = model.snapshot().network(model.type(), model.face()).isEmpty();
        boolean hoverRow = mouseX >= x && mouseX < x + w && mouseY >= py && mouseY < py + 12;
        if (hoverRow) g.fill(x + 1, py, x + w - 1, py + 12, GuiPaint.ROW_SELECTED);
        if (current) {
            g.fill(x + 1, py, x + 2, py + 12, GuiPaint.ACCENT);
            check(g, x + w - 11, py + 4, GuiPaint.ACCENT);
        }
        GuiPaint.outline(g, x + 7, py + 3, 7, 7, GuiPaint.MUTED);
        GuiText.draw(g, font, PanelModel.tr("network.none"), x + 19, py + 2, w - 34, GuiPaint.MUTED);

        // Line closing the top band.
        g.fill(x + 3, py + 12, x + w - 3, py + 12 + 1, GuiPaint.LINE);
    }

    /** The bottom band: a separator and the count line. */
    private void renderNetworkFooter(GuiGraphics g, Font font, int x, int y, int w)
    {
        var footer = networkFooter();
        if (footer == null) return;
        g.fill(x + 3, y, x + w - 3, y + 1, GuiPaint.LINE);
        GuiText.draw(g, font, footer, x + 7, y + 2, w - 16, GuiPaint.MUTED);
    }

    /** A small five-pixel check mark. */
    private static void check(GuiGraphics g, int x, int y, int color)
    {
        g.fill(x, y + 2, x + 1, y + 3, color);
        g.fill(x + 1, y + 3, x + 2, y + 4, color);
        g.fill(x + 2, y + 2, x + 3, y + 3, color);
        g.fill(x + 3, y + 1, x + 4, y + 2, color);
        g.fill(x + 4, y, x + 5, y + 1, color);
    }

    /**
     * One network row: a colour swatch, the name with the search match highlighted, and the current choice
     * marked with an accent bar and check. Unusable rows are dimmed and get no hover highlight; with no
     * matches the single row says so.
     */
    private void renderNetworkRow(GuiGraphics g, Font font, int x, int ry, int w, int index, boolean hovered)
    {
        var shown = shown();
        if (shown.isEmpty()) {
            // The single placeholder row from count() lands here.
            GuiText.draw(g, font, PanelModel.tr("network.search.none", query), x + 7, ry + 2, w - 14, GuiPaint.MUTED);
            return;
        }
        var entry = shown.get(index);
        var current = model.snapshot().network(model.type(), model.face());
        boolean selected = current.isPresent() && current.get().equals(entry.id());
        boolean usable = entry.usable();

        if (hovered && usable) g.fill(x + 1, ry, x + w - 1, ry + 12, GuiPaint.ROW_SELECTED);
        else if (selected) g.fill(x + 1, ry, x + w - 1, ry + 12, GuiPaint.ROW_HOVER);
        if (selected) {
            g.fill(x + 1, ry, x + 2, ry + 12, GuiPaint.ACCENT);
            check(g, x + w - 11, ry + 4, GuiPaint.ACCENT);
        }

        // Colour swatch with a darker border, faded for unusable networks.
        int color = 0xFF000000 | entry.color();
        if (!usable) color = GuiPaint.mix(color, GuiPaint.PANEL, 0.6f);
        g.fill(x + 7, ry + 2, x + 15, ry + 10, GuiPaint.mix(color, 0xFF000000, 0.35f));
        g.fill(x + 8, ry + 3, x + 14, ry + 9, color);

        int ink = usable ? GuiPaint.FG : GuiPaint.DISABLED;
        int room = w - 19 - 14;
        String name = entry.name();
        // hits is current here because shown() above refreshed it for this query.
        int at = folded.isEmpty() ? -1 : hits[index];
        // The split drawing is only used when the name fits whole; otherwise the text is drawn as
        // one run within room.
        if (at >= 0 && usable && font.width(name) <= room) {
            // The name in three runs, the matched part in the accent colour.
            int end = at + folded.length(), x0 = x + 19;
            GuiPaint.text(g, font, Component.literal(name.substring(0, at)), x0, ry + 2, ink);
            x0 += font.width(name.substring(0, at));
            GuiPaint.text(g, font, Component.literal(name.substring(at, end)), x0, ry + 2, GuiPaint.ACCENT);
            x0 += font.width(name.substring(at, end));
            GuiPaint.text(g, font, Component.literal(name.substring(end)), x0, ry + 2, ink);
        } else {
            GuiText.draw(g, font, Component.literal(name), x + 19,
                         ry + 2, room, ink);
        }
    }

    /** One redstone mode row: marked when it is the configured mode, carrying its name
     *  ({@link PanelModel#redstoneName}). */
    private void renderRedstoneRow(GuiGraphics g, Font font, int x, int ry, int w, int index, boolean hovered)
    {
        // Row order is the enum order, the same order click() uses to pick a mode.
        var mode = RedstoneMode.values()[index];
        if (hovered) g.fill(x + 1, ry, x + w - 1, ry + 12, GuiPaint.ROW_SELECTED);
        if (mode == model.view().redstone()) g.fill(x + 1, ry, x + 2, ry + 12, GuiPaint.ACCENT);
        GuiText.draw(g, font, PanelModel.redstoneName(mode), x + 6, ry + 2, w - 10, GuiPaint.FG);
    }
}
