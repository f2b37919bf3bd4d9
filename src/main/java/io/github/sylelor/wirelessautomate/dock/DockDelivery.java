/*
 * Places one order of items, fluids and chemicals from a dock side onto one of that side's
 * machines, and retries whatever a machine left over. offer either follows a machine planned by a
 * simulation in the same tick, or calls choose, which runs DockPick over the Attempt predicates;
 * those compute per-order face masks that demand the whole order fit. execute then places each
 * order face by face, led by the loads, and gives any remainder to the machine's pending lot,
 * which flushPending retries later. The side's scratch masks, loads, stacker and attempt are
 * shared between these steps, and each offer's wall time is charged to the network tick budget.
 */
package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.TickBudget;
import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * The dock's distribution of orders onto the machines of one of its sides.
 * Every helper here is a static over side, machine, profile and caches.
 */
public final class DockDelivery {
    /** How many machines one pick may try. */
    public static final int MAX_TRIES = 8;
    /** How many item stacks one delivery probes before the rest goes to the pending lot. */
    private static final int MAX_PROBES = 256;

    /**
     * Outcome of an offer; a REFUSED result may or may not have recorded a reason on the side.
     */
    public enum Result {
        ACCEPTED,
        REFUSED
    }

    /**
     * Cached enum arrays, so the per-face loops avoid the copy values() makes. Face index f of
     * SIDES is bit 1 << f in every mask below.
     */
    private static final RemoteSide[] SIDES = RemoteSide.values();
    private static final Direction[] DIRECTIONS = Direction.values();

    private DockDelivery() {
    }

    /** Whether the side still has a free machine to take an order. */
    public static boolean acceptsOrders(PatternDockBlockEntity dock, int side) {
        DockSide dockSide = dock.side(side);
        // A missing side counts as taking no orders.
        return dockSide != null && dockSide.freeMachines() > 0;
    }

    public static Result offer(PatternDockBlockEntity dock, int side, List<ItemStack> items,
            List<FluidStack> fluids, boolean simulate) {
        // An empty chemical list passes the chemical checks, so only items and fluids decide.
        return offer(dock, side, items, fluids, List.of(), simulate);
    }

    public static Result offer(PatternDockBlockEntity dock, int side, List<ItemStack> items,
                               List<FluidStack> fluids, List<?> chemicals, boolean simulate) {
        DockSide dockSide = dock.side(side);
        // These refusals record no reason on the side, unlike the ones through refuse(side,
        // reason).
        if (dockSide == null || dock.isRemoved() || !(dock.getLevel() instanceof ServerLevel level)) return Result.REFUSED;
        // Chemical orders cannot be placed without the chemical integration.
        if (!Chemicals.LOADED && !chemicals.isEmpty()) return refuse(dockSide, DockStatus.MIXED);
        boolean hasItems = hasItem(items);
        boolean hasFluids = hasFluid(fluids);
        boolean hasChemicals = hasChemical(chemicals);
        // An order whose every stack is empty is refused without recording a reason.
        if (!hasItems && !hasFluids && !hasChemicals) return Result.REFUSED;
        // The server tick count keys the same-tick plan and the machines' sleep deadlines.
        long now = level.getServer().getTickCount();
        // Execution follows the plan a simulation made in this tick, as long
        // as the planned machine is still the one at its position.
        DockMachine planned = simulate ? null : dockSide.planned(now);
        // Identity check: if the planned machine was replaced or removed at its position, the
        // offer falls back to a fresh choice.
        if (planned != null && dock.machineAt(planned.pos()) != planned) planned = null;
        TickBudget budget = NetworkManager.get().budget();
        // A planned execution skips the machine-count and budget checks, so a simulation that
        // succeeded is honoured even if the budget ran out since.
        if (planned == null) {
            // NO_MACHINES means no active machine; BUDGET means no budget is left.
            if (dockSide.activeMachines() == 0) return refuse(dockSide, DockStatus.NO_MACHINES);
            if (!budget.outsideRoom()) return refuse(dockSide, DockStatus.BUDGET);
        }
        // Timing sits in try/finally so the budget is charged even when placement throws.
        long started = System.nanoTime();
        try {
            return planned == null
                ? choose(dock, dockSide, items, fluids, chemicals,
                         hasFluids || hasChemicals, simulate, now)
                : execute(dock, dockSide, planned, plannedIndex(dockSide, planned),
                          items, fluids, chemicals, now, false);
        } finally {
            budget.charge(System.nanoTime() - started);
        }
    }

