/*
 * Drives the enchantment part of a filter rule: a name field with a dropdown of registered
 * enchantments and a digits-only level field. Typing in the name field searches the enchantments
 * through EnchantSearch, and picking a suggestion writes a new Enchant into the RuleTab draft
 * while keeping its level, then resets the field to the display name. Typed levels are parsed and
 * written to the draft. addWidgets creates both boxes, so it has to run before refresh and the hit
 * tests, which read the boxes directly. FilterScreen forwards focus, click, key, wheel, tooltip
 * and popup drawing here, and the popup state (suggesting, suggestions, suggestSel, suggestTop) is
 * shared across those handlers.
 */
package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.filter.ItemRule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Enchant rule fields plus suggestions. FilterScreen owns edit boxes, focus, and tab visibility. */
final class EnchantPicker {

    /**
     * One shared stack drawn as the icon on every suggestion row.
     */
    private static final ItemStack BOOK = new ItemStack(Items.ENCHANTED_BOOK);

    private final FilterScreen screen;
    private final FilterFrame frame;  // same frame instance FilterScreen lays widgets from
    private final RuleTab rule;
    /**
     * Filled lazily by enchantments() and kept afterwards; null means it has not been built yet.
     */
    @Nullable
    private List<Holder<Enchantment>> enchantments;

    private EditBox enchantBox;
    private EditBox levelBox;
    /**
     * Last raw text typed into the level box, so a level box rebuilt by addWidgets keeps
     * unfinished input.
     */
    private String levelText = "1";
    /**
     * True while the popup is open; suggestionsShown adds more conditions before the popup is
     * drawn or hit-tested.
     */
    private boolean suggesting;
    private List<Holder<Enchantment>> suggestions = List.of();
    /**
     * suggestSel is the absolute index of the highlighted suggestion and suggestTop is the index
     * of the first visible row.
     */
    private int suggestSel;
    private int suggestTop;
    /**
     * Set only inside setEnchantText so the enchant box responder can tell a programmatic setValue
     * from typing.
     */
    private boolean syncingFields;

    EnchantPicker(FilterScreen screen, RuleTab rule) {
        this.screen = screen;
        this.frame = screen.frame();
        this.rule = rule;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    private ItemRule draft() {
        return rule.draft();
    }

    void addWidgets() {
        suggesting = false;
        // The responder runs on every text change, so typing reopens and refilters the popup,
        // except while a sync is writing the field.
        enchantBox = screen.box(FilterText.tr("rule.enchantment"), 256, enchantDisplay(), value -> {
            if (!syncingFields) openSuggestions();
        });
        levelBox = screen.box(FilterText.tr("rule.level"), 3, levelText, this::typedLevel);
        // Only digits are accepted; empty text still passes this filter.
        levelBox.setFilter(value -> value.chars().allMatch(c -> c >= '0' && c <= '9'));
    }

    EditBox enchantBox() {
        return enchantBox;
    }

    EditBox levelBox() {
        return levelBox;
    }

    /** Shows/positions the two-part field while RuleTab owns its normal rows. */
    int refresh(int px, int ry, boolean enchant) {
        EditBox enchantBox = this.enchantBox;
        levelBox.visible = enchant;
        enchantBox.visible = enchant;
        if (!enchant) suggesting = false;
        if (enchant) {
            // The fields sit one 12px row below ry. For example, ry 40 places the boxes at y 54
            // and returns 53, while hidden fields return ry unchanged.
            ry += 12;
            enchantBox.setPosition(px + 4, ry + 2);
            enchantBox.setWidth(enchantFieldW() - 8);
            // The level box is right-aligned, starting LEVEL_W before the inner width's right edge
            // with a 4px inset, and is a fixed 20px wide.
            levelBox.setPosition(px + FilterLayout.IW - FilterLayout.LEVEL_W + 4, ry + 2);
            levelBox.setWidth(20);
            ry += 1;
        }
        return ry;
    }

    /** Mirrors draft enchantment into visible fields and closes suggestions. */
    void syncEnchantFields() {
        if (enchantBox == null || levelBox == null) return;
        suggesting = false;
        setEnchantText(enchantDisplay());
        // The draft's minimum level, or 1 when the draft has no enchantment.
        int level = draft().enchantment().map(ItemRule.Enchant::minLevel).orElse(1);
        // Preserve typed unfinished values; replace only invalid/stale level.
        if (EnchantSearch.parseLevel(levelBox.getValue()).orElse(-1) != level) {
            levelBox.setValue(Integer.toString(level));
        }
    }

    /** setValue also fires responder; guard so programmatic sync does not reopen suggestions. */
    private void setEnchantText(String text) {
        // The finally block clears the flag even if setValue throws, so later typing still opens
        // suggestions.
        syncingFields = true;
        try {
            enchantBox.setValue(text);
        } finally {
            syncingFields = false;
        }
    }

    /** Cached list of registered enchantments, sorted by display name. */
    List<Holder<Enchantment>> enchantments() {
        // Built once. If no client level is loaded, the empty list is cached and stays empty for
        // this picker.
        if (enchantments == null) {
            List<Holder<Enchantment>> list = new ArrayList<>();
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != null) {
                minecraft.level.registryAccess().registry(Registries.ENCHANTMENT)
                        .ifPresent(registry -> registry.holders().forEach(list::add));
            }
            list.sort(Comparator.comparing(h -> h.value().description().getString()));
            enchantments = list;
        }
        return enchantments;
    }

