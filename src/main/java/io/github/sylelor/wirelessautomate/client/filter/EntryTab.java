package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.packet.EditFilterPayload;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.ToLongFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/** Stock tab: name, the stock/storage limit and keep boxes, the card's global limit, and the Remove/Edit/See Tags
 *  actions. Owns every limit region's geometry, value seam, and paint. */
final class EntryTab {
    private final FilterScreen screen;
    private final FilterFrame frame;
    private final FilterText text;
    private final EntryIcons icons;
    private final FilterMembers members;
    private final FilterActions actions;
    private final InventoryArea inventory;
    private final TagsTab tags;
    private final RuleTab rule;

    /** Gap between consecutive limit regions (a region stacks its label and box into one unit). */
    private static final int ROW_PITCH = 28;

    /** One integer limit region: its [-][box][+] widget geometry, its value seam (read live each refresh), and its paint.
     *  A draft equal to the value is a no-op on commit, and the box only accepts digits. */
    private final class Limit {
        private final String key;
        private final LongSupplier value;
        private final LongConsumer apply;
        private final BooleanSupplier available;
        private String draft = "";
        private FlatButton minus;
        private FlatButton plus;
        private EditBox box;

        Limit(String key, LongSupplier value, LongConsumer apply, BooleanSupplier available) {
            this.key = key;
            this.value = value;
            this.apply = apply;
            this.available = available;
        }

        void addWidgets() {
            minus = screen.add(new FlatButton(0, 0, 14, 14, FilterText.tr("stock.decrease"),
                    (g, b, hovered) -> FilterPaint.paintTextButton(g, b, hovered, Component.literal("-"), false),
                    () -> step(-1)));
            plus = screen.add(new FlatButton(0, 0, 14, 14, FilterText.tr("stock.increase"),
                    (g, b, hovered) -> FilterPaint.paintTextButton(g, b, hovered, Component.literal("+"), false),
                    () -> step(1)));
            box = screen.box(FilterText.tr(this.key), 15, draft, v -> draft = v);
            box.setFilter(t -> t.chars().allMatch(Character::isDigit));
        }

        /** The stored limit. */
        long current() {
            return value.getAsLong();
        }

        String text() {
            long current = current();
            // A zero limit shows as an empty box, and parse() reads empty back as 0, so the two
            // round-trip.
            return current == 0 ? "" : Long.toString(current);
        }

        /** Layout and visibility, derived every refresh so stale [-]/[+] or box state cannot survive a selection
         *  change. */
        void refresh(int px, int y, boolean entry, boolean canStock) {
            FlatButton minus = this.minus;
            FlatButton plus = this.plus;
            box.visible = entry;
            plus.visible = entry;
            minus.visible = entry;
            // [-] is disabled at 0 because step() floors there anyway.
            this.minus.active = entry && current() > 0;
            // [+] follows canStock only; typing into the box is still allowed when it is off.
            this.plus.active = canStock;
            this.minus.setPosition(px, y);
            this.plus.setPosition(px + FilterLayout.IW - 14, y);
            box.setPosition(px + 20, y + 3);
            // Leaves room for the unit text painted at the right. With a unit 12 wide the box is
            // 144 wide and spans px+20 to px+164, while the unit is right-aligned at px+178 and
            // starts at px+166, a 2-pixel gap.
            box.setWidth(158 - font().width(screen.unit()) - 2);
        }

        /** The draft as a number: empty is 0 and anything that does not parse (such as a value past
         *  {@link Long#MAX_VALUE}) saturates. */
        private long parse() {
            try {
                return draft.isEmpty() ? 0 : Long.parseLong(draft);
            } catch (NumberFormatException e) {
                return Long.MAX_VALUE;
            }
        }

        /** Nudge the limit by {@code direction} steps: 1 for [+], -1 for [-]. The result floors at 0. */
        private void step(int direction) {
            if (!available.getAsBoolean())
                return;
            // The nudge starts from the draft rather than the stored value, so an unsaved typed
            // number is stepped from. For example, a draft of "100" with shift held in
            // millibuckets gives 100 + 10_000 = 10_100. Any negative result floors to 0.
            long next = Math.max(0, parse() + (long) direction * stockStep());
            // commit() below reads draft, not the box, so this relies on the box's responder
            // copying the new text into draft.
            box.setValue(next == 0 ? "" : Long.toString(next));
            // Release focus from the box so the nudged value is committed as shown.
            if (screen.getFocused() == box)
                screen.unfocus();
            commit();
        }

