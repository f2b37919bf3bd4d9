package io.github.sylelor.wirelessautomate.resonator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The tracker-facing edges of the formation's life: claims, releases and the
 * comparator update for its ports.
 */
final class CorePresence {
    private CorePresence() {
    }

    static void enter(ResonanceCoreBlockEntity core, net.minecraft.world.level.Level level) {
        ResonatorManager.add(core);
        // Only a formed core claims its members. An unformed one just registers.
        if (core.formed()) {
            // Claims only parts that are free; never takes one from another core.
            for (BlockPos member : core.members()) {
                ResonatorMembers.claimIfFree(level.dimension(), member, core.getBlockPos());
            }
        }
    }

    static void leave(ResonanceCoreBlockEntity core, net.minecraft.world.level.Level level) {
        // Ports are unregistered and the push caches released before members are freed. Members
        // are released whether or not the core is formed.
        ResonatorManager.remove(core);
        for (BlockPos port : core.ports()) {
            ResonatorPorts.unregister(level.dimension(), port, core.getBlockPos());
        }
        core.setPorts(java.util.List.of());
        // Bumps the push generation, so capability callbacks for this core stop acting.
        core.push().release();
        for (BlockPos member : core.members()) {
            ResonatorMembers.release(level.dimension(), member, core.getBlockPos());
        }
    }

    /** Tells comparators next to the selected kinds of port that their signal may have changed. */
    static void notifyPorts(Level level, List<BlockPos> ports, boolean energyPorts, boolean crystalPorts) {
        for (BlockPos port : ports) {
            // Skips positions whose chunk is not loaded.
            if (!level.isLoaded(port)) continue; // never load a chunk just for this
            BlockState state = level.getBlockState(port);
            if (!(state.getBlock() instanceof ResonatorPartBlock part)) continue;
            if ((energyPorts && part.kind() == ResonatorPartBlock.Kind.ENERGY_PORT)
                    || (crystalPorts && part.kind() == ResonatorPartBlock.Kind.CRYSTAL_PORT)) {
                level.updateNeighbourForOutputSignal(port, state.getBlock());
            }
        }
    }
}
