/*
 * Turns TV screen requests into packets for the server, each tagged with the menu's container id
 * so the server can match it to the open menu. When preview is set, both methods send nothing.
 */
package io.github.sylelor.wirelessautomate.client.tv;

import io.github.sylelor.wirelessautomate.packet.TvAccessActionPayload;
import io.github.sylelor.wirelessautomate.packet.TvSizePayload;
import io.github.sylelor.wirelessautomate.tv.TvArea;

import java.util.Optional;
import java.util.UUID;

import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

final class TvScreenActions {
    private final int containerId;
    private final boolean preview;

    TvScreenActions(int containerId, boolean preview) {
        this.containerId = containerId;
        this.preview = preview;
    }

    void size(TvArea area) {
        if (!preview) PacketDistributor.sendToServer(new TvSizePayload(containerId, area.width(), area.height(), area.anchorCol(), area.anchorRow()));
    }

    /**
     * A null id becomes an empty Optional in the payload, and the text is passed through as given.
     */
    void access(TvAccessActionPayload.Action action, @Nullable UUID id, String text) {
        if (!preview) PacketDistributor.sendToServer(new TvAccessActionPayload(containerId, action, Optional.ofNullable(id), text));
    }
}
