/*
 * Carries per-network resource flow statistics from the server to the tablet menu, with a
 * hand-written codec because the payload nests variable-length lists of records. encode writes a
 * header (container id, mod time, budget), then each network with its per-type flows and state
 * counters, then the without-network counts. decode must read the fields in exactly that order,
 * since the bytes carry no field tags. Before allocating, decoding rejects network counts above
 * MAX_NETWORKS and type counts above the number of ResourceType constants. It wraps each list it
 * builds in List.copyOf, so a decoded record holds unmodifiable lists.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.FlowStats;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S→C: os fluxos das redes para o menu do tablet.
 *
 * @param containerId    o menu a que o pacote se endereça
 * @param modNanos       tempo medido do mod, em nanossegundos
 * @param budgetNanos    orçamento de tempo, em nanossegundos
 * @param networks       cada rede, com os fluxos por tipo de recurso
 * @param withoutNetwork contagem sem rede, pela ordem dos tipos
 */
public record TabletFlowsPayload(int containerId,
                                 long modNanos,
                                 long budgetNanos,
                                 List<NetworkFlows> networks,
                                 List<Integer> withoutNetwork)
        implements CustomPacketPayload {

    /** Teto de redes aceitas na decodificação. */
    public static final int MAX_NETWORKS = 4096;

    public static final Type<TabletFlowsPayload> TYPE =
            new Type<>(WirelessAutomate.id("tablet_flows"));

    /**
     * StreamCodec.of pairs the private encode and decode below, so a field added to one must be
     * added to the other at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletFlowsPayload> STREAM_CODEC =
            StreamCodec.of(TabletFlowsPayload::encode, TabletFlowsPayload::decode);

    /** Os fluxos de uma rede, um por tipo de recurso. */
    public record NetworkFlows(UUID id, boolean paused, long nanos, List<FlowStats> types) {}

    /** Contagem sem rede para o tipo, ou 0 se a lista não o traz. */
    public int withoutNetwork(ResourceType type) {
        // The list is indexed by ResourceType ordinal, and the decoder accepts lists shorter than
        // the number of types, so the missing tail reads as 0; e.g. with a two-element list, the
        // type with ordinal 3 returns 0.
        return type.ordinal() < withoutNetwork.size()
                ? withoutNetwork.get(type.ordinal()) : 0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * VarInts and VarLongs keep small counters to a few bytes; a negative value takes the full
     * width, 5 bytes for an int or 10 for a long.
     */
    private static void encode(RegistryFriendlyByteBuf buf, TabletFlowsPayload p) {
        buf.writeVarInt(p.containerId);
        buf.writeVarLong(p.modNanos);
        buf.writeVarLong(p.budgetNanos);
        buf.writeVarInt(p.networks.size());
        for (NetworkFlows n : p.networks) {
            // The network UUID is written once here, not once per flow; decode hands the same id
            // to each FlowStats it rebuilds for this network.
            buf.writeUUID(n.id);
            buf.writeBoolean(n.paused);
            buf.writeVarLong(n.nanos);
            buf.writeVarInt(n.types.size());
            for (FlowStats f : n.types) {
                // writeEnum stores the ordinal, so both sides must share the same ResourceType
                // constant order.
                buf.writeEnum(f.type());
                buf.writeVarLong(f.produced());
                buf.writeVarLong(f.consumed());
                buf.writeVarLong(f.stored());
                buf.writeVarLong(f.released());
                buf.writeVarInt(f.seconds());
                // The six state counters go out in a fixed order that decode's States constructor
                // call must match argument by argument.
                FlowStats.States s = f.states();
                buf.writeVarInt(s.sourcesMoving());
                buf.writeVarInt(s.sourcesEmpty());
                buf.writeVarInt(s.sourcesWaiting());
                buf.writeVarInt(s.destinationsMoving());
                buf.writeVarInt(s.destinationsFull());
                buf.writeVarInt(s.redstoneStopped());
            }
        }
        // The length prefix lets decode bound the list by the number of resource types before
        // reading any counts.
        buf.writeVarInt(p.withoutNetwork.size());
        for (int count : p.withoutNetwork) buf.writeVarInt(count);
    }

    private static TabletFlowsPayload decode(RegistryFriendlyByteBuf buf) {
        int containerId = buf.readVarInt();
        long modNanos = buf.readVarLong();
        long budgetNanos = buf.readVarLong();
        int count = buf.readVarInt();
        // The cap is checked before new ArrayList<>(count), so a malformed length cannot force a
        // huge allocation.
        if (count > MAX_NETWORKS) throw new DecoderException("networks " + count + " > " + MAX_NETWORKS);
        List<NetworkFlows> networks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id = buf.readUUID();
            boolean paused = buf.readBoolean();
            long nanos = buf.readVarLong();
            int typeCount = buf.readVarInt();
            // A network carries at most one flow per resource type, so the bound is the number of
            // ResourceType constants.
            if (typeCount > ResourceType.values().length)
                throw new DecoderException("types " + typeCount);
            List<FlowStats> types = new ArrayList<>(typeCount);
            for (int t = 0; t < typeCount; t++) {
                ResourceType type = buf.readEnum(ResourceType.class);
                long produced = buf.readVarLong();
                long consumed = buf.readVarLong();
                long stored = buf.readVarLong();
                long released = buf.readVarLong();
                int seconds = buf.readVarInt();
                // Java evaluates arguments left to right, so these six reads fill States in the
                // same order encode wrote the counters.
                FlowStats.States states = new FlowStats.States(
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
                // The network id read above is reused for each flow, because the wire format does
                // not repeat it per flow.
                types.add(new FlowStats(id, type, produced, consumed, stored, released,
                        seconds, states));
            }
            networks.add(new NetworkFlows(id, paused, nanos, List.copyOf(types)));
        }
        // The same bound applies as for per-network types: one count per resource type, matching
        // the ordinal lookup in withoutNetwork(ResourceType).
        int typeCount = buf.readVarInt();
        if (typeCount > ResourceType.values().length)
            throw new DecoderException("withoutNetwork " + typeCount);
        List<Integer> withoutNetwork = new ArrayList<>(typeCount);
        for (int t = 0; t < typeCount; t++) withoutNetwork.add(buf.readVarInt());
        return new TabletFlowsPayload(containerId, modNanos, budgetNanos,
                List.copyOf(networks), List.copyOf(withoutNetwork));
    }
}
