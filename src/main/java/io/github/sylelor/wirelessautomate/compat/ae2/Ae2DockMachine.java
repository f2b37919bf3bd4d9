/*
 * Presents one side of a pattern dock to AE2 as a crafting machine. AE2 asks acceptsPlans, then
 * calls pushPattern. push converts the pattern's input counters into item, fluid and chemical
 * stacks and hands them to DockDelivery.offer. The three lists are scratch buffers owned by this
 * instance: convert fills them and a finally block empties them, so they hold data only during one
 * push. When DockProbe.listener is set, it observes each accept query, and each push with its
 * outcome and duration.
 */
package io.github.sylelor.wirelessautomate.compat.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.implementations.blockentities.ICraftingMachine;
import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.dock.DockAe2;
import io.github.sylelor.wirelessautomate.dock.DockDelivery;
import io.github.sylelor.wirelessautomate.dock.DockProbe;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.DockStatus;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.fluids.FluidStack;

/** AE2's view of one dock side as a crafting machine. */
final class Ae2DockMachine implements ICraftingMachine {

    /**
     * side is an index into Direction order, matching the Direction.ordinal() that Ae2Dock passes
     * when creating the machine.
     */
    private final PatternDockBlockEntity dock;
    private final int side;
    /**
     * Reused across pushes to avoid allocating new lists per pattern; never read outside a push
     * call.
     */
    private final List<ItemStack> items = new ArrayList<>();
    private final List<FluidStack> fluids = new ArrayList<>();
    private final List<Object> chemicals = new ArrayList<>();

    Ae2DockMachine(PatternDockBlockEntity dock, int side) {
        this.dock = dock;
        this.side = side;
    }

    @Override
    public PatternContainerGroup getCraftingMachineInfo() {
        DockSide docked = dock.side(side);
        ResourceLocation id = docked == null ? null : docked.block();
        // With no attached block the group uses the dock's own block as icon and name; otherwise
        // the name combines the attached block's machine name and its machine count.
        if (id == null) {
            // No attached block: a generic dock group.
            Block block = dock.getBlockState().getBlock();
            return new PatternContainerGroup(AEItemKey.of(block), block.getName(), List.of());
        }
        Block block = BuiltInRegistries.BLOCK.get(id);
        ItemStack stack = new ItemStack(block);
        Component name = Component.translatable("gui.wirelessautomate.pattern_dock.ae2_group",
                RouterBlock.machineName(block), docked.machines().size());
        // A block with no item form gives an empty stack, so the group then has no icon key.
        return new PatternContainerGroup(stack.isEmpty() ? null : AEItemKey.of(stack), name, List.of());
    }

    @Override
    public boolean acceptsPlans() {
        // DockAe2.offered is called on both the query path and the push path, before the dock
        // decides.
        DockAe2.offered(dock, side);
        boolean accepts = DockDelivery.acceptsOrders(dock, side);
        DockProbe.Listener listener = DockProbe.listener;
        if (listener != null) listener.asked(accepts);
        return accepts;
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder,
                               Direction ejectionDirection) {
        DockProbe.Listener listener = DockProbe.listener;
        // Without a listener, push runs directly with no timing calls.
        if (listener == null) return push(patternDetails, inputHolder);
        long start = System.nanoTime();
        boolean accepted = push(patternDetails, inputHolder);
        long nanos = System.nanoTime() - start;
        DockSide docked = dock.side(side);
        // The side's last refusal is reported with the timing; 0 when the side has no docked
        // entry.
        listener.offered(accepted, docked == null ? 0 : docked.lastRefusal(), nanos);
        return accepted;
    }

    private boolean push(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        DockAe2.offered(dock, side);
        // Patterns that cannot push inputs to an external inventory are refused with
        // CRAFTING_PATTERN before any conversion.
        if (!patternDetails.supportsPushInputsToExternalInventory()) {
            // CRAFTING_PATTERN means the pattern cannot push inputs to an external inventory.
            // MIXED below means some input key could not be converted.
            DockDelivery.refuse(dock, side, DockStatus.CRAFTING_PATTERN);
            return false;
        }
        // The finally clears the buffers even when conversion stops halfway or offer throws, so
        // the next push starts empty.
        try {
            if (!convert(inputHolder)) {
                DockDelivery.refuse(dock, side, DockStatus.MIXED);
                return false;
            }
            // Only an ACCEPTED result counts as success; any other Result tells AE2 the push
            // failed.
            return DockDelivery.offer(dock, side, items, fluids, chemicals, false)
                    == DockDelivery.Result.ACCEPTED;
        } finally {
            items.clear();
            fluids.clear();
            chemicals.clear();
        }
    }

    /** AE2 key counters to Minecraft stacks; false when any key cannot be delivered. */
    private boolean convert(KeyCounter[] inputHolder) {
        for (KeyCounter counter : inputHolder) {
            for (Object2LongMap.Entry<AEKey> entry : counter) {
                long amount = entry.getLongValue();
                // Zero or negative counts are skipped rather than producing empty stacks.
                if (amount <= 0) continue;
                AEKey key = entry.getKey();
                if (key instanceof AEItemKey item) {
                    // Item amounts split into stacks of at most the max stack size: 150 of a
                    // 64-stack item gives 64, 64 and 22. The floor of 1 keeps the loop advancing
                    // if an item reports a max of 0.
                    int max = Math.max(1, item.getReadOnlyStack().getMaxStackSize());
                    while (amount > 0) {
                        items.add(item.toStack((int) Math.min(amount, max)));
                        amount -= max;
                    }
                } else if (key instanceof AEFluidKey fluid) {
                    // Fluids split at Integer.MAX_VALUE because FluidStack amounts are int; a long
                    // amount just above that limit gives one full stack and one remainder stack.
                    while (amount > 0) {
                        fluids.add(fluid.toStack((int) Math.min(amount, Integer.MAX_VALUE)));
                        amount -= Integer.MAX_VALUE;
                    }
                } else {
                    // Any other key becomes a single chemical stack with the full long amount. A
                    // null from Ae2Chemicals fails the whole push, leaving already converted
                    // stacks for the finally block to clear.
                    Object chemical = Ae2Chemicals.chemical(key, amount);
                    if (chemical == null) return false;
                    chemicals.add(chemical);
                }
            }
        }
        return true;
    }

}
