package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.block.RouterTier;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * O rendimento dos cristais nas c&acirc;maras do n&uacute;cleo. Cada cristal soma o seu
 * {@link SignalCrystalItem#yieldQuarters yieldQuarters} calculado para a tier <i>do n&uacute;cleo</i>.
 */
public final class CoreYield {

    private CoreYield() {}

    /**
     * Soma, em quartos, o rendimento dos primeiros {@code chambers} cristais para o n&uacute;cleo
     * {@code coreTier}. Cristais rachados nunca contam; com {@code skipDull}, os esgotados tamb&eacute;m
     * ficam de fora.
     */
    public static int quarters(List<ItemStack> crystals, int chambers, RouterTier coreTier, boolean skipDull) {
        int total = 0;
        // Only the first chambers stacks count. Extra list entries are ignored, and a zero or
        // negative chambers gives a total of 0.
        int n = Math.min(chambers, crystals.size());
        for (int i = 0; i < n; i++) {
            ItemStack stack = crystals.get(i);
            // Empty stacks and other items fail the instanceof check and add nothing.
            if (!(stack.getItem() instanceof SignalCrystalItem crystal)
                    || SignalCrystalItem.isCracked(stack)
                    || skipDull && SignalCrystalItem.isDull(stack)) {
                continue;
            }
            // The yield is taken for the core's tier, not the crystal's own.
            total += crystal.yieldQuarters(coreTier);
        }
        return total;
    }
}
