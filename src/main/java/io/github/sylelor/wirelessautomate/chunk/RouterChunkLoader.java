package io.github.sylelor.wirelessautomate.chunk;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

/**
 * Mantém carregados o chunk do roteador e o da máquina anexada enquanto o upgrade de carregar
 * chunk está posto. Os tickets são do {@link #CONTROLLER}, com a posição do roteador como dono.
 */
public final class RouterChunkLoader {
    public static final TicketController CONTROLLER = new TicketController(WirelessAutomate.id("router"));

    private static final RouterChunkLoader INSTANCE = new RouterChunkLoader();

    /** Por nível: posição do roteador → chunks que ele segura. */
    private final Map<ResourceKey<Level>, Map<BlockPos, LongSet>> tickets = new HashMap<>();

    private RouterChunkLoader() {
    }

    public static RouterChunkLoader get() {
        return INSTANCE;
    }

    /** Registra o controlador; ligado ao barramento do mod pela entrada. */
    public static void register(RegisterTicketControllersEvent event) {
        event.register(CONTROLLER);
    }

    /** Se o roteador em {@code owner} segura um ticket no chunk {@code chunk}. */
    public static boolean hasTicket(ServerLevel level, BlockPos owner, long chunk) {
        Map<BlockPos, LongSet> held = INSTANCE.tickets.get(level.dimension());
        LongSet chunks = held == null ? null : held.get(owner);
        return chunks != null && chunks.contains(chunk);
    }

    public void loaded(RouterBlockEntity router) {
        update(router);
    }

    /** O chunk descarrega: o ticket continua, para quando voltar. */
    public void unloaded(RouterBlockEntity router) {
    }

    /** O roteador saiu do mundo: solta tudo o que ele segurava. */
    public void removed(RouterBlockEntity router) {
        if (router.getLevel() instanceof ServerLevel level) {
            apply(level, router.getBlockPos(), new LongOpenHashSet());
        }
    }

    /** Acerta os tickets com o upgrade e a orientação de agora. */
    public void update(RouterBlockEntity router) {
        if (!(router.getLevel() instanceof ServerLevel level)) {
            return;
        }
        LongSet wanted = new LongOpenHashSet();
        if (router.hasChunkUpgrade() && !router.isRemoved()) {
            wanted.add(ChunkPos.asLong(router.getBlockPos()));
            wanted.add(ChunkPos.asLong(router.machinePos()));
        }
        apply(level, router.getBlockPos(), wanted);
    }

    public ChunkLoadState state(RouterBlockEntity router) {
        if (!router.hasChunkUpgrade()) {
            return ChunkLoadState.NONE;
        }
        Level level = router.getLevel();
        Map<BlockPos, LongSet> held = level == null ? null : tickets.get(level.dimension());
        return held != null && held.containsKey(router.getBlockPos()) ? ChunkLoadState.ACTIVE : ChunkLoadState.NONE;
    }

    private void apply(ServerLevel level, BlockPos owner, LongSet wanted) {
        Map<BlockPos, LongSet> held = tickets.computeIfAbsent(level.dimension(), key -> new HashMap<>());
        LongSet now = held.getOrDefault(owner, new LongOpenHashSet());
        for (long chunk : now.toLongArray()) {
            if (!wanted.contains(chunk)) {
                force(level, owner, chunk, false);
            }
        }
        for (long chunk : wanted.toLongArray()) {
            if (!now.contains(chunk)) {
                force(level, owner, chunk, true);
            }
        }
        if (wanted.isEmpty()) {
            held.remove(owner);
        } else {
            held.put(owner.immutable(), wanted);
        }
    }

    private static void force(ServerLevel level, BlockPos owner, long chunk, boolean add) {
        CONTROLLER.forceChunk(level, owner, ChunkPos.getX(chunk), ChunkPos.getZ(chunk), add, true);
    }
}
