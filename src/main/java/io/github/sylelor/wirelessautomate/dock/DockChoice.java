/*
 * Names one side of a dock at a position in any dimension. It provides a codec for saved data and
 * a stream codec for network packets.
 */
package io.github.sylelor.wirelessautomate.dock;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A dock's position plus one of its sides (a Direction ordinal, 0 to 5).
 */
public record DockChoice(GlobalPos pos, int side) {
    /**
     * Decoding fails for a side outside 0 to 5.
     */
    public static final Codec<DockChoice> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            GlobalPos.CODEC.fieldOf("pos").forGetter(DockChoice::pos),
            Codec.intRange(0, 5).fieldOf("side").forGetter(DockChoice::side)
    ).apply(inst, DockChoice::new));

    /**
     * The fields are written in this order: the position, then the side as a VarInt.
     */
    public static final StreamCodec<ByteBuf, DockChoice> STREAM_CODEC = StreamCodec.composite(
            GlobalPos.STREAM_CODEC, DockChoice::pos,
            ByteBufCodecs.VAR_INT, DockChoice::side,
            DockChoice::new
    );
}
