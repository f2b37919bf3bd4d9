/*
 * Works out which items or fluids a filter entry covers, so the filter screen can show them as
 * icons. Tag entries read the tag's contents from the registry, and mod entries scan the whole
 * registry for that namespace. Item and fluid entries just give back their own stack. Results are
 * cached per entry in two maps, and both maps are emptied whenever the FilterTags generation
 * changes, so tag reloads are picked up on the next lookup.
 */
package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.filter.FilterTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * What a tag or mod entry stands for, as icons: the items (or fluids) it matches, in registry
 * order. Cached per entry until the next tag reload.
 */
final class FilterMembers {

    private final FilterScreen screen;
    /**
     * Keys are entries with stock and keep set to 0, so entries that differ only in those numbers
     * share one cached list.
     */
    private final Map<FilterEntry, List<ItemStack>> items = new HashMap<>();
    private final Map<FilterEntry, List<FluidStack>> fluids = new HashMap<>();
    /**
     * The generation is taken at construction time, so a reload after that point triggers the
     * first clear.
     */
    private int generation = FilterTags.generation();

    FilterMembers(FilterScreen screen) {
        this.screen = screen;
    }

    private void checkGeneration() {
        // Both maps are cleared together, so item and fluid lists never mix two tag generations.
        if (generation != FilterTags.generation()) {
            generation = FilterTags.generation();
            items.clear();
            fluids.clear();
        }
    }

    /** The items an entry matches; an item entry is itself, other kinds have none. */
    List<ItemStack> itemMembers(FilterEntry entry) {
        checkGeneration();
        // Because of the key normalisation, an entry with any stock or keep finds the list cached
        // for the zeroed copy.
        return items.computeIfAbsent(entry.withStock(0).withKeep(0), e -> switch (e) {
            case FilterEntry.ItemEntry item -> List.of(item.stack());
            case FilterEntry.TagEntry tag -> {
                List<ItemStack> out = new ArrayList<>();
                // An unknown tag iterates as empty, which gives an empty list rather than an
                // error.
                for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM, tag.tag()))) {
                    // AIR is skipped so an empty stack never appears as an icon.
                    if (h.value() != Items.AIR) out.add(new ItemStack(h.value()));
                }
                yield List.copyOf(out);
            }
            // A mod entry scans every registered item on each cache miss and keeps those whose id
            // namespace equals the mod id.
            case FilterEntry.ModEntry mod -> BuiltInRegistries.ITEM.stream()
                    .filter(i -> i != Items.AIR && BuiltInRegistries.ITEM.getKey(i).getNamespace().equals(mod.modId()))
                    .map(ItemStack::new).toList();
            // Fluid entries and any other kind have no items.
            default -> List.of();
        });
    }

    /** The fluids an entry matches, as 1000 mB stacks. */
    List<FluidStack> fluidMembers(FilterEntry entry) {
        checkGeneration();
        return fluids.computeIfAbsent(entry.withStock(0).withKeep(0), e -> switch (e) {
            case FilterEntry.FluidEntry fluid -> List.of(fluid.stack());
            case FilterEntry.TagEntry tag -> {
                List<FluidStack> out = new ArrayList<>();
                for (Holder<Fluid> h : BuiltInRegistries.FLUID.getTagOrEmpty(TagKey.create(Registries.FLUID, tag.tag()))) {
                    // Each fluid is shown as 1000 mB; Fluids.EMPTY is skipped.
                    if (h.value() != Fluids.EMPTY) out.add(new FluidStack(h.value(), 1000));
                }
                yield List.copyOf(out);
            }
            case FilterEntry.ModEntry mod -> BuiltInRegistries.FLUID.stream()
                    .filter(f -> f != Fluids.EMPTY && BuiltInRegistries.FLUID.getKey(f).getNamespace().equals(mod.modId()))
                    .map(f -> new FluidStack(f, 1000)).toList();
            // Item entries and any other kind have no fluids.
            default -> List.of();
        });
    }

    /** The fluid tags holding {@code fluid}. */
    static Stream<TagKey<Fluid>> fluidTags(Fluid fluid) {
        // This is read straight from the fluid's built-in holder and is not cached or tied to the
        // generation check.
        return fluid.builtInRegistryHolder().tags();
    }
}
