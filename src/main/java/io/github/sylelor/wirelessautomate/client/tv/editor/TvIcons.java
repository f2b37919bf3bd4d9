package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The editor's icon kit: 16×16 PNGs under {@code textures/gui/tv/}.
 *
 * <p>Each icon ships TWO sprites: the plain name for LIGHT and an explicit
 * {@code _dark} for DARK — no render-time recoloring. {@link #draw} picks the
 * sprite for the current theme; {@link #of} names the icon of each piece kind.
 */
public final class TvIcons {
    /** The icon box edge. */
    public static final int SIZE = 16;
    /** Padding around interactive controls. */
    public static final int PAD = 2;
    /** The gap between an icon box and its caption. */
    public static final int LABEL_GAP = 4;
    /** Horizontal offset of a caption drawn beside an icon. */
    public static final int LABEL_OFFSET = 22;
    /** The alpha of a disabled icon. */
    private static final float DISABLED_ALPHA = 0.40f;

    /** Each sprite is one 16×16 grid, with a light and a dark file. */
    public enum Icon {
        VALUE("value"),
        TEXT("text"),
        SHAPE("shape"),
        ICON("icon"),
        BAR("bar"),
        GAUGE("gauge"),
        GRAPH("graph"),
        ARROW("arrow"),
        /**
         * The string is the file stem and need not match the constant's name. Renaming either one
         * means renaming both PNGs.
         */
        IMAGE("imagem"),

        PIECES("pieces"),
        COMPONENTS("components"),
        LAYERS("layers"),
        UNDO("undo"),
        REDO("redo"),
        GROUP("group"),
        UNGROUP("ungroup"),
        DUPLICATE("duplicate"),
        REMOVE("remove"),
        SAVE_COMPONENT("save_component"),
        FIT("fit"),
        TO_FRONT("to_front"),
        TO_BACK("to_back"),
        EYE("eye"),
        EYE_CLOSED("eye_closed"),
        RENAME("rename"),
        // Alignment.
        ALIGN_LEFT("align_left"),
        ALIGN_CENTER("align_center"),
        ALIGN_RIGHT("align_right"),
        EYEDROPPER("eyedropper"),
        // Section disclosure.
        SECTION_OPEN("section_open"),
        SECTION_CLOSED("section_closed"),
        // Layer-list reordering.
        MOVE_UP("move_up"),
        MOVE_DOWN("move_down"),
        // New-piece grow anchors.
        GROW_UP_RIGHT("grow_up_right"),
        GROW_UP_LEFT("grow_up_left"),
        GROW_CENTER("grow_center"),
        STEP_LEFT("step_left"),
        STEP_RIGHT("step_right"),

        // --- Pixel-art editor ---
        PIXEL_ART("aba_pixel_art"),
        PIXEL_PEN("lapis"),
        PIXEL_ERASE("borracha"),
        PIXEL_FILL("balde"),
        PIXEL_PICK("conta_gotas"),
        PIXEL_LINE("linha"),
        PIXEL_RECT("retangulo"),
        PIXEL_RECT_FILLED("retangulo_cheio"),
        PIXEL_ELLIPSE("elipse"),
        PIXEL_ELLIPSE_FILLED("elipse_cheia"),
        PIXEL_SHADE("clarear"),
        PIXEL_DITHER("pontilhado"),
        PIXEL_SELECT("selecao"),
        PIXEL_BRUSH_SQUARE("pincel_quadrado"),
        PIXEL_BRUSH_ROUND("pincel_redondo"),
        // --- Pixel-art modifiers ---
        PIXEL_MIRROR_H("espelho_h"),
        PIXEL_MIRROR_V("espelho_v"),
        PIXEL_PERFECT("pixel_perfect"),
        PIXEL_FLIP_H("virar_h"),
        PIXEL_FLIP_V("virar_v"),
        PIXEL_ROTATE("girar"),
        ADD("add"),
        // Frame timeline.
        FRAME_PLAY("quadro_tocar"),
        FRAME_PAUSE("quadro_pausar"),
        /** Onion skinning. */
        ONION("papel_vegetal");

        private final ResourceLocation light;
        private final ResourceLocation dark;

        /**
         * Both paths are built once per constant, so every icon needs a plain and a _dark PNG. For
         * example, "undo" resolves to textures/gui/tv/undo.png and undo_dark.png.
         */
        Icon(String name) {
            this.light = ResourceLocation.fromNamespaceAndPath("wirelessautomate", "textures/gui/tv/" + name + ".png");
            this.dark = ResourceLocation.fromNamespaceAndPath("wirelessautomate", "textures/gui/tv/" + name + "_dark.png");
        }
    }

    private TvIcons() {}

    /** Draws the themed 16×16 sprite: the theme picks the light or dark file. */
    public static void draw(GuiGraphics g, Icon icon, int x, int y) {
        draw(g, icon, x, y, true);
    }

    /** {@code enabled=false} draws the icon translucent. */
    public static void draw(GuiGraphics g, Icon icon, int x, int y, boolean enabled) {
        // Any theme other than DARK gets the light sprite. The theme is read on every draw, so
        // switching themes needs no rebuild.
        ResourceLocation sprite = GuiThemes.current() == GuiTheme.DARK ? icon.dark : icon.light;
        // The shader color stays set for all later drawing, so it must be reset after the blit or
        // everything after it stays translucent.
        if (!enabled) g.setColor(1f, 1f, 1f, DISABLED_ALPHA);
        // The whole 16×16 texture is drawn 1:1 from UV 0,0.
        g.blit(sprite, x, y, 0f, 0f, SIZE, SIZE, SIZE, SIZE);
        if (!enabled) g.setColor(1f, 1f, 1f, 1f);
    }

    /** The icon naming each piece kind. */
    static Icon of(TvPieceType type) {
        // A switch expression with no default must cover every constant, so adding a TvPieceType
        // without an icon fails to compile.
        return switch (type) {
            case VALUE -> Icon.VALUE;
            case TEXT -> Icon.TEXT;
            case SHAPE -> Icon.SHAPE;
            case ICON -> Icon.ICON;
            case IMAGE -> Icon.IMAGE;
            case BAR -> Icon.BAR;
            case GAUGE -> Icon.GAUGE;
            case GRAPH -> Icon.GRAPH;
            case ARROW -> Icon.ARROW;
        };
    }
}
