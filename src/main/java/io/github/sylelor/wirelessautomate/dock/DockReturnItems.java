/*
 * Moves items out of machines' extracting item faces into a return network in two phases. start
 * sets one item budget shared by all machines in the round, and gather is then called once per
 * machine to record simulated extracts as entries grouped by identical item. commit asks the
 * network for room per group, extracts for real, inserts, and returns what the network would not
 * take. It then flags owners in the caller's mature array and leaves the buffers empty for the
 * next start.
 */
package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * Hands machine output to a {@link DockReturnNetwork}. {@link #gather} records simulated extracts
 * from the machine's extracting item faces; {@link #commit} asks the network for room per item,
 * extracts for real, inserts, and puts back whatever the network refused. The snapshot arrays are
 * reused between rounds.
 */
final class DockReturnItems {
    /**
     * Cached because values() allocates a new array on each call; FACES[f].toAbsolute(front)
     * yields an index into DIRECTIONS.
     */
    private static final RemoteSide[] FACES = RemoteSide.values();
    private static final Direction[] DIRECTIONS = Direction.values();

    // Parallel arrays, one entry per gathered slot: handler, slot, wanted amount, amount actually
    // moved, item group and owner index.
    private IItemHandler[] handlers = new IItemHandler[32];
    private int[] slots = new int[32];
    private int[] amounts = new int[32];
    private int[] gave = new int[32];
    private int[] groups = new int[32];
    private int[] owners = new int[32];
    private int size;

    // Distinct items gathered, with their summed wanted amounts.
    private ItemStack[] items = new ItemStack[4];
    private long[] totals = new long[4];
    /**
     * Count of used entries in items and totals; size plays the same role for the per-slot arrays.
     */
    private int groups_;
    /** The remaining gather budget, and the count moved by the last commit. */
    private long limit, returned;

    /**
     * Does not clear returned; commit resets that at its own start.
     */
    void start(long proposalLimit) {
        limit = proposalLimit;
        size = 0;
        groups_ = 0;
    }

    long returned() {
        return returned;
    }

    /**
     * Returns flag bits OR-ed together; bits 2 and 8 are set together when the budget runs out
     * before every slot is visited.
     */
    int gather(MachineCaches caches, MachineConfig profile, int front, int owner) {
        int outcome = 0;
        for (int f = 0; f < FACES.length; f++) {
            if (!(profile.face(ResourceType.ITEM, FACES[f]).mode().extracts())) continue;
            IItemHandler neighbor = caches.items(DIRECTIONS[FACES[f].toAbsolute(front)]);
            if (neighbor == null) continue;
            int stored = neighbor.getSlots();
            for (int s = 0; s < stored; s++) {
                if (limit <= 0L) return outcome | 2 | 8;
                ItemStack offered = neighbor.extractItem(s, (int) Math.min(limit, Integer.MAX_VALUE), true);
                if (offered.isEmpty()) continue;
                long offeredCount = offered.getCount();
                ItemStack current = neighbor.getStackInSlot(s);
                long available;
                // A slot may hold more than one extract hands out, so a matching stored stack has
                // its full count trusted. Example: 200 stored, 64 offered, limit 1000 gives
                // available 200, taken min(200, 4096, 1000) = 200, and 800 left.
                if (ItemStack.isSameItemSameComponents(current, offered)) {
                    available = Math.max(current.getCount(), offeredCount);
                } else {
                    available = offeredCount;
                    if (offeredCount >= offered.getMaxStackSize()) outcome |= 2;
                }
                // Capped at 64 times the offered count and at the remaining budget; whatever is
                // left behind sets bit 2.
                long taken = Math.min(Math.min(available, offeredCount * 64L), limit);
                if (available > taken) outcome |= 2;
                add(neighbor, s, offered, (int) Math.min(taken, Integer.MAX_VALUE), owner);
                limit -= taken;
            }
        }
        return outcome;
    }

    private void add(IItemHandler handler, int slot, ItemStack item, int amount, int owner) {
        int group = 0;
        while (group < groups_ && !ItemStack.isSameItemSameComponents(items[group], item)) group++;
        // A new item gets a group; items and totals double in length when full, and group lookup
        // is a linear scan.
        if (group == groups_) {
            if (groups_ == items.length) {
                int shifts = groups_ * 2;
                items = java.util.Arrays.copyOf(items, shifts);
                totals = java.util.Arrays.copyOf(totals, shifts);
            }
            items[group] = item;
            totals[group] = 0L;
            groups_++;
        }
        totals[group] += amount;
        if (size == handlers.length) {
            int grown = size * 2;
            handlers = java.util.Arrays.copyOf(handlers, grown);
            slots = java.util.Arrays.copyOf(slots, grown);
            amounts = java.util.Arrays.copyOf(amounts, grown);
            gave = java.util.Arrays.copyOf(gave, grown);
            groups = java.util.Arrays.copyOf(groups, grown);
            owners = java.util.Arrays.copyOf(owners, grown);
        }
        handlers[size] = handler;
        slots[size] = slot;
        amounts[size] = amount;
        gave[size] = 0;
        groups[size] = group;
        owners[size] = owner;
        size++;
    }

    /**
     * mature is indexed by the owner passed to gather; 6 is OR-ed in for an owner that got less
     * room than it wanted or had items put back, and 1 for one that kept a nonzero transfer.
     */
    void commit(ServerLevel level, BlockPos pos, DockReturnNetwork network, int[] mature) {
        returned = 0L;
        for (int group = 0; group < groups_; group++) {
            ItemStack item = items[group];
            long room = network.insertItems(item, totals[group], true);
            long removed = 0L;
            for (int i = 0; i < size; i++) {
                if (groups[i] != group) continue;
                // Room is handed out in gather order. Example: total 100, room 70, entries of 60
                // and 40: the first takes 60, the second only 10 and its owner is flagged.
                int want = (int) Math.min(amounts[i], Math.max(0L, room));
                if (want < amounts[i]) mature[owners[i]] |= 6;
                if (want <= 0) continue;
                int given = takeCount(level, pos, handlers[i], slots[i], item, want);
                gave[i] = given;
                room -= given;
                removed += given;
            }
            if (removed == 0L) continue;
            // The part the network refused goes back, newest entries first.
            long accepted = removed - Math.max(0L, Math.min(removed, network.insertItems(item, removed, false)));
            for (int i = size - 1; i >= 0 && accepted > 0L; i--) {
                if (groups[i] != group || gave[i] <= 0) continue;
                int keep = (int) Math.min(accepted, gave[i]);
                keep(level, pos, handlers[i], item, keep);
                gave[i] -= keep;
                accepted -= keep;
                mature[owners[i]] |= 6;
            }
            for (int i = 0; i < size; i++) {
                if (groups[i] != group || gave[i] <= 0) continue;
                mature[owners[i]] |= 1;
                returned += gave[i];
            }
        }
        // Clearing the references lets old handlers and stacks be collected while the arrays
        // themselves are reused.
        java.util.Arrays.fill(handlers, 0, size, null);
        java.util.Arrays.fill(items, 0, groups_, null);
        size = 0;
        groups_ = 0;
    }

    /**
     * Loops because one extract may hand out less than asked. A different item coming out is put
     * back and ends the loop, so the result can fall short of count.
     */
    static int takeCount(ServerLevel level, BlockPos pos, IItemHandler handler, int slot, ItemStack proposed, int count) {
        int removed = 0;
        while (removed < count) {
            ItemStack drop = handler.extractItem(slot, count - removed, false);
            if (drop.isEmpty()) break;
            if (!ItemStack.isSameItemSameComponents(drop, proposed)) {
                keep(level, pos, handler, drop);
                break;
            }
            removed += drop.getCount();
        }
        return removed;
    }

    /**
     * Returns EMPTY when the first extract is a different item; otherwise a copy of proposed
     * carrying the total extracted, which may be under count.
     */
    static ItemStack take(ServerLevel level, BlockPos pos, IItemHandler handler, int slot, ItemStack proposed, int count) {
        ItemStack first = handler.extractItem(slot, count, false);
        if (first.isEmpty()) return first;
        if (!ItemStack.isSameItemSameComponents(first, proposed)) {
            keep(level, pos, handler, first);
            return ItemStack.EMPTY;
        }
        if (first.getCount() >= count) return first;
        int refused = takeCount(level, pos, handler, slot, proposed, count - first.getCount());
        return proposed.copyWithCount(first.getCount() + refused);
    }

    /**
     * Reinserts in chunks no larger than the item's max stack size, and whatever the handler won't
     * hold is dropped into the world at pos. The last chunk can be smaller, so count ends at zero
     * or below and the loop stops.
     */
    static void keep(ServerLevel level, BlockPos pos, IItemHandler handler, ItemStack item, int count) {
        int limit = item.getMaxStackSize();
        while (count > 0) {
            ItemStack leftover = ItemHandlerHelper.insertItemStacked(
                    handler, item.copyWithCount(Math.min(count, limit)), false);
            if (!leftover.isEmpty())
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), leftover);
            count -= limit;
        }
    }

    static void keep(ServerLevel level, BlockPos pos, IItemHandler handler, ItemStack item) {
        keep(level, pos, handler, item, item.getCount());
    }
}
