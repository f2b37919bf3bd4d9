/*
 * Four TvControl widgets for the editor panels: a one-line label, a wrapped hint, a checkbox and a
 * button. Each is built in panel coordinates and draws at the screen position that place assigns.
 * Label, Toggle and Button read their state through suppliers and take it in again on refresh,
 * while Hint keeps the text it was built with. Toggle and Button consume a click only inside their
 * bounds.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** The {@link TvControl} implementations the panels use. */
final class TvControls {

    private TvControls() {}

    /** Height of one labelled row, which the panels lay themselves out by. */
    static final int ROW = 12;

    /**
     * Fixed colour suppliers for a Label whose colour never changes; a caller passes its own
     * IntSupplier when the colour follows live state.
     */
    static final IntSupplier MUTED = () -> GuiPaint.MUTED, FG = () -> GuiPaint.FG;

    /** A single line of text. */
    static final class Label extends TvControl {

        private final Font font;
        private final Supplier<Component> text;
        private final IntSupplier color;
        /**
         * The text that was last fitted, null at first so the constructor's refresh always fits.
         * After that, text is measured again only when the supplier returns a component that is
         * not equal to this one.
         */
        private Component last;
        private GuiText.Fitted fitted;

        Label(Font font, String id, int x, int y, int w, IntSupplier color, Supplier<Component> text) {
            // The height is fixed at 9, one line of text.
            super(id, x, y, w, 9);
            this.font = font;
            this.text = text;
            this.color = color;
            // Fitting here means fitted is set before the first render.
            refresh();
        }

        @Override
        void refresh() {
            Component now = text.get();
            if (!now.equals(last)) {
                last = now;
                fitted = GuiText.fit(font, now, w);
            }
        }

        @Override
        void render(GuiGraphics g, int mx, int my) {
            GuiText.draw(g, font, fitted, ax, ay, color.getAsInt());
        }
    }

    /**
     * Wrapped muted text.
     */
    static final class Hint extends TvControl {

        private final Font font;
        private final List<FormattedCharSequence> lines;

        Hint(Font font, String id, int x, int y, int w, Component text) {
            // The height is ten pixels per wrapped line, to match the ten-pixel step in render.
            // The text is split once for the super call, since fields cannot be set before it
            // runs, and once more to keep the lines.
            super(id, x, y, w, font.split(text, w).size() * 10);
            this.font = font;
            this.lines = font.split(text, w);
        }

        @Override
        void render(GuiGraphics g, int mx, int my) {
            for (int i = 0; i < lines.size(); i++)
                GuiPaint.text(g, font, lines.get(i), ax, ay + i * 10, GuiPaint.MUTED);
        }
    }

    /** A checkbox with its label against it. */
    static final class Toggle extends TvControl {

        private final Font font;
        private final GuiText.Fitted label;
        private final BooleanSupplier get;
        private final Consumer<Boolean> set;
        /**
         * A cached copy of the state: a click flips it and pushes it through set at once, and
         * refresh takes in changes made elsewhere.
         */
        private boolean checked;

        Toggle(Font font, String id, int x, int y, int w, Component label,
               BooleanSupplier get, Consumer<Boolean> set) {
            super(id, x, y, w, 11);
            this.font = font;
            // The width leaves 13 pixels for the checkbox, which is drawn at ax with the text at
            // ax + 13.
            this.label = GuiText.fit(font, label, w - 13);
            this.get = get;
            this.set = set;
            this.checked = get.getAsBoolean();
        }

        @Override
        void refresh() { checked = get.getAsBoolean(); }

        @Override
        void render(GuiGraphics g, int mx, int my) {
            GuiPaint.checkbox(g, ax, ay + 1, checked, GuiPaint.ACCENT);
            GuiText.draw(g, font, label, ax + 13, ay + 2, GuiPaint.FG);
        }

        @Override
        boolean mouseClicked(double mx, double my, int button) {
            if (!contains(mx, my)) return false;
            checked = !checked;
            set.accept(checked);
            return true;
        }
    }

    /** A themed button that may be unavailable and then says why. */
    static final class Button extends TvControl {

        private final Font font;
        private final TvEditorPaint.Label label;
        private final Runnable action;
        private BooleanSupplier enabled = () -> true;
        /**
         * By default the text is null, so a disabled button whose offTip was never set shows no
         * tooltip.
         */
        private Supplier<Component> offTip = () -> null;
        private boolean on = true;
        @Nullable private Component tip;

        Button(Font font, String id, int x, int y, int w, Component text, Runnable action) {
            super(id, x, y, w, 11);
            this.font = font;
            this.label = TvEditorPaint.label(font, text, w - 4);
            this.action = action;
        }

        Button enabledWhen(BooleanSupplier condition) {
            this.enabled = condition;
            // Read at once, so the button has the right state before the first refresh.
            this.on = condition.getAsBoolean();
            return this;
        }

        Button offTip(Supplier<Component> why) {
            this.offTip = why;
            // The tip depends on on, so enabledWhen should be called before this for the first
            // tooltip to match; refresh works out both again.
            this.tip = on ? null : why.get();
            return this;
        }

        @Override
        void refresh() {
            on = enabled.getAsBoolean();
            tip = on ? null : offTip.get();
        }

        @Override
        @Nullable Component tooltip(double mx, double my) { return contains(mx, my) ? tip : null; }

        @Override
        void render(GuiGraphics g, int mx, int my) {
            TvEditorPaint.button(g, font, ax, ay, w, h, label, contains(mx, my), on);
        }

        @Override
        boolean mouseClicked(double mx, double my, int button) {
            if (!contains(mx, my)) return false;
            if (on) action.run();
            return true; // consumed even when off
        }
    }
}
