package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/// A scrollable grid of the storage's items, shown for the Data tab's `item` binding: 6
/// columns by 3 rows with a scrollbar once the stock outgrows the window. Each cell shows an
/// item icon; the selected one is outlined, hover highlights it and tooltips name **and count**
/// it. Reads the snapshot from [TvStorageClient].
final class TvItemGrid extends TvControl {

    /**
     * Each cell is a 16px item icon with a 1px margin on every side, since icons are drawn at cell
     * + 1.
     */
    static final int CELL = 18;
    /// The grid width: 6 cells.
    static final int COLUMNS = 6;
    /// The viewport height, in cell rows.
    static final int ROWS = 3;
    /// The search box's height, above the grid.
    private static final int SEARCH_H = 11;
    /// The grid's y offset inside the control: below the search box and its gap.
    private static final int GRID_Y = SEARCH_H + 2;
    /// The grid viewport's pixel height, frame included.
    private static final int GRID_H = CELL * ROWS + 2;
    /// The control's total height: search + gap + grid + footer line.
    static final int HEIGHT = 79;
    /// The search box's maximum length.
    private static final int MAX_QUERY = 48;
    /// Typing pauses at least this long before the search is sent.
    private static final long DEBOUNCE_MS = 150L;

    private final Font font;
    private final Supplier<net.minecraft.core.GlobalPos> chest;
    private final Supplier<java.util.Optional<ResourceLocation>> selected;
    private final java.util.function.Consumer<java.util.Optional<ResourceLocation>> choose;
    private final java.util.function.Consumer<String> search;

    /// The search field drawn in the control's top strip.
    private final TvTextField searchField;
    /// The filter text shown in the search field.
    private String query;
    /// The text waiting out the debounce window, or null when nothing awaits sending.
    private @Nullable String pending;
    /// When `pending` was last touched, ms.
    private long pendingAt;

    /// The `shown / total` footer, fit to the grid width; null when the list is complete.
    private @Nullable GuiText.Fitted footer;
    /// The inputs the fitted footer was built for — [#refresh] rebuilds only on change.
    private int footerShown = -1;
    private int footerTotal = -1;

    /// The icon cache, built once per snapshot version so drawing stays allocation-free.
    private net.minecraft.world.item.ItemStack[] stacks = new net.minecraft.world.item.ItemStack[0];
    private long[] counts = new long[0];
    private int builtVersion = -1;
    private @Nullable net.minecraft.core.GlobalPos builtChest;
    private java.util.Optional<ResourceLocation> current = java.util.Optional.empty();
    private int scroll;
    /// The reason the grid shows text instead of cells — "select a storage" / "loading" /
    /// "unavailable" / "empty" / "no match" — built by [#refresh].
    private @Nullable GuiText.Fitted status;
    /// What `status` was built for, so [#refresh] rebuilds only on change.
    private String statusKey = "";

    TvItemGrid(Font font, String id, int x, int y, Supplier<net.minecraft.core.GlobalPos> chest,
               Supplier<java.util.Optional<ResourceLocation>> selected,
               java.util.function.Consumer<java.util.Optional<ResourceLocation>> choose,
               Supplier<String> query, java.util.function.Consumer<String> search) {
        // Width 110 is 6 cells of 18 plus a 1px frame on each side.
        super(id, x, y, 110, HEIGHT);
        this.font = font;
        this.search = search;
        // The query is read once here. After that the field shows this.query, which only typed
        // changes.
        this.query = query.get();
        this.searchField = new TvTextField(font, id + ".search", x, y, w, MAX_QUERY,
                null, TvPropsCtx.key("data.items.search"),
                () -> this.query, this::typed);
        this.chest = chest;
        this.selected = selected;
        this.choose = choose;
        refresh();
    }

    /// The search box was edited: show it immediately, and arm the debounce — the search is
    /// sent after the typing pause ([#render]).
    private void typed(String text) {
        query = text;
        // Every keystroke restarts the window, so the search is sent 150 ms after the last key,
        // not the first.
        pending = text;
        pendingAt = System.currentTimeMillis();
    }

    @Override
    void place(int originX, int originY) {
        super.place(originX, originY);
        searchField.place(originX, originY);
    }

