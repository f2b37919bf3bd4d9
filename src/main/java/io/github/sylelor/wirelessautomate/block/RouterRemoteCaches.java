package io.github.sylelor.wirelessautomate.block;

import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * The router's remote-position capability caches: the lazy cache map behind
 * {@link #get} and the prune that drops the caches of machines no longer in active
 * reach.
 */
final class RouterRemoteCaches {
    private final RouterBlockEntity router;
    /** The remote position -> machine-side capability caches. Lazy: allocated on first use. */
    @Nullable
    private Long2ObjectOpenHashMap<MachineCaches> caches;

    RouterRemoteCaches(RouterBlockEntity router) {
        this.router = router;
    }

    /** The machine-side capability caches for a remote, created on first use. */
    MachineCaches get(BlockPos pos) {
        if (caches == null) {
            caches = new Long2ObjectOpenHashMap<>();
        }

        long key = pos.asLong();
        MachineCaches found = caches.get(key);

        if (found == null) {
            found = MachineCaches.remote(router, pos);
            caches.put(key, found);
        }

        return found;
    }

    boolean isEmpty() {
        // get always adds an entry and prune nulls an empty map, so null means no caches at all.
        return caches == null;
    }

    /**
     * Discard the caches of machines not in active reach and mark those machines as
     * unwatched. Must only be called when the map exists.
     *
     * @param reach the machines' reach, or {@code null} with the range switched off:
     *              then no machine counts as active.
     */
    void prune(RangeRules.Reach @Nullable [] reach, RemoteMachines remotes) {
        // Reach is indexed by machine index. Example: with reach {ACTIVE, IDLE} only machine 0's
        // position is kept.
        LongOpenHashSet active = new LongOpenHashSet();
        int n = remotes.size();

        for (int i = 0; i < n; i++) {
            // Machines past the end of reach count as inactive.
            if (reach != null && i < reach.length && reach[i] == RangeRules.Reach.ACTIVE) {
                active.add(remotes.machine(i).pos().asLong());
            } else {
                // An inactive machine is marked unwatched even when it has no cache.
                remotes.machine(i).setWatched(false);
            }
        }

        // The fast iterator may reuse its entry object, so entries are only read inside the loop.
        ObjectIterator<Long2ObjectMap.Entry<MachineCaches>> iterator =
                caches.long2ObjectEntrySet().fastIterator();

        while (iterator.hasNext()) {
            Long2ObjectMap.Entry<MachineCaches> entry = iterator.next();

            if (!active.contains(entry.getLongKey())) {
                // The cache is discarded before its entry leaves the map.
                entry.getValue().discard();
                iterator.remove();
            }
        }

        if (caches.isEmpty()) {
            caches = null;
        }
    }
}
