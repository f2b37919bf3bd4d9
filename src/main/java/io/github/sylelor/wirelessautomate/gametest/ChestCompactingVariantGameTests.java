/*
 * Checks the storage chest's compacting upgrade when iron and gold chains are tied into one
 * variant group, where stock from any chain in the group is converted into the group's preferred
 * chain. Every batch test calls linkIronAndGold first: it links the two chains only if they are
 * not already linked, increments the shared linkUsers counter, and registers a listener whose
 * release call rebuilds the chains once the last of those tests has passed or failed. Most tests
 * place a chest, install rules through the ChestCompactingGameTests helpers, insert stock and then
 * wait until assertForms matches. Others open a menu with a container id and send
 * CompactingRulePayload requests through CompactingPanel.handle, which must carry that same id.
 * They then compare the stored rules, or the state rows the panel builds after broadcastChanges.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.menu.CompactingPanel;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.packet.CompactingRulePayload;
import io.github.sylelor.wirelessautomate.packet.CompactingStatePayload;
import io.github.sylelor.wirelessautomate.storage.ItemStorageHandler;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingChain;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingChains;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingMode;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingRules;
import io.github.sylelor.wirelessautomate.storage.upgrade.VariantGroup;
import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ChestCompactingVariantGameTests {

    /**
     * Every test that calls linkIronAndGold carries this batch so they run together and share one
     * link; the two tests without it never touch the group.
     */
    private static final String BATCH = "wirelessautomate_compactacao_variantes";
    /**
     * Position of the chest, relative to each test's structure.
     */
    private static final BlockPos A = new BlockPos(0, 1, 0);

    /**
     * The DEFAULT rules do not convert stock (desligadaNaoTroca relies on that), so any test that
     * expects conversion starts from this COMPRESS copy.
     */
    private static final CompactingRules COMPRESS = CompactingRules.DEFAULT
            .withMode(CompactingMode.COMPRESS);

    /**
     * Incremented once per linkIronAndGold call and decremented by release; the rebuild runs only
     * when it falls back to zero.
     */
    private static int linkUsers; // quantos testes mantem o casamento subido

    /**
     * Result stack of count items from the given ingredients, with an empty group name and MISC
     * category; NonNullList.of takes Ingredient.EMPTY only as its default element.
     */
    private static ShapelessRecipe shapeless(Item res, int count, Ingredient... ings) {
        return new ShapelessRecipe("", CraftingBookCategory.MISC, new ItemStack(res, count),
                NonNullList.of(Ingredient.EMPTY, ings));
    }

    /** O par so entra quando alguma receita de volta desfaz a ida confirmada. */
    @GameTest(template = "empty")
    public static void algumaReceitaAchaACadeiaDoOutroMod(GameTestHelper helper) {
        // Volta: bloco de ferro ou de ouro -> 9 lingotes de ouro.
        Ingredient ironOrGold = Ingredient.of(Items.IRON_BLOCK, Items.GOLD_BLOCK);
        // A back recipe that accepts the iron block but yields gold ingots, so on its own it
        // cannot undo a forward recipe that produces an iron block from iron ingots.
        ShapelessRecipe chenIn = shapeless(Items.GOLD_INGOT, 9, ironOrGold);
        // Volta: bloco de ferro -> 9 lingotes de ferro.
        ShapelessRecipe tafeIn = shapeless(Items.IRON_INGOT, 9,
                Ingredient.of(Items.IRON_BLOCK));

        /* A ida: oito bordas de ferro ou ouro em volta de um centro FIXO de
         * ferro, dando o bloco de ferro. */
        Ingredient border = Ingredient.of(Items.IRON_INGOT, Items.GOLD_INGOT);
        // Only the centre slot is pinned to iron, so nine gold ingots never fill the grid.
        Ingredient center = Ingredient.of(Items.IRON_INGOT);
        // Row-major 3x3 grid: index 4 is the centre, and the other eight are borders.
        NonNullList<Ingredient> cross = NonNullList.of(Ingredient.EMPTY,
                border, border, border, border, center, border, border, border, border);
        // The only forward recipe: eight borders around the iron centre craft one iron block.
        CraftingRecipe tafeOut = new ShapedRecipe("", CraftingBookCategory.MISC,
                new ShapedRecipePattern(3, 3, cross, Optional.empty()),
                new ItemStack(Items.IRON_BLOCK));

        List<CompactingChains.Forward> forwards = List.of(CompactingChains.Forward.of(tafeOut));
        // Each pair lists the small item, the big item and the count 9; the gold pair points at
        // the iron block on purpose, so the forward recipe must reject it.
        CompactingChains.Pair iron = new CompactingChains.Pair(Items.IRON_INGOT, Items.IRON_BLOCK, 9);
        CompactingChains.Pair gold = new CompactingChains.Pair(Items.GOLD_INGOT, Items.IRON_BLOCK, 9);

        // With tafeIn in the list, one back recipe turns the iron block into exactly nine iron
        // ingots, so the iron pair is confirmed even though chenIn comes first and fails.
        helper.assertTrue(CompactingChains.confirms(iron, List.of(chenIn, tafeIn), forwards, helper.getLevel()),
                "a volta pela segunda receita n\u00e3o fechou");
        // chenIn matches the block but gives gold ingots, and a wrong back result is not enough.
        helper.assertFalse(CompactingChains.confirms(iron, List.of(chenIn), forwards, helper.getLevel()),
                "sem a receita pr\u00f3pria de volta, o par entrou");
        // Fails at the forward step: the fixed iron centre rejects nine gold ingots before any
        // back recipe is tried.
        helper.assertFalse(CompactingChains.confirms(gold, List.of(chenIn), forwards, helper.getLevel()),
                "9 de ouro n\u00e3o fazem o bloco de ferro com o centro fixo");
        // A null forward list is treated like one with no recipes, and the pair is refused.
        helper.assertFalse(CompactingChains.confirms(iron, List.of(tafeIn), null, helper.getLevel()),
                "sem receita de ida");
        helper.succeed();
    }

    /** Liga as cadeias do ferro e do ouro num grupo; o ULTIMO teste a terminar
     * reconstroi as cadeias. */
    private static VariantGroup linkIronAndGold(GameTestHelper helper) {
        // chainOf returns null for an item with no chain, which the next assertion turns into a
        // clear failure.
        CompactingChain iron = chainOf(Items.IRON_INGOT);
        CompactingChain gold = chainOf(Items.GOLD_INGOT);
        helper.assertTrue(iron != null && gold != null, "sem as cadeias do ferro e do ouro");
        // The tests map forms across chains by position (iron block to gold block, iron ingot to
        // gold ingot), so both chains must have the same number of forms.
        helper.assertValueEqual(iron.forms().length, gold.forms().length,
                "o ferro e o ouro com formas diferentes");
        // Forms run from smallest to largest: nugget, ingot, block.
        List<Item> ironForms = List.of(iron.forms());
        List<Item> goldForms = List.of(gold.forms());
        helper.assertValueEqual(ironForms,
                List.of(Items.IRON_NUGGET, Items.IRON_INGOT, Items.IRON_BLOCK), "as formas do ferro");
        helper.assertValueEqual(goldForms,
                List.of(Items.GOLD_NUGGET, Items.GOLD_INGOT, Items.GOLD_BLOCK), "as formas do ouro");

        // Liga SO se ainda nao estiver ligado: o segundo teste a entrar nao pode
        // desfazer o grupo que o primeiro ja esta exercitando.
        if (CompactingChains.get().groupOf(iron) == null
                || CompactingChains.get().groupOf(iron) != CompactingChains.get().groupOf(gold)) {
            // Reached when iron has no group yet, or when its group is not gold's; the first test
            // links, and later tests reuse that group.
            CompactingChains.linkVariantsForTest(iron, gold);
        }
        // Counted even when the link was skipped above, because each caller's listener calls
        // release exactly once.
        linkUsers++;
        // Captured so the listener can still reach the level when the test ends.
        final GameTestHelper ref = helper;
        // Both the pass and the fail path call release, so a failing test still gives up its
        // share; the structure-loaded and rerun callbacks do nothing.
        helper.testInfo.addListener(new GameTestListener() {
            @Override
            public void testStructureLoaded(GameTestInfo info) {}

            @Override
            public void testPassed(GameTestInfo info, GameTestRunner runner) {
                release(ref);
            }

            @Override
            public void testFailed(GameTestInfo info, GameTestRunner runner) {
                release(ref);
            }

            @Override
            public void testAddedForRerun(GameTestInfo oldInfo, GameTestInfo newInfo,
                    GameTestRunner runner) {}
        });
        // The same group object for every caller while the link lasts, holding both chains in
        // alphabetical order.
        return CompactingChains.get().groupOf(iron);
    }

    /**
     * Pre-decrement: with three tests running, the counts go 3, 2, 1, 0, so only the last test to
     * finish calls rebuild.
     */
    private static void release(GameTestHelper ref) {
        if (--linkUsers == 0) {
            // Rebuilds the chains from the server, and only after no running test is still using
            // the link.
            CompactingChains.rebuild(ref.getLevel().getServer());
        }
    }

    /**
     * Looks up the current chain registry each time, so it sees the registry as it stands after
     * linking.
     */
    private static CompactingChain chainOf(Item item) {
        return CompactingChains.get().chainOf(item);
    }

    /** O valor da conta em pepitas: nada pode sumir NEM nascer na troca. */
    private static long nuggets(StorageChestBlockEntity be) {
        // Nugget = 1, ingot = 9, block = 81 for both metals, summed in long; for example, 2 blocks
        // plus 1 ingot = 162 + 9 = 171.
        return ChestCompactingGameTests.count(be, Items.IRON_NUGGET)
                + ChestCompactingGameTests.count(be, Items.GOLD_NUGGET)
                + 9L * (ChestCompactingGameTests.count(be, Items.IRON_INGOT)
                        + ChestCompactingGameTests.count(be, Items.GOLD_INGOT))
                + 81L * (ChestCompactingGameTests.count(be, Items.IRON_BLOCK)
                        + ChestCompactingGameTests.count(be, Items.GOLD_BLOCK));
    }

    /**
     * Checks only the items listed; anything missing from the map may hold any amount. Inside
     * thenWaitUntil a mismatch throws and is retried until the timeout.
     */
    private static void assertForms(GameTestHelper helper, StorageChestBlockEntity be,
            Map<Item, Long> expected) {
        for (var e : expected.entrySet()) {
            helper.assertValueEqual(ChestCompactingGameTests.count(be, e.getKey()), e.getValue(),
                    e.getKey().toString());
        }
    }

    // --- as escolhas --------------------------------------------------------

    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void preferidaPadraoEAPrimeiraEmOrdemAlfabetica(GameTestHelper helper) {
        // Only the group is used here; no chest is placed.
        VariantGroup group = linkIronAndGold(helper);
        // As cadeias do grupo seguem a ordem alfabetica: "gold" vem antes de "iron".
        helper.assertValueEqual(group.chains().get(0), chainOf(Items.GOLD_INGOT), "a primeira do grupo");
        // With no choice stored, the preferred chain is the first in the group, which is gold.
        helper.assertValueEqual(CompactingRules.DEFAULT.preferredOf(group), chainOf(Items.GOLD_INGOT),
                "a preferida padr\u00e3o");

        // withPreferred returns rules holding the choice; DEFAULT is still compared without it
        // above.
        CompactingRules chosen = CompactingRules.DEFAULT.withPreferred(group, chainOf(Items.IRON_INGOT));
        helper.assertValueEqual(chosen.preferredOf(group), chainOf(Items.IRON_INGOT), "a escolha n\u00e3o valeu");
        // Choosing gold for the same group replaces the iron choice, so the preferred set stays at
        // one entry instead of two.
        helper.assertValueEqual(chosen.withPreferred(group, chainOf(Items.GOLD_INGOT)).preferred().size(), 1,
                "a escolha anterior ficou no conjunto");
        helper.succeed();
    }

    // --- as variantes entram no trilho --------------------------------------

    /** Os lingotes de ferro viram a variante preferida (o ouro) e compactam. */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void variantesViramAPreferidaECompactam(GameTestHelper helper) {
        VariantGroup group = linkIronAndGold(helper);
        StorageChestBlockEntity be = ChestCompactingGameTests.chest(helper, A, RouterTier.ELITE);
        ChestCompactingGameTests.putUpgrade(be,
                COMPRESS.withPreferred(group, chainOf(Items.GOLD_INGOT)));
        // Nine iron ingots go to gold as the preferred chain, and COMPRESS then packs the 9 gold
        // ingots into 1 gold block.
        be.storage().insert(new ItemStack(Items.IRON_INGOT), 9, false);

        helper.startSequence()
                .thenWaitUntil(() -> assertForms(helper, be, Map.of(
                        Items.GOLD_BLOCK, 1L,
                        Items.IRON_INGOT, 0L,
                        Items.IRON_BLOCK, 0L,
                        Items.GOLD_INGOT, 0L)))
                .thenSucceed();
    }

    /** Trocar a preferida <b>leva os itens</b> para a nova variante. */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 150)
    public static void trocarAPreferidaLevaOsItens(GameTestHelper helper) {
        VariantGroup group = linkIronAndGold(helper);
        StorageChestBlockEntity be = ChestCompactingGameTests.chest(helper, A, RouterTier.ELITE);
        ChestCompactingGameTests.putUpgrade(be,
                COMPRESS.withPreferred(group, chainOf(Items.GOLD_INGOT)));

        // 18 iron ingots become 18 gold ingots, which pack into 2 gold blocks.
        be.storage().insert(new ItemStack(Items.IRON_INGOT), 18, false);
        // The second wait can only pass after the first state is reached and the preference has
        // moved to iron: 2 gold blocks must end as 2 iron blocks, with no gold left at any form.
        helper.startSequence()
                .thenWaitUntil(() -> assertForms(helper, be, Map.of(
                        Items.GOLD_BLOCK, 2L,
                        Items.IRON_INGOT, 0L)))
                .thenExecute(() -> ChestCompactingGameTests.putUpgrade(be,
                        COMPRESS.withPreferred(group, chainOf(Items.IRON_INGOT))))
                // desfeito pelo ANTIGO, refeito pelo NOVO: nada some.
                .thenWaitUntil(() -> assertForms(helper, be, Map.of(
                        Items.IRON_BLOCK, 2L,
                        Items.GOLD_BLOCK, 0L,
                        Items.GOLD_INGOT, 0L)))
                .thenSucceed();
    }

    /** O alvo vale <b>pela forma</b>: o alvo do lingote de ferro vale no lingote
     * da variante preferida. */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void alvoValePelaFormaNaVariantePreferida(GameTestHelper helper) {
        VariantGroup group = linkIronAndGold(helper);
        StorageChestBlockEntity be = ChestCompactingGameTests.chest(helper, A, RouterTier.ELITE);
        // The target is set on the iron chain at the ingot form, and the group then prefers gold.
        CompactingRules target = COMPRESS
                .withTarget(chainOf(Items.IRON_INGOT), Items.IRON_INGOT)
                .withPreferred(group, chainOf(Items.GOLD_INGOT));
        // hasOwn on the gold chain proves that the target applies to the preferred variant by form
        // position, not to the iron chain alone.
        helper.assertTrue(target.hasOwn(chainOf(Items.GOLD_INGOT)),
                "o alvo do ferro n\u00e3o vale no ouro");
        ChestCompactingGameTests.putUpgrade(be, target);
        // Two iron blocks are converted to gold and split down to the ingot target: 2 × 9 = 18
        // gold ingots, with no block of either metal left.
        be.storage().insert(new ItemStack(Items.IRON_BLOCK), 2, false);

        helper.startSequence()
                .thenWaitUntil(() -> assertForms(helper, be, Map.of(
                        Items.GOLD_INGOT, 18L,
                        Items.IRON_BLOCK, 0L,
                        Items.GOLD_BLOCK, 0L)))
                .thenSucceed();
    }

    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void desligadaNaoTroca(GameTestHelper helper) {
        VariantGroup group = linkIronAndGold(helper);
        // The rules keep DEFAULT's mode and only add a preference, so the counts below must not
        // move.
        StorageChestBlockEntity be = ChestCompactingGameTests.chest(helper, A, RouterTier.ELITE);
        ChestCompactingGameTests.putUpgrade(be,
                CompactingRules.DEFAULT.withPreferred(group, chainOf(Items.GOLD_INGOT)));
        be.storage().insert(new ItemStack(Items.IRON_INGOT), 9, false);
        be.storage().insert(new ItemStack(Items.GOLD_INGOT), 5, false);

        // Three idle ticks give the upgrade time to act; then a single check runs instead of a
        // retry loop, so any change fails the test.
        helper.startSequence().thenIdle(3)
                .thenExecute(() -> assertForms(helper, be, Map.of(
                        Items.IRON_INGOT, 9L,
                        Items.GOLD_INGOT, 5L,       // parado, do jeito que entrou
                        Items.GOLD_BLOCK, 0L,
                        Items.IRON_BLOCK, 0L)))
                .thenSucceed();
    }

    /** O limite conta o GRUPO: o ouro que os lingotes de ferro viraram ainda
     * vale para o limite de 100 lingotes de ferro. */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void limiteDeEstoqueContaOGrupo(GameTestHelper helper) {
        VariantGroup group = linkIronAndGold(helper);
        StorageChestBlockEntity be = ChestCompactingGameTests.chest(helper, A, RouterTier.ELITE);
        // Whitelist entry for iron ingots with 100 as its count, the limit this test relies on.
        be.setFilter(new Filter(Filter.ListMode.WHITELIST, false,
                List.of(new FilterEntry.ItemEntry(new ItemStack(Items.IRON_INGOT), 100))));
        ChestCompactingGameTests.putUpgrade(be,
                COMPRESS.withPreferred(group, chainOf(Items.GOLD_INGOT)));

        // Pelo handler, ate o limite do filtro.
        ItemStorageHandler h = be.handler();
        // 64 and then 36 go through the item handler; both must be fully accepted (empty
        // remainder), which fills the 100 exactly.
        helper.assertTrue(
                h.insertItem(h.getSlots() - 1, new ItemStack(Items.IRON_INGOT, 64), false).isEmpty(),
                "primeira pilha");
        helper.assertTrue(
                h.insertItem(h.getSlots() - 1, new ItemStack(Items.IRON_INGOT, 36), false).isEmpty(),
                "at\u00e9 o limite");

        ItemStack ironIngot = new ItemStack(Items.IRON_INGOT);
        // 100 iron ingots become gold and pack greedily: 100 = 11 × 9 + 1, so 11 gold blocks and 1
        // gold ingot.
        helper.startSequence()
                .thenWaitUntil(() -> assertForms(helper, be, Map.of(
                        Items.GOLD_BLOCK, 11L,     // 11 blocos + 1 lingote = 100 lingotes
                        Items.GOLD_INGOT, 1L,
                        Items.IRON_INGOT, 0L)))
                .thenExecute(() -> {
                    // stockCount for iron ingots counts the whole group in ingot units: 11 × 9 + 1
                    // = 100, although no iron is stored.
                    helper.assertValueEqual(be.storage().stockCount(ironIngot, false), 100L,
                            "o grupo vale 100 lingotes");
                    // The flag is true here, unlike the false used for real inserts, and the
                    // result must be 0: the 101st ingot is refused because gold counts toward the
                    // iron limit.
                    helper.assertValueEqual(be.storage().insert(ironIngot, 1L, true), 0L,
                            "o 101\u00ba \u00e9 recusado");
                })
                .thenSucceed();
    }

    /** Na troca para a variante preferida nada some e nada nasce: o valor em
     * pepitas se mantem. */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void nadaSomeNaTroca(GameTestHelper helper) {
        VariantGroup group = linkIronAndGold(helper);
        StorageChestBlockEntity be = ChestCompactingGameTests.chest(helper, A, RouterTier.ELITE);
        be.storage().insert(new ItemStack(Items.IRON_NUGGET), 5, false);
        // Trailing comments give the running value in nuggets: 5 + 20 × 9 = 185.
        be.storage().insert(new ItemStack(Items.IRON_INGOT), 20, false);  // 185
        be.storage().insert(new ItemStack(Items.IRON_BLOCK), 2, false);   // 347
        be.storage().insert(new ItemStack(Items.GOLD_INGOT), 3, false);   // 374
        be.storage().insert(new ItemStack(Items.GOLD_NUGGET), 7, false);  // 381
        // Taken before the upgrade is installed, so no conversion can have happened yet.
        long before = nuggets(be);
        long total = be.storage().total();
        helper.assertValueEqual(before, 381L, "a conta de antes");

        ChestCompactingGameTests.putUpgrade(be,
                COMPRESS.withPreferred(group, chainOf(Items.GOLD_INGOT)));
        // Everything moves to gold and packs greedily: 381 = 4 × 81 + 6 × 9 + 3, so 4 blocks, 6
        // ingots and 3 nuggets, and every iron form reaches zero.
        helper.startSequence()
                .thenWaitUntil(() -> assertForms(helper, be, Map.of(
                        Items.GOLD_BLOCK, 4L,
                        Items.GOLD_INGOT, 6L,
                        Items.GOLD_NUGGET, 3L,
                        Items.IRON_NUGGET, 0L,
                        Items.IRON_INGOT, 0L,
                        Items.IRON_BLOCK, 0L)))
                .thenExecute(() -> {
                    // Value check in nuggets: 324 + 54 + 3 = 381, the same as before.
                    helper.assertValueEqual(nuggets(be), before, "o valor em pepitas mudou");
                    // Compacting may only lower the stored total measured by total(); it must
                    // never raise it.
                    helper.assertTrue(be.storage().total() <= total, "o total cresceu");
                })
                .thenSucceed();
    }

    // --- a API a mais ---------------------------------------------------------

    private static CompactingRulePayload prefer(int id, Item item) {
        // A PREFER request for the given container id, carrying an item.
        return CompactingRulePayload.target(id, CompactingRulePayload.Kind.PREFER, item);
    }

    /** O pedido PREFER marca a preferida do grupo, e a escolha anterior SAI do
     * conjunto. */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void preferidaPeloPayload(GameTestHelper helper) {
        VariantGroup group = linkIronAndGold(helper);
        StorageChestBlockEntity be = ChestCompactingGameTests.chest(helper, A, RouterTier.ELITE);
        ChestCompactingGameTests.putUpgrade(be, CompactingRules.DEFAULT);
        ServerPlayer player = ChestCompactingGameTests.playerAt(helper, be);
        // Opens the chest menu with container id 92, which the payloads must repeat to be
        // accepted.
        ChestCompactingGameTests.open(player, be, 92);

        // The iron nugget is the base (smallest form) of the iron chain; the choice is stored as
        // the iron chain, checked through its ingot.
        helper.assertTrue(CompactingPanel.handle(player, prefer(92, Items.IRON_NUGGET)),
                "a base do ferro recusada");
        CompactingRules rules = ChestCompactingGameTests.rulesOf(be);
        helper.assertValueEqual(rules.preferredOf(group), chainOf(Items.IRON_INGOT),
                "o ferro n\u00e3o virou a preferida");

        // OUTRA BASE do mesmo grupo: a escolha do ferro SAI do conjunto, que
        // guarda uma preferida so por grupo.
        helper.assertTrue(CompactingPanel.handle(player, prefer(92, Items.GOLD_NUGGET)),
                "a base do ouro recusada");
        rules = ChestCompactingGameTests.rulesOf(be);
        helper.assertValueEqual(rules.preferredOf(group), chainOf(Items.GOLD_INGOT),
                "o ouro n\u00e3o virou a preferida");
        helper.assertValueEqual(rules.preferred().size(), 1,
                "a escolha do ferro ficou");

        // So a base da cadeia e aceita; o resto e recusado.
        helper.assertTrue(!CompactingPanel.handle(player, prefer(92, Items.IRON_INGOT)),
                "uma forma acima da base aceita");
        helper.assertTrue(!CompactingPanel.handle(player, prefer(92, Items.DIAMOND)),
                "cadeia sem variante aceita");
        helper.assertTrue(!CompactingPanel.handle(player, prefer(92, Items.STONE)),
                "item fora das cadeias aceito");
        helper.assertTrue(!CompactingPanel.handle(player,
                CompactingRulePayload.of(92, CompactingRulePayload.Kind.PREFER)),
                "pedido sem item aceito");
        helper.assertTrue(!CompactingPanel.handle(player, prefer(93, Items.IRON_NUGGET)),
                "outro containerId aceito");

        // Nenhum pedido recusado mexeu nas regras.
        helper.assertValueEqual(ChestCompactingGameTests.rulesOf(be), rules,
                "um pedido recusado mudou as regras");
        helper.succeed();
    }

    // --- a preferida por grupo ---------------------------------------------

    /** A escolha da regra e POR GRUPO: marcar a preferida de outro grupo nao
     * mexe na do primeiro. */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void preferidaDeOutroGrupoNaoMexeNaPrimeira(GameTestHelper helper) {
        // The iron-gold group, still counted through linkUsers.
        VariantGroup iron = linkIronAndGold(helper);
        // The raw metals' own chains, separate from the iron-gold group.
        CompactingChain rawIron = chainOf(Items.RAW_IRON);
        CompactingChain rawGold = chainOf(Items.RAW_GOLD);
        helper.assertTrue(rawIron != null && rawGold != null,
                "sem as cadeias do ferro e do ouro crus");
        // Liga os crus se ainda nao estiverem ligados.
        if (CompactingChains.get().groupOf(rawIron) == null) {
            CompactingChains.linkVariantsForTest(rawIron, rawGold);
        }
        VariantGroup raw = CompactingChains.get().groupOf(rawIron);
        helper.assertTrue(raw != null && raw != iron, "o grupo dos crus");

        StorageChestBlockEntity be = ChestCompactingGameTests.chest(helper, A, RouterTier.ELITE);
        ChestCompactingGameTests.putUpgrade(be, CompactingRules.DEFAULT);
        ServerPlayer player = ChestCompactingGameTests.playerAt(helper, be);
        ChestCompactingGameTests.open(player, be, 94);

        helper.assertTrue(CompactingPanel.handle(player, prefer(94, Items.IRON_NUGGET)),
                "a base do ferro recusada");
        // Raw gold is taken as the base of its chain here, so the request picks raw gold for the
        // raw group alone.
        helper.assertTrue(CompactingPanel.handle(player, prefer(94, Items.RAW_GOLD)),
                "a base do ouro cru recusada");
        CompactingRules rules = ChestCompactingGameTests.rulesOf(be);
        helper.assertValueEqual(rules.preferredOf(iron), chainOf(Items.IRON_INGOT),
                "a escolha do ferro mudou");
        helper.assertValueEqual(rules.preferredOf(raw), rawGold,
                "a escolha do ouro cru n\u00e3o valeu");
        // One entry per group: iron in the iron-gold group and raw gold in the raw group.
        helper.assertValueEqual(rules.preferred().size(), 2, "uma preferida por grupo");
        helper.succeed();
    }

    /** A preferida conta no MESMO teto de 256 entradas das demais regras. */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void preferidaAlemDoTetoERecusada(GameTestHelper helper) {
        linkIronAndGold(helper);
        StorageChestBlockEntity be = ChestCompactingGameTests.chest(helper, A, RouterTier.ELITE);
        Set<ResourceLocation> filler = new HashSet<>();
        // 256 ids in an unknown namespace fill the shared cap on rule entries without pointing at
        // any real chain.
        for (int i = 0; i < 256; i++) {
            filler.add(ResourceLocation.fromNamespaceAndPath("modsumido", "alvo_" + i));
        }
        // Mode OFF with only the filler set, so the rules are full before any preference is added.
        ChestCompactingGameTests.putUpgrade(be, new CompactingRules(CompactingMode.OFF,
                Set.copyOf(filler)));
        ServerPlayer player = ChestCompactingGameTests.playerAt(helper, be);
        ChestCompactingGameTests.open(player, be, 95);

        CompactingRules full = ChestCompactingGameTests.rulesOf(be);
        // The PREFER request would need a 257th entry, so it is refused and the rules stay exactly
        // as they were.
        helper.assertTrue(!CompactingPanel.handle(player, prefer(95, Items.IRON_NUGGET)),
                "a preferida al\u00e9m do teto aceita");
        helper.assertValueEqual(ChestCompactingGameTests.rulesOf(be), full,
                "as regras mudaram com a recusa");

        // Com uma entrada livre, entra a 256\u00aa. E TROCAR de variante nao usa
        // chave nova: o mesmo grupo ja tem a sua.
        filler.remove(ResourceLocation.fromNamespaceAndPath("modsumido", "alvo_0"));
        ChestCompactingGameTests.putUpgrade(be, new CompactingRules(CompactingMode.OFF,
                Set.copyOf(filler)));
        // Reopened with a new id after the upgrade was replaced; the payloads below carry 96 to
        // match.
        ChestCompactingGameTests.open(player, be, 96);
        helper.assertTrue(CompactingPanel.handle(player, prefer(96, Items.IRON_NUGGET)),
                "a 256\u00aa entrada recusada");
        helper.assertValueEqual(ChestCompactingGameTests.rulesOf(be).entries(),
                256, "as entradas no teto");
        // Switching the same group to gold reuses the group's existing entry, so the count stays
        // at 256 instead of rising to 257.
        helper.assertTrue(CompactingPanel.handle(player, prefer(96, Items.GOLD_NUGGET)),
                "trocar a variante no teto");
        helper.assertValueEqual(ChestCompactingGameTests.rulesOf(be).entries(),
                256, "a troca passou do teto");
        helper.succeed();
    }

    /** O codec do estado leva as variantes e recusa mais do que o teto delas. */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void estadoLevaAsVariantes(GameTestHelper helper) {
        linkIronAndGold(helper);
        // A row for the gold chain listing both variant bases; the decoded payload must equal it
        // field by field.
        CompactingStatePayload.Row goldRow = new CompactingStatePayload.Row(
                List.of(Items.GOLD_NUGGET, Items.GOLD_INGOT, Items.GOLD_BLOCK),
                2, false, List.of(Items.GOLD_NUGGET, Items.IRON_NUGGET), 0);
        CompactingStatePayload state =
                new CompactingStatePayload(5, CompactingMode.COMPRESS, List.of(goldRow));

        RegistryFriendlyByteBuf buf =
                new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        // Encode then decode on the same buffer: the decoder reads back what the encoder wrote.
        CompactingStatePayload.STREAM_CODEC.encode(buf, state);
        helper.assertValueEqual(CompactingStatePayload.STREAM_CODEC.decode(buf), state,
                "o estado depois do codec");

        // Variantes alem do teto: o codec tem de recusar ja na codificacao.
        List<Item> tooMany = Collections.nCopies(9, Items.IRON_NUGGET);
        CompactingStatePayload forged = new CompactingStatePayload(5, CompactingMode.COMPRESS,
                List.of(new CompactingStatePayload.Row(List.of(Items.IRON_NUGGET, Items.IRON_INGOT),
                        0, false, tooMany, 0)));
        boolean refused;
        try {
            CompactingStatePayload.STREAM_CODEC.encode(new RegistryFriendlyByteBuf(
                    Unpooled.buffer(), helper.getLevel().registryAccess()), forged);
            refused = false;
        } catch (RuntimeException ex) {
            refused = true;
        }
        helper.assertTrue(refused, "o codec aceitou variantes al\u00e9m do teto");

        // O estado de verdade: uma linha so para o grupo, com as bases das variantes.
        StorageChestBlockEntity be = ChestCompactingGameTests.chest(helper, A, RouterTier.ELITE);
        ChestCompactingGameTests.putUpgrade(be, CompactingRules.DEFAULT);
        // Stock in both chains, with DEFAULT rules, so nothing is converted and both metals stay
        // in the chest.
        be.storage().insert(new ItemStack(Items.IRON_INGOT), 3, false);
        be.storage().insert(new ItemStack(Items.GOLD_INGOT), 3, false);
        ServerPlayer player = ChestCompactingGameTests.playerAt(helper, be);
        StorageListMenu<ItemStack> menu = ChestCompactingGameTests.open(player, be, 97);
        CompactingPanel panel = menu.upgradeSlots().compactingPanel();
        // WATCH turns on state building in the panel; without it panel.state() has nothing to
        // report.
        helper.assertTrue(CompactingPanel.handle(player,
                CompactingRulePayload.of(97, CompactingRulePayload.Kind.WATCH)), "WATCH recusado");
        // Each attempt calls broadcastChanges before reading the state, so a null state is retried
        // until the timeout.
        helper.startSequence().thenWaitUntil(() -> {
            menu.broadcastChanges();
            CompactingStatePayload sent = panel.state();
            helper.assertTrue(sent != null, "nenhum estado montado");
            // Keeps only the rows that mention either ingot; the group must collapse to a single
            // row.
            List<CompactingStatePayload.Row> rows = sent.rows().stream()
                    .filter(r -> r.forms().contains(Items.GOLD_INGOT)
                            || r.forms().contains(Items.IRON_INGOT)).toList();
            helper.assertValueEqual(rows.size(), 1, "linhas do ferro e do ouro");
            // Index 1 is the ingot form; gold is expected because, with no choice stored, the
            // first chain in alphabetical order is preferred.
            helper.assertValueEqual(rows.get(0).forms().get(1), Items.GOLD_INGOT,
                    "a linha n\u00e3o \u00e9 a do ouro");
            // The variants list holds each chain's base in group order, and chosen 0 points at
            // gold, the first of them.
            helper.assertValueEqual(rows.get(0).variants(),
                    List.of(Items.GOLD_NUGGET, Items.IRON_NUGGET), "as bases das variantes");
            helper.assertValueEqual(rows.get(0).chosen(), 0, "a preferida no estado");
        }).thenSucceed();
    }

    // --- a linha que nao apareceu --------------------------------------------

    /** A primeira linha do estado que contem o item, ou null se nao ha. */
    private static CompactingStatePayload.Row rowWith(CompactingPanel panel, Item key) {
        // Null before any state has been built, such as before WATCH or before the first
        // broadcastChanges.
        CompactingStatePayload sent = panel.state();
        if (sent == null) return null;
        // Matches any form of the row, so looking up by base or ingot finds the same group row.
        return sent.rows().stream().filter(r -> r.forms().contains(key)).findFirst().orElse(null);
    }

    /** Uma regra com alvo proprio mantem a linha, ausente, mesmo sem nenhum item
     * da cadeia no estoque; limpar a regra tira a linha. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void linhaAusenteComAlvoProprio(GameTestHelper helper) {
        // Runs outside the batch and never links the group, so iron keeps its own chain and row.
        StorageChestBlockEntity be = ChestCompactingGameTests.chest(helper, A, RouterTier.ELITE);
        CompactingChain iron = CompactingChains.get().chainOf(Items.IRON_INGOT);
        // Modo padrao: nada compacta, so o alvo fica gravado.
        ChestCompactingGameTests.putUpgrade(be,
                CompactingRules.DEFAULT.withTarget(iron, Items.IRON_INGOT));
        be.storage().insert(new ItemStack(Items.IRON_INGOT), 4, false);
        be.storage().insert(new ItemStack(Items.DIAMOND), 4, false);

        ServerPlayer player = ChestCompactingGameTests.playerAt(helper, be);
        StorageListMenu<ItemStack> menu = ChestCompactingGameTests.open(player, be, 98);
        CompactingPanel panel = menu.upgradeSlots().compactingPanel();
        helper.assertTrue(CompactingPanel.handle(player,
                CompactingRulePayload.of(98, CompactingRulePayload.Kind.WATCH)), "WATCH recusado");

        // The first step broadcasts so the panel has built its state before the second step reads
        // it.
        helper.startSequence().thenExecute(() -> menu.broadcastChanges()).thenExecute(() -> {
            helper.assertTrue(rowWith(panel, Items.IRON_INGOT) != null
                    && rowWith(panel, Items.IRON_INGOT).present(), "a linha do ferro presente");

            // Tira as TRES formas do ferro do estoque.
            be.storage().extract(new ItemStack(Items.IRON_INGOT), 4, false);
            be.storage().extract(new ItemStack(Items.IRON_NUGGET), 36, false);
            be.storage().extract(new ItemStack(Items.IRON_BLOCK), 4, false);
            menu.broadcastChanges();

            // The row must stay, marked absent and still flagged with its own target, because the
            // rule is what keeps it listed.
            CompactingStatePayload.Row late = rowWith(panel, Items.IRON_INGOT);
            helper.assertTrue(late != null, "a linha do ferro sumiu com o item");
            helper.assertTrue(!late.present(), "a linha do ferro devia estar ausente");
            helper.assertTrue(late.own(), "a linha ausente perdeu o alvo pr\u00f3prio");

            // O contraste: o DIAMANTE, sem regra, continua presente; o cobre, sem
            // regra nem item, nao aparece.
            CompactingStatePayload.Row diamond = rowWith(panel, Items.DIAMOND);
            helper.assertTrue(diamond != null && diamond.present(), "o diamante segue presente");
            helper.assertTrue(rowWith(panel, Items.COPPER_INGOT) == null, "o cobre sem regra apareceu");

            // Limpar a regra some com a linha ausente.
            helper.assertTrue(CompactingPanel.handle(player,
                    CompactingRulePayload.target(98, CompactingRulePayload.Kind.CLEAR, Items.IRON_INGOT)),
                    "CLEAR recusado");
            // After CLEAR removes the target, nothing keeps the iron row, so it disappears.
            menu.broadcastChanges();
            helper.assertTrue(rowWith(panel, Items.IRON_INGOT) == null,
                    "a linha ausente ficou depois do CLEAR");
        }).thenSucceed();
    }

    /** O mesmo principio dentro do grupo: a preferida aparece na linha mesmo
     * sem nenhum dos seus itens agora. */
    @GameTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void linhaAusenteDeVariante(GameTestHelper helper) {
        VariantGroup group = linkIronAndGold(helper);
        // Group order is alphabetical, so index 1 is iron (the chosen chain) and index 0 is gold,
        // the default; no stock is inserted at all.
        CompactingChain preferred = group.chains().get(1);
        CompactingChain standard = group.chains().get(0);
        StorageChestBlockEntity be = ChestCompactingGameTests.chest(helper, A, RouterTier.ELITE);
        ChestCompactingGameTests.putUpgrade(be, CompactingRules.DEFAULT.withPreferred(group, preferred));

        ServerPlayer player = ChestCompactingGameTests.playerAt(helper, be);
        StorageListMenu<ItemStack> menu = ChestCompactingGameTests.open(player, be, 99);
        CompactingPanel panel = menu.upgradeSlots().compactingPanel();
        helper.assertTrue(CompactingPanel.handle(player,
                CompactingRulePayload.of(99, CompactingRulePayload.Kind.WATCH)), "WATCH recusado");

        helper.startSequence().thenExecute(() -> {
            menu.broadcastChanges();
            CompactingStatePayload.Row row = rowWith(panel, preferred.base());
            // The row exists only because of the stored preference: it is listed as absent, headed
            // by the preferred chain's base.
            helper.assertTrue(row != null && !row.present(), "a linha da variante escolhida ausente");
            helper.assertValueEqual(row.forms().get(0), preferred.base(), "a linha \u00e9 a da preferida");

            // Voltar a padrao desfaz a escolha, e a linha ausente some.
            helper.assertTrue(CompactingPanel.handle(player,
                    CompactingRulePayload.target(99, CompactingRulePayload.Kind.PREFER, standard.base())),
                    "PREFER recusado");
            menu.broadcastChanges();
            // Looked up by the default's base, which would match the row whichever chain headed
            // it, so null shows the whole group row is gone.
            helper.assertTrue(rowWith(panel, standard.base()) == null,
                    "a linha ficou com a padr\u00e3o escolhida");
        }).thenSucceed();
    }
}
