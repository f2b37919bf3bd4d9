package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * What an open storage screen shows (S→C): total, capacity and, for a list, every key with its
 * amount. Sent when the storage changed since the last one.
 */
public record StorageViewPayload(int containerId, StorageKind kind, long total, long capacity,
        List<Object> keys, long[] counts) implements CustomPacketPayload {

    public static final Type<StorageViewPayload> TYPE = new Type<>(WirelessAutomate.id("storage_view"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StorageViewPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.containerId());
                buf.writeEnum(payload.kind());
                buf.writeVarLong(payload.total());
                buf.writeVarLong(payload.capacity());
                buf.writeVarInt(payload.keys().size());
                for (int i = 0; i < payload.keys().size(); i++) {
                    encodeKey(buf, payload.kind(), payload.keys().get(i));
                    buf.writeVarLong(payload.counts()[i]);
                }
            },
            buf -> {
                int containerId = buf.readVarInt();
                StorageKind kind = buf.readEnum(StorageKind.class);
                long total = buf.readVarLong();
                long capacity = buf.readVarLong();
                int n = buf.readVarInt();
                List<Object> keys = new ArrayList<>(n);
                long[] counts = new long[n];
                for (int i = 0; i < n; i++) {
                    keys.add(decodeKey(buf, kind));
                    counts[i] = buf.readVarLong();
                }
                return new StorageViewPayload(containerId, kind, total, capacity, keys, counts);
            });

    /** A list key on the wire: an item template for chests, a fluid for tanks, an id for chemicals. */
    static void encodeKey(RegistryFriendlyByteBuf buf, StorageKind kind, Object key) {
        switch (kind) {
            case CHEST -> ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, key instanceof ItemStack stack ? stack : ItemStack.EMPTY);
            case TANK -> FluidStack.OPTIONAL_STREAM_CODEC.encode(buf, key instanceof FluidStack fluid ? fluid : FluidStack.EMPTY);
            default -> buf.writeUtf(String.valueOf(key));
        }
    }

    @Nullable
    static Object decodeKey(RegistryFriendlyByteBuf buf, StorageKind kind) {
        return switch (kind) {
            case CHEST -> ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            case TANK -> FluidStack.OPTIONAL_STREAM_CODEC.decode(buf);
            default -> ResourceLocation.tryParse(buf.readUtf());
        };
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
