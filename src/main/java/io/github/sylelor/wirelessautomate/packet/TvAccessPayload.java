/*
 * Sends one menu's access view to the client, with a notice key and its argument. STREAM_CODEC is
 * hand-written: containerId as a varint, then the view through its own write and read methods,
 * then the two strings.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The screen's access state sent to the client, with a notice key and its
 * argument.
 */
public record TvAccessPayload(
        int containerId,
        TabletSnapshot.AccessView access,
        String notice,
        String arg
) implements CustomPacketPayload {

    public static final Type<TvAccessPayload> TYPE = new Type<>(WirelessAutomate.id("tv_access"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TvAccessPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.containerId);
                payload.access.write(buf);
                // Writer and reader use the same caps, 32 for notice and 64 for arg. If they
                // differed, a valid packet would be rejected or misread.
                buf.writeUtf(payload.notice, 32);
                buf.writeUtf(payload.arg, 64);
            },
            buf -> new TvAccessPayload(
                    buf.readVarInt(),
                    TabletSnapshot.AccessView.read(buf),
                    buf.readUtf(32),
                    buf.readUtf(64)
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
