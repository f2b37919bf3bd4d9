/*
 * Sends a router menu's snapshot and a per-type throughput array to the client, tagged with the
 * container id of the menu it belongs to.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** S→C: the router menu's fresh snapshot and the router's throughput per type (per second). */
public record RouterSnapshotPayload(int containerId, RouterSnapshot snapshot, long[] throughput)
        implements CustomPacketPayload {

    /**
     * The id is spelled out from namespace and path; changing either part changes the channel both
     * sides must share.
     */
    public static final Type<RouterSnapshotPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("wirelessautomate", "router_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RouterSnapshotPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                RouterSnapshot.STREAM_CODEC.encode(buf, p.snapshot);
                // writeLongArray writes the length first, so readLongArray rebuilds an array of
                // the same size in the same order.
                buf.writeLongArray(p.throughput);
            },
            buf -> new RouterSnapshotPayload(buf.readVarInt(), RouterSnapshot.STREAM_CODEC.decode(buf),
                    buf.readLongArray()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