    /**
     * Retry leftovers on their own machine and report whether the side is
     * clear again.
     */
    public static boolean flushPending(PatternDockBlockEntity dock, int side) {
        DockSide dockSide = dock.side(side);
        // No side, or nothing pending, counts as already clear.
        if (dockSide == null || !dockSide.hasPending()) return true;
        // Off the server nothing can be flushed, so the side is reported as not clear.
        if (!(dock.getLevel() instanceof ServerLevel level)) return false;
        long now = level.getServer().getTickCount();
        DockPending.adopt(dock, dockSide, now);
        List<DockMachine> machines = dockSide.machines();
        // Indexed loop over the side's machine list; only machines holding a lot are retried.
        for (int i = 0; i < machines.size(); i++) {
            DockMachine machine = machines.get(i);
            if (machine.pending() != null) DockPending.flush(dock, dockSide, machine, now);
        }
        // Reports what is still pending after every flush, so a partial flush returns false.
        return !dockSide.hasPending();
    }

    /** Report a refusal that was decided outside of offer(). */
    public static Result refuse(PatternDockBlockEntity dock, int side, int reason) {
        DockSide dockSide = dock.side(side);
        // An unknown side is refused without recording any reason.
        return dockSide == null ? Result.REFUSED : refuse(dockSide, reason);
    }

    private static Result refuse(DockSide side, int reason) {
        // Remember why the side declined the order.
        side.setLastRefusal(reason);
        return Result.REFUSED;
    }

    /**
     * Choose a machine that takes the whole order; a simulation only plans
     * it for this tick, a real offer delivers to it right away.
     */
    private static Result choose(PatternDockBlockEntity dock, DockSide side, List<ItemStack> items,
            List<FluidStack> fluids, List<?> chemicals, boolean scalar, boolean simulate, long now) {
        // Loose leftovers are adopted before the free-machine count is read, so that count
        // reflects them.
        if (side.loose() != null) DockPending.adopt(dock, side, now);
        // PENDING means no free machine; ALL_FULL means none of the tried machines took the
        // order.
        if (side.freeMachines() <= 0) return refuse(side, DockStatus.PENDING);
        List<DockMachine> machines = side.machines();
        Attempt attempt = side.attempt();
        // The attempt binds this order for the predicates; the finally below drops those
        // references even if the pick throws.
        attempt.start(dock, side, items, fluids, chemicals, scalar, now);
        int index;
        try {
            // The pick gets the machine count, the side's round-robin cursor, both predicates and
            // MAX_TRIES; a negative index means no machine was found.
            index = DockPick.pick(machines.size(), side.cursor(), attempt.usable, attempt.accepts, MAX_TRIES);
        } finally {
            attempt.clear();
        }
        if (index < 0) return refuse(side, DockStatus.ALL_FULL);
        DockMachine machine = machines.get(index);
        // A simulation only records machine, index and tick; it neither delivers nor moves the
        // cursor.
        if (simulate) {
            side.plan(machine, index, now);
            side.setLastRefusal(0);
            return Result.ACCEPTED;
        }
        // masksReady is true: the accepts call that admitted this machine has just written its
        // masks into the side's scratch.
        return execute(dock, side, machine, index, items, fluids, chemicals, now, true);
    }

    private static int plannedIndex(DockSide side, DockMachine planned) {
        List<DockMachine> machines = side.machines();
        int index = side.plannedIndex();
        // The stored index is used while it still points at the same machine; otherwise it is
        // looked up again, and may come back -1, which execute turns into cursor 0.
        return index < machines.size() && machines.get(index) == planned ? index : machines.indexOf(planned);
    }

