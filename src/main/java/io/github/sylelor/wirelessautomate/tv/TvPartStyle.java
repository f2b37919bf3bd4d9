/*
 * Holds the display settings of one TV part as an immutable record and converts them to and from
 * map data. The compact constructor normalizes incoming values, so decoded instances and those
 * built by the with* methods pass through the same bounds. Each with* method copies every field
 * and changes only the named ones. MAP_CODEC reads each field with a fallback taken from DEFAULT
 * and hands the last five fields to the nested Tail codec. The enums supply the lowercase names
 * used in the encoded data.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;

/**
 * Apart from non-finite values, min and max are kept as given; nothing orders them, so min may end
 * up above max.
 */
public record TvPartStyle(Orientation orientation, boolean reverse, double min, double max, int track, int sweep, int thickness, int window, GraphMode mode, boolean area, double deadZone, int upColor, int downColor, int flatColor, Optional<ResourceLocation> item, IconExtra icon, Optional<UUID> image, int scale, VAlign valign) {

    public static final int MIN_SWEEP = 90;
    public static final int MAX_SWEEP = 360;
    public static final int MAX_THICKNESS = 32;
    public static final int MIN_WINDOW = 1;
    public static final int MAX_WINDOW = 10;
    public static final int MAX_SCALE = 16;

    /**
     * MAP_CODEC and Tail read their fallbacks from DEFAULT, so DEFAULT must stay declared above
     * MAP_CODEC; moved below it, its fields would be read while it is still null. Its scale of 1
     * is what a missing scale key decodes to, even though the constructor allows 0.
     */
    public static final TvPartStyle DEFAULT = new TvPartStyle(Orientation.HORIZONTAL, false, 0, 0, 0x66808090, 270, 5, MIN_WINDOW, GraphMode.LINE, true, 0, TvColor.theme(TvColor.HIGH), TvColor.theme(TvColor.LOW), TvColor.theme(TvColor.MUTED), Optional.empty(), IconExtra.NONE, Optional.empty(), 1, VAlign.MIDDLE);

