package io.github.sylelor.wirelessautomate.filter;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * An immutable whitelist or blacklist of {@link FilterEntry entries}, with the card's per-type
 * limit for storage views. A filter without entries passes everything, whatever its mode. The
 * first entry that matches a resource gives its stock and keep. Matching structures (item index,
 * compiled rules, tag lists) are built once on first use; tag expansions come from the shared
 * {@link TagExpansions} cache, so they follow tag reloads.
 */
public final class Filter {

    public enum ListMode { WHITELIST, BLACKLIST }

    /** At most this many entries; the editor shows the list as full there. */
    public static final int MAX_ENTRIES = 4096;

    /** An empty whitelist: passes everything. */
    public static final Filter EMPTY = new Filter(ListMode.WHITELIST, false, List.of());

    private static final Codec<ListMode> MODE_CODEC = Codec.STRING.xmap(
            s -> s.equalsIgnoreCase("blacklist") ? ListMode.BLACKLIST : ListMode.WHITELIST,
            m -> m.name().toLowerCase(Locale.ROOT));

    public static final Codec<Filter> CODEC = RecordCodecBuilder.create(i -> i.group(
            MODE_CODEC.optionalFieldOf("mode", ListMode.WHITELIST).forGetter(Filter::listMode),
            Codec.BOOL.optionalFieldOf("match_components", false).forGetter(Filter::matchComponents),
            FilterEntry.CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(Filter::entries),
            Codec.LONG.optionalFieldOf("type_limit", 0L).forGetter(Filter::typeLimit)
    ).apply(i, Filter::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, Filter> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    private final ListMode listMode;
    private final boolean matchComponents;
    private final List<FilterEntry> entries;
    private final long typeLimit;

    /** Built on first match; the filter itself never changes. */
    @Nullable
    private volatile Compiled compiled;

    public Filter(ListMode listMode, boolean matchComponents, List<FilterEntry> entries) {
        this(listMode, matchComponents, entries, 0L);
    }

    public Filter(ListMode listMode, boolean matchComponents, List<FilterEntry> entries, long typeLimit) {
        this.listMode = Objects.requireNonNull(listMode);
        this.matchComponents = matchComponents;
        this.entries = List.copyOf(entries.size() > MAX_ENTRIES ? entries.subList(0, MAX_ENTRIES) : entries);
        this.typeLimit = Math.max(0L, typeLimit);
    }

    public ListMode listMode() { return listMode; }

    /** Whether item and fluid entries compare data components too. */
    public boolean matchComponents() { return matchComponents; }

    public List<FilterEntry> entries() { return entries; }

    /** The storage card's per-type ceiling; 0 = none. */
    public long typeLimit() { return typeLimit; }

    public boolean isEmpty() { return entries.isEmpty(); }

    /** Index of the entry matching the same thing as {@code entry} (limits ignored), or -1. */
    public int indexOf(FilterEntry entry) {
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).sameKey(entry)) return i;
        return -1;
    }

    public Filter withListMode(ListMode mode) {
        return new Filter(mode, matchComponents, entries, typeLimit);
    }

    public Filter withMatchComponents(boolean match) {
        return new Filter(listMode, match, entries, typeLimit);
    }

    public Filter withEntries(List<FilterEntry> entries) {
        return new Filter(listMode, matchComponents, entries, typeLimit);
    }

    public Filter withTypeLimit(long limit) {
        return new Filter(listMode, matchComponents, entries, limit);
    }

    /** This filter alone as a set. */
    public FilterSet asSet() {
        return FilterSet.of(this, List.of());
    }

    // ---- Matching ----------------------------------------------------------------------------

    public boolean testItem(ItemStack stack) {
        return entries.isEmpty() || (itemIndex(stack) >= 0) == (listMode == ListMode.WHITELIST);
    }

    public boolean testFluid(FluidStack stack) {
        return entries.isEmpty() || (fluidIndex(stack) >= 0) == (listMode == ListMode.WHITELIST);
    }

    public boolean testChemical(ResourceLocation chemical) {
        return entries.isEmpty() || (chemicalIndex(chemical) >= 0) == (listMode == ListMode.WHITELIST);
    }

    /** The stock of the first entry matching the stack, 0 when none does. */
    public long itemStock(ItemStack stack) {
        int i = itemIndex(stack);
        return i < 0 ? 0L : entries.get(i).stock();
    }

    public long itemKeep(ItemStack stack) {
        int i = itemIndex(stack);
        return i < 0 ? 0L : entries.get(i).keep();
    }

    public long fluidStock(FluidStack stack) {
        int i = fluidIndex(stack);
        return i < 0 ? 0L : entries.get(i).stock();
    }

    public long fluidKeep(FluidStack stack) {
        int i = fluidIndex(stack);
        return i < 0 ? 0L : entries.get(i).keep();
    }

    public long chemicalStock(ResourceLocation chemical) {
        int i = chemicalIndex(chemical);
        return i < 0 ? 0L : entries.get(i).stock();
    }

    public long chemicalKeep(ResourceLocation chemical) {
        int i = chemicalIndex(chemical);
        return i < 0 ? 0L : entries.get(i).keep();
    }

    /** Tests only: the shared expansion of this filter's item tags, or null without tags. */
    @Nullable
    public Object itemTagExpansionForTests() {
        Compiled c = compiled();
        return c.itemTags == null ? null : TagExpansions.get(c.itemTags);
    }

