package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.sylelor.wirelessautomate.client.tv.TvFit;
import io.github.sylelor.wirelessautomate.client.tv.TvNumbers;
import io.github.sylelor.wirelessautomate.client.tv.TvUnits;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvClockMetric;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvGraphHistory;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;
import io.github.sylelor.wirelessautomate.tv.TvUnit;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Paints a Television's layout: the background, every visible piece in
 * order with its resolved style, rules and value, and the scanlines, then
 * reports as flags what the frame needs to be redrawn.
 */
public final class TvPainter {
    /** The frame has at least one piece whose matching rule blinks. */
    public static final int FLAG_BLINK = 1;
    /** The frame holds at least one graph. */
    public static final int FLAG_GRAPH = 2;
    /** The frame read a day-time clock. */
    public static final int FLAG_CLOCK = 4;
    /** The frame painted at least one {@code ICON} piece. */
    public static final int FLAG_ICON = 8;
    /** The frame painted at least one animated imported {@code IMAGE}. */
    public static final int FLAG_GIF = 16;
    /** The frame painted at least one animated pixel {@code art}. */
    public static final int FLAG_ART = 32;

    /** A text line's natural height at scale 1, in unscaled pixels - the renderer's glyph cell. */
    private static final float LINE = 9f;
    /** A glyph's natural height at scale 1, in unscaled pixels - used to center text vertically. */
    private static final float GLYPH = 8f;
    /** What a value that cannot be read shows: a dash, never an error marker. */
    private static final String NO_DATA = "\u2014";

    /**
     * This one instance is shared by every paint and is overwritten per piece, so paint must not
     * be entered again while a piece is being painted.
     */
    private static final TvPaintStyle STYLE = new TvPaintStyle();

    private TvPainter() {
    }

    /**
     * Paints one Television's mouth:
     *
     * @param g           the graphics to paint into
     * @param font        the renderer's font
     * @param layout      the layout to draw
     * @param data        the layout binding readings are looked up against
     * @param area        the geometry
     * @param pos         this TV's position key for the streamed values
     * @param revision    the streamed values' revision
     * @param decimalSep  the decimal separator for number formatting
     * @param groupSep    the group separator for number formatting
     * @param blinkOff    whether a blinking part hides on this blink phase
     * @param scale       layout-to-target pixels factor, for scissoring overflow text
     * @param targetHeight the target's height, for scissor Y-flipping
     * @param preview     whether this paints an editor preview
     * @return the {@code FLAG_*} bits this frame raised
     */
    public static int paint(GuiGraphics g, Font font, TvLayout layout, TvLayout data, TvArea area, long pos, int revision, char decimalSep, char groupSep, boolean blinkOff, float scale, int targetHeight, boolean preview) {
        // These statics collect results while images are resolved, so they are reset before the
        // background or any piece draws.
        TvPaintImage.animated = false;
        TvPaintImage.artNext = Long.MAX_VALUE;
        TvPaintImage.nowMs = Util.getMillis();
        TvPaintBackground.fill(g, layout, area.pixelWidth(), area.pixelHeight());
        TvPaintStyle style = STYLE;
        int max = 0;
        // 0 with no world loaded.
        long gameTime = Minecraft.getInstance().level == null
            ? 0L
            : Minecraft.getInstance().level.getGameTime();
        TvPaintNumbers.clockRead = false;
        for (TvPiece piece : layout.pieces()) {
            if (piece.hidden()) {
                continue;
            }
            style.resolve(piece, layout, data, pos, revision, blinkOff, preview);
            // FLAG_BLINK is raised before the skip check, so a piece hidden in the off phase still
            // requests the redraw that brings it back.
            if (style.blinks) {
                max |= FLAG_BLINK;
            }
            if (style.skip) {
                continue;
            }
            TvStyle st = piece.style();
            TvPaintBox.paint(g, piece, st, style.background, style.border);
            String raw = switch (piece.type()) {
                case TEXT -> st.text();
                case VALUE -> valueText(piece, data, pos, revision, decimalSep, groupSep, preview);
                default -> "";
            };
            String text = raw;
            // Only pieces without text paint a part. A VALUE never reaches this, since it always
            // holds at least the dash.
            if (raw.isEmpty()) {
                max |= part(g, piece, style, layout, data, pos, revision, preview, gameTime);
            }
            if (!text.isEmpty()) {
                // Text below MIN_TEXT_ALPHA (4) is not drawn.
                if (style.color >>> 24 >= TvPaintMath.MIN_TEXT_ALPHA) {
                    text(g, font, piece, st, style.color, text, scale, targetHeight);
                }
            }
        }
        TvPaintBackground.scanlines(g, layout, area.pixelWidth(), area.pixelHeight());
        if (TvPaintImage.animated) {
            max |= FLAG_GIF;
        }
        // artNext falls below MAX_VALUE only when an animated art was drawn.
        if (TvPaintImage.artNext != Long.MAX_VALUE) {
            max |= FLAG_ART;
        }
        return TvPaintNumbers.clockRead ? max | FLAG_CLOCK : max;
    }