    @Nullable
    private Holder<Enchantment> draftEnchantment() {
        // A linear scan of the cached list by registry location. It yields null when the draft has
        // no enchantment or the id is not registered.
        ResourceLocation id = draft().enchantment().map(ItemRule.Enchant::id).orElse(null);
        if (id == null) return null;
        for (Holder<Enchantment> holder : enchantments()) {
            if (holder.unwrapKey().map(k -> k.location().equals(id)).orElse(false)) return holder;
        }
        return null;
    }

    static String enchantName(Holder<Enchantment> holder) {
        return holder.value().description().getString();
    }

    private static String enchantId(Holder<Enchantment> holder) {
        // Empty when the holder has no registry key.
        return holder.unwrapKey().map(k -> k.location().toString()).orElse("");
    }

    /** Display name of the draft enchantment, or its raw id when it is not in the registry. */
    private String enchantDisplay() {
        if (draft().enchantment().isEmpty()) return "";
        Holder<Enchantment> holder = draftEnchantment();
        // An unregistered id falls back to its raw text, so the field still shows something.
        return holder != null ? enchantName(holder) : draft().enchantment().get().id().toString();
    }

    boolean enchantFieldValid() {
        // A half-typed query counts as invalid until a suggestion is picked or the text is
        // restored to the display name.
        return draft().enchantment().isEmpty() || enchantBox == null
                || enchantBox.getValue().equals(enchantDisplay());
    }

    boolean levelFieldValid() {
        return draft().enchantment().isEmpty() || levelBox == null
                || EnchantSearch.parseLevel(levelBox.getValue()).isPresent();
    }

    int enchantFieldW() {
        // Width of the name field's container: 170 minus the "≥" glyph width and 6px. refresh
        // takes off another 8px for the box itself.
        return 170 - font().width("≥") - 6;
    }

    private void openSuggestions() {
        // Suggestions only open while the draft already has an enchantment.
        if (draft().enchantment().isEmpty() || enchantBox == null) {
            suggesting = false;
            return;
        }
        // Field showing the selected display name searches with an empty query.
        String text = enchantBox.getValue();
        // If the field shows "Sharpness" and that is the draft, the query is empty and every
        // enchantment is listed; if it shows "sha", that text is searched.
        String query = text.equals(enchantDisplay()) ? "" : text;
        suggestions = EnchantSearch.search(enchantments(),
                EnchantPicker::enchantName, EnchantPicker::enchantId, query);
        suggestSel = 0;
        suggestTop = 0;
        // The popup opens only when the search found something, and the selection and scroll start
        // at the top.
        suggesting = !suggestions.isEmpty();
    }

