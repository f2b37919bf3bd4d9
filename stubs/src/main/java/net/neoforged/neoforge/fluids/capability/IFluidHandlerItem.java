// Stand-in for NeoForge's IFluidHandlerItem: a fluid handler over an item stack (bucket, tank item).
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    /** The container after the fills and drains so far (a bucket turns into an empty bucket). */
    ItemStack getContainer();
}
