package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;

import org.jetbrains.annotations.Nullable;

/**
 * The four starting layouts, as a pure function of the area's pixel size and a
 * translation callback. Every layout:
 *
 * <ul>
 *   <li>fills a full-area card behind everything (a SHAPE at (0,0,w,h), drawn
 *       first, so the rest sits on it);</li>
 *   <li>scales from {@code margin}/{@code titleH} derived from the area's own
 *       size, so it never needs hand-tuning per resolution;</li>
 *   <li>uses theme color roles, never raw hex;</li>
 *   <li>emits full-string {@code TEXT} labels.</li>
 * </ul>
 *
 * <p>{@link #fitted} then clips every piece to the area, so an area too small
 * for the layout degrades to a truncated one rather than pieces drawn outside
 * it.</p>
 */
public final class TvLayouts {

    /** Which layout to build, with its string key. */
    public enum Kind {
        ENERGY("energy"),
        STORAGE("storage"),
        NETWORK("network"),
        CLOCK("clock");

        public final String key;
        Kind(String key) { this.key = key; }
    }

    /** Translates a short suffix (e.g. {@code "title.energy"}) to a display string. */
    public interface Text {
        String of(String suffix);
    }

    private TvLayouts() {}

    /** What the storage layout is bound to. */
    public record Storage(GlobalPos pos, ResourceType type) {}

    /**
     * Build a fresh layout for an area of {@code area}'s size.
     *
     * @param kind      which of the four layouts
     * @param text      translates the layout's label keys
     * @param network   the network the area is attached to, or {@code null}
     *                  (then no network piece is bound)
     * @param storage   the storage unit the area is attached to, or {@code null}
     *                  (only for {@link Kind#STORAGE})
     * @param resources the resource types to list (only for {@link Kind#NETWORK})
     */
    public static List<TvPiece> build(Kind kind, TvArea area, Text text, @Nullable UUID network,
            @Nullable Storage storage, List<ResourceType> resources) {
        // The switch has no default, so adding a Kind fails to compile until it gets a case here.
        List<TvPiece> pieces = switch (kind) {
            case ENERGY -> energy(area, text, network);
            case STORAGE -> storage(area, text, storage);
            case NETWORK -> network(area, text, network, resources);
            case CLOCK -> clock(area, text);
        };
        // Clipping runs after every builder, so the formulas below may overshoot on small areas
        // without checking the edges themselves.
        return fitted(pieces, area);
    }

    /**
     * Clip {@code pieces} to the area. A piece starting outside the area is
     * dropped; one reaching past its edge is shrunk to fit.
     */
    private static List<TvPiece> fitted(List<TvPiece> pieces, TvArea area) {
        int w = area.pixelWidth();
        int h = area.pixelHeight();
        List<TvPiece> out = new ArrayList<>(pieces.size());
        for (TvPiece p : pieces) {
            // A piece whose origin is at or past the right or bottom edge has nothing left to
            // show, so it is dropped rather than shrunk to zero.
            if (p.x() >= w || p.y() >= h) continue;
            // For example, with w = 64, a piece at x = 60 and width 10 is cut to width 4; since x
            // < w here, the result is always at least 1.
            int pw = Math.min(p.width(), w - p.x());
            int ph = Math.min(p.height(), h - p.y());
            // Pieces that already fit are kept as the same instance, and only clipped ones get a
            // new box.
            out.add(pw == p.width() && ph == p.height() ? p : p.withBox(p.x(), p.y(), pw, ph));
        }
        return out;
    }

