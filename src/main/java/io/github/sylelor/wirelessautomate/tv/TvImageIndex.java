/*
 * Tracks stored image entries by hash, which screens (keyed by S) and which player libraries
 * reference each hash, and the byte totals overall and per author. add and remove keep totalBytes
 * and bytesByAuthor in step with the entries map, while setScreen, removeScreen and setLibrary
 * replace one key's hash list and move each affected entry's counters through count. An entry with
 * no uses remembers when it became unused, and expired reports those whose grace period has passed
 * unless they are marked recovered. Stored lists only hold hashes present in entries, because
 * known filters them on the way in and remove strips a hash from every list.
 */
package io.github.sylelor.wirelessautomate.tv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The store's bookkeeping: entries, their uses and the byte accounting.
 *
 * <p>A screen counts once per distinct hash in its layout, a library once per
 * distinct hash in its saved collection.
 */
public final class TvImageIndex<S> {
    /**
     * Fixed image metadata plus package-private counters the index updates: screens and libraries
     * count the distinct keys listing this hash, and unusedSince is -1 while in use or the time
     * its uses last fell to zero.
     */
    public static final class Entry {
        public final String hash;
        public final TvImageFormat format;
        public final int width;
        public final int height;
        public final int frames;
        public final long bytes;
        @Nullable
        public final UUID author;
        public final long created;
        /**
         * Set by add and cleared as soon as any screen or library starts using the entry; expired
         * never returns a recovered entry.
         */
        boolean recovered;
        int screens;
        int libraries;
        long unusedSince;

        public Entry(String hash, TvImageFormat format, int width, int height, int frames,
                     long bytes, @Nullable UUID author, long created) {
            this.hash = hash;
            this.format = format;
            this.width = width;
            this.height = height;
            this.frames = frames;
            this.bytes = bytes;
            this.author = author;
            this.created = created;
            // A provisional value; add overwrites it with -1 or with its own now.
            this.unusedSince = created;
        }

        public int screens() {
            return screens;
        }

        public int libraries() {
            return libraries;
        }

        public int uses() {
            return screens + libraries;
        }

        public boolean recovered() {
            return recovered;
        }

        public long unusedSince() {
            return unusedSince;
        }
    }

    /**
     * Shared empty array, used as the empty list and as the type hint for toArray; an empty result
     * from known makes setScreen and setLibrary remove the key instead of storing it.
     */
    private static final String[] NONE = new String[0];

    /**
     * Insertion order matters: expired walks this map and returns the earliest-added entries
     * first.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Each key maps to its distinct known hashes; empty arrays are never kept, so an absent key
     * means no images.
     */
    private final Map<S, String[]> screens = new HashMap<>();
    private final Map<UUID, String[]> libraries = new HashMap<>();
    private final Map<UUID, Long> bytesByAuthor = new HashMap<>();
    private long totalBytes;

    @Nullable
    public Entry get(String hash) {
        return entries.get(hash);
    }

    public boolean contains(String hash) {
        return entries.containsKey(hash);
    }

    public int size() {
        return entries.size();
    }

    public Collection<Entry> entries() {
        return Collections.unmodifiableCollection(entries.values());
    }

    public Map<S, String[]> screens() {
        return Collections.unmodifiableMap(screens);
    }

    public long totalBytes() {
        return totalBytes;
    }

    public long bytesOf(UUID author) {
        return bytesByAuthor.getOrDefault(author, 0L);
    }

    public void add(Entry entry, boolean recovered, long now) {
        // Re-adding a known hash is a no-op: the recovered flag, byte totals and counters stay as
        // they were.
        if (entries.containsKey(entry.hash)) return;
        entry.recovered = recovered;
        entries.put(entry.hash, entry);
        totalBytes += entry.bytes;
        if (entry.author != null) bytesByAuthor.merge(entry.author, entry.bytes, Long::sum);
        // Counts any screen or library list that already names this hash, so the counters agree
        // with the lists.
        for (String[] hashes : screens.values()) {
            if (contains(hashes, entry.hash)) entry.screens++;
        }
        for (String[] hashes : libraries.values()) {
            if (contains(hashes, entry.hash)) entry.libraries++;
        }
        // A new entry with 0 uses gets unusedSince = now, starting its grace period; with any use
        // it is marked -1.
        entry.unusedSince = entry.uses() > 0 ? -1 : now;
    }

    /** Restores a saved unused-since time for an entry that still has no uses. */
    public void restoreUnusedSince(String hash, long since) {
        Entry entry = entries.get(hash);
        // Ignored for unknown hashes, entries in use and negative times, so a saved -1 can never
        // make an unused entry look in use.
        if (entry != null && entry.uses() == 0 && since >= 0) entry.unusedSince = since;
    }

