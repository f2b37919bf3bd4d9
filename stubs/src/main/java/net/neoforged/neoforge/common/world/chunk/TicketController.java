// Stand-in for NeoForge's TicketController: forces chunks on behalf of owners (blocks, entities, ids);
// keeps the tickets in memory and tells the level which chunks are forced.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public final class TicketController {
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    /**
     * Tickets live only in memory, per level and owner, so they vanish on restart; NeoForge saves
     * them with the level and calls the callback itself on load, while here only validate runs it.
     */
    private final Map<ServerLevel, Map<Object, Set<Long>>> tickets = new HashMap<>();
    private final Map<ServerLevel, Map<Object, Set<Long>>> tickingTickets = new HashMap<>();

    public TicketController(ResourceLocation id) {
        this(id, null);
    }

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public ResourceLocation id() {
        return id;
    }

    public LoadingValidationCallback callback() {
        return callback;
    }

    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner.immutable(), chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, Entity owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return forceChunk(level, owner.getUUID(), chunkX, chunkZ, add, ticking);
    }

    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, owner, chunkX, chunkZ, add, ticking);
    }

    private synchronized boolean force(ServerLevel level, Object owner, int chunkX, int chunkZ, boolean add,
            boolean ticking) {
        long chunk = ChunkPos.asLong(chunkX, chunkZ);
        Map<Object, Set<Long>> byOwner = (ticking ? tickingTickets : tickets).computeIfAbsent(level, l -> new HashMap<>());
        boolean changed;
        if (add) {
            boolean wasForced = isForced(level, chunk);
            changed = byOwner.computeIfAbsent(owner, o -> new HashSet<>()).add(chunk);
            if (changed && !wasForced) {
                // Ticking and non-ticking tickets both toggle the level's vanilla forced flag, the
                // one /forceload uses, so ticking only picks the map; NeoForge adds its own region
                // tickets of separate ticking and non-ticking types.
                level.setChunkForced(chunkX, chunkZ, true);
            }
        } else {
            Set<Long> set = byOwner.get(owner);
            changed = set != null && set.remove(chunk);
            if (set != null && set.isEmpty()) {
                byOwner.remove(owner);
            }
            if (changed && !isForced(level, chunk)) {
                level.setChunkForced(chunkX, chunkZ, false);
            }
        }
        return changed;
    }

    /** Whether any owner of this controller holds a ticket on the chunk. */
    public synchronized boolean isForced(ServerLevel level, long chunk) {
        for (Map<ServerLevel, Map<Object, Set<Long>>> m : java.util.List.of(tickets, tickingTickets)) {
            Map<Object, Set<Long>> byOwner = m.get(level);
            if (byOwner != null) {
                for (Set<Long> s : byOwner.values()) {
                    if (s.contains(chunk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether this owner (a block position, entity UUID or UUID) holds a ticket on the chunk. */
    public synchronized boolean hasTicket(ServerLevel level, Object owner, long chunk) {
        for (Map<ServerLevel, Map<Object, Set<Long>>> m : java.util.List.of(tickets, tickingTickets)) {
            Map<Object, Set<Long>> byOwner = m.get(level);
            if (byOwner != null && byOwner.getOrDefault(owner, Set.of()).contains(chunk)) {
                return true;
            }
        }
        return false;
    }

    /** The tickets held by block owners, by owner (a copy). */
    public synchronized Map<BlockPos, Set<Long>> blockTickets(ServerLevel level, boolean ticking) {
        Map<BlockPos, Set<Long>> out = new HashMap<>();
        (ticking ? tickingTickets : tickets).getOrDefault(level, Map.of()).forEach((o, s) -> {
            if (o instanceof BlockPos p) {
                out.put(p, new HashSet<>(s));
            }
        });
        return out;
    }

    /** Runs the validation callback over the level's tickets, as when the level loads. */
    public void validate(ServerLevel level) {
        if (callback != null) {
            callback.validateTickets(level, new TicketHelper(this, level));
        }
    }
}
