/*
 * Connects the resonator categories to JEI through three entry points that JEI calls.
 * `registerCategories` creates the structure, recharge and recast categories with one shared gui
 * helper. `registerRecipes` builds one recharge and one recast recipe per crystal, a single
 * structure recipe, and one info pane per loaded tier. `registerCatalysts` attaches each loaded
 * core and a crafting table. Unloaded tiers are filtered out everywhere, so their cores, tuned
 * crystals and charged dusts never reach JEI. `catalystPairs` fills two parallel lists in which
 * index i of the cores goes with index i of the catalysts, and the recharge category depends on
 * that alignment.
 */
package io.github.sylelor.wirelessautomate.compat.jei;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ChargedDustItem;
import io.github.sylelor.wirelessautomate.resonator.CoreCatalyst;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreItem;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * JEI wiring: registers the three resonator categories, their recipes and core info panes.
 */
final class ResonatorJei {

    private ResonatorJei() {
    }

    static void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(new IRecipeCategory[]{
                new ResonatorStructureCategory(gui),
                new ResonatorRechargeCategory(gui),
                new ResonatorRecastCategory(gui)});
    }

    static void registerRecipes(IRecipeRegistration registration) {
        List<ItemStack> cores = new ArrayList<>();
        List<ItemStack> catalysts = new ArrayList<>();
        // Both lists grow in step, one entry for each accepted core and catalyst pair.
        catalystPairs(cores, catalysts);

        List<ResonatorRechargeCategory.Recharge> recharges = new ArrayList<>();
        List<ResonatorRecastCategory.Recast> recasts = new ArrayList<>();
        for (Item crystal : crystals()) {
            // `List.copyOf` gives each recipe its own unmodifiable list, although the ItemStacks
            // inside are the same objects in every recipe.
            recharges.add(ResonatorRechargeCategory.Recharge.of(crystal, List.copyOf(cores), List.copyOf(catalysts)));
            recasts.add(ResonatorRecastCategory.Recast.of(crystal));
        }
        registration.addRecipes(ResonatorRechargeCategory.TYPE, recharges);
        registration.addRecipes(ResonatorRecastCategory.TYPE, recasts);
        registration.addRecipes(ResonatorStructureCategory.TYPE,
                List.of(ResonatorStructureCategory.Structure.of()));

        // One info pane per loaded tier.
        for (RouterTier tier : loadedTiers()) {
            // Each pane is attached to the core stack carrying that tier, so it appears on that
            // exact core.
            registration.addItemStackInfo(ResonanceCoreItem.withTier(ModItems.RESONANCE_CORE.get(), tier),
                    ResonatorInfo.lines(tier));
        }
    }

    static void registerCatalysts(IRecipeCatalystRegistration registration) {
        // Every loaded core is a catalyst for both the recharge and structure categories. Recast
        // uses only the crafting table below.
        for (ItemStack core : cores()) {
            registration.addRecipeCatalysts(ResonatorRechargeCategory.TYPE, new ItemStack[]{core});
            registration.addRecipeCatalysts(ResonatorStructureCategory.TYPE, new ItemStack[]{core});
        }
        registration.addRecipeCatalysts(ResonatorRecastCategory.TYPE,
                new ItemStack[]{new ItemStack(Items.CRAFTING_TABLE)});
    }

    /** Tiers that are loaded. */
    static List<RouterTier> loadedTiers() {
        // `values()` is in declaration order and the filter keeps that order, so callers see tiers
        // from first to last.
        return Arrays.stream(RouterTier.values()).filter(RouterTier::loaded).toList();
    }

    /**
     * Returns a new list on each call, holding one core stack per loaded tier in tier order.
     */
    static List<ItemStack> cores() {
        List<ItemStack> cores = new ArrayList<>();
        for (RouterTier tier : loadedTiers()) {
            cores.add(ResonanceCoreItem.withTier(ModItems.RESONANCE_CORE.get(), tier));
        }
        return cores;
    }

    /** The signal and cut crystals plus the tuned crystal of every loaded tier. */
    private static List<Item> crystals() {
        // The list is wrapped in an ArrayList so that the tuned crystals can be appended to it.
        List<Item> crystals = new ArrayList<>(List.of(
                ModItems.SIGNAL_CRYSTAL.get(),
                ModItems.CUT_SIGNAL_CRYSTAL.get()));
        for (Map.Entry<RouterTier, DeferredItem<SignalCrystalItem>> tuned : ModItems.TUNED_CRYSTALS.entrySet()) {
            if (tuned.getKey().loaded()) {
                crystals.add(tuned.getValue().get());
            }
        }
        return crystals;
    }

    /**
     * Pairs each loaded tier's core with every candidate catalyst that {@link CoreCatalyst} accepts
     * for that tier.
     */
    private static void catalystPairs(List<ItemStack> cores, List<ItemStack> catalysts) {
        // The candidate catalysts are redstone, resonance dust and the charged dust of each loaded
        // tier. CoreCatalyst decides which of these each tier accepts.
        List<ItemStack> all = new ArrayList<>(List.of(
                new ItemStack(Items.REDSTONE),
                new ItemStack(ModItems.RESONANCE_DUST.get())));
        for (Map.Entry<RouterTier, DeferredItem<ChargedDustItem>> dust : ModItems.CHARGED_DUSTS.entrySet()) {
            if (dust.getKey().loaded()) {
                all.add(new ItemStack(dust.getValue().get()));
            }
        }

        // A core is added once for each catalyst its tier accepts, so a tier that accepts two
        // catalysts contributes two entries sharing one core stack. A tier that accepts none
        // contributes nothing and never appears in the recharge slots.
        for (RouterTier tier : loadedTiers()) {
            ItemStack core = ResonanceCoreItem.withTier(ModItems.RESONANCE_CORE.get(), tier);
            for (ItemStack catalyst : all) {
                if (CoreCatalyst.accepts(tier, catalyst)) {
                    cores.add(core);
                    catalysts.add(catalyst);
                }
            }
        }
    }
}
