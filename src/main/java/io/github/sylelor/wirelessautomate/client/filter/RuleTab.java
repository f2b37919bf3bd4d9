/*
 * Holds the item rule being drafted in the filter screen's rule tab, along with its widgets, its
 * layout and its painted body. Widget callbacks and text-box responders build a new immutable
 * ItemRule and pass it to setDraft, which is the single place the draft is replaced. refresh
 * positions and shows the widgets and render paints labels and field borders, stepping down the
 * same vertical layout, so spacing changes must be made in both. addWidgets must run before
 * refresh, render or any draft action, because those use the boxes and buttons it creates.
 * submitRule, resetRule, edit and preview reload the picker, the scope box and the chips so that
 * they match the draft.
 */
package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.filter.ComponentQuery;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.filter.ItemRule;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.jetbrains.annotations.Nullable;

/**
 * The rule tab: the draft rule being built, its widgets and the compile cache,
 * plus the enchant picker and the scope/component autocomplete it owns.
 */
final class RuleTab {
    /**
     * Owning screen, used to register widgets, switch tabs, move focus and reach the selection.
     */
    private final FilterScreen screen;
    private final FilterFrame frame;
    private final FilterActions actions;
    private final EnchantPicker picker;
    /**
     * Supplies the candidate lists for both text suggesters and receives the preview samples
     * passed in by previewSamples.
     */
    private final RuleSuggestions suggestions = new RuleSuggestions();
    private final TextSuggest scopeSuggest;
    private final TextSuggest componentSuggest;
    /**
     * Upper bound on committed conditions, enforced by commitPending and loadComponent; it also
     * sets how many chip remove buttons are created.
     */
    private static final int MAX_CHIPS = 4;
    /**
     * Vertical pitch of one chip row, used by refresh, render and the layout below the chips.
     */
    private static final int CHIP_H = 12;

    /**
     * Immutable value that the widgets read on every paint; actions never change it in place but
     * replace it through setDraft.
     */
    private ItemRule draft = ItemRule.EMPTY;
    /** Committed component conditions, shown as chips above the component box. */
    private final java.util.List<String> conditions = new java.util.ArrayList<>();
    /**
     * One remove button per chip slot, created up front; refresh hides the slots beyond the
     * current number of conditions.
     */
    private final FlatButton[] chipRemove = new FlatButton[MAX_CHIPS];
    /** Index of the entry being edited, or -1 for a new entry. */
    private int editing = -1;

    /** The draft the cached predicate was compiled for; rebuilt lazily. */
    @Nullable
    private ItemRule compiledFor;

    /**
     * Until the first draftPredicate call compiles a real predicate, this default matches no
     * stack.
     */
    private java.util.function.Predicate<ItemStack> compiled = stack -> false;

    /**
     * Indexed by property ordinal and then by column: 0 is "any" (null flag), 1 is yes (true) and
     * 2 is no (false).
     */
    private final FlatButton[][] triButtons = new FlatButton[ItemRule.Property.values().length][3];
    private FlatButton enchantToggle;
    private final FlatButton[] durabilityButtons = new FlatButton[3];
    private FlatButton durabilityPercent;
    private EditBox scopeBox, componentBox;
    private FlatButton ruleResetButton, ruleAddButton;

    /**
     * Fields that need widgets (scopeBox, componentBox) are still null here, so the suggesters are
     * given suppliers that read the current box lazily.
     */
    RuleTab(FilterScreen screen, FilterActions actions) {
        this.screen = screen;
        this.frame = screen.frame();
        this.actions = actions;
        this.picker = new EnchantPicker(screen, this);
        this.scopeSuggest = new TextSuggest(screen, () -> scopeBox, suggestions::scope);
        this.componentSuggest = new TextSuggest(screen, () -> componentBox, suggestions::component);
    }

    /**
     * Client font, used to measure label widths for the boxes and to draw text.
     */
    private static net.minecraft.client.gui.Font font() {
        return net.minecraft.client.Minecraft.getInstance().font;
    }

    EnchantPicker picker() { return picker; }

    ItemRule draft() { return draft; }

