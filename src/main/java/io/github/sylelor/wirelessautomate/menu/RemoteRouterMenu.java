package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * The router panel opened from afar (tablet, linker). It shares the router's menu type and screen;
 * instead of distance it stays valid while the router is loaded and visible to the player: placed
 * by them, or on a network they may use.
 */
public class RemoteRouterMenu extends RouterMenu {

    public RemoteRouterMenu(int containerId, Inventory inventory, RouterBlockEntity router, RouterSnapshot initial) {
        super(containerId, inventory, router, initial);
    }

    public static void open(ServerPlayer player, RouterBlockEntity router) {
        open(player, router, EditTargetRef.ATTACHED);
    }

    /** Opens the panel on {@code ref}'s target (the attached machine when it no longer resolves). */
    public static void open(ServerPlayer player, RouterBlockEntity router, EditTargetRef ref) {
        EditTargetRef target = ref.target().attached() ? skipHiddenAttached(router, ref) : ref;
        if (target.current(router) == null) target = EditTargetRef.ATTACHED;
        RouterSnapshot initial = RouterSnapshot.capture(router, player, target.target());
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new RemoteRouterMenu(id, inventory, router, initial),
                Component.translatable("container.wirelessautomate.router")),
                buf -> RouterSnapshot.STREAM_CODEC.encode(buf, initial));
    }

    @Override
    public FilterOrigin filterOrigin() {
        return FilterOrigin.REMOTE_ROUTER;
    }

    @Override
    public boolean canEdit(ServerPlayer player) {
        return router != null && stillValid(player) && (placedBy(player) || anyNetwork(player, true));
    }

    @Override
    public boolean stillValid(Player player) {
        if (router == null) return true;
        if (router.isRemoved() || router.getLevel() == null) return false;
        if (!(player instanceof ServerPlayer sp)) return true;
        return sp.hasPermissions(2) || placedBy(sp) || anyNetwork(sp, false);
    }

    private boolean placedBy(ServerPlayer player) {
        NodeIndex.Entry entry = NodeIndex.get(player.server)
                .entry(NodeIndex.NodeKey.of(router.getLevel(), router.getBlockPos()));
        UUID owner = entry == null ? null : entry.placedBy();
        return player.getUUID().equals(owner);
    }

    /** Whether one of the router's networks lets the player use (or edit) it. */
    private boolean anyNetwork(ServerPlayer player, boolean edit) {
        NetworkSavedData data = NetworkSavedData.get(player.server);
        for (ResourceType type : ResourceType.values()) {
            for (UUID id : router.networks(type)) {
                WaNetwork network = id == null ? null : data.network(id);
                if (network != null && (edit ? network.canEdit(player) : network.canUse(player))) return true;
            }
        }
        return false;
    }
}
