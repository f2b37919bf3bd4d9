// Stand-in for AE2's generic stack inventory: slots holding one key each, with an amount.
package appeng.standin;

import appeng.api.behaviors.GenericInternalInventory;
import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;

import org.jetbrains.annotations.Nullable;

public class GenericInventory implements GenericInternalInventory {
    private final AEKey[] keys;
    private final long[] amounts;
    private final long capacity;

    public GenericInventory(int size, long capacityPerSlot) {
        keys = new AEKey[size];
        amounts = new long[size];
        capacity = capacityPerSlot;
    }

    @Override
    public int size() {
        return keys.length;
    }

    @Override
    @Nullable
    public AEKey getKey(int slot) {
        return keys[slot];
    }

    @Override
    public long getAmount(int slot) {
        return amounts[slot];
    }

    @Override
    public long insert(int slot, AEKey what, long amount, Actionable mode) {
        if (keys[slot] != null && !keys[slot].equals(what)) return 0;
        // One capacity applies to every key here, whatever its kind. AE2's generic stack inventory
        // sets its capacity per key type.
        long in = Math.max(0, Math.min(amount, capacity - amounts[slot]));
        if (in > 0 && mode == Actionable.MODULATE) {
            keys[slot] = what;
            amounts[slot] += in;
        }
        return in;
    }

    @Override
    public long extract(int slot, AEKey what, long amount, Actionable mode) {
        if (keys[slot] == null || !keys[slot].equals(what)) return 0;
        long out = Math.min(amount, amounts[slot]);
        if (out > 0 && mode == Actionable.MODULATE) {
            amounts[slot] -= out;
            if (amounts[slot] == 0) keys[slot] = null;
        }
        return out;
    }

    /** Inserts into any slot that takes the key; returns how much went in. */
    public long insert(AEKey what, long amount, Actionable mode) {
        long in = 0;
        for (int i = 0; i < keys.length && in < amount; i++) {
            if (keys[i] != null) in += insert(i, what, amount - in, mode);
        }
        for (int i = 0; i < keys.length && in < amount; i++) {
            if (keys[i] == null) in += insert(i, what, amount - in, mode);
        }
        return in;
    }
}
