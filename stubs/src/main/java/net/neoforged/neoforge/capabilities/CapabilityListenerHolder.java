// Stand-in for NeoForge's CapabilityListenerHolder: the invalidation listeners of one level, by block position.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Keeps each level's invalidation listeners by packed block position; invalidating a position
 * takes its list out under the lock, calls every listener outside it, and puts back only those
 * that return true, while chunk and whole-level invalidation repeat that for each matching
 * position.
 */
public final class CapabilityListenerHolder {
    private static final Map<Level, CapabilityListenerHolder> BY_LEVEL = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<Long, List<ICapabilityInvalidationListener>> byPos = new HashMap<>();

    /** The holder of a level (made on first use). */
    public static CapabilityListenerHolder of(Level level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new CapabilityListenerHolder());
    }

    public synchronized void addListener(BlockPos pos, ICapabilityInvalidationListener listener) {
        byPos.computeIfAbsent(pos.asLong(), p -> new ArrayList<>()).add(listener);
    }

    /** Tells the listeners of that position; the level calls this when the block or block entity there changes. */
    public void invalidatePos(BlockPos pos) {
        List<ICapabilityInvalidationListener> list;
        synchronized (this) {
            list = byPos.remove(pos.asLong());
        }
        if (list == null) {
            return;
        }
        List<ICapabilityInvalidationListener> keep = new ArrayList<>();
        for (ICapabilityInvalidationListener l : list) {
            if (l.onInvalidate()) {
                keep.add(l);
            }
        }
        if (!keep.isEmpty()) {
            synchronized (this) {
                byPos.computeIfAbsent(pos.asLong(), p -> new ArrayList<>()).addAll(keep);
            }
        }
    }

    public void invalidateChunk(ChunkPos chunk) {
        List<Long> positions;
        synchronized (this) {
            positions = new ArrayList<>(byPos.keySet());
        }
        for (long p : positions) {
            BlockPos pos = BlockPos.of(p);
            if ((pos.getX() >> 4) == chunk.x && (pos.getZ() >> 4) == chunk.z) {
                invalidatePos(pos);
            }
        }
    }

    public void invalidateAll() {
        List<Long> positions;
        synchronized (this) {
            positions = new ArrayList<>(byPos.keySet());
        }
        for (long p : positions) {
            invalidatePos(BlockPos.of(p));
        }
    }

    /** Static entry for the level stand-in: {@code Level#invalidateCapabilities(pos)} calls this. */
    public static void invalidate(Level level, BlockPos pos) {
        CapabilityListenerHolder h = BY_LEVEL.get(level);
        if (h != null) {
            h.invalidatePos(pos);
        }
    }
}
