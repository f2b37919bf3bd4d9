/*
 * Game tests for the crafting-grid upgrade recipe: a pattern dock item rises one tier when paired
 * with a tier card, keeps its pending contents and custom name, and refuses mismatched cards or
 * crowded grids, while the router still upgrades the same way. Each test builds stacks with dock
 * or RouterBlockItem.withTier and TierCoreItem.card, then sends them through craft. craft looks up
 * the matching crafting recipe in the test level, requires it to be a RouterUpgradeRecipe with
 * nothing left in the grid and a single-item result, and returns the assembled stack for the test
 * to inspect. Tests share no state and each ends with helper.succeed once its assertions pass.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockPendingContents;
import io.github.sylelor.wirelessautomate.item.RouterBlockItem;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.recipe.RouterUpgradeRecipe;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageBlockItem;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/// O Banco sobe a Doca contendo recursos.
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class DockBenchUpgradeGameTests {
    /**
     * Holder of static tests only, so it is never instantiated.
     */
    private DockBenchUpgradeGameTests() {
    }

    /**
     * Builds a pattern dock stack tagged with the given tier, the same tier that
     * StorageBlockItem.tierOf reads back from the result.
     */
    private static ItemStack dock(RouterTier tier) {
        return StorageBlockItem.withTier((Item) ModItems.PATTERN_DOCK.get(), tier);
    }

    /**
     * Returns the first crafting recipe that accepts the input in the test level. An empty
     * Optional means no recipe accepts the grid, which dockRefusesWrongCard relies on.
     */
    private static Optional<RecipeHolder<CraftingRecipe>> recipe(GameTestHelper helper, CraftingInput input) {
        return helper.getLevel().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel());
    }

    /// Monta {@code block + card} e devolve o que o Banco entregaria.
    private static ItemStack craft(GameTestHelper helper, ItemStack block, ItemStack card) {
        // A 2-wide, 1-high grid: block in the first slot, card in the second.
        CraftingInput input = CraftingInput.of(2, 1, java.util.List.of(block, card));

        // A missing match fails the test with both stacks named, instead of throwing a bare
        // NoSuchElementException.
        RecipeHolder<CraftingRecipe> holder = recipe(helper, input).orElseThrow(() ->
                new GameTestAssertException(block + " + " + card + " não casou"));

        // Guards against some other recipe claiming the grid; the holder id names whichever recipe
        // matched instead.
        helper.assertTrue(holder.value() instanceof RouterUpgradeRecipe,
                "casou com " + holder.id());

        // Every slot must come back empty, so both the block and the card are consumed and nothing
        // is handed back to the player.
        NonNullList<ItemStack> remaining = holder.value().getRemainingItems(input);
        helper.assertTrue(remaining.stream().allMatch(ItemStack::isEmpty),
                "sobra na grade: " + remaining);

        // The result is built from the input, and its count must be exactly 1 even though the grid
        // held two items.
        ItemStack out = holder.value().assemble(input, helper.getLevel().registryAccess());
        helper.assertTrue(out.getCount() == 1, "resultado: " + out);
        return out;
    }

    @GameTest(template = "empty")
    public static void dockUpgradesOnBench(GameTestHelper helper) {
        // Doca vazia sobe com o cartão.
        ItemStack out = craft(helper,
                dock(RouterTier.BASIC),
                TierCoreItem.card(RouterTier.ADVANCED, RouterTier.BASIC));

        helper.assertTrue(out.is(ModItems.PATTERN_DOCK.get()), "não é a Doca: " + out);
        helper.assertTrue(StorageBlockItem.tierOf(out) == RouterTier.ADVANCED, "tier: " + out);
        // An empty dock must not gain a pending component just by being upgraded.
        helper.assertFalse(out.has(ModDataComponents.PATTERN_DOCK_PENDING.get()),
                "Doca vazia ganhou pendente");

        // Cartão antigo, sem tier de origem, leva ao tier dele.
        ItemStack legacy = craft(helper,
                dock(RouterTier.BASIC),
                TierCoreItem.card(RouterTier.ELITE, null));
        // A card with a null origin tier sends the dock straight to the card's tier: BASIC jumps
        // to ELITE, skipping ADVANCED.
        helper.assertTrue(StorageBlockItem.tierOf(legacy) == RouterTier.ELITE, "cartão antigo: " + legacy);

        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void dockRefusesWrongCard(GameTestHelper helper) {
        // Nenhuma destas grades pode casar nem subir a Doca.
        java.util.List<java.util.List<ItemStack>> grids = java.util.List.of(
                // Cartão de origem diferente do tier da Doca.
                java.util.List.of(dock(RouterTier.BASIC), TierCoreItem.card(RouterTier.ELITE, RouterTier.ADVANCED)),
                java.util.List.of(dock(RouterTier.ADVANCED), TierCoreItem.card(RouterTier.ELITE, RouterTier.BASIC)),
                // Cartão antigo abaixo do tier da Doca.
                java.util.List.of(dock(RouterTier.ELITE), TierCoreItem.card(RouterTier.ADVANCED, null)),
                // Duas Docas na grade.
                java.util.List.of(dock(RouterTier.BASIC), dock(RouterTier.BASIC),
                        TierCoreItem.card(RouterTier.ADVANCED, RouterTier.BASIC)));

        // Each grid must fail twice, both in the recipe manager lookup and when calling
        // RouterUpgradeRecipe.upgraded directly.
        for (java.util.List<ItemStack> grid : grids) {
            // Width follows the grid size with a height of 1; for example, the two-dock grid
            // becomes 3 by 1.
            CraftingInput input = CraftingInput.of(grid.size(), 1, grid);

            helper.assertTrue(recipe(helper, input).isEmpty(), "casou: " + grid);
            helper.assertTrue(RouterUpgradeRecipe.upgraded(input).isEmpty(), "subiu: " + grid);
        }

        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void dockPendingSurvivesBench(GameTestHelper helper) {
        // One north side keyed to the furnace, holding 7 iron ingots and a water line. The water
        // stack itself has amount 1, but the check further down reads only the separate 500 on the
        // line.
        DockPendingContents pending = new DockPendingContents(java.util.List.of(
                new DockPendingContents.Side(Direction.NORTH.ordinal(),
                        BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE),
                        java.util.List.of(new DockPendingContents.ItemLine(new ItemStack(Items.IRON_INGOT), 7L)),
                        java.util.List.of(new DockPendingContents.FluidLine(
                                new FluidStack(Fluids.WATER, 1), 500L)),
                        java.util.List.of())));

        ItemStack basic = dock(RouterTier.BASIC);
        basic.set(ModDataComponents.PATTERN_DOCK_PENDING.get(), pending);
        basic.set(DataComponents.CUSTOM_NAME, Component.literal("Doca 1"));
        // The copy is taken before crafting so the final comparison can catch any change that
        // assemble makes to the stack in the grid.
        ItemStack before = basic.copy();

        ItemStack out = craft(helper, basic, TierCoreItem.card(RouterTier.ADVANCED, RouterTier.BASIC));

        // Subiu...
        helper.assertTrue(StorageBlockItem.tierOf(out) == RouterTier.ADVANCED, "tier: " + out);

        // ...e levou o conteúdo: item e fluido.
        DockPendingContents carried = out.get(ModDataComponents.PATTERN_DOCK_PENDING.get());
        // A null component, or a side count other than 1, means the pending data was not carried
        // over to the upgraded dock.
        helper.assertTrue(carried != null && carried.sides().size() == 1, "pendente perdido: " + carried);
        DockPendingContents.Side side = carried.sides().get(0);
        helper.assertTrue(side.items().size() == 1
                        && side.items().get(0).item().is(Items.IRON_INGOT)
                        && side.items().get(0).count() == 7L,
                "itens do pendente: " + side.items());
        helper.assertTrue(side.fluids().size() == 1 && side.fluids().get(0).amount() == 500L,
                "fluido do pendente: " + side.fluids());

        // The custom name set before crafting must survive the upgrade.
        helper.assertTrue(out.getHoverName().getString().equals("Doca 1"), "nome perdido");

        // O item da grade não pode ter sido tocado.
        helper.assertTrue(ItemStack.isSameItemSameComponents(basic, before) && basic.getCount() == 1,
                "o item da grade mudou: " + basic);

        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void routerStillUpgradesOnBench(GameTestHelper helper) {
        // O roteador continua subindo no Banco.
        ItemStack out = craft(helper,
                RouterBlockItem.withTier(ModItems.ROUTER.get(), RouterTier.BASIC),
                TierCoreItem.card(RouterTier.ADVANCED, RouterTier.BASIC));

        // The same BASIC-to-ADVANCED card must still produce a router, and its tier is read
        // through RouterBlockItem rather than StorageBlockItem.
        helper.assertTrue(out.is(ModItems.ROUTER.get()), "não é o roteador: " + out);
        helper.assertTrue(RouterBlockItem.tierOf(out) == RouterTier.ADVANCED, "tier: " + out);
        helper.succeed();
    }
}