    private void closeSuggestions() {
        suggesting = false;
        // Closing reverts unfinished text to the display name, and setEnchantText keeps that write
        // from reopening the popup.
        if (enchantBox != null && !enchantBox.getValue().equals(enchantDisplay())) {
            setEnchantText(enchantDisplay());
        }
    }

    private void pickSuggestion(Holder<Enchantment> holder) {
        // Switching enchantment keeps the current minimum level, or uses 1 if none is set.
        int level = draft().enchantment().map(ItemRule.Enchant::minLevel).orElse(1);
        ResourceLocation id = holder.unwrapKey().orElseThrow().location();
        rule.setDraft(draft().withEnchantment(Optional.of(new ItemRule.Enchant(id, level))));
        suggesting = false;
        setEnchantText(enchantDisplay());
    }

    /** Clamps selection and scrolls only when it leaves the visible 7-slot window. */
    private void moveSuggestion(int direction) {
        // The selection is clamped to the list. In a 7-row window with top 0, moving the selection
        // from 6 to 7 sets top to 1.
        suggestSel = Math.max(0, Math.min(suggestions.size() - 1, suggestSel + direction));
        if (suggestSel < suggestTop) {
            suggestTop = suggestSel;
        } else if (suggestSel >= suggestTop + FilterLayout.SUGGEST_ROWS) {
            suggestTop = suggestSel - FilterLayout.SUGGEST_ROWS + 1;
        }
    }

    /** Applies a parsed level to the draft enchantment when it changed. */
    private void typedLevel(String value) {
        // Stored even when it does not parse, so addWidgets can restore the raw text.
        levelText = value;
        // The draft changes only when the text parses, an enchantment exists and the level
        // differs, so syncing a matching value writes nothing.
        EnchantSearch.parseLevel(value).ifPresent(level -> draft().enchantment().ifPresent(e -> {
            if (e.minLevel() != level) {
                rule.setDraft(draft().withEnchantment(Optional.of(new ItemRule.Enchant(e.id(), level))));
            }
        }));
    }

    /** Steps the level by writing the level field's text. */
    private void stepLevel(int delta) {
        draft().enchantment().ifPresent(e -> {
            // Steps from the typed value, or from the draft's level if the text does not parse.
            // Writing the field fires typedLevel, which updates the draft.
            int current = EnchantSearch.parseLevel(levelBox.getValue()).orElse(e.minLevel());
            levelBox.setValue(Integer.toString(EnchantSearch.stepLevel(current, delta)));
        });
    }

    private static void selectAll(EditBox box) {
        // Moving the cursor to the end and then anchoring at 0 selects all the text, so typing
        // replaces it.
        box.moveCursorToEnd(false);
        box.setHighlightPos(0);
    }

    /** Open suggestions automatically on field focus; close and restore text on focus loss. */
    void focusChanged(@Nullable GuiEventListener before, @Nullable GuiEventListener listener) {
        // The old focus is handled first, so leaving the enchant box restores its text before the
        // new box is selected.
        if (before != null && before == enchantBox) closeSuggestions();
        if (listener != null && listener == enchantBox) {
            selectAll(enchantBox);
            openSuggestions();
        } else if (listener != null && listener == levelBox) {
            selectAll(levelBox);
        }
    }

    private int suggestX() {
        return frame.left() + frame.ix();
    }

    private int suggestY() {
        // Draw below the 12px enchant field container.
        return enchantBox.getY() - 2 + 12 - 1;
    }

    private int suggestVisible() {
        return Math.min(FilterLayout.SUGGEST_ROWS, suggestions.size());
    }

