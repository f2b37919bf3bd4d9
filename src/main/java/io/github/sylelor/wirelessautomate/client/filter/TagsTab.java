/*
 * Runs the tags tab of a filter screen, where the player inspects one item or fluid, browses
 * candidate filter entries for it, ticks some and adds the ticked ones to the filter as one batch.
 * Candidates come from a TagCandidates source, built from the search text and the inspected
 * stacks, and are cached under a key so they are rebuilt only when either changes. Mouse input,
 * hover, tooltips and rendering all share the inspected stacks, the checked set, the candidate
 * list and the scroll offset. addWidgets must run before refresh, inspect or render, because they
 * use the search box and add button it creates; tooltip reads the candidate that the last hover
 * call found.
 */
package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.RateFormat;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;

import org.jetbrains.annotations.Nullable;

final class TagsTab {

    private final FilterScreen screen;
    private final FilterFrame frame;
    private final FilterMembers members;
    private final FilterActions actions;
    private final TagCandidates source;

    /**
     * At most one of inspected and inspectedFluid is set by an inspect call, depending on whether
     * the screen is in item or fluid mode; EMPTY means nothing is inspected.
     */
    private ItemStack inspected = ItemStack.EMPTY;
    private FluidStack inspectedFluid = FluidStack.EMPTY;
    /**
     * Entries the player has ticked but not yet sent. Insertion order is kept so that
     * renderPreview can treat the last element as the most recently ticked one.
     */
    private final Set<FilterEntry> checked = new LinkedHashSet<>();
    private List<TagCandidates.Candidate> candidates = List.of();
    /**
     * An empty key forces the next rebuildCandidates to rebuild, so every path that changes the
     * inspected stacks resets it to "".
     */
    private String candidatesKey = "";
    /**
     * Index of the first visible candidate row, kept within 0..maxCandScroll().
     */
    private int candScroll;
    @Nullable
    private TagCandidates.Candidate hoveredCandidate;

    private EditBox tagSearchBox;
    /**
     * Mirrors the search box text. The box responder writes it and resets the scroll, so search
     * results always start at the top.
     */
    private String tagSearchDraft = "";
    private FlatButton addTagsButton;