    /**
     * The delivery itself, for a machine already chosen. Whatever the machine
     * does not take goes to its pending lot.
     *
     * @param masksReady the face masks in the side's scratch were already
     *        computed by the pick; otherwise they are computed here
     */
    private static Result execute(PatternDockBlockEntity dock, DockSide side, DockMachine machine, int index,
                                  List<ItemStack> items, List<FluidStack> fluids, List<?> chemicals,
                                  long now, boolean masksReady) {
        // The plan is cleared first, so any plan is followed at most once.
        side.clearPlan();
        MachineCaches caches = machine.caches(dock);
        MachineConfig profile = side.profile();
        int front = machine.front();
        int itemCount = items.size();
        int fluidCount = fluids.size();
        int chemicalCount = chemicals.size();
        // One scratch array holds all orders: items at 0..itemCount-1, then fluids, then
        // chemicals. With 2 items, 1 fluid and 1 chemical, masks[0..1] are items, masks[2] the
        // fluid and masks[3] the chemical.
        int[] masks = side.masks(itemCount + fluidCount + chemicalCount);
        if (!masksReady) {
            // Here whole is false, so a mask keeps every face that takes any part of its order;
            // the rest is split over faces or goes pending.
            itemMasks(caches, profile, front, items, 0, masks, false);
            fluidMasks(caches, profile, front, fluids, itemCount, masks, false);
            chemicalMasks(caches, profile, front, chemicals, itemCount + fluidCount, masks, false);
        }
        // Loads are recomputed for each type's slice of the masks and steer which face
        // selectiveFace picks first.
        int[] loads = side.loads();
        // The lot is fetched lazily through lotFor, only once something is actually left over.
        DockPendingLot lot = machine.pending();
        if (itemCount > 0) {
            DockPick.loads(masks, 0, itemCount, loads);
            DockStacker stacker = side.stacker();
            // The stacker is reset so no state carries over from an earlier delivery.
            stacker.reset();
            // Once a stack leaves a remainder, equal stacks after it are not
            // tried again and go straight to the pending lot.
            ItemStack refused = ItemStack.EMPTY;
            // Stacks probed so far, capped at MAX_PROBES.
            int tried = 0;
            for (int i = 0; i < itemCount; i++) {
                ItemStack stack = items.get(i);
                if (stack.isEmpty()) {
                    continue;
                }
                // A stack is tried only while under the probe cap and unless it equals a stack
                // that already left a remainder; components are compared, counts are not.
                boolean attempt = tried < MAX_PROBES
                    && (refused.isEmpty() || !ItemStack.isSameItemSameComponents(stack, refused));
                if (!attempt) {
                    lot = lot != null ? lot : side.lotFor(machine);
                    lot.addItem(stack, stack.getCount());
                    continue;
                }
                // A run of equal stackable stacks with one face mask can be
                // placed as a single summed stack.
                int run = run(caches, front, items, masks, i, Math.min(itemCount, i + MAX_PROBES - tried));
                // A merged run counts as run probes, not one.
                tried += run;
                if (run == 1) {
                    ItemStack rest = placeItem(caches, front, stack, masks[i], loads, stacker);
                    if (rest.isEmpty()) {
                        continue;
                    }
                    refused = stack;
                    lot = lot != null ? lot : side.lotFor(machine);
                    lot.addItem(rest, rest.getCount());
                    continue;
                }
                // The run's counts are summed into one stack; run only merges when every face in
                // its mask takes oversized stacks.
                int total = 0;
                for (int j = i; j < i + run; j++) {
                    total += items.get(j).getCount();
                }
                // The summed stack goes in as one call, and any remainder is booked once for the
                // whole run.
                ItemStack rest = placeItem(caches, front, stack.copyWithCount(total), masks[i], loads, stacker);
                if (!rest.isEmpty()) {
                    refused = stack;
                    lot = lot != null ? lot : side.lotFor(machine);
                    lot.addItem(rest, rest.getCount());
                }
                // Skips the rest of the run; the loop's i++ then moves past its last stack.
                i += run - 1;
            }
        }
        if (fluidCount > 0) {
            // The loads are rebuilt from the fluid slice of the masks, starting at itemCount.
            DockPick.loads(masks, itemCount, fluidCount, loads);
            for (int i = 0; i < fluidCount; i++) {
                FluidStack stack = fluids.get(i);
                if (stack.isEmpty()) continue;
                FluidStack rest = placeFluid(caches, front, stack, masks[itemCount + i], loads);
                if (!rest.isEmpty()) {
                    lot = lot != null ? lot : side.lotFor(machine);
                    lot.addFluid(rest, rest.getAmount());
                }
            }
        }
        if (chemicalCount > 0) {
            int from = itemCount + fluidCount;
            DockPick.loads(masks, from, chemicalCount, loads);
            for (int i = 0; i < chemicalCount; i++) {
                Object stack = chemicals.get(i);
                if (Chemicals.isEmptyStack(stack)) continue;
                // Chemicals report a leftover amount instead of a stack, so only a positive amount
                // is booked.
                long rest = placeChemical(caches, front, stack, masks[from + i], loads);
                if (rest > 0L) {
                    lot = lot != null ? lot : side.lotFor(machine);
                    // The lot gets the original chemical stack with the leftover amount.
                    lot.addChemical(stack, rest);
                }
            }
        }
        // Only a delivery advances the round robin; refusals do not rotate
        // the order.
        int size = side.machines().size();
        // Example: delivering to index 3 of 4 machines sets the cursor to 0; an index of -1 or an
        // empty list also gives 0.
        side.setCursor(index >= 0 && size != 0 ? (index + 1) % size : 0);
        machine.setLastActive(now);
        // The machine's returns are woken after the delivery, and the refusal reason is cleared
        // before saving and signalling work.
        dock.returns().wake(machine);
        side.setLastRefusal(0);
        dock.saveChanged();
        dock.signalWork(side.side(), now);
        return Result.ACCEPTED;
    }

