package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/**
 * Chest crafting: the client sends a crafting pattern for the open container and the
 * server fills the crafting slots from it.
 */
public record ChestCraftFillPayload(
        int containerId,
        /** One entry per crafting slot: the accepted items (at most {@link #MAX_ALTERNATIVES}
                alternatives; an empty list is an open slot). */
        List<List<ItemStack>> slots,
        /** true = fill as much as possible; false = fill once. */
        boolean maxTransfer) implements CustomPacketPayload {

    /**
     * Cap on the outer list: a pattern with more than SLOTS entries is rejected by the codec, both
     * when sending and when reading.
     */
    public static final int SLOTS = 9;
    /** Alternatives per crafting slot. */
    public static final int MAX_ALTERNATIVES = 16;

    public static final Type<ChestCraftFillPayload> TYPE =
            new Type<>(WirelessAutomate.id("chest_craft_fill"));
    /**
     * Each slot takes up to MAX_ALTERNATIVES stacks and the pattern up to SLOTS slots. Fields go
     * on the wire in the order listed here: container id, slots, then the flag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChestCraftFillPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ChestCraftFillPayload::containerId,
                    ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ALTERNATIVES))
                            .apply(ByteBufCodecs.list(SLOTS)), ChestCraftFillPayload::slots,
                    ByteBufCodecs.BOOL, ChestCraftFillPayload::maxTransfer,
                    ChestCraftFillPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