    /**
     * Paints one piece's non-text part and returns the flags it raises: {@link #FLAG_GRAPH} for every graph,
     * {@link #FLAG_ICON} for an icon that painted, 0 otherwise.
     */
    private static int part(GuiGraphics g, TvPiece piece, TvPaintStyle style, TvLayout layout, TvLayout data, long pos, int revision, boolean preview, long gameTime) {
        TvPartStyle part = piece.style().part();
        int opacity = piece.style().opacity();
        TvTheme theme = layout.theme();
        switch (piece.type()) {
            // Tracks are resolved through the theme and opacity only; rule colors and the stale
            // tint never reach them.
            case BAR -> TvPaintBar.paint(g, piece, part, piece.style().radius(), TvPaintFill.fraction(piece, part, style.value, data, pos, revision, preview, gameTime), style.color, TvPaintMath.withOpacity(TvColor.resolve(part.track(), theme), opacity));
            case GAUGE -> TvPaintGauge.paint(g, piece, part, TvPaintFill.fraction(piece, part, style.value, data, pos, revision, preview, gameTime), style.color, TvPaintMath.withOpacity(TvColor.resolve(part.track(), theme), opacity));
            case ARROW -> {
                int direction = TvPaintArrow.sign(style.value, part.deadZone(), part.reverse());
                // A rule color wins over the direction colors; otherwise the reading's direction
                // picks up, down or flat.
                int color = style.ruleColor ? style.color : TvPaintMath.withOpacity(TvColor.resolve(direction > 0 ? part.upColor() : direction < 0 ? part.downColor() : part.flatColor(), theme), opacity);
                TvPaintArrow.paint(g, piece.x(), piece.y(), piece.width(), piece.height(), direction, color);
            }
            case GRAPH -> {
                // The plot's ink is the resolved color, a rule color included.
                if (piece.binding().isPresent()) {
                    TvGraphHistory history = TvHistories.wanted(pos, preview, piece.binding().get(), data, revision, gameTime);
                    TvPaintGraph.paint(g, piece, part, history, style.color);
                }
                // Every graph piece raises FLAG_GRAPH, even one without a binding that drew
                // nothing.
                return FLAG_GRAPH;
            }
            case IMAGE -> TvPaintImage.piece(g, piece, layout);
            case ICON -> {
                // FLAG_ICON is raised only when the icon reports it painted.
                if (TvPaintIcon.paint(g, piece, part)) {
                    return FLAG_ICON;
                }
            }
            default -> {
            }
        }
        return 0;
    }

