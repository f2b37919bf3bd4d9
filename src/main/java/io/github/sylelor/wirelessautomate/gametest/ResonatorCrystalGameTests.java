package io.github.sylelor.wirelessautomate.gametest;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.CutCrystalRecipe;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Testes no jogo dos cristais do ressonador: carga e estado Opaco, dica, rendimento,
 * drops e geração do minério, e a receita do Lapidado, inclusive pelos codecs.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorCrystalGameTests {

    private ResonatorCrystalGameTests() {
    }

    private static String key(Component c) {
        // Translatable lines yield their translation key and any other line its rendered text, so
        // tooltip checks match on keys and not on the localized words.
        return c.getContents() instanceof TranslatableContents t ? t.getKey() : c.getString();
    }

    /** Existe alguma linha da dica com essa chave de tradução? */
    private static boolean hasLine(List<Component> lines, String translationKey) {
        return lines.stream().anyMatch(line -> key(line).equals(translationKey));
    }

    /**
     * O cristal novo nasce cheio e sem componente de carga, e gravar uma carga parcial
     * e encher de novo o faz voltar a empilhar com o novo.
     */
    @GameTest(template = "empty")
    public static void cristalNovoEstaCheioESemComponente(GameTestHelper helper) {
        var stack = new ItemStack(ModItems.SIGNAL_CRYSTAL.get());

        // A fresh crystal reports 1000000, the full charge used throughout these tests.
        helper.assertValueEqual(SignalCrystalItem.charge(stack), 1000000, "carga do cristal novo");
        helper.assertTrue(SignalCrystalItem.isFull(stack), "cristal novo está cheio");
        helper.assertFalse(SignalCrystalItem.isDull(stack), "cristal novo não está Opaco");

        SignalCrystalItem.setCharge(stack, 400000);
        helper.assertValueEqual(SignalCrystalItem.charge(stack), 400000, "carga gravada");
        // A partial charge has to be stored as a component on the stack.
        helper.assertTrue(stack.has(ModDataComponents.CRYSTAL_CHARGE.get()), "carga parcial grava o componente");

        // Going back to full (1000000) must drop the charge component entirely. A stack that still
        // carried a component holding the full value would not compare equal to a fresh crystal,
        // and so would not stack with it.
        SignalCrystalItem.setCharge(stack, 1000000);
        helper.assertTrue(
                ItemStack.isSameItemSameComponents(stack, new ItemStack(ModItems.SIGNAL_CRYSTAL.get())),
                "cheio de novo volta a empilhar com o novo (sem componente)");
        helper.succeed();
    }

    /**
     * Carga zero deixa o cristal Opaco, com o próprio nome, e empilha com outro
     * Opaco do mesmo tipo.
     */
    @GameTest(template = "empty")
    public static void cargaZeroDeixaOpacoComNomeProprioEEmpilha(GameTestHelper helper) {
        // Both the plain and the Cut crystal must follow the same Dull rules.
        for (Item item : List.of(ModItems.SIGNAL_CRYSTAL.get(), ModItems.CUT_SIGNAL_CRYSTAL.get())) {
            var a = new ItemStack(item);
            var b = new ItemStack(item);
            SignalCrystalItem.setCharge(a, 0);
            // Only b gets a negative charge, so the comparison below also proves a negative value
            // is stored the same way as zero.
            SignalCrystalItem.setCharge(b, -3);

            helper.assertTrue(SignalCrystalItem.isDull(a), "carga 0 é Opaco");
            helper.assertValueEqual(
                    key(a.getHoverName()),
                    item.getDescriptionId() + ".dull",
                    "nome do Opaco");
            // carga negativa conta como zero
            helper.assertTrue(
                    ItemStack.isSameItemSameComponents(a, b),
                    "Opacos do mesmo tipo empilham");
        }
        helper.succeed();
    }

    /**
     * A dica mostra a carga quando o cristal tem carga e, quando ele está Opaco,
     * a recarga e o rendimento.
     */
    @GameTest(template = "empty")
    public static void dicaMostraCargaOuRecarga(GameTestHelper helper) {
        // The tooltip context comes from the test level. The lines are built with no player.
        var ctx = Item.TooltipContext.of(helper.getLevel());

        // com carga, a dica mostra a carga
        var meio = new ItemStack(ModItems.SIGNAL_CRYSTAL.get());
        SignalCrystalItem.setCharge(meio, 500000);
        helper.assertTrue(
                hasLine(meio.getTooltipLines(ctx, null, TooltipFlag.NORMAL),
                        "item.wirelessautomate.signal_crystal.tooltip.charge"),
                "dica com a carga");

        // Opaco, a dica mostra a recarga e o rendimento
        var opaco = new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get());
        // Charge 0 makes this Cut crystal Dull, which switches the tooltip to the recharge and
        // yield lines.
        SignalCrystalItem.setCharge(opaco, 0);
        var linhas = opaco.getTooltipLines(ctx, null, TooltipFlag.NORMAL);

        helper.assertTrue(hasLine(linhas, "item.wirelessautomate.signal_crystal.tooltip.dull"), "dica da recarga");
        helper.assertTrue(
                hasLine(linhas, "item.wirelessautomate.cut_signal_crystal.tooltip.yield"),
                "dica do rendimento");
        helper.succeed();
    }

    /** Lapidado rende o dobro, contado em quartos. */
    @GameTest(template = "empty")
    public static void lapidadoRendeODobro(GameTestHelper helper) {
        // Yield is counted in quarters: 4 quarters for the plain crystal at the BASIC tier.
        helper.assertValueEqual(
                ModItems.SIGNAL_CRYSTAL.get().yieldQuarters(RouterTier.BASIC), 4,
                "rendimento do Cristal de Sinal, em quartos");
        // 8 quarters, twice the plain crystal's 4.
        helper.assertValueEqual(
                ModItems.CUT_SIGNAL_CRYSTAL.get().yieldQuarters(RouterTier.BASIC), 8,
                "rendimento do Lapidado, em quartos");
        helper.assertTrue(ModItems.CUT_SIGNAL_CRYSTAL.get().isCut(), "o Lapidado é lapidado");
        helper.succeed();
    }

    /**
     * Calcula os drops do bloco pela loot table, com a ferramenta dada e sem
     * entidade de bloco nem jogador.
     */
    private static List<ItemStack> drops(GameTestHelper helper, BlockState state, ItemStack tool) {
        var level = helper.getLevel();
        // Drops are computed at a fixed spot inside the test structure, converted to world
        // coordinates, with no block entity and no breaking entity.
        return Block.getDrops(state, level, helper.absolutePos(new BlockPos(1, 1, 1)), null, null, tool);
    }

    /**
     * The drop count is random, so each ore is broken this many times to sample the range; a
     * single break could land inside 1..3 by chance.
     */
    private static final int DROP_TRIES = 30;

    /** O minério, comum ou de ardósia, dá de um a três cristais em cada uma das quebras. */
    @GameTest(template = "empty")
    public static void minerioDaDeUmATresCristais(GameTestHelper helper) {
        for (var ore : List.of(ModBlocks.SIGNAL_QUARTZ_ORE, ModBlocks.DEEPSLATE_SIGNAL_QUARTZ_ORE)) {
            for (int i = 0; i < DROP_TRIES; i++) {
                var saida = drops(helper, ore.get().defaultBlockState(), new ItemStack(Items.IRON_PICKAXE));

                // All crystals from one break must come as a single stack, so the count check
                // below covers the whole drop.
                helper.assertValueEqual(saida.size(), 1, "uma pilha por quebra");
                var pilha = saida.get(0);
                helper.assertTrue(pilha.is(ModItems.SIGNAL_CRYSTAL.get()), "o minério dá Cristal de Sinal");
                helper.assertTrue(
                        pilha.getCount() >= 1 && pilha.getCount() <= 3,
                        "de 1 a 3 cristais: " + pilha.getCount());
            }
        }
        helper.succeed();
    }

    /** Toque de Seda dá o próprio minério, e não cristal nenhum. */
    @GameTest(template = "empty")
    public static void toqueDeSedaDaOMinerio(GameTestHelper helper) {
        var picareta = new ItemStack(Items.IRON_PICKAXE);
        // Silk Touch is looked up from the level's enchantment registry, since enchantments are
        // data-driven holders.
        picareta.enchant(
                helper.getLevel().registryAccess()
                        .lookupOrThrow(Registries.ENCHANTMENT)
                        .getOrThrow(Enchantments.SILK_TOUCH),
                1);

        var saida = drops(helper, ModBlocks.SIGNAL_QUARTZ_ORE.get().defaultBlockState(), picareta);

        helper.assertValueEqual(saida.size(), 1, "uma pilha");
        helper.assertTrue(saida.get(0).is(ModItems.SIGNAL_QUARTZ_ORE.get()), "Toque de Seda dá o minério");
        helper.succeed();
    }

    /** O minério pede ferramenta: a picareta de ferro serve e a de pedra não. */
    @GameTest(template = "empty")
    public static void minerioPedePicaretaDeFerro(GameTestHelper helper) {
        var ore = ModBlocks.SIGNAL_QUARTZ_ORE.get().defaultBlockState();

        helper.assertTrue(ore.requiresCorrectToolForDrops(), "precisa de ferramenta");
        // A stone pickaxe is below the tool tier the ore requires.
        helper.assertFalse(new ItemStack(Items.STONE_PICKAXE).isCorrectToolForDrops(ore), "pedra não serve");
        helper.assertTrue(new ItemStack(Items.IRON_PICKAXE).isCorrectToolForDrops(ore), "ferro serve");
        helper.succeed();
    }

    /**
     * O minério é uma {@code placed feature} registrada, e o biome modifier a põe
     * nas Planícies, na etapa dos minérios.
     */
    @GameTest(template = "empty")
    public static void minerioEntraNosBiomasDoOverworld(GameTestHelper helper) {
        // a placed feature está registrada
        RegistryAccess access = helper.getLevel().registryAccess();
        // The key must match the id under which the data-driven placed feature is registered,
        // built with the same id helper.
        var feature = ResourceKey.create(Registries.PLACED_FEATURE, WirelessAutomate.id("signal_quartz_ore"));
        helper.assertTrue(access.registryOrThrow(Registries.PLACED_FEATURE).containsKey(feature),
                "placed feature registrada");

        // e aparece entre as features de minério das Planícies, lidas do registro de biomas do mundo
        Biome plains = access.registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS).value();
        List<HolderSet<PlacedFeature>> etapas = plains.getGenerationSettings().features();
        // The feature lists are indexed by decoration step ordinal, one list per step.
        int minerios = GenerationStep.Decoration.UNDERGROUND_ORES.ordinal();

        // The list can be shorter than the number of steps. The size check turns that case into a
        // failed assertion instead of an IndexOutOfBoundsException.
        boolean presente = etapas.size() > minerios
                && etapas.get(minerios).stream().anyMatch(h -> h.is(feature));
        helper.assertTrue(
                presente,
                "o biome modifier põe o minério nas Planícies, na etapa dos minérios");
        helper.succeed();
    }

    /** Grade 3x3 em cruz: os quatro cristais nas bordas, um fragmento de ametista no centro, os cantos vazios. */
    private static CraftingInput cruz(ItemStack... cristais) {
        // Needs at least four crystals: index 0 goes to the top edge, 1 to the left, 2 to the
        // right and 3 to the bottom. Fewer throws ArrayIndexOutOfBoundsException.
        List<ItemStack> grade = new ArrayList<>(List.of(
                ItemStack.EMPTY, cristais[0], ItemStack.EMPTY,
                cristais[1], new ItemStack(Items.AMETHYST_SHARD), cristais[2],
                ItemStack.EMPTY, cristais[3], ItemStack.EMPTY));

        // The nine entries are read row by row as a 3 by 3 grid.
        return CraftingInput.of(3, 3, grade);
    }

    private static ItemStack cristal(int carga) {
        var stack = new ItemStack(ModItems.SIGNAL_CRYSTAL.get());
        SignalCrystalItem.setCharge(stack, carga);
        return stack;
    }

    /** A receita de crafting que casa com a grade, procurada como o servidor faria. */
    private static Optional<RecipeHolder<CraftingRecipe>> receita(GameTestHelper helper, CraftingInput input) {
        // Searches every crafting recipe, so an empty result means no crafting recipe at all
        // accepts the grid.
        return helper.getLevel().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel());
    }

    /** Quatro cristais cheios produzem um Lapidado cheio. */
    @GameTest(template = "empty")
    public static void quatroCristaisCheiosViramUmLapidado(GameTestHelper helper) {
        int cheio = 1000000;
        CraftingInput input = cruz(cristal(cheio), cristal(cheio), cristal(cheio), cristal(cheio));

        var achada = receita(helper, input);
        helper.assertTrue(achada.isPresent(), "a receita do Lapidado existe");

        // The output comes from assemble with the actual grid, so the charge of the result is
        // checked as crafted.
        ItemStack saida = achada.get().value().assemble(input, helper.getLevel().registryAccess());
        helper.assertTrue(saida.is(ModItems.CUT_SIGNAL_CRYSTAL.get()), "sai um Cristal Lapidado");
        helper.assertValueEqual(saida.getCount(), 1, "um só");
        // Four full crystals must produce a full Cut crystal.
        helper.assertTrue(SignalCrystalItem.isFull(saida), "sai cheio");
        helper.succeed();
    }

    /** Um Opaco ou um cristal já usado no lugar de um cheio faz a receita recusar a grade. */
    @GameTest(template = "empty")
    public static void cristalGastoOuOpacoNaoViraLapidado(GameTestHelper helper) {
        int cheio = 1000000;

        // The fourth crystal at charge 0 is Dull.
        helper.assertTrue(
                receita(helper, cruz(cristal(cheio), cristal(cheio), cristal(cheio), cristal(0))).isEmpty(),
                "um Opaco recusa a receita");
        // 999999 is one below full, so only exactly full crystals are accepted.
        helper.assertTrue(
                receita(helper, cruz(cristal(cheio), cristal(999999), cristal(cheio), cristal(cheio))).isEmpty(),
                "um cristal já usado recusa a receita");
        helper.succeed();
    }

    /**
     * Compara a receita que voltou pelo codec com a original, campo a campo, e confere
     * que ela ainda recusa o Opaco e aceita quatro cristais cheios.
     */
    private static void assertMesmaReceita(GameTestHelper helper, CutCrystalRecipe original, CutCrystalRecipe volta, String via) {
        RegistryAccess acesso = helper.getLevel().registryAccess();

        // The category is an enum, so identity comparison is enough.
        helper.assertTrue(volta.category() == original.category(), via + ": categoria");
        helper.assertValueEqual(volta.getWidth(), original.getWidth(), via + ": largura");
        helper.assertValueEqual(volta.getHeight(), original.getHeight(), via + ": altura");

        // Walks the original's ingredients by index, so the decoded recipe must have at least as
        // many; a shorter list throws instead of failing an assertion.
        for (int i = 0; i < original.getIngredients().size(); i++) {
            Ingredient a = original.getIngredients().get(i);
            Ingredient b = volta.getIngredients().get(i);
            // Compares the stacks each ingredient offers, in order, on both sides.
            helper.assertTrue(
                    ItemStack.listMatches(List.of(a.getItems()), List.of(b.getItems())),
                    via + ": ingrediente " + i);
        }

        ItemStack a = original.getResultItem(acesso);
        ItemStack b = volta.getResultItem(acesso);
        helper.assertTrue(ItemStack.isSameItemSameComponents(a, b), via + ": resultado");
        // isSameItemSameComponents ignores the stack size, so the count is checked separately.
        helper.assertValueEqual(b.getCount(), a.getCount(), via + ": contagem");

        // e a receita voltou a funcionar, não só a se parecer
        helper.assertTrue(
                !volta.matches(cruz(cristal(1000000), cristal(1000000),
                        cristal(1000000), cristal(0)), helper.getLevel()),
                via + ": recusa o Opaco");
        helper.assertTrue(
                volta.matches(cruz(cristal(1000000), cristal(1000000),
                        cristal(1000000), cristal(1000000)), helper.getLevel()),
                via + ": aceita quatro cheios");
    }

    /** A receita do Lapidado volta igual pelo codec de rede e pelo de JSON. */
    @GameTest(template = "empty")
    public static void receitaDoLapidadoVoltaPelosCodecs(GameTestHelper helper) {
        RegistryAccess acesso = helper.getLevel().registryAccess();

        var holder = helper.getLevel().getRecipeManager().byKey(WirelessAutomate.id("cut_signal_crystal"));
        helper.assertTrue(holder.isPresent() && holder.get().value() instanceof CutCrystalRecipe,
                "a receita carregada é a do tipo próprio");
        // The cast cannot fail here: assertTrue throws and ends the test when the recipe is
        // missing or of another type.
        CutCrystalRecipe original = (CutCrystalRecipe) holder.get().value();

        // The buffer grows as needed; decoding reads from the same buffer starting where encoding
        // began, in the same order.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), acesso);
        CutCrystalRecipe.STREAM_CODEC.encode(buf, original);
        assertMesmaReceita(helper, original, CutCrystalRecipe.STREAM_CODEC.decode(buf), "stream");

        // Registry-aware ops let registry-bound values such as items in ingredients and result be
        // written by id.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, acesso);
        // getOrThrow turns an encode or parse error into an exception that fails the test.
        var json = CutCrystalRecipe.MAP_CODEC.codec().encodeStart(ops, original).getOrThrow();
        assertMesmaReceita(helper, original, CutCrystalRecipe.MAP_CODEC.codec().parse(ops, json).getOrThrow(), "json");
        helper.succeed();
    }
}