    @Nullable
    public Entry remove(String hash) {
        Entry entry = entries.remove(hash);
        if (entry == null) return null;
        // Author totals that reach zero or below are removed, so bytesOf falls back to 0 and no
        // empty authors linger.
        totalBytes -= entry.bytes;
        if (entry.author != null) {
            long left = bytesByAuthor.getOrDefault(entry.author, 0L) - entry.bytes;
            if (left <= 0) bytesByAuthor.remove(entry.author);
            else bytesByAuthor.put(entry.author, left);
        }
        // Drop the hash from every screen and library that listed it.
        screens.replaceAll((key, hashes) -> without(hashes, hash));
        // Lists left empty are dropped to keep the no-empty-array rule; no counters move because
        // the entry is already gone.
        screens.values().removeIf(hashes -> hashes.length == 0);
        libraries.replaceAll((key, hashes) -> without(hashes, hash));
        libraries.values().removeIf(hashes -> hashes.length == 0);
        return entry;
    }

    public boolean setScreen(S key, Collection<String> hashes, long now) {
        // next holds only known, distinct hashes; the previous array comes back from either remove
        // or put, so old is read before anything else changes.
        String[] next = known(hashes);
        String[] old = next.length == 0 ? screens.remove(key) : screens.put(key, next);
        old = old == null ? NONE : old;
        // same compares as sets, so a pure reorder such as [a, b] to [b, a] returns false and
        // leaves the counters alone, although the new order is already stored.
        if (same(old, next)) return false;
        // Example: old [a, b], next [b, c], each used only here: a goes 1 to 0 and gets
        // unusedSince = now; b drops to 0, then returns to 1 with -1; c rises to 1.
        count(old, next, now, true);
        return true;
    }

    /**
     * Returns false for a key that has no stored list.
     */
    public boolean removeScreen(S key, long now) {
        String[] old = screens.remove(key);
        if (old == null) return false;
        count(old, NONE, now, true);
        return true;
    }

    /**
     * Same steps as setScreen, keyed by player and moving the libraries counter instead.
     */
    public boolean setLibrary(UUID player, Collection<String> hashes, long now) {
        String[] next = known(hashes);
        String[] old = next.length == 0 ? libraries.remove(player) : libraries.put(player, next);
        old = old == null ? NONE : old;
        if (same(old, next)) return false;
        count(old, next, now, false);
        return true;
    }

    /** Hashes past their grace period, in insertion order, capped to a batch. */
    public List<String> expired(long now, long graceMs, int limit) {
        List<String> out = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (out.size() >= limit) break;
            if (entry.recovered || entry.uses() != 0 || entry.unusedSince < 0) continue;
            // Example: graceMs 60000, unusedSince 1000, now 61000 gives 60000 ≥ 60000, so the hash
            // is listed; a limit of 0 always gives an empty list.
            if (now - entry.unusedSince >= graceMs) out.add(entry.hash);
        }
        return out;
    }

    /** Known hashes only, deduplicated, in their original order. */
    private String[] known(Collection<String> hashes) {
        if (hashes.isEmpty()) return NONE;
        List<String> out = new ArrayList<>(hashes.size());
        for (String hash : hashes) {
            // Unknown hashes are dropped and duplicates keep their first position: [a, x, a, b]
            // with x unknown gives [a, b].
            if (entries.containsKey(hash) && !out.contains(hash)) out.add(hash);
        }
        return out.isEmpty() ? NONE : out.toArray(NONE);
    }

    /**
     * Decrements every hash in old before incrementing every hash in next, so a hash in both lists
     * ends at its previous count with unusedSince -1 and recovered cleared. The screen flag picks
     * which counter moves.
     */
    private void count(String[] old, String[] next, long now, boolean screen) {
        for (String hash : old) {
            Entry entry = entries.get(hash);
            if (entry == null) continue;
            if (screen) entry.screens--;
            else entry.libraries--;
            if (entry.uses() == 0) entry.unusedSince = now;
        }
        for (String hash : next) {
            Entry entry = entries.get(hash);
            if (entry == null) continue;
            if (screen) entry.screens++;
            else entry.libraries++;
            entry.unusedSince = -1;
            entry.recovered = false;
        }
    }

    private static boolean contains(String[] hashes, String hash) {
        for (String h : hashes) {
            if (h.equals(hash)) return true;
        }
        return false;
    }

    /**
     * Set equality that holds only because both arrays are duplicate-free: equal length plus every
     * element of a found in b.
     */
    private static boolean same(String[] a, String[] b) {
        if (a.length != b.length) return false;
        for (String hash : a) {
            if (!contains(b, hash)) return false;
        }
        return true;
    }

    private static String[] without(String[] hashes, String hash) {
        // Returns the same array when the hash is absent, so lists that don't name it are not
        // copied.
        if (!contains(hashes, hash)) return hashes;
        List<String> out = new ArrayList<>(hashes.length);
        for (String h : hashes) {
            if (!h.equals(hash)) out.add(h);
        }
        return out.toArray(NONE);
    }
}
