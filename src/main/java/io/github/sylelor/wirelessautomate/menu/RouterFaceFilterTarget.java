package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.item.FilterCardItem;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.OpenFilterPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The filter of one face of a router's edit target (attached machine, remote machine or group)
 * for one resource type. The target is re-resolved through its {@link EditTargetRef} on every
 * read and write: once it is gone the filter closes and writes are dropped, never redirected to
 * another target.
 */
public class RouterFaceFilterTarget implements FilterTarget {

    private final RouterBlockEntity router;
    private final ResourceType type;
    private final Direction face;
    private final EditTargetRef ref;

    public RouterFaceFilterTarget(RouterBlockEntity router, ResourceType type, Direction face, EditTargetRef ref) {
        this.router = router;
        this.type = type;
        this.face = face;
        this.ref = ref;
    }

    /** Whether faces of this type have a filter. */
    public static boolean hasFilter(ResourceType type) {
        return type.cards();
    }

    @Nullable
    private EditTarget current() {
        return router.isRemoved() ? null : ref.current(router);
    }

    @Override
    public ResourceType type() {
        return type;
    }

    @Override
    public Filter filter() {
        EditTarget target = current();
        return target == null ? Filter.EMPTY : router.face(target, type, face).filter();
    }

    @Override
    public void setFilter(Filter filter) {
        EditTarget target = current();
        if (target != null) router.setFilter(target, type, face, filter);
    }

    @Override
    public boolean stillValid(Player player) {
        // Reach is the opening menu's business; the filter only needs its target to still exist.
        return router.getLevel() != null && current() != null;
    }

    @Override
    public int version() {
        EditTarget target = current();
        return target == null ? 0 : 31 * target.hashCode() + filter().hashCode();
    }

    @Override
    public FilterView view(Player player) {
        return new FilterView(type, filter(), Optional.of(face), Optional.of(router.getBlockPos()),
                false, FilterCardItem.find(player, type) != null, false);
    }

    /**
     * Server: "Edit" on a face of the open router menu. Opens that face's filter on the menu's
     * current target; Back returns to the same kind of menu.
     */
    public static boolean handleOpen(@Nullable ServerPlayer player, OpenFilterPayload payload) {
        if (player == null || !(player.containerMenu instanceof RouterEditHost host)
                || host.containerId() != payload.containerId() || !hasFilter(payload.resource())) {
            return false;
        }
        RouterBlockEntity router = host.editedRouter();
        if (router == null || !host.canEdit(player) || host.actionTarget() == null) return false;
        EditTargetRef ref = host.targetRef();
        Consumer<ServerPlayer> back = switch (host.filterOrigin()) {
            case NEAR -> p -> RouterMenu.open(p, router);
            case REMOTE_ROUTER -> p -> RemoteRouterMenu.open(p, router, ref);
            case TABLET -> p -> TabletMenu.open(p, NodeIndex.NodeKey.of(router.getLevel(), router.getBlockPos()), ref);
        };
        FilterMenu.open(player, new RouterFaceFilterTarget(router, payload.resource(), payload.face(), ref), back);
        return true;
    }
}