    TagsTab(FilterScreen screen, FilterMembers members, FilterActions actions) {
        this.screen = screen;
        this.frame = screen.frame();
        this.members = members;
        this.actions = actions;
        this.source = new TagCandidates(screen, members);
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    void addWidgets() {
        tagSearchBox = screen.box(FilterText.tr("tags.search"), 128, tagSearchDraft,
                value -> {
                    tagSearchDraft = value;
                    candScroll = 0;
                });

        addTagsButton = screen.add(new FlatButton(0, 0, FilterLayout.IW, FilterLayout.BTN_H, FilterText.tr("tags.add.action"),
                (g, b, hovered) -> FilterPaint.paintPrimary(g, b, hovered, addLabel()), this::addChecked)
                .tooltip(() -> uncheckedCount() == 0 ? FilterText.tr("tags.add.empty") : null));
    }

    EditBox searchBox() {
        return tagSearchBox;
    }

    /**
     * Shows both widgets only on the tags tab. The add button stays inactive until at least one
     * ticked entry is missing from the filter.
     */
    void refresh(int px, int y, int bottom) {
        boolean tags = screen.tab() == FilterScreen.Tab.TAGS;
        addTagsButton.visible = tagSearchBox.visible = tags;
        tagSearchBox.setPosition(px + 4, y + FilterLayout.TAG_SEARCH_Y + 2);
        tagSearchBox.setWidth(190);
        addTagsButton.setPosition(px, bottom - FilterLayout.BTN_H);
        addTagsButton.active = uncheckedCount() > 0;
    }

    /**
     * In fluid mode the stack is treated as a container, and only a non-empty contained fluid is
     * inspected. In item mode a one-item copy is kept, so later changes to the carried stack don't
     * affect what is shown.
     */
    void inspect(ItemStack stack) {
        if (screen.isFluid()) {
            FluidUtil.getFluidContained(stack).filter(f -> !f.isEmpty()).ifPresent(this::inspectFluid);
            return;
        }
        if (!screen.isItem() || stack.isEmpty()) return;
        inspected = stack.copyWithCount(1);
        afterInspect();
    }

    void inspectFluid(FluidStack stack) {
        if (!screen.isFluid() || stack.isEmpty()) return;
        // Normalises the copy to an amount of 1000, so the inspected fluid does not depend on how
        // much was held.
        inspectedFluid = stack.copyWithAmount(1000);
        afterInspect();
    }

    /**
     * A new inspection drops old ticks and the search text, returns to the top and invalidates the
     * candidate cache.
     */
    private void afterInspect() {
        checked.clear();
        tagSearchBox.setValue("");
        candScroll = 0;
        candidatesKey = "";
    }

    /**
     * Unlike afterInspect, this keeps the search text and scroll offset; only the stacks, ticks
     * and cache key are reset.
     */
    private void clearInspect() {
        inspected = ItemStack.EMPTY;
        inspectedFluid = FluidStack.EMPTY;
        checked.clear();
        candidatesKey = "";
    }

    private boolean hasInspected() {
        return !inspected.isEmpty() || !inspectedFluid.isEmpty();
    }

    private boolean inFilter(FilterEntry entry) {
        return screen.filter().indexOf(entry) >= 0;
    }

    /**
     * Counts only ticked entries not already in the filter, since ticks that another action has
     * added are no longer pending.
     */
    private int uncheckedCount() {
        int n = 0;
        for (FilterEntry entry : checked) if (!inFilter(entry)) n++;
        return n;
    }

    private Component addLabel() {
        int n = uncheckedCount();
        return n == 0 ? FilterText.tr("tags.add.none")
                : FilterText.tr(n == 1 ? "tags.add.one" : "tags.add", n);
    }

    /**
     * An entry already in the filter can't be ticked; clicking it reveals it in the filter list
     * instead. Otherwise the click toggles it: remove returns false when the entry was not ticked,
     * and only then is it added.
     */
    private void toggleCandidate(TagCandidates.Candidate candidate) {
        if (inFilter(candidate.entry())) {
            screen.selection().pendingReveal(candidate.entry());
            screen.selection().revealPending();
        } else if (!checked.remove(candidate.entry())) {
            checked.add(candidate.entry());
        }
    }

    /**
     * Entries already present are skipped so the batch holds no duplicates. The checked set is
     * cleared before sending, so the button label drops to the "none" text at once.
     */
    private void addChecked() {
        List<FilterEntry> entries = new ArrayList<>();
        for (FilterEntry entry : checked)
            if (!inFilter(entry)) entries.add(entry);
        checked.clear();
        actions.sendEntries(-1, entries);
    }

    /**
     * Uses the search text as an exact entry when the source can parse one. Otherwise it falls
     * back to the single remaining candidate, and does nothing when zero or several candidates
     * match.
     */
    void addTyped() {
        FilterEntry typed = source.typedEntry(tagSearchDraft);
        if (typed == null) {
            if (candidates.size() != 1) return;
            typed = candidates.getFirst().entry();
        }
        if (inFilter(typed)) {
            screen.selection().pendingReveal(typed);
            screen.selection().revealPending();
            return;
        }
        // The reveal is queued before the entry is sent, because the entry does not yet exist in
        // the filter.
        screen.selection().pendingReveal(typed);
        actions.sendEntries(-1, List.of(typed));
        tagSearchBox.setValue("");
    }

    void rebuildCandidates() {
        String search = tagSearchDraft.strip().toLowerCase(Locale.ROOT);
        // Cache key: the search text plus the identity of the inspected stacks
        String key = search + "|" + System.identityHashCode(inspected) + "|" + System.identityHashCode(inspectedFluid);
        if (key.equals(candidatesKey)) return;
        candidatesKey = key;
        candidates = source.build(search, inspected, inspectedFluid);
        // The new list may be shorter, so the old offset is clamped. With 10 visible rows, a
        // scroll of 20 and a new list of 12 candidates, the maximum becomes 2 and the scroll drops
        // to 2.
        candScroll = Math.max(0, Math.min(candScroll, maxCandScroll()));
    }

    private int candRows() {
        // The list ends above the preview strip and the add button, with a 3-pixel gap. At least
        // one row is always reported, even in a very short frame.
        int bottom = frame.innerBottom() - FilterLayout.BTN_H - 3 - FilterLayout.PREVIEW_H;
        return Math.max(1, (bottom - FilterLayout.CAND_Y) / FilterLayout.CAND_ROW);
    }

    private int maxCandScroll() {
        return Math.max(0, candidates.size() - candRows());
    }

    @Nullable
    private TagCandidates.Candidate candidateAt(double mouseX, double mouseY) {
        if (screen.tab() != FilterScreen.Tab.TAGS) return null;
        double rx = mouseX - (frame.left() + frame.ix() - 2);
        double ry = mouseY - (frame.top() + FilterLayout.CAND_Y);
        if (rx < 0 || rx >= 202 || ry < 0 || ry >= candRows() * FilterLayout.CAND_ROW) return null;
        int index = candScroll + (int) ry / FilterLayout.CAND_ROW;
        return index < candidates.size() ? candidates.get(index) : null;
    }

    private boolean overCandidates(double mouseX, double mouseY) {
        int ix = frame.left() + frame.ix(), top = frame.top();
        return screen.tab() == FilterScreen.Tab.TAGS
                && mouseX >= ix - 2 && mouseX < ix + FilterLayout.IW + 2
                && mouseY >= top + FilterLayout.CAND_Y && mouseY < top + FilterLayout.CAND_Y + candRows() * FilterLayout.CAND_ROW;
    }

    private boolean overInspector(double mouseX, double mouseY) {
        int ix = frame.left() + frame.ix(), top = frame.top();
        return screen.tab() == FilterScreen.Tab.TAGS && !screen.isChemical()
                && mouseX >= ix - 1 && mouseX < ix + 17
                && mouseY >= top + FilterLayout.INSPECT_Y - 1 && mouseY < top + FilterLayout.INSPECT_Y + 17;
    }

    /**
     * The clear "×" is the rightmost 9 pixels of the inspector row, and it can be hit only while
     * something is inspected.
     */
    private boolean overInspectorClear(double mouseX, double mouseY) {
        return overInspectorRow(mouseX, mouseY) && hasInspected()
                && mouseX >= frame.left() + frame.ix() + FilterLayout.IW - 9;
    }

    private boolean overInspectorRow(double mouseX, double mouseY) {
        int ix = frame.left() + frame.ix(), top = frame.top();
        return screen.tab() == FilterScreen.Tab.TAGS && mouseY >= top + FilterLayout.INSPECT_Y - 1
                && mouseY < top + FilterLayout.INSPECT_Y + 17
                && mouseX >= ix - 1 && mouseX < ix + FilterLayout.IW;
    }

    void hover(int mouseX, int mouseY) {
        hoveredCandidate = candidateAt(mouseX, mouseY);
    }

    /**
     * The clear target is tested first so it takes the click whenever it applies. On the slot, a
     * carried stack is inspected and an empty-handed right click clears. An empty-handed left
     * click is still consumed, so it does nothing else.
     */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (overInspectorClear(mouseX, mouseY)) {
            clearInspect();
            return true;
        }
        if (overInspector(mouseX, mouseY)) {
            ItemStack carried = screen.getMenu().getCarried();
            if (!carried.isEmpty()) inspect(carried);
            else if (button == 1) clearInspect();
            return true;
        }
        TagCandidates.Candidate candidate = candidateAt(mouseX, mouseY);
        if (candidate != null) {
            toggleCandidate(candidate);
            return true;
        }
        return false;
    }

