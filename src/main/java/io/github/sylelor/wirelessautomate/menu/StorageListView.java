package io.github.sylelor.wirelessautomate.menu;

import java.util.List;

/**
 * What the storage list screen shows: every key with its amount, the usage header and the
 * type count. {@code version} moves with every new snapshot, so the screen re-sorts only then.
 */
public record StorageListView<T>(List<Entry<T>> entries, Header header, int types, int version) {
    public static final StorageListView<?> EMPTY = new StorageListView<>(List.of(), new Header(0, 0), 0, 0);

    /** One key and how much of it is stored. */
    public record Entry<T>(T key, long count) {
    }

    /** Stored in all and the capacity (0 or less: unlimited). */
    public record Header(long total, long capacity) {
    }
}