    /**
     * How many consecutive stacks, starting at {@code from}, may travel as
     * one handler call: equal stackable stacks with the same face mask, and
     * only when every face of that mask takes oversized stacks.
     */
    private static int run(MachineCaches caches, int front, List<ItemStack> items, int[] masks, int from, int to) {
        ItemStack first = items.get(from);
        // A non-stackable stack always travels alone.
        if (!first.isStackable()) return 1;
        int mask = masks[from];
        int end = from + 1;
        // The run grows while masks and item with components match; counts may differ.
        while (end < to && masks[end] == mask && ItemStack.isSameItemSameComponents(items.get(end), first)) {
            end++;
        }
        // Three equal stacks with the same mask give 3 only if every face in that mask takes
        // oversized stacks; otherwise the result is 1.
        return end - from == 1 || oversizedFaces(caches, front, mask) ? end - from : 1;
    }

    /**
     * Whether every face in the mask takes oversized stacks, and there is at
     * least one.
     */
    static boolean oversizedFaces(MachineCaches caches, int front, int mask) {
        for (int face = 0; face < SIDES.length; face++) {
            if ((mask & (1 << face)) == 0) continue;
            IItemHandler handler = caches.items(absolute(face, front));
            // A face in the mask with no item handler, or one that refuses oversized stacks, fails
            // the whole mask.
            if (handler == null || !DockStacker.takesOversized(handler)) return false;
        }
        // An empty mask gives false, as no face takes anything.
        return mask != 0;
    }

    private static Direction absolute(int face, int front) {
        // The relative face is turned through the machine's front into an index of
        // Direction.values().
        return DIRECTIONS[SIDES[face].toAbsolute(front)];
    }

    static boolean hasInsertFace(MachineCaches caches, MachineConfig profile, int front, ResourceType type) {
        for (int face = 0; face < SIDES.length; face++) {
            if (!profile.face(type, SIDES[face]).mode().inserts()) continue;
            // Stops at the first inserting face that has a handler for the type.
            if (handler(caches, type, absolute(face, front)) != null) return true;
        }
        return false;
    }

    /** Bitmask of the inserting faces that have a handler for the type. */
    static int insertFaces(MachineCaches caches, MachineConfig profile, int front, ResourceType type) {
        int mask = 0;
        for (int face = 0; face < SIDES.length; face++) {
            if (!profile.face(type, SIDES[face]).mode().inserts()) continue;
            if (handler(caches, type, absolute(face, front)) != null) mask |= 1 << face;
        }
        return mask;
    }

    private static @Nullable Object handler(MachineCaches caches, ResourceType type, Direction face) {
        return switch (type) {
            // Any type other than FLUID or CHEMICAL is looked up as items.
            case FLUID -> caches.fluids(face);
            case CHEMICAL -> caches.chemicals(face);
            default -> caches.items(face);
        };
    }

    /**
     * Writes each item order's accepting faces into {@code masks} and reports
     * whether every non-empty order has at least one. With {@code whole} a
     * face must take the full stack, otherwise any part of it.
     */
    static boolean itemMasks(MachineCaches caches, MachineConfig profile, int front,
            List<ItemStack> items, int offset, int[] masks, boolean whole) {
        // Covers every order, starting at index 0.
        return itemMasks(caches, profile, front, items, 0, offset, masks, whole);
    }

