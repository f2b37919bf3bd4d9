/*
 * Drives a crafting grid held in a storage chest's upgrade state through game tests. The tests
 * check that crafting draws ingredients from the chest's storage, that a result is handed out only
 * when its grid is consumed, and that grid contents go back to storage. Each test places one
 * elite-tier chest at a fixed spot and mostly installs the crafting upgrade in upgrade slot 0. It
 * then builds a StorageListMenu by hand, makes it the player's open menu, and acts through clicks,
 * action payloads or fill requests. Assertions compare item totals across storage, grid,
 * inventory, cursor and dropped entities, and the shared slot-index constants tie every test to
 * the menu's layout.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.ChestUpgradeSlots;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.packet.ChestCraftFillPayload;
import io.github.sylelor.wirelessautomate.packet.StorageActionPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageBlock;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingMode;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A Mesa de Crafting dentro do Baú: a grade é uma fonte real, o resultado não
 * duplica, e o shift repõe sem queimar o estoque.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ChestCraftingGameTests {

    /**
     * Position relative to the test structure; every test puts its single chest here, so chest()
     * replaces whatever block stands at this spot.
     */
    private static final BlockPos A = new BlockPos(1, 1, 1);

    /** Índices do menu: grade 38..46, resultado 47. */
    private static final int GRID = 38;
    /**
     * The result slot sits right after the nine grid slots (38 + 9). Grid index GRID + i counts
     * row by row, so GRID + 0 is the top-left cell and GRID + 3 the cell below it.
     */
    private static final int RESULT = 47;

    private static StorageChestBlockEntity chest(GameTestHelper helper) {
        // The cast assumes the chest block is a StorageBlock whose state carries the router TIER
        // property; every chest these tests build is ELITE.
        helper.setBlock(A, ((StorageBlock) ModBlocks.STORAGE_CHEST.get()).defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.ELITE));
        // Relies on the placed block creating a StorageChestBlockEntity; any other block entity
        // type would throw ClassCastException and fail the test.
        return (StorageChestBlockEntity) helper.getBlockEntity(A);
    }

    /** Coloca a Mesa direto no primeiro slot de upgrade. */
    private static void putCrafting(StorageChestBlockEntity chest) {
        // Writes straight into upgrade slot 0 without a menu click, so tests that call this before
        // opening the menu see the upgrade already present.
        chest.upgrades().setUpgrade(0, new ItemStack(ModItems.CRAFTING_UPGRADE.get()));
    }

    private static ServerPlayer player(GameTestHelper helper, StorageChestBlockEntity chest) {
        ServerPlayer player = TestPlayers.inLevel(helper);
        // Centres the player one block above the chest, so items the player drops land inside the
        // box that onGround searches.
        player.moveTo(Vec3.atCenterOf(chest.getBlockPos().above()));
        // Clearing the inventory makes every later count start from zero, so totals such as held()
        // reflect only what the test moved.
        player.getInventory().clearContent();
        return player;
    }

    /** Abre a interface do Baú para o jogador. */
    private static StorageListMenu<ItemStack> open(ServerPlayer player,
                                                   StorageChestBlockEntity chest, int containerId) {
        StorageListMenu<ItemStack> menu = new StorageListMenu<>(containerId, player.getInventory(), chest);
        // Setting containerMenu is what lets held() and payload handling find this menu. The
        // containerId given here must match the one used in payloads: 91 in most tests, and 92 for
        // the second player in the two-player test.
        player.containerMenu = menu;
        return menu;
    }

    /** Receita de gravetos: duas tábuas empilhadas na primeira coluna. */
    private static void stickRecipe(StorageListMenu<ItemStack> menu) {
        // A vertical pair of planks in the left column, one per cell; with the vanilla recipe the
        // result slot then shows 4 sticks.
        menu.getSlot(GRID + 0).set(new ItemStack(Items.OAK_PLANKS));
        menu.getSlot(GRID + 3).set(new ItemStack(Items.OAK_PLANKS));
    }

    private static long stored(StorageChestBlockEntity chest, Item item) {
        // Counts by a one-item template stack, so storage is asked for its amount of that item
        // type, returned as a long.
        return chest.storage().count(new ItemStack(item));
    }

    private static int inGrid(StorageListMenu<ItemStack> menu, Item item) {
        // Reads through the menu's grid slots, so it sees what the menu exposes; everywhere()
        // reads the upgrade state directly instead.
        int total = 0;
        for (int i = 0; i < 9; i++) {
            ItemStack stack = menu.getSlot(GRID + i).getItem();
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    private static int held(ServerPlayer player, Item item) {
        // Reads the cursor of the player's open menu, the one set by open(); items on the cursor
        // are not in the inventory and would otherwise be missed.
        ItemStack carried = player.containerMenu.getCarried();
        return player.getInventory().countItem(item) + (carried.is(item) ? carried.getCount() : 0);
    }

    private static boolean act(ServerPlayer player, StorageListMenu<ItemStack> menu,
                               StorageActionPayload.Action action, java.util.Optional<Object> key, int slot) {
        // Builds a StorageActionPayload addressed to the menu's containerId with the CHEST kind
        // and passes it to StorageListMenu.handle; the tests assert its boolean as accepted or
        // refused.
        return StorageListMenu.handle(player,
                new StorageActionPayload(menu.containerId, StorageKind.CHEST, action, key, slot));
    }

    // Retirar o resultado repõe a grade pelo Baú, 1 item por slot.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void resultadoRepoeAGradePeloBau(GameTestHelper helper) {
        // 64 planks go into storage; stickRecipe then adds 2 more directly in the grid, so 66
        // planks exist in total.
        StorageChestBlockEntity chest = chest(helper);
        chest.storage().insert(new ItemStack(Items.OAK_PLANKS), 64, false);
        putCrafting(chest);

        ServerPlayer player = player(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        stickRecipe(menu);
        helper.assertTrue(menu.getSlot(RESULT).getItem().is(Items.STICK), "o resultado mostra os gravetos");

        // A plain left click on the result puts the 4 crafted sticks on the cursor, and the two
        // consumed grid planks are replaced one per cell from storage. That refill is why storage
        // drops from 64 to 62 below.
        menu.clicked(RESULT, 0, ClickType.PICKUP, player);

        ItemStack carried = menu.getCarried();
        helper.assertTrue(carried.is(Items.STICK) && carried.getCount() == 4,
                "4 gravetos no cursor: " + carried);
        helper.assertValueEqual(menu.getSlot(GRID + 0).getItem().getCount(), 1, "a tábua de cima reposta");
        helper.assertValueEqual(menu.getSlot(GRID + 3).getItem().getCount(), 1, "a tábua de baixo reposta");
        helper.assertValueEqual(stored(chest, Items.OAK_PLANKS), 62L, "2 tábuas saíram do Baú");
        // After the refill the grid holds the recipe again, so the result is recomputed and shows
        // sticks once more.
        helper.assertTrue(menu.getSlot(RESULT).getItem().is(Items.STICK), "o resultado volta");
        helper.succeed();
    }

    // Shift no resultado crafta até uma pilha.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void shiftCraftaAteUmaPilha(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        chest.storage().insert(new ItemStack(Items.OAK_PLANKS), 64, false);
        putCrafting(chest);

        ServerPlayer player = player(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        stickRecipe(menu);
        // Shift-click crafts repeatedly. Worked numbers: a full stack of 64 sticks takes 16 crafts
        // of 4 and consumes 32 planks. Each craft is refilled from storage, so the grid ends with
        // 2 planks and storage falls from 64 to 32.
        menu.clicked(RESULT, 0, ClickType.QUICK_MOVE, player);

        helper.assertValueEqual(player.getInventory().countItem(Items.STICK), 64,
                "uma pilha de gravetos no inventário");
        helper.assertValueEqual(inGrid(menu, Items.OAK_PLANKS), 2, "a grade reposta");
        helper.assertValueEqual(stored(chest, Items.OAK_PLANKS), 32L, "o Baú deu 32 tábuas");
        helper.assertTrue(menu.getCarried().isEmpty(), "nada no cursor");
        helper.succeed();
    }

    // Devolver a grade volta os itens para o Baú, não para o inventário.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void devolverPoeAGradeNoBau(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        putCrafting(chest);
        ServerPlayer player = player(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        // 3 stone in the centre cell; the chest holds no stone beforehand, so all 3 counted in
        // storage afterwards came from the grid.
        menu.getSlot(GRID + 4).set(new ItemStack(Items.STONE, 3));

        // RETURN_GRID needs no key or slot, so an empty Optional and slot -1 are passed. The
        // identical call below must return false because the grid is already empty.
        helper.assertTrue(act(player, menu, StorageActionPayload.Action.RETURN_GRID,
                java.util.Optional.empty(), -1), "devolveu");
        helper.assertTrue(chest.upgrades().gridEmpty(), "a grade vazia");
        helper.assertValueEqual(stored(chest, Items.STONE), 3L, "as 3 pedras no Baú");
        helper.assertValueEqual(player.getInventory().countItem(Items.STONE), 0,
                "nada foi para o inventário");
        // Outro clique no mesmo estado não tem o que devolver.
        helper.assertFalse(act(player, menu, StorageActionPayload.Action.RETURN_GRID,
                java.util.Optional.empty(), -1), "nada a devolver");
        helper.succeed();
    }

    // Sem a Mesa o servidor não aceita colocar item na grade.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void semMesaOsSlotsNaoAceitam(GameTestHelper helper) {
        // No crafting upgrade is installed in this test.
        StorageChestBlockEntity chest = chest(helper);
        ServerPlayer player = player(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 91);

        ItemStack planks = new ItemStack(Items.OAK_PLANKS);
        helper.assertFalse(menu.getSlot(GRID + 0).mayPlace(planks), "a grade aceitou item sem a Mesa");
        // O clique propriamente dito: o item fica no cursor, a grade segue vazia.
        menu.setCarried(new ItemStack(Items.OAK_PLANKS, 2));
        // The click is attempted with 2 planks on the cursor; if the slot refuses them, the cursor
        // still holds 2.
        menu.clicked(GRID + 0, 0, ClickType.PICKUP, player);
        helper.assertValueEqual(menu.getCarried().getCount(), 2, "o clique não pôs na grade");
        // E sem a Mesa o slot de resultado não mostra nada, mesmo com grade no estado.
        chest.upgrades().grid().set(0, planks.copy());
        chest.upgrades().grid().set(3, planks.copy());
        chest.upgrades().changed();
        helper.assertTrue(menu.getSlot(RESULT).getItem().isEmpty(), "resultado sem a Mesa");
        helper.assertValueEqual(stored(chest, Items.OAK_PLANKS), 2L, "a grade sem Mesa voltou ao Baú");
        helper.succeed();
    }

    // Conflito entre jogadores: o resultado velho nunca é retirado, a troca de
    // grade recalcula o slot nos dois menus, e nada duplica.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void doisJogadoresNaoDuplicam(GameTestHelper helper) {
        // 64 planks in storage plus the 2 the recipe places in the grid make the 66 that the
        // conservation check expects.
        StorageChestBlockEntity chest = chest(helper);
        chest.storage().insert(new ItemStack(Items.OAK_PLANKS), 64, false);
        putCrafting(chest);

        ServerPlayer a = player(helper, chest);
        // Both players stand at the same spot and share one chest. Their menus get distinct
        // container ids (91 and 92), so each click or payload maps to one menu.
        ServerPlayer b = player(helper, chest);
        StorageListMenu<ItemStack> menuA = open(a, chest, 91);
        StorageListMenu<ItemStack> menuB = open(b, chest, 92);

        // A monta a receita; B vê o mesmo resultado.
        stickRecipe(menuA);
        // Menu B's result reflects a grid filled through menu A, so both menus read the same
        // upgrade state.
        helper.assertTrue(menuB.getSlot(RESULT).getItem().is(Items.STICK), "B vê o resultado");
        int planks = 66;

        // A grade muda por fora do menu, sem aviso: a retirada do resultado velho é recusada.
        ItemStack aside = chest.upgrades().grid().set(0, new ItemStack(Items.DIRT));
        // The grid was changed by set() without changed(), so menu B still shows the stale sticks.
        // aside keeps the plank that set() returned, so it can be put back.
        helper.assertTrue(menuB.getSlot(RESULT).getItem().is(Items.STICK),
                "sem aviso, o resultado velho continua");
        // Taking the stale result must be refused. The cursor stays empty, and the refusal itself
        // recomputes the result against the dirt now in the grid, which yields nothing.
        menuB.clicked(RESULT, 0, ClickType.PICKUP, b);
        helper.assertTrue(menuB.getCarried().isEmpty(), "o resultado velho saiu com a grade mudada");
        helper.assertTrue(menuB.getSlot(RESULT).getItem().isEmpty(), "a recusa recalculou o resultado");

        // A grade original de volta, o craft volta.
        chest.upgrades().grid().set(0, aside);
        // Restoring the plank and calling changed() makes the recipe valid again, and menu B
        // recomputes its result to sticks.
        chest.upgrades().changed();
        helper.assertTrue(menuB.getSlot(RESULT).getItem().is(Items.STICK), "a grade de volta");

        // A esvazia a grade e o resultado de B é recalculado.
        menuA.clicked(GRID + 0, 0, ClickType.QUICK_MOVE, a);
        // A shift-clicks both grid cells out. The conservation sum below counts storage, grid and
        // both players, so where the planks land does not matter.
        menuA.clicked(GRID + 3, 0, ClickType.QUICK_MOVE, a);
        helper.assertTrue(chest.upgrades().gridEmpty(), "A tirou as tábuas");
        helper.assertTrue(menuB.getSlot(RESULT).getItem().isEmpty(), "o resultado de B foi recalculado");

        // B tenta retirar um resultado forjado no slot, sem grade por trás.
        menuB.clicked(RESULT, 0, ClickType.PICKUP, b);
        // Each set() forces a fake 4-stick result into B's result slot with an empty grid behind
        // it. The PICKUP and QUICK_MOVE that follow must hand out nothing.
        menuB.getSlot(RESULT).set(new ItemStack(Items.STICK, 4));
        menuB.clicked(RESULT, 0, ClickType.PICKUP, b);
        menuB.getSlot(RESULT).set(new ItemStack(Items.STICK, 4));
        menuB.clicked(RESULT, 0, ClickType.QUICK_MOVE, b);

        // O mundo não duplicou: as tábuas continuam todas em algum lugar.
        long planksNow = stored(chest, Items.OAK_PLANKS) + inGrid(menuA, Items.OAK_PLANKS)
                + held(a, Items.OAK_PLANKS) + held(b, Items.OAK_PLANKS);
        // Planks in storage, A's grid view and both players' inventories and cursors must still
        // total 66. Sticks anywhere must total 0, since no valid craft happened in this test.
        long sticksNow = stored(chest, Items.STICK) + held(a, Items.STICK) + held(b, Items.STICK);
        helper.assertValueEqual(planksNow, (long) planks, "tábuas no mundo");
        helper.assertValueEqual(sticksNow, 0L, "nenhum graveto saiu");
        helper.succeed();
    }

    // quickMoveStack direto no resultado não guarda gravetos no Baú sem consumir a grade.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void shiftNoResultadoNaoGuardaSemConsumir(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        chest.storage().insert(new ItemStack(Items.OAK_PLANKS), 64, false);
        putCrafting(chest);

        ServerPlayer player = player(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        stickRecipe(menu);
        // Calls quickMoveStack directly, skipping clicked(), so the result's shift path is checked
        // on its own.
        menu.quickMoveStack(player, RESULT);

        helper.assertValueEqual(stored(chest, Items.STICK), 0L, "gravetos guardados no Baú sem craft");
        // Cada 2 tábuas consumidas valem 4 gravetos: o jogador tem o dobro das tábuas gastas.
        long consumed = 66 - stored(chest, Items.OAK_PLANKS) - inGrid(menu, Items.OAK_PLANKS);
        // Worked example: if storage ends at 34 and the grid at 2, then 66 - 34 - 2 = 30 planks
        // were consumed, which must match 60 sticks held.
        helper.assertValueEqual((long) held(player, Items.STICK), consumed * 2, "gravetos sem tábuas consumidas");
        helper.succeed();
    }

    // Duplo clique (PICKUP_ALL) não pode juntar do resultado.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void duploCliqueNaoJuntaDoResultado(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        chest.storage().insert(new ItemStack(Items.OAK_PLANKS), 64, false);
        putCrafting(chest);

        ServerPlayer player = player(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        stickRecipe(menu);
        // The 10 sticks on the cursor match the 4-stick result, so gathering from the result slot
        // would lift the cursor to 14 and consume the grid.
        menu.setCarried(new ItemStack(Items.STICK, 10));

        // PICKUP_ALL gathers items matching the cursor from across the menu; clicking menu index 0
        // triggers it with the sticks already carried.
        menu.clicked(0, 0, ClickType.PICKUP_ALL, player);

        helper.assertValueEqual(menu.getCarried().getCount(), 10, "o cursor juntou do resultado");
        helper.assertValueEqual(menu.getSlot(RESULT).getItem().getCount(), 4, "o resultado continua");
        helper.assertValueEqual(inGrid(menu, Items.OAK_PLANKS), 2, "a grade intacta");
        // Nothing was crafted, so the 2 grid planks and all 64 stored planks stay where they were.
        helper.assertValueEqual(stored(chest, Items.OAK_PLANKS), 64L, "o Baú intacto");
        helper.succeed();
    }

    // Tirar a Mesa com a grade cheia: a grade vai para o Baú.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void tirarAMesaDevolveAGrade(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        putCrafting(chest);
        ServerPlayer player = player(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        // Nine cells of 5 cobblestone give 45, the total expected in storage afterwards.
        for (int i = 0; i < 9; i++) {
            menu.getSlot(GRID + i).set(new ItemStack(Items.COBBLESTONE, 5));
        }

        // A click on menu index 36, which the assertion below expects to put the crafting upgrade
        // on the cursor; removing it must empty the grid into storage.
        menu.clicked(36, 0, ClickType.PICKUP, player);

        helper.assertTrue(menu.getCarried().is(ModItems.CRAFTING_UPGRADE.get()), "a Mesa no cursor");
        helper.assertTrue(chest.upgrades().gridEmpty(), "a grade vazia");
        helper.assertValueEqual(stored(chest, Items.COBBLESTONE), 45L, "a grade no Baú");
        helper.succeed();
    }

    // Com a compressão, repor a grade desce um bloco do Baú em lingotes.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void mesaDesceOBlocoParaRepor(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        putCrafting(chest);
        // Compressão: o ferro do Baú fica guardado como bloco.
        ItemStack compacting = new ItemStack(ModItems.COMPACTING_UPGRADE.get());
        // COMPRESS rules are set on the compacting upgrade item's data component before it is
        // installed in upgrade slot 1.
        compacting.set(ModDataComponents.COMPACTING_RULES.get(),
                CompactingRules.DEFAULT.withMode(CompactingMode.COMPRESS));
        chest.upgrades().setUpgrade(1, compacting);
        // 2 iron blocks and no loose ingots, so any ingot used to refill the grid must come from
        // breaking a block down.
        chest.storage().insert(new ItemStack(Items.IRON_BLOCK), 2, false);

        ServerPlayer player = player(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        // Três lingotes numa grade vazia: forma de balde.
        menu.getSlot(GRID + 0).set(new ItemStack(Items.IRON_INGOT));
        // Ingots in cells 0, 2 and 4 form the vanilla bucket shape; storage holds no loose ingots
        // yet.
        menu.getSlot(GRID + 2).set(new ItemStack(Items.IRON_INGOT));
        menu.getSlot(GRID + 4).set(new ItemStack(Items.IRON_INGOT));
        helper.assertTrue(menu.getSlot(RESULT).getItem().is(Items.BUCKET), "o resultado é o balde");

        // Worked refill: 3 ingots are needed and none are stored loose, so one block becomes 9
        // ingots. 3 go to the grid and 6 stay stored, and blocks go from 2 to 1.
        menu.clicked(RESULT, 0, ClickType.PICKUP, player);

        helper.assertTrue(menu.getCarried().is(Items.BUCKET), "o balde no cursor");
        helper.assertValueEqual(inGrid(menu, Items.IRON_INGOT), 3, "os 3 lingotes repostos");
        helper.assertValueEqual(stored(chest, Items.IRON_BLOCK), 1L, "1 bloco desceu");
        helper.assertValueEqual(stored(chest, Items.IRON_INGOT), 6L, "a sobra dos lingotes");
        helper.succeed();
    }

    // Shift numa receita com restos (garrafas vazias) e inventário quase cheio:
    // nenhum resultado se perde.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void shiftComRestosNaoPerdeOResultado(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        putCrafting(chest);
        // Builds the player with survivalMenuOpener, then repeats the positioning and clearing
        // that player() does.
        ServerPlayer player = TestPlayers.survivalMenuOpener(helper);
        player.moveTo(Vec3.atCenterOf(chest.getBlockPos().above()));
        player.getInventory().clearContent();
        // Quase não cabe nada (35 de 36 slots ocupados).
        for (int i = 1; i < 36; i++) {
            // Slots 1 to 35 get full dirt stacks, leaving only slot 0 free for crafted blocks and
            // returned bottles. The checks below therefore count blocks both in the inventory and
            // on the ground.
            player.getInventory().setItem(i, new ItemStack(Items.DIRT, 64));
        }

        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        // Cells 0, 1, 3 and 4 form a 2x2 square. At 2 bottles each that makes 8 bottles, enough
        // for two honey blocks at one bottle per cell per craft.
        for (int slot : new int[] {0, 1, 3, 4}) {
            menu.getSlot(GRID + slot).set(new ItemStack(Items.HONEY_BOTTLE, 2));
        }
        helper.assertTrue(menu.getSlot(RESULT).getItem().is(Items.HONEY_BLOCK), "o resultado é o bloco de mel");

        menu.clicked(RESULT, 0, ClickType.QUICK_MOVE, player);

        // bottlesUsed is what left the grid, and storage holds no honey bottles to refill it.
        // Worked: two crafts leave 0 bottles, so bottlesUsed = 8, blocks = 2, and 8 glass bottles
        // are expected.
        int bottlesUsed = 8 - inGrid(menu, Items.HONEY_BOTTLE);
        int blocks = player.getInventory().countItem(Items.HONEY_BLOCK)
                + onGround(helper, player, Items.HONEY_BLOCK);
        // Cada craft converte 4 garrafas em 1 bloco e devolve as garrafas vazias.
        helper.assertValueEqual(blocks * 4, bottlesUsed, "blocos feitos (inventário + chão) contra garrafas usadas");
        helper.assertTrue(blocks >= 1, "nenhum craft");
        // Glass bottles are counted only in the inventory, so every emptied bottle is expected to
        // end up there.
        helper.assertValueEqual(player.getInventory().countItem(Items.GLASS_BOTTLE), bottlesUsed,
                "as garrafas vazias");
        helper.succeed();
    }

    // SWAP e THROW no resultado também consomem a grade; com a grade mudada, nada sai.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void swapEThrowNoResultadoConsomemAGrade(GameTestHelper helper) {
        // No planks are stored in this test, so the grid cannot be refilled after a craft.
        StorageChestBlockEntity chest = chest(helper);
        putCrafting(chest);
        ServerPlayer player = player(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        stickRecipe(menu);

        // SWAP with button 0 exchanges the result with hotbar slot 0, which is empty after the
        // clear. The 4 sticks land there, and the grid's 2 planks are consumed with nothing to
        // refill them.
        menu.clicked(RESULT, 0, ClickType.SWAP, player);
        helper.assertValueEqual(player.getInventory().getItem(0).getCount(), 4, "SWAP: 4 gravetos na barra");
        helper.assertValueEqual(inGrid(menu, Items.OAK_PLANKS), 0, "SWAP consumiu a grade (o Baú vazio não repõe)");

        stickRecipe(menu);
        // THROW with button 1 drops the result as an item entity near the player, where onGround
        // finds the 4 sticks.
        menu.clicked(RESULT, 1, ClickType.THROW, player);
        helper.assertValueEqual(onGround(helper, player, Items.STICK), 4, "THROW: 4 gravetos no chão");
        helper.assertValueEqual(inGrid(menu, Items.OAK_PLANKS), 0, "THROW consumiu a grade");

        // A grade muda por fora do menu: o resultado velho não pode sair.
        stickRecipe(menu);
        // Replacing cell 3 with dirt through the upgrade state, without changed(), leaves the
        // menu's stale stick result in place. The SWAP to hotbar slot 1 and the THROW after it
        // must both yield nothing.
        chest.upgrades().grid().set(3, new ItemStack(Items.DIRT));
        menu.clicked(RESULT, 1, ClickType.SWAP, player);
        menu.clicked(RESULT, 1, ClickType.THROW, player);
        helper.assertValueEqual(player.getInventory().getItem(1).getCount(), 0, "SWAP com a grade mudada");
        helper.assertValueEqual(onGround(helper, player, Items.STICK), 4, "THROW com a grade mudada");
        // Only the plank in cell 0 remains, since cell 3 was overwritten with dirt; a ground count
        // still at 4 shows the second THROW dropped nothing.
        helper.assertValueEqual(inGrid(menu, Items.OAK_PLANKS), 1, "a tábua que sobrou fica");
        helper.succeed();
    }

    // Tirar a Mesa com o Baú cheio: a grade vai para o inventário.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void tirarAMesaComBauCheioVaiProInventario(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        // The huge dirt amount is meant to fill storage; the insert call below, made with its last
        // argument true, must report 0 accepted.
        chest.storage().insert(new ItemStack(Items.DIRT), Long.MAX_VALUE / 4, false); // cheio: não aceita mais nada
        putCrafting(chest);
        ServerPlayer player = player(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        for (int i = 0; i < 9; i++) {
            menu.getSlot(GRID + i).set(new ItemStack(Items.COBBLESTONE, 5));
        }
        helper.assertValueEqual(chest.storage().insert(new ItemStack(Items.COBBLESTONE), 1, true), 0L,
                "o Baú cheio");

        // The same index-36 click that removes the upgrade in the earlier test. With storage full,
        // the 45 cobblestone must fit in the cleared inventory and none may drop.
        menu.clicked(36, 0, ClickType.PICKUP, player);

        helper.assertTrue(chest.upgrades().gridEmpty(), "a grade vazia");
        helper.assertValueEqual(player.getInventory().countItem(Items.COBBLESTONE), 45,
                "a grade no inventário");
        helper.assertValueEqual(onGround(helper, player, Items.COBBLESTONE), 0, "nada caiu");
        helper.succeed();
    }

    private static int onGround(GameTestHelper helper, ServerPlayer player, Item item) {
        int total = 0;
        // Searches item entities within 4 blocks of the player's bounding box and sums the sizes
        // of matching stacks; items farther away are not counted.
        for (net.minecraft.world.entity.item.ItemEntity entity : helper.getLevel()
                .getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                        player.getBoundingBox().inflate(4),
                        candidate -> candidate.getItem().is(item))) {
            total += entity.getItem().getCount();
        }
        return total;
    }

    // A rodinha não guarda do resultado: ele é derivado da grade, e guardá-lo
    // duplicaria itens.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void rodinhaNaoGuardaDoResultado(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        chest.storage().insert(new ItemStack(Items.OAK_PLANKS), 64, false);
        putCrafting(chest);
        ServerPlayer player = player(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        stickRecipe(menu); // resultado de 4 gravetos

        // Pelo slot do resultado e pela busca do item no menu: os dois caminhos recusam.
        helper.assertFalse(act(player, menu, StorageActionPayload.Action.INSERT_ONE_FROM_SLOT,
                java.util.Optional.empty(), RESULT), "a rodinha guardou do resultado");
        // The second route looks for a stick by key with slot -1. The only stick in the menu is
        // the result, so acceptance here would mean the result slot served as a source.
        helper.assertFalse(act(player, menu, StorageActionPayload.Action.INSERT_ONE_FROM_INVENTORY,
                java.util.Optional.of(new ItemStack(Items.STICK)), -1), "a rodinha achou o graveto no resultado");
        helper.assertValueEqual(stored(chest, Items.STICK), 0L, "nenhum graveto no Baú");
        helper.assertValueEqual(menu.getSlot(RESULT).getItem().getCount(), 4, "o resultado intacto");
        helper.succeed();
    }

    /**
     * Listas de alternativas para os 9 slots da grade: só os dois slots
     * indicados recebem as alternativas, os outros ficam vazios.
     */
    private static List<List<ItemStack>> lists(int firstSlot, int secondSlot, Item... alternatives) {
        // Builds nine lists in grid order, and cells other than firstSlot and secondSlot stay
        // empty. Each alternative is a 64-count stack, a count the fill is expected to ignore, as
        // the last test checks.
        List<List<ItemStack>> slots = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            List<ItemStack> list = new ArrayList<>();
            if (i == firstSlot || i == secondSlot) {
                for (Item alternative : alternatives) list.add(new ItemStack(alternative, 64));
            }
            slots.add(list);
        }
        return slots;
    }

    /** Alternativas nos dois slots da receita de gravetos. */
    private static List<List<ItemStack>> stickLists(Item... alternatives) {
        // Cells 0 and 3 match the vertical plank pair that stickRecipe places.
        return lists(0, 3, alternatives);
    }

    /** Soma do item no Baú, na grade e com o jogador (inventário e cursor). */
    private static long everywhere(StorageChestBlockEntity chest, ServerPlayer player, Item item) {
        long grid = 0;
        // Reads the upgrade's grid state directly rather than through menu slots, so the total
        // does not depend on a menu's view.
        for (ItemStack stack : chest.upgrades().grid()) grid += stack.is(item) ? stack.getCount() : 0;
        // Storage plus grid plus held() gives one per-item total that a fill must leave unchanged,
        // since a fill only moves items.
        return stored(chest, item) + grid + held(player, item);
    }

    // Preenchimento pelo JEI sem shift: 1 por slot, primeiro do Baú e depois do
    // inventário; a grade antiga volta ao Baú.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void jeiPreencheAGradePeloBauEDepoisPeloInventario(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        putCrafting(chest);
        // Só 1 tábua de carvalho no Baú: o segundo slot tem de vir de outra fonte.
        chest.storage().insert(new ItemStack(Items.OAK_PLANKS), 1, false);

        ServerPlayer player = player(helper, chest);
        // 5 birch planks in inventory slot 5; the fill is expected to take exactly 1 of them,
        // leaving 4.
        player.getInventory().setItem(5, new ItemStack(Items.BIRCH_PLANKS, 5));
        // uma grade antiga que tem de ser devolvida
        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        // Dirt in the last cell stands for an old grid, which the fill must send back to storage
        // before placing the recipe.
        menu.getSlot(GRID + 8).set(new ItemStack(Items.DIRT, 3));

        // Totals captured before the fill; the assertions after it require each one unchanged.
        long oak = everywhere(chest, player, Items.OAK_PLANKS);
        long birch = everywhere(chest, player, Items.BIRCH_PLANKS);
        long dirt = everywhere(chest, player, Items.DIRT);

        List<List<ItemStack>> slots = stickLists(Items.OAK_PLANKS, Items.BIRCH_PLANKS);
        // Cell 6 asks only for a diamond, which no source holds, so that cell must stay empty
        // without the whole request failing.
        slots.set(6, List.of(new ItemStack(Items.DIAMOND))); // nenhuma fonte tem diamante
        // maxTransfer false asks for one item per cell. Worked: cell 0 prefers oak and takes the
        // single stored oak plank. Cell 3 then finds no oak anywhere, so it takes birch from the
        // inventory, leaving 4 there.
        helper.assertTrue(ChestUpgradeSlots.handleFill(player,
                new ChestCraftFillPayload(91, slots, false)), "o pacote foi aceito");

        helper.assertTrue(menu.getSlot(GRID + 0).getItem().is(Items.OAK_PLANKS),
                "a primeira alternativa vem do Baú");
        helper.assertValueEqual(menu.getSlot(GRID + 0).getItem().getCount(), 1, "1 por slot");
        helper.assertTrue(menu.getSlot(GRID + 3).getItem().is(Items.BIRCH_PLANKS),
                "a segunda vem do inventário");
        helper.assertValueEqual(menu.getSlot(GRID + 3).getItem().getCount(), 1, "1 por slot");
        helper.assertTrue(menu.getSlot(GRID + 6).getItem().isEmpty(),
                "sem alternativa disponível, o slot fica vazio");
        helper.assertTrue(menu.getSlot(GRID + 8).getItem().isEmpty(),
                "a grade velha foi devolvida");
        helper.assertValueEqual(stored(chest, Items.DIRT), 3L, "a terra voltou ao Baú");
        helper.assertTrue(menu.getSlot(RESULT).getItem().is(Items.STICK),
                "o resultado já está na grade");
        helper.assertValueEqual(everywhere(chest, player, Items.OAK_PLANKS), oak, "tábuas de carvalho conservadas");
        helper.assertValueEqual(everywhere(chest, player, Items.BIRCH_PLANKS), birch, "tábuas de bétula conservadas");
        helper.assertValueEqual(everywhere(chest, player, Items.DIRT), dirt, "a terra conservada");
        helper.assertValueEqual(player.getInventory().countItem(Items.BIRCH_PLANKS), 4,
                "1 de bétula saiu do inventário");
        helper.succeed();
    }

    // Com shift o preenchimento divide o estoque igualmente entre os slots.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void jeiComShiftEncheOsSlotsIgualmente(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        putCrafting(chest);
        // 30 stored planks plus 41 in the inventory give 71 oak planks in all.
        chest.storage().insert(new ItemStack(Items.OAK_PLANKS), 30, false);

        ServerPlayer player = player(helper, chest);
        player.getInventory().setItem(5, new ItemStack(Items.OAK_PLANKS, 41));

        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        long oak = everywhere(chest, player, Items.OAK_PLANKS);

        // maxTransfer true splits the stock evenly over the two cells. Worked: 71 / 2 = 35 per
        // cell, so 70 are taken. Storage gives all its 30, the inventory gives the other 40, and 1
        // plank stays in the inventory.
        helper.assertTrue(menu.upgradeSlots().fill(player, stickLists(Items.OAK_PLANKS), true),
                "aceito");

        helper.assertValueEqual(menu.getSlot(GRID + 0).getItem().getCount(), 35, "slot de cima");
        helper.assertValueEqual(menu.getSlot(GRID + 3).getItem().getCount(), 35, "slot de baixo");
        helper.assertValueEqual(stored(chest, Items.OAK_PLANKS), 0L, "o Baú deu tudo");
        helper.assertValueEqual(player.getInventory().countItem(Items.OAK_PLANKS), 1,
                "o inventário ficou com a sobra");
        helper.assertValueEqual(everywhere(chest, player, Items.OAK_PLANKS), oak, "tábuas conservadas");

        // Sem shift é 1 por slot.
        helper.assertTrue(menu.upgradeSlots().fill(player, stickLists(Items.OAK_PLANKS), false),
                "aceito de novo");
        // The second fill takes each cell from 35 planks down to 1; the conservation check shows
        // the other 68 went back rather than vanishing.
        helper.assertValueEqual(menu.getSlot(GRID + 0).getItem().getCount(), 1, "1 no slot de cima");
        helper.assertValueEqual(menu.getSlot(GRID + 3).getItem().getCount(), 1, "1 no slot de baixo");
        helper.assertValueEqual(everywhere(chest, player, Items.OAK_PLANKS), oak, "tábuas conservadas de novo");
        helper.succeed();
    }

    // A forma compactada no Baú desce para preencher a grade.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void jeiDesceAFormaCompactadaDoBau(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        putCrafting(chest);
        ItemStack compacting = new ItemStack(ModItems.COMPACTING_UPGRADE.get());
        // The same COMPRESS setup as the bucket test, here with a single stored block.
        compacting.set(ModDataComponents.COMPACTING_RULES.get(), CompactingRules.DEFAULT.withMode(CompactingMode.COMPRESS));
        chest.upgrades().setUpgrade(1, compacting);
        // Só há o bloco: os lingotes saem dele.
        chest.storage().insert(new ItemStack(Items.IRON_BLOCK), 1, false);

        ServerPlayer player = player(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 91);

        // Asks for an ingot in cells 0 and 4. Worked: no loose ingots exist, so the one block is
        // broken into 9, 2 go to the grid and 7 stay stored.
        helper.assertTrue(menu.upgradeSlots().fill(player, lists(0, 4, Items.IRON_INGOT), false),
                "aceito");

        helper.assertTrue(menu.getSlot(GRID + 0).getItem().is(Items.IRON_INGOT), "o lingote na grade");
        helper.assertTrue(menu.getSlot(GRID + 4).getItem().is(Items.IRON_INGOT), "o outro lingote na grade");
        helper.assertValueEqual(stored(chest, Items.IRON_BLOCK), 0L, "o bloco desceu");
        helper.assertValueEqual(stored(chest, Items.IRON_INGOT), 7L, "a sobra do bloco: 9 - 2");
        helper.succeed();
    }

    // Pedidos inválidos são recusados sem mexer na grade nem no Baú.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void jeiRecusaPedidoForaDaForma(GameTestHelper helper) {
        StorageChestBlockEntity chest = chest(helper);
        // 10 stored planks; after all the refusals the test expects all 10 still there.
        chest.storage().insert(new ItemStack(Items.OAK_PLANKS), 10, false);
        ServerPlayer player = player(helper, chest);
        StorageListMenu<ItemStack> menu = open(player, chest, 91);
        // A valid nine-list stick request, reused as the base for the malformed variants below.
        List<List<ItemStack>> valid = stickLists(Items.OAK_PLANKS);

        // 1) sem a Mesa
        helper.assertFalse(ChestUpgradeSlots.handleFill(player,
                new ChestCraftFillPayload(91, valid, false)), "sem a Mesa");
        // Without the crafting upgrade the valid request is refused and the grid stays empty.
        helper.assertTrue(chest.upgrades().gridEmpty(), "nada na grade sem a Mesa");

        putCrafting(chest); // 2) forma errada, mesmo com a Mesa
        // The dirt is a marker: a valid request would send it back to storage, so finding it in
        // place after each refusal shows nothing was applied.
        menu.getSlot(GRID + 8).set(new ItemStack(Items.DIRT, 2)); // na grade, o que um pedido válido devolve
        // Keeps only the first 8 of the 9 lists, so the request has one cell too few.
        List<List<ItemStack>> eight = new ArrayList<>(valid.subList(0, 8));           // 8 listas
        List<ItemStack> many = new ArrayList<>();
        for (int i = 0; i < 17; i++) many.add(new ItemStack(Items.OAK_PLANKS));  // 17 alternativas
        // A copy of the valid request whose cell 0 carries 17 alternatives.
        List<List<ItemStack>> tooMany = new ArrayList<>(valid);
        tooMany.set(0, many);
        helper.assertFalse(ChestUpgradeSlots.handleFill(player,
                new ChestCraftFillPayload(91, eight, false)), "8 listas");
        helper.assertFalse(ChestUpgradeSlots.handleFill(player,
                new ChestCraftFillPayload(91, tooMany, false)), "17 alternativas");
        // Id 92 does not match the open menu's id 91.
        helper.assertFalse(ChestUpgradeSlots.handleFill(player,
                new ChestCraftFillPayload(92, valid, false)), "containerId errado");
        // A null player must make the call return false; a thrown exception would fail the test.
        helper.assertFalse(ChestUpgradeSlots.handleFill(null,
                new ChestCraftFillPayload(91, valid, false)), "sem jogador");

        helper.assertTrue(menu.getSlot(GRID + 8).getItem().is(Items.DIRT),
                "a grade não foi mexida");
        helper.assertValueEqual(stored(chest, Items.OAK_PLANKS), 10L, "o Baú intacto");

        // O codec do pacote, ida e volta.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                io.netty.buffer.Unpooled.buffer(), helper.getLevel().registryAccess());
        // Round-trips the payload through its stream codec, in a buffer bound to the level's
        // registry access. The decoded copy must keep 9 lists, one alternative in cell 0, none in
        // cell 1, id 91 and maxTransfer true.
        ChestCraftFillPayload.STREAM_CODEC.encode(buf, new ChestCraftFillPayload(91, valid, true));
        ChestCraftFillPayload decoded = ChestCraftFillPayload.STREAM_CODEC.decode(buf);
        helper.assertTrue(decoded.maxTransfer() && decoded.containerId() == 91
                && decoded.slots().size() == 9 && decoded.slots().get(0).size() == 1
                && decoded.slots().get(1).isEmpty(), "o codec ida e volta");

        // O pedido válido passa; a contagem das pilhas do pacote não conta.
        helper.assertTrue(ChestUpgradeSlots.handleFill(player,
                new ChestCraftFillPayload(91, valid, false)), "válido");
        // The request's stacks carry 64 each (built by lists), yet a fill without maxTransfer
        // places 1, so the count sent in the request has no effect.
        helper.assertValueEqual(menu.getSlot(GRID + 0).getItem().getCount(), 1, "a contagem do pacote é ignorada");
        // Now that a request was applied, the dirt marker has left the grid.
        helper.assertTrue(menu.getSlot(GRID + 8).getItem().isEmpty(), "a terra voltou ao Baú");
        helper.succeed();
    }
}
