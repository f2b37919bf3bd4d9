/*
 * Routes key presses and typed characters in pixel mode through a fixed priority: an open popup
 * first, then the header's text fields, then the frame strip, and only then editor-wide keys.
 * Escape falls through to session.escape and then to the cancel callback. Space sets a held-pan
 * flag read through spaceDown. Other shortcuts and single-character tool letters run only when the
 * caller passes fits. Actions go straight to the session, board, toolbar or strip given to the
 * constructor, and saving and closing go through the supplied callbacks.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelSession;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelTool;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelTransform;

import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/** Pixel-mode key dispatch: shortcuts and tool letters only fire when neither editable takes keys. */
final class TvPixelKeys {
    private final TvPixelSession session;
    private final TvPixelBoard board;
    private final TvPixelToolbar toolbar;
    private final TvPixelStrip strip;
    private final TvPixelHeader header;
    private final TvPopups popups;
    private final Runnable save;
    private final Runnable cancel;

    /**
     * Set when space is pressed and cleared on its release; the owner reads it through spaceDown
     * to pan.
     */
    private boolean spaceDown;

    TvPixelKeys(TvPixelSession session, TvPixelBoard board, TvPixelToolbar toolbar, TvPixelStrip strip,
                TvPixelHeader header, TvPopups popups, Runnable save, Runnable cancel) {
        this.session = session;
        this.board = board;
        this.toolbar = toolbar;
        this.strip = strip;
        this.header = header;
        this.popups = popups;
        this.save = save;
        this.cancel = cancel;
    }

    boolean spaceDown() {
        return spaceDown;
    }

    boolean key(int keyCode, int scanCode, int modifiers, boolean fits) {
        TvPopup popup = popups.current();
        if (popup != null) {
            // Escape closes the popup unless the popup is taking keys, in which case the popup
            // gets Escape like any other key; either way the key is consumed.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE && !popup.wantsKeys()) {
                popups.close();
            } else {
                popup.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }

        if (header.textFocused()) {
            header.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        if (strip.wantsKeys()) {
            // Escape and Enter both just leave the strip's text input without reaching the editor
            // shortcuts.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER) {
                strip.blur();
            } else {
                strip.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // The session gets the first chance to handle escape; otherwise the editor closes.
            if (!session.escape()) {
                cancel.run();
            }
            return true;
        }

        // Space held is the temporary pan.
        if (keyCode == GLFW.GLFW_KEY_SPACE) {
            spaceDown = true;
            return true;
        }

        // When fits is false, every remaining key is left unhandled.
        return fits && shortcut(keyCode, modifiers);
    }

    boolean released(int keyCode) {
        // A space release is consumed only if this object saw the matching press.
        if (keyCode == GLFW.GLFW_KEY_SPACE && spaceDown) {
            spaceDown = false;
            return true;
        }
        return false;
    }

    boolean typed(char c, int modifiers, boolean fits) {
        TvPopup popup = popups.current();
        if (popup != null) {
            return popup.charTyped(c, modifiers);
        }
        if (header.textFocused()) {
            return header.charTyped(c, modifiers);
        }
        if (strip.wantsKeys()) {
            return strip.charTyped(c, modifiers);
        }
        if (Screen.hasAltDown() && !Screen.hasControlDown()) {
            // Characters typed with Alt are swallowed so they never reach the tool letters.
            return true;
        }
        // Space is excluded because its key press already drives the pan.
        return fits && c != ' ' && letter(c);
    }

    private boolean shortcut(int keyCode, int modifiers) {
        boolean shift = TvEditorKeys.shift(modifiers);

        // Ctrl is checked before Alt, so Ctrl+Alt combinations use the Ctrl table.
        if (TvEditorKeys.ctrl(modifiers)) {
            switch (keyCode) {
                // Ctrl+Z undoes, while Ctrl+Shift+Z and Ctrl+Y both redo.
                case GLFW.GLFW_KEY_Z -> {
                    if (shift) {
                        session.redo();
                    } else {
                        session.undo();
                    }
                }
                case GLFW.GLFW_KEY_Y -> session.redo();
                case GLFW.GLFW_KEY_A -> session.selectAll();
                case GLFW.GLFW_KEY_D -> session.deselect();
                case GLFW.GLFW_KEY_C -> session.copy();
                case GLFW.GLFW_KEY_X -> session.cut();
                // Pasted pixels are placed at the board's current view corner.
                case GLFW.GLFW_KEY_V -> session.paste(board.viewCornerX(), board.viewCornerY());
                case GLFW.GLFW_KEY_S -> save.run();
                case GLFW.GLFW_KEY_G -> session.toggleGrid();
                default -> {
                    return false;
                }
            }
            return true;
        }

        // Alt shortcuts press the strip buttons as if they were clicked.
        if ((modifiers & GLFW.GLFW_MOD_ALT) != 0) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_N -> strip.press(TvPixelStrip.Button.ADD);
                case GLFW.GLFW_KEY_D -> strip.press(TvPixelStrip.Button.DUPLICATE);
                case GLFW.GLFW_KEY_P -> strip.press(TvPixelStrip.Button.PLAY);
                case GLFW.GLFW_KEY_O -> strip.press(TvPixelStrip.Button.ONION);
                default -> {
                    return false;
                }
            }
            return true;
        }