        /** The mouse wheel over this limit's widget row nudges it; true claims the wheel. */
        boolean scroll(double mouseX, double mouseY, int direction) {
            // The hit area runs from the left edge of [-] to the right edge of [+], and one
            // 14-pixel row tall.
            if (!box.visible || mouseX < minus.getX() || mouseX >= plus.getX() + plus.getWidth()
                    || mouseY < minus.getY() || mouseY >= minus.getY() + 14)
                return false;
            // An inactive button skips the step but the wheel is still claimed, so a wheel event
            // over this row is never handed to another limit.
            if (direction > 0 ? plus.active : minus.active)
                step(direction);
            return true;
        }

        void commit() {
            if (!available.getAsBoolean())
                return;
            long next = parse();
            // Compared against the live value, so a draft left unchanged since the last sync sends
            // nothing.
            if (next != value.getAsLong()) // a draft equal to the value sends nothing
                apply.accept(next);
        }

        /** Paint this limit's label, box and unit. {@code white} picks the given label, otherwise the blacklist one. */
        void paint(GuiGraphics g, int x, int rowY, boolean white, Component label) {
            Font font = font();
            GuiPaint.text(g, font, GuiPaint.ellipsize(font, white ? label : FilterText.tr("stock.blacklist"),
                    FilterLayout.IW), x, rowY - 11, GuiPaint.MUTED);
            // The frame starts 4 pixels left of the box and ends 4 pixels past the unit's right
            // edge.
            GuiPaint.box(g, x + 16, rowY, 166, 14,
                    GuiPaint.PANEL, box.isFocused() ? GuiPaint.ACCENT : GuiPaint.LINE);
            GuiPaint.textRight(g, font, screen.unit(), x + FilterLayout.IW - 20, rowY + 3, GuiPaint.MUTED);
        }
    }

    /** The selected entry's stock limit (the storage limit in storage views). */
    private final Limit accept = new Limit("stock",
            () -> entryValue(FilterEntry::stock),
            v -> sendEntry(EditFilterPayload.Op.SET_STOCK, v), this::entryChosen);
    /** The selected entry's keep reserve, below the stock limit outside storage views. */
    private final Limit keep = new Limit("keep",
            () -> entryValue(FilterEntry::keep),
            v -> sendEntry(EditFilterPayload.Op.SET_KEEP, v), this::entryChosen);
    /** The card's own per type ceiling, shown only when the global entry is selected. */
    private final Limit global = new Limit("stock.storage.global",
            this::typeLimit,
            this::sendTypeLimit, this::globalChosen);
    /**
     * Scroll, commit and reset all walk this order; the first limit whose row claims the wheel
     * wins.
     */
    private final Limit[] limits = {accept, keep, global};
    private FlatButton removeButton;
    private FlatButton seeTagsButton;
    private FlatButton editButton;

