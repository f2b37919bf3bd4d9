package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.filter.FilterSet;
import io.github.sylelor.wirelessautomate.range.MachineCaches;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * One face of one machine (attached or remote) of one router, for one resource type, in one
 * network. Kept across route rebuilds while its key and network stay, so sleeps, counters and
 * the source's order survive.
 */
final class Port {
    final RouterBlockEntity router;
    final MachineCaches machine;
    final BlockPos machinePos;
    /** The machine face that is read. */
    final Direction face;
    final ResourceType type;
    /** A linked machine, not the attached one. */
    final boolean remote;
    final UUID networkId;
    @Nullable
    NetworkRoutes network;

    boolean source;
    boolean destination;
    /** Redstone or a paused group holds the port this tick. */
    boolean stopped;
    int priority;
    RedstoneMode redstone = RedstoneMode.IGNORE;
    @Nullable
    FilterSet filter;

    /** Moved since the sampler last read, and read so far. */
    long gave;
    long got;
    long gaveRead;
    long gotRead;

    /** The source's destination cursor; null while the route has no destination for it. */
    @Nullable
    Object order;
    final Backoff sourceBackoff = new Backoff();
    final Backoff destinationBackoff = new Backoff();
    /** The source sleeps because no destination had room, not because it is empty. */
    boolean waitsDestination;
    /** A bulk source's total when it went to sleep (-1: no bulk storage). */
    long sleepTotal = -1L;

    /** Items this destination recently refused. */
    @Nullable
    ItemHints hints;
    /** Fluids this destination recently refused. */
    final RefusedKinds refusedKinds = new RefusedKinds();
    /** Set during a pass when the destination was offered something and took nothing. */
    boolean refusedThisPass;
    boolean tookThisPass;

    /** The last full reading of {@link NodeProbe} and when it was taken (-1: never). */
    boolean full;
    long fullAt = -1L;

    Port(RouterBlockEntity router, MachineCaches machine, BlockPos machinePos, Direction face, ResourceType type,
            boolean remote, UUID networkId) {
        this.router = router;
        this.machine = machine;
        this.machinePos = machinePos.immutable();
        this.face = face;
        this.type = type;
        this.remote = remote;
        this.networkId = networkId;
    }

    ItemHints hints() {
        if (hints == null) hints = new ItemHints();
        return hints;
    }

    /** Forgets refusals and sleeps, after a change at the machine. */
    void wake() {
        sourceBackoff.wake();
        destinationBackoff.wake();
        if (hints != null) hints.clearRefused();
        refusedKinds.clear();
        fullAt = -1L;
    }

    /** An exponential sleep: 1, 2, 4 … up to a cap, reset by a success. */
    static final class Backoff {
        int interval;
        long wakeAt;

        boolean isSleeping(long now) {
            return now < wakeAt;
        }

        long wakeAt() {
            return wakeAt;
        }

        void sleep(long now, int max) {
            interval = interval <= 0 ? 1 : Math.min(interval * 2, Math.max(1, max));
            wakeAt = now + interval;
        }

        void sleepFor(long now, int ticks) {
            interval = ticks;
            wakeAt = now + ticks;
        }

        /** A success: no sleep and the next failure starts small again. */
        void reset() {
            interval = 0;
            wakeAt = 0L;
        }

        /** Ends the sleep now; the interval is kept so a port that keeps failing still backs off. */
        void wake() {
            wakeAt = 0L;
        }
    }
}