    private int suggestH() {
        // Visible rows plus 2px of border, plus a "more" line when the list is longer than the
        // window.
        return suggestVisible() * FilterLayout.SUGGEST_ROW + 2
                + (suggestions.size() > FilterLayout.SUGGEST_ROWS ? FilterLayout.SUGGEST_MORE_H : 0);
    }

    boolean suggestionsShown() {
        // This also requires the rule tab and a visible field, so a popup left open on another tab
        // is neither drawn nor hit.
        return suggesting && screen.tab() == FilterScreen.Tab.RULE
                && enchantBox.visible && !suggestions.isEmpty();
    }

    private boolean overSuggestions(double mouseX, double mouseY) {
        return suggestionsShown()
                && mouseX >= suggestX() && mouseX < suggestX() + FilterLayout.IW
                && mouseY >= suggestY() && mouseY < suggestY() + suggestH();
    }

    private int suggestionAt(double mouseX, double mouseY) {
        if (!overSuggestions(mouseX, mouseY)) return -1;
        // Subtracting 1 skips the top border, and adding suggestTop turns the visible row into an
        // absolute index. Points below the last row, such as the "more" line, give -1.
        int row = (int) Math.floor((mouseY - suggestY() - 1) / FilterLayout.SUGGEST_ROW);
        return row >= 0 && row < suggestVisible() ? suggestTop + row : -1;
    }

    private boolean overEnchantField(double mouseX, double mouseY) {
        int x = frame.left() + frame.ix();
        // Hit area is the 12px container from the frame's inner left edge, not the edit box's own
        // bounds.
        int y = enchantBox.getY() - 2;
        return enchantBox.visible && mouseX >= x && mouseX < x + enchantFieldW()
                && mouseY >= y && mouseY < y + 12;
    }

    private boolean overLevelField(double mouseX, double mouseY) {
        int x = frame.left() + frame.ix() + FilterLayout.IW - FilterLayout.LEVEL_W;
        int y = levelBox.getY() - 2;
        return levelBox.visible && mouseX >= x && mouseX < x + FilterLayout.LEVEL_W
                && mouseY >= y && mouseY < y + 12;
    }

