package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.GuiPaint;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A dropdown list: a bordered scrollable panel of fixed-height rows that flips
 * above its anchor when there is no room below, with optional top / bottom
 * bands. It is either placed inline with {@link #place} or left unplaced with
 * {@link #unplace}.
 */
final class DropdownList {
    static final int ROW = 12;
    /** Rows before the list scrolls. */
    static final int MAX_ROWS = 8;

    /** One optional band of the list: a header above the rows or a footer below them. */
    @FunctionalInterface
    interface BandPainter {
        void paint(GuiGraphics g, Font font, int x, int y, int w);
    }

    @FunctionalInterface
    interface RowPainter {
        /**
         * row is the absolute item index, scroll already applied.
         */
        void paint(GuiGraphics g, Font font, int x, int y, int w, int row, boolean hovered);
    }

    /**
     * Index of the first visible row. place and unplace clamp it into [0, count - rows].
     */
    private int scroll;
    private boolean placed;
    private int x;
    private int y;
    private int width;
    private int count;
    private int topH;
    private int bottomH;

    /** Index of the first visible row. */
    int scroll() {
        return this.scroll;
    }

    void setScroll(int scroll) {
        this.scroll = scroll;
    }

    /**
     * Drops the placement and records the current sizes. The scroll is clamped
     * so {@link #scroll()} stays valid for input that reads it.
     */
    void unplace(int count, int topH, int bottomH) {
        this.placed = false;
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.count = count;
        this.topH = topH;
        this.bottomH = bottomH;
        this.scroll = clamp(this.scroll);
    }

    /**
     * Anchors the panel to the toggle — width capped at {@code areaW} and kept
     * inside the area horizontally — and flips it above when the full list
     * cannot fit below. Clamps the scroll to the current count.
     */
    void place(int anchorX, int anchorY, int anchorH, int wantedWidth, int areaX, int areaW,
               int count, int topH, int bottomH) {
        this.placed = true;
        this.count = count;
        this.topH = topH;
        this.bottomH = bottomH;
        this.scroll = clamp(this.scroll);
        this.width = Math.min(wantedWidth, areaW);
        // Shifts the panel left so its right edge stays within the area.
        this.x = Math.min(anchorX, areaX + areaW - this.width);
        int below = anchorY + anchorH + 1;
        int screenH = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        // The panel opens below only if it fits with a 2 px margin to the screen bottom. Otherwise
        // it opens above the anchor, but never higher than y = 2.
        this.y = below + height() <= screenH - 2 ? below : Math.max(2, anchorY - 1 - height());
    }

    /** Keeps the scroll within the current count. */
    private int clamp(int s) {
        // count - rows is 0 whenever count ≤ MAX_ROWS, including an empty list, so the scroll
        // stays pinned at 0.
        return Math.max(0, Math.min(s, this.count - rows()));
    }

    boolean placed() {
        return this.placed;
    }

    int rows() {
        return Math.min(MAX_ROWS, this.count);
    }

    int count() {
        return this.count;
    }

    int x() {
        return this.x;
    }

    int y() {
        return this.y;
    }

    int width() {
        return this.width;
    }

    int height() {
        // A 2 px border top and bottom, plus the bands and the visible rows. For 10 items with no
        // bands this is 2 + 8·12 + 2 = 100.
        return 2 + this.topH + rows() * ROW + this.bottomH + 2;
    }

    /** Y of the first visible row. */
    int firstRowY() {
        return this.y + 2 + this.topH;
    }

    boolean contains(double ax, double ay) {
        return ax >= this.x && ax < this.x + this.width
                && ay >= this.y && ay < this.y + height();
    }

    /** Row index under (ax, ay) given the current scroll, or -1 outside the rows. */
    int rowAt(double ax, double ay) {
        if (!contains(ax, ay)) {
            return -1;
        }
        // Floor makes points in the top band negative, so they are rejected below, as are points
        // in the bottom band.
        int row = (int) Math.floor((ay - firstRowY()) / (double) ROW);
        return row >= 0 && row < rows() ? row + this.scroll : -1;
    }

    /** Center of a row's band given the current scroll, or null when scrolled out of view. */
    int @Nullable [] rowCenter(int index) {
        int visible = index - this.scroll;
        if (visible < 0 || visible >= rows()) {
            return null;
        }
        return new int[] {this.x + this.width / 2, firstRowY() + visible * ROW + ROW / 2};
    }

    /** Wheel input over the panel scrolls it. */
    void scroll(double ax, double ay, double amount) {
        if (contains(ax, ay)) {
            // Each wheel event moves exactly one row whatever its size. A positive amount scrolls
            // toward the top.
            this.scroll = Math.max(0, Math.min(this.scroll - (int) Math.signum(amount),
                    this.count - rows()));
        }
    }

    /** Draws the panel translated to z 400 so it sits above other content. */
    void render(GuiGraphics g, Font font, @Nullable BandPainter topBand, @Nullable BandPainter bottomBand,
                int mouseX, int mouseY, RowPainter painter) {
        int rows = rows();
        int hovered = rowAt(mouseX, mouseY);
        g.pose().pushPose();
        // Items are drawn at z 400 and popped afterwards, so later content returns to its own
        // depth.
        g.pose().translate(0.0F, 0.0F, 400.0F);
        GuiPaint.box(g, this.x, this.y, this.width, height(), GuiPaint.PANEL, GuiPaint.BUTTON_BORDER);

        if (topBand != null) {
            topBand.paint(g, font, this.x, this.y + 2, this.width);
        }
        int firstY = firstRowY();
        for (int row = 0; row < rows; row++) {
            int absolute = row + this.scroll;
            painter.paint(g, font, this.x, firstY + row * ROW, this.width, absolute, absolute == hovered);
        }
        if (bottomBand != null) {
            bottomBand.paint(g, font, this.x, firstY + rows * ROW, this.width);
        }
        // Scroll indicators at the right edge of the first and last visible rows.
        if (this.scroll > 0) {
            GuiPaint.text(g, font, Component.literal("▲"),
                    this.x + this.width - 9, firstY, GuiPaint.MUTED);
        }
        // The ▼ marker sits on the last visible row, 2 px lower than the ▲ marker.
        if (this.scroll + rows < this.count) {
            GuiPaint.text(g, font, Component.literal("▼"),
                    this.x + this.width - 9, firstY + (rows - 1) * ROW + 2, GuiPaint.MUTED);
        }
        g.pose().popPose();
    }
}