    /**
     * **Energy monitor** — a gauge with a held-fill readout over it, an
     * input-rate row, an output-rate row and an input graph. Bound to the
     * network's {@code ENERGY} values.
     */
    static List<TvPiece> energy(TvArea area, Text text, @Nullable UUID network) {
        int w = area.pixelWidth();
        int h = area.pixelHeight();
        int m = margin(w, h);
        // The title band is a ninth of the height, at least 7 pixels: h = 64 gives 7, and h = 90
        // gives 10.
        int th = Math.max(7, h / 9);

        int top = m + th + m;
        // The square gauge takes the smaller of the free height below the title and 45% of the
        // width left after three margins. For 128x64 (m = 4, th = 7, top = 15), that is min(45,
        // 52) = 45.
        int gaugeSize = Math.max(8, Math.min(h - top - m, (w - 3 * m) * 45 / 100));
        int gaugeX = m;
        // This centers the gauge in the band below the title; in the 128x64 example the slack is
        // 0, so gaugeY = 15.
        int gaugeY = top + (h - top - m - gaugeSize) / 2;

        int rowX = gaugeX + gaugeSize + m;
        int rowW = Math.max(8, w - rowX - m);
        int rowH = Math.max(6, gaugeSize * 27 / 100);

        List<TvPiece> out = new ArrayList<>();
        out.add(card(w, h, m));
        out.add(title(m, m, w - 2 * m, th, text.of("title.energy")));

        out.add(piece(TvPieceType.GAUGE, gaugeX, gaugeY, gaugeSize, gaugeSize,
                bind(network, ResourceType.ENERGY, TvMetric.HELD_FILL), TvFormat.DEFAULT,
                base(5, 0, 8, TvAlign.CENTER)));
        // The offsets 1/6 + 2/3 + 1/6 center the readout horizontally over the gauge, a little
        // above its middle.
        out.add(piece(TvPieceType.VALUE, gaugeX + gaugeSize / 6, gaugeY + gaugeSize * 2 / 5,
                gaugeSize * 2 / 3, Math.max(6, gaugeSize / 4),
                bind(network, ResourceType.ENERGY, TvMetric.HELD_FILL),
                new TvFormat(0, false, false, "", "", TvUnit.NONE),
                base(3, 0, Math.max(6, gaugeSize / 4), TvAlign.CENTER)));

        int y = gaugeY;
        out.add(flowRow(rowX, y, rowW, rowH, network, ResourceType.ENERGY, TvMetric.IN, 5, false));
        out.add(arrowOf(rowX, y, rowH, network, ResourceType.ENERGY, TvMetric.IN, false));
        y += rowH;
        out.add(flowRow(rowX, y, rowW, rowH, network, ResourceType.ENERGY, TvMetric.OUT, 6, true));
        out.add(arrowOf(rowX, y, rowH, network, ResourceType.ENERGY, TvMetric.OUT, true));
        y += rowH;

        // The graph fills what is left beside the gauge under the two rate rows, with a 1-pixel
        // gap. For 128x64: rowH = 45 * 27 / 100 = 12, y = 15 + 24 = 39, so graphH = 15 + 45 - 39 -
        // 1 = 20.
        int graphH = Math.max(6, gaugeY + gaugeSize - y - 1);
        out.add(piece(TvPieceType.GRAPH, rowX, y + 1, rowW, graphH,
                bind(network, ResourceType.ENERGY, TvMetric.IN), TvFormat.DEFAULT,
                base(5, 0, 8, TvAlign.LEFT).withPart(TvPartStyle.DEFAULT.withArea(true))));
        return out;
    }

    /**
     * **Storage monitor** — a full-width fill bar, a stored/capacity readout,
     * and input/output rates. Bound to the given storage unit; a {@code null}
     * {@code storage} leaves every piece unbound.
     */
    static List<TvPiece> storage(TvArea area, Text text, @Nullable Storage storage) {
        int w = area.pixelWidth();
        int h = area.pixelHeight();
        int m = margin(w, h);
        int th = Math.max(7, h / 9);
        // unattached, assume items for the rate units
        ResourceType type = storage == null ? ResourceType.ITEM : storage.type();

        int barH = Math.max(6, h / 7);
        int barY = m + th + m;
        int readoutH = Math.max(8, h / 5);
        int readoutY = barY + barH + m;
        int half = (w - 2 * m) / 2;
        int rateH = Math.max(7, h / 8);
        // The rate rows are anchored to the bottom edge, not stacked under the readout, so on
        // short areas they can overlap it.
        int rateY = h - m - rateH;

        List<TvPiece> out = new ArrayList<>();
        out.add(card(w, h, m));
        out.add(title(m, m, w - 2 * m, th, text.of("title.storage")));

        out.add(piece(TvPieceType.BAR, m, barY, w - 2 * m, barH,
                bound(storage, TvStorageMetric.FILL), TvFormat.DEFAULT,
                base(5, 0, 8, TvAlign.LEFT).withRadius(Math.max(1, barH / 4))));

        // "stored" and "capacity" on one line, the capacity prefixed with "/ ".
        out.add(piece(TvPieceType.VALUE, m, readoutY, w - 2 * m - half / 2, readoutH,
                bound(storage, TvStorageMetric.STORED), compact(""),
                base(3, 0, readoutH, TvAlign.LEFT)));
        // The smaller capacity text is pushed down by the height difference so its bottom lines up
        // with the stored value; readoutH = 12 gives size 8 and an offset of 4.
        out.add(piece(TvPieceType.VALUE, m + half, readoutY + (readoutH - Math.max(6, readoutH * 2 / 3)),
                half, Math.max(6, readoutH * 2 / 3),
                bound(storage, TvStorageMetric.CAPACITY), compact("/ "),
                base(4, 0, Math.max(6, readoutH * 2 / 3), TvAlign.RIGHT)));

        // the two rate rows sit on the same baseline, side by side.
        out.add(storageFlow(m, rateY, half - m / 2, rateH, storage, type, TvStorageMetric.IN, 5, false));
        out.add(arrowOf(m, rateY, rateH, storage, TvStorageMetric.IN, false));
        out.add(storageFlow(m + half + m / 2, rateY, half - m / 2, rateH, storage, type, TvStorageMetric.OUT, 6, true));
        out.add(arrowOf(m + half + m / 2, rateY, rateH, storage, TvStorageMetric.OUT, true));
        return out;
    }