    /** Consume suggestion popup clicks; outside click closes it and leaves normal click to FilterScreen. */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (suggestionsShown()) {
            if (overSuggestions(mouseX, mouseY)) {
                int index = suggestionAt(mouseX, mouseY);
                // Only the left button picks, but any click inside the popup is consumed.
                if (index >= 0 && button == 0) pickSuggestion(suggestions.get(index));
                return true;
            }
            // A click outside both the popup and the field closes the popup but returns false, so
            // the screen still handles the click.
            if (!enchantBox.isMouseOver(mouseX, mouseY)) closeSuggestions();
        }
        return false;
    }

    /** Reopens suggestions on a click into the already focused enchant field. */
    void reopenOnClick(double mouseX, double mouseY) {
        // Focus alone does not reopen the popup after Esc or a pick; a click on the focused field
        // while it is closed does.
        if (screen.getFocused() == enchantBox && enchantBox.isMouseOver(mouseX, mouseY) && !suggesting) {
            openSuggestions();
        }
    }

    /** Intercept keys while enchant field has focus so ESC closes popup before closing FilterScreen. */
    boolean keyPressed(EditBox box, int keyCode, boolean enter) {
        boolean arrow = keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN;
        if (box == enchantBox && suggestionsShown()) {
            if (arrow) {
                moveSuggestion(keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1);
                return true;
            }
            // suggestSel is always a valid index here, because openSuggestions resets it to 0
            // whenever the list is replaced and moveSuggestion clamps it.
            if (enter || keyCode == GLFW.GLFW_KEY_TAB) {   // Enter or Tab
                pickSuggestion(suggestions.get(suggestSel));
                return true;
            }
            // Returning true keeps this Escape from reaching the screen's own close handling.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {   // ESC stays inside screen
                closeSuggestions();
                return true;
            }
        } else if (box == enchantBox && arrow) {
            // Returns true even when the search finds nothing and the popup stays closed.
            openSuggestions();   // arrow keys bring closed popup back
            return true;
        }
        return false;
    }

    /** Wheel scrolls the suggestion window while the pointer is over the popup. */
    boolean scrollSuggestions(double mouseX, double mouseY, int step) {
        if (overSuggestions(mouseX, mouseY)) {
            // Top is clamped to the range 0 to size minus SUGGEST_ROWS, so with 10 items and 7
            // rows it stays between 0 and 3. Lists that fit the window stay at 0, and the
            // selection does not move.
            suggestTop = Math.max(0, Math.min(suggestions.size() - FilterLayout.SUGGEST_ROWS,
                    suggestTop + step));
            return true;
        }
        return false;
    }

    /** Wheel over the level field steps the level, by 10 with shift held. */
    boolean scrollLevel(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!overLevelField(mouseX, mouseY)) return false;
        // The vertical wheel takes precedence and the horizontal one is used only when vertical is
        // zero. Only the sign counts, and the event is consumed over the field even at zero.
        double amount = scrollY != 0 ? scrollY : scrollX;
        if (amount != 0) stepLevel((int) Math.signum(amount) * (Screen.hasShiftDown() ? 10 : 1));
        return true;
    }

    /** Suggestion name/id, enchant field hint, or level hint; false lets generic hint answer rest. */
    boolean tooltip(int mouseX, int mouseY) {
        // The popup claims the tooltip even between rows, so the field hints do not show through
        // it.
        if (overSuggestions(mouseX, mouseY)) {
            int index = suggestionAt(mouseX, mouseY);
            if (index >= 0) {
                Holder<Enchantment> holder = suggestions.get(index);
                // Name plus registry id.
                screen.setTooltipForNextRenderPass(List.of(
                        Component.literal(enchantName(holder)).getVisualOrderText(),
                        Component.literal(enchantId(holder)).withColor(GuiPaint.DISABLED)
                                .getVisualOrderText()));
            }
            return true;
        }
        // Field hints appear only while the popup is not covering them, wrapped at 220px.
        if (screen.tab() == FilterScreen.Tab.RULE && !suggestionsShown()) {
            if (overEnchantField(mouseX, mouseY)) {
                screen.setTooltipForNextRenderPass(font().split(
                        FilterText.tr("rule.enchantment.field.tooltip"), 220));
                return true;
            }
            if (overLevelField(mouseX, mouseY)) {
                screen.setTooltipForNextRenderPass(font().split(
                        FilterText.tr("rule.level.tooltip"), 220));
                return true;
            }
        }
        return false;
    }

    /** Draws the suggestion popup above the other widgets. */
    void renderSuggestions(GuiGraphics g, int mouseX, int mouseY) {
        if (!suggestionsShown()) return;
        int x = suggestX();
        int y = suggestY();
        int h = suggestH();
        // Uses the same empty-query rule as openSuggestions, but the text is stripped and folded
        // so it can be matched against the folded name when highlighting.
        String query = enchantBox.getValue().equals(enchantDisplay())
                ? "" : EnchantSearch.fold(enchantBox.getValue().strip());
        int hover = suggestionAt(mouseX, mouseY);

        g.pose().pushPose();
        // Raised on z so the popup draws over the widgets and item icons beneath it.
        g.pose().translate(0f, 0f, 400f);
        // Drop shadow below the popup.
        g.fill(x + 1, y + h, x + FilterLayout.IW + 1, y + h + 2, GuiPaint.BEVEL_DARK);
        GuiPaint.box(g, x, y, FilterLayout.IW, h, GuiPaint.INSET, GuiPaint.ACCENT);

        for (int i = 0; i < suggestVisible(); i++) {
            int index = suggestTop + i;
            Holder<Enchantment> holder = suggestions.get(index);
            int ry = y + 1 + i * FilterLayout.SUGGEST_ROW;
            // When the selected row is also hovered, the selection colour wins.
            if (index == suggestSel) {
                g.fill(x + 1, ry, x + FilterLayout.IW - 1, ry + FilterLayout.SUGGEST_ROW,
                        GuiPaint.mix(GuiPaint.INSET, GuiPaint.ACCENT, 0.22f));
            } else if (index == hover) {
                g.fill(x + 1, ry, x + FilterLayout.IW - 1, ry + FilterLayout.SUGGEST_ROW, GuiPaint.ROW_HOVER);
            }
            // Enchanted book instead of stackless enchantment icon.
            g.pose().pushPose();
            g.pose().translate(x + 3, ry + 1, 0f);
            // 0.625 scales the 16px item down to 10px to fit a row.
            g.pose().scale(0.625f, 0.625f, 1f);
            g.renderFakeItem(BOOK, 0, 0);
            g.pose().popPose();
            renderSuggestionText(g, holder, query, x + 16, ry + 2, x + FilterLayout.IW - 4);
        }
        // Counts rows beyond the window regardless of scroll position, so 10 results with 7 rows
        // always shows 3.
        int more = suggestions.size() - suggestVisible();
        if (more > 0) {
            GuiText.draw(g, font(), FilterText.tr("rule.enchantment.more", more),
                    x + 4, y + 1 + suggestVisible() * FilterLayout.SUGGEST_ROW + 1,
                    190, GuiPaint.DISABLED);
        }
        g.pose().popPose();
    }

    /** Highlights the folded query match inside visible name, then fills right side with registry id. */
    private void renderSuggestionText(GuiGraphics g, Holder<Enchantment> holder, String query,
                                      int left, int ty, int right) {
        Font font = font();
        String name = enchantName(holder);
        ResourceLocation key = holder.unwrapKey().map(k -> k.location()).orElse(null);
        // Ids in the "minecraft" namespace show only their path; others show the full id.
        String id = key == null ? ""
                : key.getNamespace().equals("minecraft") ? key.getPath() : key.toString();
        int avail = right - left;
        int nameW = font.width(name);
        int idW = font.width(id);
        int gap = 6;
        // The name may use the full width, and the id is drawn only if it fits in what remains
        // after a 6px gap.
        int nameSpace = Math.min(nameW, avail);

        String folded = EnchantSearch.fold(name);
        // The highlight is used only when folding keeps the length, so an index in the folded name
        // points at the same character of the original name.
        int at = !query.isEmpty() && folded.length() == name.length() ? folded.indexOf(query) : -1;
        // Only a name that fits in full is split. For example, a match at 2 with query length 3
        // splits a 9-character name into characters 0–1, 2–4 and 5–8. Longer names are drawn
        // plain, clipped to nameSpace.
        if (at >= 0 && nameW <= nameSpace) {
            int end = at + query.length();
            int cx = left;
            GuiPaint.text(g, font, Component.literal(name.substring(0, at)), cx, ty, GuiPaint.FG);
            cx += font.width(name.substring(0, at));
            GuiPaint.text(g, font, Component.literal(name.substring(at, end)), cx, ty, GuiPaint.ACCENT);
            cx += font.width(name.substring(at, end));
            GuiPaint.text(g, font, Component.literal(name.substring(end)), cx, ty, GuiPaint.FG);
        } else {
            GuiText.draw(g, font, Component.literal(name), left, ty, nameSpace, GuiPaint.FG);
        }

        // With avail 150 and a 90px name, idSpace is 54, so a 60px id is skipped.
        int idSpace = avail - nameSpace - gap;
        if (!id.isEmpty() && idW <= idSpace) {
            GuiPaint.text(g, font, Component.literal(id), right - idW, ty, GuiPaint.DISABLED);
        }
    }

    /** Suggestion names in row order while the popup is shown, otherwise empty. */
    List<String> suggestionLabels() {
        // Returns an empty list while the popup is hidden, so callers never see a closed popup's
        // leftover list.
        return suggestionsShown()
                ? suggestions.stream().map(EnchantPicker::enchantName).toList() : List.of();
    }
}
