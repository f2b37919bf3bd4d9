package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.Config;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** One batch of the Resonance Core keeper: drift steps, auto-tune, wear, recharge. */
public final class ResonatorBatch {
    private ResonatorBatch() {}

    /** Server ticks per batch. */
    public static final int BATCH_TICKS = 20;

    /** The station drifts once per this many batches. */
    static final int BATCHES_PER_DRIFT = 20;

    public static void run(ServerLevel level, ResonanceCoreBlockEntity core, int ticks) {
        int catalystBefore = core.redstone();
        boolean worn = core.wear().any();
        // Dull crystals are counted only when wear is banked, since without wear no crystal can
        // turn dull this batch.
        int dullBefore = worn ? dullCount(core) : 0;

        boolean changed = drift(level, core);
        changed |= wear(core);
        changed |= recharge(core, ticks);
        // Invalidated unconditionally because drift, wear and recharge can all change generation
        // inputs.
        core.invalidateGeneration();
        if (changed) {
            // Flags the save.
            core.markUnsaved();
        }
        // Ports are notified only on loss: catalyst spent, or more crystals gone dull.
        if (core.redstone() < catalystBefore || (worn && dullCount(core) > dullBefore)) {
            core.notifyPorts(false, true);
        }
        // Closes the batch's energy flow.
        core.flow().closeBatch(ticks, core.maxOutput(), core.energy() >= core.capacity());
        core.syncIfChanged();
    }

    /** Dull crystals in the bank: the ports are notified only when this number grows. */
    private static int dullCount(ResonanceCoreBlockEntity core) {
        int total = 0;
        for (int i = 0; i < core.chambers(); i++) {
            if (SignalCrystalItem.isDull(core.crystals().get(i))) {
                total++;
            }
        }
        return total;
    }

    /** Station drift plus the Tuning Unit's auto-tune, on the same beat. */
    private static boolean drift(ServerLevel level, ResonanceCoreBlockEntity core) {
        // Drift once every BATCHES_PER_DRIFT batches.
        if (!core.countBatch(BATCHES_PER_DRIFT) || !core.hasStation()) {
            return false;
        }
        core.setDrift(Tuning.step(core.station(), core.velocity(), level.random.nextGaussian()));
        // Auto-tune moves only on drift steps; setDial also saves and syncs.
        if (core.auto() && core.hasTuner()) {
            core.setDial(Tuning.autoStep(core.dial(), core.station()));
        }
        return true;
    }

    /** Applies banked wear: drains charge out of crystals that are neither dull nor cracked. */
    private static boolean wear(ResonanceCoreBlockEntity core) {
        long spent = core.wear().take();
        if (spent <= 0) {
            return false;
        }
        long tierLife = Config.crystalLifeTicks(core.tier().ordinal());

        for (int i = 0; i < core.chambers(); i++) {
            ItemStack stack = core.crystals().get(i);
            if (!(stack.getItem() instanceof SignalCrystalItem item)
                    || SignalCrystalItem.isDull(stack)
                    || SignalCrystalItem.isCracked(stack)) {
                continue;
            }
            // Every eligible crystal drains the same banked wear. Its life combines its
            // cut-dependent life with the tier's life.
            long life = CoreMath.crystalLife(Config.crystalLifeTicks(item.isCut()), tierLife);
            SignalCrystalItem.setCharge(
                    stack, CrystalCharge.drain(SignalCrystalItem.charge(stack), spent, life));
        }
        return true;
    }

    /**
     * Advances the recharge timer and, when a cycle completes, recharges one chamber per
     * catalyst in stock, then restarts the timer.
     */
    private static boolean recharge(ResonanceCoreBlockEntity core, int ticks) {
        long rechargeable = rechargeable(core);
        if (rechargeable == 0) {
            if (core.rechargeProgress() != 0) {
                core.setRechargeProgress(0);
            }
            return false;
        }
        // No catalyst = no clock: the timer stalls until catalyst arrives.
        if (core.redstone() <= 0) {
            return false;
        }
        // The sum is widened to long so it cannot overflow before the clamp on store.
        long progress = (long) core.rechargeProgress() + ticks;
        long rechargeTicks = Config.rechargeTicks();
        if (progress >= rechargeTicks) {
            // Chambers fill in slot order until catalyst runs out. The timer still resets, so
            // chambers left over wait a full cycle, and overshoot past the threshold is discarded.
            for (int i = 0; i < core.chambers() && core.redstone() > 0; i++) {
                ItemStack stack = core.crystals().get(i);
                if (SignalCrystalItem.isRechargeable(stack)) {
                    core.spendCatalyst();
                    finishRecharge(stack);
                }
            }
            progress = 0;
        }
        core.setRechargeProgress((int) Math.min(progress, Integer.MAX_VALUE));
        return true;
    }

    /**
     * The recharge payoff for one chamber: integrity is spent first, and only a crystal that
     * did not crack is refilled to full charge.
     */
    static void finishRecharge(ItemStack stack) {
        // Integrity is spent even when this recharge cracks the crystal.
        int left = CrystalIntegrity.spend(SignalCrystalItem.integrity(stack));
        SignalCrystalItem.setIntegrity(stack, left);
        if (!CrystalIntegrity.isCracked(left)) {
            SignalCrystalItem.setCharge(stack, CrystalCharge.FULL);
        }
    }

    static int rechargeable(ResonanceCoreBlockEntity core) {
        int total = 0;
        for (int i = 0; i < core.chambers(); i++) {
            if (SignalCrystalItem.isRechargeable(core.crystals().get(i))) {
                total++;
            }
        }
        return total;
    }
}
