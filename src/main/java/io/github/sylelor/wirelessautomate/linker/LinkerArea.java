/*
 * Immutable record of a box marked with the Linker: its dimension, a first corner and an optional
 * second corner. CODEC saves it, omitting the second corner when absent, and STREAM_CODEC sends it
 * over the network. min and max sort the corners per axis, so the order of marking does not
 * matter. problem() runs its checks in a fixed order and returns the first reason a request cannot
 * go ahead, or NONE.
 */
package io.github.sylelor.wirelessautomate.linker;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The area marked with the Linker: a first corner and, once marked, the second one. */
public record LinkerArea(ResourceKey<Level> dimension, BlockPos first, Optional<BlockPos> second) {

    /** Largest area one request may touch, in blocks. */
    public static final long MAX_VOLUME = 262_144L;
    /** Farthest a corner may be from the player, in blocks (Chebyshev). */
    public static final int MAX_DISTANCE = 64;

    public static final Codec<LinkerArea> CODEC = RecordCodecBuilder.create(i -> i.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(LinkerArea::dimension),
            BlockPos.CODEC.fieldOf("first").forGetter(LinkerArea::first),
            BlockPos.CODEC.optionalFieldOf("second").forGetter(LinkerArea::second)
    ).apply(i, LinkerArea::new));

    /**
     * Encodes the dimension, the first corner and the optional second corner in that order, and
     * rebuilds the record through its canonical constructor.
     */
    public static final StreamCodec<ByteBuf, LinkerArea> STREAM_CODEC = StreamCodec.composite(
            ResourceKey.streamCodec(Registries.DIMENSION), LinkerArea::dimension,
            BlockPos.STREAM_CODEC, LinkerArea::first,
            ByteBufCodecs.optional(BlockPos.STREAM_CODEC), LinkerArea::second,
            LinkerArea::new);

    public boolean complete() {
        return second.isPresent();
    }

    public BlockPos min() {
        // With no second corner both bounds collapse onto the first, so an incomplete area is the
        // single block at first.
        BlockPos b = second.orElse(first);
        return new BlockPos(Math.min(first.getX(), b.getX()), Math.min(first.getY(), b.getY()),
                Math.min(first.getZ(), b.getZ()));
    }

    public BlockPos max() {
        BlockPos b = second.orElse(first);
        return new BlockPos(Math.max(first.getX(), b.getX()), Math.max(first.getY(), b.getY()),
                Math.max(first.getZ(), b.getZ()));
    }

    /** Blocks inside, both corners included. */
    public long volume() {
        BlockPos lo = min(), hi = max();
        // The cast makes the multiplication run in long, and each side counts both ends: corners
        // (0,0,0) and (63,63,63) give 64 * 64 * 64 = 262,144, exactly MAX_VOLUME, which passes
        // because the check is strictly greater.
        return (long) (hi.getX() - lo.getX() + 1) * (hi.getY() - lo.getY() + 1) * (hi.getZ() - lo.getZ() + 1);
    }

    public boolean contains(BlockPos pos) {
        BlockPos lo = min(), hi = max();
        return pos.getX() >= lo.getX() && pos.getX() <= hi.getX() && pos.getY() >= lo.getY()
                && pos.getY() <= hi.getY() && pos.getZ() >= lo.getZ() && pos.getZ() <= hi.getZ();
    }

    /** What stops a request over this area for a player in {@code here} at {@code at}. */
    public static LinkerProblem problem(LinkerArea area, ResourceKey<Level> here, BlockPos at) {
        // Null is checked before any call on the area, and completeness before volume and
        // distance, which would otherwise measure the single-block fallback.
        if (area == null) return LinkerProblem.NO_AREA;
        if (!area.dimension().equals(here)) return LinkerProblem.OTHER_DIMENSION;
        if (!area.complete()) return LinkerProblem.INCOMPLETE;
        if (area.volume() > MAX_VOLUME) return LinkerProblem.TOO_BIG;
        BlockPos lo = area.min(), hi = area.max();
        // Per axis, the gap from the player to the nearest face of the box, 0 when inside that
        // span: lo.x 10, hi.x 20 and at.x 90 give dx 70, and the largest gap over 64 yields
        // TOO_FAR.
        int dx = Math.max(0, Math.max(lo.getX() - at.getX(), at.getX() - hi.getX()));
        int dy = Math.max(0, Math.max(lo.getY() - at.getY(), at.getY() - hi.getY()));
        int dz = Math.max(0, Math.max(lo.getZ() - at.getZ(), at.getZ() - hi.getZ()));
        return Math.max(dx, Math.max(dy, dz)) > MAX_DISTANCE ? LinkerProblem.TOO_FAR : LinkerProblem.NONE;
    }
}