    /** As {@link #itemMasks(MachineCaches, MachineConfig, int, List, int, int[], boolean)}, over a tail of the orders. */
    static boolean itemMasks(MachineCaches caches, MachineConfig profile, int front,
                             List<ItemStack> items, int from, int offset, int[] masks, boolean whole) {
        int count = items.size();
        // Nothing to check when the tail is empty; the result is true.
        if (count <= from) return true;
        // Shifts indices so order i writes masks[offset + i - from]: with from 2 and offset 5,
        // order 2 lands in masks[5].
        int base = offset - from;
        // Masks are zeroed first because each face only ORs its bit in.
        for (int i = from; i < count; i++) masks[base + i] = 0;
        for (int face = 0; face < SIDES.length; face++) {
            if (!profile.face(ResourceType.ITEM, SIDES[face]).mode().inserts()) continue;
            IItemHandler handler = caches.items(absolute(face, front));
            if (handler == null) continue;
            // Equal consecutive stacks reuse the previous answer.
            ItemStack previous = ItemStack.EMPTY;
            boolean previousFits = false;
            for (int i = from; i < count; i++) {
                ItemStack stack = items.get(i);
                if (stack.isEmpty()) continue;
                boolean fits;
                // ItemStack.matches also compares counts, so only identical stacks reuse the
                // previous simulation.
                if (!previous.isEmpty() && ItemStack.matches(stack, previous)) {
                    fits = previousFits;
                } else {
                    ItemStack rest = ItemHandlerHelper.insertItemStacked(handler, stack, true);
                    // Example: 64 items leaving 40 fit in part but not whole; leaving 0 fit both
                    // ways.
                    fits = whole ? rest.isEmpty() : rest.getCount() < stack.getCount();
                    previous = stack;
                    previousFits = fits;
                }
                if (fits) masks[base + i] |= 1 << face;
            }
        }
        for (int i = from; i < count; i++) {
            // Empty orders need no face; any other order with mask 0 makes the whole check fail.
            if (masks[base + i] == 0 && !items.get(i).isEmpty()) return false;
        }
        return true;
    }

    /** The faces that take at least part of one item order. */
    static int itemMask(MachineCaches caches, MachineConfig profile, int front, ItemStack stack) {
        int mask = 0;
        for (int face = 0; face < SIDES.length; face++) {
            if (!profile.face(ResourceType.ITEM, SIDES[face]).mode().inserts()) continue;
            IItemHandler handler = caches.items(absolute(face, front));
            if (handler == null) continue;
            // Part semantics: the face counts if the simulated insert leaves fewer items than
            // offered.
            if (ItemHandlerHelper.insertItemStacked(handler, stack, true).getCount() < stack.getCount()) {
                mask |= 1 << face;
            }
        }
        return mask;
    }

    /** As {@link #itemMask}, for one fluid order. */
    static int fluidMask(MachineCaches caches, MachineConfig profile, int front, FluidStack stack) {
        int mask = 0;
        for (int face = 0; face < SIDES.length; face++) {
            if (!profile.face(ResourceType.FLUID, SIDES[face]).mode().inserts()) continue;
            IFluidHandler handler = caches.fluids(absolute(face, front));
            // Any positive simulated fill makes the face count.
            if (handler != null && handler.fill(stack, IFluidHandler.FluidAction.SIMULATE) > 0) mask |= 1 << face;
        }
        return mask;
    }

    /** As {@link #itemMask}, for one chemical order. */
    static int chemicalMask(MachineCaches caches, MachineConfig profile, int front, Object stack) {
        int mask = 0;
        for (int face = 0; face < SIDES.length; face++) {
            if (!profile.face(ResourceType.CHEMICAL, SIDES[face]).mode().inserts()) continue;
            Object handler = caches.chemicals(absolute(face, front));
            if (handler != null && Chemicals.insert(handler, stack, true) > 0L) mask |= 1 << face;
        }
        return mask;
    }

