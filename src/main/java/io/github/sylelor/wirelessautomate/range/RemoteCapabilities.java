package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.Sources;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Probes a block's capabilities per resource type.
 */
public final class RemoteCapabilities {
    private RemoteCapabilities() {}

    /**
     * The block's slot or tank count for one resource type on one face, or -1 when it carries no
     * such capability or the type is not loaded.
     */
    public static int slots(Level level, BlockPos pos, ResourceType type, @Nullable Direction side) {
        // A type that is not loaded reports -1 before any capability lookup.
        if (!LoadedTypes.contains(type)) return -1;
        return switch (type) {
            case ITEM -> {
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
                yield handler == null ? -1 : handler.getSlots();
            }
            case FLUID -> {
                IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
                yield handler == null ? -1 : handler.getTanks();
            }
            // Energy has no slots, so a present handler counts as 1.
            case ENERGY -> level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side) == null ? -1 : 1;
            case CHEMICAL -> {
                BlockCapability<?, @Nullable Direction> capability = Chemicals.capability();
                // Without a chemical capability the type reports -1, the same as a block lacking
                // it.
                Object handler = capability == null ? null
                        : level.getCapability(capability, pos, side);
                yield handler == null ? -1 : Chemicals.tanks(handler);
            }
            case SOURCE -> {
                BlockCapability<?, @Nullable Direction> capability = Sources.capability();
                // Source, like energy, counts as 1 when present.
                yield (capability != null
                        && level.getCapability(capability, pos, side) != null) ? 1 : -1;
            }
        };
    }

    /** Whether the block has a capability of any loaded type, on the null face or any side. */
    public static boolean any(Level level, BlockPos pos) {
        // Stops at the first type and face with a non-negative count; a handler with zero slots
        // still counts, since 0 is not negative.
        for (ResourceType type : LoadedTypes.LIST) {
            if (slots(level, pos, type, null) >= 0) return true;
            for (Direction side : Direction.values()) {
                if (slots(level, pos, type, side) >= 0) return true;
            }
        }
        return false;
    }
}
