package io.github.sylelor.wirelessautomate.client.storage.upgrade;

import io.github.sylelor.wirelessautomate.client.GuiPaint;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The per-row target picker: a grid of a chain's levels with the current target
 * outlined. It opens below its row, or above it when there is no room below.
 */
final class ChainPicker {
    /**
     * Cells are 18 px square, six to a row.
     */
    static final int COLS = 6;
    private static final int PAD = 3;
    /** Drawn above the rest of the panel. */
    private static final float Z = 300.0F;

    private final ItemStack[] stacks;
    /** A level may have no corner to show. */
    @Nullable
    private final String[] corners;
    private final int target;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    ChainPicker(ItemStack[] stacks, @Nullable String[] corners, int target, int anchorX, int below, int above,
                int screenRight, int screenBottom) {
        this.stacks = stacks;
        this.corners = corners;
        this.target = target;
        // Example: 8 levels give width 6*18+6 = 114 and height ceil(8/6)*18+6 = 42.
        this.width = Math.min(COLS, stacks.length) * 18 + PAD * 2;
        this.height = (stacks.length + COLS - 1) / COLS * 18 + PAD * 2;
        // Keeps the right edge at or before `screenRight`.
        this.x = Math.min(anchorX, screenRight - width);
        // Below when it fits. Otherwise the bottom edge lands on `above`.
        this.y = below + height <= screenBottom ? below : above - height;
    }

    boolean isInside(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** The level under the cursor, or -1 on the padding ring and past the last level. */
    int levelAt(double mouseX, double mouseY) {
        if (!isInside(mouseX, mouseY)) {
            return -1;
        }
        // The cast truncates toward zero, so a cursor inside the left or top padding still yields
        // 0. The padding test below catches it.
        int col = (int) (mouseX - x - PAD) / 18;
        int row = (int) (mouseY - y - PAD) / 18;
        // `col >= COLS` catches the right padding of a full-width picker. The padding of narrower
        // pickers and the bottom padding give an index past the last level, caught below.
        if (mouseX < x + PAD || mouseY < y + PAD || col >= COLS) {
            return -1;
        }
        int index = row * COLS + col;
        // The last grid row may be only partly filled.
        return index < stacks.length ? index : -1;
    }

    void render(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        // Must stay paired with the pop at the end so the Z lift does not leak into later drawing.
        graphics.pose().pushPose();
        graphics.pose().translate(0.0f, 0.0f, Z);
        // Drop shadow along the bottom and right edges.
        graphics.fill(x + 2, y + height, x + width + 2, y + height + 2, GuiPaint.BEVEL_DARK);
        graphics.fill(x + width, y + 2, x + width + 2, y + height, GuiPaint.BEVEL_DARK);
        GuiPaint.box(graphics, x, y, width, height, GuiPaint.BUTTON, GuiPaint.BUTTON_BORDER);
        int hovered = levelAt(mouseX, mouseY);
        for (int level = 0; level < stacks.length; level++) {
            int sx = cellX(level);
            int sy = cellY(level);
            GuiPaint.slot(graphics, sx, sy);
            // Items sit 1 px inside the slot frame.
            graphics.renderItem(stacks[level], sx + 1, sy + 1);
            graphics.renderItemDecorations(font, stacks[level], sx + 1, sy + 1, corners[level]);
            // The current target is outlined.
            if (level == target) {
                GuiPaint.outline(graphics, sx, sy, 18, 18, GuiPaint.ACCENT);
            }
            if (level == hovered) {
                // Vanilla's own slot highlight.
                AbstractContainerScreen.renderSlotHighlight(graphics, sx + 1, sy + 1, 0);
            }
        }
        graphics.pose().popPose();
    }

    private int cellX(int level) {
        return x + PAD + level % COLS * 18;
    }

    private int cellY(int level) {
        return y + PAD + level / COLS * 18;
    }

    /** The centre of a level's cell, in screen coordinates. */
    int[] cellCenter(int level) {
        // 9 is half a cell.
        return new int[] {cellX(level) + 9, cellY(level) + 9};
    }
}
