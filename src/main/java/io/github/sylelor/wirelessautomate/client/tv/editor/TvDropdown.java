package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A single-selection dropdown: a box showing the selected name, with a chevron
 * on the right that points up while the popup is open.
 * <p>
 * The list of values and the list of names are owned here rather than rebuilt
 * in {@link #render}; the names are built only when the values change, and the
 * selected text is fitted once per change instead of once per repaint.
 */
final class TvDropdown<T> extends TvControl {

    private static final int ARROW_W = 10;

    private static final Component NONE = Component.literal("—");

    private final Font font;
    private final TvPopups popups;
    private final Supplier<? extends List<T>> values;
    private final java.util.function.Function<T, Component> name;
    private final Supplier<@Nullable T> current;
    private final Consumer<T> pick;
    private @Nullable java.util.function.Function<T, Component> detail;
    private BooleanSupplier enabled = () -> true;
    private Component none = NONE;

    private List<T> list = List.of();
    private Component[] names = new Component[0];
    private Component @Nullable [] details;
    private int selected = -1;
    private boolean on = true;
    private @Nullable Component last;
    private GuiText.Fitted shown;

    TvDropdown(Font font, String id, int x, int y, int w, TvPopups popups,
            Supplier<? extends List<T>> values, java.util.function.Function<T, Component> name,
            Supplier<@Nullable T> current, Consumer<T> pick) {
        super(id, x, y, w, 11);
        this.font = font;
        this.popups = popups;
        this.values = values;
        this.name = name;
        this.current = current;
        this.pick = pick;
        refresh();
    }

    /** Give every entry a second, lower line in the popup. */
    TvDropdown<T> detail(java.util.function.Function<T, Component> detail) {
        this.detail = detail;
        this.list = List.of(); // force the subtitles to be built
        refresh();
        return this;
    }

    /** What an empty selection reads as, instead of a lone dash. */
    TvDropdown<T> none(Component text) {
        this.none = text;
        // Dropping the cached text forces refresh to refit it.
        this.last = null;
        refresh();
        return this;
    }

    TvDropdown<T> enabledWhen(BooleanSupplier condition) {
        this.enabled = condition;
        refresh();
        return this;
    }

    @Override
    void refresh() {
        List<T> now = values.get();
        // List equality is element-wise, so a new list with the same values keeps the cached names
        // and details.
        if (!now.equals(list)) {
            // A defensive copy: the supplier's list may be mutable.
            list = Collections.unmodifiableList(new ArrayList<>(now));
            names = new Component[list.size()];
            details = detail == null ? null : new Component[list.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = name.apply(list.get(i));
                if (details != null) {
                    details[i] = detail.apply(list.get(i));
                }
            }
            // The names may have changed, so the fitted text must be rebuilt even if the selection
            // did not move.
            last = null;
        }
        // A null or missing current value gives -1 and shows the none text.
        T cur = current.get();
        selected = cur == null ? -1 : list.indexOf(cur);
        // An empty list disables the control whatever the condition says.
        on = enabled.getAsBoolean() && !list.isEmpty();
        Component text = selected >= 0 ? names[selected] : none;
        if (!text.equals(last)) {
            last = text;
            // Leaves room for the chevron plus 5 px. For example, w = 120 fits the text into 105
            // px.
            shown = GuiText.fit(font, text, w - ARROW_W - 5);
        }
    }

    private boolean isOpen() {
        return popups.current() instanceof TvDropdownPopup popup && popup.owner() == this;
    }

    @Override
    void render(GuiGraphics g, int mouseX, int mouseY) {
        boolean open = isOpen();
        boolean hovered = on && contains(mouseX, mouseY);
        GuiPaint.box(g, ax, ay, w, h, on ? GuiPaint.BUTTON : GuiPaint.INSET,
                open ? GuiPaint.ACCENT : hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        GuiText.draw(g, font, shown, ax + 4, ay + 2, on ? GuiPaint.FG : GuiPaint.DISABLED);
        arrow(g, ax + w - ARROW_W, ay + 4, open,
                !on ? GuiPaint.DISABLED : hovered || open ? GuiPaint.FG : GuiPaint.MUTED);
    }

    /** A small chevron drawn by hand, row by row. */
    private static void arrow(GuiGraphics g, int x, int y, boolean up, int color) {
        for (int row = 0; row < 4; row++) {
            // Pointing down, the rows are 7, 5, 3 and 1 px wide, each one inset one pixel per
            // side. Pointing up reverses the order.
            int line = up ? 3 - row : row;
            g.fill(x + line, y + row, x + 7 - line, y + row + 1, color);
        }
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click inside is consumed even when disabled or with another button, so it never
        // reaches controls underneath.
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        if (on && button == 0) {
            // Captured at open so a popup index maps to the list the popup shows, even if refresh
            // replaces it. Picking the already selected entry only closes the popup.
            List<T> options = list;
            int chosen = selected;
            popups.open(new TvDropdownPopup(this, font, new TvRect(ax, ay, w, h), popups.bounds(),
                    names, details, chosen, index -> {
                        popups.close();
                        if (index != chosen) {
                            pick.accept(options.get(index));
                        }
                    }));
        }
        return true;
    }
}
