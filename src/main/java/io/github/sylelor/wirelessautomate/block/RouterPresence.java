package io.github.sylelor.wirelessautomate.block;

import io.github.sylelor.wirelessautomate.chunk.RouterChunkLoader;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.range.RouterOwners;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The router's presence on the server: registration with the network manager, node
 * index and owner registry, chunk loading, and the lifecycle edges
 * ({@link #loaded load}/{@link #chunkUnloaded unload}/{@link #removed remove}) plus
 * the state-change and NBT-load updates.
 */
final class RouterPresence {
    private final RouterBlockEntity router;
    private final RouterNeighbors neighbors;
    private final RouterRange range;
    private final RouterAttached attached;
    /** The pending removal is a chunk unload, not a block break. */
    private boolean chunkUnloading;

    RouterPresence(RouterBlockEntity router, RouterNeighbors neighbors, RouterRange range, RouterAttached attached) {
        this.router = router;
        this.neighbors = neighbors;
        this.range = range;
        this.attached = attached;
    }

    /** The level when this router is a live server node, {@code null} otherwise. */
    @Nullable
    private Level serverLevel() {
        Level level = router.getLevel();

        return level != null && !level.isClientSide ? level : null;
    }

    /**
     * Joining the level on the server: seed the neighbour state, register with the
     * manager, node index, remote index and owner registry, re-sync the attached side, resume chunk
     * loading and start the GONE check.
     */
    void loaded() {
        Level level = serverLevel();

        if (level != null) {
            neighbors.loaded(level);
            NetworkManager.get().addNode(router);

            // True when the attached side changed, so every type is flagged.
            if (attached.sync()) {
                router.changed(NetworkManager.ALL_TYPES);
            }

            NodeIndex.track(router);
            range.remotesChanged();

            // Cleared here, so that after a reload a later block break still reaches the chunk
            // loader's removed.
            chunkUnloading = false;
            RouterChunkLoader.get().loaded(router);
            range.goneStart();
        }
    }

    /** The router's chunk is unloading: pull it from the manager and registries. */
    void chunkUnloaded() {
        leaveManager();

        if (serverLevel() != null) {
            chunkUnloading = true;
            RouterChunkLoader.get().unloaded(router);
        }
    }

    /** The block entity is removed: pull it from the manager and registries. */
    void removed() {
        leaveManager();

        // A removal caused by a chunk unload was already handled there.
        if (serverLevel() != null && !chunkUnloading) {
            RouterChunkLoader.get().removed(router);
        }
    }

    /**
     * Leaving the level on the server (chunk unload, removal): pull the router out of
     * the manager, node index and owner registry, and stop the GONE check.
     */
    private void leaveManager() {
        if (serverLevel() != null) {
            NetworkManager.get().removeNode(router);
            NodeIndex.untrack(router);
            RouterOwners.get().remove(router);
            range.goneStop();
        }
    }

    /**
     * Block state changed: bump the change version, follow a rotation, and update the
     * manager and node index when facing or tier changed.
     */
    void stateChanged(Direction oldFacing, RouterTier oldTier, int oldSpin) {
        boolean rotated = router.facing() != oldFacing;
        // routes is true when facing or tier changed. Only those update the manager and node
        // index.
        boolean routes = rotated || router.tier() != oldTier;

        // A spin-only change bumps the change version and nothing else.
        if (routes || router.spin() != oldSpin) {
            router.bumpChangeVersion();
        }

        if (rotated) {
            neighbors.rotated();
            attached.sync();

            // The chunk loader only follows a rotation when the chunk upgrade is fitted.
            if (serverLevel() != null && router.hasChunkUpgrade()) {
                RouterChunkLoader.get().update(router);
            }
        }

        if (routes && serverLevel() != null) {
            NetworkManager.get().nodeChanged(router);
            NodeIndex.track(router);

            if (router.tier() != oldTier) {
                // Only a tier change refreshes the remote index and the owner registry.
                range.remotesChanged();
            }
        }
    }

    /** Tag restoration finished: recompute whatever is derived. */
    void nbtLoaded() {
        // pruneCaches and remotesChanged run on both sides. remotesChanged returns early on the
        // client.
        range.pruneCaches();
        range.remotesChanged();
        router.bumpChangeVersion();

        if (serverLevel() != null) {
            attached.sync();
            NetworkManager.get().nodeChanged(router);
            NodeIndex.track(router);

            // Restoration can run on an entity already removed. The chunk loader is only told
            // about one still present.
            if (!router.isRemoved()) {
                RouterChunkLoader.get().loaded(router);
            }
        }
    }
}
