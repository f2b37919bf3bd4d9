/*
 * Exposes the repairer's ScalarStore through BulkEnergy so the buffer can be filled but never
 * drained. A real insert that stores anything asks the repairer to try its idle lines, since more
 * energy may now cover a repair.
 */
package io.github.sylelor.wirelessautomate.repairer;

import io.github.sylelor.wirelessautomate.storage.BulkEnergy;
import io.github.sylelor.wirelessautomate.storage.ScalarStore;

/**
 * Bulk energy access to the repairer's buffer — insert only, never extract.
 */
public final class RepairerBulkEnergy implements BulkEnergy {

    private final RepairerBlockEntity repairer;
    private final ScalarStore store;

    RepairerBulkEnergy(final RepairerBlockEntity repairer, final ScalarStore store) {
        this.repairer = repairer;
        this.store = store;
    }

    @Override
    public long stored() {
        return store.stored();
    }

    @Override
    public long capacity() {
        return store.capacity();
    }

    @Override
    public long insert(final long amount, final boolean simulate) {
        if (amount <= 0L) {
            return 0L;
        }
        final long taken = store.insert(amount, simulate);
        // Simulated or zero inserts skip the wake, so probing the buffer never triggers a tick.
        if (taken > 0L && !simulate) {
            repairer.wakeForEnergy();
        }
        return taken;
    }

    @Override
    public long extract(final long amount, final boolean simulate) {
        return 0L;
    }
}
