package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.TickBudget;
import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.MachineConfig;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Drives a dock's backlog into its machines: each machine's pending lot is
 * inserted through the machine's insert faces, and a side's loose lot is
 * handed to a machine that can serve it. Stock that will not fit stays on its
 * machine and is retried by a later flush.
 */
final class DockPending {

    /**
     * Item inserts a single flush may attempt, so one flush over a stubborn lot
     * stays bounded.
     */
    static final int FLUSH_WINDOW = 256;

    private DockPending() {}

    /**
     * Inserts as much of {@code machine}'s pending lot as its faces take.
     *
     * @return {@code true} when the machine no longer holds a pending lot
     */
    static boolean flush(PatternDockBlockEntity dock, DockSide side, DockMachine machine, long now) {
        // A machine without a pending lot owes nothing, so it counts as flushed.
        DockPendingLot lot = machine.pending();
        if (lot == null) return true;

        if (lot.isEmpty()) {
            // Nothing left to deliver: clear the row now.
            side.release(machine);
            return true;
        }

        MachineCaches caches = machine.caches(dock);
        // When the caches are unavailable the lot stays where it is and is reported as still
        // pending, so a later flush retries it.
        if (!caches.available()) return false;

        // If the block was swapped or lost its insert face for one kind, the whole lot goes back
        // to the side as loose. The result is true because this machine no longer holds the lot,
        // even if no other machine adopts it yet.
        if (!serves(dock, side, machine, lot)) {
            // The machine can no longer take this lot: make it loose so a machine
            // that can serve it adopts it.
            side.loosen(machine);
            dock.saveChanged();
            adopt(dock, side, now);
            return true;
        }

        // place trims lines in place and prunes the emptied ones, so an empty lot here means
        // everything landed.
        if (place(side, lot, caches, machine.front())) {
            if (lot.isEmpty()) side.release(machine); // everything delivered
            machine.setLastActive(now);
            dock.saveChanged();
            dock.signalWork(side.side(), now);
        }
        // A partial delivery keeps the lot, so this stays false until the last unit lands.
        return machine.pending() == null;
    }

    /**
     * Lands a side's loose lot on the first machine that can serve it, preferring
     * one not already holding a lot.
     *
     * @return {@code false} when the loose lot waits for a machine
     */
    static boolean adopt(PatternDockBlockEntity dock, DockSide side, long now) {
        DockPendingLot lot = side.loose();
        if (lot == null) return true;

        List<DockMachine> machines = side.machines();
        int size = machines.size();
        DockMachine idle = null;
        DockMachine full = null;
        // Scan each machine once, starting at the side's cursor and wrapping; with cursor 2 of 4
        // the order is 2, 3, 0, 1. The first serving machine without a lot ends the scan, and a
        // serving machine that is busy is only kept as a fallback. With no machines the loop never
        // runs and the lot stays loose.
        for (int offset = 0; offset < size && idle == null; offset++) {
            DockMachine machine = machines.get((side.cursor() + offset) % size);
            if (!machine.active() || !machine.caches(dock).available() || !serves(dock, side, machine, lot)) continue;
            if (machine.pending() == null) idle = machine;
            else if (full == null) full = machine;
        }
        DockMachine target = idle != null ? idle : full;
        if (target == null) return false;

        // The loose slot is emptied before the lot moves to the target. One flush then delivers
        // what fits at once, and the rest stays on the target.
        side.clearLoose();
        side.adopt(target, lot);
        dock.saveChanged();
        flush(dock, side, target, now);
        return true;
    }

    /**
     * Inserts every line of the lot; lines trimmed to zero are dropped.
     *
     * @return whether anything landed
     */
    private static boolean place(DockSide side, DockPendingLot lot, MachineCaches caches, int front) {
        boolean moved = false;
        moved |= placeItems(side, lot.itemLines(), caches, front);
        moved |= placeFluids(side, lot.fluidLines(), caches, front);
        moved |= placeChemicals(side, lot.chemicalLines(), caches, front);
        if (moved) lot.prune();
        return moved;
    }

