/*
 * Turns GLFW key presses and typed characters into TvEditorDoc operations. keyPressed checks ctrl
 * first: with ctrl held, letters map to undo and redo, clipboard actions, select all, duplicate,
 * group or ungroup and save. Without ctrl, arrows nudge the selection and Delete or Backspace
 * removes it. charTyped maps brackets to lowering and raising. Every matched key reports itself
 * consumed, even when a guard makes the action do nothing.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * The editor's keyboard grammar, translated into document operations
 * (GLFW key codes and modifier bits).
 */
final class TvEditorKeys {
    private final TvEditorDoc doc;
    private final Runnable save;

    TvEditorKeys(TvEditorDoc doc, Runnable save) {
        this.doc = doc;
        this.save = save;
    }

    /**
     * A modifier counts as held if either the live screen state or the event's bit mask reports
     * it.
     */
    static boolean ctrl(int modifiers) { return Screen.hasControlDown() || (modifiers & GLFW.GLFW_MOD_CONTROL) != 0; }
    static boolean shift(int modifiers) {
        return Screen.hasShiftDown() || (modifiers & GLFW.GLFW_MOD_SHIFT) != 0
                // Test hook forcing shift.
                || TvEditorTab.e2eShift;
    }
    static boolean alt(int modifiers) { return Screen.hasAltDown() || (modifiers & GLFW.GLFW_MOD_ALT) != 0; }

    /** @return true when the key was consumed. */
    boolean keyPressed(int keyCode, int modifiers) {
        boolean ctrl = ctrl(modifiers);
        boolean shift = shift(modifiers);
        if (ctrl) {
            return switch (keyCode) {
                // Ctrl+Shift+Z redoes and plain Ctrl+Z undoes, so Ctrl+Y is a second way to redo.
                case GLFW.GLFW_KEY_Z -> shift ? run(this.doc::redo) : run(this.doc::undo);
                case GLFW.GLFW_KEY_Y -> run(this.doc::redo);
                case GLFW.GLFW_KEY_C -> run(this.doc::copy);
                case GLFW.GLFW_KEY_X -> run(this.doc::cut);
                case GLFW.GLFW_KEY_V -> run(this.doc::paste);
                case GLFW.GLFW_KEY_A -> run(this.doc::selectAll);
                case GLFW.GLFW_KEY_D -> run(() -> { if (this.doc.hasSelection()) this.doc.duplicate(); });
                case GLFW.GLFW_KEY_G -> run(() -> {
                    if (shift) { if (this.doc.canUngroup()) this.doc.ungroup(); }
                    else if (this.doc.canGroup()) this.doc.group();
                });
                // Save runs only when the draft differs from the saved baseline.
                case GLFW.GLFW_KEY_S -> run(() -> { if (this.doc.model().dirty()) this.save.run(); });
                default -> false;
            };
        }
        // Reached only without ctrl, so Shift or Alt with an arrow still lands here and changes
        // only the step.
        return switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT -> arrow(-1, 0, shift, modifiers);
            case GLFW.GLFW_KEY_RIGHT -> arrow(1, 0, shift, modifiers);
            case GLFW.GLFW_KEY_UP -> arrow(0, -1, shift, modifiers);
            case GLFW.GLFW_KEY_DOWN -> arrow(0, 1, shift, modifiers);
            case GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE ->
                    run(() -> { if (this.doc.hasSelection()) this.doc.remove(); });
            default -> false;
        };
    }

    /** Brackets lower and raise the selection. */
    boolean charTyped(char c) {
        if (c == '[') return run(this.doc::lower);
        if (c == ']') return run(this.doc::raise);
        return false;
    }

    private boolean arrow(int dx, int dy, boolean shift, int modifiers) {
        // Alt wins over Shift: Alt+Right calls nudge(1, 0), Shift+Up calls nudge(0, -32), and a
        // plain arrow moves by 4.
        int step = alt(modifiers) ? 1 : shift ? 32 : 4;
        return run(() -> this.doc.nudge(dx * step, dy * step));
    }

    /**
     * Always returns true, so a keystroke is swallowed even when its guarded action does nothing.
     */
    private static boolean run(Runnable action) { action.run(); return true; }
}
