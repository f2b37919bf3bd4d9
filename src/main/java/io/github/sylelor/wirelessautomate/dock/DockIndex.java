/*
 * Keeps one shared OwnerIndex of pattern docks, made on the first get() and dropped by reset(), so
 * the next get() starts from an empty index.
 */
package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.range.OwnerIndex;

import org.jetbrains.annotations.Nullable;

/**
 * The lazily created per-owner index of pattern docks.
 */
public final class DockIndex {
    private static @Nullable OwnerIndex<PatternDockBlockEntity> instance;

    private DockIndex() {
    }

    public static OwnerIndex<PatternDockBlockEntity> get() {
        if (instance == null) instance = new OwnerIndex<>();
        return instance;
    }

    public static void reset() {
        instance = null;
    }
}
