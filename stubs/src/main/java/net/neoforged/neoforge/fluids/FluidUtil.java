// Stand-in for NeoForge's FluidUtil: fluid helpers over item and block fluid handlers.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public final class FluidUtil {
    private FluidUtil() {
    }

    /** The item fluid handler of one item of the stack. */
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(Capabilities.FluidHandler.ITEM.getCapability(stack.copyWithCount(1), null));
    }

    /** The fluid the item holds (what draining it all would give), if it has a fluid handler. */
    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        return getFluidHandler(container).map(h -> h.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE));
    }

    public static Optional<IFluidHandler> getFluidHandler(Level level, BlockPos pos, Direction side) {
        return Optional.ofNullable(level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side));
    }
}
