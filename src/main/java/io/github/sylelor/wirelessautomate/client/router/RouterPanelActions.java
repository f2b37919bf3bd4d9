/*
 * Carries out a router panel's actions either by sending packets to the server or, in preview
 * mode, by applying the same payloads to the menu's own snapshot. In preview, send routes each
 * payload through applyLocally, which rebuilds the affected face entries and hands one new
 * snapshot to the menu. clearIdleNetworks follows the same split, and cardCount reads the menu's
 * first two slots directly.
 */
package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.ClearIdleNetworksPayload;
import io.github.sylelor.wirelessautomate.packet.FaceActionPayload;
import io.github.sylelor.wirelessautomate.packet.RenameTargetPayload;
import io.github.sylelor.wirelessautomate.packet.SetFacePayload;
import io.github.sylelor.wirelessautomate.packet.SetNetworkPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

final class RouterPanelActions implements NodePanel.Actions {
    private final RouterMenu menu;
    /**
     * When true, nothing is sent to the server; every supported change is written into
     * menu.snapshot() instead.
     */
    private final boolean preview;

    RouterPanelActions(RouterMenu menu, boolean preview) {
        this.menu = menu;
        this.preview = preview;
    }

    @Override
    public int containerId() {
        return menu.containerId;
    }

    @Override
    public void send(CustomPacketPayload payload) {
        if (preview) applyLocally(payload);
        else PacketDistributor.sendToServer(payload);
    }

    @Override
    public void clearIdleNetworks(boolean undo) {
        if (!preview) {
            PacketDistributor.sendToServer(new ClearIdleNetworksPayload(menu.containerId, undo));
            return;
        }
        // In preview an undo request leaves the snapshot as it is.
        if (undo) return;
        List<RouterSnapshot.FaceView> next = new ArrayList<>(menu.snapshot().faces());
        // Only faces whose mode is NONE lose their network; faces in any other mode keep theirs.
        next.replaceAll(face -> face.mode() == PortMode.NONE
                ? face.withNetwork(Optional.empty()) : face);
        menu.applySnapshot(menu.snapshot().withFaces(List.copyOf(next)));
    }

    @Override
    public int cardCount() {
        int cards = 0;
        // Counts occupied slots among menu slots 0 and 1 only, so the result ranges from 0 to 2.
        for (int slot = 0; slot < 2; slot++)
            if (menu.getSlot(slot).hasItem()) cards++;
        return cards;
    }

    private void applyLocally(CustomPacketPayload payload) {
        RouterSnapshot snapshot = menu.snapshot();
        // Renames are handled by LabelEditor and return early, because they do not go through the
        // per-face list below.
        if (payload instanceof RenameTargetPayload renamed) {
            menu.applySnapshot(LabelEditor.renamed(snapshot, renamed));
            return;
        }
        // Edits go into a mutable copy of the face list, and the snapshot is replaced once at the
        // end with an immutable copy of it.
        List<RouterSnapshot.FaceView> next = new ArrayList<>(snapshot.faces());
        if (payload instanceof SetFacePayload set) {
            int index = RouterSnapshot.index(set.resource(), set.face());
            RouterSnapshot.FaceView f = next.get(index);
            // Only mode, priority and redstone change; the rest of the face stays.
            next.set(index, new RouterSnapshot.FaceView(set.mode(), set.priority(), set.redstone(), f.slots(),
                    f.filterSize(), f.blacklist(), f.network()));
        } else if (payload instanceof FaceActionPayload act) {
            if (act.action() == FaceActionPayload.Action.CLEAR) {
                // With allTypes set, every loaded type is cleared, not just act.resource(). Each
                // type is then cleared on all six directions, which sets the mode to NONE and
                // keeps priority, redstone, slots, filter and network.
                for (ResourceType type : act.allTypes() ? LoadedTypes.LIST : List.of(act.resource()))
                    for (Direction face : Direction.values()) {
                        int index = RouterSnapshot.index(type, face);
                        RouterSnapshot.FaceView old = next.get(index);
                        next.set(index, new RouterSnapshot.FaceView(PortMode.NONE, old.priority(), old.redstone(),
                                old.slots(), old.filterSize(), old.blacklist(), old.network()));
                    }
            } else {
                // Copies the source face's settings; the target keeps its own slots.
                RouterSnapshot.FaceView from = next.get(RouterSnapshot.index(act.resource(), act.from()));
                int to = RouterSnapshot.index(act.resource(), act.to());
                // Slots come from the target face; mode, priority, redstone, filter size,
                // blacklist and network all come from the source face.
                next.set(to, new RouterSnapshot.FaceView(from.mode(), from.priority(), from.redstone(),
                        next.get(to).slots(), from.filterSize(), from.blacklist(), from.network()));
            }
        } else if (payload instanceof SetNetworkPayload network) {
            int index = RouterSnapshot.index(network.resource(), network.face());
            next.set(index, next.get(index).withNetwork(network.network()));
        } else return;
        menu.applySnapshot(snapshot.withFaces(List.copyOf(next)));
    }
}
