package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.storage.StorageBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageMath;
import io.github.sylelor.wirelessautomate.storage.StorageWatch;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Live reader for storage-block bindings.
 *
 * <p>Rate metrics start the block's I/O watch and lease it; {@link #sweep} stops any watch not read
 * within {@link #LEASE_TICKS} ticks. When the block's chunk is not loaded, the last known value is
 * returned and flagged stale.
 */
final class TvStorageFeed {

    /** How many ticks a watch survives without a read. */
    static final long LEASE_TICKS = 50;

    /** Whether the last {@link #read} returned a held value. */
    private static boolean stale;

    /** Leased blocks, by identity, with the tick of their last rated read. */
    private static final Map<StorageBlockEntity, Long> LEASES = new IdentityHashMap<>();

    private TvStorageFeed() {
    }

    /** Whether {@link #read} held a value because the device could not be reached. */
    static boolean wasStale() {
        return stale;
    }

    /**
     * The block's current value for this binding, NaN when it cannot be read. Drops the held value
     * when the link or the block is gone.
     */
    static double read(MinecraftServer server, TvBlockEntity tv, TvFeed feed, TvBinding binding) {
        // Reset on every call so wasStale reports only this read; only lastKnown sets it back to
        // true.
        stale = false;
        var storage = binding.storage();
        // With the link gone the held value is dropped too, so a later relink cannot show an old
        // value as stale.
        if (!tv.hasLink(storage.pos())) {
            forget(feed, binding);
            return Double.NaN;
        }
        ServerLevel level = server.getLevel(storage.pos().dimension());
        BlockPos pos = storage.pos().pos();
        // An unloaded chunk returns the held value without calling rates, so a rate watch's lease
        // is not renewed and sweep stops it after LEASE_TICKS.
        if (level == null || !level.isLoaded(pos)) return lastKnown(feed, binding);
        // A missing or removed block drops the held value, unlike an unloaded chunk, which keeps
        // it.
        if (!(level.getBlockEntity(pos) instanceof StorageBlockEntity found) || found.isRemoved()) {
            forget(feed, binding);
            return Double.NaN;
        }
        double value = metric(server, found, storage);
        // The map is created on the first successful read. NaN as the default return value makes a
        // binding with no held value read back as NaN.
        if (feed.lastKnown == null) {
            feed.lastKnown = new Object2DoubleOpenHashMap<>();
            feed.lastKnown.defaultReturnValue(Double.NaN);
        }
        // A NaN result, such as an unknown item, is held as well, and lastKnown then reports it as
        // not stale.
        feed.lastKnown.put(binding, value);
        return value;
    }

    private static double lastKnown(TvFeed feed, TvBinding binding) {
        double last = feed.lastKnown == null ? Double.NaN : feed.lastKnown.getDouble(binding);
        // Stale only when a real number was held; NaN means nothing usable was held.
        stale = !Double.isNaN(last);
        return last;
    }

    private static void forget(TvFeed feed, TvBinding binding) {
        if (feed.lastKnown != null) feed.lastKnown.removeDouble(binding);
    }

    /**
     * The bound item of a storage chest, or null when no item is set, the block is not a storage
     * chest, or the id resolves to air.
     */
    @Nullable
    private static Item itemOf(StorageBlockEntity found, TvBinding.Storage storage) {
        if (storage.item().isEmpty() || !(found instanceof StorageChestBlockEntity)) return null;
        Item item = BuiltInRegistries.ITEM.get(storage.item().get());
        return item == Items.AIR ? null : item;
    }

    /** NaN when a storage chest is bound to an unknown item. */
    private static double metric(MinecraftServer server, StorageBlockEntity found, TvBinding.Storage storage) {
        // This check must come first: with a bound but unresolvable item, itemOf returns null and
        // stored would fall back to the whole block's total.
        if (storage.item().isPresent() && found instanceof StorageChestBlockEntity
                && itemOf(found, storage) == null) return Double.NaN;
        Item item = itemOf(found, storage);
        long capacity = found.capacity();
        return switch (storage.metric()) {
            case STORED -> stored(found, item);
            case CAPACITY -> capacity;
            case FILL -> StorageMath.fraction(stored(found, item), capacity);
            case IN -> rates(server, found, item, 0);
            case OUT -> rates(server, found, item, 1);
            case BALANCE -> rates(server, found, item, 2);
        };
    }

    private static long stored(StorageBlockEntity found, @Nullable Item item) {
        // With no item, the whole block's total is used.
        return item != null ? ((StorageChestBlockEntity) found).keyed().countOfGroup(item) : found.total();
    }

    /**
     * Samples the block's I/O watch and renews its lease. {@code which}: 0 for in, 1 for out, 2 for
     * in minus out.
     */
    private static double rates(MinecraftServer server, StorageBlockEntity found, @Nullable Item item, int which) {
        long now = server.getTickCount();
        StorageWatch watch = found.startWatch();
        // Every rated read renews the lease with the current tick.
        LEASES.put(found, now);
        if (item != null) watch.watchItem(item);
        watch.sample(now);
        double in = watch.inPerSecond(item);
        double out = watch.outPerSecond(item);
        // Any which other than 0 or 1 gives in minus out.
        return which == 0 ? in : which == 1 ? out : in - out;
    }

    /** Stops every watch not read within {@link #LEASE_TICKS} and drops its lease. */
    static void sweep(long now) {
        if (LEASES.isEmpty()) return;
        var it = LEASES.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // Strictly greater, so a watch read at tick 100 survives a sweep at 150 and is stopped
            // at 151.
            if (now - entry.getValue() > LEASE_TICKS) {
                entry.getKey().stopWatch();
                // Removing through the iterator keeps the iteration valid; removing from the map
                // directly would throw ConcurrentModificationException.
                it.remove();
            }
        }
    }

    /** Stops every watch and drops all leases. */
    static void releaseAll() {
        if (LEASES.isEmpty()) return;
        for (StorageBlockEntity found : LEASES.keySet()) found.stopWatch();
        // Clear only after every watch has been stopped, since the keys are the only record of
        // which blocks to stop.
        LEASES.clear();
    }

    /** How many blocks are leased. */
    static int watchedCount() {
        return LEASES.size();
    }
}
