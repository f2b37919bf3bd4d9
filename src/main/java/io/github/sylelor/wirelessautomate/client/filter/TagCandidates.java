package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.network.Chemicals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * The rows of the tags tab: the tags and the mod of the inspected item (or fluid), or, with a
 * search and nothing inspected, every tag and mod whose label contains the search.
 */
final class TagCandidates {

    /** Search results are cut to this many rows. */
    private static final int CAP = 200;

    /**
     * @param label {@code #namespace:path} or {@code @mod}
     * @param count members, or -1 when unknown
     */
    record Candidate(FilterEntry entry, String label, int count) {}

    private final FilterScreen screen;
    private final FilterMembers members;

    TagCandidates(FilterScreen screen, FilterMembers members) {
        this.screen = screen;
        this.members = members;
    }

    /** {@code search} is already stripped and lower case. */
    List<Candidate> build(String search, ItemStack inspected, FluidStack inspectedFluid) {
        if (screen.isChemical()) {
            FilterEntry typed = typedEntry(search);
            return typed == null ? List.of() : List.of(candidate(typed));
        }
        boolean fluid = screen.isFluid();
        List<Candidate> out = new ArrayList<>();
        if (fluid ? !inspectedFluid.isEmpty() : !inspected.isEmpty()) {
            // The inspected stack's own tags, then its mod.
            Set<String> tags = new TreeSet<>();
            ResourceLocation key;
            if (fluid) {
                FilterMembers.fluidTags(inspectedFluid.getFluid()).forEach(t -> tags.add(t.location().toString()));
                key = BuiltInRegistries.FLUID.getKey(inspectedFluid.getFluid());
            } else {
                inspected.getTags().forEach(t -> tags.add(t.location().toString()));
                key = BuiltInRegistries.ITEM.getKey(inspected.getItem());
            }
            for (String tag : tags) out.add(candidate(new FilterEntry.TagEntry(ResourceLocation.parse(tag), 0L)));
            out.add(candidate(new FilterEntry.ModEntry(key.getNamespace(), 0L)));
            if (!search.isEmpty()) out.removeIf(c -> !c.label().contains(strip(search)));
            return out;
        }
        if (search.isEmpty()) return out;
        String query = strip(search);
        Registry<?> registry = fluid ? BuiltInRegistries.FLUID : BuiltInRegistries.ITEM;
        if (!search.startsWith("@")) {
            registry.getTagNames().map(t -> t.location().toString()).filter(t -> ("#" + t).contains(query))
                    .sorted(Comparator.<String>comparingInt(t -> t.indexOf(query) == t.indexOf(':') + 1 ? 0 : 1)
                            .thenComparing(Comparator.naturalOrder()))
                    .limit(CAP)
                    .forEach(t -> out.add(candidate(new FilterEntry.TagEntry(ResourceLocation.parse(t), 0L))));
        }
        if (!search.startsWith("#")) {
            Set<String> mods = new TreeSet<>();
            for (ResourceLocation id : registry.keySet()) if (id.getNamespace().contains(query)) mods.add(id.getNamespace());
            for (String mod : mods) {
                if (out.size() >= CAP) break;
                out.add(candidate(new FilterEntry.ModEntry(mod, 0L)));
            }
        }
        return out;
    }

    /** The search without its {@code #} or {@code @} prefix. */
    private static String strip(String search) {
        return search.startsWith("#") || search.startsWith("@") ? search.substring(1) : search;
    }

    private Candidate candidate(FilterEntry entry) {
        int count = switch (entry) {
            case FilterEntry.TagEntry e when !screen.isChemical() ->
                    screen.isFluid() ? members.fluidMembers(e).size() : members.itemMembers(e).size();
            case FilterEntry.ModEntry e when !screen.isChemical() ->
                    screen.isFluid() ? members.fluidMembers(e).size() : members.itemMembers(e).size();
            default -> -1;
        };
        return new Candidate(entry, FilterText.entryId(entry), count);
    }

    /**
     * The entry typed exactly: {@code #tag} of a known tag, {@code @mod} of a namespace with
     * entries, or in chemical mode a known chemical id; null otherwise.
     */
    @Nullable
    FilterEntry typedEntry(String text) {
        String t = text.strip().toLowerCase(Locale.ROOT);
        if (t.length() < 2) return null;
        Registry<?> registry = screen.isFluid() ? BuiltInRegistries.FLUID : BuiltInRegistries.ITEM;
        if (t.startsWith("#")) {
            ResourceLocation id = ResourceLocation.tryParse(t.substring(1));
            if (id == null) return null;
            boolean known = screen.isChemical()
                    || registry.getTagNames().anyMatch((TagKey<?> k) -> k.location().equals(id));
            return known ? new FilterEntry.TagEntry(id, 0L) : null;
        }
        if (t.startsWith("@")) {
            String mod = t.substring(1);
            boolean known = screen.isChemical()
                    || registry.keySet().stream().anyMatch(id -> id.getNamespace().equals(mod));
            return known ? new FilterEntry.ModEntry(mod, 0L) : null;
        }
        if (screen.isChemical()) {
            ResourceLocation id = ResourceLocation.tryParse(t);
            return id != null && Chemicals.exists(id) ? new FilterEntry.ChemicalEntry(id, 0L) : null;
        }
        return null;
    }
}
