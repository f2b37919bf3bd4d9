// Stand-in for NeoForge's TicketHelper: the tickets of one controller in one level, for validation.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class TicketHelper {
    private final TicketController controller;
    private final ServerLevel level;

    TicketHelper(TicketController controller, ServerLevel level) {
        this.controller = controller;
        this.level = level;
    }

    /** Block owners and their chunks: non-ticking tickets. */
    public Map<BlockPos, Set<Long>> getBlockTickets() {
        // This stub returns only the non-ticking chunks, as boxed Longs; NeoForge's
        // getBlockTickets gives each owner a pair of non-ticking and ticking chunk sets.
        return controller.blockTickets(level, false);
    }

    /**
     * This method exists only in this stub; in NeoForge the ticking chunks are the second half of
     * each getBlockTickets pair.
     */
    public Map<BlockPos, Set<Long>> getBlockTickingTickets() {
        return controller.blockTickets(level, true);
    }

    public void removeAllTickets(BlockPos owner) {
        for (boolean ticking : new boolean[] {false, true}) {
            for (long chunk : controller.blockTickets(level, ticking).getOrDefault(owner, Set.of())) {
                ChunkPos c = new ChunkPos(chunk);
                controller.forceChunk(level, owner, c.x, c.z, false, ticking);
            }
        }
    }

    public void removeTicket(BlockPos owner, long chunk, boolean ticking) {
        ChunkPos c = new ChunkPos(chunk);
        controller.forceChunk(level, owner, c.x, c.z, false, ticking);
    }
}
