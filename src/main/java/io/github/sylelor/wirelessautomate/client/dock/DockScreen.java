package io.github.sylelor.wirelessautomate.client.dock;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.ThemeToggle;
import io.github.sylelor.wirelessautomate.menu.DockMenu;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.packet.DockStatePayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

/**
 * A tela do Pattern Dock: cabeçalho com o nível do roteador, resumo com a barra de carga e
 * as seis linhas do painel.
 *
 * <p>O servidor manda o estado pronto; aqui só se mede, se coloca e se pinta.</p>
 */
public class DockScreen extends AbstractContainerScreen<DockMenu> {

    /**
     * Cached so each frame's tier lookup does not clone the array.
     */
    private static final RouterTier[] TIERS = RouterTier.values();

    private final DockRows rows = new DockRows();

    /** O título franzido para a largura que sobra no cabeçalho. */
    @Nullable private GuiText.Fitted titleText;
    /** O estado para o qual o resumo foi medido: total, máquinas e raio. */
    @Nullable private DockStatePayload summaryOf;
    @Nullable private GuiText.Fitted totalText;
    @Nullable private GuiText.Fitted machinesText;
    @Nullable private GuiText.Fitted radiusText;
    private int totalWidth;
    private int machinesWidth;
    private int radiusWidth;
    /** O nível para o qual o cabeçalho foi medido, e as medidas dele. */
    @Nullable private RouterTier shownTier;
    @Nullable private Component tierName;
    private int titleWidth;
    private int pillWidth;

    public DockScreen(DockMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Window size comes from the layout: 336 by 211.
        this.imageWidth = DockLayout.W;
        this.imageHeight = DockLayout.H;
    }

    @Override
    protected void init() {
        super.init();
        // Cabeçalho, resumo e linhas são medidos de novo.
        shownTier = null;
        summaryOf = null;
        rows.invalidate();
    }

    public int themeX() {
        return leftPos + DockLayout.THEME_X;
    }

    public int themeY() {
        return topPos + DockLayout.THEME_Y;
    }

    /** O centro de uma linha inteira. */
    public int[] rowCenter(int row) {
        // Returns {x, y}; the row index is not range-checked.
        return new int[]{leftPos + DockLayout.ROWS_X + DockLayout.ROWS_W / 2,
                topPos + DockLayout.rowTop(row) + DockLayout.ROW_H / 2};
    }

    private RouterTier tier() {
        // Without a client level the header falls back to BASIC. The ordinal indexes TIERS
        // directly.
        return minecraft == null || minecraft.level == null ? RouterTier.BASIC
                : TIERS[StorageListMenu.tierOrdinal(minecraft.level, menu.pos())];
    }

