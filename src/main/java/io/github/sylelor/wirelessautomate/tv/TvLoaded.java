package io.github.sylelor.wirelessautomate.tv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.Level;

/**
 * Two sets of live screens, one for the server and one for the client, so a pass over every
 * loaded screen never walks the whole level.
 * <p>
 * The server's screens are also split into {@link #PHASES} buckets by position, so per-tick work
 * can take one bucket per tick instead of every screen on the same tick.
 */
public final class TvLoaded {

    /** Number of phase buckets for the per-tick pass. */
    private static final int PHASES = 20;

    /** Identity-keyed: position-equal screens stay tracked apart. */
    private static final Set<TvBlockEntity> SERVER = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Server screens split by phase. */
    private static final List<List<TvBlockEntity>> BUCKETS = buckets();
    /**
     * Client screens have no phase buckets.
     */
    private static final Set<TvBlockEntity> CLIENT = Collections.newSetFromMap(new IdentityHashMap<>());

    private TvLoaded() {
    }

    private static List<List<TvBlockEntity>> buckets() {
        List<List<TvBlockEntity>> list = new ArrayList<>(PHASES);
        for (int i = 0; i < PHASES; i++) {
            list.add(new ArrayList<>());
        }
        return list;
    }

    /** The phase a screen is spread to: a pure function of its position. */
    private static int phase(TvBlockEntity tv) {
        // floorMod keeps the result within 0..19 even for a negative hash; for example, -3 gives
        // 17. Since the bucket comes only from the position, remove finds the same bucket add
        // used.
        return Math.floorMod(tv.getBlockPos().hashCode(), PHASES);
    }

    /** How many screens the server is tracking. */
    public static int serverCount() {
        return SERVER.size();
    }

    /** The live server screens, read-only. */
    public static Collection<TvBlockEntity> serverScreens() {
        return Collections.unmodifiableSet(SERVER);
    }

    /** The server screens bucketed for a phase. */
    public static List<TvBlockEntity> serverBucket(int phase) {
        // The phase must be within 0..19. The live list is returned, not a copy.
        return BUCKETS.get(phase);
    }

    /** The live set for the level's side. */
    public static Set<TvBlockEntity> of(Level level) {
        // Picks the set by the level's side.
        return level.isClientSide ? CLIENT : SERVER;
    }

    public static void add(TvBlockEntity tv) {
        // A level-less screen is ignored. A screen joins a bucket only when it was newly added to
        // the server set, so it is never listed twice.
        if (tv.getLevel() != null && of(tv.getLevel()).add(tv) && !tv.getLevel().isClientSide) {
            BUCKETS.get(phase(tv)).add(tv);
        }
    }

    public static void remove(TvBlockEntity tv) {
        // Mirrors add: the bucket is touched only when the server set actually held the screen.
        if (tv.getLevel() != null && of(tv.getLevel()).remove(tv) && !tv.getLevel().isClientSide) {
            BUCKETS.get(phase(tv)).remove(tv);
        }
    }

    public static void clearServer() {
        // The set and the buckets are cleared together so they keep matching.
        SERVER.clear();
        for (List<TvBlockEntity> bucket : BUCKETS) {
            bucket.clear();
        }
    }

    public static void clearClient() {
        CLIENT.clear();
    }
}
