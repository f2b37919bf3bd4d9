package io.github.sylelor.wirelessautomate.filter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The filters that apply to one face together: the embedded face filter first, then the filter
 * cards of its side. A resource passes only when every filter passes it; its stock and keep come
 * from the first filter with an entry for it.
 */
public final class FilterSet {

    private final List<Filter> filters;

    private FilterSet(List<Filter> filters) {
        this.filters = filters;
    }

    public static FilterSet of(Filter embedded, List<Filter> cards) {
        List<Filter> all = new ArrayList<>(cards.size() + 1);
        all.add(embedded);
        all.addAll(cards);
        return new FilterSet(List.copyOf(all));
    }

    public boolean testItem(ItemStack stack) {
        for (Filter f : filters) if (!f.testItem(stack)) return false;
        return true;
    }

    public boolean testFluid(FluidStack stack) {
        for (Filter f : filters) if (!f.testFluid(stack)) return false;
        return true;
    }

    public boolean testChemical(ResourceLocation chemical) {
        for (Filter f : filters) if (!f.testChemical(chemical)) return false;
        return true;
    }

    public long itemStock(ItemStack stack) {
        for (Filter f : filters) {
            int i = f.itemIndex(stack);
            if (i >= 0) return f.entries().get(i).stock();
        }
        return 0L;
    }

    public long itemKeep(ItemStack stack) {
        for (Filter f : filters) {
            int i = f.itemIndex(stack);
            if (i >= 0) return f.entries().get(i).keep();
        }
        return 0L;
    }

    /** Whether the filter giving the item's stock and keep counts only that variant (it matches components). */
    public boolean itemExact(ItemStack stack) {
        for (Filter f : filters) {
            if (f.itemIndex(stack) >= 0) return f.matchComponents();
        }
        return false;
    }

    public long fluidStock(FluidStack stack) {
        for (Filter f : filters) {
            int i = f.fluidIndex(stack);
            if (i >= 0) return f.entries().get(i).stock();
        }
        return 0L;
    }

    public long fluidKeep(FluidStack stack) {
        for (Filter f : filters) {
            int i = f.fluidIndex(stack);
            if (i >= 0) return f.entries().get(i).keep();
        }
        return 0L;
    }

    public long chemicalStock(ResourceLocation chemical) {
        for (Filter f : filters) {
            int i = f.chemicalIndex(chemical);
            if (i >= 0) return f.entries().get(i).stock();
        }
        return 0L;
    }

    public long chemicalKeep(ResourceLocation chemical) {
        for (Filter f : filters) {
            int i = f.chemicalIndex(chemical);
            if (i >= 0) return f.entries().get(i).keep();
        }
        return 0L;
    }
}