    EditBox scopeBox() { return scopeBox; }

    /**
     * True when any of the three suggestion popups is open; render uses it to skip the summary so
     * the popup is not drawn over.
     */
    boolean suggestionsShown() {
        return picker.suggestionsShown() || scopeSuggest.shown() || componentSuggest.shown();
    }

    /**
     * Both suggesters see every focus change, so each one can react when focus moves to or away
     * from its own box.
     */
    void focusChanged(@Nullable net.minecraft.client.gui.components.events.GuiEventListener before,
            @Nullable net.minecraft.client.gui.components.events.GuiEventListener listener) {
        scopeSuggest.focusChanged(before, listener);
        componentSuggest.focusChanged(before, listener);
    }

    /**
     * The scope popup gets the click first, and the call stops at the first suggester that
     * consumes it.
     */
    boolean suggestionClicked(double mx, double my, int button) {
        return scopeSuggest.mouseClicked(mx, my, button)
                || componentSuggest.mouseClicked(mx, my, button);
    }

    void reopenOnClick(double mx, double my) {
        scopeSuggest.reopenOnClick(mx, my);
        componentSuggest.reopenOnClick(mx, my);
    }

    /** Passes keys to the rule boxes' suggestions; otherwise Enter in the component box commits the pending condition. */
    boolean suggestionKey(net.minecraft.client.gui.components.EditBox box, int keyCode, boolean enter) {
        // Order matters: an open popup consumes navigation and Enter before Enter can commit the
        // typed condition as a chip.
        return scopeSuggest.keyPressed(box, keyCode, enter)
                || componentSuggest.keyPressed(box, keyCode, enter)
                || (enter && box == componentBox && commitPending());
    }

    /** All committed conditions plus the pending one, joined with "; "; "" when empty. */
    private String composedComponent() {
        // componentBox is null before addWidgets, so the pending text falls back to "". For
        // example, chips ["a","b"] with "c" typed give "a; b; c".
        String pending = componentBox == null ? "" : componentBox.getValue().strip();
        java.util.List<String> all = new java.util.ArrayList<>(conditions);
        if (!pending.isEmpty()) {
            all.add(pending);
        }
        return String.join("; ", all);
    }

    /** Enter commits the typed condition as a chip when it parses; otherwise it is a no-op. */
    private boolean commitPending() {
        String pending = componentBox.getValue().strip();
        // Refuses when all chip slots are full or the text does not parse; suggestionKey then
        // reports the key as unhandled.
        if (conditions.size() >= MAX_CHIPS || ComponentQuery.parse(pending) == null) {
            return false;
        }
        // The draft's composed string stays the same, because the text moves from the box into the
        // chip list.
        conditions.add(pending);
        componentBox.setValue("");
        return true;
    }

    private void removeCondition(int index) {
        // The index is checked because a stale click on a slot beyond the current list must not
        // throw.
        if (index < conditions.size()) {
            conditions.remove(index);
            // No box responder fires here, so the draft's component is recomposed from the
            // remaining chips plus any pending text.
            setDraft(draft.withComponent(composedComponent()));
        }
    }

    /** Splits a rule's component on ";" into chips. */
    private void loadComponent(String component) {
        conditions.clear();
        // Blank pieces are skipped and pieces beyond MAX_CHIPS are dropped, so "a; ;b" becomes the
        // chips ["a","b"].
        for (String piece : component.split(";")) {
            if (!piece.isBlank() && conditions.size() < MAX_CHIPS) {
                conditions.add(piece.strip());
            }
        }
        // The loaded text lives entirely in the chips, so the box is emptied to avoid counting a
        // condition twice.
        componentBox.setValue("");
    }

    private static void paintCross(net.minecraft.client.gui.GuiGraphics g, int x, int y, int color) {
        // Draws two 5-pixel diagonals, one pixel per step, forming an X in a 5x5 square; callers
        // offset it by 2 to centre it in the 10x9 chip button.
        for (int i = 0; i < 5; i++) {
            g.fill(x + i, y + i, x + i + 1, y + i + 1, color);
            g.fill(x + 4 - i, y + i, x + 5 - i, y + i + 1, color);
        }
    }