    /** The text a VALUE piece renders: prefix, then the dash when there is no reading, {@code hh:mm} for a time clock,
     *  or the number per {@link TvFormat#decimals()} and {@link TvFormat#abbreviate()} - a percent binding scaled to
     *  whole percent, a rate scaled to per second and labeled with its {@link TvUnit} - then suffix. */
    static String valueText(TvPiece piece, TvLayout layout, long pos, int revision, char decimalSep, char groupSep, boolean preview) {
        TvFormat format = piece.format();
        TvBinding binding = piece.binding().orElse(null);
        double value = binding == null ? Double.NaN : TvPaintNumbers.of(binding, layout, pos, revision, preview);
        StringBuilder out = new StringBuilder(format.prefix());
        if (Double.isNaN(value)) {
            return out.append(NO_DATA).append(format.suffix()).toString();
        }
        if (binding.clock() == TvClockMetric.TIME) {
            // The time clock reads as zero-padded hh:mm, with no decimals and no unit.
            int minute = (int) value;
            out.append(minute / 60 < 10 ? "0" : "").append(minute / 60).append(':')
                .append(minute % 60 < 10 ? "0" : "").append(minute % 60);
            return out.append(format.suffix()).toString();
        }
        TvUnit unit = format.unit();
        // A rate only scales to per second when the format names a unit.
        boolean rate = binding.rate() && unit != TvUnit.NONE;
        boolean percent = binding.fraction();
        // Percent takes precedence over rate, so a fraction binding is never unit-scaled. A
        // reading of 0.375 shows as 37.5 before formatting.
        double shown = percent ? value * 100.0 : rate ? value * unit.perSecond() : value;
        out.append(TvNumbers.format(shown, format.decimals(), format.abbreviate(), format.sign(), decimalSep, groupSep));
        // The automatic '%' or unit label is added only when the format has no suffix of its own.
        if (percent && format.suffix().isEmpty()) {
            out.append('%');
        } else if (rate && format.suffix().isEmpty()) {
            String label = TvUnits.label(binding.type(), unit);
            // A label starting with '/' reads attached; any other label gets a space.
            if (!label.isEmpty() && label.charAt(0) != '/') {
                out.append(' ');
            }
            out.append(label);
        }
        return out.append(format.suffix()).toString();
    }

    /** Draws one text piece at its fitted size, aligned and vertically centered in its box; a piece that does not fit
     *  its text is scissored to its box. */
    private static void text(GuiGraphics g, Font font, TvPiece piece, TvStyle style, int color, String text, float scale, int targetHeight) {
        Component line = TvFonts.text(style.font(), text);
        int renderedWidth = font.width(line);
        // The fit sees the text's width in line heights, so a 90 pixel wide string counts as 10
        // lines wide.
        float size = TvFit.size(style.size(), piece.width(), piece.height(), renderedWidth / LINE, style.fit());
        float factor = size / LINE;
        float advanced = renderedWidth * factor;
        float originX = switch (style.align()) {
            case LEFT -> piece.x();
            case CENTER -> piece.x() + (piece.width() - advanced) / 2f;
            case RIGHT -> piece.x() + piece.width() - advanced;
        };
        // Centering uses the 8 pixel glyph height rather than the 9 pixel line, so the spacing
        // below the glyphs does not push the text up.
        float originY = piece.y() + (piece.height() - GLYPH * factor) / 2f;
        boolean clip = !style.fit();
        if (clip) {
            int sx = Math.round(piece.x() * scale);
            // The scissor works in target pixels from the bottom. With target height 256, scale 2,
            // piece y 10 and height 20, sy is 256 - 60 = 196.
            int sy = Math.round(targetHeight - (piece.y() + piece.height()) * scale);
            RenderSystem.enableScissor(sx, sy, Math.round(piece.width() * scale), Math.round(piece.height() * scale));
        }
        g.pose().pushPose();
        g.pose().translate(originX, originY, 0f);
        g.pose().scale(factor, factor, 1f);
        g.drawString(font, line, 0, 0, color, false);
        g.pose().popPose();
        if (clip) {
            RenderSystem.disableScissor();
        }
    }
}
