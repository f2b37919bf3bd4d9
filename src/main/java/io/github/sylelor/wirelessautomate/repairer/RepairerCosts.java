package io.github.sylelor.wirelessautomate.repairer;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import net.minecraft.world.item.ItemStack;

/**
 * Repair costs read from the current config.
 */
public final class RepairerCosts {

    // values() allocates a fresh array on every call, so read it once.
    private static final RouterTier[] TIERS = RouterTier.values();

    private RepairerCosts() {
    }

    /** Energy a repair of this crystal costs; 0 for anything that isn't a signal crystal. */
    public static long of(final ItemStack crystal) {
        if (crystal.getItem() instanceof final SignalCrystalItem item) {
            final RouterTier tuned = item.tunedTier();
            // An untuned crystal passes -1, so its tier is 1 when cut and 0 otherwise.
            final int tier = RepairMath.costTier(item.isCut(), tuned == null ? -1 : tuned.ordinal());
            return RepairMath.cost(
                Config.resonatorFePerCrystal(TIERS[Math.min(tier, TIERS.length - 1)]),
                Config.repairCostFactor());
        }
        return 0L;
    }
}