    /**
     * A RecordCodecBuilder group takes at most 16 fields, so the 14 plain fields are listed here
     * and the other five go through Tail, whose keys sit in the same flat map; the apply lambda
     * spreads Tail back into the constructor. Orientation is stored under the key direction and
     * mode under graphMode.
     */
    public static final MapCodec<TvPartStyle> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            field(Orientation.CODEC, "direction", DEFAULT.orientation).forGetter(TvPartStyle::orientation),
            field(Codec.BOOL, "reverse", DEFAULT.reverse).forGetter(TvPartStyle::reverse),
            field(Codec.DOUBLE, "min", DEFAULT.min).forGetter(TvPartStyle::min),
            field(Codec.DOUBLE, "max", DEFAULT.max).forGetter(TvPartStyle::max),
            field(Codec.INT, "track", DEFAULT.track).forGetter(TvPartStyle::track),
            field(Codec.INT, "sweep", DEFAULT.sweep).forGetter(TvPartStyle::sweep),
            field(Codec.INT, "thickness", DEFAULT.thickness).forGetter(TvPartStyle::thickness),
            field(Codec.INT, "window", DEFAULT.window).forGetter(TvPartStyle::window),
            field(GraphMode.CODEC, "graphMode", DEFAULT.mode).forGetter(TvPartStyle::mode),
            field(Codec.BOOL, "area", DEFAULT.area).forGetter(TvPartStyle::area),
            field(Codec.DOUBLE, "deadZone", DEFAULT.deadZone).forGetter(TvPartStyle::deadZone),
            field(Codec.INT, "upColor", DEFAULT.upColor).forGetter(TvPartStyle::upColor),
            field(Codec.INT, "downColor", DEFAULT.downColor).forGetter(TvPartStyle::downColor),
            field(Codec.INT, "flatColor", DEFAULT.flatColor).forGetter(TvPartStyle::flatColor),
            Tail.MAP_CODEC.forGetter(Tail::of)).apply(i, (orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, up, down, flat, tail) -> new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, up, down, flat, tail.item, tail.icon, tail.image, tail.scale, tail.valign)));

    /**
     * This runs for decoded data and for every with* copy. For example, a decoded sweep of 45 is
     * passed to TvText.clamp with 90 and 360, and a thickness of 0 with 1 and 32. A deadZone of -2
     * or NaN becomes 0, and non-finite min or max also become 0.
     */
    public TvPartStyle {
        if (!Double.isFinite(min)) min = 0;
        if (!Double.isFinite(max)) max = 0;
        if (!Double.isFinite(deadZone) || deadZone < 0) deadZone = 0;
        sweep = TvText.clamp(sweep, MIN_SWEEP, MAX_SWEEP);
        thickness = TvText.clamp(thickness, 1, MAX_THICKNESS);
        window = TvText.clamp(window, MIN_WINDOW, MAX_WINDOW);
        scale = TvText.clamp(scale, 0, MAX_SCALE);
    }

    // Optional field that falls back to the default when absent and is left out when equal to it.
    private static <T> MapCodec<T> field(Codec<T> codec, String name, T fallback) {
        // lenientOptionalFieldOf treats an undecodable value like a missing one, so one bad entry
        // falls back instead of failing the whole style. The comparison uses equals, so boxed
        // doubles compare by value. For example, a sweep of 270 is written as no sweep key at all.
        return codec.lenientOptionalFieldOf(name).xmap(read -> read.orElse(fallback), value -> value.equals(fallback) ? Optional.empty() : Optional.of(value));
    }

    public TvPartStyle withOrientation(Orientation orientation) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, upColor, downColor, flatColor, item, icon, image, scale, valign);
    }

    public TvPartStyle withReverse(boolean reverse) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, upColor, downColor, flatColor, item, icon, image, scale, valign);
    }

    public TvPartStyle withRange(double min, double max) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, upColor, downColor, flatColor, item, icon, image, scale, valign);
    }

    public TvPartStyle withTrack(int track) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, upColor, downColor, flatColor, item, icon, image, scale, valign);
    }

    public TvPartStyle withSweep(int sweep) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, upColor, downColor, flatColor, item, icon, image, scale, valign);
    }

    public TvPartStyle withThickness(int thickness) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, upColor, downColor, flatColor, item, icon, image, scale, valign);
    }

    public TvPartStyle withWindow(int window) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, upColor, downColor, flatColor, item, icon, image, scale, valign);
    }

    public TvPartStyle withMode(GraphMode mode) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, upColor, downColor, flatColor, item, icon, image, scale, valign);
    }

    public TvPartStyle withArea(boolean area) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, upColor, downColor, flatColor, item, icon, image, scale, valign);
    }

    public TvPartStyle withDeadZone(double deadZone) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, upColor, downColor, flatColor, item, icon, image, scale, valign);
    }

    public TvPartStyle withArrowColors(int up, int down, int flat) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, up, down, flat, item, icon, image, scale, valign);
    }

    /**
     * Sets the item and the icon extra together, unlike withItem, which resets the extra.
     */
    public TvPartStyle withIcon(Optional<ResourceLocation> item, IconExtra icon) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, upColor, downColor, flatColor, item, icon, image, scale, valign);
    }

    public IconKind iconKind() {
        return icon.kind();
    }

    /**
     * The icon extra is reset to IconExtra.NONE (kind ITEM, no stack), so no kind or stack from
     * the previous icon carries over to the new item.
     */
    public TvPartStyle withItem(Optional<ResourceLocation> item) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, upColor, downColor, flatColor, item, IconExtra.NONE, image, scale, valign);
    }

    /**
     * The scale passes through the constructor's bound of 0 to MAX_SCALE.
     */
    public TvPartStyle withImage(Optional<UUID> image, int scale, VAlign valign) {
        return new TvPartStyle(orientation, reverse, min, max, track, sweep, thickness, window, mode, area, deadZone, upColor, downColor, flatColor, item, icon, image, scale, valign);
    }

    /**
     * StringRepresentable.fromEnum matches the ids given here, so changing an id stops stored data
     * that uses the old name from decoding as that constant; the same holds for the other enums.
     */
    public enum Orientation implements StringRepresentable {
        HORIZONTAL("horizontal"),
        VERTICAL("vertical");

        public static final Codec<Orientation> CODEC = StringRepresentable.fromEnum(Orientation::values);

        private final String id;

        Orientation(String id) {
            this.id = id;
        }

        public String getSerializedName() {
            return id;
        }
    }

    public enum GraphMode implements StringRepresentable {
        LINE("line"),
        COLUMNS("columns");

        public static final Codec<GraphMode> CODEC = StringRepresentable.fromEnum(GraphMode::values);

        private final String id;

        GraphMode(String id) {
            this.id = id;
        }

        public String getSerializedName() {
            return id;
        }
    }

    public enum VAlign implements StringRepresentable {
        TOP("top"),
        MIDDLE("middle"),
        BOTTOM("bottom");

        public static final Codec<VAlign> CODEC = StringRepresentable.fromEnum(VAlign::values);

        private final String id;

        VAlign(String id) {
            this.id = id;
        }

        public String getSerializedName() {
            return id;
        }
    }

    public enum IconKind implements StringRepresentable {
        ITEM("item"),
        FLUID("fluid"),
        CHEMICAL("chemical");

        public static final Codec<IconKind> CODEC = StringRepresentable.fromEnum(IconKind::values);

        private final String id;

        IconKind(String id) {
            this.id = id;
        }

        public String getSerializedName() {
            return id;
        }
    }

    /**
     * kind chooses among item, fluid and chemical, and stack carries optional tag data for the
     * icon.
     */
    public record IconExtra(IconKind kind, Optional<CompoundTag> stack) {

        public static final IconExtra NONE = new IconExtra(IconKind.ITEM, Optional.empty());

        /**
         * A missing or unreadable kind decodes as ITEM, and a missing or unreadable stack decodes
         * as empty.
         */
        public static final Codec<IconExtra> CODEC = RecordCodecBuilder.create(i -> i.group(
                IconKind.CODEC.lenientOptionalFieldOf("kind", IconKind.ITEM).forGetter(IconExtra::kind),
                CompoundTag.CODEC.lenientOptionalFieldOf("stack").forGetter(IconExtra::stack))
                .apply(i, IconExtra::new));
    }

    // Remaining style fields, encoded through a nested map codec.
    private record Tail(Optional<ResourceLocation> item, IconExtra icon, Optional<UUID> image, int scale, VAlign valign) {

        /**
         * item and image are written only when present. icon, scale and valign go through field,
         * so they are omitted when equal to NONE or to the DEFAULT values read when Tail is first
         * initialized.
         */
        static final MapCodec<Tail> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                ResourceLocation.CODEC.lenientOptionalFieldOf("item").forGetter(Tail::item),
                field(IconExtra.CODEC, "icon", IconExtra.NONE).forGetter(Tail::icon),
                UUIDUtil.CODEC.lenientOptionalFieldOf("image").forGetter(Tail::image),
                field(Codec.INT, "scale", DEFAULT.scale).forGetter(Tail::scale),
                field(VAlign.CODEC, "valign", DEFAULT.valign).forGetter(Tail::valign))
                .apply(i, Tail::new));

        /**
         * Serves as the getter for the whole Tail when a style is encoded.
         */
        static Tail of(TvPartStyle style) {
            return new Tail(style.item, style.icon, style.image, style.scale, style.valign);
        }
    }
}