    /** Forwards preview samples to the rule suggestions. */
    void previewSamples(String id, java.util.List<Object> trees) {
        suggestions.previewSamples(id, trees, true);
    }

    /** Opens the rule tab with the given conditions and the text being typed. */
    void previewComponent(java.util.List<String> written, String typing) {
        // Replaces the committed chips wholesale, then focuses the component box with the cursor
        // at the end and calls typed() so its suggestion list reflects the new text.
        screen.openTab(FilterScreen.Tab.RULE);
        conditions.clear();
        conditions.addAll(written);
        // Closes the scope popup so that only the component suggestions are open.
        scopeSuggest.close();
        componentBox.setValue(typing);
        screen.setFocused(componentBox);
        componentBox.moveCursorToEnd(false);
        componentSuggest.typed();
    }

    /**
     * The scope popup gets the first chance at the scroll, as it does with clicks.
     */
    boolean scrollSuggestions(double mx, double my, int step) {
        return scopeSuggest.scroll(mx, my, step) || componentSuggest.scroll(mx, my, step);
    }

    boolean suggestionTooltip(int mx, int my) {
        return scopeSuggest.tooltip(mx, my) || componentSuggest.tooltip(mx, my);
    }

    void renderSuggestions(net.minecraft.client.gui.GuiGraphics g, int mx, int my) {
        scopeSuggest.render(g, mx, my);
        componentSuggest.render(g, mx, my);
    }

    EditBox componentBox() { return componentBox; }

