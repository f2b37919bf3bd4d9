/*
 * Provides two icon-drawn TvControl subclasses: a single-action button and a picker that splits
 * its width into equal cells. Each caches its state (`on`, `current`) from a supplier in
 * `refresh()`, so rendering and click handling use the value from the last refresh rather than
 * re-querying every frame. Any click inside the bounds returns true, even when nothing changes.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The two graphical control kinds (action button + segmented picker). The icon sprite
 *  is chosen by theme inside {@code TvIcons.draw}, so theme cycling needs no rebuild. */
final class TvIconControls {
    private TvIconControls() {}

    /** A square icon button: hover border when enabled, flat inset when disabled (clicks
     *  on a disabled button are swallowed without running the action). */
    static final class IconButton extends TvControl {
        private final TvIcons.Icon icon;
        private final Component tip;
        private final Runnable action;
        /**
         * Defaults to always enabled; `on` holds the last evaluated result.
         */
        private BooleanSupplier enabled = () -> true;
        private boolean on = true;

        IconButton(String id, int x, int y, int size, TvIcons.Icon icon, Component tip, Runnable action) {
            super(id, x, y, size, 16);
            this.icon = icon;
            this.tip = tip;
            this.action = action;
        }

        IconButton enabledWhen(BooleanSupplier when) {
            this.enabled = when;
            // Evaluates at once so a button rendered before its first `refresh()` already shows
            // the right state.
            this.on = when.getAsBoolean();
            return this;
        }

        @Override
        void refresh() {
            this.on = enabled.getAsBoolean();
        }

        @Override
        void render(GuiGraphics g, int mouseX, int mouseY) {
            if (on) {
                GuiPaint.box(g, ax, ay, w, h, GuiPaint.BUTTON,
                        contains(mouseX, mouseY) ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
            } else {
                GuiPaint.box(g, ax, ay, w, h, GuiPaint.INSET, GuiPaint.LINE);
            }
            // Centers the 16 px sprite: for a 20 px wide button the offset is (20 - 16) / 2 = 2.
            TvIcons.draw(g, icon, ax + (w - TvIcons.SIZE) / 2, ay + (h - TvIcons.SIZE) / 2, on);
        }

        @Override
        boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (!contains(mouseX, mouseY)) return false;
            // Uses the cached `on`, so a condition that changed since the last `refresh()` is not
            // seen until the next one.
            if (on) action.run();
            return true; // a disabled button still "takes" the click (swallowed)
        }

        @Override
        @Nullable Component tooltip(double mouseX, double mouseY) {
            return contains(mouseX, mouseY) ? tip : null;
        }
    }

    /** A segmented choice: equal-width cells separated by 1 px, the current value's
     *  cell accent-bordered and tinted. Clicking a cell selects it; the cell under the
     *  cursor carries its own tooltip. */
    static final class IconSegment extends TvControl {
        private final List<TvIcons.Icon> icons;
        private final List<Component> tips;
        private final IntSupplier get;
        private final IntConsumer set;
        /**
         * The selected index as of the last `refresh()`; it drives both the highlight and the
         * "already selected" check on click.
         */
        private int current;

        IconSegment(String id, int x, int y, int w, List<TvIcons.Icon> icons, List<Component> tips,
                    IntSupplier get, IntConsumer set) {
            super(id, x, y, w, 16);
            this.icons = icons;
            this.tips = tips;
            this.get = get;
            this.set = set;
            // Loads `current` here so the picker is valid before any external refresh.
            refresh();
        }

        private int chip() {
            // Cell width after one pixel per divider, for example w = 50 with 3 icons gives (50 -
            // 2) / 3 = 16, with cells at offsets 0, 17 and 34. Division remainders are left blank
            // at the right end.
            return (w - (icons.size() - 1)) / icons.size(); // 1 px dividers
        }

        private int indexAt(double mouseX) {
            // Divides by cell width plus divider, so a divider pixel counts as the cell to its
            // left: at offset 16, 16 / 17 = 0. Clamping maps any leftover right-edge pixels to the
            // last cell.
            return Math.min(icons.size() - 1, Math.max(0, (int) (mouseX - ax) / (chip() + 1)));
        }

        @Override
        void refresh() {
            this.current = get.getAsInt();
        }

        @Override
        void render(GuiGraphics g, int mouseX, int mouseY) {
            int cc = chip();
            for (int i = 0; i < icons.size(); i++) {
                int cx = ax + i * (cc + 1);
                boolean sel = i == current;
                boolean hov = mouseX >= cx && mouseX < cx + cc && mouseY >= ay && mouseY < ay + h;
                GuiPaint.box(g, cx, ay, cc, h, GuiPaint.BUTTON,
                        sel ? GuiPaint.ACCENT : hov ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
                if (sel) {
                    // Tints the inside of the accent border (1 px inset) with the accent colour at
                    // alpha 64.
                    g.fill(cx + 1, ay + 1, cx + cc - 1, ay + h - 1, GuiPaint.alpha(GuiPaint.ACCENT, 64));
                }
                TvIcons.draw(g, icons.get(i), cx + (cc - TvIcons.SIZE) / 2, ay + (h - TvIcons.SIZE) / 2);
            }
        }

        @Override
        boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (!contains(mouseX, mouseY)) return false;
            int i = indexAt(mouseX);
            // Only reports a new index; `current` itself changes on the next `refresh()`, when
            // `get` returns the stored value.
            if (i != current) {
                set.accept(i);
            }
            return true;
        }

        @Override
        @Nullable Component tooltip(double mouseX, double mouseY) {
            return contains(mouseX, mouseY) ? tips.get(indexAt(mouseX)) : null;
        }

        @Override
        int[] chipCenter(int index) {
            int cc = chip();
            // Center of cell `index`, for example index 1 with 16 px cells gives x = ax + 17 + 8.
            return new int[] {ax + index * (cc + 1) + cc / 2, centerY()};
        }
    }
}
