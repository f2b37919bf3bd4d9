// Stand-in for AE2's storage cell items: a cell of a given size for the ME drive.
package appeng.standin;

import java.util.function.Predicate;

import appeng.api.stacks.AEKey;

import net.minecraft.world.item.Item;

public class AeCellItem extends Item {
    private final long capacity;
    private final Predicate<AEKey> accepts;

    /** A cell holding up to {@code capacity} units of the keys it accepts. */
    public AeCellItem(long capacity, Predicate<AEKey> accepts, Properties properties) {
        super(properties);
        this.capacity = capacity;
        this.accepts = accepts;
    }

    public long capacity() {
        return capacity;
    }

    public boolean accepts(AEKey key) {
        return accepts.test(key);
    }
}
