package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.PanelAccess;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.NodeIndex;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * S→C: a foto de um nó, para o painel do tablet.
 *
 * @param distance só viaja se é conhecida: chega como 0, ou -1 se era negativa
 */
public record TabletPanelPayload(int containerId,
                                 Optional<NodeIndex.NodeKey> node,
                                 Optional<RouterSnapshot> snapshot,
                                 PanelAccess access,
                                 int distance,
                                 int range) implements CustomPacketPayload {

    public static final Type<TabletPanelPayload> TYPE =
            new Type<>(WirelessAutomate.id("tablet_panel"));

    /**
     * node and snapshot are each optional on their own. range is a fixed four-byte INT, not a
     * varint like containerId.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TabletPanelPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TabletPanelPayload::containerId,
                    ByteBufCodecs.optional(NodeIndex.NodeKey.STREAM_CODEC.cast()), TabletPanelPayload::node,
                    ByteBufCodecs.optional(RouterSnapshot.STREAM_CODEC), TabletPanelPayload::snapshot,
                    PanelAccess.STREAM_CODEC, TabletPanelPayload::access,
                    // A distância viaja como um bit: não negativa vira 0, negativa vira -1.
                    ByteBufCodecs.BOOL.map(
                            in -> in ? 0 : -1,
                            metres -> metres >= 0),
                    TabletPanelPayload::distance,
                    ByteBufCodecs.INT, TabletPanelPayload::range,
                    TabletPanelPayload::new);

    /**
     * A forma que este pacote tem depois de viajar: distância positiva vira 0.
     */
    public TabletPanelPayload asSent() {
        // Only a positive distance changes in transit, to 0. Otherwise the same instance comes
        // back.
        return distance <= 0 ? this
                : new TabletPanelPayload(containerId, node, snapshot, access, 0, range);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