    boolean mouseScrolled(double mouseX, double mouseY, int step) {
        // Each scroll step moves the list by one row, clamped to the valid range. Scrolls outside
        // the list are left for other handlers.
        if (!overCandidates(mouseX, mouseY)) return false;
        candScroll = Math.max(0, Math.min(maxCandScroll(), candScroll + step));
        return true;
    }

    /**
     * The hovered candidate comes from the last hover call. The inspected item gets its full item
     * tooltip; otherwise a hint is wrapped at 200 pixels.
     */
    boolean tooltip(GuiGraphics g, int mouseX, int mouseY) {
        if (hoveredCandidate != null) {
            screen.setTooltipForNextRenderPass(candidateTooltip(hoveredCandidate));
            return true;
        }
        if (overInspector(mouseX, mouseY)) {
            if (!inspected.isEmpty())
                g.renderTooltip(font(), screen.itemTooltip(inspected), inspected.getTooltipImage(), inspected, mouseX, mouseY);
            else screen.setTooltipForNextRenderPass(font().split(
                    FilterText.tr(screen.isFluid() ? "inspect.tooltip.fluid" : "inspect.tooltip"), 200));
            return true;
        }
        if (overInspectorClear(mouseX, mouseY)) {
            screen.setTooltipForNextRenderPass(FilterText.tr("inspect.clear"));
            return true;
        }
        return false;
    }