    // O seletor de tema consome o clique antes da base.
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (ThemeToggle.mouseClicked(themeX(), themeY(), mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        // Called before super.render, which draws the background and its text, so the frame begins
        // before any GuiText.draw.
        GuiText.beginFrame();
        super.render(g, mouseX, mouseY, partialTicks);
        // At most one tooltip per frame: the theme toggle first, then clipped text, then the row
        // tip.
        if (ThemeToggle.hovered(themeX(), themeY(), mouseX, mouseY)) {
            g.renderComponentTooltip(this.font, ThemeToggle.tooltip(), mouseX, mouseY);
            return;
        }
        // Texto franzido sob o mouse se mostra inteiro; fora dele, a dica da linha.
        Component clipped = GuiText.clipAt(mouseX, mouseY);
        if (clipped != null) {
            g.renderComponentTooltip(this.font, List.of(clipped), mouseX, mouseY);
            return;
        }
        var tip = rows.tipAt(this.leftPos, this.topPos, mouseX, mouseY);
        if (tip != null) g.renderTooltip(this.font, tip, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Os títulos já são pintados no fundo.
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTicks, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        RouterTier tier = tier();
        int trim = GuiPaint.tierColor(tier);
        GuiPaint.panel(g, x, y, DockLayout.W, DockLayout.H, trim);

        header(g, tier, trim, x, y);
        ThemeToggle.render(g, themeX(), themeY(), mouseX, mouseY);

        DockStatePayload state = menu.state();
        summary(g, state, trim, x, y);
        rows.update(state, this.font);
        rows.render(g, this.font, x, y, mouseX, mouseY);
    }

    /** O olho, o título e o nível do roteador; o título se franze na largura que sobra. */
    private void header(GuiGraphics g, RouterTier tier, int trim, int x, int y) {
        // The header is remeasured only when the tier changes or after init.
        if (tier != shownTier) {
            shownTier = tier;
            tierName = Component.translatable(tier.translationKey());
            pillWidth = this.font.width(tierName) + 8;
            // Do título até a esquerda do seletor de tema, descontando a pílula.
            int room = (DockLayout.THEME_X - 6) - pillWidth - 6 - DockLayout.TITLE_X;
            titleText = GuiText.fit(this.font, this.title, room);
            // Clamped to room, so the pill never reaches past the space reserved for it.
            titleWidth = Math.min(room, this.font.width(titleText.shown()));
        }

        GuiPaint.eye(g, x + DockLayout.EYE_X, y + DockLayout.HEAD_TEXT_Y + 1, trim);
        GuiText.draw(g, this.font, this.titleText, x + DockLayout.TITLE_X, y + DockLayout.HEAD_TEXT_Y,
                GuiPaint.FG);

        // The pill follows the title's real width plus 6, so a short title pulls it left.
        int pillX = x + DockLayout.TITLE_X + titleWidth + 6;
        GuiPaint.pill(g, pillX, y + DockLayout.PILL_Y, pillWidth, DockLayout.PILL_H, GuiPaint.BEVEL_LIGHT, trim);
        GuiPaint.text(g, this.font, tierName, pillX + 4, y + DockLayout.PILL_Y + 2, GuiPaint.FG);
    }

    /** O total de máquinas sobre o máximo, a barra de carga e o raio. */
    private void summary(GuiGraphics g, @Nullable DockStatePayload state, int trim, int x, int y) {
        // With no state, the summary is skipped; rows.update also ignores null, so the rows keep
        // their last values.
        if (state == null) return;

        // Remeasured by reference, the same way DockRows.update does it.
        if (state != summaryOf) {
            summaryOf = state;
            totalText = GuiText.fit(this.font, Component.literal(state.total() + "/" + state.max()), 80);
            totalWidth = Math.min(totalText.width(), this.font.width(totalText.shown()));
            machinesText = GuiText.fit(this.font, DockRows.key("machines"), 80);
            machinesWidth = Math.min(machinesText.width(), this.font.width(machinesText.shown()));
            radiusText = GuiText.fit(this.font, DockRows.key("radius", state.radius()), 80);
            radiusWidth = Math.min(radiusText.width(), this.font.width(radiusText.shown()));
        }

        int textY = y + DockLayout.SUMMARY_Y;
        GuiText.draw(g, this.font, totalText, x + DockLayout.X0, textY, GuiPaint.FG);
        int labelX = x + DockLayout.X0 + totalWidth + 4;
        GuiText.draw(g, this.font, machinesText, labelX, textY, GuiPaint.MUTED);

        // No limite, a barra passa para a cor de aviso.
        int barX = labelX + machinesWidth + 6;
        // The left part is the total, a 4-pixel gap and the label. barWidth keeps 6 pixels on each
        // side of the bar.
        int barW = DockLayout.barWidth(totalWidth + 4 + machinesWidth, radiusWidth);
        int barY = textY + DockLayout.BAR_DY;
        GuiPaint.inset(g, barX, barY, barW, DockLayout.BAR_H);
        int filled = DockLayout.barFill(barW, state.total(), state.max());
        if (filled > 0) {
            // A total at or over the maximum turns the bar to the warning color. With max 0 and
            // total 0 nothing fills, so nothing is painted.
            int color = state.total() >= state.max() ? GuiPaint.WARN : trim;
            g.fill(barX, barY, barX + filled, barY + DockLayout.BAR_H, color);
        }

        // The radius is right-aligned to the panel's inner edge at W - X0.
        GuiText.draw(g, this.font, radiusText, x + DockLayout.W - DockLayout.X0 - radiusWidth, textY,
                GuiPaint.MUTED);
    }
}