    private static boolean placeItems(
            DockSide side, List<DockPendingLot.Line<ItemStack>> items, MachineCaches caches, int front) {
        int lines = items.size();
        if (lines == 0) return false;

        MachineConfig profile = side.profile();
        int[] loads = side.loads();
        int[] masks = side.masks(lines);
        if (lines == 1) {
            // A single line can use every item insert face.
            masks[0] = DockDelivery.insertFaces(caches, profile, front, ResourceType.ITEM);
        } else {
            // Probe each line with at most one stack's worth of its item.
            for (int line = 0; line < lines; line++) {
                ItemStack probe = items.get(line).key();
                // The probe is capped at one stack, so the int cast cannot overflow. For example,
                // 10 pending of a 64-stack item probe 10, and 500 pending probe 64.
                masks[line] = DockDelivery.itemMask(
                        caches, profile, front, probe.copyWithCount((int) Math.min(items.get(line).amount(), probe.getMaxStackSize())));
            }
        }
        DockPick.loads(masks, lines, loads);
        DockStacker stacker = side.stacker();
        // The stacker belongs to the side and is reused, so each pass starts from a reset.
        stacker.reset();

        boolean moved = false;
        int window = FLUSH_WINDOW;
        // All lines in this pass share the window. Once it runs out, the remaining lines wait for
        // the next flush.
        for (int line = 0; line < lines && window > 0; line++) {
            DockPendingLot.Line<ItemStack> entry = items.get(line);
            int stackLimit = entry.key().getMaxStackSize();
            // Faces that accept oversized stacks take several stacks per insert, each
            // counted against the window; otherwise every insert is a single stack.
            boolean stacks = stackLimit > 1 && DockDelivery.oversizedFaces(caches, front, masks[line]);
            while (entry.amount() > 0 && window > 0) {
                // With 64-stack items, a full window of 256 and 1000 pending, oversized faces try
                // min(1000, 256 × 64) = 1000 at once and charge ceil(1000 / 64) = 16 inserts,
                // leaving 240. Plain faces try 64 and charge 1. The long multiply keeps window ×
                // stackLimit out of int overflow.
                int attempt = (int) Math.min(entry.amount(), (long) (stacks ? window : 1) * stackLimit);
                ItemStack remainder = DockDelivery.placeItem(
                        caches, front, entry.key().copyWithCount(attempt), masks[line], loads, stacker);
                int landed = attempt - remainder.getCount();
                // Every attempt charges at least one insert, so the loop always ends.
                window -= stacks ? Math.max(1, (attempt + stackLimit - 1) / stackLimit) : 1;
                if (landed > 0) {
                    entry.setAmount(entry.amount() - landed);
                    moved = true;
                }
                if (!remainder.isEmpty()) break; // the faces are full
            }
        }
        return moved;
    }

    private static boolean placeFluids(
            DockSide side, List<DockPendingLot.Line<FluidStack>> fluids, MachineCaches caches, int front) {
        int lines = fluids.size();
        if (lines == 0) return false;

        int[] loads = side.loads();
        int[] masks = side.masks(lines);
        for (int line = 0; line < lines; line++) {
            masks[line] = lines == 1
                    ? DockDelivery.insertFaces(caches, side.profile(), front, ResourceType.FLUID)
                    : DockDelivery.fluidMask(caches, side.profile(), front, fluids.get(line).key());
        }
        DockPick.loads(masks, lines, loads);

        boolean moved = false;
        for (int line = 0; line < lines; line++) {
            DockPendingLot.Line<FluidStack> entry = fluids.get(line);
            // A fluid stack holds at most Integer.MAX_VALUE; the rest stays on the line.
            int attempt = (int) Math.min(entry.amount(), Integer.MAX_VALUE);
            FluidStack remainder = DockDelivery.placeFluid(
                    caches, front, entry.key().copyWithAmount(attempt), masks[line], loads);
            int landed = attempt - remainder.getAmount();
            if (landed > 0) {
                entry.setAmount(entry.amount() - landed);
                moved = true;
            }
        }
        return moved;
    }

