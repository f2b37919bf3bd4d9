/*
 * Looks up a side's handler from a machine's caches as an untyped object, which the extract and
 * receive checks and the transfers then take back.
 */
package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.range.MachineCaches;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/** Type-generic read/write for a scalar resource. */
public interface ScalarAccess {

    /**
     * Null when the side has no handler; the other methods take the value returned here.
     */
    @Nullable Object handler(MachineCaches caches, Direction side);

    boolean canExtract(Object handler);

    boolean canReceive(Object handler);

    long extract(Object handler, long amount, boolean simulate);

    long insert(Object handler, long amount, boolean simulate);
}
