/*
 * Rebuilds images the server streams in chunks, keyed by hash, in fixed-size buffers held in an
 * insertion-ordered map. A chunk at offset 0 starts or restarts a buffer, and any chunk that does
 * not continue it exactly discards the buffer. A complete buffer goes to
 * TvImageDisk.verifyAndStore off the client thread. Only when that reports success does the client
 * thread count it and hand it to TvPictureTextures. Authors are kept per hash for later lookup,
 * sendHave reports recently stored hashes to the server, and clear empties both maps.
 */
package io.github.sylelor.wirelessautomate.client.tv.image;

import io.github.sylelor.wirelessautomate.client.tv.render.TvPictureTextures;
import io.github.sylelor.wirelessautomate.packet.TvImageDataPayload;
import io.github.sylelor.wirelessautomate.packet.TvImageHavePayload;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Reassembles the server's image stream and lands every verified image both on
 * disk and in its texture. Assemblies are bounded (size cap, count cap, oldest
 * dropped first), and a failed hash check drops only that transfer.
 */
public final class TvImageReceiver {

    /**
     * A total outside 1..32 MiB is ignored before anything is allocated or looked up.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;
    private static final int MAX_ASSEMBLIES = 8;

    /**
     * Insertion order makes the first key the oldest started stream, which is the one evicted when
     * a ninth assembly begins.
     */
    private static final LinkedHashMap<String, Assembly> ASSEMBLIES = new LinkedHashMap<>();
    /**
     * Kept after an assembly completes so author(hash) can still answer; only clear removes
     * entries.
     */
    private static final Map<String, UUID> AUTHORS = new HashMap<>();

    /** Test/inspection hook: total verified incoming transfers. */
    public static int receivedForTests;

    private TvImageReceiver() {
    }

    private static final class Assembly {
        final byte[] data;
        int received;

        Assembly(int total) {
            this.data = new byte[total];
        }
    }

    public static void receive(TvImageDataPayload payload) {
        String hash = payload.hash();
        int total = payload.total();
        byte[] chunk = payload.data();
        if (total <= 0 || total > MAX_BYTES) {
            return;
        }
        Assembly assembly = ASSEMBLIES.get(hash);
        // Remove-then-put moves a restarted hash to the newest position, so a restart never makes
        // it the eviction victim.
        if (payload.offset() == 0) {
            assembly = new Assembly(total);
            ASSEMBLIES.remove(hash);
            ASSEMBLIES.put(hash, assembly);
            if (ASSEMBLIES.size() > MAX_ASSEMBLIES) {
                var iterator = ASSEMBLIES.keySet().iterator();
                iterator.next();
                iterator.remove();
            }
        }
        // Drops the stream when no start was seen, the total changed, the chunk is not contiguous,
        // or it would overflow; e.g. total 100, received 60, a 50-byte chunk at offset 60 reaches
        // 110 and is discarded.
        if (assembly == null || assembly.data.length != total
                || payload.offset() != assembly.received
                || assembly.received + chunk.length > total) {
            ASSEMBLIES.remove(hash);
            return;
        }
        System.arraycopy(chunk, 0, assembly.data, assembly.received, chunk.length);
        assembly.received += chunk.length;
        payload.author().ifPresent(author -> AUTHORS.put(hash, author));
        if (assembly.received < total) {
            return;
        }
        // Removed before the asynchronous check so a new offset-0 stream for the same hash starts
        // fresh.
        ASSEMBLIES.remove(hash);
        byte[] data = assembly.data;
        TvImageDisk.verifyAndStore(hash, data).thenAccept(ok -> {
            if (ok) {
                // The verification callback can complete off the client thread, so the counter and
                // texture update are posted to it.
                Minecraft.getInstance().execute(() -> {
                    receivedForTests++;
                    TvPictureTextures.arrived(hash, data);
                });
            }
        });
    }

    /** The sender recorded for the hash, if the server named one. */
    @Nullable
    public static UUID author(String hash) {
        return AUTHORS.get(hash);
    }

    /** Announces our recently stored hashes to the server. */
    public static void sendHave() {
        // Hashes are read asynchronously; the send is skipped when none exist, there is no
        // connection, or the server lacks the channel.
        TvImageDisk.recent(TvImageHavePayload.MAX).thenAccept(hashes ->
                Minecraft.getInstance().execute(() -> {
                    var connection = Minecraft.getInstance().getConnection();
                    if (!hashes.isEmpty() && connection != null
                            && connection.hasChannel(TvImageHavePayload.TYPE)) {
                        PacketDistributor.sendToServer(new TvImageHavePayload(hashes));
                    }
                }));
    }

    /**
     * A verification already under way still completes and can still deliver its texture.
     */
    public static void clear() {
        ASSEMBLIES.clear();
        AUTHORS.clear();
    }
}
