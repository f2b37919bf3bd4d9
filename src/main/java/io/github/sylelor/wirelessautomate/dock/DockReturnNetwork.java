package io.github.sylelor.wirelessautomate.dock;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * A machine's output destination. Every method but {@link #reset()} has a default that stores
 * nothing extra.
 */
public interface DockReturnNetwork extends IItemHandler, IFluidHandler {
    void reset();

    default boolean insertsFirst() { return false; }

    /** Bulk insertion through slot 0; returns the accepted amount. */
    default long insertItems(ItemStack stack, long count, boolean simulate) {
        // Counts above Integer.MAX_VALUE are offered only up to that value.
        int amount = (int) Math.min(count, Integer.MAX_VALUE);
        if (amount <= 0 || stack.isEmpty()) return 0L;
        // Only slot 0 is tried. Example: 100 offered, 30 left over gives 70 accepted.
        return amount - insertItem(0, stack.copyWithCount(amount), simulate).getCount();
    }

    /**
     * The defaults reclaim nothing.
     */
    default long reclaim(ItemStack stack) { return 0L; }

    default long reclaim(FluidStack fluid) { return 0L; }

    default boolean acceptsChemicals() { return false; }

    /** Insert a chemical stack; returns the accepted amount. */
    default long insertChemical(Object key, boolean simulate) { return 0L; }

    /**
     * With the defaults every chemical operation returns 0, and acceptsChemicals is false.
     */
    default long reclaimChemical(Object stack) { return 0L; }
}