    void addWidgets() {
        ItemRule.Property[] props = ItemRule.Property.values();
        for (ItemRule.Property p : props) {
            for (int v = 0; v < 3; v++) {
                // Maps the column to a flag value: 0 gives null (any), 1 gives true and 2 gives
                // false.
                Boolean value = v == 0 ? null : v == 1;
                Component label = v == 0 ? Component.literal("—") : FilterText.tr(v == 1 ? "rule.yes" : "rule.no");
                // The paint lambda reads draft on every frame, so the highlighted column follows
                // setDraft without extra bookkeeping.
                triButtons[p.ordinal()][v] = screen.add(new FlatButton(0, 0, FilterLayout.TRI_W, 10, label,
                        (g, b, hover) -> FilterPaint.paintTri(g, b, hover, label, sameFlag(draft.flag(p), value),
                                Boolean.FALSE.equals(value), value == null),
                        () -> setDraft(draft.withFlag(p, value)))
                        .tooltip(() -> FilterText.tr("rule.prop." + p.getSerializedName() + ".tooltip")));
            }
        }
        enchantToggle = screen.add(new FlatButton(0, 0, 70, 11, FilterText.tr("rule.enchantment"),
                (g, b, hover) -> FilterPaint.paintCheck(g, b, hover, FilterText.tr("rule.enchantment"),
                        draft.enchantment().isPresent()), this::toggleEnchantment)
                .tooltip(() -> FilterText.tr("rule.enchantment.tooltip")));
        picker.addWidgets();
        // Durability columns are 0 (off), 1 (at least) and 2 (below); durabilityMode and
        // setDurabilityMode use the same numbering.
        for (int v = 0; v < 3; v++) {
            // The loop index is copied into an effectively final local so the lambdas can capture
            // it.
            int mode = v;
            Component label = Component.literal(v == 0 ? "-" : v == 1 ? "≥" : "<");
            durabilityButtons[v] = screen.add(new FlatButton(0, 0, 14, 10, label,
                    (g, b, hover) -> FilterPaint.paintTri(g, b, hover, label, durabilityMode() == mode, false, false),
                    () -> setDurabilityMode(mode))
                    .tooltip(() -> FilterText.tr("rule.durability.tooltip." + mode)));
        }
        // The label shows the current percent, or nothing when durability is off; a left click
        // steps it by +10 (or +1 with Shift).
        durabilityPercent = screen.add(new FlatButton(0, 0, 28, 10, FilterText.tr("rule.percent"),
                (g, b, hover) -> FilterPaint.paintTextButton(g, b, hover,
                        Component.literal(draft.durability().map(d -> d.percent() + "%").orElse("")), false),
                () -> stepPercent(10))
                .tooltip(() -> FilterText.tr("rule.percent.tooltip")));
        final var p = FilterText.tr("rule.scope");
        // The responder replaces the scope on every edit and then refreshes the scope suggestions.
        scopeBox = screen.box(p, 128, draft.scope(), t -> {
            setDraft(draft.withScope(t));
            scopeSuggest.typed();
        });
        // The box starts empty because committed text is kept as chips; each edit recomposes the
        // draft from the chips plus the typed text.
        componentBox = screen.box(FilterText.tr("rule.component"), 256, "", t -> {
            setDraft(draft.withComponent(composedComponent()));
            componentSuggest.typed();
        });
        for (int i = 0; i < MAX_CHIPS; i++) {
            final int index = i;
            chipRemove[i] = screen.add(new FlatButton(0, 0, 10, 9, Component.literal("✕"),
                    (g, b, hover) -> paintCross(g, b.getX() + 2, b.getY() + 2,
                            hover ? GuiPaint.ACCENT : GuiPaint.MUTED),
                    () -> removeCondition(index))
                    .tooltip(() -> FilterText.tr("rule.component.remove")));
        }
        componentBox.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                FilterText.tr("rule.component.tooltip")));
        // While an entry is being edited, the same button reads "cancel" and resetRule also drops
        // the edit index.
        ruleResetButton = screen.add(new FlatButton(0, 0, 40, FilterLayout.BTN_H, Component.empty(),
                (g, b, hover) -> FilterPaint.paintTextButton(g, b, hover,
                        editing >= 0 ? FilterText.tr("rule.cancel") : FilterText.tr("rule.reset"), false),
                this::resetRule)
                .tooltip(() -> editing >= 0 ? FilterText.tr("rule.cancel.tooltip") : FilterText.tr("rule.reset.tooltip")));
        ruleAddButton = screen.add(new FlatButton(0, 0, 40, FilterLayout.BTN_H, FilterText.tr("rule.add"),
                (g, b, hover) -> FilterPaint.paintPrimary(g, b, hover,
                        editing >= 0 ? FilterText.tr("rule.save") : FilterText.tr("rule.add")),
                this::submitRule)
                .tooltip(() -> !draft.validScope() ? FilterText.tr("rule.scope.invalid")
                        : !draft.validComponent() ? FilterText.tr("rule.component.invalid")
                                : !picker.enchantFieldValid() ? FilterText.tr("rule.enchantment.invalid")
                                        : !picker.levelFieldValid() ? FilterText.tr("rule.level.invalid")
                                                : draft.isEmpty() ? FilterText.tr("rule.empty") : null));
    }

    void refresh(int px, int y, int bottom, int half) {
        // Every widget is hidden outside the rule tab, but it is still positioned so that
        // switching tabs needs no extra layout pass.
        boolean rule = screen.tab() == FilterScreen.Tab.RULE;
        ItemRule.Property[] props = ItemRule.Property.values();
        for (ItemRule.Property p : props) {
            for (int v = 0; v < 3; v++) {
                FlatButton b = triButtons[p.ordinal()][v];
                b.visible = rule;
                // The three columns are right-aligned in the panel, one row per property, COND_ROW
                // apart.
                b.setPosition(px + FilterLayout.IW - 78 + v * FilterLayout.TRI_W, y + FilterLayout.COND_Y + p.ordinal() * FilterLayout.COND_ROW);
            }
        }
        int ry = y + FilterLayout.COND_Y + props.length * FilterLayout.COND_ROW + 3;
        enchantToggle.visible = rule;
        enchantToggle.setPosition(px, ry);
        enchantToggle.setWidth(FilterLayout.IW);
        // The picker lays out its own fields below the toggle and returns the y where the next row
        // starts; they are only shown when an enchantment is set.
        ry = picker.refresh(px, ry, rule && draft.enchantment().isPresent());
        ry += 14;
        for (int v = 0; v < 3; v++) {
            durabilityButtons[v].visible = rule;
            // The durability buttons sit just left of the 28-wide percent button, with a 4-pixel
            // gap.
            durabilityButtons[v].setPosition(px + FilterLayout.IW - 28 - 4 - 42 + v * 14, ry);
        }
        // The percent button is shown only while a durability condition exists, because
        // stepPercent does nothing without one.
        durabilityPercent.visible = rule && draft.durability().isPresent();
        durabilityPercent.setPosition(px + FilterLayout.IW - 28, ry);
        ry += 14;
        scopeBox.visible = rule;
        int scopeLabel = font().width(FilterText.tr("rule.scope")) + 5;
        // The edit box sits 4 pixels inside the bordered field that render draws after the label,
        // with an 8-pixel width reduction for a matching inset on the right.
        scopeBox.setPosition(px + scopeLabel + 4, ry + 2);
        scopeBox.setWidth(FilterLayout.IW - scopeLabel - 8);
        ry += 15;
        for (int i = 0; i < MAX_CHIPS; i++) {
            // Only slots with a committed condition show their remove button.
            chipRemove[i].visible = rule && i < conditions.size();
            chipRemove[i].setPosition(px + FilterLayout.IW - 12, ry + i * CHIP_H + 1);
        }
        // Each committed chip pushes the component box down by one chip row.
        ry += conditions.size() * CHIP_H;
        componentBox.visible = rule;
        int componentLabel = font().width(FilterText.tr("rule.component")) + 5;
        componentBox.setPosition(px + componentLabel + 4, ry + 2);
        componentBox.setWidth(FilterLayout.IW - componentLabel - 8);
        ruleResetButton.visible = ruleAddButton.visible = rule;
        ruleResetButton.setPosition(px, bottom - FilterLayout.BTN_H);
        ruleResetButton.setWidth(half);
        ruleAddButton.setPosition(px + FilterLayout.IW - half, bottom - FilterLayout.BTN_H);
        ruleAddButton.setWidth(half);
        // The add button requires the same conditions that submitRule checks, so a click on an
        // enabled button always submits.
        ruleAddButton.active = draft.isValid() && picker.enchantFieldValid() && picker.levelFieldValid();
    }

    /** Drops `editing` when the list no longer holds a rule at that index. */
    void dropStaleEditing(Filter f) {
        // The edit is dropped when the stored index is past the end of the list or now points at
        // an entry that is not a rule.
        if (editing >= 0 && (editing >= f.entries().size()
                || !(f.entries().get(editing) instanceof FilterEntry.RuleEntry))) {
            editing = -1;
        }
    }

    // Null-safe comparison of two optional flags.
    private static boolean sameFlag(@Nullable Boolean state, @Nullable Boolean value) {
        // Two nulls count as equal, so the "any" column is highlighted when the flag is unset.
        return state == null ? value == null : state.equals(value);
    }

    // ---- draft actions ----

    /** Replaces the draft, resyncing the enchant fields when the enchantment changed. */
    void setDraft(ItemRule rule) {
        // ItemRule.enchantment() is compared with Optional.equals, so switching between two
        // different enchantments also counts as a change.
        boolean enchantChanged = !draft.enchantment().equals(rule.enchantment());
        draft = rule;
        if (enchantChanged) {
            picker.syncEnchantFields();
        }
    }

    /** Predicate for the draft, recompiled only when the draft changes. */
    java.util.function.Predicate<ItemStack> draftPredicate() {
        // compiledFor starts null, so the first call always compiles. Later calls reuse the
        // predicate until the draft is no longer equal to the cached one.
        if (!draft.equals(compiledFor)) {
            compiledFor = draft;
            // An invalid draft is never compiled; it matches nothing.
            compiled = draft.isValid() ? draft.compile() : stack -> false;
        }
        return compiled;
    }

    private void toggleEnchantment() {
        // When an enchantment is set, the toggle clears it.
        if (draft.enchantment().isPresent()) {
            setDraft(draft.withEnchantment(Optional.empty()));
            return;
        }
        List<Holder<Enchantment>> list = picker.enchantments();
        // With no enchantments available, the toggle cannot be turned on.
        if (list.isEmpty()) {
            return;
        }
        // Prefers the enchantment whose key path is "fortune" and otherwise takes the first entry
        // in the list, always at level 1.
        Holder<Enchantment> first = list.stream()
                .filter(h -> h.unwrapKey().map(k -> k.location().getPath().equals("fortune")).orElse(false))
                .findFirst().orElse(list.getFirst());
        setDraft(draft.withEnchantment(Optional.of(
                new ItemRule.Enchant(first.unwrapKey().orElseThrow().location(), 1))));
    }

    private int durabilityMode() {
        // Maps no condition to 0, an "at least" condition to 1 and a "below" condition to 2.
        return draft.durability().map(d -> d.atLeast() ? 1 : 2).orElse(0);
    }

    private void setDurabilityMode(int mode) {
        // An existing percent is kept when switching modes; otherwise "below" starts at 25 and "at
        // least" at 50.
        int percent = draft.durability().map(ItemRule.Durability::percent).orElse(mode == 2 ? 25 : 50);
        setDraft(draft.withDurability(mode == 0 ? Optional.empty()
                : Optional.of(new ItemRule.Durability(mode == 1, percent))));
    }

    private void stepPercent(int delta) {
        draft.durability().ifPresent(d -> {
            // Shift reduces the step to one unit in the same direction.
            int step = Screen.hasShiftDown() ? Integer.signum(delta) : delta;
            int p = d.percent() + step;
            setDraft(draft.withDurability(Optional.of(
                    new ItemRule.Durability(d.atLeast(), p > 100 ? 1 : p < 1 ? 100 : p))));
        });
    }

    /** Reset clears the editor; while editing it cancels back to a blank new rule. */
    private void resetRule() {
        // Dropping the edit index here is what makes the button cancel an edit.
        editing = -1;
        setDraft(ItemRule.EMPTY);
        // setDraft only resyncs the picker when the enchantment changes, so this call reloads its
        // fields from the draft in every case.
        picker.syncEnchantFields();
        scopeBox.setValue("");
        conditions.clear();
        componentBox.setValue("");
    }

    /** Validates and submits the draft as a rule. */
    void submitRule() {
        // Repeats the checks behind the add button's active flag, since this method is
        // package-visible and may be called without the button.
        if (!draft.isValid() || !picker.enchantFieldValid() || !picker.levelFieldValid()) {
            return;
        }
        FilterEntry.RuleEntry entry = new FilterEntry.RuleEntry(draft, 0L);
        // The entry is registered for reveal before it is sent to the list.
        screen.selection().pendingReveal(entry);
        // An index of -1 asks for a new entry; otherwise the entry at that index is replaced.
        actions.sendEntries(editing, List.of(entry));
        editing = -1;
        setDraft(ItemRule.EMPTY);
        picker.syncEnchantFields();
        scopeBox.setValue("");
        conditions.clear();
        componentBox.setValue("");
        // After submitting, the editor is cleared and the view switches to the entry tab.
        screen.setTab(FilterScreen.Tab.ENTRY);
        screen.unfocus();
    }

    void edit(ItemRule rule, int index) {
        // Unlike preview, this records the index, so the add button saves over that entry.
        editing = index;
        setDraft(rule);
        picker.syncEnchantFields();
        scopeBox.setValue(rule.scope());
        loadComponent(rule.component());
        screen.openTab(FilterScreen.Tab.RULE);
    }

    void preview(ItemRule rule) {
        // The editing index is left as it was, so a later submit goes to whatever entry, if any,
        // was already being edited.
        screen.openTab(FilterScreen.Tab.RULE);
        setDraft(rule);
        picker.syncEnchantFields();
        scopeBox.setValue(rule.scope());
        loadComponent(rule.component());
    }

    /** Right-click on the visible percent button steps it down by ten. */
    boolean rightClickPercent(double mouseX, double mouseY) {
        // Only acts while the percent button is visible, which means a durability condition
        // exists.
        if (durabilityPercent.visible && durabilityPercent.isMouseOver(mouseX, mouseY)) {
            stepPercent(-10);
            return true;
        }
        return false;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY, int step) {
        // On the rule tab, scrolling over the picker's level field takes priority.
        if (screen.tab() == FilterScreen.Tab.RULE && picker.scrollLevel(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }
        if (durabilityPercent.visible && durabilityPercent.isMouseOver(mouseX, mouseY)) {
            // A scroll step of 1 lowers the percent by 5 (by 1 with Shift).
            stepPercent(-step * 5);
            return true;
        }
        return false;
    }

    // ---- render ----

    void render(net.minecraft.client.gui.GuiGraphics g) {
        net.minecraft.client.gui.Font font = font();
        int x = frame.left() + frame.ix(), y = frame.top();
        // The header at y + 56 shows whether an existing entry is being edited or a new one is
        // being built.
        GuiPaint.text(g, font, editing >= 0 ? FilterText.tr("rule.editing") : FilterText.tr("rule.new"),
                x, y + 50 + 6, GuiPaint.FG);

        for (ItemRule.Property p : ItemRule.Property.values()) {
            int ry = y + FilterLayout.COND_Y + p.ordinal() * FilterLayout.COND_ROW;
            // Properties left at "any" are drawn in the muted colour.
            boolean set = draft.flag(p) != null;
            GuiText.draw(g, font, FilterText.tr("rule.prop." + p.getSerializedName()),
                    x, ry + 1, 116, set ? GuiPaint.FG : GuiPaint.MUTED);
        }
        int ry = y + FilterLayout.COND_Y + ItemRule.Property.values().length * FilterLayout.COND_ROW + 3;
        if (draft.enchantment().isPresent()) {
            ry += 12;
            // The enchantment name is not flagged as invalid while its suggestions are open,
            // because the text is still being completed.
            boolean nameOk = picker.enchantFieldValid() || picker.suggestionsShown();
            int nameBorder = !nameOk ? GuiPaint.DANGER
                    : picker.enchantBox().isFocused() ? GuiPaint.ACCENT : GuiPaint.LINE;
            GuiPaint.box(g, x, ry, picker.enchantFieldW(), 12, GuiPaint.PANEL, nameBorder);
            int levelX = x + FilterLayout.IW - FilterLayout.LEVEL_W;
            // The "≥" sign sits just left of the level field.
            GuiPaint.text(g, font, Component.literal("≥"),
                    levelX - 3 - font.width("≥"), ry + 2, GuiPaint.MUTED);
            int levelBorder = !picker.levelFieldValid() ? GuiPaint.DANGER
                    : picker.levelBox().isFocused() ? GuiPaint.ACCENT : GuiPaint.LINE;
            GuiPaint.box(g, levelX, ry, FilterLayout.LEVEL_W, 12, GuiPaint.PANEL, levelBorder);
            ry++;
        } else {
            // Without an enchantment, "any" is shown right-aligned where the fields would be.
            GuiPaint.textRight(g, font, FilterText.tr("rule.any"), x + FilterLayout.IW, ry + 2, GuiPaint.DISABLED);
        }
        ry += 14;
        GuiText.draw(g, font, FilterText.tr("rule.durability"), x, ry + 1, 122,
                draft.durability().isPresent() ? GuiPaint.FG : GuiPaint.MUTED);
        ry += 14;
        GuiPaint.text(g, font, FilterText.tr("rule.scope"), x, ry + 3,
                draft.scope().isEmpty() ? GuiPaint.MUTED : GuiPaint.FG);
        int scopeX = x + font.width(FilterText.tr("rule.scope")) + 5;
        // Invalid takes precedence over focus when choosing the border colour.
        int border = !draft.validScope() ? GuiPaint.DANGER
                : scopeBox.isFocused() ? GuiPaint.ACCENT : GuiPaint.LINE;
        GuiPaint.box(g, scopeX, ry, x + FilterLayout.IW - scopeX, 12, GuiPaint.PANEL, border);
        ry += 15;
        // condition chips; unparseable ones are drawn in the danger colour
        for (int i = 0; i < conditions.size(); i++) {
            int cy = ry + i * CHIP_H;
            // Each chip is parsed again every frame; a chip that parses shows its summary, and one
            // that does not shows its raw text.
            ComponentQuery query = ComponentQuery.parse(conditions.get(i));
            GuiPaint.box(g, x, cy, FilterLayout.IW, 11, GuiPaint.BUTTON,
                    query == null ? GuiPaint.DANGER : GuiPaint.BUTTON_BORDER);
            GuiText.draw(g, font, Component.literal(query == null ? conditions.get(i) : query.summary()),
                    x + 4, cy + 2, 180, query == null ? GuiPaint.DANGER : GuiPaint.FG);
        }
        ry += conditions.size() * CHIP_H;
        GuiPaint.text(g, font, FilterText.tr("rule.component"), x, ry + 3,
                draft.component().isEmpty() ? GuiPaint.MUTED : GuiPaint.FG);
        int componentX = x + font.width(FilterText.tr("rule.component")) + 5;
        int componentBorder = !draft.validComponent() ? GuiPaint.DANGER
                : componentBox.isFocused() ? GuiPaint.ACCENT : GuiPaint.LINE;
        GuiPaint.box(g, componentX, ry, x + FilterLayout.IW - componentX, 12, GuiPaint.PANEL, componentBorder);

        ry += 17;
        // While a popup is open the summary is skipped, since the popup would cover it.
        if (suggestionsShown()) {
            return;
        }
        // The summary must stop above the bottom button row, with a 3-pixel gap.
        int limit = y + frame.innerBottom() - FilterLayout.BTN_H - 3;
        renderSummary(g, x, ry, limit);
    }

    /** The rule-tab body below the fields: validation errors, or the live rule
     * summary and the inventory count. */
    private void renderSummary(net.minecraft.client.gui.GuiGraphics g, int x, int ry, int limit) {
        net.minecraft.client.gui.Font font = font();
        // Only the first failing check is shown, in the same order as the add button's tooltip.
        if (draft.isEmpty()) {
            // Rows are 10 pixels high, so the space left, divided by 10, gives the number of lines
            // available.
            GuiText.wrap(g, font, FilterText.tr("rule.empty"), x, ry, FilterLayout.IW,
                    (limit - ry) / 10, GuiPaint.DISABLED);
        } else if (!draft.validScope()) {
            GuiText.wrap(g, font, FilterText.tr("rule.scope.invalid"), x, ry, FilterLayout.IW,
                    (limit - ry) / 10, GuiPaint.DANGER);
        } else if (!draft.validComponent()) {
            GuiText.wrap(g, font, FilterText.tr("rule.component.invalid"), x, ry, FilterLayout.IW,
                    (limit - ry) / 10, GuiPaint.DANGER);
        } else if (!picker.enchantFieldValid()) {
            GuiText.wrap(g, font, FilterText.tr("rule.enchantment.invalid"), x, ry, FilterLayout.IW,
                    (limit - ry) / 10, GuiPaint.DANGER);
        } else if (!picker.levelFieldValid()) {
            GuiText.wrap(g, font, FilterText.tr("rule.level.invalid"), x, ry, FilterLayout.IW,
                    (limit - ry) / 10, GuiPaint.DANGER);
        } else {
            // One line is kept for the inventory count: with 55 pixels left there are 5 lines, and
            // the rule text gets max(1, 5 - 1) = 4. The returned height moves the count below the
            // text.
            int used = GuiText.wrap(g, font, FilterText.ruleText(draft), x, ry, FilterLayout.IW,
                    Math.max(1, (limit - ry) / 10 - 1), GuiPaint.RULE_TEXT);
            // Counts the shown inventory stacks that match the cached draft predicate.
            int n = InventoryArea.matches(screen, draftPredicate());
            GuiText.wrap(g, font, FilterText.tr("rule.inventory", n), x, ry + used, FilterLayout.IW,
                    (limit - ry - used) / 10, GuiPaint.MUTED);
        }
    }
}
