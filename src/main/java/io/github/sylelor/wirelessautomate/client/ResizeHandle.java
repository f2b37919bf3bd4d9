package io.github.sylelor.wirelessautomate.client;

import org.jetbrains.annotations.Nullable;

/**
 * Drag-to-resize for a centred window: a grip square in the bottom-right corner and thin bands
 * along the right and bottom edges. The wanted size grows twice the mouse travel, because a
 * centred window moves its far edge by only half of the size change — so the edge stays under the
 * mouse. Callers snap and clamp the wanted size.
 */
public final class ResizeHandle {

    /** What a drag changes. */
    public enum Edge {
        RIGHT(true, false),
        BOTTOM(false, true),
        CORNER(true, true);

        private final boolean width;
        private final boolean height;

        Edge(boolean width, boolean height) {
            this.width = width;
            this.height = height;
        }
    }

    private final int grip;
    private final int edge;
    @Nullable
    private Edge dragging;
    private double startX, startY;
    private int startW, startH;

    /** {@code grip}: side of the corner square; {@code edge}: thickness of the edge bands. */
    public ResizeHandle(int grip, int edge) {
        this.grip = grip;
        this.edge = edge;
    }

    /** The part of the window's frame under the mouse, or null. */
    @Nullable
    public Edge hover(double mouseX, double mouseY, int left, int top, int w, int h) {
        int right = left + w;
        int bottom = top + h;
        if (mouseX < left || mouseY < top || mouseX >= right + edge || mouseY >= bottom + edge) return null;
        boolean nearRight = mouseX >= right - edge;
        boolean nearBottom = mouseY >= bottom - edge;
        if (mouseX >= right - grip && mouseY >= bottom - grip) return Edge.CORNER;
        if (nearRight && mouseY < bottom) return Edge.RIGHT;
        if (nearBottom && mouseX < right) return Edge.BOTTOM;
        return null;
    }

    /** Same as {@link #hover}. */
    @Nullable
    public Edge at(double mouseX, double mouseY, int left, int top, int w, int h) {
        return hover(mouseX, mouseY, left, top, w, h);
    }

    /** Starts a drag when the mouse is on the frame; true when it started. */
    public boolean begin(double mouseX, double mouseY, int left, int top, int w, int h) {
        Edge at = hover(mouseX, mouseY, left, top, w, h);
        if (at == null) return false;
        dragging = at;
        startX = mouseX;
        startY = mouseY;
        startW = w;
        startH = h;
        return true;
    }

    public boolean dragging() {
        return dragging != null;
    }

    public void end() {
        dragging = null;
    }

    public boolean changesWidth() {
        return dragging != null && dragging.width;
    }

    public boolean changesHeight() {
        return dragging != null && dragging.height;
    }

    /** The width that keeps the dragged edge under the mouse. */
    public double wantedWidth(double mouseX) {
        return startW + 2 * (mouseX - startX);
    }

    public double wantedHeight(double mouseY) {
        return startH + 2 * (mouseY - startY);
    }
}
