package io.github.sylelor.wirelessautomate.storage.upgrade;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.storage.ItemStorage;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Arrays;
import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A compactação de um baú: as regras que valem, o conjunto de cadeias
 * tocadas pelo que entrou (o que precisa converter) e as cadeias presentes
 * no baú, com uma versão para quem as acompanha.
 */
public final class ChestCompacting implements ItemStorage.InsertListener {
    private final ItemStorage storage;
    private final LongSupplier capacity;
    private final Runnable enqueue;

    /** As regras que valem, ou null = não compacta. */
    private @Nullable CompactingRules rules;

    /**
     * Ids of chains touched since the last conversion pass. Allocated only on the first mark.
     */
    private @Nullable IntOpenHashSet dirty;

    /**
     * The chain generation this chest last caught up with. When it differs, dirty and present may
     * hold ids from an old generation.
     */
    private int generation;
    /**
     * Set when a full re-mark is still owed. It is cleared only by markAll.
     */
    private boolean remark;

    private int version;
    private @Nullable IntArrayList present;
    /**
     * The storage.version() value that present was computed from.
     */
    private int presentContents;

    /**
     * Arrays reused by stockCount, indexed by length. The same array comes back for the same
     * length, so its contents are overwritten on every call.
     */
    private long[][] scratch = new long[0][];

    public ChestCompacting(ItemStorage storage, LongSupplier capacity, Runnable enqueue) {
        this.storage = storage;
        this.capacity = capacity;
        this.enqueue = enqueue;
        this.generation = CompactingChains.get().generation();
    }

    public @Nullable CompactingRules rules() {
        return rules;
    }

    /** Troca as regras valendo e sobe a versão; sem regras, esquece o que estava marcado. */
    public void setRules(@Nullable CompactingRules next) {
        // Equal rules change nothing, so the version does not move.
        if (next == null ? rules == null : next.equals(rules)) {
            return;
        }
        rules = next;
        version++;
        // The insert listener is installed only while there are rules.
        storage.setInsertListener(next == null ? null : this);
        if (next == null) {
            dirty = null;
            present = null;
        }
    }

    /** Versão das regras e das cadeias presentes. */
    public int version() {
        // Refreshes first, so a change in the set of chains in the chest also raises the version.
        refreshPresent();
        return version;
    }

    @Override
    public void inserted(ItemStack key) {
        // Only items without component changes take part in compaction.
        if (rules == null || !key.isComponentsPatchEmpty()) {
            return;
        }
        CompactingChains chains = CompactingChains.get();
        catchUp(chains);
        // a geração andou: remarca tudo antes de anotar este depósito
        if (remark) {
            markAll();
        }
        CompactingChain chain = chains.chainOf(key.getItem());
        if (chain != null) {
            dirty().add(chain.id());
        }
    }

    private IntOpenHashSet dirty() {
        if (dirty == null) {
            dirty = new IntOpenHashSet();
        }
        return dirty;
    }

    /**
     * Geração das cadeias andou: limpa o dirty (pode anotar cadeia que sumiu),
     * descarta a presença, sobe a versão e, com regras, pede remarcação no
     * próximo tick do baú. Devolve true quando houve catch-up.
     */
    private boolean catchUp(CompactingChains chains) {
        if (chains.generation() == generation) {
            return false;
        }
        generation = chains.generation();
        if (dirty != null) {
            dirty.clear();
        }
        present = null;
        version++;
        if (rules != null) {
            remark = true;
            enqueue.run();
        }
        return true;
    }

    /** Marca todas as cadeias que têm itens no baú. */
    public void markAll() {
        if (rules == null) {
            return;
        }
        CompactingChains chains = CompactingChains.get();
        catchUp(chains);
        remark = false;
        int n = storage.slots();
        for (int i = 0; i < n; i++) {
            ItemStack key = storage.key(i);
            if (storage.count(i) <= 0 || !key.isComponentsPatchEmpty()) {
                continue;
            }
            CompactingChain chain = chains.chainOf(key.getItem());
            if (chain != null) {
                dirty().add(chain.id());
            }
        }
    }

    /** Marca uma cadeia e pede tick; se a geração andou, o catch-up já remarca tudo. */
    public void markChain(int chainId) {
        if (rules == null) {
            return;
        }
        CompactingChains chains = CompactingChains.get();
        // After a catch-up the id may belong to the old generation, and the full re-mark is
        // already queued.
        if (!catchUp(chains) && chains.byId(chainId) != null) {
            dirty().add(chainId);
            enqueue.run();
        }
    }