    private List<FormattedCharSequence> candidateTooltip(TagCandidates.Candidate c) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.add(Component.literal(c.label()).getVisualOrderText());
        if (c.entry() instanceof FilterEntry.TagEntry e) {
            // The fallback is "", so an empty result means the tag has no translated name, and
            // that line is omitted.
            Component name = Component.translatableWithFallback(Tags.getTagTranslationKey(screen.isFluid()
                    ? TagKey.create(Registries.FLUID, e.tag()) : TagKey.create(Registries.ITEM, e.tag())), "");
            if (!name.getString().isEmpty())
                lines.add(name.copy().withStyle(ChatFormatting.GRAY).getVisualOrderText());
        } else if (c.entry() instanceof FilterEntry.ModEntry e) {
            ModList.get().getModContainerById(e.modId())
                    .ifPresent(mod -> lines.add(Component.literal(mod.getModInfo().getDisplayName())
                            .withStyle(ChatFormatting.GRAY).getVisualOrderText()));
        }
        // A negative count means no count is known, so no count line is shown; the render loop
        // uses the same test.
        if (c.count() >= 0)
            lines.add(FilterText.tr(screen.isFluid() ? "tags.count.fluid" : "tags.count", c.count())
                    .copy().withStyle(ChatFormatting.GRAY).getVisualOrderText());
        // The last line tells what a click will do: nothing new for an entry already in the
        // filter, otherwise tick or untick.
        lines.add((inFilter(c.entry()) ? FilterText.tr("tags.in_filter")
                : checked.contains(c.entry()) ? FilterText.tr("tags.uncheck") : FilterText.tr("tags.check"))
                .copy().withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText());
        return lines;
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        Font font = font();
        int x = frame.left() + frame.ix(), y = frame.top();

        if (screen.isChemical()) {
            FilterPaint.wrapped(g, FilterText.tr("tags.chemical.hint"), x, y + FilterLayout.INSPECT_Y, FilterLayout.IW,
                    2, GuiPaint.MUTED);
        } else {
            renderInspector(g, x, y, mouseX, mouseY);
        }

        GuiPaint.box(g, x, y + FilterLayout.TAG_SEARCH_Y, FilterLayout.IW, 12, GuiPaint.PANEL,
                tagSearchBox.isFocused() ? GuiPaint.ACCENT : GuiPaint.LINE);

