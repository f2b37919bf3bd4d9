/*
 * Tracks every Repairer that registers itself through add and remove in one static set, and
 * advances them all from a single server tick call. tick reads the overworld game time once and
 * passes that same value to each Repairer, including those in other dimensions. It skips Repairers
 * that are removed, not in a ServerLevel, or in a chunk that is not ticking blocks. Because the
 * state is static, reset empties it.
 */
package io.github.sylelor.wirelessautomate.repairer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Every loaded Repairer, so they all advance together server-side.
 */
public final class RepairerManager {
    /**
     * Identity-based set: membership is decided by reference, not by equals or hashCode.
     */
    private static final Set<RepairerBlockEntity> ACTIVE =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * A single reused list that holds a snapshot of ACTIVE for the duration of one tick.
     */
    private static final List<RepairerBlockEntity> SCRATCH = new ArrayList<>();

    private RepairerManager() {
    }

    static void add(RepairerBlockEntity repairer) {
        ACTIVE.add(repairer);
    }

    static void remove(RepairerBlockEntity repairer) {
        ACTIVE.remove(repairer);
    }

    public static boolean contains(RepairerBlockEntity repairer) {
        return ACTIVE.contains(repairer);
    }

    public static int activeCount() {
        return ACTIVE.size();
    }

    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Every Repairer sees this same overworld time value for the whole pass.
        long now = server.overworld().getGameTime();

        // Iterate a copy so a Repairer can add or remove itself while ticking.
        SCRATCH.clear();
        for (RepairerBlockEntity repairer : ACTIVE) {
            SCRATCH.add(repairer);
        }
        for (RepairerBlockEntity repairer : SCRATCH) {
            if (repairer.isRemoved() || !(repairer.getLevel() instanceof ServerLevel level)) {
                continue;
            }
            // Repairers in loaded but non-ticking chunks stay registered and are simply skipped.
            if (!level.shouldTickBlocksAt(ChunkPos.asLong(repairer.getBlockPos()))) {
                continue;
            }
            repairer.tick(now);
        }
        // Cleared afterwards so the list keeps no references between ticks.
        SCRATCH.clear();
    }

    /** Forgets every tracked Repairer. */
    public static void reset() {
        ACTIVE.clear();
        SCRATCH.clear();
    }
}
