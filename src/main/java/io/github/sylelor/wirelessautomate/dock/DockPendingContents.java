/*
 * Holds a dock's undelivered stock per side as immutable records, with a disk codec and a network
 * stream codec built from the nested line and side codecs. Every Side is built through its compact
 * constructor, which passes item and fluid lines through a DockPendingLot. Duplicates of the same
 * item or fluid with the same components are summed into one line there, and empty or non-positive
 * lines vanish. Chemicals stay as saved tags that are only copied and filtered. Side.of snapshots
 * a live lot, and Side.lot rebuilds the item and fluid part of one.
 */
package io.github.sylelor.wirelessautomate.dock;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Serializable form of a dock's undelivered stock, per side. Items and fluids
 * are stored as counted lines; chemicals are carried as their saved tags
 * ({@code Chemicals.saveStack}).
 */
public record DockPendingContents(List<Side> sides) {
    /**
     * Saved as a bare list of sides; decoding goes through the constructor, so the decoded list is
     * copied like any other.
     */
    public static final Codec<DockPendingContents> CODEC =
            Side.CODEC.listOf().xmap(DockPendingContents::new, DockPendingContents::sides);

    /**
     * The network form mirrors the disk form, one entry per side in list order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DockPendingContents> STREAM_CODEC =
            Side.STREAM_CODEC.apply(ByteBufCodecs.list()).map(DockPendingContents::new, DockPendingContents::sides);

    public DockPendingContents {
        // List.copyOf gives an unmodifiable list and rejects null elements, so later changes to
        // the caller's list cannot reach the record.
        sides = List.copyOf(sides);
    }

    /** One pending item kind and exact component identity. */
    public record ItemLine(ItemStack item, long count) {
        static final Codec<ItemLine> CODEC = RecordCodecBuilder.create(i -> i.group(
                        ItemStack.CODEC.fieldOf("item").forGetter(ItemLine::item),
                        Codec.LONG.fieldOf("count").forGetter(ItemLine::count))
                .apply(i, ItemLine::new));
        static final StreamCodec<RegistryFriendlyByteBuf, ItemLine> STREAM_CODEC = StreamCodec.composite(
                ItemStack.STREAM_CODEC, ItemLine::item,
                ByteBufCodecs.VAR_LONG, ItemLine::count,
                ItemLine::new);

        public ItemLine {
            // The stored stack is cut to one unit so the amount lives only in count; a line built
            // from a 64-stack with count 200 holds a one-item copy and 200.
            item = item.copyWithCount(1);
        }

        @Override
        public boolean equals(Object other) {
            // Record equality would compare ItemStack references, so this compares item and
            // components while ignoring stack size, plus the count.
            return other instanceof ItemLine line
                    && count == line.count
                    && ItemStack.isSameItemSameComponents(item, line.item);
        }

        @Override
        public int hashCode() {
            // Built from the same parts equals checks, so equal lines hash alike.
            return 31 * ItemStack.hashItemAndComponents(item) + Long.hashCode(count);
        }
    }

    /** One pending fluid kind and exact component identity. */
    public record FluidLine(FluidStack fluid, long amount) {
        static final Codec<FluidLine> CODEC = RecordCodecBuilder.create(i -> i.group(
                        FluidStack.CODEC.fieldOf("fluid").forGetter(FluidLine::fluid),
                        Codec.LONG.fieldOf("amount").forGetter(FluidLine::amount))
                .apply(i, FluidLine::new));
        static final StreamCodec<RegistryFriendlyByteBuf, FluidLine> STREAM_CODEC = StreamCodec.composite(
                FluidStack.STREAM_CODEC, FluidLine::fluid,
                ByteBufCodecs.VAR_LONG, FluidLine::amount,
                FluidLine::new);

        public FluidLine {
            // As with items, the stack keeps one unit and the real quantity is carried only in
            // amount.
            fluid = fluid.copyWithAmount(1);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof FluidLine line
                    && amount == line.amount
                    && FluidStack.isSameFluidSameComponents(fluid, line.fluid);
        }

        @Override
        public int hashCode() {
            return 31 * FluidStack.hashFluidAndComponents(fluid) + Long.hashCode(amount);
        }
    }

    /**
     * Stock awaiting one side of the dock.
     *
     * @param side      facing side index
     * @param block     the machine block the stock belongs to
     * @param items     pending item lines (one stack per line, amount beside it)
     * @param fluids    pending fluid lines
     * @param chemicals pending chemicals as their saved tags
     */
    public record Side(int side, ResourceLocation block, List<ItemLine> items, List<FluidLine> fluids, List<CompoundTag> chemicals) {
        /**
         * Side must be 0 to 5 or decoding fails. The old per-stack "items" and "fluids" lists are
         * still read, but their getters return empty lists, so saving writes only the counted-line
         * fields.
         */
        static final Codec<Side> CODEC = RecordCodecBuilder.create(i -> i.group(
                        Codec.intRange(0, 5).fieldOf("side").forGetter(Side::side),
                        ResourceLocation.CODEC.fieldOf("block").forGetter(Side::block),
                        ItemLine.CODEC.listOf().optionalFieldOf("item_lines", List.of()).forGetter(Side::items),
                        FluidLine.CODEC.listOf().optionalFieldOf("fluid_lines", List.of()).forGetter(Side::fluids),
                        CompoundTag.CODEC.listOf().optionalFieldOf("chemicals", List.of()).forGetter(Side::chemicals),
                        // The legacy per-stack lists stay readable, but are merged into counted lines.
                        ItemStack.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(side -> List.of()),
                        FluidStack.CODEC.listOf().optionalFieldOf("fluids", List.of()).forGetter(side -> List.of()))
                .apply(i, Side::decode));

