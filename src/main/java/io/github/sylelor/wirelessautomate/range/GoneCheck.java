package io.github.sylelor.wirelessautomate.range;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Finds machines whose block is gone and unlinks them.
 *
 * <p>Suspect positions are collected and tested on a later server tick. A start with machines
 * registered tests all of them once.
 */
public final class GoneCheck {
    private final Host host;
    @Nullable
    private LongOpenHashSet suspects;
    private boolean all;
    /**
     * True while a task is pending, so at most one run is scheduled at a time.
     */
    private boolean queued;
    private boolean running;

    public GoneCheck(Host host) {
        this.host = host;
    }

    public void start(boolean hasMachines) {
        running = true;
        if (hasMachines) {
            all = true;
            queue();
        }
    }

    public void stop() {
        running = false;
        all = false;
        if (suspects != null) {
            suspects.clear();
        }
    }

    /** A block there changed — worth one test. */
    public void suspect(BlockPos pos) {
        if (!running) {
            return;
        }
        if (suspects == null) {
            suspects = new LongOpenHashSet();
        }
        suspects.add(pos.asLong());
        queue();
    }

    private void queue() {
        // Nothing is scheduled on the client or without a level. Suspects still collect and are
        // tested by the next run that does get queued.
        if (queued || !(host.goneLevel() instanceof ServerLevel level)) {
            return;
        }
        queued = true;
        MinecraftServer server = level.getServer();
        // Runs later on the server thread instead of inside the block-change callback.
        server.tell(new TickTask(server.getTickCount(), this::run));
    }

    /** Tests the candidates and unlinks those no longer there; stops when the level is unavailable. */
    private void run() {
        // Cleared first, so that suspects reported during this run, for example by unlinking,
        // queue a fresh run.
        queued = false;
        boolean everything = all;
        all = false;
        Level level = host.goneLevel();
        if (!running || level == null || level.isClientSide) {
            stop();
            return;
        }
        LongArrayList candidates = new LongArrayList();
        // A full check already covers every suspect, and the suspects are cleared below either
        // way.
        if (everything) {
            host.allMachines(candidates);
        } else if (suspects != null) {
            candidates.addAll(suspects);
        }
        if (suspects != null) {
            suspects.clear();
        }
        LongArrayList gone = null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0, n = candidates.size(); i < n; i++) {
            pos.set(candidates.getLong(i));
            // Unloaded is not gone: a chunk not loaded cannot report its block, so it is kept.
            if (!level.isLoaded(pos)
                    || host.stays(pos.immutable(), level.getBlockState(pos).getBlock())) {
                continue;
            }
            if (gone == null) {
                gone = new LongArrayList();
            }
            // Stores the packed key as it was collected.
            gone.add(candidates.getLong(i));
        }
        if (gone != null) {
            host.unlinkGone(gone);
        }
    }

    public interface Host {
        /** The level being checked, or null when it is no longer there to ask. */
        @Nullable
        Level goneLevel();

        void allMachines(LongArrayList out);

        /** Whether the machine at this position is still there, given the block found. */
        boolean stays(BlockPos pos, Block expected);

        /** Unlinks the machines found gone. */
        void unlinkGone(LongArrayList gone);
    }
}