    @Override
    void refresh() {
        searchField.refresh();
        // The selection is re-read on every refresh, even when the cached cells stay as they are.
        current = selected.get();
        net.minecraft.core.GlobalPos wanted = chest.get();
        // Cells are rebuilt only when the snapshot version or the storage position changes.
        if (builtVersion == TvStorageClient.version() && Objects.equals(wanted, builtChest)) {
            return;
        }
        builtVersion = TvStorageClient.version();
        builtChest = wanted;
        var items = TvStorageClient.itemsOf(wanted);
        stacks = new net.minecraft.world.item.ItemStack[items.size()];
        counts = new long[items.size()];
        for (int i = 0; i < stacks.length; i++) {
            var item = BuiltInRegistries.ITEM.get(items.get(i).item());
            // Air becomes the empty stack. An id missing from the item registry also resolves to
            // air.
            stacks[i] = item == net.minecraft.world.item.Items.AIR
                    ? net.minecraft.world.item.ItemStack.EMPTY
                    : new net.minecraft.world.item.ItemStack(item);
            counts[i] = items.get(i).count();
        }
        // The list may have shrunk, so the scroll is pulled back into range. For example, with 7
        // items the maximum scroll is 0.
        scroll = Mth.clamp(scroll, 0, maxScroll());
        // The footer shows how many of the stored total are listed when the list falls short.
        int total = TvStorageClient.totalOf(wanted);
        // The footer is refitted only when the listed count or the stored total changes.
        if (items.size() != footerShown || total != footerTotal) {
            footerShown = items.size();
            footerTotal = total;
            // The footer only appears when fewer items are listed than stored, for example "40 /
            // 120". Otherwise it is null.
            footer = total > items.size()
                    ? GuiText.fit(font, TvPropsCtx.key("data.items.count",
                    items.size(), total), w)
                    : null;
        }
        // The empty state must say *why* there are no cells — "select a storage" is not the
        // same story as "loading" or "holds nothing".
        String key = wanted == null ? "pick"
                : !TvStorageClient.answeredAt(wanted) ? "loading"
                : !TvStorageClient.availableAt(wanted) ? "unavailable"
                : items.isEmpty() ? (query.isEmpty() ? "empty" : "none")
                : "";
        // A non-empty key replaces the cells with its message. An empty key means cells are drawn.
        if (!key.equals(statusKey)) {
            statusKey = key;
            status = key.isEmpty() ? null
                    : GuiText.fit(font, TvPropsCtx.key("data.items." + key), w - 8);
        }
    }

    /// The last full row's top index: how far the grid scrolls.
    private int maxScroll() {
        // Counted in rows. For example, 20 items fill ceil(20 / 6) = 4 rows, minus 3 visible rows
        // gives 1.
        return Math.max(0, (stacks.length + COLUMNS - 1) / COLUMNS - ROWS);
    }

    @Override
    void render(GuiGraphics g, int mouseX, int mouseY) {
        // Fire a debounced filter once the typing pause is long enough.
        if (pending != null && System.currentTimeMillis() - pendingAt >= DEBOUNCE_MS) {
            String text = pending;
            // Pending is cleared before sending, so each pause sends exactly once.
            pending = null;
            search.accept(text);
            // The reply lands async; the cache is rebuilt via TvStorageClient.version().
        }
        searchField.render(g, mouseX, mouseY);
        int gridY = ay + GRID_Y;
        GuiPaint.inset(g, ax, gridY, w, GRID_H);
        if (footer != null) {
            // One pixel below the grid.
            GuiText.draw(g, font, footer, ax, gridY + GRID_H + 1, GuiPaint.MUTED);
        }
        if (status != null) {
            GuiText.draw(g, font, status, ax + 4, gridY + 5, GuiPaint.MUTED);
            // A status line hides both the cells and the scrollbar.
            return;
        }
        int first = scroll * COLUMNS;
        int end = Math.min(stacks.length, first + COLUMNS * ROWS);
        for (int i = first; i < end; i++) {
            // The +1 skips the frame. Cells fill left to right, then top to bottom, starting from
            // the first visible row.
            int cx = ax + 1 + (i - first) % COLUMNS * CELL;
            int cy = gridY + 1 + (i - first) / COLUMNS * CELL;
            // The selection is matched by registry id, so any cell holding that item is marked.
            boolean chosen = current.isPresent()
                    && current.get().equals(BuiltInRegistries.ITEM.getKey(stacks[i].getItem()));
            if (chosen) {
                g.fill(cx, cy, cx + CELL, cy + CELL, GuiPaint.ROW_SELECTED);
                GuiPaint.outline(g, cx, cy, CELL, CELL, GuiPaint.ACCENT);
            } else if (mouseX >= cx && mouseX < cx + CELL && mouseY >= cy && mouseY < cy + CELL) {
                g.fill(cx, cy, cx + CELL, cy + CELL, GuiPaint.ROW_HOVER);
            }
            g.renderItem(stacks[i], cx + 1, cy + 1);
        }
        if (maxScroll() > 0) {
            int track = GRID_H - 2;
            int rowsTotal = (stacks.length + COLUMNS - 1) / COLUMNS;
            // The thumb is proportional to the visible share, with a minimum of 6px. For example,
            // 10 rows give 54 * 3 / 10 = 16px.
            int thumb = Math.max(6, track * ROWS / rowsTotal);
            // Scroll 0 puts the thumb at the top of the track and maxScroll puts it at the bottom.
            int thumbY = gridY + 1 + (track - thumb) * scroll / maxScroll();
            g.fill(ax + w - 2, thumbY, ax + w - 1, thumbY + thumb, GuiPaint.BUTTON_BORDER);
        }
    }