    /** The fluid counterpart of {@link #itemMasks(MachineCaches, MachineConfig, int, List, int, int[], boolean)}. */
    static boolean fluidMasks(MachineCaches caches, MachineConfig profile, int front,
            List<FluidStack> fluids, int offset, int[] masks, boolean whole) {
        int count = fluids.size();
        if (count == 0) return true;
        // Zeroed first because each face ORs its bit in.
        for (int i = 0; i < count; i++) masks[offset + i] = 0;
        for (int face = 0; face < SIDES.length; face++) {
            if (!profile.face(ResourceType.FLUID, SIDES[face]).mode().inserts()) continue;
            IFluidHandler handler = caches.fluids(absolute(face, front));
            if (handler == null) continue;
            for (int i = 0; i < count; i++) {
                FluidStack stack = fluids.get(i);
                if (stack.isEmpty()) continue;
                int filled = handler.fill(stack, IFluidHandler.FluidAction.SIMULATE);
                // Whole needs the simulated fill to reach the full amount; otherwise any positive
                // fill counts.
                if (whole ? filled >= stack.getAmount() : filled > 0) masks[offset + i] |= 1 << face;
            }
        }
        for (int i = 0; i < count; i++) {
            if (masks[offset + i] == 0 && !fluids.get(i).isEmpty()) return false;
        }
        return true;
    }

    /** The chemical counterpart of {@link #fluidMasks}. */
    static boolean chemicalMasks(MachineCaches caches, MachineConfig profile, int front,
            List<?> chemicals, int offset, int[] masks, boolean whole) {
        int count = chemicals.size();
        if (count == 0) return true;
        for (int i = 0; i < count; i++) masks[offset + i] = 0;
        for (int face = 0; face < SIDES.length; face++) {
            if (!profile.face(ResourceType.CHEMICAL, SIDES[face]).mode().inserts()) continue;
            Object handler = caches.chemicals(absolute(face, front));
            if (handler == null) continue;
            for (int i = 0; i < count; i++) {
                Object stack = chemicals.get(i);
                if (Chemicals.isEmptyStack(stack)) continue;
                long inserted = Chemicals.insert(handler, stack, true);
                // Same rule as fluids, compared against the chemical's own amount.
                if (whole ? inserted >= Chemicals.amount(stack) : inserted > 0L) masks[offset + i] |= 1 << face;
            }
        }
        for (int i = 0; i < count; i++) {
            // Empty chemical stacks need no face.
            if (masks[offset + i] == 0 && !Chemicals.isEmptyStack(chemicals.get(i))) return false;
        }
        return true;
    }

    static ItemStack placeItem(MachineCaches caches, int front, ItemStack stack, int mask, int[] loads,
                               DockStacker stacker) {
        // The face chosen by the loads goes first; the other accepting faces
        // take the remainder.
        int first = DockPick.selectiveFace(mask, loads);
        // No selectable face means nothing is placed and the stack comes back whole.
        if (first < 0) return stack;
        ItemStack rest = insertItem(caches, front, first, stack, stacker);
        // The other faces in the mask follow in index order and stop as soon as nothing is left.
        for (int face = 0; face < SIDES.length && !rest.isEmpty(); face++) {
            if (face == first || (mask & (1 << face)) == 0) continue;
            rest = insertItem(caches, front, face, rest, stacker);
        }
        return rest;
    }

    private static ItemStack insertItem(MachineCaches caches, int front, int face, ItemStack stack,
                                        DockStacker stacker) {
        IItemHandler handler = caches.items(absolute(face, front));
        // A face whose handler has gone away returns the stack unchanged.
        return handler == null ? stack : stacker.insert(handler, stack);
    }

    static FluidStack placeFluid(MachineCaches caches, int front, FluidStack stack, int mask, int[] loads) {
        int first = DockPick.selectiveFace(mask, loads);
        if (first < 0) return stack;
        FluidStack rest = fillFluid(caches, front, first, stack);
        for (int face = 0; face < SIDES.length && !rest.isEmpty(); face++) {
            if (face == first || (mask & (1 << face)) == 0) continue;
            rest = fillFluid(caches, front, face, rest);
        }
        return rest;
    }

    private static FluidStack fillFluid(MachineCaches caches, int front, int face, FluidStack stack) {
        IFluidHandler handler = caches.fluids(absolute(face, front));
        int filled = handler == null ? 0 : handler.fill(stack, IFluidHandler.FluidAction.EXECUTE);
        if (filled <= 0) return stack;
        // Example: offering 1000 with 300 filled returns a copy of 700; filling 1000 or more
        // returns EMPTY.
        return filled >= stack.getAmount() ? FluidStack.EMPTY : stack.copyWithAmount(stack.getAmount() - filled);
    }

