package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiThemes;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The editor's text box, wrapping the vanilla {@link EditBox}. Keys, characters and clicks
 * are forwarded to the widget by hand ({@link #keyPressed}, {@link #charTyped},
 * {@link #mouseClicked}).
 *
 * <p>There is no parse step here: every keystroke passes the typed text as it is to the
 * consumer.</p>
 */
class TvTextField extends TvControl {
    static final int H = 11;

    private final EditBox box;
    private final Supplier<String> get;
    private final Consumer<String> change;
    private final Component hint;

    // Set while the value is written programmatically, so the responder does not echo it back.
    private boolean syncing;

    /**
     * -1 never equals a theme version, so the first render always inks the box.
     */
    private int inkVersion = -1;

    TvTextField(Font font, String id, int x, int y, int w, int maxLength, @Nullable Predicate<String> filter,
                Component hint, Supplier<String> get, Consumer<String> change) {
        super(id, x, y, w, H);
        this.get = get;
        this.change = change;
        this.hint = hint;

        // Created at the origin; the real position is set with setX/setY on every frame.
        box = new EditBox(font, 0, 0, w - 6, 8, hint);
        box.setBordered(false);
        box.setMaxLength(maxLength);
        box.setTextShadow(false);
        if (filter != null) {
            box.setFilter(filter);
        }
        // Fires on every value change, both typing and setValue, so only the syncing flag
        // separates user edits from syncs.
        box.setResponder(text -> {
            if (!syncing) {
                this.change.accept(text);
            }
        });
        syncNow();
    }

    // The programmatic sync — the responder stays silent, so a receive can never echo.
    void syncNow() {
        String value = get.get();
        // Equal values skip setValue, so a refresh with no change does not touch the box.
        if (!value.equals(box.getValue())) {
            syncing = true;
            box.setValue(value);
            syncing = false;
        }
    }

    @Override
    void refresh() {
        // Never overwrite the text while the field is being edited.
        if (!box.isFocused()) {
            syncNow();
        }
    }

    // Our own frame around the widget, which is drawn without its vanilla border.
    @Override
    void render(GuiGraphics g, int mouseX, int mouseY) {
        GuiPaint.box(g, ax, ay, w, h,
                GuiPaint.INSET, box.isFocused() ? GuiPaint.ACCENT : GuiPaint.BUTTON_BORDER);

        if (inkVersion != GuiThemes.version()) {
            inkVersion = GuiThemes.version();
            GuiPaint.ink(box, hint);
        }
        box.setX(ax + 3);
        box.setY(ay + 2);
        box.render(g, mouseX, mouseY, 0);
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        // Any click inside the frame, whatever the button, takes focus and is consumed.
        box.setFocused(true);
        box.mouseClicked(mouseX, mouseY, button);
        return true;
    }

    @Override
    boolean wantsKeys() {
        return box.isFocused();
    }

    @Override
    void blur() {
        // Drops focus and shows the current value again.
        box.setFocused(false);
        syncNow();
    }

    @Override
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!box.isFocused()) {
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE
                || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // blur resyncs, so the field then shows what the getter returns after the edits were
            // sent.
            blur(); // Escape and Enter leave the field
        } else {
            box.keyPressed(keyCode, scanCode, modifiers);
        }
        return true; // a focused field consumes every key
    }

    @Override
    boolean charTyped(char c, int modifiers) {
        if (!box.isFocused()) {
            return false;
        }
        box.charTyped(c, modifiers);
        return true;
    }

    // Focuses the field with the caret at the end of the text.
    void focus() {
        box.setFocused(true);
        box.moveCursorToEnd(false);
    }

    String value() {
        return box.getValue();
    }
}
