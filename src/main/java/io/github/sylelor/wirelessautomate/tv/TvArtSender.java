package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.packet.TvArtsPayload;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Envia as artes das Telas de Sinal aos jogadores próximos, por uma fila
 * por jogador drenada com um orçamento de bytes por tique.
 */
public final class TvArtSender {
    /** Bytes de arte que um jogador recebe por tique. */
    public static final int BUDGET_BYTES = 256
        * 1024;

    /** Fila de envio de cada jogador. */
    private static final Map<UUID, TvSendQueue<Item>> QUEUES = new HashMap<>();

    /** Tique em que cada chunk foi mandado a cada jogador. */
    private static final Map<UUID, Long2LongOpenHashMap> CHUNKS_SENT = new HashMap<>();

    /** Por quantos tiques o registro de um chunk mandado continua valendo. */
    private static final int CHUNK_TICKS = 40;

    // Cobaia de hardware. Jamais ligue em servidor de verdade.
    private static boolean forced;

    // Contagem de bytes para o painel de custo.
    private static long totalBytes;
    private static long windowBytes;
    private static long windowStart;
    private static long lastSecondBytes;

    private TvArtSender() {}

    /**
     * Estado de envio de uma tela: que versão da arte foi mandada a cada
     * jogador, e o pacote já montado.
     */
    public static final class Feed {
        /** Chave da arte mandada a cada jogador. */
        final Object2LongOpenHashMap<UUID> sent = new Object2LongOpenHashMap();

        /** Tique em que cada jogador recebeu a chave. */
        final Object2LongOpenHashMap<UUID> sentAt = new Object2LongOpenHashMap();

        /** O pacote, montado uma vez e reaproveitado enquanto a chave não muda. */
        @Nullable
        private TvArtsPayload payload;

        /** A chave da arte que gerou {@link #payload}. */
        private long payloadKey;

        /** Quantas vezes esta tela foi mandada a alguém. */
        long sends;

        void dropPayload() {
            this.payload = null;
        }

        TvArtsPayload payload(TvBlockEntity tv) {
            long key = tv.artKey();
            // The payload is rebuilt only when the art key changes.
            if (payload == null || payloadKey != key) {
                payload = new TvArtsPayload(tv.layout().images());
                payloadKey = key;
            }
            return payload;
        }
    }

    /** Algo esperando vez na fila de um jogador. */
    interface Item {
        int size();

        void send(ServerPlayer player);
    }

    private record Pending(TvBlockEntity tv, long key) implements Item {
        public int size() {
            return TvArtSender.size(this);
        }

        public void send(ServerPlayer player) {
            TvArtSender.send(player, tv);
        }
    }

    static void enqueue(UUID player, Item item) {
        QUEUES.computeIfAbsent(player, k -> new TvSendQueue<>()).add(item);
    }

    static boolean forced() {
        return forced;
    }

    /** O feed do bloco, criado na primeira vez que é pedido. */
    private static Feed feedOf(TvBlockEntity tv) {
        Feed f = tv.artFeed();
        if (f == null) {
            f = new Feed();
            tv.setArtFeed(f);
        }
        return f;
    }

    /**
     * Enfileira a arte para os jogadores próximos que ainda não têm a versão
     * atual, ou cujo chunk foi mandado de novo depois do último envio.
     */
    static void visit(TvBlockEntity tv, List<ServerPlayer> near, long now) {
        if (near.isEmpty() || tv.layout().images().isEmpty()) {
            // Nobody near or no images: the feed is dropped, so the next visit starts with no
            // record and sends to everyone again.
            if (tv.artFeed() != null) tv.setArtFeed(null);
            return;
        }
        long key = tv.artKey();
        Feed feed = feedOf(tv);
        BlockPos at = tv.getBlockPos();
        // Block to chunk coordinates; the arithmetic shift floors negatives, so x = -1 gives chunk
        // -1 and x = 16 gives chunk 1.
        long chunk = ChunkPos.asLong(at.getX() >> 4, at.getZ() >> 4);

        boolean queued = false;
        for (int i = 0; i < near.size(); i++) {
            ServerPlayer player = near.get(i);
            UUID id = player.getUUID();
            // Skip players who already hold this key, unless their chunk was sent after our last
            // send. A resent chunk means the client reloaded it and needs the art again.
            if (feed.sent.getLong(id) == key && chunkSentAt(id, chunk) <= feed.sentAt.getLong(id)) continue;
            // Wait while the chunk is still pending for the player, so the art does not arrive
            // before its chunk. Forced mode skips both the channel check and the pending check.
            if (forced || (canReceive(player) && !player.connection.chunkSender.isPending(chunk))) {
                // The player is marked as sent when the item is queued, not when it is delivered.
                // sendOnOpen relies on the queue to tell these two states apart.
                feed.sent.put(id, key);
                feed.sentAt.put(id, now);
                enqueue(id, new Pending(tv, key));
                queued = true;
            }
        }
        // With nothing queued this visit, the cached payload is only memory. payload() rebuilds it
        // from the key when it is next needed.
        if (!queued) feed.dropPayload();
        // Esquece quem não está mais perto.
        if (feed.sent.size() > near.size()) {
            feed.sent.keySet().removeIf(id -> !TvManager.contains(near, id));
            feed.sentAt.keySet().removeIf(id -> !TvManager.contains(near, id));
        }
    }

