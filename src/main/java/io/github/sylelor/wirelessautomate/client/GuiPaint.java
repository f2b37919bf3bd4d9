package io.github.sylelor.wirelessautomate.client;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.PortMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The flat look shared by every screen of the mod: the theme's colours (ARGB, reassigned by
 * {@link #apply} when the theme changes, so read them at paint time and never cache them) and the
 * small painters built on {@link GuiGraphics#fill}.
 */
public final class GuiPaint {

    public static int FG, MUTED, DISABLED, ACCENT, ACCENT_DEEP, LINE, INSET, PANEL, BUTTON, BUTTON_BORDER,
            BUTTON_HOVER_BORDER, BEVEL_LIGHT, BEVEL_DARK, ROW_HOVER, ROW_SELECTED, SELECTED, SELECTED_TEXT,
            DARK_TEXT, OK, WARN, DANGER, PAUSED, BRASS, RING, RULE_TEXT, TOOLTIP_MUTED, TOOLTIP_ACCENT,
            VIEW_PAPER, VIEW_GRID;

    static {
        // GuiThemes starts in the light theme until the client config is read.
        apply(GuiPalette.LIGHT);
    }

    private GuiPaint() {}

    /** Installs a palette; called by {@link GuiThemes} on every theme change. */
    public static void apply(GuiPalette p) {
        FG = p.fg();
        MUTED = p.muted();
        DISABLED = p.disabled();
        ACCENT = p.accent();
        ACCENT_DEEP = p.accentDeep();
        LINE = p.line();
        INSET = p.inset();
        PANEL = p.panel();
        BUTTON = p.button();
        BUTTON_BORDER = p.buttonBorder();
        BUTTON_HOVER_BORDER = p.buttonHoverBorder();
        BEVEL_LIGHT = p.bevelLight();
        BEVEL_DARK = p.bevelDark();
        ROW_HOVER = p.rowHover();
        ROW_SELECTED = p.rowSelected();
        SELECTED = p.selected();
        SELECTED_TEXT = p.selectedText();
        DARK_TEXT = p.darkText();
        OK = p.ok();
        WARN = p.warn();
        DANGER = p.danger();
        PAUSED = p.paused();
        BRASS = p.brass();
        RING = p.ring();
        RULE_TEXT = p.ruleText();
        TOOLTIP_MUTED = p.tooltipMuted();
        TOOLTIP_ACCENT = p.tooltipAccent();
        VIEW_PAPER = p.viewPaper();
        VIEW_GRID = p.viewGrid();
    }

    // ---- colour maths ----

    /** The colour's RGB with alpha {@code a} (0..255). */
    public static int alpha(int rgb, int a) {
        return (Math.max(0, Math.min(255, a)) << 24) | (rgb & 0xFFFFFF);
    }

    /** Channel-wise blend, ARGB: t = 0 gives a, t = 1 gives b. */
    public static int mix(int a, int b, float t) {
        float k = Math.max(0F, Math.min(1F, t));
        int out = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            out |= (Math.round(ca + (cb - ca) * k) & 0xFF) << shift;
        }
        return out;
    }

    /** A 24-bit colour (no alpha) gets full alpha; an ARGB one is kept. */
    private static int opaque(int color) {
        return (color >>> 24) == 0 ? color | 0xFF000000 : color;
    }

    public static int tabText(boolean selected, boolean hovered) {
        return selected || hovered ? FG : MUTED;
    }

    public static int modeColor(PortMode mode) {
        return switch (mode) {
            case INSERT -> ACCENT;
            case EXTRACT -> WARN;
            case BOTH -> OK;
            case NONE -> DISABLED;
        };
    }

    /** The trim colour of a router tier, the same in both themes. */
    public static int tierColor(RouterTier tier) {
        return switch (tier) {
            case BASIC -> 0xFF8C8C8C;
            case ADVANCED -> 0xFFC9842F;
            case ELITE -> 0xFF3F8FD6;
            case EMERALD -> 0xFF2FA85A;
            case ALLTHEMODIUM -> 0xFFD8B21C;
            case VIBRANIUM -> 0xFF3FC9A8;
            case UNOBTAINIUM -> 0xFFB04FD0;
            case ULTIMATE -> 0xFFD0405A;
        };
    }

    // ---- shapes ----

    /** A filled rectangle with a 1 px border. */
    public static void box(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + h, border);
        if (w > 2 && h > 2) g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    /** A 1 px frame. */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** A sunken well: dark bevel on top and left, light on bottom and right. */
    public static void inset(GuiGraphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + h, INSET);
        g.fill(x, y, x + w, y + 1, BEVEL_DARK);
        g.fill(x, y + 1, x + 1, y + h, BEVEL_DARK);
        g.fill(x + 1, y + h - 1, x + w, y + h, BEVEL_LIGHT);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, BEVEL_LIGHT);
    }

    /** A window frame: panel fill, a border, and an accent strip along the top. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, int accent) {
        box(g, x, y, w, h, PANEL, LINE);
        g.fill(x + 1, y + 1, x + w - 1, y + 3, opaque(accent));
    }

    /** The 3D view's ground: paper with an 8 px grid. */
    public static void paper(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, VIEW_PAPER);
        for (int gx = x + 8; gx < x + w; gx += 8) g.fill(gx, y, gx + 1, y + h, VIEW_GRID);
        for (int gy = y + 8; gy < y + h; gy += 8) g.fill(x, gy, x + w, gy + 1, VIEW_GRID);
        outline(g, x, y, w, h, LINE);
    }

    /** A box with its four corner pixels cut, which reads as rounded. */
    public static void pill(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        if (w < 3 || h < 3) {
            box(g, x, y, w, h, fill, border);
            return;
        }
        g.fill(x + 1, y, x + w - 1, y + 1, border);
        g.fill(x + 1, y + h - 1, x + w - 1, y + h, border);
        g.fill(x, y + 1, x + 1, y + h - 1, border);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, border);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    /** A tab head: the selected one merges with the panel below and carries an accent line. */
    public static void tab(GuiGraphics g, int x, int y, int w, int h, boolean selected, boolean hovered) {
        int fill = selected ? PANEL : hovered ? BUTTON : INSET;
        int border = selected ? LINE : hovered ? BUTTON_HOVER_BORDER : BUTTON_BORDER;
        box(g, x, y, w, h, fill, border);
        if (selected) {
            g.fill(x + 1, y + 1, x + w - 1, y + 3, ACCENT);
            // the open bottom edge joins the panel
            g.fill(x + 1, y + h - 1, x + w - 1, y + h, PANEL);
        }
    }

    /** An 18x18 item slot. */
    public static void slot(GuiGraphics g, int x, int y) {
        inset(g, x, y, 18, 18);
    }

    /** An 8x8 check box; a tick fills its middle with {@code color}. */
    public static void checkbox(GuiGraphics g, int x, int y, boolean checked, int color) {
        box(g, x, y, 8, 8, INSET, BUTTON_BORDER);
        if (checked) g.fill(x + 2, y + 2, x + 6, y + 6, opaque(color));
    }

    /** A 5x5 round dot. */
    public static void dot(GuiGraphics g, int x, int y, int color) {
        int c = opaque(color);
        g.fill(x + 1, y, x + 4, y + 5, c);
        g.fill(x, y + 1, x + 5, y + 4, c);
    }

    /** A 7x5 eye: the lid outline with a pupil. */
    public static void eye(GuiGraphics g, int x, int y, int color) {
        int c = opaque(color);
        g.fill(x + 2, y, x + 5, y + 1, c);
        g.fill(x + 1, y + 1, x + 2, y + 2, c);
        g.fill(x + 5, y + 1, x + 6, y + 2, c);
        g.fill(x, y + 2, x + 1, y + 3, c);
        g.fill(x + 6, y + 2, x + 7, y + 3, c);
        g.fill(x + 1, y + 3, x + 2, y + 4, c);
        g.fill(x + 5, y + 3, x + 6, y + 4, c);
        g.fill(x + 2, y + 4, x + 5, y + 5, c);
        g.fill(x + 3, y + 1, x + 4, y + 4, c);
        g.fill(x + 2, y + 2, x + 5, y + 3, c);
    }

    /** A 5x3 triangle pointing down. */
    public static void arrowDown(GuiGraphics g, int x, int y, int color) {
        g.fill(x, y, x + 5, y + 1, color);
        g.fill(x + 1, y + 1, x + 4, y + 2, color);
        g.fill(x + 2, y + 2, x + 3, y + 3, color);
    }

    /** A 3x5 triangle pointing right. */
    public static void arrowRight(GuiGraphics g, int x, int y, int color) {
        g.fill(x, y, x + 1, y + 5, color);
        g.fill(x + 1, y + 1, x + 2, y + 4, color);
        g.fill(x + 2, y + 2, x + 3, y + 3, color);
    }

    /**
     * A 16x16 port icon (scaled by {@code scale}): an arrow into the machine for INSERT, out of it
     * for EXTRACT, both for BOTH, a dash for NONE.
     */
    public static void port(GuiGraphics g, PortMode mode, int x, int y, float scale) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1F);
        int c = modeColor(mode);
        box(g, 0, 0, 16, 16, BUTTON, c);
        switch (mode) {
            case INSERT -> arrow(g, 8, 3, 12, true, c);
            case EXTRACT -> arrow(g, 8, 3, 12, false, c);
            case BOTH -> {
                arrow(g, 5, 3, 12, true, c);
                arrow(g, 11, 3, 12, false, c);
            }
            case NONE -> g.fill(4, 7, 12, 9, c);
        }
        g.pose().popPose();
    }

    /** A vertical arrow with a 2 px shaft centred on cx, pointing down or up. */
    private static void arrow(GuiGraphics g, int cx, int top, int bottom, boolean down, int c) {
        g.fill(cx - 1, top, cx + 1, bottom, c);
        for (int i = 0; i < 3; i++) {
            int row = down ? bottom - 1 - i : top + i;
            g.fill(cx - 1 - i, row, cx + 1 + i, row + 1, c);
        }
    }

    // ---- text ----

    public static void text(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, false);
    }

    public static void text(GuiGraphics g, Font font, FormattedCharSequence text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, false);
    }

    /** Centred on {@code x}. */
    public static void textCentered(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.drawString(font, text, x - font.width(text) / 2, y, color, false);
    }

    /** Ending at {@code x}. */
    public static void textRight(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.drawString(font, text, x - font.width(text), y, color, false);
    }

    /** The text cut to {@code maxW} with an ellipsis when it does not fit. */
    public static FormattedCharSequence ellipsize(Font font, Component text, int maxW) {
        if (font.width(text) <= maxW) return text.getVisualOrderText();
        String dots = "…";
        FormattedText head = font.substrByWidth(text, Math.max(0, maxW - font.width(dots)));
        return Language.getInstance().getVisualOrder(FormattedText.composite(head, FormattedText.of(dots, text.getStyle())));
    }

    /** Colours an edit box for the current theme. */
    public static void ink(EditBox box) {
        box.setTextColor(FG);
        box.setTextColorUneditable(DISABLED);
        box.setTextShadow(false);
    }

    /** Colours an edit box and sets its hint (shown while empty) in the muted colour. */
    public static void ink(EditBox box, Component hint) {
        ink(box);
        box.setHint(hint.copy().withColor(MUTED));
    }

    // ---- resources ----

    /** A fluid's still texture tinted, 16x16. */
    public static void fluid(GuiGraphics g, FluidStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(stack.getFluid());
        ResourceLocation still = ext.getStillTexture();
        if (still == null) return;
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(still);
        int tint = ext.getTintColor();
        g.setColor(((tint >> 16) & 0xFF) / 255F, ((tint >> 8) & 0xFF) / 255F, (tint & 0xFF) / 255F,
                ((tint >>> 24) & 0xFF) / 255F);
        g.blit(x, y, 0, 16, 16, sprite);
        g.setColor(1F, 1F, 1F, 1F);
    }

    /** A chemical drawn as a 16x16 drop with the first letter of its name. */
    public static void chemical(GuiGraphics g, Font font, ResourceLocation id, int x, int y, int color) {
        int c = opaque(color);
        g.fill(x + 6, y + 1, x + 10, y + 3, c);
        g.fill(x + 4, y + 3, x + 12, y + 6, c);
        g.fill(x + 2, y + 6, x + 14, y + 13, c);
        g.fill(x + 4, y + 13, x + 12, y + 15, c);
        String path = id.getPath();
        if (!path.isEmpty()) {
            String letter = path.substring(0, 1).toUpperCase(java.util.Locale.ROOT);
            g.drawString(font, letter, x + 8 - font.width(letter) / 2, y + 6, PANEL, false);
        }
    }
}
