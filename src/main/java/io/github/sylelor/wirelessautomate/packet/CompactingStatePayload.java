package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingChain;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingMode;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;

/**
 * State of the compactor synced to the client for the screen: the mode and one row per rule.
 */
public record CompactingStatePayload(int containerId, CompactingMode mode, List<Row> rows)
        implements CustomPacketPayload {

    /** Maximum number of rows on the wire. */
    public static final int MAX_ROWS = 512;

    /**
     * One rule: its item forms, the target ({@link #STOPPED} when stopped), the variants to
     * choose from and the chosen index.
     */
    public record Row(
            List<Item> forms,
            int target,
            boolean own,
            List<Item> variants,
            int chosen,
            /** Whether the item is still present. */
            boolean present
    ) {
        /** Target value meaning "stopped". */
        public static final int STOPPED = -1;
        /** Maximum of variants per row. */
        public static final int MAX_VARIANTS = 8;

        /**
         * A row with no variants, chosen index 0 and present set to true.
         */
        public Row(List<Item> forms, int target, boolean own) {
            this(forms, target, own, List.of(), 0, true);
        }

        /**
         * present defaults to true. Rows whose item is gone need the full constructor.
         */
        public Row(List<Item> forms, int target, boolean own,
                   List<Item> variants, int chosen) {
            this(forms, target, own, variants, chosen, true);
        }

        /** The target is shifted by one on the wire so {@link #STOPPED} fits a VAR_INT. */
        static final StreamCodec<RegistryFriendlyByteBuf, Row> CODEC = StreamCodec.composite(
                ByteBufCodecs.registry(Registries.ITEM).apply(ByteBufCodecs.list(CompactingChain.MAX_FORMS)), Row::forms,
                ByteBufCodecs.VAR_INT.map(e -> e - 1, t -> t + 1), Row::target,
                ByteBufCodecs.BOOL, Row::own,
                ByteBufCodecs.registry(Registries.ITEM).apply(ByteBufCodecs.list(MAX_VARIANTS)),
                Row::variants,
                ByteBufCodecs.VAR_INT, Row::chosen,
                ByteBufCodecs.BOOL, Row::present,
                (f, t, o, v, c, p) -> new Row(f, t, o, v, c, p));
    }

    public static final Type<CompactingStatePayload> TYPE =
            new Type<>(WirelessAutomate.id("compacting_state"));
    /**
     * At most MAX_ROWS rows, each with at most 16 forms and MAX_VARIANTS variants; larger lists
     * are rejected. The mode travels as an index into CompactingMode.ALL. Targets are written plus
     * one: STOPPED (-1) goes out as 0 and a target of 5 as 6, then both are shifted back on read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompactingStatePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CompactingStatePayload::containerId,
                    ByteBufCodecs.idMapper(i -> CompactingMode.ALL[i], Enum::ordinal), CompactingStatePayload::mode,
                    Row.CODEC.apply(ByteBufCodecs.list(MAX_ROWS)), CompactingStatePayload::rows,
                    CompactingStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