    private static boolean placeChemicals(
            DockSide side, List<DockPendingLot.Line<Object>> chemicals, MachineCaches caches, int front) {
        int lines = chemicals.size();
        if (lines == 0) return false;

        int[] loads = side.loads();
        int[] masks = side.masks(lines);
        for (int line = 0; line < lines; line++) {
            masks[line] = lines == 1
                    ? DockDelivery.insertFaces(caches, side.profile(), front, ResourceType.CHEMICAL)
                    : DockDelivery.chemicalMask(caches, side.profile(), front, chemicals.get(line).key());
        }
        DockPick.loads(masks, lines, loads);

        boolean moved = false;
        for (int line = 0; line < lines; line++) {
            DockPendingLot.Line<Object> entry = chemicals.get(line);
            // Chemical amounts are long, so the whole line is offered in one insert with no cap.
            long amount = entry.amount();
            long remainder = DockDelivery.placeChemical(
                    caches, front, Chemicals.copyWithAmount(entry.key(), amount), masks[line], loads);
            // A remainder below the offer means some of it landed. Offering 1000 and getting 300
            // back leaves 300 on the line. A negative remainder is clamped to zero so that prune
            // drops the line.
            if (remainder < amount) {
                entry.setAmount(Math.max(0L, remainder));
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Whether {@code machine} is still the side's block and has an insert face
     * for every kind of resource in the lot.
     */
    private static boolean serves(PatternDockBlockEntity dock, DockSide side, DockMachine machine, DockPendingLot lot) {
        ResourceLocation block = side.block();
        // The block check runs only when the side records a block and the dock has a level. A
        // different block id at the machine's position means the machine was replaced.
        if (block != null
                && dock.getLevel() != null
                && !block.equals(BuiltInRegistries.BLOCK.getKey(dock.getLevel().getBlockState(machine.pos()).getBlock()))) {
            return false;
        }
        MachineCaches caches = machine.caches(dock);
        // A kind the lot does not carry needs no face, so an empty lot is served by any matching
        // block.
        return (lot.itemLines().isEmpty() || DockDelivery.hasInsertFace(caches, side.profile(), machine.front(), ResourceType.ITEM))
                && (lot.fluidLines().isEmpty() || DockDelivery.hasInsertFace(caches, side.profile(), machine.front(), ResourceType.FLUID))
                && (lot.chemicalLines().isEmpty()
                        || DockDelivery.hasInsertFace(caches, side.profile(), machine.front(), ResourceType.CHEMICAL));
    }

    /**
     * Queues one flush per side (or machine) for the server's next task run.
     * {@code machine == null} adopts the side's loose lot instead.
     */
    static void flushSoon(PatternDockBlockEntity dock, DockSide side, @Nullable DockMachine machine) {
        // Each side's adopt and each machine's flush have their own flag, so repeated calls before
        // the task runs queue it only once. Client-side docks never queue.
        boolean queued = machine == null ? side.flushQueued() : machine.flushQueued();
        if (queued || !(dock.getLevel() instanceof ServerLevel level)) return;
        // The flag is set before the task is queued, so any call made before the task runs returns
        // at once.
        setQueued(side, machine, true);

        MinecraftServer server = level.getServer();
        server.tell(new TickTask(server.getTickCount(), () -> {
            // The flag is cleared first, so work skipped below can be queued again by a later
            // call.
            setQueued(side, machine, false);
            if (dock.isRemoved() || dock.side(side.side()) != side) return; // the dock or side is gone
            // A machine flush is owed only while the machine holds a lot and is still the machine
            // registered at its position.
            boolean owed = machine == null ? side.loose() != null : machine.pending() != null
                    && dock.machineAt(machine.pos()) == machine;
            if (!owed) return;

            TickBudget budget = NetworkManager.get().budget();
            // When the shared budget has no room the task drops its work. Nothing here requeues
            // it, so the next flushSoon call must.
            if (!budget.outsideRoom()) return;
            long started = System.nanoTime();
            long now = server.getTickCount();
            if (machine == null) adopt(dock, side, now);
            else flush(dock, side, machine, now);
            // Only the time spent in the flush or adopt is charged to the budget.
            budget.charge(System.nanoTime() - started);
        }));
    }

    private static void setQueued(DockSide side, @Nullable DockMachine machine, boolean queued) {
        if (machine == null) side.setFlushQueued(queued);
        else machine.setFlushQueued(queued);
    }
}