    private static long chunkSentAt(UUID player, long chunk) {
        Long2LongOpenHashMap chunks = CHUNKS_SENT.get(player);
        // Long.MIN_VALUE means "never recorded", so an unknown chunk can never force a resend.
        return chunks == null ? Long.MIN_VALUE : chunks.getOrDefault(chunk, Long.MIN_VALUE);
    }

    /** Registra quando um chunk foi mandado ao jogador. */
    public static void onChunkSent(ChunkWatchEvent.Sent event) {
        // Nothing is recorded while the server has no screens loaded.
        if (TvLoaded.serverCount() == 0) return;
        CHUNKS_SENT
            .computeIfAbsent(event.getPlayer().getUUID(),
                k -> new Long2LongOpenHashMap())
            .put(
                event.getPos().toLong(),
                event.getLevel().getServer().getTickCount()
            );
    }

    /** Descarta os registros de chunk mais velhos que {@link #CHUNK_TICKS}. */
    static void sweep(long now) {
        if (CHUNKS_SENT.isEmpty()) return;
        for (var it = CHUNKS_SENT.values().iterator(); it.hasNext(); ) {
            Long2LongOpenHashMap chunks = it.next();
            for (LongIterator t = chunks.values().iterator(); t.hasNext(); ) {
                // Records live for CHUNK_TICKS, which is 40 ticks or 2 s at 20 ticks per second. A
                // chunk resend only forces a new send if visit sees it within that time.
                if (now - t.nextLong() > CHUNK_TICKS) t.remove();
            }
            // Empty per-player maps are removed so that the isEmpty check above can short-circuit.
            if (chunks.isEmpty()) it.remove();
        }
    }

    private static boolean canReceive(ServerPlayer player) {
        // The client must have registered the art payload channel. A null connection counts as
        // unable to receive.
        return player.connection != null && player.connection.hasChannel(TvArtsPayload.TYPE);
    }

    /**
     * Drena as filas dentro do orçamento de {@link #BUDGET_BYTES} e descarta
     * as vazias e as de jogadores que saíram.
     */
    static void tick(MinecraftServer server) {
        if (QUEUES.isEmpty()) return;
        for (var it = QUEUES.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A queue is dropped when its player has left or when it has drained completely.
            if (player == null || drain(player, entry.getValue())) it.remove();
        }
    }

    /** Manda o que cabe no orçamento do tique; verdadeiro se a fila esvaziou. */
    private static boolean drain(ServerPlayer player, TvSendQueue<Item> queue) {
        queue.drain(BUDGET_BYTES, Item::size, item -> item.send(player));
        return queue.isEmpty();
    }

    // ---- Dentro da fila ----

    /**
     * Tamanho do item na fila, ou -1 se a tela sumiu, a arte mudou ou o
     * pacote passa do teto de 512 kB.
     */
    private static int size(Pending pending) {
        TvBlockEntity tv = pending.tv;
        // A stale item returns -1, which is how this item is skipped instead of sending outdated
        // art.
        if (tv.isRemoved() || tv.artKey() != pending.key) return -1; // sumiu ou a arte mudou

        // Sizing builds the payload through the feed cache, so send() reuses that same object.
        int size = feedOf(tv)
            .payload(tv)
            .encodedSize();
        // The cap is 524288 bytes, which is 512 × 1024 and twice BUDGET_BYTES. The warning repeats
        // each time an oversized item is sized.
        if (size > 524288) {
            WirelessAutomate.LOGGER.warn(
                "Tela de Sinal em {}: as artes passam de {} bytes e não foram enviadas",
                tv.getBlockPos(),
                524288
            );
            return -1;
        }
        return size;
    }

