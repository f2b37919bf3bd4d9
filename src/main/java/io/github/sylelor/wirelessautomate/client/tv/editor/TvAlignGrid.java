/*
 * Draws a three-by-three picker in which each cell stands for an index from 0 to 8 in row-major
 * order, and reports a click on a different cell through the set callback. The marked index is
 * cached in current. It is read from the get supplier at construction and on each refresh, so a
 * click does not move the mark until refresh runs again. Render, the hit test and chipCenter all
 * compute the same cell geometry, so they must change together.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * 3x3 alignment picker drawn as a chip grid - nine small cells with the
 * active one marked.
 */
final class TvAlignGrid extends TvControl {

    private static final int CELL_W = 14;
    private static final int CELL_H = 8;
    /**
     * Three cells plus one border pixel on each side: 3*14+2 = 44 wide and 3*8+2 = 26 tall.
     */
    static final int W = 3 * CELL_W + 2;
    static final int H = 3 * CELL_H + 2;

    private final IntSupplier get;
    private final IntConsumer set;
    private final Component tip;

    private int current;

    TvAlignGrid(String id, int x, int y, Component tip,
            IntSupplier get, IntConsumer set) {
        super(id, x, y, W, H);
        this.get = get;
        this.set = set;
        this.tip = tip;
        refresh();
    }

    @Override
    void refresh() {
        this.current = get.getAsInt();
    }

    @Override
    void render(GuiGraphics g, int mouseX, int mouseY) {
        int hover = indexAt(mouseX, mouseY);
        GuiPaint.box(g, ax, ay, w, h, GuiPaint.BUTTON,
                hover >= 0 ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        // Cell i sits at column i % 3 and row i / 3. For i = 5 that is column 2, row 1, with its
        // corner at ax+1+28, ay+1+8.
        for (int i = 0; i < 9; i++) {
            int cx = ax + 1 + (i % 3) * CELL_W;
            int cy = ay + 1 + (i / 3) * CELL_H;
            // The active cell gets an 8x4 bar (14-6 by 8-4). Every other cell gets a 2x2 centre
            // dot, which is brighter under the cursor.
            if (i == current) {
                g.fill(cx + 3, cy + 2, cx + CELL_W - 3, cy + CELL_H - 2, GuiPaint.ACCENT);
            } else {
                int dot = i == hover ? GuiPaint.FG : GuiPaint.MUTED;
                g.fill(cx + CELL_W / 2 - 1, cy + CELL_H / 2 - 1,
                        cx + CELL_W / 2 + 1, cy + CELL_H / 2 + 1, dot);
            }
        }
    }

    /** The cell under the cursor, row-major, or {@code -1} outside. */
    private int indexAt(double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY)) {
            return -1;
        }
        // Clamped so a cursor sliding over the 1px outer border (rows/columns
        // >= 3) still lands on the last cell instead of going unhovered.
        int col = Math.min(2, Math.max(0, (int) (mouseX - ax - 1) / CELL_W));
        int row = Math.min(2, Math.max(0, (int) (mouseY - ay - 1) / CELL_H));
        // Example: a cursor 20px right of ax and 10px below ay gives col 19/14 = 1 and row 9/8 =
        // 1, so index 4.
        return row * 3 + col;
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        int index = indexAt(mouseX, mouseY);
        if (index < 0) {
            return false;
        }
        // A click on the already active cell is still consumed but does not call set.
        if (index != current) {
            set.accept(index);
        }
        return true;
    }

    @Override
    @Nullable
    Component tooltip(double mouseX, double mouseY) {
        return contains(mouseX, mouseY) ? tip : null;
    }

    /** Screen point for one alignment cell. */
    @Override
    int[] chipCenter(int index) {
        // Same arithmetic as render. Index 4 gives ax+1+14+7 = ax+22 and ay+1+8+4 = ay+13.
        return new int[]{
                ax + 1 + (index % 3) * CELL_W + CELL_W / 2,
                ay + 1 + (index / 3) * CELL_H + CELL_H / 2};
    }
}