    /**
     * Passe do tick do baú: por cadeia marcada, troca entre irmãos para o
     * preferido e sobe até o alvo. Se não couber no limite, fica como está.
     */
    public void convertDirty() {
        if (rules == null) {
            return;
        }
        CompactingChains chains = CompactingChains.get();
        catchUp(chains);
        if (remark) {
            markAll();
        }
        IntOpenHashSet pending = dirty;
        if (pending == null || pending.isEmpty()) {
            return;
        }
        for (IntIterator it = pending.iterator(); it.hasNext(); ) {
            CompactingChain chain = chains.byId(it.nextInt());
            if (chain != null) {
                convert(chains, chain);
            }
        }
        pending.clear();
    }

    private void convert(CompactingChains chains, CompactingChain dirtyChain) {
        VariantGroup group = chains.groupOf(dirtyChain);
        // Inside a variant group the conversion targets the preferred chain from the rules, not
        // the chain that was marked.
        CompactingChain chain = group == null ? dirtyChain : rules.preferredOf(group);
        int target = rules.targetLevel(chain);
        if (target < 0) {
            return;
        }
        long cap = capacity.getAsLong();
        // A chest already over its limit is left untouched. A cap of 0 or less means no limit.
        if (cap > 0 && storage.total() > cap) {
            return;
        }
        if (group != null) {
            swapInto(group, chain);
        }
        // Read again because swapInto may have changed the total.
        long total = storage.total();
        ItemStack[] keys = chain.keys();
        long[] counts = new long[keys.length];
        for (int i = 0; i < keys.length; i++) {
            counts[i] = storage.count(keys[i]);
        }
        long room = cap <= 0 ? Long.MAX_VALUE : cap - total;
        long[] next = CompactingMath.convert(counts, chain.factors(), target, room);
        // All extractions run before any insertion, so space freed by consumed levels is available
        // to the produced ones.
        for (int i = 0; i < keys.length; i++) {
            if (next[i] < counts[i]) {
                storage.extractInternal(keys[i], counts[i] - next[i]);
            }
        }
        for (int i = 0; i < keys.length; i++) {
            if (next[i] > counts[i]) {
                long put = storage.insertInternal(keys[i], next[i] - counts[i]);
                if (put < next[i] - counts[i]) {
                    WirelessAutomate.LOGGER.warn("Compactação: a cadeia de {} não coube na conversão; o conteúdo volta como estava", chain.base());
                    restore(keys, counts);
                    return;
                }
            }
        }
    }

    /** Passa o resto do grupo para o preferido, nível a nível. */
    private void swapInto(VariantGroup group, CompactingChain preferred) {
        ItemStack[] into = preferred.keys();
        List<CompactingChain> variants = group.chains();
        for (int v = 0; v < variants.size(); v++) {
            CompactingChain variant = variants.get(v);
            if (variant == preferred) {
                continue;
            }
            ItemStack[] from = variant.keys();
            // into is indexed by the variant's level, so the preferred chain needs at least as
            // many forms as each variant.
            for (int level = 0; level < from.length; level++) {
                long moved = storage.extractInternal(from[level], storage.count(from[level]));
                if (moved <= 0) {
                    continue;
                }
                long put = storage.insertInternal(into[level], moved);
                if (put >= moved) {
                    continue;
                }
                // o preferido não coube inteiro: desfaz este nível e para a troca
                WirelessAutomate.LOGGER.warn("Compactação: a troca de {} por {} não coube; o resto volta como estava", from[level].getItem(), into[level].getItem());
                // Removes only what went into the preferred chain, then puts the full amount back
                // into the variant.
                storage.extractInternal(into[level], put);
                long back = storage.insertInternal(from[level], moved);
                if (back < moved) {
                    WirelessAutomate.LOGGER.warn("Compactação: {} de {} não voltaram na troca desfeita", moved - back, from[level].getItem());
                }
                return;
            }
        }
    }

    /**
     * Brings every level back to counts. Surpluses are removed before deficits are refilled, for
     * the same reason as in convert.
     */
    private void restore(ItemStack[] keys, long[] counts) {
        for (int i = 0; i < keys.length; i++) {
            long now = storage.count(keys[i]);
            if (now > counts[i]) {
                storage.extractInternal(keys[i], now - counts[i]);
            }
        }
        for (int i = 0; i < keys.length; i++) {
            long now = storage.count(keys[i]);
            if (now < counts[i]) {
                storage.insertInternal(keys[i], counts[i] - now);
            }
        }
    }

