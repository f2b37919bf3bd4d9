package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Acesso ao índice de donos dos roteadores.
 */
public final class RouterOwners {
    /**
     * values() builds a new array on each call, so it is cached once.
     */
    private static final Direction[] SIDES = Direction.values();
    private static @Nullable OwnerIndex<RouterBlockEntity> instance;

    private RouterOwners() {}

    public static OwnerIndex<RouterBlockEntity> get() {
        // Created lazily and kept until reset.
        if (instance == null) instance = new OwnerIndex<>();
        return instance;
    }

    /** Descarta o índice; o próximo {@link #get()} cria um novo. */
    public static void reset() {
        instance = null;
    }

    /**
     * Outro roteador que já usa a posição: como máquina ligada ou como a máquina vizinha do
     * próprio bloco.
     */
    public static @Nullable RouterBlockEntity otherRouter(
            Level level, RouterBlockEntity chosen, BlockPos pos) {
        // The index hit is confirmed against the router's current machine list; the chosen router
        // and removed ones never count.
        for (var other : get().at(level, pos)) {
            if (other != chosen && !other.isRemoved() && other.remoteMachines().index(pos) >= 0) {
                return other;
            }
        }
        var around = new BlockPos.MutableBlockPos();
        for (var side : SIDES) {
            around.setWithOffset(pos, side);
            // Neighbours in unloaded chunks are skipped instead of fetched.
            if (level.isLoaded(around)
                    && level.getBlockEntity(around) instanceof RouterBlockEntity other
                    && other != chosen && !other.isRemoved() && pos.equals(other.machinePos())) {
                return other;
            }
        }
        return null;
    }
}
