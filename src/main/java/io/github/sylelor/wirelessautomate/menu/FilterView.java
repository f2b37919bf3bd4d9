package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/**
 * What the filter screen shows: the resource type, the filter, and where it lives.
 *
 * @param face    the router face being edited; empty for a card or a storage block
 * @param router  the router (or storage block) position; empty for a card
 * @param isCard  the filter is the held Filter Card itself
 * @param hasCard the player carries a card the filter can be imported from or exported to
 * @param isStorage the filter of a storage block, with limits instead of stocks
 */
public record FilterView(ResourceType type, Filter filter, Optional<Direction> face,
                         Optional<BlockPos> router, boolean isCard, boolean hasCard,
                         boolean isStorage) {

    public static final StreamCodec<RegistryFriendlyByteBuf, FilterView> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                NeoForgeStreamCodecs.enumCodec(ResourceType.class).encode(buf, v.type());
                Filter.STREAM_CODEC.encode(buf, v.filter());
                ByteBufCodecs.optional(Direction.STREAM_CODEC).encode(buf, v.face());
                ByteBufCodecs.optional(BlockPos.STREAM_CODEC).encode(buf, v.router());
                buf.writeBoolean(v.isCard());
                buf.writeBoolean(v.hasCard());
                buf.writeBoolean(v.isStorage());
            },
            buf -> new FilterView(
                    NeoForgeStreamCodecs.enumCodec(ResourceType.class).decode(buf),
                    Filter.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.optional(Direction.STREAM_CODEC).decode(buf),
                    ByteBufCodecs.optional(BlockPos.STREAM_CODEC).decode(buf),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));

    public FilterView withFilter(Filter filter) {
        return new FilterView(type, filter, face, router, isCard, hasCard, isStorage);
    }
}
