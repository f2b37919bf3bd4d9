package io.github.sylelor.wirelessautomate.client.tv.editor;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * One widget in the panels beside the canvas: labels, buttons, checkboxes, fields. They all answer
 * the same questions, so a panel can treat them alike.
 * <p>
 * Positions are in the panel's own coordinates until {@link #place} gives them a screen position.
 */
abstract class TvControl {

    final String id;

    /**
     * ax and ay hold the screen position, and stay 0 until place runs.
     */
    final int x;
    int y;
    final int w, h;
    int ax, ay;

    TvControl(String id, int x, int y, int w, int h) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Moves the control to sit relative to the panel's origin.
     */
    void place(int originX, int originY) {
        // Hit testing uses ax and ay, so place must run before contains can answer.
        this.ax = originX + x;
        this.ay = originY + y;
    }

    boolean contains(double mx, double my) {
        // The left and top edges are inside and the right and bottom edges outside, so adjacent
        // controls never both claim a point.
        return mx >= ax && mx < ax + w && my >= ay && my < ay + h;
    }

    abstract void render(GuiGraphics g, int mx, int my);

    // The defaults do nothing, so a control overrides only what it handles.

    /** Tells whether the control took the click. */
    boolean mouseClicked(double mx, double my, int button) { return false; }

    void mouseDragged(double mx, double my) {}

    boolean mouseReleased(double mx, double my) { return false; }

    @Nullable Component tooltip(double mx, double my) { return null; }

    boolean mouseScrolled(double mx, double my, double delta) { return false; }

    boolean keyPressed(int key, int scancode, int modifiers) { return false; }

    boolean charTyped(char c, int modifiers) { return false; }

    /** Whether the control takes key input, such as a text field. */
    boolean wantsKeys() { return false; }

    /** Drops whatever focus a click gave the control. */
    void blur() {}

    /**
     * Re-reads whatever the control mirrors. Only the ones showing live state need to do anything.
     */
    void refresh() {}

    /** The screen position of one of the control's clickable parts, or {@code null}. */
    int @Nullable [] chipCenter(int index) { return null; }

    int centerX() { return ax + w / 2; }

    int centerY() { return ay + h / 2; }
}