    /**
     * **Network monitor** — an input and an output column for up to four of
     * the given resource types, one row per type, bound to {@code network}.
     */
    static List<TvPiece> network(TvArea area, Text text, @Nullable UUID network, List<ResourceType> types) {
        int w = area.pixelWidth();
        int h = area.pixelHeight();
        int m = margin(w, h);
        int th = Math.max(7, h / 9);

        // At most four rows are laid out, and the row height is computed for at least one row so
        // an empty list cannot divide by zero.
        int rows = Math.max(1, Math.min(4, types.size()));
        int rowsTop = m + th + m;
        int rowH = Math.max(7, (h - rowsTop - m) / rows);
        int nameW = (w - 2 * m) * 40 / 100;
        int colW = (w - 2 * m - nameW) / 2;

        List<TvPiece> out = new ArrayList<>();
        out.add(card(w, h, m));
        out.add(title(m, m, w - 2 * m, th, text.of("title.network")));

        // The loop bound stops at the list size, so an empty list yields just the card and title.
        for (int i = 0; i < Math.min(rows, types.size()); i++) {
            ResourceType type = types.get(i);
            int y = rowsTop + i * rowH;
            // Row text is 62% of the row height, at least 6.
            int cell = Math.max(6, rowH * 62 / 100);

            out.add(piece(TvPieceType.TEXT, m, y, nameW, rowH, Optional.empty(), TvFormat.DEFAULT,
                    base(4, 0, cell, TvAlign.LEFT).withText(text.of("type." + type.key()))));

            // The type decides whether rates read per tick or per second; flowRow and storageFlow
            // make the same choice.
            TvUnit unit = type.ratePerTick() ? TvUnit.TICK : TvUnit.SECOND;
            out.add(piece(TvPieceType.VALUE, m + nameW, y, colW, rowH,
                    bind(network, type, TvMetric.IN),
                    new TvFormat(1, true, false, "\u25b2", "", unit),
                    base(5, 0, cell, TvAlign.LEFT)));
            out.add(piece(TvPieceType.VALUE, m + nameW + colW, y, colW, rowH,
                    bind(network, type, TvMetric.OUT),
                    new TvFormat(1, true, false, "\u25bc", "", unit),
                    base(6, 0, cell, TvAlign.LEFT)));
        }
        return out;
    }

    /**
     * **Clock** — the in-game time of day, large, with the day count beneath.
     * Uses clock bindings, no network.
     */
    static List<TvPiece> clock(TvArea area, Text text) {
        int w = area.pixelWidth();
        int h = area.pixelHeight();
        int m = margin(w, h);
        int th = Math.max(7, h / 9);
        int timeSize = Math.max(8, h * 38 / 100);
        int daySize = Math.max(6, h / 8);
        // The time and day block is centered vertically, then shifted down by half the title
        // height so it clears the title.
        int timeY = (h - timeSize - daySize - m) / 2 + th / 2;

        List<TvPiece> out = new ArrayList<>();
        out.add(card(w, h, m));
        out.add(title(m, m, w - 2 * m, th, text.of("title.clock")));
        out.add(piece(TvPieceType.VALUE, m, timeY, w - 2 * m, timeSize,
                Optional.of(TvBinding.clock(TvClockMetric.TIME)), TvFormat.DEFAULT,
                base(3, 0, timeSize, TvAlign.CENTER)));
        out.add(piece(TvPieceType.VALUE, m, timeY + timeSize + m, w - 2 * m, daySize,
                Optional.of(TvBinding.clock(TvClockMetric.DAY)),
                new TvFormat(0, false, false, text.of("day") + " ", "", TvUnit.NONE),
                base(4, 0, daySize, TvAlign.CENTER)));
        return out;
    }

    /* ---------- shared scaffolding ---------- */

    /** Edge band thickness, scaled to the area so every layout breathes equally. */
    private static int margin(int w, int h) {
        // One fourteenth of the shorter side, never below 2: a 128x64 area gets 64 / 14 = 4.
        return Math.max(2, Math.min(w, h) / 14);
    }

    /** The full-area card every layout floats on. */
    private static TvPiece card(int w, int h, int m) {
        return piece(TvPieceType.SHAPE, 0, 0, w, h, Optional.empty(), TvFormat.DEFAULT,
                new TvStyle(TvColor.theme(TvColor.TEXT), TvColor.theme(TvColor.CARD), TvColor.theme(TvColor.MUTED), 1, 8,
                        TvAlign.LEFT, true, "", Math.max(2, m), 100, TvFont.MINECRAFT));
    }

