package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** The player-inventory block: slot anchoring, the highlight of matching items (rule
 * preview / selected entry), and the match counts. */
final class InventoryArea {

    private final FilterScreen screen;
    private final FilterFrame frame;
    private final FilterText text;
    private final RuleTab rule;

    private @Nullable FilterEntry highlightFor;
    private Predicate<ItemStack> highlight = stack -> false;

    InventoryArea(FilterScreen screen, FilterText text, RuleTab rule) {
        this.screen = screen;
        this.frame = screen.frame();
        this.text = text;
        this.rule = rule;
    }

    /** Anchors every inventory slot to the current frame's inventory top. */
    void place() {
        // follows() checks the same x 9 and invTop + 1, so the two must change together.
        screen.getMenu().placeInventory(9, frame.invTop() + 1);
    }

    /** Whether the slots already sit where place() would put them for the current frame. */
    boolean follows() {
        Slot first = screen.getMenu().slots.get(0);
        // Only slot 0 is checked; this holds because place() moves every slot in one call.
        return first.x == 9
                && first.y == frame.invTop() + 1;
    }

    /** The active highlight predicate for the current tab and selection. */
    Predicate<ItemStack> currentHighlight() {
            if (screen.tab() == FilterScreen.Tab.RULE) return rule.draftPredicate();          // the rule being built
            FilterEntry selected = screen.selection().selected();
            if (screen.tab() == FilterScreen.Tab.ENTRY && selected != null && screen.isItem()) {
                // Rebuilt only when the SELECTION changes, not every frame.
                if (!selected.equals(highlightFor)) {
                    highlightFor = selected;
                    // A one-entry whitelist with the filter's own component matching highlights
                    // exactly what the filter would match for this entry.
                    Filter single = new Filter(Filter.ListMode.WHITELIST,
                            screen.filter().matchComponents(), List.of(selected.withStock(0)));
                    highlight = single::testItem;
                }
                return highlight;
            }
            // Other tabs, no selection, or a non-item filter highlight nothing.
            return stack -> false;
    }

    /** How many non-empty slots match the predicate. */
    static int matches(FilterScreen screen, Predicate<ItemStack> test) {
        int n = 0;
        // Every slot of the menu is counted, and empty slots never match.
        for (Slot slot : screen.getMenu().slots) if (slot.hasItem() && test.test(slot.getItem())) n++;
        return n;
    }

    /** The inventory header and the slot grid; the slots themselves belong to the container. */
    void render(GuiGraphics g) {
        Font font = Minecraft.getInstance().font;
        int x = frame.left(), y = frame.top();
        int inv = y + frame.invTop();
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, text.inventoryHint(), frame.listW()),
                x + 8, inv - 10, GuiPaint.MUTED);

        // Main inventory 3x9, then the hotbar.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                GuiPaint.slot(g, x + 8 + col * 18, inv + row * 18);
        // The hotbar sits at +58: the three rows end at 54, followed by a 4px gap.
        for (int col = 0; col < 9; col++)
            GuiPaint.slot(g, x + 8 + col * 18, inv + 58);

        // Mark the slots whose item matches the highlight.
        Predicate<ItemStack> test = currentHighlight();
        for (Slot slot : screen.getMenu().slots) {
            if (!slot.hasItem() || !test.test(slot.getItem())) continue;
            // Slot positions are relative to the frame. The outline starts 1px outside the 16px
            // item area, and the fill covers only the inside.
            int sx = x + slot.x - 1, sy = y + slot.y - 1;
            g.fill(sx + 1, sy + 1, sx + 17, sy + 17, GuiPaint.mix(GuiPaint.INSET, GuiPaint.ACCENT, 0.35f));
            GuiPaint.outline(g, sx, sy, 18, 18, GuiPaint.ACCENT);
        }
    }
}
