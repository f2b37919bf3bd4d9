package io.github.sylelor.wirelessautomate.repairer;

import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import net.minecraft.world.item.ItemStack;

/**
 * Slot layout of a Repairer: eight input slots, one feed slot, then eight output slots.
 */
public final class RepairerSlots {
    public static final int INPUTS = 8;
    /**
     * FEED equals INPUTS because it is the slot right after the inputs, so isInput never includes
     * it.
     */
    public static final int FEED = 8;
    public static final int OUTPUT_FIRST = 9;
    public static final int OUTPUTS = 8;
    /**
     * TOTAL is 8 inputs + 1 feed + 8 outputs; outputs run from slot 9 to 16.
     */
    public static final int TOTAL = 17;

    private RepairerSlots() {
    }

    public static boolean isInput(int slot) {
        return slot >= 0 && slot < INPUTS;
    }

    public static boolean isOutput(int slot) {
        return slot >= OUTPUT_FIRST && slot < TOTAL;
    }

    /** A signal crystal that is cracked. */
    public static boolean acceptsCracked(ItemStack stack) {
        return stack.getItem() instanceof SignalCrystalItem && SignalCrystalItem.isCracked(stack);
    }

    /** A full, uncracked signal crystal. */
    public static boolean acceptsFeed(ItemStack stack) {
        // Unlike acceptsCracked, this needs exactly the signal crystal item, not just any
        // SignalCrystalItem.
        return stack.is(ModItems.SIGNAL_CRYSTAL.get())
                && SignalCrystalItem.isFull(stack)
                && !SignalCrystalItem.isCracked(stack);
    }
}