    private static void send(ServerPlayer player, TvBlockEntity tv) {
        Feed feed = feedOf(tv);
        TvArtsPayload payload = feed.payload(tv);
        feed.sends++;
        // Bytes are counted even in forced mode, where no packet leaves.
        count(payload.encodedSize(), player.getServer().getTickCount());
        // Nos testes o envio é contado, mas o pacote não sai.
        if (!forced) PacketDistributor.sendToPlayer(player, payload);
    }

    // ---- O orçamento ----

    static void count(int bytes, long now) {
        roll(now);
        windowBytes += bytes;
        totalBytes += bytes;
    }

    /**
     * Fecha a janela de um segundo (20 tiques). Se passou mais de uma
     * janela desde a última, o último segundo ficou vazio.
     */
    private static void roll(long now) {
        // A window is 20 ticks. With windowStart 100: now 125 keeps windowBytes as the last
        // second, while now 145 (elapsed ≥ 40) reports 0. windowStart moves to now, not to
        // windowStart + 20.
        if (now - windowStart < 20) return;
        long elapsed = now - windowStart;
        lastSecondBytes = elapsed >= 40 ? 0 : windowBytes;
        windowBytes = 0;
        windowStart = now;
    }

    /**
     * Números do painel: itens nas filas, jogadores com fila, bytes do
     * último segundo e o total.
     */
    public record Cost(
        int queued,
        int players,
        long lastSecondBytes,
        long totalBytes
    ) {}

    public static Cost cost(long now) {
        // Rolling here lets an idle server report 0 for the last second.
        roll(now);
        int queued = 0;
        for (TvSendQueue<Item> q : QUEUES.values()) queued += q.size();
        return new Cost(queued, QUEUES.size(), lastSecondBytes, totalBytes);
    }

    // ---- Ao abrir o menu ----

    /**
     * Manda a arte na hora a quem abre o menu da tela, tirando da fila o
     * envio pendente da mesma tela. Não manda de novo o que o jogador já tem.
     */
    public static void sendOnOpen(ServerPlayer player, TvBlockEntity tv) {
        if (tv.layout().images().isEmpty()) return;
        if (!forced && !canReceive(player)) return;
        UUID id = player.getUUID();
        long key = tv.artKey();
        Feed feed = feedOf(tv);

        TvSendQueue<Item> queue = QUEUES.get(id);
        // Any pending item for the same screen is pulled out. If one existed, the player was
        // marked sent without yet having the art, so we must send now.
        boolean inQueue = queue != null && queue.removeIf(i -> i instanceof Pending q && q.tv == tv);

        if (!inQueue && feed.sent.getLong(id) == key) return;

        feed.sent.put(id, key);
        feed.sentAt.put(id, player.getServer().getTickCount());
        // Above the cap nothing is sent, matching size(). The player still stays marked as sent.
        if (feed.payload(tv).encodedSize() <= 524288)
            send(player, tv);
    }

    /** Limpa a fila e os chunks de um jogador que saiu. */
    public static void forget(UUID player) {
        QUEUES.remove(player);
        CHUNKS_SENT.remove(player);
    }

    static void reset() {
        QUEUES.clear();
        CHUNKS_SENT.clear();
        forced = false;
        // Every counter returns to zero together with the queues.
        totalBytes = windowBytes = windowStart = lastSecondBytes = 0;
    }

    // ---- Testes ----

    public static void visitForTests(TvBlockEntity tv, List<ServerPlayer> near) {
        forced = true;
        try {
            // The tick comes from the first player's server. 0 is used when nobody is near, and
            // visit then returns at once.
            visit(tv, near, near.isEmpty() ? 0 : near.get(0).getServer().getTickCount());
            for (ServerPlayer player : near) {
                TvSendQueue<Item> queue = QUEUES.get(player.getUUID());
                // Tests drain right away instead of waiting for tick().
                if (queue != null && drain(player, queue)) QUEUES.remove(player.getUUID());
            }
        } finally {
            forced = false;
        }
    }

    static void runForced(Runnable body) {
        forced = true;
        try {
            body.run();
        } finally {
            forced = false;
        }
    }

    public static void openForTests(ServerPlayer player, TvBlockEntity tv) {
        forced = true;
        try {
            sendOnOpen(player, tv);
        } finally {
            forced = false;
        }
    }

    /** Quantas vezes aquela tela foi mandada. */
    public static long sendsForTests(TvBlockEntity tv) {
        Feed feed = tv.artFeed();
        return feed == null ? 0 : feed.sends;
    }

    public static boolean sentToForTests(TvBlockEntity tv, UUID player) {
        Feed feed = tv.artFeed();
        return feed != null && feed.sent.getLong(player) == tv.artKey();
    }

    public static TvArtsPayload payloadForTests(TvBlockEntity tv) {
        return feedOf(tv).payload(tv);
    }
}
