/*
 * Encodes one edit to the compactor's item rules for an open container: a kind, a mode ordinal and
 * an optional item. The factory methods build the three shapes in use: a bare kind, a MODE change
 * that carries only an ordinal, and a kind with a chosen item. Unused fields are set to 0 or empty
 * so every field can always be encoded.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;

/**
 * Change to the item rules of the compactor. {@code mode} is only used by {@link Kind#MODE};
 * {@code item} is the chosen item, empty where the kind needs none.
 */
public record CompactingRulePayload(int containerId, Kind kind, int mode, Optional<Item> item)
        implements CustomPacketPayload {

    /**
     * Kinds go on the wire as their ordinal and are read back through the cached ALL array, so
     * adding or reordering constants changes what each id means.
     */
    public enum Kind { WATCH, UNWATCH, MODE, TARGET, CLEAR, PREFER; static final Kind[] ALL = values(); }

    public static final Type<CompactingRulePayload> TYPE =
            new Type<>(WirelessAutomate.id("compacting_rule"));
    /**
     * Field order is container id, kind, mode, then the item as a presence flag followed by its
     * item registry id when present.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompactingRulePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CompactingRulePayload::containerId,
                    ByteBufCodecs.idMapper(i -> Kind.ALL[i], Enum::ordinal), CompactingRulePayload::kind,
                    ByteBufCodecs.VAR_INT, CompactingRulePayload::mode,
                    ByteBufCodecs.optional(ByteBufCodecs.registry(Registries.ITEM)), CompactingRulePayload::item,
                    CompactingRulePayload::new);

    /** Rule change without mode or item. */
    public static CompactingRulePayload of(int containerId, Kind kind) {
        return new CompactingRulePayload(containerId, kind, 0, Optional.empty());
    }

    public static CompactingRulePayload mode(int containerId, int ordinal) {
        return new CompactingRulePayload(containerId, Kind.MODE, ordinal, Optional.empty());
    }

    public static CompactingRulePayload target(int containerId, Kind kind, Item chosen) {
        // Mode is fixed at 0 and the item is always present, whatever kind is passed in.
        return new CompactingRulePayload(containerId, kind, 0, Optional.of(chosen));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
