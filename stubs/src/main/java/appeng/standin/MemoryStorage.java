// Stand-in for an AE2 storage cell: keys and amounts in memory, up to a total capacity.
package appeng.standin;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import net.minecraft.network.chat.Component;

public class MemoryStorage implements MEStorage {
    private final KeyCounter stored = new KeyCounter();
    private final long capacity;
    private long total;

    /** A cell holding up to {@code capacity} units in all (items, millibuckets...). */
    public MemoryStorage(long capacity) {
        this.capacity = capacity;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        // Only the total unit count limits this cell. AE2 storage cells also cap how many distinct
        // types they hold and spend bytes on each type.
        long in = Math.max(0, Math.min(amount, capacity - total));
        if (in > 0 && mode == Actionable.MODULATE) {
            stored.add(what, in);
            total += in;
        }
        return in;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long out = Math.max(0, Math.min(amount, stored.get(what)));
        if (out > 0 && mode == Actionable.MODULATE) {
            stored.remove(what, out);
            stored.removeZeros();
            total -= out;
        }
        return out;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        out.addAll(stored);
    }

    @Override
    public Component getDescription() {
        return Component.literal("Memory cell (" + total + "/" + capacity + ")");
    }

    public long capacity() {
        return capacity;
    }

    public long used() {
        return total;
    }
}
