package io.github.sylelor.wirelessautomate.network;

import net.neoforged.neoforge.items.IItemHandler;

/**
 * Reads what a port's face is holding right now, summed into
 * {@code [amount, capacity]}. A bulk storage at the face is asked first;
 * otherwise the face's handler of the port's type is read.
 *
 * <p>An item slot's capacity is its stack's max size capped by the slot limit,
 * or the slot limit capped at {@link #EMPTY_SLOT} while the slot is empty.
 * Fluid and energy tanks, chemicals and sources report plainly.
 */
final class HeldReader {
    private static final int EMPTY_SLOT = 64;

    private HeldReader() {
    }

    /** Adds the held reading into the pair; false when the face exposes nothing of the port's type. */
    static boolean read(Port port, long[] out) {
        // Readings are added into out, never reset here, so the caller zeroes the pair before the
        // first port. A bulk storage that answers wins, and the face's handler is then not read as
        // well.
        var machine = port.machine;
        var face = port.face;
        return switch (port.type) {
            case ITEM -> {
                var bulk = machine.bulkItems(face);
                if (bulk != null) {
                    var capacity = bulk.capacity();
                    add(out, bulk.total(), capacity);
                    yield true;
                }
                var handler = machine.items(face);
                if (handler == null) {
                    yield false;
                }
                items(handler, out);
                yield true;
            }
            case FLUID -> {
                var bulk = machine.bulkFluids(face);
                if (bulk != null) {
                    var capacity = bulk.capacity();
                    add(out, bulk.total(), capacity);
                    yield true;
                }
                var tanks = machine.fluids(face);
                if (tanks == null) {
                    yield false;
                }
                for (int i = 0, n = tanks.getTanks(); i < n; i++) {
                    add(out, tanks.getFluidInTank(i).getAmount(), tanks.getTankCapacity(i));
                }
                yield true;
            }
            case ENERGY -> {
                var bulk = machine.bulkEnergy(face);
                if (bulk != null) {
                    add(out, bulk.stored(), bulk.capacity());
                    yield true;
                }
                var energy = machine.energy(face);
                if (energy == null) {
                    yield false;
                }
                add(out, energy.getEnergyStored(), energy.getMaxEnergyStored());
                yield true;
            }
            case CHEMICAL -> {
                // machine.chemicals is asked only while Chemicals.LOADED; otherwise the port reads
                // as exposing nothing.
                var chemicals = Chemicals.LOADED ? machine.chemicals(face) : null;
                if (chemicals == null) {
                    yield false;
                }
                Chemicals.held(chemicals, out);
                yield true;
            }
            case SOURCE -> {
                var bulk = machine.bulkSource(face);
                if (bulk != null) {
                    add(out, bulk.stored(), bulk.capacity());
                    yield true;
                }
                // As with chemicals, arsSource is asked only while Sources.LOADED, after any bulk
                // source has been tried.
                var source = Sources.LOADED ? machine.arsSource(face) : null;
                if (source == null) {
                    yield false;
                }
                Sources.held(source, out);
                yield true;
            }
            // Any other port type reads as exposing nothing.
            default -> false;
        };
    }

    /**
     * Stored always counts, but capacity only when positive, so a zero or negative capacity leaves
     * the total unchanged: stored 5, capacity 0 adds [5, 0].
     */
    private static void add(long[] out, long stored, long capacity) {
        out[0] += stored;
        if (capacity > 0) {
            out[1] += capacity;
        }
    }

    private static void items(IItemHandler handler, long[] out) {
        for (int i = 0, n = handler.getSlots(); i < n; i++) {
            var stack = handler.getStackInSlot(i);
            // empty slots count up to EMPTY_SLOT, filled ones up to their stack's max size
            var limit = handler.getSlotLimit(i);
            out[0] += stack.getCount();
            // Example: a slot limited to 1024 holding a stack whose max size is 16 counts 16. The
            // same slot counts 64 while empty, and a slot limited to 1 counts 1 either way.
            out[1] += stack.isEmpty() ? Math.min(limit, EMPTY_SLOT) : Math.min(limit, stack.getMaxStackSize());
        }
    }
}
