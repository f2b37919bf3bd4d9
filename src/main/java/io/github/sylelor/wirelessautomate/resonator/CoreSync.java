package io.github.sylelor.wirelessautomate.resonator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The chamber view's network side: the change-gated block-update sender on
 * the server, and on the client the last received view with the moment the
 * chambers became tuned.
 */
final class CoreSync {
    @Nullable private ChamberView sentView;
    private int syncCount;

    private ChamberView clientView = ChamberView.EMPTY;
    private long tunedAt = -1;
    private boolean received;
    private long rechargeStart = -1;
    private int rechargeSeen;

    boolean sendIfChanged(ResonanceCoreBlockEntity core) {
        Level level = core.getLevel();
        if (level == null || level.isClientSide) return false;
        // Recomputed before the match check, so the sent view carries the current start.
        rechargeStart = resolveRechargeStart(core, level.getGameTime());
        rechargeSeen = core.rechargeProgress();
        // A cheap match check comes first. The full view is built and compared only when it fails.
        if (sentView != null && sentView.matches(core, rechargeStart)) return false;
        ChamberView view = ChamberView.of(core, rechargeStart);
        if (view.equals(sentView)) return false;
        sentView = view;
        syncCount++;
        BlockState state = core.getBlockState();
        // The update goes to clients without notifying neighbours.
        level.sendBlockUpdated(core.getBlockPos(), state, state, Block.UPDATE_CLIENTS);
        return true;
    }

    /**
     * The game time the current recharge started, or -1 when not recharging.
     * The earlier start is kept while progress keeps rising, so the view does
     * not change every tick.
     */
    private long resolveRechargeStart(ResonanceCoreBlockEntity core, long gameTime) {
        if (!ChamberView.recharging(core)) {
            return -1L;
        }
        int progress = core.rechargeProgress();
        // While progress keeps rising, the earlier start is kept. A drop in progress means a new
        // recharge, so the start is derived again.
        if (rechargeStart >= 0L && progress >= rechargeSeen) {
            return rechargeStart;
        }
        // For example, game time 1000 with progress 40 gives a start of 960.
        return gameTime - progress;
    }

    long rechargeStart() {
        return rechargeStart;
    }

    /** The chamber view as sent to clients. */
    CompoundTag tag(ResonanceCoreBlockEntity core) {
        CompoundTag tag = new CompoundTag();
        Level level = core.getLevel();
        // Computes the start without storing it. With no level, time 0 is used.
        ChamberView.of(core, resolveRechargeStart(core, level == null ? 0L : level.getGameTime())).save(tag);
        return tag;
    }

    /** Applies a delivered view and stamps the time the chambers turned tuned. */
    void receive(CompoundTag tag, @org.jetbrains.annotations.Nullable Level level) {
        if (!tag.contains("chambers")) return; // no view in this tag: leave the current one
        ChamberView view = ChamberView.load(tag);
        // The first view received only seeds the state. tunedAt is stamped only on a later change
        // from untuned to tuned.
        if (received && view.tuned() && !clientView.tuned() && level != null) {
            tunedAt = level.getGameTime();
        }
        received = true;
        clientView = view;
    }

    /** Times {@link #sendIfChanged} has pushed an update. */
    int syncCount() {
        return syncCount;
    }

    ChamberView clientView() {
        return clientView;
    }

    long tunedAt() {
        return tunedAt;
    }
}
