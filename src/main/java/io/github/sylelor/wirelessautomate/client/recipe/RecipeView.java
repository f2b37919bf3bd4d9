/*
 * Draws the editing pane for the selected recipe from RecipeEdit's current draft. It covers a
 * header with the name, shape and state pill, the 3x3 ingredient grid, the result slot with its
 * count, and either the slot inspector or a note for a disabled recipe. It also builds tooltips
 * for grid slots and the result. Hit testing is left to the screen (gridSlotAt, overResult,
 * clearButtonX), and all edit state is read from RecipeEdit, so the class holds only those two
 * references. render expects a non-null draft, while tooltipAt checks for one.
 */
package io.github.sylelor.wirelessautomate.client.recipe;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.RecipeEditorSnapshot;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeDraft;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/** The main pane: recipe header with state pill, the 3x3 grid, result plus count, and the slot inspector. */
final class RecipeView {

    private final RecipeEditorScreen screen;
    private final RecipeEdit edit;

    RecipeView(RecipeEditorScreen screen, RecipeEdit edit) {
        this.screen = screen;
        this.edit = edit;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    void render(GuiGraphics g, int x, int y, RecipeEditorSnapshot.Row row, int mouseX, int mouseY) {
        RecipeDraft draft = edit.draft();
        // A disabled draft mutes and dims every section and turns off slot selection and hover
        // feedback.
        boolean off = draft.disabled();
        renderHeader(g, x, y, row, draft);
        renderGrid(g, x, y, draft, off, mouseX, mouseY);
        renderResult(g, x, y, row, draft, off);
        if (off) { // the inspector becomes the explanatory note for a deactivated recipe
            GuiText.wrap(g, font(), RecipeEditorScreen.tr("disabled_hint"),
                    x + RecipeLayout.X0 + 4, y + RecipeLayout.INSPECT_Y + 2,
                    194, 3, GuiPaint.MUTED);
        } else {
            renderInspector(g, x, y, draft);
        }
    }

    private void renderHeader(GuiGraphics g, int x, int y, RecipeEditorSnapshot.Row row, RecipeDraft draft) {
        Font font = font();
        // Unsaved edits override the stored state in both the label and the colour. Otherwise the
        // translation key is "state." plus the lowercased enum name.
        boolean dirty = edit.dirty();
        Component state = dirty ? RecipeEditorScreen.tr("state.unsaved")
                : RecipeEditorScreen.tr("state." + row.state().name().toLowerCase(Locale.ROOT));
        int stateColor = dirty ? GuiPaint.WARN : RecipePaint.stateColor(row.state());
        // The pill has 4 px padding on each side of the label and is right-aligned to the pane's
        // right edge.
        int pillW = font.width(state) + 8;
        int pillX = x + RecipeLayout.X0 + RecipeLayout.RW - pillW;
        GuiPaint.pill(g, pillX, y + 20, pillW, 11, GuiPaint.BEVEL_LIGHT, stateColor);
        GuiPaint.text(g, font, state, pillX + 4, y + 22, stateColor);

        // The recipe name gets the width left of the pill, minus a 4 px gap, and GuiText.draw fits
        // it to that width.
        GuiText.draw(g, font, RecipeItems.resultStack(row).getHoverName(),
                x + RecipeLayout.X0, y + 22, pillX - 4 - (x + RecipeLayout.X0), GuiPaint.FG);
        // Maps the draft's shape to its translation key. The subtitle then appends " · " and the
        // recipe id path.
        Component shape = RecipeEditorScreen.tr(switch (draft.shape()) {
            case SHAPED -> "shaped";
            case SHAPELESS -> "shapeless";
            case RING -> "ring";
        });
        GuiText.draw(g, font, shape.copy().append(" · " + row.id().getPath()),
                x + RecipeLayout.X0, y + 32, RecipeLayout.RW, GuiPaint.MUTED);
        if (row.divergent()) { // up to 2 lines below the subtitle line
            GuiText.wrap(g, font, RecipeEditorScreen.tr("divergent"),
                    x + RecipeLayout.X0, y + 42,
                    RecipeLayout.RW, 2, GuiPaint.WARN);
        }
    }

    private void renderGrid(GuiGraphics g, int x, int y, RecipeDraft draft, boolean off, int mouseX, int mouseY) {
        // Index of the grid slot under the cursor. It only matches 0..8 when the cursor is over a
        // slot.
        int hover = screen.gridSlotAt(mouseX, mouseY);
        for (int i = 0; i < 9; i++) {
            // Slots are 18 px apart in row-major order. For example, i = 5 is column 2, row 1,
            // which is offset (36, 18).
            int sx = x + RecipeLayout.GRID_X + (i % 3) * 18;
            int sy = y + RecipeLayout.GRID_Y + (i / 3) * 18;
            // When the recipe is disabled, neither the selected nor the hovered slot is
            // highlighted.
            boolean selected = i == edit.selectedSlot() && !off;
            if (draft.locked(i)) { // ring center
                RecipePaint.lockedCenter(g, sx, sy, off);
                continue;
            }
            // Three backgrounds: a light fill with an accent outline for the selected slot, a
            // hover fill with a dark top and left edge, or a plain slot.
            if (selected) {
                g.fill(sx, sy, sx + 18, sy + 18, GuiPaint.BEVEL_LIGHT);
                GuiPaint.outline(g, sx, sy, 18, 18, GuiPaint.ACCENT);
            } else if (hover == i && !off) {
                g.fill(sx, sy, sx + 18, sy + 18, GuiPaint.ROW_HOVER);
                g.fill(sx, sy, sx + 18, sy + 1, GuiPaint.BEVEL_DARK);
                g.fill(sx, sy, sx + 1, sy + 18, GuiPaint.BEVEL_DARK);
            } else {
                GuiPaint.slot(g, sx, sy);
            }
            RecipeSlot slot = draft.slots().get(i);
            // The drawn item comes from RecipeEdit.shownItem, not straight from the slot, so a tag
            // slot can still show an item.
            Item item = edit.shownItem(i, slot);
            if (item != Items.AIR) {
                g.renderItem(new ItemStack(item), sx + 1, sy + 1);
                // The translucent overlay mutes the item. The overlay matches the slot background
                // colour and is heavier (176 vs 96) when the recipe is disabled.
                RecipePaint.overlay(g, sx + 1, sy + 1, 16, 16,
                        selected ? GuiPaint.BEVEL_LIGHT : GuiPaint.INSET, off ? 176 : 96);
            }
            if (slot.kind() == RecipeSlot.Kind.TAG) RecipePaint.tagMark(g, sx, sy, off);
        }
    }

    private void renderResult(GuiGraphics g, int x, int y, RecipeEditorSnapshot.Row row, RecipeDraft draft, boolean off) {
        Font font = font();
        RecipePaint.arrow(g, x + RecipeLayout.ARROW_X, y + RecipeLayout.ARROW_Y, off ? GuiPaint.DISABLED : GuiPaint.MUTED);
        int ox = x + RecipeLayout.OUT_X;
        int oy = y + RecipeLayout.OUT_Y;
        GuiPaint.inset(g, ox, oy, RecipeLayout.OUT_SIZE, RecipeLayout.OUT_SIZE);
        ItemStack result = RecipeItems.resultStack(row); // result of the selected recipe's row
        g.renderItem(result, ox + 5, oy + 5);
        // A disabled recipe dims the result and hides the quantity. Otherwise the quantity appears
        // only for counts above 1, like a stack size.
        if (off) {
            RecipePaint.overlay(g, ox + 5, oy + 5, 16, 16, GuiPaint.INSET, 176);
        } else if (draft.count() > 1) {
            Component qty = Component.literal(String.valueOf(draft.count()));
            g.pose().pushPose();
            g.pose().translate(0, 0, 200); // draw the count above the rendered item
            // Right-aligns the number 2 px inside the result box's right edge, near its bottom.
            GuiPaint.text(g, font, qty, ox + RecipeLayout.OUT_SIZE - 2 - font.width(qty), oy + RecipeLayout.OUT_SIZE - 9, GuiPaint.FG);
            g.pose().popPose();
        }
        if (edit.ring()) { // ring recipes show the center note instead of a count
            // The note's width spans from the text start to the pane's right edge, and it wraps to
            // at most 4 lines.
            GuiText.wrap(g, font, RecipeEditorScreen.tr("ring.center"),
                    x + RecipeLayout.STEP_X - 4, y + RecipeLayout.OUT_Y - 4, x + RecipeLayout.X0 + RecipeLayout.RW - (x + RecipeLayout.STEP_X - 4), 4,
                    off ? GuiPaint.DISABLED : GuiPaint.MUTED);
        } else {
            // Chooses the singular key for a count of one and the plural key, with the number, for
            // any other count.
            Component count = draft.count() == 1 ? RecipeEditorScreen.tr("count.one")
                    : RecipeEditorScreen.tr("count", draft.count());
            GuiText.draw(g, font, count, x + RecipeLayout.STEP_X + 16, y + RecipeLayout.OUT_Y + 9, x + RecipeLayout.X0 + RecipeLayout.RW - (x + RecipeLayout.STEP_X + 16),
                    off ? GuiPaint.DISABLED : GuiPaint.MUTED);
        }
    }

    private void renderInspector(GuiGraphics g, int x, int y, RecipeDraft draft) {
        Font font = font();
        int selectedSlot = edit.selectedSlot();
        GuiPaint.inset(g, x + RecipeLayout.X0, y + RecipeLayout.INSPECT_Y,
                RecipeLayout.RW, RecipeLayout.INSPECT_H);
        // selectedSlot indexes the draft's slots directly, so it must stay within the slot list.
        RecipeSlot slot = draft.slots().get(selectedSlot);
        // The value's colour and form depend on the slot kind: a muted empty label, the item's
        // name, or the tag id prefixed with '#'.
        MutableComponent value = switch (slot.kind()) {
            case EMPTY -> RecipeEditorScreen.tr("slot.empty").copy().withColor(GuiPaint.MUTED);
            case ITEM -> RecipeItems.itemName(RecipeItems.item(slot.id())).copy().withColor(GuiPaint.FG);
            case TAG -> Component.literal("#" + slot.id()).withColor(GuiPaint.FG);
        };
        // The slot number is shown 1-based, so grid index 0 reads as slot 1.
        GuiText.draw(g, font, RecipeEditorScreen.tr("slot", selectedSlot + 1, value),
                x + RecipeLayout.X0 + 5, y + RecipeLayout.INSPECT_Y + 4,
                192, GuiPaint.FG);

        List<String> tags = edit.slotTags();
        // The tag position text appears only for tag slots that have more than one tag. Item slots
        // with no tags show a note instead.
        if (slot.kind() == RecipeSlot.Kind.TAG && tags.size() > 1) {
            GuiPaint.text(g, font, edit.tagIndexText(tags),
                    x + RecipeLayout.X0 + 86,
                    y + RecipeLayout.INSPECT_Y + 19, GuiPaint.MUTED);
        } else if (slot.kind() == RecipeSlot.Kind.ITEM && tags.isEmpty()) {
            // width stops short of the clear button
            GuiText.draw(g, font, RecipeEditorScreen.tr("no_tags"), x + RecipeLayout.X0 + 71,
                    y + RecipeLayout.INSPECT_Y + 19,
                    screen.clearButtonX() - 4 - (x + RecipeLayout.X0 + 71), GuiPaint.DISABLED);
        }
    }

    /** Tooltip lines for the hovered widget, or null. Keeps edit decisions out of the Screen. */
    @Nullable
    List<Component> tooltipAt(int mx, int my) {
        RecipeDraft draft = edit.draft();
        // Without a draft there is nothing to inspect, so no tooltip is shown.
        if (draft == null) return null;
        RecipeEditorSnapshot.Row row = edit.selectedRow();
        int grid = screen.gridSlotAt(mx, my);
        if (grid >= 0) {
            // A locked slot (the ring centre) shows only the ring-centre note, with no edit hints.
            if (draft.locked(grid)) {
                return List.of(RecipeEditorScreen.tr("ring.center").copy().withColor(GuiPaint.TOOLTIP_ACCENT));
            }
            List<Component> lines = new ArrayList<>();
            RecipeSlot slot = draft.slots().get(grid);
            switch (slot.kind()) {
                case EMPTY -> {
                    String empty = RecipeEditorScreen.tr("slot.empty").getString(); // same text the inspector shows
                    // Capitalizes only the first character. The empty check keeps substring(0, 1)
                    // from failing on an empty translation.
                    lines.add(Component.literal(empty.isEmpty() ? empty
                            : empty.substring(0, 1).toUpperCase(Locale.ROOT) + empty.substring(1))
                            .withColor(GuiPaint.TOOLTIP_MUTED));
                    // The pick hint and the clear hint below appear only while RecipeEdit reports
                    // the grid as editable. The clear hint also needs a non-empty slot.
                    if (edit.canEditGrid()) {
                        lines.add(RecipeEditorScreen.tr("tooltip.pick").copy().withColor(GuiPaint.TOOLTIP_ACCENT));
                    }
                }
                case ITEM -> {
                    lines.add(RecipeItems.itemName(RecipeItems.item(slot.id())));
                    lines.add(Component.literal(slot.id()).withColor(GuiPaint.TOOLTIP_MUTED));
                }
                case TAG -> {
                    lines.add(RecipeEditorScreen.tr("tooltip.any_of").copy().withColor(GuiPaint.TOOLTIP_ACCENT));
                    lines.add(Component.literal("#" + slot.id()));
                }
                default -> { }
            }
            if (edit.canEditGrid() && !slot.isEmpty()) {
                lines.add(RecipeEditorScreen.tr("tooltip.clear").copy().withColor(GuiPaint.TOOLTIP_MUTED));
            }
            return lines;
        }
        // Result tooltip: the result name with "×" and the draft's count, then the result item id
        // in the muted colour.
        if (row != null && screen.overResult(mx, my)) {
            return List.of(RecipeItems.resultStack(row).getHoverName().copy().append(" ×" + draft.count()),
                    Component.literal(row.resultItem().toString()).withColor(GuiPaint.TOOLTIP_MUTED));
        }
        // The cursor is over neither a grid slot nor the result, or no row is selected.
        return null;
    }
}
