/*
 * Shows the filter's entries as a scrollable, searchable list and turns mouse input over it into
 * selection changes. rebuildShown filters the filter's entries into shown, a list of entry indices
 * in display order, led by the EntrySelection.GLOBAL row in the storage view; entryAt, renderRows
 * and entryCenter all read rows through shown offset by scroll. addWidgets must run before
 * refresh, rebuildShown, scrollTo or render, since they all use searchBox. A press sets
 * draggingBar or listPress, and these stay set until release is called.
 */
package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The left panel of the filter view - search box, list and scrollbar. Owns the list state (scroll,
 * search draft, drag, shown-row cache). Selection mutations delegate to {@link EntrySelection}.
 */
final class EntryList {
    private final FilterScreen screen;
    private final FilterFrame frame;
    private final FilterText text;
    private final EntryIcons icons;

    /**
     * Values are filter entry indices or GLOBAL (-3). shownVersion and shownSearch record the menu
     * version and normalized search that shown was last built from.
     */
    private List<Integer> shown = List.of();
    private int shownVersion = -1;
    private String shownSearch = "";
    /**
     * Index into shown of the top visible row, kept between 0 and maxScroll.
     */
    private int scroll;
    private boolean draggingBar;
    /** Press started on a list row. */
    private boolean listPress;
    private EditBox searchBox;
    /** Kept across widget rebuilds so the typed search survives. */
    private String searchDraft = "";

    EntryList(FilterScreen screen, FilterText text, EntryIcons icons) {
        this.screen = screen;
        this.frame = screen.frame();
        this.text = text;
        this.icons = icons;
    }

    void addWidgets() {
        // Passing searchDraft restores typed text when widgets are rebuilt. The callback resets
        // scroll to the top, so a narrowed result never opens scrolled past its end.
        searchBox = screen.box(FilterText.tr("search"), 64, searchDraft, s -> {
            searchDraft = s;
            scroll = 0;
        });
    }

    EditBox searchBox() {
        return searchBox;
    }

    void refresh(int x, int y) {
        // Offsets are the 8 px panel margin plus 4 px of inner padding, and the box is 8 px
        // narrower than the list.
        searchBox.setPosition(x + 8 + 4, y + FilterLayout.SEARCH_Y + 2);
        searchBox.setWidth(frame.listW() - 8);
    }

    int maxScroll() {
        // Example: 30 shown rows with 8 visible rows gives 22; with 5 shown rows it gives 0.
        return Math.max(0, shown.size() - frame.listRows());
    }

