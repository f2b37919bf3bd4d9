package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.packet.TvStorageContentsPayload;

import java.util.List;

import net.minecraft.core.GlobalPos;

import org.jetbrains.annotations.Nullable;

/**
 * Caches the last {@link TvStorageContentsPayload} the server sent for the screen the
 * player has open.
 *
 * <p>Two things keep it from serving stale contents:
 * <ul>
 *   <li>a payload whose {@code containerId} is not the open editor's is ignored
 *       ({@link TvEditorAck});</li>
 *   <li>the contents belong to the {@link GlobalPos} they arrived for, and every read
 *       asks for one specific position.</li>
 * </ul>
 *
 * <p>{@link #version()} bumps on every receive and clear, so consumers know when to reload.
 */
public final class TvStorageClient {
    private static @Nullable GlobalPos pos;
    private static boolean available;
    private static int total;
    private static List<TvStorageContentsPayload.Entry> items = List.of();
    private static int version;

    private TvStorageClient() {
    }

    /** Stores the answer for the screen the player has open, and nothing older. */
    public static void receive(TvStorageContentsPayload payload) {
        // A payload for any container but the open editor's is dropped, so a late answer for a
        // closed screen never overwrites the cache.
        if (!TvEditorAck.isOpen(payload.containerId())) {
            return;
        }
        pos = payload.pos();
        available = payload.available();
        total = payload.total();
        items = payload.items();
        // Bumps even when the new payload equals the cached one.
        version++;
    }

    /** Drops the cache. */
    public static void clear() {
        // Fields are reset only when something is cached.
        if (pos != null) {
            pos = null;
            available = false;
            total = 0;
            items = List.of();
        }
        // Bumps even if nothing was cached.
        version++;
    }

    /** The storage's items, but only when they belong to {@code wanted} — otherwise nothing. */
    static List<TvStorageContentsPayload.Entry> itemsOf(@Nullable GlobalPos wanted) {
        // A null position never matches, even while nothing is cached, because pos is then null
        // too.
        return wanted != null && wanted.equals(pos) ? items : List.of();
    }

    /** The total the server reported for {@code wanted}, or 0 when it is not the cached position. */
    static int totalOf(@Nullable GlobalPos wanted) {
        return wanted != null && wanted.equals(pos) ? total : 0;
    }

    /** Whether {@code wanted} is answered and reported as available. */
    static boolean availableAt(@Nullable GlobalPos wanted) {
        return wanted != null && wanted.equals(pos) && available;
    }

    /** Whether {@code wanted} has an answer at all, so "nothing arrived yet" is not read as "unavailable". */
    static boolean answeredAt(@Nullable GlobalPos wanted) {
        return wanted != null && wanted.equals(pos);
    }

    /** The contents' version, for a consumer that wants to reload when the answer lands. */
    public static int version() {
        return version;
    }
}
