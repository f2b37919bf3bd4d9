/*
 * Defines the sealed set of filter entry kinds, each a record holding what it matches plus its
 * stock and keep limits, and the codecs that save and send them. Filter reads entries by kind:
 * item entries are indexed per item, tag entries expand through the shared tag cache, rule entries
 * compile to predicates, mod entries compare registry namespaces, and fluid and chemical entries
 * compare directly. Every record's withStock and withKeep build a new record, which sameKey uses
 * to strip limits before comparing. CODEC picks a record codec from the kind string, and
 * STREAM_CODEC reuses that encoding on the network.
 */
package io.github.sylelor.wirelessautomate.filter;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * One line of a {@link Filter}: what it matches, plus its stock limit and keep reserve (0 = none).
 * Entries compare by value, stock and keep included; {@link #sameKey} ignores the limits.
 */
public sealed interface FilterEntry {

    /** The stock limit: extraction leaves at least this, insertion fills up to it. */
    long stock();

    /** The keep reserve: extraction never takes the last {@code keep}. */
    long keep();

    /**
     * Returns a new entry of the same kind with only the stock replaced; the receiver is left as
     * it is.
     */
    FilterEntry withStock(long stock);

    FilterEntry withKeep(long keep);

    /** The wire and save name of the kind; part of the format. */
    String kind();

    /** Whether both entries match the same thing, whatever their limits. */
    default boolean sameKey(FilterEntry other) {
        // Zeroing both limits on both sides leaves only the match key for equals; e.g.
        // ItemEntry(stone, 64, 8) and ItemEntry(stone, 0, 0) share a key, while entries of
        // different kinds never do, since each equals checks its own record type. Filter.indexOf
        // relies on this to find an existing line for the same thing.
        return withStock(0).withKeep(0).equals(other.withStock(0).withKeep(0));
    }

    record ItemEntry(ItemStack stack, long stock, long keep) implements FilterEntry {
        public ItemEntry {
            // Only the item and its components matter; the count is always 1.
            stack = stack.copyWithCount(1);
        }

        /**
         * The two-argument constructors of every record set keep to 0, i.e. no reserve.
         */
        public ItemEntry(ItemStack stack, long stock) {
            this(stack, stock, 0L);
        }

        @Override public ItemEntry withStock(long stock) { return new ItemEntry(stack, stock, keep); }
        @Override public ItemEntry withKeep(long keep) { return new ItemEntry(stack, stock, keep); }
        /**
         * Each kind string must match a case of the CODEC dispatch; "item" reaches ITEM_CODEC
         * through the default branch, so renaming another kind would send its saved entries there
         * too.
         */
        @Override public String kind() { return "item"; }

        // ItemStack has no value equality of its own.
        @Override
        public boolean equals(Object o) {
            return o instanceof ItemEntry e && e.stock == stock && e.keep == keep
                    && ItemStack.isSameItemSameComponents(e.stack, stack);
        }

        @Override
        public int hashCode() {
            // Hashes the same parts equals compares (item and components, stock, keep), so equal
            // entries hash alike, which Filter.hashCode depends on.
            return (ItemStack.hashItemAndComponents(stack) * 31 + Long.hashCode(stock)) * 31 + Long.hashCode(keep);
        }

        @Override
        public String toString() {
            return "ItemEntry[" + stack + ", stock=" + stock + ", keep=" + keep + "]";
        }
    }

    /**
     * Filter turns one tag id into both an item tag and a fluid tag of the same name, so a single
     * tag entry can match items and fluids.
     */
    record TagEntry(ResourceLocation tag, long stock, long keep) implements FilterEntry {
        public TagEntry(ResourceLocation tag, long stock) {
            this(tag, stock, 0L);
        }

        @Override public TagEntry withStock(long stock) { return new TagEntry(tag, stock, keep); }
        @Override public TagEntry withKeep(long keep) { return new TagEntry(tag, stock, keep); }
        @Override public String kind() { return "tag"; }
    }

    /** Everything whose registry namespace is {@code modId}. */
    record ModEntry(String modId, long stock, long keep) implements FilterEntry {
        /**
         * Filter tests this namespace against items, fluids and chemical ids alike.
         */
        public ModEntry(String modId, long stock) {
            this(modId, stock, 0L);
        }

        @Override public ModEntry withStock(long stock) { return new ModEntry(modId, stock, keep); }
        @Override public ModEntry withKeep(long keep) { return new ModEntry(modId, stock, keep); }
        @Override public String kind() { return "mod"; }
    }

    record FluidEntry(FluidStack stack, long stock, long keep) implements FilterEntry {
        public FluidEntry {
            // Normalizing the amount makes the stored stack, and so its saved form, independent of
            // the amount it came with; equality already ignores amount.
            stack = stack.copyWithAmount(1000);
        }

        public FluidEntry(FluidStack stack, long stock) {
            this(stack, stock, 0L);
        }

        @Override public FluidEntry withStock(long stock) { return new FluidEntry(stack, stock, keep); }
        @Override public FluidEntry withKeep(long keep) { return new FluidEntry(stack, stock, keep); }
        @Override public String kind() { return "fluid"; }

        @Override
        public boolean equals(Object o) {
            return o instanceof FluidEntry e && e.stock == stock && e.keep == keep
                    && FluidStack.isSameFluidSameComponents(e.stack, stack);
        }

        @Override
        public int hashCode() {
            // Like the item entry, hashes only what equals compares: fluid and components, then
            // stock and keep.
            return (FluidStack.hashFluidAndComponents(stack) * 31 + Long.hashCode(stock)) * 31 + Long.hashCode(keep);
        }

        @Override
        public String toString() {
            // Prints only the fluid's registered name, so entries differing just in components
            // print alike.
            return "FluidEntry[" + stack.getFluidHolder().getRegisteredName() + ", stock=" + stock + ", keep=" + keep + "]";
        }
    }

    /** A Mekanism chemical by registry id. */
    record ChemicalEntry(ResourceLocation chemical, long stock, long keep) implements FilterEntry {
        /**
         * Filter matches this id by plain equality, or by namespace through a mod entry.
         */
        public ChemicalEntry(ResourceLocation chemical, long stock) {
            this(chemical, stock, 0L);
        }

        @Override public ChemicalEntry withStock(long stock) { return new ChemicalEntry(chemical, stock, keep); }
        @Override public ChemicalEntry withKeep(long keep) { return new ChemicalEntry(chemical, stock, keep); }
        @Override public String kind() { return "chemical"; }
    }

    /** Items matching an {@link ItemRule}. */
    record RuleEntry(ItemRule rule, long stock, long keep) implements FilterEntry {
        /**
         * Record equality goes through ItemRule, whose constructor strips scope and component, so
         * rules differing only in surrounding whitespace make equal entries; an invalid rule is
         * still stored, and Filter compiles it to a test that matches nothing.
         */
        public RuleEntry(ItemRule rule, long stock) {
            this(rule, stock, 0L);
        }

        @Override public RuleEntry withStock(long stock) { return new RuleEntry(rule, stock, keep); }
        @Override public RuleEntry withKeep(long keep) { return new RuleEntry(rule, stock, keep); }
        @Override public String kind() { return "rule"; }
    }

    // ---- Codecs ------------------------------------------------------------------------------

    MapCodec<ItemEntry> ITEM_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ItemStack.CODEC.fieldOf("item").forGetter(ItemEntry::stack),
            Codec.LONG.optionalFieldOf("stock", 0L).forGetter(ItemEntry::stock),
            Codec.LONG.optionalFieldOf("keep", 0L).forGetter(ItemEntry::keep)
    ).apply(i, ItemEntry::new));

    /**
     * Each entry codec writes its match field under its own key, with stock and keep optional and
     * 0 when absent; decoding goes through the canonical constructor, so the item count and fluid
     * amount normalization also applies to loaded data.
     */
    MapCodec<TagEntry> TAG_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ResourceLocation.CODEC.fieldOf("tag").forGetter(TagEntry::tag),
            Codec.LONG.optionalFieldOf("stock", 0L).forGetter(TagEntry::stock),
            Codec.LONG.optionalFieldOf("keep", 0L).forGetter(TagEntry::keep)
    ).apply(i, TagEntry::new));

    MapCodec<ModEntry> MOD_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("mod").forGetter(ModEntry::modId),
            Codec.LONG.optionalFieldOf("stock", 0L).forGetter(ModEntry::stock),
            Codec.LONG.optionalFieldOf("keep", 0L).forGetter(ModEntry::keep)
    ).apply(i, ModEntry::new));

    MapCodec<FluidEntry> FLUID_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            FluidStack.CODEC.fieldOf("fluid").forGetter(FluidEntry::stack),
            Codec.LONG.optionalFieldOf("stock", 0L).forGetter(FluidEntry::stock),
            Codec.LONG.optionalFieldOf("keep", 0L).forGetter(FluidEntry::keep)
    ).apply(i, FluidEntry::new));

    MapCodec<ChemicalEntry> CHEMICAL_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ResourceLocation.CODEC.fieldOf("chemical").forGetter(ChemicalEntry::chemical),
            Codec.LONG.optionalFieldOf("stock", 0L).forGetter(ChemicalEntry::stock),
            Codec.LONG.optionalFieldOf("keep", 0L).forGetter(ChemicalEntry::keep)
    ).apply(i, ChemicalEntry::new));

    MapCodec<RuleEntry> RULE_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ItemRule.CODEC.fieldOf("rule").forGetter(RuleEntry::rule),
            Codec.LONG.optionalFieldOf("stock", 0L).forGetter(RuleEntry::stock),
            Codec.LONG.optionalFieldOf("keep", 0L).forGetter(RuleEntry::keep)
    ).apply(i, RuleEntry::new));

    /** Saved as a map with a {@code kind} field naming the record. */
    Codec<FilterEntry> CODEC = Codec.STRING.dispatch("kind", FilterEntry::kind, kind -> switch (kind) {
        case "tag" -> TAG_CODEC;
        case "mod" -> MOD_CODEC;
        case "fluid" -> FLUID_CODEC;
        case "chemical" -> CHEMICAL_CODEC;
        case "rule" -> RULE_CODEC;
        // Any kind string not listed, "item" included, decodes as an item entry and then fails
        // only if the map lacks an "item" field.
        default -> ITEM_CODEC;
    });

    /**
     * Built from CODEC with registry access, so stacks and other registry-dependent fields encode
     * on the buffer exactly as they are saved.
     */
    StreamCodec<RegistryFriendlyByteBuf, FilterEntry> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);
}
