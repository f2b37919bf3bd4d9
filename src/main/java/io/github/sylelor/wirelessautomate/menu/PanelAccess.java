package io.github.sylelor.wirelessautomate.menu;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** How far the panel may act on a node: edit it, or only read it. */
public enum PanelAccess {
    /** Full panel. */
    EDIT,
    /** Read only: the router is not loaded. */
    READ_UNLOADED,
    /** Read only: the router is out of reach. */
    READ_OUT_OF_REACH;

    /**
     * Encoded by ordinal, so reordering the constants changes what clients decode. An id outside
     * the range throws.
     */
    public static final StreamCodec<ByteBuf, PanelAccess> STREAM_CODEC =
            ByteBufCodecs.idMapper(i -> PanelAccess.values()[i], Enum::ordinal);

    /** Whether the panel edits. */
    public boolean editable() {
        return this == EDIT;
    }
}
