/*
 * Shows the icon bound to a part style in a 22px well, next to its fitted name and a clear hint,
 * or shows a drop hint when the style has no drawable icon. refresh caches the selected style, the
 * derived has flag and the fitted name. render, mouseClicked and tooltip read only that cache, so
 * they reflect a new selection only after refresh runs.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.tv.TvIcons;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;

import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/// The item slot for a fallback's `icon` binding: a framed 22px well showing the resolved
/// icon and its name, or a drop invitation when empty. Clicking a filled well clears the
/// binding.
final class TvItemSlot extends TvControl {

    /// The well's edge length.
    private static final int SLOT = 22;

    private final Font font;
    private final Supplier<TvPartStyle> selected;
    private final Runnable clear;
    private final GuiText.Fitted drop;
    private final GuiText.Fitted clickToClear;

    /**
     * The style the cached has and name were built for. It starts null, so the first refresh
     * always rebuilds.
     */
    private @Nullable TvPartStyle shown;
    private boolean has;
    private @Nullable GuiText.Fitted name;

    TvItemSlot(Font font, String id, int x, int y, Supplier<TvPartStyle> selected, Runnable clear) {
        super(id, x, y, 120, SLOT);
        this.font = font;
        this.selected = selected;
        this.clear = clear;
        // Text starts 4px right of the well and gets 2px of margin at the right edge: 120 - 22 - 6
        // = 92px.
        int textW = w - SLOT - 6;
        drop = GuiText.fit(font, TvPropsCtx.key("data.icon.drop"), textW);
        clickToClear = GuiText.fit(font, TvPropsCtx.key("data.icon.clear"), textW);
        refresh();
    }

    @Override
    void refresh() {
        TvPartStyle now = selected.get();
        // Skips the rebuild when the style is unchanged and either nothing is shown or the name is
        // already fitted.
        if (now.equals(shown) && (!has || name != null)) {
            return;
        }
        shown = now;
        // Needs both a bound item and an icon TvIcons can present. Otherwise the well falls back
        // to the drop hint.
        has = now.item().isPresent() && TvIcons.present(now);
        name = has ? GuiText.fit(font, TvIcons.name(now), w - SLOT - 6) : null;
    }

    @Override
    void render(GuiGraphics g, int mouseX, int mouseY) {
        GuiPaint.inset(g, ax, ay, SLOT, SLOT);
        if (contains(mouseX, mouseY) && has) {
            g.fill(ax + 1, ay + 1, ax + SLOT - 1, ay + SLOT - 1, GuiPaint.ROW_HOVER);
        }
        if (!has) {
            GuiText.draw(g, font, drop, ax + SLOT + 4, ay + 7,
                    GuiPaint.MUTED);
            return;
        }
        net.minecraft.world.item.ItemStack stack = TvIcons.stack(shown);
        // An empty stack means the icon is not a renderable item, so it is drawn flat at the same
        // 3px inset.
        if (stack.isEmpty()) {
            TvIcons.drawFlat(g, font, shown, ax + 3,
                    ay + 3);
        } else {
            // (22 - 16) / 2 = 3 centres the 16px item in the well.
            g.renderItem(stack, ax + (SLOT - 16) / 2, ay + (SLOT - 16) / 2);
        }
        GuiText.draw(g, font, name, ax + SLOT + 4, ay + 3,
                GuiPaint.FG);
        GuiText.draw(g, font, clickToClear, ax + SLOT + 4, ay + 13,
                GuiPaint.MUTED);
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        if (has) {
            clear.run();
        }
        // Claims every click inside the bounds, even on an empty slot, so it does not fall through
        // to controls beneath.
        return true;
    }

    @Override
    @Nullable Component tooltip(double mouseX, double mouseY) {
        return has ? TvIcons.name(shown) : null;
    }
}
