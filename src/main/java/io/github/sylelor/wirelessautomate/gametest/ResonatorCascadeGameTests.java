/*
 * Runs in-world game tests that put items into a crafting grid or a single-item input, ask the
 * server's recipe manager for a matching recipe, and check the item and count that come out. Grids
 * go through the two craft overloads, which pad the input to nine cells and turn nulls into empty
 * stacks. assertYields checks a match, while the refusal cases expect an empty Optional. Other
 * checks look up recipes by id with byKey. Each test builds its own fresh stacks, so the tests do
 * not depend on one another or on their order.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;
import io.github.sylelor.wirelessautomate.resonator.TuneCrystalRecipe;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A cascata de crafts do Ressonador no mundo de teste, de ponta a ponta: Liga crua → Placa → Fio →
 * Bobina → Lente Harmônica → Circuito de Fase → Matriz → Estabilizador → Núcleo Condensado, mais os
 * Corações do Ressonador e a Liga crua cozida no alto-forno.
 *
 * <p>Monta cada receita pelo {@linkplain RecipeManager gerenciador} do servidor e verifica o que
 * sai.</p>
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorCascadeGameTests {

    private ResonatorCascadeGameTests() {
    }

    private static ItemStack of(Item item) {
        return new ItemStack(item);
    }

    /**
     * Monta a grade 3×3 e devolve o resultado da receita casada (ou vazio). Células que faltam ou
     * são {@code null} ficam vazias.
     */
    private static Optional<ItemStack> craft(GameTestHelper helper, Item... grade) {
        // Index i is row i/3, column i%3. A shorter list only fills the first cells, so
        // craft(helper, ingot, ingot, ingot) for the plate fills just the top row and leaves the
        // other six cells empty.
        ItemStack[] stacks = new ItemStack[9];
        for (int i = 0; i < 9; i++) stacks[i] = (i < grade.length && grade[i] != null) ? of(grade[i]) : ItemStack.EMPTY;
        return craft(helper, stacks);
    }

    private static Optional<ItemStack> craft(GameTestHelper helper, ItemStack... grade) {
        // Arrays.copyOf pads with null up to nine and drops anything past nine. The loop then
        // swaps each null for ItemStack.EMPTY, so the input never holds a null cell. For example,
        // alloy passes five stacks and gets four empty cells.
        ItemStack[] stacks = Arrays.copyOf(grade, 9);
        for (int i = 0; i < 9; i++) if (stacks[i] == null) stacks[i] = ItemStack.EMPTY;
        CraftingInput input = CraftingInput.of(3, 3, Arrays.asList(stacks));
        ServerLevel level = helper.getLevel();
        // getRecipeFor yields the matching holder, and assemble builds the result from that same
        // input. When nothing matches, the Optional stays empty, which is what the refusal tests
        // check.
        return level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(holder -> holder.value().assemble(input, level.registryAccess()));
    }

    /**
     * The presence check must come first. assertTrue fails the test by throwing, so out.get() on
     * the next lines is only reached when a result exists.
     */
    private static void assertYields(GameTestHelper helper, Optional<ItemStack> out, Item expected, int count, String what) {
        helper.assertTrue(out.isPresent(), what + ": a receita não casou");
        helper.assertTrue(out.get().is(expected), what + ": saiu " + out.get());
        helper.assertValueEqual(out.get().getCount(), count, what + ": contagem");
    }

    /** Cristal de Sinal com carga cheia. */
    private static ItemStack fullSignal() {
        return ResonatorTestSupport.crystal(false, 1_000_000);
    }

    /** Cristal Lapidado com carga cheia. */
    private static ItemStack fullCut() {
        return ResonatorTestSupport.crystal(true, 1_000_000);
    }

    /** Integridade zero: o Cristal fica rachado. */
    private static ItemStack cracked(ItemStack stack) {
        // This changes the stack it receives and returns that same instance. Callers pass a
        // freshly built crystal, as in cracked(fullSignal()), so no other test input is affected.
        SignalCrystalItem.setIntegrity(stack, 0);
        return stack;
    }

    /** A Liga crua: dois Cristais, dois lingotes de ferro e um pó de redstone. */
    private static Optional<ItemStack> alloy(GameTestHelper helper, ItemStack powder0, ItemStack powder1) {
        // The five stacks fill indices 0 to 4: crystal, iron, crystal across the top, then iron
        // and redstone in the middle row. The remaining four cells come out empty.
        return craft(helper, powder0, of(Items.IRON_INGOT), powder1, of(Items.IRON_INGOT), of(Items.REDSTONE));
    }

    /**
     * A Lente Harmônica: o Lapidado no centro da grade, vidro em volta e dois diamantes.
     */
    private static Optional<ItemStack> lens(GameTestHelper helper, ItemStack cut) {
        // The crystal goes at index 4, the center. Diamonds sit at indices 1 and 7, glass fills
        // the other top and middle cells, and the bottom corners stay empty.
        ItemStack glass = of(Items.GLASS);
        return craft(helper,
                glass, of(Items.DIAMOND), glass,
                glass.copy(), cut, glass.copy(),
                null, of(Items.DIAMOND), null);
    }

    /**
     * Each step crafts from fresh single-count stacks of the earlier products taken from ModItems,
     * not from the previous result. A step's input therefore does not depend on the step before it
     * passing. The expected counts are 2 for the raw alloy, 4 for wire, 2 for circuits and 1 for
     * each other product.
     */
    @GameTest(template = "empty")
    public static void cascataRende(GameTestHelper helper) {
        assertYields(helper, alloy(helper, fullSignal(), fullSignal()), ModItems.SIGNAL_ALLOY_RAW.get(), 2, "Liga crua");
        Item ingot = ModItems.SIGNAL_ALLOY_INGOT.get();
        assertYields(helper, craft(helper, ingot, ingot, ingot), ModItems.RESONANCE_PLATE.get(), 1, "Placa");
        // The top row is copper, alloy ingot, copper. Index 3 is empty and gold sits at index 4,
        // the center.
        assertYields(helper, craft(helper, Items.COPPER_INGOT, ingot, Items.COPPER_INGOT, null, Items.GOLD_INGOT),
                ModItems.RESONANCE_WIRE.get(), 4, "Fio");
        Item wire = ModItems.RESONANCE_WIRE.get();
        // Eight wires surround an iron block at index 4.
        assertYields(helper, craft(helper, wire, wire, wire, wire, Items.IRON_BLOCK, wire, wire, wire, wire),
                ModItems.RESONANCE_COIL.get(), 1, "Bobina");
        assertYields(helper, lens(helper, fullCut()), ModItems.HARMONIC_LENS.get(), 1, "Lente");
        Item plate = ModItems.RESONANCE_PLATE.get();
        assertYields(helper, craft(helper, Items.QUARTZ, Items.REDSTONE_BLOCK, Items.QUARTZ, Items.GOLD_INGOT, plate, Items.GOLD_INGOT, Items.QUARTZ, Items.REDSTONE_BLOCK, Items.QUARTZ), ModItems.PHASE_CIRCUIT.get(), 2, "Circuito");
        Item coil = ModItems.RESONANCE_COIL.get();
        Item circuit = ModItems.PHASE_CIRCUIT.get();
        assertYields(helper, craft(helper, coil, circuit, coil, plate, ModItems.HARMONIC_LENS.get(), plate, coil, circuit, coil), ModItems.PHASE_MATRIX.get(), 1, "Matriz");
        Item matrix = ModItems.PHASE_MATRIX.get();
        // Index 7, the bottom middle cell, stays empty while four matrices fill the corners.
        assertYields(helper, craft(helper, matrix, Items.ENDER_EYE, matrix, Items.CRYING_OBSIDIAN, Items.DIAMOND_BLOCK, Items.CRYING_OBSIDIAN, matrix, null, matrix), ModItems.FIELD_STABILIZER.get(), 1, "Estabilizador");
        Item stab = ModItems.FIELD_STABILIZER.get();
        assertYields(helper, craft(helper, stab, Items.NETHERITE_BLOCK, stab, Items.NETHERITE_BLOCK, Items.NETHER_STAR, Items.NETHERITE_BLOCK, stab, Items.NETHERITE_BLOCK, stab), ModItems.CONDENSED_CORE.get(), 1, "Núcleo Condensado");
        helper.succeed();
    }

    /**
     * RESONATOR_HEARTS is looked up by tier, and the stored entry is resolved with get() to the
     * Item.
     */
    private static Item heart(RouterTier tier) {
        return ModItems.RESONATOR_HEARTS.get(tier).get();
    }

    @GameTest(template = "empty")
    public static void coracoesDoRessonador(GameTestHelper helper) {
        Item matrix = ModItems.PHASE_MATRIX.get();
        Item stab = ModItems.FIELD_STABILIZER.get();
        Item condensed = ModItems.CONDENSED_CORE.get();
        Item redstone = Items.REDSTONE_BLOCK;
        Item gold = Items.GOLD_BLOCK;
        Item netherite = Items.NETHERITE_INGOT;
        Item emerald = Items.EMERALD_BLOCK;
        Item star = Items.NETHER_STAR;
        Item block = Items.NETHERITE_BLOCK;

        // The cells are redstone at indices 0, 2, 4 and 6 with the matrix at 1, so four redstone
        // blocks in all. The negative case further down drops index 6 and leaves only three.
        assertYields(helper, craft(helper,
                   redstone, matrix, redstone,
                   null,     redstone, null,
                   redstone), heart(RouterTier.BASIC), 1, "Coração Básico");
        // Gold sits at indices 0, 2, 4 and 6, with matrices at indices 1 and 3.
        assertYields(helper, craft(helper,
                   gold,     matrix, gold,
                   matrix,   gold,   null,
                   gold), heart(RouterTier.ADVANCED), 1, "Coração Avançado");
        // Netherite ingots sit at indices 0, 2, 5 and 6, with three matrices at 1, 3 and 4.
        assertYields(helper, craft(helper,
                   netherite, matrix,    netherite,
                   matrix,    matrix,    netherite,
                   netherite), heart(RouterTier.ELITE), 1, "Coração Elite");
        // Seven emerald blocks and the stabilizer in the center fill the grid, with the star in
        // the bottom-right cell.
        assertYields(helper, craft(helper,
                   emerald, emerald, emerald,
                   emerald, stab,    emerald,
                   emerald, emerald, star), heart(RouterTier.EMERALD), 1, "Coração Esmeralda");
        // A Moldura de Liga sai sem o Allthemodium: blocos de Netherite cercando a Estrela.
        assertYields(helper, craft(helper,
                   block, block, block,
                   block, star,  block,
                   block, block, block), ModItems.ALLOY_FRAME.get(), 1, "Moldura de Liga sem o Allthemodium");
        // Ultimate: a Moldura no centro, cercada de Núcleos Condensados e Estrelas.
        Item frame    = ModItems.ALLOY_FRAME.get();
        // The frame sits at index 4, Condensed Cores at 0, 2 and 6, and stars in the five
        // remaining cells.
        assertYields(helper, craft(helper,
                   condensed, star,    condensed,
                   star,      frame,   star,
                   condensed, star,    star), heart(RouterTier.ULTIMATE), 1, "Coração Ultimate sem o Allthemodium");
        // A receita antiga, sem a Moldura, não pode mais dar o Ultimate.
        helper.assertTrue(craft(helper,
                   condensed, block,   condensed,
                   block,     star,    block,
                   condensed, block,   star).isEmpty(),
                "o Coração Ultimate saiu com a receita antiga, sem a Moldura");

        // Sem a última fileira, três blocos de redstone não bastam para o Básico.
        helper.assertTrue(craft(helper,
                   redstone, matrix, redstone,
                   null,     redstone, null).isEmpty(),
                "o Coração Básico saiu com 3 blocos de redstone");

        // Sem o Allthemodium, as receitas que dependem dele não carregam.
        RecipeManager recipes = helper.getLevel().getRecipeManager();
        // The loop includes "ultimate" even though an Ultimate heart was crafted above. That match
        // must come from a recipe stored under a different id, since this id has to resolve to
        // nothing.
        for (String tier : new String[] {"allthemodium","vibranium","unobtainium","ultimate"}) {
            helper.assertTrue(recipes.byKey(WirelessAutomate.id("resonator_heart_" + tier)).isEmpty(),
                    "a receita do Coração " + tier + " carregou sem o Allthemodium");
        }
        // As with the hearts, the frame crafted above comes from a recipe whose id is not
        // alloy_frame.
        helper.assertTrue(recipes.byKey(WirelessAutomate.id("alloy_frame")).isEmpty(),
                "a receita da Moldura de Liga do Allthemodium carregou sem ele");
        helper.succeed();
    }

    /**
     * Each case changes one thing from an accepted input. It uses a charge of 999_999 or 0 instead
     * of 1_000_000, sets integrity to 0, or puts the non-cut crystal where the lens needs the cut
     * one.
     */
    @GameTest(template = "empty")
    public static void cascataRecusaCristalGasto(GameTestHelper helper) {
        // Cristais de carga parcial, opacos ou rachados não servem.
        helper.assertTrue(alloy(helper, fullSignal(), ResonatorTestSupport.crystal(false, 999_999)).isEmpty(),
                "Liga crua com um Cristal de carga parcial");
        helper.assertTrue(alloy(helper, ResonatorTestSupport.crystal(false, 0), fullSignal()).isEmpty(),
                "Liga crua com um Opaco");
        helper.assertTrue(alloy(helper, fullSignal(), cracked(fullSignal())).isEmpty(),
                "Liga crua com um rachado");
        helper.assertTrue(lens(helper, ResonatorTestSupport.crystal(true, 999_999)).isEmpty(),
                "Lente com um Lapidado de carga parcial");
        helper.assertTrue(lens(helper, ResonatorTestSupport.crystal(true, 0)).isEmpty(),
                "Lente com um Lapidado Opaco");
        helper.assertTrue(lens(helper, cracked(fullCut())).isEmpty(),
                "Lente com um Lapidado rachado");
        // Um Cristal de Sinal no lugar do Lapidado não serve.
        helper.assertTrue(lens(helper, fullSignal()).isEmpty(),
                "Lente com um Cristal de Sinal no lugar do Lapidado");
        // As duas receitas são do tipo tune_crystal.
        RecipeManager recipes = helper.getLevel().getRecipeManager();
        // The && stops the check before holder.get() runs when an id has no recipe. The message
        // then reports that id.
        for (String id : new String[] { "signal_alloy_raw", "harmonic_lens" }) {
            Optional<RecipeHolder<?>> holder =
                    recipes.byKey(WirelessAutomate.id(id));
            helper.assertTrue(holder.isPresent()
                            && holder.get().value() instanceof TuneCrystalRecipe,
                    id + " não é tune_crystal");
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void ligaNoAltoForno(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        SingleRecipeInput raw = new SingleRecipeInput(of(ModItems.SIGNAL_ALLOY_RAW.get()));
        var blasting = level.getRecipeManager().getRecipeFor(RecipeType.BLASTING, raw, level);
        // If this fails, the test stops here by throwing, so the blasting.get() calls below only
        // run once a BlastingRecipe is known to exist.
        helper.assertTrue(blasting.isPresent() && blasting.get().value() instanceof BlastingRecipe,
                "a Liga crua sem receita de alto-forno");
        // Checking the id as well ties the match to this exact recipe, not just to any blasting
        // recipe that accepts the raw alloy.
        helper.assertValueEqual(blasting.get().id(),
                WirelessAutomate.id("signal_alloy_ingot"), "id da receita");
        // The cast is backed by the instanceof check above, since the test has already stopped if
        // that check failed.
        ItemStack out = ((BlastingRecipe) blasting.get().value()).assemble(raw, level.registryAccess());
        helper.assertTrue(out.is(ModItems.SIGNAL_ALLOY_INGOT.get()) && out.getCount() == 1, "saiu " + out);
        // E só no alto-forno: na fornalha comum não funde.
        helper.assertTrue(level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, raw, level).isEmpty(),
                "a Liga crua também funde na fornalha comum");
        helper.succeed();
    }

}