    EntryTab(FilterScreen screen, FilterText text, EntryIcons icons, FilterMembers members,
             FilterActions actions, InventoryArea inventory, TagsTab tags, RuleTab rule) {
        this.screen = screen;
        frame = screen.frame();
        this.text = text;
        this.icons = icons;
        this.members = members;
        this.actions = actions;
        this.inventory = inventory;
        this.tags = tags;
        this.rule = rule;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    /** Whether an entry with a valid index is selected, so its limit edits have a target. */
    private boolean entryChosen() {
        // Both checks are needed: a selected entry without a valid index has nothing to send the
        // edit to.
        return screen.selection().selected() != null && screen.selection().selectedIndex() >= 0;
    }

    private long entryValue(ToLongFunction<FilterEntry> limit) {
        FilterEntry selected = screen.selection().selected();
        return selected == null ? 0 : limit.applyAsLong(selected);
    }

    private void sendEntry(EditFilterPayload.Op op, long value) {
        actions.send(op, screen.selection().selectedIndex(), value, "");
    }

    /** Whether the global entry is selected, so its limit edits target the whole card instead of an entry. */
    private boolean globalChosen() {
        return screen.selection().global();
    }

    private long typeLimit() {
        return screen.filter().typeLimit();
    }

    private void sendTypeLimit(long value) {
        // The type limit applies to the card, not an entry, so 0 fills the index slot.
        actions.send(EditFilterPayload.Op.SET_TYPE_LIMIT, 0, value, "");
    }

    void addWidgets() {
        for (Limit limit : limits)
            limit.addWidgets();
        removeButton = screen.add(new FlatButton(0, 0, 40, FilterLayout.BTN_H, FilterText.tr("remove"),
                (g, b, hovered) -> FilterPaint.paintDangerButton(g, b, hovered, FilterText.tr("remove"), false),
                this::removeSelected).tooltip(() -> FilterText.tr("remove.tooltip")));
        seeTagsButton = screen.add(new FlatButton(0, 0, 40, FilterLayout.BTN_H, FilterText.tr("see_tags"),
                (g, b, hovered) -> FilterPaint.paintTextButton(g, b, hovered, FilterText.tr("see_tags"), false),
                this::seeTags).tooltip(() -> FilterText.tr("see_tags.tooltip")));
        editButton = screen.add(new FlatButton(0, 0, 40, FilterLayout.BTN_H, FilterText.tr("edit"),
                (g, b, hovered) -> FilterPaint.paintTextButton(g, b, hovered, FilterText.tr("edit"), false),
                this::editSelected).tooltip(() -> FilterText.tr("edit.tooltip")));
    }

    EditBox stockBox() {
        return accept.box;
    }

    EditBox keepBox() {
        return keep.box;
    }

    EditBox globalBox() {
        return global.box;
    }

    /** Whether a box is one of this tab's limit fields. */
    boolean isLimitBox(Object box) {
        for (Limit limit : limits)
            if (box == limit.box)
                return true;
        return false;
    }

    /** Whether the mouse is over any of this tab's limit fields. */
    boolean overLimitBox(double mouseX, double mouseY) {
        for (Limit limit : limits)
            if (limit.box.isMouseOver(mouseX, mouseY))
                return true;
        return false;
    }

    /** Show every box's stored limit, discarding any drafts. */
    void resetLimitBoxes() {
        for (Limit limit : limits)
            FilterScreen.show(limit.box, limit.text());
    }

    /** Mirror the stored limit values into their boxes; the focused box keeps its draft. */
    void syncLimitBoxes() {
        for (Limit limit : limits)
            if (!limit.box.isFocused())
                FilterScreen.show(limit.box, limit.text());
    }

    /** Re-show this box's stored limit, so a discarded edit reverts instead of committing. */
    void resetLimitBox(EditBox box) {
        for (Limit limit : limits)
            if (box == limit.box)
                FilterScreen.show(limit.box, limit.text());
    }

    /** Size, show, and place every stock-tab widget. */
    void refresh(int px, int bottom, int half) {
        FilterEntry selected = screen.selection().selected();
        boolean entry = screen.tab() == FilterScreen.Tab.ENTRY && selected != null;
        removeButton.visible = entry;
        // Matches the cases seeTags handles; other entry kinds have no tags to show.
        seeTagsButton.visible = entry && selected instanceof FilterEntry.ItemEntry
                || entry && selected instanceof FilterEntry.FluidEntry;
        editButton.visible = entry && selected instanceof FilterEntry.RuleEntry;
        // Storage views show only the storage limit; the keep box is hidden there.
        boolean storage = screen.view().isStorage();
        boolean canStock = storage || screen.filter().listMode() == Filter.ListMode.WHITELIST;
        // The keep row sits above the bottom action row: 14 for the action row, a 4 gap, and 14
        // for this row. With bottom 200, keep is at 168 and the stock limit one pitch up at 140.
        int keepY = bottom - FilterLayout.BTN_H - 4 - 14;
        keep.refresh(px, keepY, entry && !storage, canStock);
        // In storage views the stock limit takes the hidden keep row's place.
        accept.refresh(px, storage ? keepY : keepY - ROW_PITCH, entry, canStock);
        // The global limit shows only with the global entry selected and can always be raised.
        global.refresh(px, keepY, screen.tab() == FilterScreen.Tab.ENTRY && screen.selection().global(), true);
        // Remove takes the full row unless a second action shares it.
        boolean secondButton = seeTagsButton.visible || editButton.visible;
        removeButton.setPosition(px, bottom - FilterLayout.BTN_H);
        removeButton.setWidth(secondButton ? half : FilterLayout.IW);
        // See Tags and Edit share one slot; at most one shows, since an entry is either item/fluid
        // or a rule.
        seeTagsButton.setPosition(px + FilterLayout.IW - half, bottom - FilterLayout.BTN_H);
        seeTagsButton.setWidth(half);
        editButton.setPosition(px + FilterLayout.IW - half, bottom - FilterLayout.BTN_H);
        editButton.setWidth(half);
    }

    /** The mouse wheel over a limit row nudges it; true claims the wheel. */
    boolean mouseScrolled(double mouseX, double mouseY, int direction) {
        for (Limit limit : limits)
            if (limit.scroll(mouseX, mouseY, direction))
                return true;
        return false;
    }

    /** Parse and apply every limit's draft. Each field detects its own change, so only edited ones send. */
    void commitStock() {
        for (Limit limit : limits)
            limit.commit();
    }

    /** One {@code [-]}/{@code [+]} click changes the limit by this many units at a time. */
    private long stockStep() {
        // Fluids step in millibuckets: 1_000 per click, or 10_000 with shift. Other types step 1,
        // or 64 with shift.
        return screen.inMb() ? (Screen.hasShiftDown() ? 10_000 : 1_000)
                : (Screen.hasShiftDown() ? 64 : 1);
    }

    private void removeSelected() {
        if (screen.selection().selected() == null || screen.selection().selectedIndex() < 0)
            return;
        // The index is read before clear(), which drops the selection it comes from.
        int index = screen.selection().selectedIndex();
        screen.selection().clear();
        actions.send(EditFilterPayload.Op.REMOVE, index, 0, "");
    }

    private void seeTags() {
        // A null selection matches case null and returns without opening the tags tab.
        switch (screen.selection().selected()) {
            case FilterEntry.ItemEntry e -> tags.inspect(e.stack());
            case FilterEntry.FluidEntry e -> tags.inspectFluid(e.stack());
            case null, default -> {
                return;
            }
        }
        screen.openTab(FilterScreen.Tab.TAGS);
    }

    private void editSelected() {
        if (screen.selection().selected() instanceof FilterEntry.RuleEntry e)
            rule.edit(e.rule(), screen.selection().selectedIndex());
    }

    /** The stock tab's read-out: the global limit card, a hint when nothing is selected, or the selected entry with its
     *  member preview, rule match or tag count, and its limits. */
    void render(GuiGraphics g) {
        Font font = font();
        FilterEntry selected = screen.selection().selected();
        int x = frame.left() + frame.ix();
        int y = frame.top();
        // The global entry has its own pane and is checked before the null-selection hint.
        if (screen.selection().global()) {
            renderGlobal(g, x, y);
            return;
        }
        if (selected == null) {
            // Nothing selected; point at the list instead.
            Component hint = !screen.filter().isEmpty() ? FilterText.tr("select.hint")
                    : FilterText.JEI ? FilterText.tr("select.empty.jei") : FilterText.tr("select.empty");
            FilterPaint.wrapped(g, hint, x, y + 50 + 6,
                    FilterLayout.IW, 10, GuiPaint.MUTED);
            return;
        }
        GuiPaint.slot(g, x - 1, y + 50 + 5);
        icons.renderEntryIcon(g, selected, x, y + 50 + 6);
        int lines = FilterPaint.wrapped(g, text.entryName(selected), x + 21,
                y + 50 + 6, 177, 2,
                selected instanceof FilterEntry.RuleEntry ? GuiPaint.RULE_TEXT : GuiPaint.FG);
        // Always reserve two lines for the name so the text below keeps its place.
        int ty = y + 50 + 6 + Math.max(2, lines) * 10;
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, Component.literal(FilterText.entryId(selected)),
                FilterLayout.IW), x, ty, GuiPaint.DISABLED);
        ty += 12;
        // The member preview must stop above the stock label.
        int keepRowY = y + frame.innerBottom() - FilterLayout.BTN_H - 4 - 14;
        boolean storage = screen.view().isStorage();
        // paint() draws the label 11 pixels above the row, so that is the grid's floor.
        int stockLabelY = (storage ? keepRowY : keepRowY - ROW_PITCH) - 11;
        switch (selected) {
            case FilterEntry.TagEntry e -> ty = renderMembers(g, e, x, ty, stockLabelY);
            case FilterEntry.ModEntry e -> ty = renderMembers(g, e, x, ty, stockLabelY);
            case FilterEntry.RuleEntry e -> {
                int n = InventoryArea.matches(screen, inventory.currentHighlight());
                FilterPaint.wrapped(g, FilterText.tr("rule.inventory", n), x, ty,
                        FilterLayout.IW, 2, GuiPaint.ACCENT);
            }
            case FilterEntry.ItemEntry e -> {
                long count = e.stack().getTags().count();
                FilterPaint.wrapped(g, FilterText.tr("entry.item", count), x, ty,
                        FilterLayout.IW, 3, GuiPaint.MUTED);
            }
            default -> {
            }
        }
        // Storage views paint one limit; other views paint the stock limit above the keep reserve.
        boolean white = storage || screen.filter().listMode() == Filter.ListMode.WHITELIST;
        if (storage) {
            accept.paint(g, x, keepRowY, white, FilterText.tr("stock.storage"));
        } else {
            accept.paint(g, x, keepRowY - ROW_PITCH, white, FilterText.tr("stock"));
            keep.paint(g, x, keepRowY, white, FilterText.tr("keep"));
        }
    }

    /** The global entry's detail pane: the storage icon and name, a description, and the card's one limit. */
    private void renderGlobal(GuiGraphics g, int x, int y) {
        GuiPaint.slot(g, x - 1, y + 50 + 5);
        g.renderItem(screen.storageIcon(), x, y + 50 + 6);
        int lines = FilterPaint.wrapped(g, FilterText.tr("global.name"), x + 21,
                y + 50 + 6, 177, 2, GuiPaint.FG);
        int ty = y + 50 + 6 + Math.max(2, lines) * 10;
        FilterPaint.wrapped(g, FilterText.tr("global.desc"), x, ty, FilterLayout.IW, 5, GuiPaint.MUTED);
        // The same row as the keep box, where refresh places the global box.
        global.paint(g, x, y + frame.innerBottom() - FilterLayout.BTN_H - 4
                - 14, true, FilterText.tr("stock.storage.global"));
    }

    /** A member count for a selected tag or mod, followed by an 11-column icon grid of its members. {@code stockLabelY}
     *  is the stock label's top edge, the lowest a grid row may reach. */
    private int renderMembers(GuiGraphics g, FilterEntry entry, int x, int y, int stockLabelY) {
        Font font = font();
        // Chemicals show only the entry kind, no member grid.
        if (screen.isChemical()) {
            GuiPaint.text(g, font, FilterText.tr(entry instanceof FilterEntry.ModEntry
                    ? "entry.mod" : "entry.tag"), x, y, GuiPaint.MUTED);
            return y + 10;
        }
        List<ItemStack> items = List.of();
        List<FluidStack> fluids = List.of();
        int count;
        if (screen.isFluid()) {
            fluids = members.fluidMembers(entry);
            count = fluids.size();
        } else {
            items = members.itemMembers(entry);
            count = items.size();
        }
        // At 64 or more members the count uses the "many" wording.
        GuiPaint.text(g, font, FilterText.tr(count >= 64 ? "entry.members.many"
                : "entry.members", count), x, y, GuiPaint.MUTED);
        y += 11;
        int perRow = 11;
        // Fill only the rows that fit above the stock label so the preview cannot paint onto the stock boxes.
        int rows = Math.max(0, (stockLabelY - y - 2) / 18);
        int shownCount = Math.min(count, perRow * rows);
        for (int i = 0; i < shownCount; i++) {
            int cx = x + (i % perRow) * 18;
            int cy = y + (i / perRow) * 18;
            if (screen.isFluid())
                GuiPaint.fluid(g, fluids.get(i), cx, cy);
            else
                g.renderItem(items.get(i), cx, cy);
        }
        // Rounds up to whole rows: 12 shown icons take 2 rows, so this returns y + 36, and 0 icons
        // return y.
        return y + (shownCount + perRow - 1) / perRow * 18;
    }
}
