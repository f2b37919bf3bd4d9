/*
 * Builds TV layouts and the built-in component catalogue out of pieces. networkPanel and the
 * NETWORK_PANEL component share panelPieces, which takes the margin, row heights and text sizes
 * from the area's pixel size, so the proportions hold at any size. Passing no network leaves its
 * pieces unbound. The other components are fixed pixel arrangements whose colors come from theme
 * roles through themed and number.
 */
package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Layout generators: turn a network and an area into pieces, sizing text and tracks from the same
 * dimensions.
 */
public final class TvTemplates {

    /**
     * Fixed ARGB colors equal to the GRAPHITE theme's card, muted, high and low values. The
     * network panel uses them directly, so unlike the theme-role components it keeps these colors
     * under any theme.
     */
    private static final int BACKGROUND = 0xFF1A1C24;
    private static final int MUTED = 0xFF8D8577;
    private static final int IN_COLOR = 0xFF3DB56E;
    private static final int OUT_COLOR = 0xFFF26A48;

    /** Fixed Portuguese placeholder text. */
    public static final String LABEL_TEXT = "Rótulo";
    /** Fixed Portuguese placeholder text. */
    public static final String TITLE_TEXT = "Título";

    // Component ids.
    public static final String NETWORK_PANEL = "tv.component.network_panel";
    /**
     * Ids of the entries that components() builds, declared in the same order as that list.
     */
    public static final String NUMBER_CARD = "tv.component.number_card";
    public static final String TITLE = "tv.component.title";
    public static final String CHEST_ITEM = "tv.component.chest_item";
    public static final String BATTERY_CHARGE = "tv.component.battery_charge";
    public static final String IN_OUT = "tv.component.in_out";

    private TvTemplates() {
    }

    /**
     * A network readout: a bordered card, the network name, and three tracks — in, out, moving.
     *
     * @param networkColor the network's color, used for the card's border
     */
    public static TvLayout networkPanel(String networkName, int networkColor, UUID network,
            ResourceType type, TvArea area) {
        // A null network becomes an empty Optional, which gives unbound pieces. These pieces go in
        // group 0, while the component version uses group 1.
        return TvLayout.of(panelPieces(networkName, networkColor, Optional.ofNullable(network), type, area, 0));
    }

    /**
     * Bindings are optional here: with no network the pieces are left unbound, as in the component
     * preview.
     *
     * @param group the group the panel's pieces belong to
     */
    private static List<TvPiece> panelPieces(String networkName, int networkColor, Optional<UUID> network,
            ResourceType type, TvArea area, int group) {
        int w = area.pixelWidth();
        int h = area.pixelHeight();
        // The margin is a sixteenth of the shorter side, but at least 2 pixels. For a 96×64 area
        // the shorter side is 64, so m is 4 and inner is 88.
        int m = Math.max(2, Math.min(w, h) / 16);
        int inner = w - 2 * m;
        // The rate unit follows the resource type.
        TvUnit rate = type.ratePerTick() ? TvUnit.TICK : TvUnit.SECOND;
        // The in and out tracks each take a quarter of the height.
        int row = h / 4;
        // The card spans the whole area with a 1-pixel border. OR-ing in 0xFF000000 sets the alpha
        // byte of the ARGB network color, so the border stays opaque even when the color has no
        // alpha.
        TvPiece shape = new TvPiece(TvPieceType.SHAPE, 0, 0, w, h, group, "", Optional.empty(), TvFormat.DEFAULT,
                new TvStyle(TvStyle.DEFAULT.color(), BACKGROUND, networkColor | 0xFF000000, 1,
                        TvStyle.DEFAULT.size(), TvAlign.LEFT, false, ""));
        // The title sits at the margin, h/6 tall with text size h/6; for h=64 that is 10 pixels
        // high at y=4.
        TvPiece title = new TvPiece(TvPieceType.TEXT, m, m, inner, h / 6, group, "",
                Optional.empty(), TvFormat.DEFAULT,
                new TvStyle(MUTED, 0, 0, 0, h / 6, TvAlign.LEFT, true, networkName));
        // Each track starts where the one above ends. In a 96×64 area the in row spans y=14 to 30
        // and the out row spans 30 to 46, each 16 pixels tall.
        TvPiece in = value(m, m + h / 6, inner, row, "▲ ", IN_COLOR, rate, group, bind(network, type, TvMetric.IN));
        TvPiece out = value(m, m + h / 6 + h / 4, inner, row, "▼ ", OUT_COLOR, rate, group, bind(network, type, TvMetric.OUT));
        // The moving line is h/8 tall, with its bottom m above the area's bottom edge: y=52 for
        // h=64. It uses TvUnit.NONE rather than the rate unit.
        TvPiece moving = new TvPiece(TvPieceType.VALUE, m, h - m - h / 8, inner, h / 8, group,
                "", bind(network, type, TvMetric.MOVING),
                new TvFormat(0, false, false, "⇄ ", "", TvUnit.NONE),
                new TvStyle(MUTED, 0, 0, 0, h / 8, TvAlign.LEFT, true, ""));
        // The pieces come back as an unmodifiable list in the order shape, title, in, out, moving.
        return List.of(shape, title, in, out, moving);
    }

