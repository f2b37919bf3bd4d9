// Stand-in for AE2's GenericInternalInventory: slots holding any key with an amount.
package appeng.api.behaviors;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;

import org.jetbrains.annotations.Nullable;

public interface GenericInternalInventory {
    int size();

    @Nullable
    AEKey getKey(int slot);

    long getAmount(int slot);

    long insert(int slot, AEKey what, long amount, Actionable mode);

    long extract(int slot, AEKey what, long amount, Actionable mode);
}