        // Left/Right and Up/Down map to -1/+1 steps; any other key gives 0 on both axes and skips
        // this block.
        int dx = keyCode == GLFW.GLFW_KEY_LEFT ? -1 : keyCode == GLFW.GLFW_KEY_RIGHT ? 1 : 0;
        int dy = keyCode == GLFW.GLFW_KEY_UP ? -1 : keyCode == GLFW.GLFW_KEY_DOWN ? 1 : 0;
        if (dx != 0 || dy != 0) {
            // With a selection the arrows move the pixels; without one they scroll the view.
            if (session.selection().active()) {
                // Shift+arrow nudges by 8 pixels instead of 1.
                int step = shift ? TvPixelKeys.BIG_STEP : 1;
                session.nudge(dx * step, dy * step);
            } else {
                // The pan runs against the arrow: Right calls panBy(-32, 0).
                session.view().panBy(-dx * TvPixelKeys.VIEW_STEP, -dy * TvPixelKeys.VIEW_STEP);
            }
            return true;
        }

        switch (keyCode) {
            case GLFW.GLFW_KEY_KP_SUBTRACT -> board.zoomCenter(-1);
            case GLFW.GLFW_KEY_KP_ADD -> board.zoomCenter(1);
            // Delete and Backspace both call session.delete, and either Enter key calls
            // session.settle.
            case GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE -> session.delete();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> session.settle();
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Fixed steps: the view pan per arrow press, and the nudge size with Shift held.
     */
    private static final int VIEW_STEP = 32;
    private static final int BIG_STEP = 8;

    private boolean letter(char c) {
        // A character that forKey maps to a tool never reaches the switch below. The toolbar
        // button at the tool's ordinal is pressed, so TvPixelToolbar.Button.ALL must follow
        // TvPixelTool's order.
        TvPixelTool tool = TvPixelTool.forKey(c);
        if (tool != null) {
            toolbar.press(TvPixelToolbar.Button.ALL[tool.ordinal()]);
            return true;
        }
        // Letters are case-sensitive: 'm' and 'M' toggle the two mirror axes, while uppercase 'H'
        // and 'V' flip the image.
        switch (c) {
            case 'x' -> session.swapColors();
            case '0' -> board.fit();
            case 'H' -> session.transform(TvPixelTransform.FLIP_H);
            case 'V' -> session.transform(TvPixelTransform.FLIP_V);
            case 'm' -> session.toggleMirrorH();
            case 'M' -> session.toggleMirrorV();
            case 'p' -> session.togglePerfect();
            case '[' -> session.brushBy(-1);
            case ']' -> session.brushBy(1);
            case '-' -> board.zoomCenter(-1);
            // '=' and '+' both zoom in; ',' and '.' step the frames back and forward.
            case '=', '+' -> board.zoomCenter(1);
            case ',' -> session.frames().step(-1);
            case '.' -> session.frames().step(1);
            default -> {
                return false;
            }
        }
        return true;
    }
}
