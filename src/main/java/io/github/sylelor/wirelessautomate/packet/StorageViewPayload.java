/*
 * Sends the contents of an open storage screen to the client: the kind, total, capacity and a
 * parallel list of keys and counts. keys.get(i) pairs with counts[i], and the codec writes each
 * key straight before its count. encodeKey and decodeKey are package-level so that
 * StorageActionPayload can use the same tagged key format for its optional key.
 */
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
                // Amounts are VarLongs, so small totals take a byte or two; a negative value would
                // take the full ten bytes.
                buf.writeVarLong(payload.total());
                buf.writeVarLong(payload.capacity());
                // The size goes first so the decoder can size its list and array before the loop.
                // Because the loop indexes counts by the key index, counts must have at least as
                // many entries as keys.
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
                // n comes from the wire, and both the list and the counts array are allocated with
                // exactly n slots.
                int n = buf.readVarInt();
                List<Object> keys = new ArrayList<>(n);
                long[] counts = new long[n];
                for (int i = 0; i < n; i++) {
                    keys.add(decodeKey(buf, kind));
                    counts[i] = buf.readVarLong();
                }
                return new StorageViewPayload(containerId, kind, total, capacity, keys, counts);
            });

    /** A list key on the wire, tagged by what it is: an item template, a fluid, or a chemical id. */
    static void encodeKey(RegistryFriendlyByteBuf buf, StorageKind kind, Object key) {
        // The tag is chosen by the key's runtime class. Anything that is neither an ItemStack nor
        // a FluidStack, such as a ResourceLocation chemical id, falls to tag 2 and is sent as its
        // text.
        switch (key) {
            case ItemStack stack -> {
                buf.writeByte(0);
                // The optional codec accepts an empty stack, so an empty template still
                // round-trips.
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
            }
            case FluidStack fluid -> {
                buf.writeByte(1);
                FluidStack.OPTIONAL_STREAM_CODEC.encode(buf, fluid);
            }
            default -> {
                buf.writeByte(2);
                // The text form of the key; decodeKey turns it back into a ResourceLocation.
                buf.writeUtf(String.valueOf(key));
            }
        }
    }

    @Nullable
    static Object decodeKey(RegistryFriendlyByteBuf buf, StorageKind kind) {
        return switch (buf.readByte()) {
            case 0 -> ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            case 1 -> FluidStack.OPTIONAL_STREAM_CODEC.decode(buf);
            // Any tag other than 0 or 1 lands here. tryParse yields null for text that is not a
            // valid id, so a decoded key can be null; StorageActionPayload wraps that case with
            // Optional.ofNullable.
            default -> ResourceLocation.tryParse(buf.readUtf());
        };
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
