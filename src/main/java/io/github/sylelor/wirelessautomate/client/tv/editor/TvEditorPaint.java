package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Pintura de controles compartilhada pelas abas do editor. Cada método desenha um controle
 * (botão, rótulo, marca) na posição dada, com o estado (hover, habilitado, ativo) já resolvido
 * por quem chama — as abas decidem o estado, este arquivo só pinta.
 */
final class TvEditorPaint {
    private TvEditorPaint() {
    }

    /**
     * Cabe numa largura: o próprio texto (elidido se precisar) e a largura que o texto ocupa,
     * para os controles se centrarem no que de fato reservaram.
     */
    record Label(GuiText.Fitted text, int width) {
    }

    /**
     * The width is the drawn text's width, capped at maxWidth, so callers centre on the real text
     * rather than on the reserved slot. For example, with maxWidth 60 and text 42 wide, width is
     * 42, and in an 80-wide button the text starts at x + 19.
     */
    static Label label(Font font, Component text, int maxWidth) {
        GuiText.Fitted fitted = GuiText.fit(font, text, maxWidth);
        return new Label(fitted, Math.min(maxWidth, font.width(fitted.shown())));
    }

    /** Botão de texto centrado; desligado vira inset com texto esmaecido. */
    static void button(final GuiGraphics g, final Font font, final TvRect r, final Label label, final boolean hovered, final boolean enabled) {
        button(g, font, r.x(), r.y(), r.w(), r.h(), label, hovered, enabled);
    }

    static void button(final GuiGraphics g, final Font font, final int x, final int y, final int w, final int h,
                       final Label label, final boolean hovered, final boolean enabled) {
        if (enabled) {
            GuiPaint.box(g, x, y, w, h, GuiPaint.BUTTON, hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        } else {
            GuiPaint.box(g, x, y, w, h, GuiPaint.INSET, GuiPaint.LINE);
        }
        // Text is centred as an 8px-tall line. For example, h = 20 gives y + 6.
        GuiText.draw(g, font, label.text(), x + (w - label.width()) / 2, y + (h - 8) / 2,
                enabled ? GuiPaint.FG : GuiPaint.DISABLED);
    }

    /** Botão de ícone, com o ícone de 16px centrado. */
    static void iconButton(final GuiGraphics g, final TvRect r, final TvIcons.Icon icon, final boolean hovered, final boolean enabled) {
        if (enabled) {
            GuiPaint.box(g, r.x(), r.y(), r.w(), r.h(), GuiPaint.BUTTON, hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        } else {
            GuiPaint.box(g, r.x(), r.y(), r.w(), r.h(), GuiPaint.INSET, GuiPaint.LINE);
        }
        // Both axes assume a 16px icon. For example, a 20×20 rect puts it at offset 2,2.
        TvIcons.draw(g, icon, r.x() + (r.w() - TvIcons.SIZE) / 2, r.y() + (r.h() - TvIcons.SIZE) / 2, enabled);
    }

    /** Botão de texto com ícone à esquerda; não tem estado desabilitado. */
    static void iconButton(final GuiGraphics g, final Font font, final TvRect r, final TvIcons.Icon icon,
                           final Label label, final boolean hovered) {
        GuiPaint.box(g, r.x(), r.y(), r.w(), r.h(), GuiPaint.BUTTON, hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        // The icon sits 1px in from the left edge, and the text starts right after the 16px icon.
        TvIcons.draw(g, icon, r.x() + 1, r.y() + (r.h() - TvIcons.SIZE) / 2);
        GuiText.draw(g, font, label.text(), r.x() + 16 + 1, r.y() + (r.h() - 8) / 2, GuiPaint.FG);
    }

    /** Botão primário sólido na cor dada. Desabilitado vira inset discreto. */
    static void primary(final GuiGraphics g, final Font font, final TvRect r, final Label label,
                        final boolean hovered, final boolean active, final int color) {
        if (active) {
            // Hover only blends the fill. The border is always `color` blended with RING at 0.30,
            // hovered or not.
            final int fill = hovered ? GuiPaint.mix(color, GuiPaint.BEVEL_LIGHT, 0.15f) : color;
            GuiPaint.box(g, r.x(), r.y(), r.w(), r.h(), fill, GuiPaint.mix(color, GuiPaint.RING, 0.30f));
        } else {
            GuiPaint.box(g, r.x(), r.y(), r.w(), r.h(), GuiPaint.INSET, GuiPaint.LINE);
        }
        centered(g, font, r, label, active ? GuiPaint.DARK_TEXT : GuiPaint.DISABLED);
    }

    /** Botão de perigo sólido. */
    static void danger(final GuiGraphics g, final Font font, final TvRect r, final Label label) {
        GuiPaint.box(g, r.x(), r.y(), r.w(), r.h(), GuiPaint.DANGER, GuiPaint.mix(GuiPaint.DANGER, GuiPaint.RING, 0.30f));
        centered(g, font, r, label, GuiPaint.DARK_TEXT);
    }

    /**
     * Same centring maths as the text button, including the 8px line height.
     */
    static void centered(final GuiGraphics g, final Font font, final TvRect r, final Label label, final int color) {
        GuiText.draw(g, font, label.text(), r.x() + (r.w() - label.width()) / 2, r.y() + (r.h() - 8) / 2, color);
    }

    /** Marca de play: três colunas em degrau sobre um fundo escuro translúcido. */
    static void playMark(final GuiGraphics g, final int x, final int y) {
        // The backdrop is 5×7, one pixel wider than the mark on each side. 0xC0 is the alpha byte,
        // so it stays translucent.
        g.fill(x - 1, y - 1, x + 4, y + 6, 0xC0101216);
        for (int col = 0; col < 3; col++) {
            // Column heights are 5, 3 and 1, each starting one row lower, which forms a triangle
            // pointing right.
            g.fill(x + col, y + col, x + col + 1, y + 5 - col, GuiPaint.ACCENT);
        }
    }

    /** Moldura tracejada. */
    static void dashed(final GuiGraphics g, final int x, final int y, final int w, final int h, final int color) {
        // Dashes are 2px on and 2px off. The min() cuts the last dash at the edge. For example, w
        // = 10 gives dashes at 0–2, 4–6 and 8–10.
        for (int px = x; px < x + w; px += 4) {
            final int end = Math.min(px + 2, x + w);
            g.fill(px, y, end, y + 1, color);
            g.fill(px, y + h - 1, end, y + h, color);
        }
        // The vertical pass repaints the corner pixels already drawn by the horizontal pass.
        for (int py = y; py < y + h; py += 4) {
            final int end = Math.min(py + 2, y + h);
            g.fill(x, py, x + 1, end, color);
            g.fill(x + w - 1, py, x + w, end, color);
        }
    }
}
