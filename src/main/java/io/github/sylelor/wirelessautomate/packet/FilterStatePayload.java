/*
 * A server-to-client payload carrying a menu's container id and the FilterView to show for it.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.FilterView;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** S→C: the current view of the open filter menu ({@code containerId}), sent when it changes. */
public record FilterStatePayload(int containerId, FilterView view) implements CustomPacketPayload {

    public static final Type<FilterStatePayload> TYPE = new Type<>(WirelessAutomate.id("filter_state"));

    /**
     * The order here fixes the order on the wire: the container id goes out as a VarInt first,
     * then FilterView's own codec, and both sides decode with this same codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FilterStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, FilterStatePayload::containerId,
                    FilterView.STREAM_CODEC, FilterStatePayload::view,
                    FilterStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