    /// The grid-local index under the pointer, or -1 when over the search strip, the footer
    /// strip, a status line, margins, or a blank tail cell.
    private int indexAt(double mouseX, double mouseY) {
        int gridY = ay + GRID_Y;
        if (mouseX < ax || mouseX >= ax + w || mouseY < gridY || mouseY >= gridY + GRID_H
                || status != null) {
            return -1;
        }
        int col = (int) (mouseX - ax - 1) / CELL;
        int row = (int) (mouseY - gridY - 1) / CELL;
        int index = (scroll + row) * COLUMNS + col;
        // The last frame pixel maps to column 6 or row 3, and these bounds reject it.
        return col < COLUMNS && row < ROWS && index < stacks.length ? index : -1;
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The search field gets the click first so it can take focus.
        if (searchField.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        int index = indexAt(mouseX, mouseY);
        // A click on a blank tail cell or the frame changes nothing, but it is still consumed
        // below.
        if (index >= 0) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stacks[index].getItem());
            // Click the chosen item again to clear the choice.
            choose.accept(current.isPresent() && current.get().equals(id)
                    ? java.util.Optional.empty()
                    : java.util.Optional.of(id));
        }
        // A click inside the control belongs to it even off a cell.
        return true;
    }

    @Override
    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Scrolling is ignored over the search strip or when everything fits, so the event can go
        // on to other controls.
        if (!contains(mouseX, mouseY) || mouseY < ay + GRID_Y || maxScroll() == 0) {
            return false;
        }
        // One row per scroll step, kept within range.
        scroll = Mth.clamp(scroll - (int) Math.signum(delta), 0, maxScroll());
        return true;
    }

    @Override
    boolean wantsKeys() {
        return searchField.wantsKeys();
    }

    @Override
    void blur() {
        searchField.blur();
    }

    @Override
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return searchField.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    boolean charTyped(char c, int modifiers) {
        return searchField.charTyped(c, modifiers);
    }

    @Override
    @Nullable
    net.minecraft.network.chat.Component tooltip(double mouseX, double mouseY) {
        int index = indexAt(mouseX, mouseY);
        if (index < 0) {
            return null;
        }
        // The tooltip adds the stored count after the item name, for example "Stone · 640".
        return net.minecraft.network.chat.Component.empty().append(stacks[index].getHoverName())
                .append(" · " + counts[index]);
    }

    /// The center of `id`'s cell, or null when it is not among the visible slice.
    int @Nullable [] centerOf(net.minecraft.resources.ResourceLocation id) {
        // Only the visible slice is searched, so an item scrolled out of view gives null.
        int first = scroll * COLUMNS;
        for (int i = first; i < Math.min(stacks.length, first + COLUMNS * ROWS); i++) {
            if (BuiltInRegistries.ITEM.getKey(stacks[i].getItem()).equals(id)) {
                return new int[]{ax + 1 + (i - first) % COLUMNS * CELL + CELL / 2,
                        ay + GRID_Y + 1 + (i - first) / COLUMNS * CELL + CELL / 2};
            }
        }
        return null;
    }

    /// The search box's center.
    int[] searchCenter() {
        return new int[]{ax + w / 2, ay + SEARCH_H / 2};
    }

    /// The control's own bounds.
    int[] bounds() {
        return new int[]{ax, ay, w, h};
    }

    /// Chooses `id` programmatically — what a click on its cell does, without the pixel hunt.
    void accept(net.minecraft.resources.ResourceLocation id) {
        // Unlike a click, this never toggles the choice off when the item is already chosen.
        choose.accept(java.util.Optional.of(id));
    }
}
