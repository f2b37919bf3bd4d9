package io.github.sylelor.wirelessautomate.range;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Which owners touch which positions, per level.
 *
 * <p>A position held by one owner maps to that owner directly; where several owners overlap, the
 * entry is promoted to a list.
 */
public final class OwnerIndex<T> {
    private final Reference2ObjectOpenHashMap<Level, Long2ObjectOpenHashMap<Object>> levels = new Reference2ObjectOpenHashMap<>();
    private final Reference2ObjectOpenHashMap<T, Registration> registered = new Reference2ObjectOpenHashMap<>();

    /** Replaces the owner's volume with {@code positions}. */
    public void update(T owner, Level level, long[] positions) {
        // Removing first makes update a replacement, and calling it again for the same owner adds
        // no duplicates.
        remove(owner);
        // With no positions, the owner ends up unregistered.
        if (positions.length == 0) {
            return;
        }
        Long2ObjectOpenHashMap<Object> byPos = levels.get(level);
        if (byPos == null) {
            byPos = new Long2ObjectOpenHashMap<>();
            levels.put(level, byPos);
        }
        for (long key : positions) {
            // A single owner is stored bare. A list appears only once a second owner arrives.
            Object current = byPos.putIfAbsent(key, owner);
            if (current != null) {
                if (current instanceof Many<?> many) {
                    ((Many<T>) many).add(owner);
                } else {
                    Many<T> created = new Many<>();
                    created.add((T) current);
                    created.add(owner);
                    byPos.put(key, created);
                }
            }
        }
        // remove walks this same array to undo the entries.
        registered.put(owner, new Registration(level, positions));
    }

    /** Idempotent: removing an owner that is not registered does nothing. */
    public void remove(T owner) {
        Registration registration = registered.remove(owner);
        if (registration == null) {
            return;
        }
        Long2ObjectOpenHashMap<Object> byPos = levels.get(registration.level);
        if (byPos == null) {
            return;
        }
        for (long key : registration.positions) {
            Object current = byPos.get(key);
            // Owners are compared by identity, like the reference maps.
            if (current == owner) {
                byPos.remove(key);
            } else if (current instanceof Many<?> many) {
                // Once one owner is left, the entry goes back to a bare value, so a Many always
                // holds at least two.
                if (((Many<T>) many).remove(owner) && many.size() == 1) {
                    byPos.put(key, many.get(0));
                }
            }
        }
        // Empty per-level maps are dropped so that unused levels are not held.
        if (byPos.isEmpty()) {
            levels.remove(registration.level);
        }
    }

    /** The owners whose volume includes this position. */
    public List<T> at(Level level, BlockPos pos) {
        Long2ObjectOpenHashMap<Object> byPos = levels.get(level);
        Object owners = byPos == null ? null : byPos.get(pos.asLong());
        if (owners == null) {
            return List.of();
        }
        // For shared positions this returns the stored list itself, so changing it changes the
        // index.
        return owners instanceof Many<?> many ? (List<T>) many : List.of((T) owners);
    }

    private record Registration(Level level, long[] positions) {
    }

    /** The owners of a position shared by several. */
    private static final class Many<T> extends ArrayList<T> {
        Many() {
            super(2);
        }
    }
}