    /** Returns the leftover amount, 0 when everything fit somewhere. */
    static long placeChemical(MachineCaches caches, int front, Object stack, int mask, int[] loads) {
        long amount = Chemicals.amount(stack);
        int first = DockPick.selectiveFace(mask, loads);
        if (first < 0) return amount;
        // The leftover is tracked as an amount; later faces get a copy holding just that amount.
        long rest = amount - insertChemical(caches, front, first, stack);
        for (int face = 0; face < SIDES.length && rest > 0L; face++) {
            if (face == first || (mask & (1 << face)) == 0) continue;
            rest -= insertChemical(caches, front, face, Chemicals.copyWithAmount(stack, rest));
        }
        return rest;
    }

    private static long insertChemical(MachineCaches caches, int front, int face, Object stack) {
        Object handler = caches.chemicals(absolute(face, front));
        // A missing handler inserts nothing; the insert here is real, not simulated.
        return handler == null ? 0L : Chemicals.insert(handler, stack, false);
    }

    private static boolean hasItem(List<ItemStack> items) {
        // True at the first non-empty stack; an empty list gives false.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) return true;
        }
        return false;
    }

    private static boolean hasFluid(List<FluidStack> fluids) {
        for (int i = 0; i < fluids.size(); i++) {
            if (!fluids.get(i).isEmpty()) return true;
        }
        return false;
    }

    private static boolean hasChemical(List<?> chemicals) {
        for (int i = 0; i < chemicals.size(); i++) {
            // Emptiness is judged by the chemical integration, not by the list size.
            if (!Chemicals.isEmptyStack(chemicals.get(i))) return true;
        }
        return false;
    }

    /**
     * The pick's callbacks over one offer, kept as instance state so the
     * predicates are allocated once per side.
     */
    static final class Attempt {
        /**
         * Bound once, so every pick receives the same predicate objects and nothing is allocated
         * per offer.
         */
        final IntPredicate usable = this::usable;
        final IntPredicate accepts = this::accepts;
        private @Nullable PatternDockBlockEntity dock;
        private @Nullable DockSide side;
        private @Nullable List<ItemStack> items;
        private @Nullable List<FluidStack> fluids;
        private @Nullable List<?> chemicals;
        private boolean scalar;
        private long now;

        /**
         * Must run before the pick calls either predicate; they read these fields.
         */
        void start(PatternDockBlockEntity dock, DockSide side, List<ItemStack> items,
                   List<FluidStack> fluids, List<?> chemicals, boolean scalar, long now) {
            this.dock = dock;
            this.side = side;
            this.items = items;
            this.fluids = fluids;
            this.chemicals = chemicals;
            this.scalar = scalar;
            this.now = now;
        }

        /**
         * Drops the references held for one offer; scalar and now are left as they were and are
         * overwritten by the next start.
         */
        void clear() {
            dock = null;
            side = null;
            items = null;
            fluids = null;
            chemicals = null;
        }

        private boolean usable(int index) {
            DockMachine machine = side.machines().get(index);
            // A machine is usable only if active, holding no pending lot, awake at this tick, and
            // its caches are available.
            return machine.active()
                && machine.pending() == null
                && !machine.asleep(now)
                && machine.caches(dock).available();
        }

        private boolean accepts(int index) {
            DockMachine machine = side.machines().get(index);
            MachineCaches caches = machine.caches(dock);
            int itemCount = items.size();
            int fluidCount = fluids.size();
            int[] masks = side.masks(itemCount + fluidCount + chemicals.size());
            // All masks use whole-order semantics, and the && stops at the first type that fails,
            // leaving later slices of the masks unwritten.
            boolean accepted = DockDelivery.itemMasks(caches, side.profile(), machine.front(), items, 0, masks, true)
                && DockDelivery.fluidMasks(caches, side.profile(), machine.front(), fluids, itemCount, masks, true)
                && DockDelivery.chemicalMasks(caches, side.profile(), machine.front(), chemicals, itemCount + fluidCount, masks, true);
            if (!accepted) {
                // A machine that refuses is put to sleep; orders with fluids or chemicals use the
                // fluid sleep length, others the item one.
                machine.sleepUntil(now + NetworkManager.maxSleepTicks(scalar ? ResourceType.FLUID : ResourceType.ITEM));
            }
            return accepted;
        }
    }
}