    void clampScroll() {
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    /** Rebuilds the rows shown, honoring the search box. No-op when the inputs are unchanged. */
    void rebuildShown(boolean force) {
        // Stripping and lowercasing with Locale.ROOT makes matching case-insensitive and
        // independent of the user's locale.
        String search = searchBox.getValue().strip().toLowerCase(Locale.ROOT);
        if (!force && shownVersion == screen.getMenu().version() && search.equals(shownSearch)) {
            return;
        }
        shownVersion = screen.getMenu().version();
        shownSearch = search;
        List<FilterEntry> entries = screen.filter().entries();
        // One extra slot of capacity for the GLOBAL row.
        ArrayList<Integer> list = new ArrayList<>(entries.size() + 1);
        // The global row is added before filtering, so a search never hides it.
        if (screen.view().isStorage()) {
            list.add(EntrySelection.GLOBAL);
        }
        for (int i = 0; i < entries.size(); i++) {
            if (search.isEmpty() || matchesSearch(entries.get(i), search)) {
                list.add(i);
            }
        }
        shown = list;
        // The list may have shrunk, so the old scroll could now be past maxScroll.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    /** Every whitespace-separated word must appear in the name or id, in any order. */
    private boolean matchesSearch(FilterEntry entry, String search) {
        // Only called with a non-empty, stripped search, so split yields no empty words. Words
        // never contain spaces, so a word cannot match across the joining space.
        String haystack = (text.entryName(entry).getString() + " " + FilterText.entryId(entry))
                .toLowerCase(Locale.ROOT);
        for (String word : search.split("\\s+")) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** Keeps {@code index} on screen, clearing the search first if the row is hidden by it. */
    void scrollTo(int index) {
        int row = shown.indexOf(index);
        // After the forced rebuild row can still be -1 if the index is not a filter entry. Neither
        // branch below then applies and scroll is unchanged.
        if (row < 0 && !searchBox.getValue().isEmpty()) {
            searchBox.setValue("");
            rebuildShown(true);
            row = shown.indexOf(index);
        }
        int rows = frame.listRows();
        if (row >= 0 && row < scroll) {
            scroll = row;
        } else if (row >= scroll + rows) {
            // Puts the row at the bottom edge. Example: 8 rows, row 20, scroll 5 gives scroll 13,
            // showing rows 13 to 20.
            scroll = Math.min(maxScroll(), row - rows + 1);
        }
    }

    /** Entry index under the cursor, {@code GLOBAL} for the sentinel row, -2 below the rows, or -1. */
    int entryAt(double mouseX, double mouseY) {
        // Rows start 9 px in (8 px margin plus 1 px border), and the rightmost 6 px are left to
        // the scrollbar, so the bar never counts as a row.
        double rx = mouseX - (frame.left() + 8 + 1);
        double ry = mouseY - (frame.top() + FilterLayout.LIST_Y);
        if (rx < 0 || ry < 0 || rx >= frame.listW() - 6 || ry >= frame.listRows() * FilterLayout.ROW) {
            return -1;
        }
        // The cast applies to ry before the integer division, giving the visible row number.
        int row = scroll + (int) ry / FilterLayout.ROW;
        return row < shown.size() ? shown.get(row) : -2; // -2 = empty space below the rows
    }

    private boolean overList(double mouseX, double mouseY) {
        int left = frame.left();
        int top = frame.top();
        // Covers the whole list box, scrollbar and 1 px border included, so the wheel works
        // anywhere over it.
        return mouseX >= left + 8 && mouseX < left + 8 + frame.listW()
                && mouseY >= top + FilterLayout.LIST_Y - 1
                && mouseY < top + FilterLayout.LIST_Y + frame.listRows() * FilterLayout.ROW + 1;
    }

    private boolean overBar(double mouseX, double mouseY) {
        // The bar is drawn 4 px wide; the hit area is one pixel wider on each side.
        int bx = frame.left() + 8 + frame.listW() - 5;
        int top = frame.top();
        return mouseX >= bx - 1 && mouseX < bx + 5
                && mouseY >= top + FilterLayout.LIST_Y
                && mouseY < top + FilterLayout.LIST_Y + frame.listRows() * FilterLayout.ROW;
    }

    private void dragBar(double mouseY) {
        int max = maxScroll();
        int h = frame.listRows() * FilterLayout.ROW;
        int thumb = FilterLayout.thumbHeight(h, frame.listRows(), shown.size());
        // Maps the thumb's centre to 0..1 along the track. Example: track 100, thumb 20, cursor 60
        // px below the top gives t = 50 / 80 = 0.625; with max 22 that rounds to scroll 14.
        double t = (mouseY - (frame.top() + FilterLayout.LIST_Y) - thumb / 2.0) / (h - thumb);
        scroll = (int) Math.round(Math.max(0.0, Math.min(1.0, t)) * max);
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Tested before rows, so a press on the bar never selects a row; the bar takes presses
        // only when there is something to scroll.
        if (button == 0 && overBar(mouseX, mouseY) && maxScroll() > 0) {
            draggingBar = true;
            dragBar(mouseY);
            return true;
        }
        int index = entryAt(mouseX, mouseY);
        if (index == -1) {
            return false;
        }
        // Also set for -2, so a press in the empty space below the rows still counts as a list
        // press and clears the selection.
        listPress = true;
        // Drops focus from the search box so keys stop going to it after a row is picked.
        if (screen.getFocused() == searchBox) {
            screen.unfocus();
        }
        EntrySelection selection = screen.selection();
        if (index == EntrySelection.GLOBAL) {
            // Clicking the global row again deselects it.
            selection.select(selection.global() ? -1 : EntrySelection.GLOBAL);
        } else {
            // Clicking the selected entry again clears the selection, and -2 maps to -1, which
            // clears it too.
            selection.select(index >= 0 && index != selection.selectedIndex() ? index : -1);
        }
        return true;
    }

    boolean mouseDragged(double mouseY) {
        if (draggingBar) {
            dragBar(mouseY);
            return true;
        }
        return false;
    }

    /** Press started on the list or its scrollbar. */
    boolean pressed() {
        return draggingBar || listPress;
    }

    void release() {
        draggingBar = false;
        listPress = false;
    }

    boolean mouseScrolled(double mouseX, double mouseY, int step) {
        if (overList(mouseX, mouseY)) {
            // The step is added as given, so its sign decides the direction.
            scroll = Math.max(0, Math.min(maxScroll(), scroll + step));
            return true;
        }
        return false;
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        int x = frame.left();
        int y = frame.top();
        int lw = frame.listW();

        List<FilterEntry> entries = screen.filter().entries();
        // Switches to the "entries.full" text once the count reaches 4096.
        Component label = entries.size() >= 4096
                ? FilterText.tr("entries.full", entries.size())
                : FilterText.tr("entries", entries.size());
        GuiPaint.text(g, font, label, x + 8, y + FilterLayout.LABEL_Y, GuiPaint.MUTED);

        GuiPaint.box(g, x + 8, y + FilterLayout.SEARCH_Y, lw, 12,
                GuiPaint.INSET, searchBox.isFocused() ? GuiPaint.ACCENT : GuiPaint.LINE);

        int rows = frame.listRows();
        int top = y + FilterLayout.LIST_Y;
        GuiPaint.inset(g, x + 8, top - 1, lw, rows * FilterLayout.ROW + 2);
        if (shown.isEmpty()) {
            Component empty = entries.isEmpty() ? FilterText.tr("empty") : FilterText.tr("search.none");
            // The empty message wraps to the list width minus 16 px and is centred vertically,
            // assuming 10 px per line.
            List<FormattedCharSequence> lines = font.split(empty, lw - 16);
            int ty = top + (rows * FilterLayout.ROW - lines.size() * 10) / 2;
            for (FormattedCharSequence line : lines) {
                GuiPaint.text(g, font, line, x + 8 + (lw - font.width(line)) / 2, ty, GuiPaint.MUTED);
                ty += 10;
            }
        }

        // Hover uses the same mapping as clicks, so the highlighted row is the one a click would
        // select.
        renderRows(g, entries, entryAt(mouseX, mouseY));

        // Scrollbar.
        int max = maxScroll();
        if (max > 0) {
            int bx = x + 8 + lw - 5;
            int hh = rows * FilterLayout.ROW;
            g.fill(bx, top, bx + 4, top + hh, GuiPaint.PANEL);
            int thumb = FilterLayout.thumbHeight(hh, rows, shown.size());
            // The thumb's offset is proportional to scroll / max, so it sits at the bottom when
            // scroll equals maxScroll.
            int ty = top + Math.round((hh - thumb) * ((float) scroll / max));
            boolean active = draggingBar || overBar(mouseX, mouseY);
            g.fill(bx, ty, bx + 4, ty + thumb, active ? GuiPaint.ACCENT : GuiPaint.BEVEL_DARK);
        }
    }

    private void renderRows(GuiGraphics g, List<FilterEntry> entries, int hovered) {
        Font font = Minecraft.getInstance().font;
        int x = frame.left();
        int lw = frame.listW();
        int rows = frame.listRows();
        int top = frame.top() + FilterLayout.LIST_Y;
        // Text width left after the margin, the border, the 20 px icon column and a 1 px gap.
        int textW = lw - 8 - 1 - 20 - 1;
        boolean storage = screen.view().isStorage();
        for (int r = 0; r < rows && scroll + r < shown.size(); r++) {
            int index = shown.get(scroll + r);
            int ry = top + r * FilterLayout.ROW;
            int rx = x + 8 + 1;
            if (index == EntrySelection.GLOBAL) {
                renderGlobalRow(g, rx, ry, hovered == EntrySelection.GLOBAL);
                continue;
            }
            FilterEntry entry = entries.get(index);
            // Selection wins over hover and adds a 1 px accent stripe at the row's left edge.
            if (index == screen.selection().selectedIndex()) {
                g.fill(rx, ry, x + 8 + lw - 6, ry + FilterLayout.ROW, GuiPaint.ROW_SELECTED);
                g.fill(rx, ry, rx + 1, ry + FilterLayout.ROW, GuiPaint.ACCENT);
            } else if (index == hovered) {
                g.fill(rx, ry, x + 8 + lw - 6, ry + FilterLayout.ROW, GuiPaint.ROW_HOVER);
            }
            int iconX = rx + 2;
            icons.renderEntryIcon(g, entry, iconX, ry + 1);
            // Storage shows its keep-limit badge; crafting shows the stock target when one is set.
            String stock = storage
                    ? limitBadge(entry.stock())
                    : entry.stock() > 0 ? "≥ " + text.stockShort(entry.stock()) : "";
            // Reserves the badge width plus a 4 px gap, so the name is shortened before it reaches
            // the badge.
            int stockW = stock.isEmpty() ? 0 : font.width(stock) + 4;
            GuiPaint.text(g, font, GuiPaint.ellipsize(font, text.entryName(entry), textW - stockW),
                    iconX + 19, ry + 1,
                    entry instanceof FilterEntry.RuleEntry ? GuiPaint.RULE_TEXT : GuiPaint.FG);
            GuiPaint.text(g, font, GuiPaint.ellipsize(font, text.entryKind(entry), textW),
                    iconX + 19, ry + 10,
                    entry instanceof FilterEntry.ItemEntry ? GuiPaint.DISABLED : GuiPaint.MUTED);
            if (!stock.isEmpty()) {
                // In storage a zero limit shows the muted "none" badge; other badges use the deep
                // accent.
                GuiPaint.textRight(g, font, Component.literal(stock), x + 8 + lw - 8, ry + 1,
                        storage && entry.stock() == 0 ? GuiPaint.MUTED : GuiPaint.ACCENT_DEEP);
            }
        }
    }

    /** The storage list's stock badge: keep-count, or "none" where zero means unlimited. */
    private String limitBadge(long limit) {
        // Any limit of zero or below shows the "none" text.
        return limit > 0 ? "≤ " + text.stockShort(limit) : FilterText.tr("global.none").getString();
    }

    private void renderGlobalRow(GuiGraphics g, int rx, int ry, boolean hovered) {
        Font font = Minecraft.getInstance().font;
        int right = frame.left() + 8 + frame.listW() - 6;
        boolean chosen = screen.selection().global();
        // The row is filled one pixel short of ROW; that last line is drawn as a separator.
        g.fill(rx, ry, right, ry + FilterLayout.ROW - 1,
                chosen ? GuiPaint.ROW_SELECTED : hovered ? GuiPaint.ROW_HOVER : GuiPaint.PANEL);
        if (chosen) {
            g.fill(rx, ry, rx + 1, ry + FilterLayout.ROW - 1, GuiPaint.ACCENT);
        }
        g.fill(rx, ry + FilterLayout.ROW - 1, right, ry + FilterLayout.ROW, GuiPaint.LINE);
        g.renderItem(screen.storageIcon(), rx + 2, ry);
        boolean limited = screen.filter().typeLimit() > 0;
        String badge = limitBadge(screen.filter().typeLimit());
        int badgeW = font.width(badge);
        // Name width is what remains after the 21 px icon offset, the badge and spacing.
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, FilterText.tr("global.name"),
                        right - rx - 24 - badgeW - 6), rx + 21, ry + 5, GuiPaint.FG);
        GuiPaint.textRight(g, font, Component.literal(badge), right - 2, ry + 5,
                limited ? GuiPaint.ACCENT_DEEP : GuiPaint.MUTED);
    }

    Rect2i ghostArea() {
        // Same rectangle as overList: the list box including its 1 px border.
        return new Rect2i(frame.left() + 8, frame.top() + FilterLayout.LIST_Y - 1,
                frame.listW(), frame.listRows() * FilterLayout.ROW + 2);
    }

    /** Screen point inside a shown row, vertically centered on it. */
    int[] entryCenter(int index) {
        // Assumes index is in shown; otherwise indexOf returns -1 and the point lands above the
        // list.
        int row = shown.indexOf(index) - scroll;
        return new int[]{
                frame.left() + 8 + 40,
                frame.top() + FilterLayout.LIST_Y + row * FilterLayout.ROW + 9};
    }
}