    /** Estoque equivalente do item somando a cadeia e os irmãos, ou -1 se não compacta. */
    public long stockCount(ItemStack key) {
        if (rules == null || !key.isComponentsPatchEmpty()) {
            return -1;
        }
        CompactingChains chains = CompactingChains.get();
        CompactingChain chain = chains.chainOf(key.getItem());
        if (chain == null) {
            return -1;
        }
        VariantGroup group = chains.groupOf(chain);
        // Uses the chain that convert would target. Without a target level, the item does not
        // count as compacting.
        if (rules.targetLevel(group == null ? chain : rules.preferredOf(group)) < 0) {
            return -1;
        }
        ItemStack[] keys = chain.keys();
        long[] counts = scratch(keys.length);
        for (int i = 0; i < keys.length; i++) {
            counts[i] = storage.count(keys[i]);
        }
        if (group != null) {
            // o que fica nos irmãos conta nível a nível junto com esta cadeia
            List<CompactingChain> variants = group.chains();
            for (int v = 0; v < variants.size(); v++) {
                ItemStack[] other = variants.get(v).keys();
                // Compares by reference to recognize this chain's own entry in the group.
                if (other == keys) {
                    continue;
                }
                // Adds the variants level by level, so each variant needs at least as many forms
                // as this chain.
                for (int i = 0; i < keys.length; i++) {
                    counts[i] += storage.count(other[i]);
                }
            }
        }
        return CompactingMath.equivalent(counts, chain.factors(), chain.levelOf(key.getItem()));
    }

    private long[] scratch(int length) {
        // Grows to length + 1 so that index length is valid.
        if (scratch.length <= length) {
            scratch = Arrays.copyOf(scratch, length + 1);
        }
        long[] counts = scratch[length];
        if (counts == null) {
            counts = new long[length];
            scratch[length] = counts;
        }
        return counts;
    }

    /**
     * Garante {@code need} unidades de {@code key} no baú, quebrando uma
     * unidade por vez do nível acima mais próximo que tenha estoque.
     * Devolve true quando cabe (já cabia, ou a quebra coube).
     */
    public boolean unpackFor(ItemStack key, long need) {
        if (storage.count(key) >= need) {
            return true;
        }
        if (rules == null || !key.isComponentsPatchEmpty()) {
            return false;
        }
        CompactingChain chain = CompactingChains.get().chainOf(key.getItem());
        if (chain == null) {
            return false;
        }
        int level = chain.levelOf(key.getItem());
        ItemStack[] keys = chain.keys();
        int[] factors = chain.factors();
        // Each round breaks one unit of the nearest non-empty higher level into factors[from]
        // units of the level just below it. Reaching a level several steps down takes several
        // rounds, one level per round.
        while (storage.count(key) < need) {
            int from = level + 1;
            while (from < keys.length && storage.count(keys[from]) <= 0) {
                from++;
            }
            if (from >= keys.length) {
                return false; // nada acima para quebrar
            }
            long cap = capacity.getAsLong();
            // One unit out and factors[from] units in. With a factor of 9, the total grows by 8.
            if (cap > 0 && cap - storage.total() < factors[from] - 1) {
                return false; // a quebra não cabe no limite
            }
            storage.extractInternal(keys[from], 1);
            storage.insertInternal(keys[from - 1], factors[from]);
        }
        return true;
    }

    /** Ids das cadeias com itens no baú, ordenados. */
    public IntList presentChains() {
        refreshPresent();
        // present is replaced with a new list, never edited, so a list already returned keeps its
        // contents.
        return present;
    }

    private void refreshPresent() {
        CompactingChains chains = CompactingChains.get();
        catchUp(chains);
        int contents = storage.version();
        // Recomputes only when the storage contents changed or a catch-up dropped the list.
        if (present != null && presentContents == contents) {
            return;
        }
        IntOpenHashSet seen = new IntOpenHashSet();
        int n = storage.slots();
        for (int i = 0; i < n; i++) {
            ItemStack key = storage.key(i);
            if (storage.count(i) <= 0 || !key.isComponentsPatchEmpty()) {
                continue;
            }
            CompactingChain chain = chains.chainOf(key.getItem());
            if (chain != null) {
                seen.add(chain.id());
            }
        }
        int[] ids = seen.toIntArray();
        Arrays.sort(ids);
        IntArrayList next = IntArrayList.wrap(ids);
        // The version rises only when the set of ids actually changed.
        if (present == null || !next.equals(present)) {
            version++;
            present = next;
        }
        presentContents = contents;
    }
}