        int rows = candRows();
        if (candidates.isEmpty()) {
            // The empty message says why the list is empty. "No match" comes first whenever a
            // search is typed, then the chemical notice, then the item or fluid hint to inspect
            // something.
            Component empty = !tagSearchDraft.isBlank() ? FilterText.tr("tags.none")
                    : screen.isChemical() ? FilterText.tr("tags.chemical.empty")
                    : FilterText.tr(screen.isFluid() ? "tags.empty.fluid" : "tags.empty");
            FilterPaint.wrapped(g, empty, x, y + FilterLayout.CAND_Y + 2,
                    FilterLayout.IW, rows, GuiPaint.DISABLED);
        }
        // The loop stops at the visible row count or the end of the list, whichever comes first.
        // Entries already in the filter are drawn ticked but greyed, and mod entries get their own
        // colour.
        for (int r = 0; r < rows && candScroll + r < candidates.size(); r++) {
            TagCandidates.Candidate c = candidates.get(candScroll + r);
            int ry = y + FilterLayout.CAND_Y + r * FilterLayout.CAND_ROW;
            boolean had = inFilter(c.entry());
            boolean on = had || checked.contains(c.entry());
            if (c == hoveredCandidate) g.fill(x - 2, ry, x + FilterLayout.IW + 2, ry + FilterLayout.CAND_ROW, GuiPaint.ROW_HOVER);
            GuiPaint.checkbox(g, x, ry + 1, on, had ? GuiPaint.DISABLED : GuiPaint.ACCENT);
            String count = c.count() < 0 ? "" : RateFormat.abbreviate(c.count());
            // The label width shrinks by the count width plus a 4-pixel gap, so the ellipsised
            // label never runs into the right-aligned count.
            int countW = count.isEmpty() ? 0 : font.width(count) + 4;
            GuiPaint.text(g, font, GuiPaint.ellipsize(font, Component.literal(c.label()),
                            186 - countW), x + 12, ry + 2,
                    had ? GuiPaint.DISABLED : c.entry() instanceof FilterEntry.ModEntry ? GuiPaint.BRASS : GuiPaint.FG);
            if (!count.isEmpty())
                GuiPaint.textRight(g, font, Component.literal(count), x + FilterLayout.IW, ry + 2, GuiPaint.DISABLED);
        }
        int max = maxCandScroll();
        if (max > 0) {
            int bx = x + FilterLayout.IW + 1, hh = rows * FilterLayout.CAND_ROW;
            int thumb = FilterLayout.thumbHeight(hh, rows, candidates.size());
            // The thumb travels over the track height minus its own height, in proportion to the
            // scroll. At scroll 5 of a maximum 10, it sits halfway down that free space.
            int ty = y + FilterLayout.CAND_Y + Math.round((hh - thumb) * ((float) candScroll / max));
            g.fill(bx, y + FilterLayout.CAND_Y, bx + 2, y + FilterLayout.CAND_Y + hh, GuiPaint.PANEL);
            g.fill(bx, ty, bx + 2, ty + thumb, GuiPaint.BEVEL_DARK);
        }

