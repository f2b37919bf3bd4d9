package io.github.sylelor.wirelessautomate.client.tv.editor;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.router.NetworkSearch;
import io.github.sylelor.wirelessautomate.menu.TvMenu;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A network picker: a swatch-prefixed name list with a search field above it. The search filters as
 * you type and highlights the match; Enter in the search picks the first match.
 *
 * <p>The list scrolls once it outgrows five rows, and a count line under it says how much is shown.
 */
final class TvNetworkList extends TvControl {
    /** Rows shown before the list scrolls. */
    static final int ROWS = 5;

    /**
     * Each row is 11 px tall, the same height as the search line.
     */
    static final int ROW_H = 11;
    private static final int SEARCH_H = 11;
    private static final int LIST_Y = SEARCH_H + 2;
    /**
     * The list box holds five rows plus a 1 px border above and below: 5 * 11 + 2 = 57 px.
     */
    private static final int LIST_H = ROWS * ROW_H + 2;
    /** Control height: the search line, the list, and the count tail. */
    static final int HEIGHT = SEARCH_H + 2 + LIST_H + (ROW_H - 1);

    /** Search text cap. */
    private static final int MAX_QUERY = 24;
    /**
     * Translation key prefix; "search", "search.none", "count" and "total" are appended to it.
     */
    private static final String ROUTER = "gui.wirelessautomate.router.network.";

    private final Font font;
    private final List<TvMenu.NetworkChoice> networks;
    private final Supplier<UUID> selected;
    private final Consumer<UUID> choose;
    private final TvTextField search;
    /**
     * One fitted name per network, indexed like networks. 100 px starts at ax + 14, which leaves
     * room for the scroll thumb at the right edge.
     */
    private final GuiText.Fitted[] names;
    private final GuiText.Fitted empty;

    private String query = "";
    private int scroll;

    // Rebuilt whenever the query changes, never per frame.
    private final int[] shown;
    /**
     * Only rows 0 to shownCount - 1 of shown, parts, preWidth and midWidth are valid. Entries past
     * that are left over from an earlier filter.
     */
    private int shownCount;
    // The part before the match, the match, and the part after, with the widths of the first two.
    // Null where the plain fitted name is drawn.
    private final Component[][] parts;
    private final int[] preWidth;
    private final int[] midWidth;
    private @Nullable GuiText.Fitted none;
    private @Nullable GuiText.Fitted footer;

    /**
     * The id read from selected at construction and on refresh. Only this decides which row is
     * filled as selected.
     */
    private @Nullable UUID current;

    TvNetworkList(Font font, String id, int x, int y, List<TvMenu.NetworkChoice> networks,
                  Supplier<UUID> selected, Consumer<UUID> choose) {
        super(id, x, y, 120, HEIGHT);
        this.font = font;
        this.networks = networks;
        this.selected = selected;
        this.choose = choose;
        this.search = new TvTextField(font, id + ".search", x, y, 120, MAX_QUERY,
                null, Component.translatable(ROUTER + "search"), () -> query, this::setQuery);
        this.names = new GuiText.Fitted[networks.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = GuiText.fit(font, Component.literal(networks.get(i).name()), 100);
        }
        // 112 px is the 120 px list less a 4 px margin on each side.
        this.empty = GuiText.fit(font, Component.translatable("gui.wirelessautomate.tv.networks.empty"), 112);
        // Sized for every network, since an empty query or a broad one can show them all.
        this.shown = new int[networks.size()];
        this.parts = new Component[networks.size()][];
        this.preWidth = new int[networks.size()];
        this.midWidth = new int[networks.size()];
        // Must run before scroll is set, because filter resets scroll to 0 and maxScroll needs
        // shownCount.
        filter();
        this.current = selected.get();
        // Opening onto a long list should show the network that is already chosen.
        int at = indexOf(current);
        // Backing up two rows puts the chosen one in the middle of the five. Example: at 10 with
        // 20 shown gives scroll 8, showing rows 8 to 12. With no selection (at -1) the list stays
        // at the top.
        this.scroll = Math.max(0, Math.min(maxScroll(), at - 2));
    }

    /** Index of {@code id}, or -1 for none or an unknown one. */
    private int indexOf(@Nullable UUID id) {
        // A null or unknown id matches nothing, because UUID.equals(null) is false.
        for (int i = 0; i < networks.size(); i++) if (networks.get(i).id().equals(id)) return i;
        return -1;
    }

