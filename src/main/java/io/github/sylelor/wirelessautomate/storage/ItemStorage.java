package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.filter.Filter;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenCustomHashMap;
import it.unimi.dsi.fastutil.objects.Reference2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The chest's keyed item store: one slice per item variant (item and components) with a
 * {@code long} count. A slice emptied during a tick keeps its index, empty, until
 * {@link #closeExhausted} runs at the end of the tick, so slot numbers handed to a pipe stay
 * valid and the next type never slides into it.
 */
public final class ItemStorage implements BulkItems {
    /** Told about every accepted outside insert (the chest's compacting). */
    public interface InsertListener {
        void inserted(ItemStack key);
    }

    @SuppressWarnings("unchecked")
    private static final Hash.Strategy<ItemStack> KEYS = (Hash.Strategy<ItemStack>) StorageKind.CHEST.strategy;

    private final List<ItemStack> keys = new ArrayList<>();
    private long[] counts = new long[8];
    /** The encoded key of each slice, reused by every save until the slice goes away. */
    private final List<Tag> encoded = new ArrayList<>();
    private final Object2IntOpenCustomHashMap<ItemStack> index = new Object2IntOpenCustomHashMap<>(KEYS);
    private final Reference2LongOpenHashMap<Item> perItem = new Reference2LongOpenHashMap<>();
    private long total;
    private int types;
    private int version;

    private final LongSupplier capacity;
    @Nullable private final StorageBlockEntity owner;
    /** The chest filter (stock caps per entry, type limit); null or empty lets everything in. */
    @Nullable private Supplier<@Nullable Filter> filter;
    /** Compacting-aware stock of a key, -1 when the key does not compact. */
    @Nullable private ToLongFunction<ItemStack> compactStock;
    @Nullable private InsertListener listener;

    public ItemStorage(LongSupplier capacity) {
        this(capacity, null);
    }

    ItemStorage(LongSupplier capacity, @Nullable StorageBlockEntity owner) {
        this.capacity = capacity;
        this.owner = owner;
        index.defaultReturnValue(-1);
    }

    void setGate(Supplier<@Nullable Filter> filter, ToLongFunction<ItemStack> compactStock) {
        this.filter = filter;
        this.compactStock = compactStock;
    }

    public void setInsertListener(@Nullable InsertListener listener) {
        this.listener = listener;
    }

    // ---- reading ----

    public int slots() {
        return keys.size();
    }

    public ItemStack key(int slot) {
        return slot >= 0 && slot < keys.size() ? keys.get(slot) : ItemStack.EMPTY;
    }

    public long count(int slot) {
        return slot >= 0 && slot < keys.size() ? counts[slot] : 0L;
    }

    /** The count of exactly this variant. */
    @Override
    public long count(ItemStack key) {
        if (key.isEmpty()) return 0L;
        int slot = index.getInt(key);
        return slot < 0 ? 0L : counts[slot];
    }

    /** Every variant of the key's item together; the query's components do not matter. */
    public long countItem(ItemStack key) {
        return key.isEmpty() ? 0L : perItem.getLong(key.getItem());
    }

    /** The item total used by the signal screen's per-item readings. */
    public long countOfGroup(Item item) {
        return perItem.getLong(item);
    }

    /**
     * The stock that counts against a limit: a compacting chain in units of the key, otherwise the
     * exact variant ({@code matchComponents}) or every variant of the item.
     */
    public long stockCount(ItemStack key, boolean matchComponents) {
        long compact = compactStock == null ? -1L : compactStock.applyAsLong(key);
        if (compact >= 0) return compact;
        return matchComponents ? count(key) : countItem(key);
    }

    @Override
    public long total() {
        return total;
    }

    @Override
    public long capacity() {
        return capacity.getAsLong();
    }

    /** Types with something stored. */
    public int types() {
        return types;
    }

    public boolean isEmpty() {
        return total <= 0;
    }

    /** Moves with every change of the contents. */
    public int version() {
        return version;
    }

    // ---- changing ----

    @Override
    public long insert(ItemStack key, long amount, boolean simulate) {
        if (key.isEmpty() || amount <= 0) return 0L;
        long accepted = Math.min(StorageMath.accept(total, capacity(), amount), room(key));
        if (accepted <= 0 || simulate) return Math.max(0L, accepted);
        add(key, accepted);
        if (owner != null) owner.inserted(key.getItem(), accepted);
        if (listener != null) listener.inserted(key);
        return accepted;
    }

    @Override
    public long extract(ItemStack key, long amount, boolean simulate) {
        if (key.isEmpty() || amount <= 0) return 0L;
        int slot = index.getInt(key);
        if (slot < 0) return 0L;
        long taken = Math.min(amount, counts[slot]);
        if (taken <= 0 || simulate) return Math.max(0L, taken);
        remove(slot, taken);
        if (owner != null) owner.extracted(key.getItem(), taken);
        return taken;
    }

    /** The chest moving its own units (compaction): no capacity, filter, watch or listener. */
    public long insertInternal(ItemStack key, long amount) {
        if (key.isEmpty() || amount <= 0) return 0L;
        add(key, amount);
        return amount;
    }

    public long extractInternal(ItemStack key, long amount) {
        if (key.isEmpty() || amount <= 0) return 0L;
        int slot = index.getInt(key);
        if (slot < 0) return 0L;
        long taken = Math.min(amount, counts[slot]);
        if (taken > 0) remove(slot, taken);
        return taken;
    }

    public void clear() {
        keys.clear();
        encoded.clear();
        index.clear();
        perItem.clear();
        total = 0;
        types = 0;
        zeroMarks = null;
        changed();
    }

    /** How much more of {@code key} the chest filter lets in: a storage filter limits types, it lists no allowed set. */
    private long room(ItemStack key) {
        Filter f = filter == null ? null : filter.get();
        if (f == null) return Long.MAX_VALUE;
        long limit = f.itemStock(key);
        if (limit <= 0) limit = f.typeLimit();
        if (limit <= 0) return Long.MAX_VALUE;
        return Math.max(0L, limit - stockCount(key, f.matchComponents()));
    }

    private void add(ItemStack key, long amount) {
        int slot = index.getInt(key);
        if (slot < 0) {
            slot = keys.size();
            ItemStack copy = key.copyWithCount(1);
            keys.add(copy);
            encoded.add(null);
            if (counts.length <= slot) counts = Arrays.copyOf(counts, Math.max(8, counts.length * 2));
            counts[slot] = 0;
            index.put(copy, slot);
        }
        if (counts[slot] == 0) {
            types++;
            if (zeroMarks != null) zeroMarks.remove(slot);
        }
        counts[slot] = StorageMath.add(counts[slot], amount);
        total = StorageMath.add(total, amount);
        perItem.addTo(keys.get(slot).getItem(), amount);
        changed();
    }

    /** Slots emptied this tick; null while none. */
    @Nullable private IntOpenHashSet zeroMarks;

    private void remove(int slot, long amount) {
        counts[slot] -= amount;
        total -= amount;
        Item item = keys.get(slot).getItem();
        long left = perItem.getLong(item) - amount;
        if (left <= 0) perItem.removeLong(item);
        else perItem.put(item, left);
        if (counts[slot] == 0) {
            types--;
            if (zeroMarks == null) zeroMarks = new IntOpenHashSet();
            zeroMarks.add(slot);
        }
        changed();
    }

    /** End of tick: slots left empty go away and the ones after them move down. */
    public void closeExhausted() {
        if (zeroMarks == null || zeroMarks.isEmpty()) return;
        zeroMarks = null;
        if (types == keys.size()) return;
        int write = 0;
        for (int read = 0; read < keys.size(); read++) {
            if (counts[read] <= 0) continue;
            keys.set(write, keys.get(read));
            encoded.set(write, encoded.get(read));
            counts[write] = counts[read];
            write++;
        }
        while (keys.size() > write) {
            keys.remove(keys.size() - 1);
            encoded.remove(encoded.size() - 1);
        }
        index.clear();
        for (int i = 0; i < keys.size(); i++) index.put(keys.get(i), i);
        version++;
    }

    private void changed() {
        version++;
        if (owner != null) owner.contentsChanged();
    }

    // ---- saving ----

    /** One record per type with something stored: {@code key} (the encoded variant) and {@code count}. */
    public ListTag save(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < keys.size(); i++) {
            if (counts[i] <= 0) continue;
            Tag key = encoded.get(i);
            if (key == null) {
                key = keys.get(i).save(registries);
                encoded.set(i, key);
            }
            CompoundTag entry = new CompoundTag();
            entry.put("key", key);
            entry.putLong("count", counts[i]);
            list.add(entry);
        }
        return list;
    }

    /** Replaces the contents; records in the old layout (the stack under {@code item}) still load. */
    public void load(ListTag list, HolderLookup.Provider registries) {
        keys.clear();
        encoded.clear();
        index.clear();
        perItem.clear();
        total = 0;
        types = 0;
        zeroMarks = null;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            long count = entry.getLong("count");
            Tag keyTag = entry.contains("key") ? entry.get("key") : entry.get("item");
            if (keyTag == null || count <= 0) continue;
            ItemStack key = ItemStack.parse(registries, keyTag).orElse(ItemStack.EMPTY);
            if (key.isEmpty()) continue;
            add(key, count);
        }
        changed();
    }
}