    /** Index of the first entry matching the item, or -1. */
    int itemIndex(ItemStack stack) {
        if (stack.isEmpty() || entries.isEmpty()) return -1;
        Compiled c = compiled();
        // The first tag entry holding the item bounds the scan of the other entries.
        int best = Integer.MAX_VALUE;
        if (c.itemTags != null) {
            TagExpansions.Expansion<Item> expansion = TagExpansions.get(c.itemTags);
            int t = expansion.map().getInt(stack.getItem());
            if (t >= 0) best = c.itemTagEntry[t];
        }
        if (!matchComponents) {
            int i = c.items.getInt(stack.getItem());
            if (i >= 0 && i < best) best = i;
        }
        for (int i = 0, n = Math.min(best, entries.size()); i < n; i++) {
            if (switch (entries.get(i)) {
                case FilterEntry.ItemEntry e -> matchComponents && ItemStack.isSameItemSameComponents(e.stack(), stack);
                case FilterEntry.ModEntry e -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals(e.modId());
                case FilterEntry.RuleEntry e -> c.rules[i].test(stack);
                default -> false;
            }) return i;
        }
        return best == Integer.MAX_VALUE ? -1 : best;
    }

    /** Index of the first entry matching the fluid, or -1. */
    int fluidIndex(FluidStack stack) {
        if (stack.isEmpty() || entries.isEmpty()) return -1;
        Compiled c = compiled();
        int best = Integer.MAX_VALUE;
        if (c.fluidTags != null) {
            TagExpansions.Expansion<Fluid> expansion = TagExpansions.get(c.fluidTags);
            int t = expansion.map().getInt(stack.getFluid());
            if (t >= 0) best = c.fluidTagEntry[t];
        }
        for (int i = 0, n = Math.min(best, entries.size()); i < n; i++) {
            if (switch (entries.get(i)) {
                case FilterEntry.FluidEntry e -> matchComponents
                        ? FluidStack.isSameFluidSameComponents(e.stack(), stack)
                        : FluidStack.isSameFluid(e.stack(), stack);
                case FilterEntry.ModEntry e -> BuiltInRegistries.FLUID.getKey(stack.getFluid()).getNamespace().equals(e.modId());
                default -> false;
            }) return i;
        }
        return best == Integer.MAX_VALUE ? -1 : best;
    }

    /** Index of the first entry matching the chemical id, or -1. */
    int chemicalIndex(ResourceLocation chemical) {
        for (int i = 0; i < entries.size(); i++) {
            if (switch (entries.get(i)) {
                case FilterEntry.ChemicalEntry e -> e.chemical().equals(chemical);
                case FilterEntry.ModEntry e -> chemical.getNamespace().equals(e.modId());
                default -> false;
            }) return i;
        }
        return -1;
    }

    private Compiled compiled() {
        Compiled c = compiled;
        if (c == null) compiled = c = new Compiled(entries);
        return c;
    }

    /** The lookup structures of one entry list. */
    private static final class Compiled {
        /** First item entry per item, for filters that ignore components. */
        final Reference2IntOpenHashMap<Item> items = new Reference2IntOpenHashMap<>();
        final Predicate<ItemStack>[] rules;
        @Nullable final TagExpansions.TagList itemTags;
        @Nullable final TagExpansions.TagList fluidTags;
        /** Entry index of the n-th tag of each list. */
        final int[] itemTagEntry;
        final int[] fluidTagEntry;

        @SuppressWarnings("unchecked")
        Compiled(List<FilterEntry> entries) {
            items.defaultReturnValue(-1);
            rules = new Predicate[entries.size()];
            List<TagKey<Item>> itemKeys = new ArrayList<>();
            List<TagKey<Fluid>> fluidKeys = new ArrayList<>();
            List<Integer> tagEntries = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {
                switch (entries.get(i)) {
                    case FilterEntry.ItemEntry e -> items.putIfAbsent(e.stack().getItem(), i);
                    case FilterEntry.RuleEntry e -> rules[i] = e.rule().isValid() ? e.rule().compile() : s -> false;
                    case FilterEntry.TagEntry e -> {
                        itemKeys.add(TagKey.create(Registries.ITEM, e.tag()));
                        fluidKeys.add(TagKey.create(Registries.FLUID, e.tag()));
                        tagEntries.add(i);
                    }
                    default -> { }
                }
            }
            itemTagEntry = fluidTagEntry = tagEntries.stream().mapToInt(Integer::intValue).toArray();
            itemTags = itemKeys.isEmpty() ? null : new TagExpansions.TagList(BuiltInRegistries.ITEM, List.copyOf(itemKeys));
            fluidTags = fluidKeys.isEmpty() ? null : new TagExpansions.TagList(BuiltInRegistries.FLUID, List.copyOf(fluidKeys));
        }
    }

    // ---- Value -------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof Filter f && f.listMode == listMode
                && f.matchComponents == matchComponents && f.typeLimit == typeLimit
                && f.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(listMode, matchComponents, entries, typeLimit);
    }

    @Override
    public String toString() {
        return "Filter[" + listMode + (matchComponents ? ", components" : "")
                + (typeLimit > 0 ? ", typeLimit=" + typeLimit : "") + ", " + entries + "]";
    }
}
