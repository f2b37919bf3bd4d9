package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The clipboard banner: the copied range line, fitted by {@link GuiText}, and a
 * forget button. When the full line does not fit, it shrinks to a copy icon
 * followed by the bare clipboard text.
 */
final class CopyFooter {
    /** Banner height. */
    static final int H = 12;

    private static final int ICON_W = 9;
    private static final int FORGET_SIZE = 10;

    /** Keyboard intent of a clipboard-related chord. */
    enum Request { COPY, PASTE, PASTE_GROUP }

    @Nullable
    private Component preparedFor;
    private int preparedW = -1;
    private boolean present;
    private boolean icon;
    private GuiText.Fitted text = new GuiText.Fitted(Component.empty(), FormattedCharSequence.EMPTY, 0, false);
    private int x;
    private int y;
    private int w;
    private boolean overlay;

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.wirelessautomate.router." + key, args);
    }

    /**
     * Maps Ctrl+C / Ctrl+V / Ctrl+Shift+V (Cmd on macOS) to clipboard intent,
     * or null for any other key. Chords holding Alt are ignored.
     */
    @Nullable
    static Request key(int keyCode, int modifiers) {
        // macOS chords use Command (SUPER); other platforms use Control.
        int exact = Minecraft.ON_OSX ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL;
        // Any chord holding Alt returns null, even when Ctrl or Cmd is also held.
        if ((modifiers & exact) == 0 || (modifiers & GLFW.GLFW_MOD_ALT) != 0) {
            return null;
        }
        if (keyCode == GLFW.GLFW_KEY_C) {
            return Request.COPY;
        }
        if (keyCode == GLFW.GLFW_KEY_V) {
            // Holding Shift turns a paste into a group paste.
            return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? Request.PASTE_GROUP : Request.PASTE;
        }
        return null;
    }

    void prepare(Font font, Component clipboard, int w) {
        // This is an identity check, so a new Component with the same text still re-prepares.
        if (clipboard != this.preparedFor) {
            this.preparedFor = clipboard;
            // Empty clipboard text means no banner; present() reports this flag.
            this.present = !clipboard.getString().isEmpty();
            // The width is reset so the text is refitted for the new clipboard even if the width
            // is unchanged.
            this.preparedW = -1;
        }
        if (this.preparedW != w) {
            this.preparedW = w;
            // Room for text leaves space for the forget button and its margins. For example, w =
            // 120 gives room 103.
            int room = w - FORGET_SIZE - 7;
            Component full = tr("range.copy.footer", clipboard);
            // If the full line is too wide, the banner switches to the icon plus the bare
            // clipboard text. For w = 120, that text fits in 94 px.
            this.icon = font.width(full) > room;
            this.text = GuiText.fit(font, this.icon ? clipboard : full, this.icon ? room - ICON_W : room);
        }
    }

    boolean present() {
        return this.present;
    }

    void place(int x, int y, int w, boolean overlay) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.overlay = overlay;
    }

    private int forgetX() {
        return this.x + this.w - FORGET_SIZE - 2;
    }

    private boolean overForget(double ex, double ey) {
        // The hit box starts 1 px below the banner top, matching where render() draws the button.
        return ex >= forgetX() && ex < forgetX() + FORGET_SIZE
                && ey >= this.y + 1 && ey < this.y + 1 + FORGET_SIZE;
    }

    boolean over(double ex, double ey) {
        return ex >= this.x && ex < this.x + this.w && ey >= this.y && ey < this.y + H;
    }

    void render(GuiGraphics g, Font font, int mx, int my) {
        if (this.overlay) {
            // Mostly opaque backing so content underneath doesn't show through the text.
            g.fill(this.x, this.y, this.x + this.w, this.y + H,
                    GuiPaint.alpha(GuiPaint.INSET, 0xD8));
        }
        int tx = this.x + 3;
        if (this.icon) {
            RangeRowButtons.copyIcon(g, tx, this.y + 3, GuiPaint.MUTED);
        }
        GuiText.draw(g, font, this.text, tx + (this.icon ? ICON_W : 0), this.y + 2, GuiPaint.MUTED);
        int bx = forgetX();
        GuiPaint.box(g, bx, this.y + 1, FORGET_SIZE, FORGET_SIZE, GuiPaint.BUTTON,
                overForget(mx, my) ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        RangeRowButtons.cross(g, bx + 2, this.y + 3, GuiPaint.FG);
    }

    /** Whether (ex, ey) sits on the forget button. The click is the caller's. */
    boolean forgetClicked(double ex, double ey) {
        return overForget(ex, ey);
    }

    @Nullable
    Component tooltip(Component clipboard, double ex, double ey) {
        if (overForget(ex, ey)) {
            return tr("range.copy.forget").copy().append("\n")
                    .append(tr("range.copy.forget.tooltip").copy().withColor(GuiPaint.TOOLTIP_MUTED));
        }
        if (!over(ex, ey)) {
            return null;
        }
        return tr("range.copy.footer", clipboard).copy().append("\n")
                .append(tr("range.copy.footer.tooltip").copy().withColor(GuiPaint.TOOLTIP_MUTED));
    }

    /** Center of the forget button. */
    int[] forgetCenter() {
        // This is the centre of the 10 px button, 5 px in from its top-left corner.
        return new int[] {forgetX() + FORGET_SIZE / 2, this.y + 1 + FORGET_SIZE / 2};
    }
}
