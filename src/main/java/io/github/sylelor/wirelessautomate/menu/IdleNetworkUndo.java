package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.IdleNetworkFace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * <em>Undo</em> for the "Set idle network" action: remembers, per player, the
 * faces that the last change overwrote, so they can be restored from the same
 * panel, router and edit target.
 */
public final class IdleNetworkUndo {
    /**
     * The host is compared by identity, and the container id, dimension and position pin the undo
     * to one open panel and one router. The target pins the edit target inside it.
     */
    private record Entry(RouterEditHost host, int containerId,
                         ResourceKey<Level> dimension, BlockPos pos,
                         EditTargetRef target, List<IdleNetworkFace> faces) {}

    /**
     * There is one entry per player, so a new remember replaces the earlier one and only the
     * latest change can be undone.
     */
    private static final Map<UUID, Entry> LAST = new HashMap<>();

    private IdleNetworkUndo() {}

    /** {@code faces} are the previous settings an undo writes back. */
    public static void remember(ServerPlayer player, RouterEditHost host,
                                List<IdleNetworkFace> faces) {
        // Throws when no router is being edited.
        RouterBlockEntity router = Objects.requireNonNull(host.editedRouter());
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list leave the
        // undo as it was.
        LAST.put(player.getUUID(), new Entry(host, host.containerId(),
                router.getLevel().dimension(), router.getBlockPos(),
                host.targetRef(), List.copyOf(faces)));
    }

    /**
     * Returns and clears the held faces, but only when they were recorded in
     * this panel, for this router and the same edit target.
     */
    @Nullable
    public static List<IdleNetworkFace> take(ServerPlayer player, RouterEditHost host) {
        Entry entry = LAST.get(player.getUUID());
        RouterBlockEntity router = host.editedRouter();
        // A reopened panel is a different host object and never matches, even on the same router.
        if (entry == null || entry.host() != host
                || entry.containerId() != host.containerId()
                || router == null
                || !router.getLevel().dimension().equals(entry.dimension())
                || !router.getBlockPos().equals(entry.pos())
                || !sameTarget(entry.target(), host.targetRef())) return null;
        // The entry is removed only once every check has passed. A refused take leaves it for the
        // panel that made it.
        LAST.remove(player.getUUID());
        return entry.faces();
    }

    /** Whether the player has an undo held. */
    public static boolean has(UUID player) {
        return LAST.containsKey(player);
    }

    /** Clears the entry when the panel that recorded it closes. */
    public static void closed(Player player, RouterEditHost host) {
        // Entries are only ever recorded for server players.
        if (!(player instanceof ServerPlayer)) return;
        Entry entry = LAST.get(player.getUUID());
        if (entry != null && entry.host() == host) LAST.remove(player.getUUID());
    }

    /** Clears the player's entry. */
    public static void forget(UUID player) {
        LAST.remove(player);
    }

    /** Clears every entry. */
    public static void reset() {
        LAST.clear();
    }

    /** Group ids are only compared when the target is a group. */
    private static boolean sameTarget(EditTargetRef a, EditTargetRef b) {
        // For machine and attached targets the id is ignored. The kind, position and block must
        // still match.
        boolean sameGroup = a.target().kind() != EditTarget.Kind.GROUP
                || a.target().id() == b.target().id();
        return a.target().kind() == b.target().kind() && sameGroup
                && java.util.Objects.equals(a.pos(), b.pos())
                && java.util.Objects.equals(a.block(), b.block());
    }
}