    private int maxScroll() {
        // Example: 8 shown gives 3. Five or fewer give 0, which means no scrolling.
        return Math.max(0, shownCount - ROWS);
    }

    /**
     * Rebuilds which rows show for the current query, the highlight parts, the no-match line and the
     * count line. Runs on construction and on every edit of the search field, never on scroll or hover.
     */
    private void filter() {
        // The query is folded once, and each name is searched with it. A negative result means no
        // match.
        String folded = NetworkSearch.fold(query);
        shownCount = 0;
        for (int i = 0; i < networks.size(); i++) {
            String name = networks.get(i).name();
            int at = NetworkSearch.find(name, folded);
            if (at < 0) continue;
            // Matches are packed into rows in network order.
            int row = shownCount++;
            shown[row] = i;
            // The highlight offsets index the complete name, so they cannot be used once the drawn
            // name has been cut.
            if (folded.isEmpty() || names[i].cut()) {
                // Nothing to highlight, or the name is cut to fit: draw the fitted name as it is.
                parts[row] = null;
                continue;
            }
            // The match is split out of the complete name.
            int end = at + folded.length();
            parts[row] = new Component[]{
                    Component.literal(name.substring(0, at)),
                    Component.literal(name.substring(at, end)),
                    Component.literal(name.substring(end))};
            // The widths are measured on the plain strings so renderRow can set the three parts
            // side by side.
            preWidth[row] = font.width(name.substring(0, at));
            midWidth[row] = font.width(name.substring(at, end));
        }
        // The old scroll could exceed the new maxScroll, so every refilter starts at the top.
        scroll = 0;
        // A miss has to say why the list is empty.
        none = query.isEmpty() || shownCount > 0 ? null : GuiText.fit(font,
                Component.translatable(ROUTER + "search.none", query), 112);
        // Says when the list shows less than there is.
        Component foot = !query.isEmpty()
                ? (shownCount == 0 ? null
                : Component.translatable(ROUTER + "count", shownCount, networks.size()))
                : (networks.size() > ROWS ? Component.translatable(ROUTER + "total", networks.size()) : null);
        // The footer is drawn at ax with no indent, so it gets the full 120 px. A query shows
        // "count" (matches out of total) unless nothing matched. No query shows "total" only when
        // the list scrolls.
        footer = foot == null ? null : GuiText.fit(font, foot, 120);
    }

    /** A new query refilters and puts the list back at the top. */
    private void setQuery(String text) {
        query = text;
        filter();
    }

    @Override
    void place(int originX, int originY) {
        super.place(originX, originY);
        // The search field shares this control's origin and sits on its top line.
        search.place(originX, originY);
    }

    @Override
    void refresh() {
        // A row click only calls choose, so the selected fill moves when refresh next reads
        // selected.
        current = selected.get();
        search.refresh();
    }

    @Override
    void render(GuiGraphics g, int mouseX, int mouseY) {
        search.render(g, mouseX, mouseY);
        // The list starts below the 11 px search line and a 2 px gap.
        int listY = ay + LIST_Y;
        GuiPaint.inset(g, ax, listY, w, LIST_H);

        // An empty network list takes priority over the no-match line, and nothing else is drawn.
        if (networks.isEmpty()) {
            GuiText.draw(g, font, empty, ax + 4, listY + 4, GuiPaint.MUTED);
            return;
        }
        if (none != null) {
            GuiText.draw(g, font, none, ax + 4, listY + 4, GuiPaint.MUTED);
        }

        // Visible rows read straight off the shown[] the filter built.
        int end = Math.min(shownCount, scroll + ROWS);
        for (int row = scroll; row < end; row++) {
            // Each visible slot sits 1 px below the border plus 11 px per slot.
            renderRow(g, listY + 1 + (row - scroll) * ROW_H, row, mouseX, mouseY);
        }

        if (maxScroll() > 0) {
            // A scroll thumb showing where the page sits in the list.
            int track = ROWS * ROW_H;
            // The thumb length is proportional to the page. Example: 10 shown gives 55 * 5 / 10 =
            // 27 px, and it is never under 6 px. shownCount is above 5 here, so the division is
            // safe.
            int thumb = Math.max(6, track * ROWS / shownCount);
            // Runs only when maxScroll is above 0. Scroll 0 puts the thumb at the top and
            // maxScroll puts it at track - thumb.
            int thumbY = listY + 1 + (track - thumb) * scroll / maxScroll();
            g.fill(ax + w - 3, thumbY, ax + w - 1, thumbY + thumb, GuiPaint.BUTTON_BORDER);
        }
        if (footer != null) GuiText.draw(g, font, footer, ax, listY + LIST_H + 1, GuiPaint.MUTED);
    }

