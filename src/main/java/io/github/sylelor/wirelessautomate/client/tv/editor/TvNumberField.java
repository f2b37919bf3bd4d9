package io.github.sylelor.wirelessautomate.client.tv.editor;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.sylelor.wirelessautomate.client.GuiPaint;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * An integer field with typing and a step arrow on each side; dragging the body also changes the
 * value. Shift makes each step four times larger.
 */
final class TvNumberField extends TvControl {
    /** The width of the arrow on each side. */
    static final int ARROW = 10;

    private final Font font;
    private final TvTextField text;
    private final int min;
    private final int max;
    private final int step;
    private final IntSupplier get;
    private final IntConsumer set;

    // A press on the body either closes as a click (cursor) or becomes a drag; the release decides.
    private boolean pressed;
    /**
     * A drag is measured from pressX and pressValue, not step by step. Moving back to the press
     * point restores the starting value.
     */
    private boolean dragging;
    private double pressX;
    private int pressValue;

    TvNumberField(Font font, String id, int x, int y, int w, int min, int max, int step,
                  IntSupplier get, IntConsumer set) {
        super(id, x, y, w, 11);
        this.font = font;
        this.min = min;
        this.max = max;
        this.step = step;
        this.get = get;
        this.set = set;
        // The digit cap covers the larger bound plus a minus sign. Example: min -100, max 50 gives
        // 3 + 1 = 4.
        int digits = Integer.toString(Math.max(Math.abs(min), Math.abs(max))).length() + (min < 0 ? 1 : 0);
        // Only digits, with a leading minus where the range allows negatives.
        this.text = new TvTextField(font, id + ".text", x + ARROW, y, w - 2 * ARROW, digits,
                value -> value.matches(min < 0 ? "-?\\d*" : "\\d*"), Component.empty(),
                () -> Integer.toString(get.getAsInt()), this::typed);
    }

    private void typed(String value) {
        // A partial entry leaves the value untouched until a digit follows.
        if (value.isEmpty() || value.equals("-")) return;
        try {
            // A typed value outside the range snaps to the nearer bound.
            int parsed = Mth.clamp(Integer.parseInt(value), min, max);
            if (parsed != get.getAsInt()) set.accept(parsed);
        } catch (NumberFormatException ignored) {
            // Too large for an int: the value is left as it was.
        }
    }

    @Override
    void place(int originX, int originY) {
        super.place(originX, originY);
        text.place(originX, originY);
    }

    private void change(int delta, boolean detents) {
        // Example: step 5 with Shift moves 20 per press, clamped to the range.
        int next = Mth.clamp(get.getAsInt() + delta * step * (detents ? 4 : 1), min, max);
        if (next != get.getAsInt()) set.accept(next);
        // Runs even when the value did not move, for instance at a bound.
        text.syncNow();
    }

    @Override
    void refresh() {
        text.refresh();
    }

    @Override
    void render(GuiGraphics g, int mouseX, int mouseY) {
        arrow(g, ax, TvIcons.Icon.STEP_LEFT, mouseX, mouseY);
        arrow(g, ax + w - ARROW, TvIcons.Icon.STEP_RIGHT, mouseX, mouseY);
        text.render(g, mouseX, mouseY);
    }

    private void arrow(GuiGraphics g, int left, TvIcons.Icon icon, int mouseX, int mouseY) {
        boolean hovered = mouseX >= left && mouseX < left + ARROW && mouseY >= ay && mouseY < ay + h;
        GuiPaint.box(g, left, ay, ARROW, h, GuiPaint.BUTTON, hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        // The 16 px icon is drawn 3 px left of the arrow box so the glyph sits inside it.
        TvIcons.draw(g, icon, left - 3, ay + (h - TvIcons.SIZE) / 2);
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!contains(mouseX, mouseY)) return false;
        // Shift is read once per arrow press. A drag reads it on every motion, so pressing or
        // releasing Shift mid-drag changes the scale.
        boolean detents = Screen.hasShiftDown();
        // The left ARROW px step down, the right ones step up, and the rest is the text body.
        if (mouseX < ax + ARROW) {
            change(-1, detents);
        } else if (mouseX >= ax + w - ARROW) {
            change(1, detents);
        } else {
            // A press on the body is either a click for the cursor or the start of a drag.
            pressed = true;
            dragging = false;
            pressX = mouseX;
            pressValue = get.getAsInt();
        }
        // Any press inside the field is consumed.
        return true;
    }

    @Override
    void mouseDragged(double mouseX, double mouseY) {
        if (!pressed) return;
        int dx = (int) (mouseX - pressX);
        // Once the threshold is passed the press stays a drag, even if the pointer comes back near
        // the start.
        dragging = dragging || TvNumberDrag.started(dx);
        if (!dragging) return;
        int next = TvNumberDrag.value(pressValue, dx, step, min, max, Screen.hasShiftDown() || TvEditorTab.e2eShift);
        if (next != get.getAsInt()) {
            set.accept(next);
            text.syncNow();
        }
    }

    /**
     * A press that travelled less than the threshold is still a click, so it is handed to the
     * cursor; otherwise the press is released without the text field hearing about the drag.
     */
    @Override
    boolean mouseReleased(double mouseX, double mouseY) {
        boolean click = pressed && !dragging;
        pressed = false;
        dragging = false;
        // The release position is forwarded as a left click whatever button began the press.
        if (click) text.mouseClicked(mouseX, mouseY, 0);
        // Returns false both for a finished drag and when no press was armed.
        return click;
    }

    @Override
    boolean wantsKeys() {
        return text.wantsKeys();
    }

    @Override
    void blur() {
        text.blur();
    }

    @Override
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the field has the cursor, Up/Down step the number, Shift taking the larger step.
        if (text.wantsKeys() && (keyCode == InputConstants.KEY_UP || keyCode == InputConstants.KEY_DOWN)) {
            // Keys take Shift from the modifier bits rather than from Screen.hasShiftDown.
            change(keyCode == InputConstants.KEY_UP ? 1 : -1, (modifiers & GLFW.GLFW_MOD_SHIFT) != 0);
            return true;
        }
        return text.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    boolean charTyped(char c, int modifiers) {
        return text.charTyped(c, modifiers);
    }

    /** The centre of the left or right arrow. */
    int[] arrowCenter(boolean right) {
        // Each arrow's centre is ARROW / 2 = 5 px in from its edge.
        return new int[]{right ? ax + w - ARROW / 2 : ax + ARROW / 2, centerY()};
    }

    void focus() {
        text.focus();
    }

    String value() {
        return text.value();
    }
}
