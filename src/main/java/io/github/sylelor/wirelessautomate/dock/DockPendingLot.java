/*
 * Keeps a mutable tally of stock still owed to a machine. Lines are keyed by one-unit copies and
 * pooled by addItem, addFluid and addChemical, so adding only ever raises an existing line or
 * appends a new one. Delivery code in the package lowers amounts through Line.setAmount and then
 * calls prune to drop spent lines; outside callers get read-only list views. save and load convert
 * to and from NBT, handing chemical tags that fail to parse to a caller's consumer and appending
 * them back at save so they are not lost.
 */
package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.network.Chemicals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Undelivered stock for a machine: each item, fluid or chemical kind appears
 * as ONE line whose {@code amount} is reduced as it is delivered.
 */
public final class DockPendingLot {
    private final List<Line<ItemStack>> items = new ArrayList<>(1);
    private final List<Line<FluidStack>> fluids = new ArrayList<>(0);
    private final List<Line<Object>> chemicals = new ArrayList<>(0);

    /**
     * One pending resource kind and its remaining amount. The amount is only
     * changed from within this package.
     */
    public static final class Line<K> {
        private final K key;
        /**
         * A long, so a line can hold more than an int; after delivery it may sit at zero or below
         * until prune runs.
         */
        private long amount;

        Line(K key, long amount) {
            this.key = key;
            this.amount = amount;
        }

        public K key() {
            return key;
        }

        public long amount() {
            return amount;
        }

        void setAmount(long amount) {
            // Lowering an amount does not remove the line: a line set to 0 still makes isEmpty
            // false until prune is called.
            this.amount = amount;
        }

        @Override
        public String toString() {
            return amount + " × " + key;
        }
    }

    // Read-only views for outside callers.
    public List<Line<ItemStack>> items() {
        // A live view that reflects later changes; the Line objects are shared, but their amount
        // cannot be set from outside the package.
        return Collections.unmodifiableList(items);
    }

    public List<Line<FluidStack>> fluids() {
        return Collections.unmodifiableList(fluids);
    }

    public List<Line<Object>> chemicals() {
        return Collections.unmodifiableList(chemicals);
    }

    // Package internals use the backing lists directly.
    List<Line<ItemStack>> itemLines() {
        // The backing list itself, so in-package code can change amounts and rely on prune to tidy
        // up.
        return items;
    }

    List<Line<FluidStack>> fluidLines() {
        return fluids;
    }

    List<Line<Object>> chemicalLines() {
        return chemicals;
    }

    public boolean isEmpty() {
        // Counts lines, not amounts, so an unpruned zero line still makes the lot non-empty.
        return items.isEmpty() && fluids.isEmpty() && chemicals.isEmpty();
    }

    /** Sum over every item kind. */
    public long itemCount() {
        long total = 0;
        for (Line<ItemStack> line : items) total += line.amount;
        return total;
    }

    /** Pending amount of one item across components. */
    public long count(Item item) {
        long total = 0;
        // is(item) ignores components, so two stone lines with different components at 10 and 5
        // give 15.
        for (Line<ItemStack> line : items) if (line.key.is(item)) total += line.amount;
        return total;
    }

    /** Pending amount of one fluid across components. */
    public long amount(Fluid fluid) {
        long total = 0;
        for (Line<FluidStack> line : fluids) if (line.key.is(fluid)) total += line.amount;
        return total;
    }

    public void addItem(ItemStack stack, long count) {
        // Empty stacks and non-positive counts are ignored, so every line starts with a positive
        // amount.
        if (stack.isEmpty() || count <= 0) return;
        for (int i = 0; i < items.size(); i++) {
            Line<ItemStack> line = items.get(i);
            // Matching ignores the stack's own count; only item and components decide which line
            // grows.
            if (ItemStack.isSameItemSameComponents(line.key, stack)) {
                line.amount += count;
                return;
            }
        }
        // The key is a one-unit copy, so the caller's stack can change later without touching this
        // line.
        items.add(new Line<>(stack.copyWithCount(1), count));
    }

    public void addFluid(FluidStack stack, long amount) {
        // Same pooling rule as items, keyed by fluid and components.
        if (stack.isEmpty() || amount <= 0) return;
        for (int i = 0; i < fluids.size(); i++) {
            Line<FluidStack> line = fluids.get(i);
            if (FluidStack.isSameFluidSameComponents(line.key, stack)) {
                line.amount += amount;
                return;
            }
        }
        fluids.add(new Line<>(stack.copyWithAmount(1), amount));
    }

