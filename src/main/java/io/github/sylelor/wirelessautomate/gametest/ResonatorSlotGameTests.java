/*
 * Game tests for a ResonatorMenu opened on a formed Resonance Core. They use server-side clicks
 * (number-key swap, pickup, shift-click and quick-craft drag) and check that redstone and signal
 * crystals are never duplicated or lost. Tests that use the screen place a survival player east of
 * the core with near, install the menu with open, and reset it with close in a finally block.
 * Between actions, tick runs a sync round through broadcastChanges. The helpers redstoneOf,
 * crystalsOf and dropped add up items on the cursor, in the inventory, in the core's chambers and
 * on the ground, so totals can be compared before and after. Other tests write to the core's
 * Container directly, upgrade the tier under an open menu, and give two players screens on the
 * same core.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Movimentação nos slots da tela, pelos cliques que o servidor aceita e pelos caminhos que o menu
 * aceita por fora: número de tecla, Shift-clique, recolocação do cursor e arrasto de cristais.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorSlotGameTests {

    /** Id de janela qualquer para as telas do teste. */
    private static final int CONTAINER_ID = 44;

    /**
     * Holds only static tests and helpers, so the private constructor keeps it from being
     * instantiated.
     */
    private ResonatorSlotGameTests() {}

    /** Jogador posto no bloco a leste do Núcleo, perto o bastante para a tela valer. */
    private static ServerPlayer near(GameTestHelper helper, ResonanceCoreBlockEntity core) {
        ServerPlayer player = ResonatorTestSupport.survivor(helper);
        // The player stands at the bottom centre of the block one step east of the core's
        // position, which puts them one block from the core.
        player.moveTo(Vec3.atBottomCenterOf(core.getBlockPos().east()));
        return player;
    }

    /** Abre a tela como se fosse o servidor aceitando o pedido do jogador. */
    private static ResonatorMenu open(ServerPlayer player, ResonanceCoreBlockEntity core) {
        // The menu is built directly with window id 44 instead of going through the normal opening
        // path. Assigning it to player.containerMenu is what lets redstoneOf and crystalsOf read
        // its cursor through the player.
        ResonatorMenu menu = new ResonatorMenu(CONTAINER_ID, player.getInventory(), core);
        player.containerMenu = menu;
        return menu;
    }

    private static void close(ServerPlayer player) {
        // The cursor stack is emptied without returning it to the inventory or the ground, so
        // anything still carried at this point is discarded. Then containerMenu points back at the
        // player's own inventory menu.
        player.containerMenu.setCarried(ItemStack.EMPTY);
        player.containerMenu = player.inventoryMenu;
    }

    /** O servidor andando uma rodada: a tela envia as mudanças dos slots. */
    private static void tick(AbstractContainerMenu menu) {
        // Tests tick after changing a stack outside the menu to check that syncing never copies
        // that stack back into the core.
        menu.broadcastChanges();
    }

    private static int redstoneOf(ServerPlayer player) {
        // Counts what is carried by whatever menu the player has open, plus every slot of the
        // player's inventory. Named redstone counts too, since only the item type is checked.
        // Example: a cursor of 3 and one slot of 52 give 55.
        int total = player.containerMenu.getCarried().is(Items.REDSTONE)
                ? player.containerMenu.getCarried().getCount()
                : 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(Items.REDSTONE)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private static int crystalsOf(ServerPlayer player, ResonanceCoreBlockEntity core) {
        // The crystal total covers the cursor, the inventory and chambers 0 to chambers()-1. It
        // excludes the core's redstone and item entities, so a legal move between player and
        // chambers keeps it constant.
        int total = player.containerMenu.getCarried().getItem() instanceof SignalCrystalItem
                ? player.containerMenu.getCarried().getCount()
                : 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.getItem() instanceof SignalCrystalItem) {
                total += stack.getCount();
            }
        }
        for (int i = 0; i < core.chambers(); i++) {
            total += core.crystals().get(i).getCount();
        }
        return total;
    }

    private static int dropped(GameTestHelper helper, ResonanceCoreBlockEntity core, boolean crystal) {
        int total = 0;
        // The box is the core's block inflated by 3 on every side, which is 7 blocks wide. The
        // crystal flag chooses between SignalCrystalItem stacks and redstone stacks; named
        // redstone is included in the redstone count.
        for (ItemEntity entity : helper.getLevel().getEntitiesOfClass(
                ItemEntity.class, new AABB(core.getBlockPos()).inflate(3))) {
            ItemStack stack = entity.getItem();
            if (crystal ? stack.getItem() instanceof SignalCrystalItem : stack.is(Items.REDSTONE)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /** Redstone com nome, que o slot do Núcleo recusa. */
    private static ItemStack renamed(int count) {
        // The custom name gives the stack a component that plain redstone lacks, which is what the
        // tests expect the core's slot to refuse.
        ItemStack stack = new ItemStack(Items.REDSTONE, count);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Pó nomeado"));
        return stack;
    }

    // ---------------------------------------------------------------------------------- duplicação

    /** A troca por tecla no slot de redstone não duplica nem perde redstone. */
    @GameTest(template = "empty7")
    public static void trocaPorTeclaNaRedstoneNaoDuplica(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            ServerPlayer player = near(helper, core);
            ResonatorMenu menu = open(player, core);
            try {
                // Starting state: the core holds 1 redstone and hotbar slot 0 holds 64.
                core.setRedstoneForTest(1);
                player.getInventory().setItem(0, new ItemStack(Items.REDSTONE, 64));

                // A SWAP with button 0 exchanges the redstone slot with hotbar slot 0, so the core
                // gets 64 and the player gets 1. The two ticks check that repeated syncing leaves
                // both counts unchanged.
                menu.clicked(menu.redstoneSlot(), 0, ClickType.SWAP, player);
                tick(menu);
                tick(menu);

                helper.assertValueEqual(core.redstone(), 64, "redstone no Núcleo depois da troca");
                helper.assertValueEqual(redstoneOf(player), 1, "redstone do jogador depois da troca");

                // A SWAP with button 1 targets the empty hotbar slot 1, so the core's 64 move out.
                // The player then holds 1 + 64 = 65 and the core holds 0.
                menu.clicked(menu.redstoneSlot(), 1, ClickType.SWAP, player);
                tick(menu);

                helper.assertValueEqual(
                        core.redstone() + redstoneOf(player), 65, "total depois da segunda troca");
                helper.assertValueEqual(
                        core.redstone(), 0, "o Núcleo não esvaziou na troca com a barra vazia");

                // Shrinking hotbar slot 1 from 64 to 54 leaves the player with 1 + 54 = 55. The
                // core must stay at 0, which shows the player's stack is not shared with the
                // core's slot.
                player.getInventory().getItem(1).shrink(10);
                tick(menu);
                helper.assertValueEqual(
                        core.redstone(), 0, "gastar a pilha do jogador mexeu no Núcleo");
                helper.assertValueEqual(redstoneOf(player), 55, "redstone do jogador depois de gastar");
            } finally {
                close(player);
            }
        });
    }

    /**
     * A redstone com componentes tem de ficar onde está enquanto o Núcleo guarda a redstone comum:
     * no cursor e no slot. Um clique não esvazia o Núcleo para devolver a redstone nomeada.
     */
    @GameTest(template = "empty7")
    public static void redstoneNomeadaNoCursorNaoEntraNemTroca(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            ServerPlayer player = near(helper, core);
            ResonatorMenu menu = open(player, core);
            try {
                core.setRedstoneForTest(5);
                // The cursor carries 3 named redstone while the core holds 5 plain redstone. A
                // pickup click would normally swap unlike stacks, but here it must neither insert
                // the named stack nor empty the core.
                menu.setCarried(renamed(3));
                menu.clicked(menu.redstoneSlot(), 0, ClickType.PICKUP, player);
                tick(menu);

                helper.assertValueEqual(core.redstone(), 5, "redstone no Núcleo");
                helper.assertTrue(
                        menu.getCarried().has(DataComponents.CUSTOM_NAME)
                                && menu.getCarried().getCount() == 3,
                        "o cursor mudou: " + menu.getCarried());
                helper.assertTrue(
                        !((Slot) menu.slots.get(menu.redstoneSlot())).mayPlace(renamed(1)),
                        "o slot aceita redstone com componentes");

                // With the core empty the named stack is still refused, so the cursor keeps all 3.
                core.setRedstoneForTest(0);
                menu.clicked(menu.redstoneSlot(), 0, ClickType.PICKUP, player);
                helper.assertValueEqual(core.redstone(), 0, "a redstone nomeada entrou no slot vazio");
                helper.assertValueEqual(menu.getCarried().getCount(), 3, "o cursor perdeu redstone");

                // With 7 plain redstone on the cursor and 60 in the core, a left click fills the
                // slot to 64. It moves 4 and leaves 3 on the cursor.
                menu.setCarried(new ItemStack(Items.REDSTONE, 7));
                core.setRedstoneForTest(60);
                menu.clicked(menu.redstoneSlot(), 0, ClickType.PICKUP, player);
                tick(menu);
                helper.assertValueEqual(core.redstone(), 64, "o clique não completou o slot");
                helper.assertValueEqual(menu.getCarried().getCount(), 3, "sobra no cursor");

                menu.setCarried(ItemStack.EMPTY);
                // A right click with an empty cursor takes half of the 64, so 32 go to the cursor
                // and 32 stay in the core.
                menu.clicked(menu.redstoneSlot(), 1, ClickType.PICKUP, player);
                tick(menu);
                helper.assertValueEqual(menu.getCarried().getCount(), 32, "metade no cursor");
                helper.assertValueEqual(core.redstone(), 32, "metade no Núcleo");
            } finally {
                close(player);
            }
        });
    }

    /**
     * O Shift-clique da redstone para quando o inventário acaba e o que não cabe fica no Núcleo;
     * o Shift-clique da barra enche o Núcleo e a sobra fica na barra.
     */
    @GameTest(template = "empty7")
    public static void shiftCliqueDaRedstoneComInventarioQuaseCheio(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            ServerPlayer player = near(helper, core);
            ResonatorMenu menu = open(player, core);
            try {
                // Fills all 36 main and hotbar slots with full stone stacks, so only inventory
                // slot 0 can take redstone.
                for (int i = 0; i < 36; i++) {
                    player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
                }
                player.getInventory().setItem(0, new ItemStack(Items.REDSTONE, 34));
                core.setRedstoneForTest(64);

                // Shift-clicking the core's 64 redstone tops slot 0 up from 34 to 64. That moves
                // 30 and leaves 64 - 30 = 34 in the core.
                menu.clicked(menu.redstoneSlot(), 0, ClickType.QUICK_MOVE, player);
                tick(menu);

                helper.assertValueEqual(redstoneOf(player), 64, "redstone do jogador");
                helper.assertValueEqual(
                        core.redstone(), 34, "o que não coube ficou no Núcleo");

                player.getInventory().setItem(0, new ItemStack(Items.REDSTONE, 50));
                // The test relies on menu slot inventoryStart()+27 being hotbar slot 0. The core
                // holds 34, so it takes 30 of the 50 and 20 stay on the hotbar.
                menu.clicked(menu.inventoryStart() + 27, 0, ClickType.QUICK_MOVE, player);
                tick(menu);

                helper.assertValueEqual(core.redstone(), 64, "o Núcleo não encheu");
                helper.assertValueEqual(
                        redstoneOf(player), 20, "a sobra não ficou na barra");
            } finally {
                close(player);
            }
        });
    }

    // ------------------------------------------------------------------------------ câmaras (menu)

    /**
     * Os cristais andam igual pelo número, pelo clique, pelo arrasto e pelo Shift-clique, sem
     * passar de um por câmara e sem sumir.
     */
    @GameTest(template = "empty7")
    public static void camarasPelosCaminhosDoMenu(GameTestHelper helper) {
        // Uses the ELITE tier and menu slots 0 to 2 as chambers. The test therefore needs at least
        // three chambers, each of which holds a single crystal.
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            ServerPlayer player = near(helper, core);
            ResonatorMenu menu = open(player, core);
            try {
                core.setCrystalAt(0, ResonatorTestSupport.crystal(true, 1_000_000));
                player.getInventory().setItem(0, ResonatorTestSupport.crystal(false, 1_000_000).copyWithCount(5));

                int before = crystalsOf(player, core);
                // Swapping chamber 0 with a hotbar stack of 5 may put only one crystal in the
                // chamber. The crystal total, with the displaced crystal included, must stay
                // equal.
                menu.clicked(0, 0, ClickType.SWAP, player);
                tick(menu);

                helper.assertValueEqual(crystalsOf(player, core), before, "cristais depois da troca");
                helper.assertValueEqual(core.crystals().get(0).getCount(), 1, "a câmara ficou com mais de um");

                core.setCrystalAt(1, ItemStack.EMPTY);
                // With chamber 1 empty and 4 crystals on the cursor, a left click places exactly 1
                // and leaves 3 on the cursor.
                menu.setCarried(ResonatorTestSupport.crystal(true, 1_000_000).copyWithCount(4));

                before = crystalsOf(player, core);
                menu.clicked(1, 0, ClickType.PICKUP, player);
                tick(menu);

                helper.assertValueEqual(crystalsOf(player, core), before, "cristais depois do clique");
                helper.assertValueEqual(core.crystals().get(1).getCount(), 1, "a câmara 1");
                helper.assertValueEqual(menu.getCarried().getCount(), 3, "sobra no cursor");

                core.setCrystalAt(0, ItemStack.EMPTY);
                core.setCrystalAt(1, ItemStack.EMPTY);

                before = crystalsOf(player, core);
                // The quick-craft sequence is: start a left-button even-split drag (stage 0), add
                // slots 0 to 2 (stage 1), and end the drag (stage 2). The 3 crystals on the cursor
                // spread to one per chamber.
                menu.clicked(AbstractContainerMenu.SLOT_CLICKED_OUTSIDE,
                        AbstractContainerMenu.getQuickcraftMask(0, 0), ClickType.QUICK_CRAFT, player);
                for (int i = 0; i < 3; i++) {
                    menu.clicked(i, AbstractContainerMenu.getQuickcraftMask(1, 0), ClickType.QUICK_CRAFT, player);
                }
                menu.clicked(AbstractContainerMenu.SLOT_CLICKED_OUTSIDE,
                        AbstractContainerMenu.getQuickcraftMask(2, 0), ClickType.QUICK_CRAFT, player);
                tick(menu);

                helper.assertValueEqual(crystalsOf(player, core), before, "cristais depois do arrasto");
                for (int i = 0; i < 3; i++) {
                    helper.assertValueEqual(core.crystals().get(i).getCount(), 1, "câmara " + i + " no arrasto");
                }

                menu.setCarried(ItemStack.EMPTY);
                before = crystalsOf(player, core);
                // Shift-clicking each of chambers 0 to 2 must send its crystal back to the
                // inventory and leave the chamber empty.
                for (int i = 0; i < 3; i++) {
                    menu.clicked(i, 0, ClickType.QUICK_MOVE, player);
                }
                tick(menu);

                helper.assertValueEqual(crystalsOf(player, core), before, "cristais depois do Shift de volta");
                for (int i = 0; i < 3; i++) {
                    helper.assertTrue(core.crystals().get(i).isEmpty(), "a câmara " + i + " não esvaziou");
                }

                // Inventory slot 9 is expected to be menu slot inventoryStart(). Of the 5
                // crystals, 3 enter chambers and 2 must stay in slot 9. The new total is before +
                // 5 because these crystals were added after before was taken.
                player.getInventory().setItem(9, ResonatorTestSupport.crystal(true, 1_000_000).copyWithCount(5));
                menu.clicked(menu.inventoryStart(), 0, ClickType.QUICK_MOVE, player);
                tick(menu);

                helper.assertValueEqual(crystalsOf(player, core), before + 5, "cristais depois do Shift para dentro");
                helper.assertValueEqual(player.getInventory().getItem(9).getCount(), 2, "a sobra saiu do lugar");
            } finally {
                close(player);
            }
        });
    }

    // ---------------------------------------------------------- setItem direto no Container

    /**
     * {@code setItem} direto no Container não apaga itens: o que passa do limite ou não serve
     * fica no chão.
     */
    @GameTest(template = "empty7")
    public static void setItemDiretoNaoApagaItens(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            // Writing 3 crystals straight into chamber 0 keeps 1 there. The other 2 must appear as
            // item entities, which the dropped check below confirms.
            core.inventory().setItem(0, ResonatorTestSupport.crystal(false, 1_000_000).copyWithCount(3));
            helper.assertValueEqual(core.crystals().get(0).getCount(), 1, "a câmara ficou com um");

            // Stone must not enter a chamber. The test checks only that the chamber stays empty,
            // and dropped does not count stone.
            core.inventory().setItem(1, new ItemStack(Items.STONE, 2));
            helper.assertTrue(core.crystals().get(1).isEmpty(), "a pedra entrou na câmara");

            // Index chambers() is the Container's redstone slot. The 4 named redstone must be
            // refused there and show up on the ground instead.
            core.inventory().setItem(core.chambers(), renamed(4));
            helper.assertValueEqual(core.redstone(), 0, "a redstone nomeada entrou");
            helper.assertValueEqual(dropped(helper, core, true), 2, "cristais que sobraram no chão");
            helper.assertValueEqual(dropped(helper, core, false), 4, "redstone nomeada no chão");

            helper.assertValueEqual(core.inventory().getMaxStackSize(), 1, "limite das câmaras no Container");
            helper.assertTrue(
                    !core.inventory().canPlaceItem(core.chambers(), renamed(1)),
                    "o Container aceita redstone nomeada");

            // Also requires the block on the core's FACING side to be air.
            BlockPos front = core.getBlockPos().relative(
                    core.getBlockState().getValue(ResonatorPartBlock.FACING));
            helper.assertTrue(
                    helper.getLevel().getBlockState(front).isAir(),
                    "a frente do Núcleo não está livre");
        });
    }

    // -------------------------------------------------------------------- tier que muda a tela

    /** Depois do upgrade de tier, a tela aberta deixa de valer. */
    @GameTest(template = "empty7")
    public static void tierQueMudaFechaATela(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            ServerPlayer player = near(helper, core);
            ResonatorMenu menu = open(player, core);
            try {
                // The menu was built for the BASIC core. It must be valid before the upgrade and
                // invalid once tryUpgrade changes the tier to ADVANCED with a heart held by the
                // player.
                helper.assertTrue(menu.stillValid(player), "a tela não vale antes do upgrade");

                helper.assertTrue(ResonanceCoreBlock.tryUpgrade(
                        helper.getLevel(), core.getBlockPos(), RouterTier.ADVANCED, RouterTier.BASIC,
                        ResonatorTestSupport.withHeart(player, RouterTier.ADVANCED)), "o upgrade foi recusado");

                helper.assertTrue(
                        !menu.stillValid(player), "a tela continua valendo com as câmaras novas");
            } finally {
                close(player);
            }
        });
    }

    // -------------------------------------------------------------------------- dois jogadores

    /** Dois jogadores com a tela aberta no mesmo Núcleo: o que um tira não volta pela tela do outro. */
    @GameTest(template = "empty7")
    public static void doisJogadoresComATelaAberta(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            // Both players stand on the same spot east of the core, and each gets their own menu
            // on the same core.
            ServerPlayer a = near(helper, core);
            ServerPlayer b = near(helper, core);
            ResonatorMenu menuA = open(a, core);
            ResonatorMenu menuB = open(b, core);
            try {
                a.getInventory().setItem(0, new ItemStack(Items.REDSTONE, 10));
                // Player A shift-clicks 10 redstone from hotbar slot 0 into the core. Both menus
                // are then ticked so that B's view syncs as well.
                menuA.clicked(menuA.inventoryStart() + 27, 0, ClickType.QUICK_MOVE, a);
                tick(menuA);
                tick(menuB);
                helper.assertValueEqual(core.redstone(), 10, "redstone no Núcleo");

                // B tira tudo do Núcleo com Shift-clique
                core.setRedstoneForTest(9);
                // The 9 redstone should land in B's hotbar slot 8, which the later shrink targets.
                // Ticking A's menu afterwards must not restore the 10 that A's view saw earlier.
                menuB.clicked(menuB.redstoneSlot(), 0, ClickType.QUICK_MOVE, b);
                tick(menuA);
                tick(menuB);
                helper.assertValueEqual(redstoneOf(b), 9, "redstone de B");
                helper.assertValueEqual(redstoneOf(a), 0, "redstone de A");
                helper.assertValueEqual(core.redstone(), 0, "redstone no Núcleo depois de B");

                // Gastar a pilha de B não pode mexer no Núcleo
                b.getInventory().getItem(8).shrink(4);
                // After B's slot 8 drops from 9 to 5, neither menu's sync may write that stack
                // back, so the core stays at 0.
                tick(menuA);
                tick(menuB);
                helper.assertValueEqual(core.redstone(), 0, "gastar a pilha de B mexeu no Núcleo");
            } finally {
                close(a);
                close(b);
            }
        });
    }
}