    /** One row: the current one is filled as selected, the hovered one highlighted. */
    private void renderRow(GuiGraphics g, int rowY, int row, int mouseX, int mouseY) {
        // row indexes shown; i indexes networks and names.
        int i = shown[row];
        TvMenu.NetworkChoice choice = networks.get(i);
        if (choice.id().equals(current)) {
            g.fill(ax + 1, rowY, ax + w - 1, rowY + ROW_H, GuiPaint.ROW_SELECTED);
        } else if (mouseX >= ax && mouseX < ax + w && mouseY >= rowY && mouseY < rowY + ROW_H) {
            g.fill(ax + 1, rowY, ax + w - 1, rowY + ROW_H, GuiPaint.ROW_HOVER);
        }
        // The stored colour is treated as RGB and is forced opaque.
        GuiPaint.dot(g, ax + 4, rowY + 3, 0xFF000000 | choice.color());
        int tx = ax + 14;
        Component[] part = parts[row];
        if (part == null) {
            GuiText.draw(g, font, names[i], tx, rowY + 2, GuiPaint.FG);
        } else {
            // Rows are left-aligned, so the parts are placed by their precomputed widths.
            GuiPaint.text(g, font, part[0], tx, rowY + 2, GuiPaint.FG);
            GuiPaint.text(g, font, part[1], tx + preWidth[row], rowY + 2, GuiPaint.ACCENT);
            GuiPaint.text(g, font, part[2], tx + preWidth[row] + midWidth[row], rowY + 2, GuiPaint.FG);
        }
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The search field gets the click first; anything inside the list area is the list's.
        if (search.mouseClicked(mouseX, mouseY, button)) return true;
        int listY = ay + LIST_Y;
        if (mouseX < ax || mouseX >= ax + w || mouseY < listY || mouseY >= listY + LIST_H) return false;
        // The 1 px top border counts as row 0. The bottom border works out to scroll + 5, which
        // the next check rejects.
        int row = scroll + (int) (mouseY - listY - 1) / ROW_H;
        if (row >= scroll && row < Math.min(shownCount, scroll + ROWS)) {
            choose.accept(networks.get(shown[row]).id());
        }
        // The click is consumed even when it lands on an empty slot or a border and chooses
        // nothing.
        return true;
    }

    @Override
    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        int listY = ay + LIST_Y;
        if (mouseX < ax || mouseX >= ax + w || mouseY < listY || mouseY >= listY + LIST_H
                || maxScroll() == 0) return false;
        // Each wheel event moves exactly one row whatever its size. A positive delta scrolls up.
        scroll = Mth.clamp(scroll - (int) Math.signum(delta), 0, maxScroll());
        return true;
    }

    // Only the search field takes keys.
    @Override
    boolean wantsKeys() {
        return search.wantsKeys();
    }

    @Override
    void blur() {
        search.blur();
    }

    @Override
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter in the search picks the first match; the field still gets the key.
        if (search.wantsKeys() && (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER)
                && shownCount > 0) {
            // The first match is the earliest network in list order. Enter is still passed on to
            // the field afterwards.
            choose.accept(networks.get(shown[0]).id());
        }
        return search.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    boolean charTyped(char c, int modifiers) {
        return search.charTyped(c, modifiers);
    }

    /** The centre of {@code id}'s row, when it is on the visible page. */
    int @Nullable [] centerOf(UUID id) {
        // Only the visible page is searched, so a match scrolled out of view gives null.
        for (int row = scroll; row < Math.min(shownCount, scroll + ROWS); row++) {
            if (networks.get(shown[row]).id().equals(id)) {
                return new int[]{ax + w / 2, ay + LIST_Y + 1 + (row - scroll) * ROW_H + ROW_H / 2};
            }
        }
        return null;
    }
}