    public void addChemical(Object stack, long amount) {
        if (amount <= 0 || Chemicals.isEmptyStack(stack)) return;
        for (int i = 0; i < chemicals.size(); i++) {
            Line<Object> line = chemicals.get(i);
            if (Chemicals.sameChemical(line.key, stack)) {
                line.amount += amount;
                return;
            }
        }
        // Chemicals use the same one-unit key and separate amount as items and fluids.
        chemicals.add(new Line<>(Chemicals.copyWithAmount(stack, 1L), amount));
    }

    /** Pools another lot's lines into this one. */
    void merge(DockPendingLot other) {
        // Re-adding through the add methods pools duplicates and skips spent lines; the other lot
        // is left unchanged.
        for (Line<ItemStack> line : other.items) addItem(line.key, line.amount);
        for (Line<FluidStack> line : other.fluids) addFluid(line.key, line.amount);
        for (Line<Object> line : other.chemicals) addChemical(line.key, line.amount);
    }

    void prune() {
        // Drops lines at zero or below, the step that makes isEmpty true once everything has
        // landed.
        items.removeIf(line -> line.amount <= 0);
        fluids.removeIf(line -> line.amount <= 0);
        chemicals.removeIf(line -> line.amount <= 0);
    }

    /** Chemical lines as saved tags, each with its pending amount. */
    List<CompoundTag> chemicalTags(HolderLookup.Provider registries) {
        List<CompoundTag> tags = new ArrayList<>(chemicals.size());
        // Each tag carries the line's full pending amount, not the one-unit key.
        for (Line<Object> line : chemicals) tags.add(Chemicals.saveStack(Chemicals.copyWithAmount(line.key, line.amount), registries));
        return tags;
    }

    CompoundTag save(HolderLookup.Provider registries, List<CompoundTag> chemicalTails) {
        CompoundTag tag = new CompoundTag();
        // Empty categories are left out; on load a missing list reads as empty.
        if (!items.isEmpty()) {
            ListTag list = new ListTag();
            for (Line<ItemStack> line : items) {
                CompoundTag entry = new CompoundTag();
                // The key is saved with count 1 and the real total beside it as a long under
                // "count".
                entry.put("item", line.key.save(registries));
                entry.putLong("count", line.amount);
                list.add(entry);
            }
            tag.put("items", list);
        }
        if (!fluids.isEmpty()) {
            ListTag list = new ListTag();
            for (Line<FluidStack> line : fluids) {
                CompoundTag entry = new CompoundTag();
                entry.put("fluid", line.key.save(registries));
                entry.putLong("amount", line.amount);
                list.add(entry);
            }
            tag.put("fluids", list);
        }
        if (!chemicals.isEmpty() || !chemicalTails.isEmpty()) {
            // Decoded chemicals first, then the tags that could not be parsed, so those
            // survive a save/load round trip.
            ListTag list = new ListTag();
            list.addAll(chemicalTags(registries));
            for (CompoundTag tail : chemicalTails) list.add(tail.copy());
            tag.put("chemicals", list);
        }
        return tag;
    }

    static DockPendingLot load(CompoundTag tag, HolderLookup.Provider registries, Consumer<CompoundTag> chemicalTails) {
        DockPendingLot lot = new DockPendingLot();
        ListTag items = tag.getList("items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = items.getCompound(i);
            // An unreadable item parses to an empty stack and a missing count reads as 0; addItem
            // skips either.
            lot.addItem(ItemStack.parseOptional(registries, entry.getCompound("item")), entry.getLong("count"));
        }

        ListTag fluids = tag.getList("fluids", Tag.TAG_COMPOUND);
        for (int i = 0; i < fluids.size(); i++) {
            CompoundTag entry = fluids.getCompound(i);
            lot.addFluid(FluidStack.parseOptional(registries, entry.getCompound("fluid")), entry.getLong("amount"));
        }

        ListTag chemicals = tag.getList("chemicals", Tag.TAG_COMPOUND);
        for (int i = 0; i < chemicals.size(); i++) lot.addChemicalTag(chemicals.getCompound(i), registries, chemicalTails);
        return lot;
    }

    void addChemicalTag(CompoundTag tag, HolderLookup.Provider registries, Consumer<CompoundTag> chemicalTails) {
        Object stack = Chemicals.parseStack(tag, registries);
        // The amount comes from the parsed stack itself; an unparsable non-empty tag is copied to
        // the consumer so a later save can write it back.
        if (stack != null) addChemical(stack, Chemicals.amount(stack));
        else if (!tag.isEmpty()) chemicalTails.accept(tag.copy());
    }
}
