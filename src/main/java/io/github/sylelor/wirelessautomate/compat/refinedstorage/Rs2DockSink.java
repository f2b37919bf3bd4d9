/*
 * Acts as a RefinedStorage 2 external pattern sink for one side of a pattern dock: it turns
 * pattern inputs into item stacks, fluid stacks and chemical objects and hands them to the dock.
 * accept first records the offer with DockRs2, then converts the resources into the three scratch
 * lists, then delivers them with DockDelivery.offer. RS2's SIMULATE action maps to a simulated
 * offer. The scratch lists are shared between convert and offer and are emptied after every call.
 * isEmpty asks DockRs2 whether this side is idle.
 */
package io.github.sylelor.wirelessautomate.compat.refinedstorage;

import com.refinedmods.refinedstorage.api.autocrafting.task.ExternalPatternSink;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.autocrafting.PlatformPatternProviderExternalPatternSink;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import io.github.sylelor.wirelessautomate.dock.DockDelivery;
import io.github.sylelor.wirelessautomate.dock.DockRs2;
import io.github.sylelor.wirelessautomate.dock.DockStatus;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/** RS2 external pattern sink that delivers pattern inputs to a pattern dock. */
final class Rs2DockSink implements PlatformPatternProviderExternalPatternSink {
    private final ServerLevel level;
    private final BlockPos pos;
    /**
     * The side is stored as the Direction ordinal, which is the form DockRs2 and DockDelivery
     * take.
     */
    private final int side;
    /**
     * These scratch lists are reused across calls, so they must be empty each time accept starts.
     */
    private final List<ItemStack> items = new ArrayList<>();
    private final List<FluidStack> fluids = new ArrayList<>();
    private final List<Object> chemicals = new ArrayList<>();

    Rs2DockSink(ServerLevel level, BlockPos pos, Direction side) {
        this.level = level;
        this.pos = pos.immutable();
        this.side = side.ordinal();
    }

    @Override
    public ExternalPatternSink.Result accept(Collection<ResourceAmount> resources, Action action) {
        PatternDockBlockEntity dock = dock();
        // SKIPPED is returned when no live dock is at the position, before anything is recorded.
        if (dock == null) return ExternalPatternSink.Result.SKIPPED;
        // The offer is recorded before conversion, so refused and rejected offers are recorded
        // too.
        DockRs2.offered(dock, side);
        try {
            if (!convert(resources)) {
                // Conversion fails only when a resource that is neither an item nor a fluid can't
                // be turned into a chemical; the dock is then refused with MIXED status.
                DockDelivery.refuse(dock, side, DockStatus.MIXED);
                return ExternalPatternSink.Result.REJECTED;
            }
            // Only DockDelivery's ACCEPTED maps to ACCEPTED; every other result becomes REJECTED.
            return DockDelivery.offer(dock, side, items, fluids, chemicals,
                    action == Action.SIMULATE) == DockDelivery.Result.ACCEPTED
                    ? ExternalPatternSink.Result.ACCEPTED : ExternalPatternSink.Result.REJECTED;
        } finally {
            // Clearing in finally covers the early return and any exception, so the next accept
            // starts with empty lists.
            items.clear();
            fluids.clear();
            chemicals.clear();
        }
    }

    public boolean applies(ResourceKey resource) {
        // Chemical keys count only while the Mekanism bridge is loaded.
        return resource instanceof ItemResource || resource instanceof FluidResource
                || Rs2Chemicals.isChemical(resource);
    }

    @Override
    public boolean isEmpty() {
        PatternDockBlockEntity dock = dock();
        // A missing or unloaded dock counts as empty.
        return dock == null || DockRs2.idle(dock, side);
    }

    @Nullable
    private PatternDockBlockEntity dock() {
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof PatternDockBlockEntity dock
                && !dock.isRemoved() ? dock : null;
    }

    /**
     * Stops at the first resource that can't be converted, which may leave the lists partly
     * filled; accept's finally block clears them.
     */
    private boolean convert(Collection<ResourceAmount> resources) {
        for (ResourceAmount resource : resources) {
            long amount = resource.amount();
            if (resource.resource() instanceof ItemResource item) {
                ItemStack first = new ItemStack(BuiltInRegistries.ITEM.wrapAsHolder(item.item()),
                        1, item.components());
                // Clamped to at least 1 so that the split loop always makes progress.
                int max = Math.max(1, first.getMaxStackSize());
                // The amount is split into full stacks and a remainder: 150 with a stack size of
                // 64 gives 64, 64 and 22.
                while (amount > 0) {
                    items.add(first.copyWithCount((int) Math.min(amount, max)));
                    amount -= max;
                }
            } else if (resource.resource() instanceof FluidResource fluid) {
                // The amount is chunked into stacks of at most Integer.MAX_VALUE because a
                // FluidStack amount is an int.
                while (amount > 0) {
                    fluids.add(new FluidStack(BuiltInRegistries.FLUID.wrapAsHolder(fluid.fluid()),
                            (int) Math.min(amount, Integer.MAX_VALUE), fluid.components()));
                    amount -= Integer.MAX_VALUE;
                }
            } else {
                // The whole long amount goes into a single chemical object, and a null result
                // fails the conversion.
                Object chemical = Rs2Chemicals.chemical(resource.resource(), amount);
                if (chemical == null) return false;
                chemicals.add(chemical);
            }
        }
        return true;
    }
}