    private static TvPiece title(int x, int y, int w, int h, String value) {
        return piece(TvPieceType.TEXT, x, y, w, h, Optional.empty(), TvFormat.DEFAULT,
                base(4, 0, h, TvAlign.LEFT).withText(value));
    }

    /** A rate row for one network metric, leaving room on the left for its arrow. */
    private static TvPiece flowRow(int x, int y, int w, int h, @Nullable UUID network,
            ResourceType type, TvMetric metric, int role, boolean reverse) {
        TvUnit unit = type.ratePerTick() ? TvUnit.TICK : TvUnit.SECOND;
        int size = Math.max(6, h * 7 / 10);
        // The value starts h pixels to the right, leaving a slot for the arrow, which is 70% of h
        // wide and is placed at the same x by arrowOf.
        return piece(TvPieceType.VALUE, x + h, y, w - h, h, bind(network, type, metric),
                new TvFormat(1, true, false, "", "", unit), base(role, 0, size, TvAlign.LEFT));
    }

    private static TvPiece arrowOf(int x, int y, int h, @Nullable UUID network,
            ResourceType type, TvMetric metric, boolean reverse) {
        // A top offset of h/8 and a height of 3h/4 center the arrow vertically in its row.
        return piece(TvPieceType.ARROW, x, y + h / 8, h * 7 / 10, h * 3 / 4,
                bind(network, type, metric), TvFormat.DEFAULT,
                base(5, 0, 8, TvAlign.LEFT).withPart(TvPartStyle.DEFAULT.withReverse(reverse)));
    }

    /**
     * One half of the storage layout's two-column rate row. No leading arrow
     * glyph — the {@link #arrowOf} piece drawn next to it carries the direction.
     */
    private static TvPiece storageFlow(int x, int y, int w, int h, @Nullable Storage storage,
            ResourceType type, TvStorageMetric metric, int role, boolean reverse) {
        int size = Math.max(6, h * 7 / 10);
        // This uses the same width split and unit rule as flowRow, but binds to the storage unit
        // instead of the network.
        return piece(TvPieceType.VALUE, x + h, y, w - h, h, bound(storage, metric),
                new TvFormat(1, true, false, "", "", type.ratePerTick() ? TvUnit.TICK : TvUnit.SECOND),
                base(role, 0, size, TvAlign.LEFT));
    }

    private static TvPiece arrowOf(int x, int y, int h, @Nullable Storage storage,
            TvStorageMetric metric, boolean reverse) {
        return piece(TvPieceType.ARROW, x, y + h / 8, h * 7 / 10, h * 3 / 4,
                bound(storage, metric), TvFormat.DEFAULT,
                base(5, 0, 8, TvAlign.LEFT).withPart(TvPartStyle.DEFAULT.withReverse(reverse)));
    }

    /** A compact number format with the given prefix and no unit. */
    private static TvFormat compact(String prefix) {
        return new TvFormat(1, true, false, prefix, "", TvUnit.NONE);
    }

    /**
     * The style shared by most layout pieces: a theme text color, an optional
     * theme background (role 0 means none), one size and an alignment.
     */
    private static TvStyle base(int textRole, int bgRole, int size, TvAlign align) {
        int color = TvColor.theme(textRole);
        // Role 0 yields color 0 instead of a theme lookup, which is how a piece gets no
        // background.
        int bg = bgRole == 0 ? 0 : TvColor.theme(bgRole);
        return new TvStyle(color, bg, 0, 0, size, align, true, "");
    }

    private static TvPiece piece(TvPieceType type, int x, int y, int w, int h,
            Optional<TvBinding> binding, TvFormat format, TvStyle style) {
        // Sizes are floored at 1, so formulas that go to zero or negative on tiny areas still
        // produce a valid box.
        return new TvPiece(type, x, y, Math.max(1, w), Math.max(1, h), 0, "", binding, format, style);
    }

    private static Optional<TvBinding> bind(@Nullable UUID network, ResourceType type, TvMetric metric) {
        // With no network, every network piece is created unbound rather than bound to a
        // placeholder id.
        return network == null ? Optional.empty() : Optional.of(new TvBinding(network, type, metric));
    }

    /** Bind a piece to the storage unit the area is attached to, if any. */
    private static Optional<TvBinding> bound(@Nullable Storage storage, TvStorageMetric metric) {
        // Storage bindings carry the unit's own resource type, not the ITEM fallback used for rate
        // units.
        return storage == null ? Optional.empty()
                : Optional.of(TvBinding.storage(storage.type(), storage.pos(), metric, Optional.empty()));
    }
}