    /** The built-in components; every piece is unbound and in group 1. */
    public static List<TvComponent> components() {
        // The network panel preview is sized from this fixed area, with no network, the item
        // resource type and a muted border.
        TvArea card = new TvArea(3, 2, 0, 0);
        return List.of(
                new TvComponent(NETWORK_PANEL, panelPieces("", MUTED, Optional.empty(), ResourceType.ITEM, card, 1)),
                new TvComponent(NUMBER_CARD, List.of(
                        new TvPiece(TvPieceType.SHAPE, 0, 0, 64, 32, 1, "", Optional.empty(), TvFormat.DEFAULT,
                                new TvStyle(TvColor.theme(TvColor.TEXT), TvColor.theme(TvColor.CARD), 0, 0, 8, TvAlign.LEFT, true, "",
                                        2, 100, TvFont.MINECRAFT)),
                        new TvPiece(TvPieceType.TEXT, 4, 3, 56, 8, 1, "", Optional.empty(), TvFormat.DEFAULT,
                                new TvStyle(TvColor.theme(TvColor.MUTED), 0, 0, 0, 8, TvAlign.LEFT, true, LABEL_TEXT)),
                        new TvPiece(TvPieceType.VALUE, 4, 14, 56, 14, 1, "", Optional.empty(), TvFormat.DEFAULT,
                                new TvStyle(TvColor.theme(TvColor.TEXT), 0, 0, 0, 14, TvAlign.LEFT, true, "")))
                ),
                new TvComponent(TITLE, List.of(
                        new TvPiece(TvPieceType.TEXT, 0, 0, 96, 16, 1, "", Optional.empty(), TvFormat.DEFAULT,
                                new TvStyle(TvColor.theme(TvColor.TEXT), 0, 0, 0, 16, TvAlign.LEFT, true, TITLE_TEXT)),
                        new TvPiece(TvPieceType.SHAPE, 0, 18, 96, 2, 1, "", Optional.empty(), TvFormat.DEFAULT,
                                new TvStyle(TvColor.theme(TvColor.HIGH), TvColor.theme(TvColor.HIGH), 0, 0, 8, TvAlign.LEFT, true, "")))
                ),
                // Colors here are theme roles, so the components follow the active theme.
                new TvComponent(CHEST_ITEM, List.of(
                        new TvPiece(TvPieceType.SHAPE, 0, 0, 64, 32, 1, "", Optional.empty(), TvFormat.DEFAULT,
                                themed(0, 2).withRadius(2)),
                        new TvPiece(TvPieceType.ICON, 4, 4, 16, 16, 1, "", Optional.empty(), TvFormat.DEFAULT,
                                themed(3, 0).withPart(TvPartStyle.DEFAULT.withItem(
                                        Optional.of(ResourceLocation.withDefaultNamespace("chest"))))),
                        number(24, 6, 38, 10, 3, 8, TvFormat.DEFAULT),
                        number(4, 22, 28, 7, 5, 6, new TvFormat(0, false, true, "", "/s", TvUnit.NONE)),
                        number(34, 22, 28, 7, 6, 6, new TvFormat(0, false, false, "\u2212", "/s", TvUnit.NONE)))
                ),
                new TvComponent(BATTERY_CHARGE, List.of(
                        new TvPiece(TvPieceType.BAR, 0, 0, 8, 40, 1, "", Optional.empty(), TvFormat.DEFAULT,
                                themed(5, 0).withPart(TvPartStyle.DEFAULT.withOrientation(TvPartStyle.Orientation.VERTICAL))),
                        number(12, 30, 36, 10, 3, 8, new TvFormat(0, false, false, "", "", TvUnit.NONE)))
                ),
                new TvComponent(IN_OUT, List.of(
                        new TvPiece(TvPieceType.ARROW, 0, 0, 8, 10, 1, "", Optional.empty(), TvFormat.DEFAULT, themed(5, 0)),
                        number(10, 0, 44, 10, 5, 8, TvFormat.DEFAULT),
                        new TvPiece(TvPieceType.ARROW, 0, 12, 8, 10, 1, "", Optional.empty(), TvFormat.DEFAULT,
                                themed(6, 0).withPart(TvPartStyle.DEFAULT.withReverse(true))),
                        number(10, 12, 44, 10, 6, 8, TvFormat.DEFAULT))
                )
        );
    }

    /**
     * A style colored by theme roles. Role 0 means the default color for the foreground and no fill
     * for the background.
     */
    private static TvStyle themed(int colorRole, int backgroundRole) {
        // Role 0 is handled here instead of being passed to TvColor.theme; for the background it
        // yields 0. Size stays at the default and alignment at left.
        return new TvStyle(colorRole == 0 ? TvStyle.DEFAULT.color() : TvColor.theme(colorRole),
                backgroundRole == 0 ? 0 : TvColor.theme(backgroundRole), 0, 0,
                TvStyle.DEFAULT.size(), TvAlign.LEFT, true, "");
    }

    /** An unbound value piece colored by a theme role. */
    private static TvPiece number(int x, int y, int w, int h, int colorRole, int size, TvFormat format) {
        // The box height h and the text size are separate arguments, so a value can sit in a box
        // taller than its text. Each such piece is unbound and in group 1.
        return new TvPiece(TvPieceType.VALUE, x, y, w, h, 1, "", Optional.empty(), format,
                new TvStyle(TvColor.theme(colorRole), 0, 0, 0, size, TvAlign.LEFT, true, ""));
    }

    private static Optional<TvBinding> bind(Optional<UUID> network, ResourceType type, TvMetric metric) {
        // An empty network maps to an empty binding, which is how the preview pieces stay unbound.
        return network.map(id -> new TvBinding(id, type, metric));
    }

    private static TvPiece value(int x, int y, int w, int h, String prefix, int color, TvUnit unit, int group,
            Optional<TvBinding> binding) {
        // The text size is the piece height h, so the text fills its row. Apart from position, the
        // in and out tracks differ only in prefix, color and binding.
        return new TvPiece(TvPieceType.VALUE, x, y, w, h, group, "", binding,
                new TvFormat(TvFormat.DEFAULT.decimals(), true, false, prefix, "", unit),
                new TvStyle(color, 0, 0, 0, h, TvAlign.LEFT, true, ""));
    }

}