        renderPreview(g, x, y);
    }

    private void renderInspector(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        Font font = font();
        GuiPaint.slot(g, x - 1, y + FilterLayout.INSPECT_Y - 1);
        if (overInspector(mouseX, mouseY)) GuiPaint.outline(g, x - 1, y + FilterLayout.INSPECT_Y - 1, 18, 18, GuiPaint.ACCENT);
        Component name;
        Component sub;
        if (!inspected.isEmpty()) {
            g.renderItem(inspected, x, y + FilterLayout.INSPECT_Y);
            name = inspected.getHoverName();
            sub = FilterText.tr("inspect.tags", inspected.getTags().count());
        } else if (!inspectedFluid.isEmpty()) {
            GuiPaint.fluid(g, inspectedFluid, x, y + FilterLayout.INSPECT_Y);
            name = inspectedFluid.getHoverName();
            sub = FilterText.tr("inspect.tags", FilterMembers.fluidTags(inspectedFluid.getFluid()).count());
        } else {
            name = FilterText.tr("inspect");
            sub = FilterText.tr("inspect.hint");
        }
        // When the "×" is drawn, the name and subtitle lose 10 pixels of width to leave room for
        // it.
        int textW = 177 - (hasInspected() ? 10 : 0);
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, name, textW),
                x + 21, y + FilterLayout.INSPECT_Y, GuiPaint.FG);
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, sub, textW),
                x + 21, y + FilterLayout.INSPECT_Y + 9, GuiPaint.MUTED);
        if (hasInspected()) {
            GuiPaint.text(g, font, Component.literal("×"), x + FilterLayout.IW - 7, y + FilterLayout.INSPECT_Y,
                    overInspectorClear(mouseX, mouseY) ? GuiPaint.DANGER : GuiPaint.MUTED);
        }
    }

    private void renderPreview(GuiGraphics g, int x, int y) {
        int py = y + frame.innerBottom() - FilterLayout.BTN_H - 3 - FilterLayout.PREVIEW_H;
        g.fill(x - 2, py, x + FilterLayout.IW + 2, py + 1, GuiPaint.LINE);
        // Shows the hovered candidate, or else the most recently ticked entry. That entry is found
        // by walking the set to its last element and then searching the current candidates; if it
        // isn't among them, the hint is shown.
        TagCandidates.Candidate shownCandidate = hoveredCandidate;
        if (shownCandidate == null && !checked.isEmpty()) {
            FilterEntry last = null;
            for (FilterEntry entry : checked) last = entry;
            for (TagCandidates.Candidate c : candidates) if (c.entry().equals(last)) shownCandidate = c;
        }
        if (shownCandidate == null || shownCandidate.entry() instanceof FilterEntry.ChemicalEntry) {
            FilterPaint.wrapped(g, FilterText.tr("tags.preview.hint"), x, py + 4,
                    FilterLayout.IW, 2, GuiPaint.DISABLED);
            return;
        }
        GuiPaint.text(g, font(), GuiPaint.ellipsize(font(), Component.literal(shownCandidate.label()), FilterLayout.IW), x, py + 3, GuiPaint.FG);
        // At most 11 member icons are drawn, 17 pixels apart, on one line under the label.
        // Chemical screens show no member icons.
        int perRow = 11;
        if (screen.isFluid()) {
            List<FluidStack> fluids = members.fluidMembers(shownCandidate.entry());
            for (int i = 0; i < Math.min(perRow, fluids.size()); i++) GuiPaint.fluid(g, fluids.get(i), x + i * 17, py + 13);
        } else if (!screen.isChemical()) {
            List<ItemStack> items = members.itemMembers(shownCandidate.entry());
            for (int i = 0; i < Math.min(perRow, items.size()); i++) g.renderItem(items.get(i), x + i * 17, py + 13);
        }
    }

    @Nullable
    Rect2i inspectArea() {
        return screen.tab() == FilterScreen.Tab.TAGS && !screen.isChemical()
                ? new Rect2i(frame.left() + frame.ix() - 1, frame.top() + FilterLayout.INSPECT_Y - 1, 18, 18) : null;
    }

    /**
     * Item stacks match only on an item screen, or on a fluid screen when they hold fluid. Fluid
     * stacks match only on a fluid screen, and any other object is refused.
     */
    boolean canInspect(Object ingredient) {
        return switch (ingredient) {
            case ItemStack stack when screen.isItem() -> !stack.isEmpty();
            case ItemStack stack when screen.isFluid() -> FluidUtil.getFluidContained(stack).filter(f -> !f.isEmpty()).isPresent();
            case FluidStack stack when screen.isFluid() -> !stack.isEmpty();
            default -> false;
        };
    }

    /**
     * No mode check is made here, because inspect and inspectFluid reject stacks that don't fit
     * the current mode.
     */
    void inspectGhost(Object ingredient) {
        switch (ingredient) {
            case ItemStack stack -> inspect(stack);
            case FluidStack stack -> inspectFluid(stack);
            default -> {
            }
        }
    }

    /**
     * Rebuilds first, so the index refers to the list for the current search and inspection.
     * Indexes out of range are ignored.
     */
    void previewCheck(int candidate) {
        rebuildCandidates();
        if (candidate >= 0 && candidate < candidates.size()) toggleCandidate(candidates.get(candidate));
    }

    List<String> candidateLabels() {
        rebuildCandidates();
        return candidates.stream().map(TagCandidates.Candidate::label).toList();
    }

    List<String> checkedLabels() {
        List<String> labels = new ArrayList<>();
        for (FilterEntry entry : checked) labels.add(FilterText.entryId(entry));
        return labels;
    }

    /**
     * The row is taken relative to candScroll, so indexes scrolled out of view give points outside
     * the visible list.
     */
    int[] candidateCenter(int index) {
        return new int[]{frame.left() + frame.ix() + 30, frame.top() + FilterLayout.CAND_Y + (index - candScroll) * FilterLayout.CAND_ROW + 5};
    }

    int[] inspectorCenter() {
        return new int[]{frame.left() + frame.ix() + 8, frame.top() + FilterLayout.INSPECT_Y + 8};
    }
}