        /**
         * The wire form has no legacy lists and no range check on side; Side::new still merges the
         * received lines.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Side> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Side::side,
                ResourceLocation.STREAM_CODEC, Side::block,
                ItemLine.STREAM_CODEC.apply(ByteBufCodecs.list()), Side::items,
                FluidLine.STREAM_CODEC.apply(ByteBufCodecs.list()), Side::fluids,
                ByteBufCodecs.COMPOUND_TAG.apply(ByteBufCodecs.list()), Side::chemicals,
                Side::new);

        /** Merges duplicate item and fluid lines and drops empty chemical tags. */
        public Side {
            // Pooling through a lot merges repeats: lines (stone, 10) and (stone, 5) become one
            // (stone, 15), and a line with count 0 is dropped by addItem.
            DockPendingLot lot = new DockPendingLot();
            for (ItemLine line : items) lot.addItem(line.item(), line.count());
            for (FluidLine line : fluids) lot.addFluid(line.fluid(), line.amount());
            items = itemLines(lot);
            fluids = fluidLines(lot);

            List<CompoundTag> cleaned = new ArrayList<>(chemicals.size());
            // Tags are copied so later edits to the caller's tags cannot change this record; empty
            // tags carry no chemical and are skipped.
            for (CompoundTag tag : chemicals) if (!tag.isEmpty()) cleaned.add(tag.copy());
            chemicals = List.copyOf(cleaned);
        }

        private static Side decode(
                int side, ResourceLocation block, List<ItemLine> items, List<FluidLine> fluids,
                List<CompoundTag> chemicals, List<ItemStack> legacyItems, List<FluidStack> legacyFluids) {
            // With no legacy entries the counted lines pass straight to the constructor.
            if (legacyItems.isEmpty() && legacyFluids.isEmpty()) return new Side(side, block, items, fluids, chemicals);

            List<ItemLine> mergedItems = new ArrayList<>(items);
            // Each legacy stack becomes a line of its own stack size; the constructor then merges
            // them, so (stone, 100) plus two legacy 64-stacks of stone gives (stone, 228).
            for (ItemStack item : legacyItems) if (!item.isEmpty()) mergedItems.add(new ItemLine(item, item.getCount()));
            List<FluidLine> mergedFluids = new ArrayList<>(fluids);
            for (FluidStack fluid : legacyFluids) if (!fluid.isEmpty()) mergedFluids.add(new FluidLine(fluid, fluid.getAmount()));
            return new Side(side, block, mergedItems, mergedFluids, chemicals);
        }

        static Side of(int side, ResourceLocation block, DockPendingLot lot, List<CompoundTag> tails, HolderLookup.Provider registries) {
            // Chemical tags from decoded lines come first and the unparsed tails after, the same
            // order DockPendingLot.save writes, so tails are kept across a round trip.
            List<CompoundTag> chemicals = new ArrayList<>(lot.chemicalLines().size() + tails.size());
            chemicals.addAll(lot.chemicalTags(registries));
            chemicals.addAll(tails);
            return new Side(side, block, itemLines(lot), fluidLines(lot), chemicals);
        }

        DockPendingLot lot() {
            // Only items and fluids are restored; the chemical tags must be fed back separately,
            // for example through DockPendingLot.addChemicalTag.
            DockPendingLot lot = new DockPendingLot();
            for (ItemLine line : items) lot.addItem(line.item(), line.count());
            for (FluidLine line : fluids) lot.addFluid(line.fluid(), line.amount());
            return lot;
        }

        /** Pending units of {@code stack} in this side's stock. */
        public long count(ItemStack stack) {
            // The constructor leaves at most one line per item and components, so the first match
            // is the whole pending count; the probe stack's own size is ignored.
            for (ItemLine line : items) if (ItemStack.isSameItemSameComponents(line.item(), stack)) return line.count();
            return 0;
        }

        private static List<ItemLine> itemLines(DockPendingLot lot) {
            List<ItemLine> lines = new ArrayList<>(lot.itemLines().size());
            for (DockPendingLot.Line<ItemStack> line : lot.itemLines()) {
                lines.add(new ItemLine(line.key(), line.amount()));
            }
            // Returned unmodifiable so the record's lists cannot be edited afterwards.
            return List.copyOf(lines);
        }

        private static List<FluidLine> fluidLines(DockPendingLot lot) {
            List<FluidLine> lines = new ArrayList<>(lot.fluidLines().size());
            for (DockPendingLot.Line<FluidStack> line : lot.fluidLines()) {
                lines.add(new FluidLine(line.key(), line.amount()));
            }
            return List.copyOf(lines);
        }
    }
}
