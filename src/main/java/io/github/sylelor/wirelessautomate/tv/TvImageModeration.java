package io.github.sylelor.wirelessautomate.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes one image from everywhere: the screens showing it, the store and
 * the players' libraries.
 */
public final class TvImageModeration {
    /** The shortest prefix {@link #find} accepts. */
    public static final int MIN_PREFIX = 6;

    private TvImageModeration() {
    }

    public record Removed(String hash, int screens, int libraries) {
    }

    /**
     * The full hash behind {@code input} — a full hash verbatim, or a unique
     * prefix. Null on no match, on an ambiguous prefix, or on a prefix too
     * short.
     */
    @Nullable
    public static String find(TvImageStore store, String input) {
        // The length check runs after lowercasing, so even a full hash must have at least
        // MIN_PREFIX characters.
        String prefix = input.toLowerCase(Locale.ROOT);
        if (prefix.length() < MIN_PREFIX) return null;
        // A valid full hash is taken as-is with no prefix scan, even if it is a prefix of nothing
        // else.
        if (TvImageHash.valid(prefix)) return store.contains(prefix) ? prefix : null;
        String found = null;
        for (TvImageIndex.Entry entry : store.entries()) {
            if (entry.hash.startsWith(prefix)) {
                if (found != null) return null; // ambiguous: pick nothing
                found = entry.hash;
            }
        }
        return found;
    }

    /**
     * Removes {@code hash} from the store, the loaded screens and every
     * library. Null when the store does not carry it.
     */
    @Nullable
    public static Removed remove(MinecraftServer server, String hash) {
        TvImageStore store = TvImageStore.get(server);
        if (!store.contains(hash)) return null;
        // The id is derived from the hash so screens can look up the picture.
        UUID id = TvImageHash.idOf(hash);

        List<TvBlockEntity> screens = new ArrayList<>();
        // Only loaded screens are scanned, and Removed.screens counts only those.
        for (TvBlockEntity tv : TvLoaded.serverScreens()) {
            if (tv.layout().picture(id) != null) screens.add(tv);
        }
        // The screens are collected first, then drop the picture once the
        // store no longer has it.
        store.remove(hash);
        for (TvBlockEntity tv : screens) {
            tv.dropMissingPictures(store);
        }
        // The count is the number of libraries removePictureEverywhere reports back.
        int libraries = TvLibrary.get(server).removePictureEverywhere(hash).size();
        return new Removed(hash, screens.size(), libraries);
    }
}
