/*
 * Shows one stored amount for a battery or source tank once the menu has received it. It draws a
 * title bar with the tier trim and theme toggle, the stored amount over the capacity with a unit,
 * a percentage and a coloured fill bar. The window has a fixed size and no labels, and renderBg
 * draws everything each frame from the menu's values, while render adds only the theme tooltip or
 * the full text of a clipped line.
 */
package io.github.sylelor.wirelessautomate.client.storage;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.RateFormat;
import io.github.sylelor.wirelessautomate.client.ThemeToggle;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.menu.StorageScalarMenu;
import io.github.sylelor.wirelessautomate.storage.StorageMath;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The amount screen of a battery or source tank: what is stored, the capacity and a fill bar. */
public class StorageScalarScreen extends AbstractContainerScreen<StorageScalarMenu> {
    /**
     * A fixed window size; the bar offsets and PAD are relative to leftPos and topPos.
     */
    private static final int W = 200;
    private static final int H = 74;
    private static final int PAD = 8;
    private static final int BAR_Y = 44;
    private static final int BAR_H = 10;

    public StorageScalarScreen(StorageScalarMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = W;
        // Set in the constructor so the base init centres a window of this size.
        imageHeight = H;
    }

    public int themeX() {
        return leftPos + W - ThemeToggle.SIZE - 6;
    }

    public int themeY() {
        return topPos + 6;
    }

    private RouterTier tier() {
        RouterTier[] tiers = RouterTier.values();
        // Without a level the tier falls back to BASIC, as in the list screen.
        return minecraft == null || minecraft.level == null ? RouterTier.BASIC
                : tiers[StorageListMenu.tierOrdinal(minecraft.level, menu.pos())];
    }

    private String unit() {
        return switch (menu.kind()) {
            case BATTERY -> " FE";
            case SOURCE_TANK -> " Source";
            // Every other kind is shown in mB.
            default -> " mB";
        };
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (ThemeToggle.mouseClicked(themeX(), themeY(), mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        GuiText.beginFrame();
        super.render(g, mouseX, mouseY, partialTicks);
        if (ThemeToggle.hovered(themeX(), themeY(), mouseX, mouseY)) {
            g.renderComponentTooltip(font, ThemeToggle.tooltip(), mouseX, mouseY);
            return;
        }
        // Otherwise shows, as a tooltip, the Component that GuiText.clipAt reports under the
        // mouse, if there is one.
        Component clipped = GuiText.clipAt(mouseX, mouseY);
        if (clipped != null) g.renderComponentTooltip(font, List.of(clipped), mouseX, mouseY);
    }

    /**
     * Left empty so the base class draws no title or inventory label; renderBg draws the title
     * instead.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTicks, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        int trim = GuiPaint.tierColor(tier());
        GuiPaint.panel(g, x, y, W, H, trim);
        GuiPaint.eye(g, x + PAD, y + 7, trim);
        GuiText.draw(g, font, title, x + PAD + 12, y + 6, W - 2 * PAD - 12 - ThemeToggle.SIZE - 8, GuiPaint.FG);
        ThemeToggle.render(g, themeX(), themeY(), mouseX, mouseY);

        // Until the menu has received data, only a waiting message is drawn.
        if (!menu.received()) {
            GuiPaint.text(g, font, StorageListScreen.tr("scalar.waiting"), x + PAD, y + 26, GuiPaint.MUTED);
            return;
        }
        long stored = menu.stored();
        long capacity = menu.capacity();
        // A capacity of zero or less reads as unlimited and gets no percentage or bar.
        Component amount = capacity <= 0
                ? StorageListScreen.tr("scalar.unlimited", RateFormat.abbreviateAmount(stored) + unit())
                : StorageListScreen.tr("scalar.amount", RateFormat.abbreviateAmount(stored) + unit(),
                        RateFormat.abbreviateAmount(capacity) + unit());
        // 34 px are kept free on the right for the percentage.
        GuiText.draw(g, font, amount, x + PAD, y + 26, W - 2 * PAD - 34, GuiPaint.FG);
        if (capacity > 0) {
            double fill = StorageMath.fraction(stored, capacity);
            // The percentage is rounded, so a fill of 0.996 shows as 100%.
            GuiPaint.textRight(g, font, Component.literal(String.format(Locale.ROOT, "%d%%", Math.round(fill * 100))),
                    x + W - PAD, y + 26, GuiPaint.MUTED);
            int barW = W - 2 * PAD;
            GuiPaint.inset(g, x + PAD, y + BAR_Y, barW, BAR_H);
            // The inner width is barW - 2 because the inset keeps 1 px on each side; with W 200
            // and PAD 8, barW is 184, and a fill of 0.5 gives 91 px.
            int filled = (int) Math.round((barW - 2) * fill);
            // Below 0.6 the bar is OK, below 0.9 WARN, otherwise DANGER; a fill of 0.75 is WARN.
            int color = fill < 0.6 ? GuiPaint.OK : fill < 0.9 ? GuiPaint.WARN : GuiPaint.DANGER;
            // An empty fill draws nothing, and the rectangle stays 1 px inside the inset at the
            // top and bottom.
            if (filled > 0) g.fill(x + PAD + 1, y + BAR_Y + 1, x + PAD + 1 + filled, y + BAR_Y + BAR_H - 1, color);
        }
    }
}
