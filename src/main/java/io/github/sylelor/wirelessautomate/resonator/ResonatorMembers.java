package io.github.sylelor.wirelessautomate.resonator;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Posse das células reclamadas pela estrutura de um ressonador, por dimensão.
 *
 * Cada célula aponta para a posição do núcleo dono. Célula sem dono é livre.
 * Índice apenas em memória.
 */
public final class ResonatorMembers {
    /**
     * Maps dimension, then member cell, to the position of the owning core.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, BlockPos>> MEMBERS = new HashMap<>();

    private ResonatorMembers() {
    }

    @Nullable
    public static BlockPos owner(final ResourceKey<Level> dimension, final BlockPos pos) {
        final Map<BlockPos, BlockPos> members = MEMBERS.get(dimension);
        return members == null ? null : members.get(pos);
    }

    static void claim(final ResourceKey<Level> dimension, final BlockPos pos, final BlockPos core) {
        // This overwrites any existing owner. Both positions are stored immutable so a mutable
        // position passed in can't alter a stored key.
        MEMBERS.computeIfAbsent(dimension, ignored -> new HashMap<>()).put(pos.immutable(), core.immutable());
    }

    /** Reclama a posição só se ela ainda estiver livre. */
    static void claimIfFree(final ResourceKey<Level> dimension, final BlockPos pos, final BlockPos core) {
        // The current owner, if any, is kept.
        MEMBERS.computeIfAbsent(dimension, ignored -> new HashMap<>())
                .putIfAbsent(pos.immutable(), core.immutable());
    }

    static boolean release(final ResourceKey<Level> dimension, final BlockPos pos, final BlockPos core) {
        final Map<BlockPos, BlockPos> members = MEMBERS.get(dimension);
        // Removes the cell only if it still maps to this core. Returns false if the cell is free
        // or owned by another core.
        return members != null && members.remove(pos, core);
    }

    /** A posição está livre ou já pertence a este núcleo. */
    static boolean ownedOrFree(final ResourceKey<Level> dimension, final BlockPos pos, final BlockPos core) {
        final BlockPos owner = owner(dimension, pos);
        // A null owner means the cell is free.
        return owner == null || owner.equals(core);
    }

    public static void reset() {
        MEMBERS.clear();
    }
}
