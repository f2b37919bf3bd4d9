/*
 * Game tests for the repairer's menu, driven by opening a RepairerMenu straight on a survival
 * player and by clicking or shift-clicking its slots. Each test places items and energy directly
 * in the repairer's item list and buffer, then checks which slots accept, release or lock their
 * contents. The state payload is checked for when pollState emits it and for an unchanged encode
 * and decode. Client-side behaviour is checked on a menu built without a block entity and fed a
 * payload through apply. Every block test hands the player back to its inventory menu in a finally
 * block, so a failed assertion does not leave the menu assigned.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.menu.RepairerMenu;
import io.github.sylelor.wirelessautomate.packet.RepairerStatePayload;
import io.github.sylelor.wirelessautomate.repairer.RepairMath;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlockEntity;
import io.github.sylelor.wirelessautomate.repairer.RepairerCosts;
import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Testes do menu do reparador: slots, travas das linhas em reparo, pacote de estado e o
 * progresso calculado no cliente.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RepairerMenuGameTests {
    /** Id do container dos menus abertos nos testes. */
    private static final int CONTAINER_ID = 1;

    /**
     * The class holds only static tests and helpers, so it is never instantiated.
     */
    private RepairerMenuGameTests() {}

    /** Sobrevivente parado a leste do bloco. */
    private static ServerPlayer near(GameTestHelper helper, RepairerBlockEntity repairer) {
        ServerPlayer player = ResonatorTestSupport.survivor(helper);
        // One block east keeps the player within the distance stillValid accepts, as the
        // stillValid test shows by moving twenty blocks away.
        player.moveTo(Vec3.atBottomCenterOf(repairer.getBlockPos().east()));
        return player;
    }

    /** Abre o menu direto no jogador, sem passar pelo clique no bloco. */
    private static RepairerMenu openMenu(ServerPlayer player, RepairerBlockEntity repairer) {
        // The menu is built on the server side from the block entity itself, without the open
        // packet, so the tests can click and quick-move on it directly.
        RepairerMenu menu = new RepairerMenu(CONTAINER_ID, player.getInventory(), repairer);
        // Assigning containerMenu makes this the player's open menu, matching what a real open
        // leaves behind; close undoes it.
        player.containerMenu = menu;
        return menu;
    }

    /** Devolve o jogador ao menu de inventário. */
    private static void close(ServerPlayer player) {
        player.containerMenu = player.inventoryMenu;
    }

    /**
     * This is the stock crystal the tests use. The stock slot accepts a crystal built with
     * 1_000_000 and refuses one built with 1, as the slot test asserts.
     */
    private static ItemStack full(int count) {
        return ResonatorTestSupport.crystal(false, 1_000_000).copyWithCount(count);
    }

    /**
     * Põe um rachado na entrada 0, os cristais de um reparo no estoque e a energia do custo,
     * o que faz a linha 0 começar.
     */
    private static void startLine(RepairerBlockEntity repairer) {
        ItemStack cracked = RepairerGameTests.cracked();
        repairer.items().set(0, cracked);
        repairer.items().set(8, full(Config.recastCrystals()));
        repairer.bulkEnergyView().insert(RepairerCosts.of(cracked), false);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void cliqueAbreOMenu(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            // A menu-opening player is used here because it records openData, which a plain
            // survivor does not expose.
            TestPlayers.MenuPlayer player = TestPlayers.survivalMenuOpener(helper);
            player.moveTo(Vec3.atBottomCenterOf(repairer.getBlockPos().east()));

            try {
                // This is the same call a right click without an item makes on the block, so the
                // menu is opened through the block's own path.
                repairer.getBlockState().useWithoutItem(helper.getLevel(), player, ResonatorTestSupport.hit(repairer.getBlockPos()));

                helper.assertTrue(player.containerMenu instanceof RepairerMenu menu
                        && menu.pos().equals(repairer.getBlockPos()),
                        "o clique não abriu o menu: " + player.containerMenu);
                helper.assertTrue(player.openData != null, "a abertura não escreveu os dados");

                // o cliente reabre o menu a partir desses dados exatos
                RepairerMenu client = new RepairerMenu(CONTAINER_ID, player.getInventory(), player.openData);
                helper.assertValueEqual(client.pos(), repairer.getBlockPos(), "posição no cliente");
                // 53 slots are the 17 block slots plus the player's 36 inventory slots.
                helper.assertValueEqual(client.slots.size(), 53, "slots no cliente");
            } finally {
                close(player);
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void temOsSlotsNaOrdem(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            ServerPlayer player = near(helper, repairer);
            try {
                RepairerMenu menu = openMenu(player, repairer);
                helper.assertValueEqual(menu.slots.size(), 53, "slots");

                ItemStack cracked = RepairerGameTests.cracked();
                ItemStack fullOne = full(1);

                // os 17 primeiros slots do menu seguem a ordem dos slots do bloco
                for (int i = 0; i < 17; i++) {
                    // Menu slot i maps to block slot i for the block part, so later tests can use
                    // one index for both the menu and repairer.items().
                    helper.assertValueEqual(menu.getSlot(i).getContainerSlot(), i, "ordem do slot " + i);
                }

                // entradas: só rachados, um por slot
                for (int i = 0; i < 8; i++) {
                    Slot slot = menu.getSlot(i);
                    helper.assertTrue(slot.mayPlace(cracked)
                            && !slot.mayPlace(fullOne)
                            && !slot.mayPlace(new ItemStack(Items.STONE)),
                            "entrada " + i + " aceita errado");
                    // Input slots hold a single cracked item each, even when a larger stack is
                    // offered.
                    helper.assertValueEqual(slot.getMaxStackSize(cracked), 1, "limite da entrada " + i);
                }

                Slot feed = menu.getSlot(8);
                helper.assertTrue(feed.mayPlace(fullOne)
                        && !feed.mayPlace(cracked)
                        && !feed.mayPlace(ResonatorTestSupport.crystal(false, 1)),
                        "o estoque aceita errado");
                helper.assertValueEqual(feed.getMaxStackSize(fullOne), 64, "limite do estoque");

                for (int i = 9; i < 17; i++) {
                    Slot slot = menu.getSlot(i);
                    helper.assertTrue(!slot.mayPlace(cracked) && !slot.mayPlace(fullOne),
                            "a saída " + i + " aceita");
                }

                // a saída deixa tirar, mas não deixa pôr de volta
                repairer.items().set(9, full(1));

                // The first click with an empty cursor picks up the whole stack of 1.
                menu.clicked(9, 0, ClickType.PICKUP, player);
                helper.assertTrue(menu.getCarried().getCount() == 1 && ((ItemStack) repairer.items().get(9)).isEmpty(),
                        "o jogador não tirou da saída");
                // The second click tries to drop the carried crystal back; the output refuses it,
                // so the cursor still holds 1 and the slot stays empty.
                menu.clicked(9, 0, ClickType.PICKUP, player);
                helper.assertTrue(menu.getCarried().getCount() == 1 && ((ItemStack) repairer.items().get(9)).isEmpty(),
                        "o jogador pôs na saída");

                // cada clique põe um só rachado em cada entrada
                menu.setCarried(cracked.copy());
                menu.clicked(0, 0, ClickType.PICKUP, player);
                menu.setCarried(RepairerGameTests.cracked());
                menu.clicked(1, 0, ClickType.PICKUP, player);
                helper.assertTrue(((ItemStack) repairer.items().get(0)).getCount() == 1
                        && ((ItemStack) repairer.items().get(1)).getCount() == 1,
                        "o clique não pôs um rachado por entrada");
            } finally {
                close(player);
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void rachadoEmReparoNaoSai(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            ServerPlayer player = near(helper, repairer);
            try {
                RepairerMenu menu = openMenu(player, repairer);

                // com a linha parada o rachado pode sair; com ela andando, não
                repairer.items().set(0, RepairerGameTests.cracked());
                Slot input = menu.getSlot(0);
                helper.assertTrue(input.mayPickup(player), "a linha parada não deixa tirar");

                startLine(repairer);
                helper.assertTrue(repairer.running(0), "a linha 0 não começou");
                helper.assertTrue(!input.mayPickup(player), "a linha andando deixa tirar");
                helper.assertTrue(!input.mayPlace(RepairerGameTests.cracked()), "a linha andando deixa trocar");

                // nem clique, nem troca pelo cursor, nem Shift + clique mexem no rachado em reparo
                menu.clicked(0, 0, ClickType.PICKUP, player);
                helper.assertTrue(menu.getCarried().isEmpty() && !((ItemStack) repairer.items().get(0)).isEmpty(),
                        "o clique tirou o rachado em reparo");
                // Clicking with a cracked item on the cursor would normally swap the two; the test
                // expects the swap to be refused.
                menu.setCarried(RepairerGameTests.cracked());
                menu.clicked(0, 0, ClickType.PICKUP, player);
                helper.assertTrue(menu.getCarried().getCount() == 1 && ((ItemStack) repairer.items().get(0)).getCount() == 1,
                        "o clique trocou o rachado em reparo");
                menu.setCarried(ItemStack.EMPTY);
                // quickMoveStack returns an empty stack when nothing moved, and the input keeps
                // its item.
                helper.assertTrue(menu.quickMoveStack(player, 0).isEmpty()
                        && !((ItemStack) repairer.items().get(0)).isEmpty(),
                        "o Shift + clique tirou o rachado em reparo");

                // com a saída cheia a linha trava no fim e a entrada segue presa
                for (int i = 9; i < 17; i++) {
                    repairer.items().set(i, full(1));
                }
                // Ticking at the current time plus the repair duration reaches the line's end.
                // With no free output the line is expected to block rather than finish, and the
                // input stays locked.
                repairer.tick(helper.getLevel().getGameTime() + Config.repairTicks());
                helper.assertTrue(repairer.lineBlocked(0) && !menu.getSlot(0).mayPickup(player),
                        "a linha travada deixa tirar");
            } finally {
                close(player);
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void estadoSoQuandoMuda(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            ServerPlayer player = near(helper, repairer);
            try {
                RepairerMenu menu = openMenu(player, repairer);

                // o primeiro estado sai sempre; depois, só quando algo mudou
                RepairerStatePayload first = menu.pollState(0L);
                helper.assertTrue(first != null, "o primeiro estado não saiu");
                // Tick 1 is within 5 ticks of the last send, so nothing is produced even if
                // something changed.
                helper.assertTrue(menu.pollState(1L) == null, "saiu de novo dentro de 5 ticks");
                // At tick 10 the interval has passed, but the state equals the last one sent, so
                // again nothing is produced.
                helper.assertTrue(menu.pollState(10L) == null, "saiu sem mudar");

                // energia nova sai no próximo pedido
                repairer.bulkEnergyView().insert(100L, false);
                // At tick 12, 12 ticks after the last send, the energy change from 0 to 100 is
                // emitted.
                RepairerStatePayload energy = menu.pollState(12L);
                helper.assertTrue(energy != null && energy.energy() == 100L,
                        "a energia nova não saiu: " + energy);

                // uma mudança dentro do intervalo espera
                repairer.bulkEnergyView().insert(1L, false);
                // Tick 14 is only 2 ticks after the send at 12, so the energy change from this
                // insert is held back.
                helper.assertTrue(menu.pollState(14L) == null, "saiu antes do intervalo");

                startLine(repairer);
                // At tick 20 the held energy change and the newly started line go out together in
                // one payload. The payload carries the line's end tick, its blocked flag, the
                // repair duration and the crystals per repair.
                RepairerStatePayload started = menu.pollState(20L);
                helper.assertTrue(started != null && started.ends()[0] > 0 && !started.blocked()[0],
                        "a linha que começou não saiu");
                helper.assertValueEqual(started.duration(), (int) Config.repairTicks(), "duração");
                helper.assertValueEqual(started.needed(), Config.recastCrystals(), "cristais por reparo");

                // Tick 40 is past the interval, but nothing changed since tick 20.
                helper.assertTrue(menu.pollState(40L) == null, "saiu de novo sem mudar");

                // ida e volta pelo codec do pacote
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
                RepairerStatePayload.STREAM_CODEC.encode(buf, started);
                helper.assertTrue(started.equals(RepairerStatePayload.STREAM_CODEC.decode(buf)),
                        "a ida e volta pelo pacote mudou o estado");
            } finally {
                close(player);
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void custoDoPrimeiroRachadoQueEspera(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            ServerPlayer player = near(helper, repairer);
            try {
                RepairerMenu menu = openMenu(player, repairer);

                // o estado leva o custo do primeiro rachado que espera na entrada
                ItemStack cut = RepairerGameTests.cracked(true);
                repairer.items().set(2, cut);

                RepairerStatePayload state = menu.pollState(0L);
                helper.assertTrue(state != null && state.cost0() == RepairerCosts.of(cut),
                        "custo da espera: " + state);
            } finally {
                close(player);
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void shiftClickMoveParaOsSlotsCertos(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            ServerPlayer player = near(helper, repairer);
            try {
                RepairerMenu menu = openMenu(player, repairer);
                Inventory inventory = player.getInventory();
                inventory.clearContent();
                // In the menu, player inventory index 9 is menu slot 17, index 10 is 18 and index
                // 11 is 19. The quick moves below use these pairs.
                int bag = 17; // primeiro slot do inventário do jogador no menu
                // rachados se espalham, um por entrada
                inventory.setItem(9, RepairerGameTests.cracked().copyWithCount(3));
                // One shift-click on the stack of 3 fills inputs 0, 1 and 2 with one item each,
                // because each input holds only 1.
                menu.quickMoveStack(player, bag);
                for (int i = 0; i < 3; i++) {
                    helper.assertValueEqual(((ItemStack) repairer.items().get(i)).getCount(), 1, "rachado na entrada " + i);
                }
                helper.assertTrue(inventory.getItem(9).isEmpty(), "sobrou rachado no inventário");

                inventory.setItem(10, full(10));
                // The ten stock crystals all fit in slot 8, whose limit is 64.
                menu.quickMoveStack(player, bag + 1);
                helper.assertValueEqual(((ItemStack) repairer.items().get(8)).getCount(), 10,
                        "estoque");

                // a pedra não entra em slot nenhum e fica no inventário
                inventory.setItem(11, new ItemStack(Items.STONE, 5));
                // Stone fits no block slot, so the quick move leaves all 5 in the inventory.
                menu.quickMoveStack(player, bag + 2);
                for (int i = 0; i < 17; i++) {
                    helper.assertTrue(!((ItemStack) repairer.items().get(i)).is(Items.STONE), "a pedra entrou no slot " + i);
                }
                helper.assertValueEqual(inventory.countItem(Items.STONE), 5, "pedra no inventário");

                // o Shift + clique na saída leva tudo para o inventário
                repairer.items().set(12, full(2));
                // Shift-clicking an output slot moves its stack to the player inventory.
                menu.quickMoveStack(player, 12);
                helper.assertTrue(((ItemStack) repairer.items().get(12)).isEmpty(),
                        "a saída não esvaziou");
                // At least 2 is checked rather than exactly 2, because countItem counts every
                // stack of that item in the inventory.
                helper.assertTrue(inventory.countItem(full(1).getItem()) >= 2, "a saída não chegou ao inventário");
                // The moved crystals must not land in another output slot.
                for (int i = 9; i < 17; i++) {
                    helper.assertTrue(((ItemStack) repairer.items().get(i)).isEmpty(), "algo entrou na saída " + i);
                }
            } finally {
                close(player);
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void stillValidSoPertoEComBlocoNoLugar(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            ServerPlayer player = near(helper, repairer);
            try {
                RepairerMenu menu = openMenu(player, repairer);
                helper.assertTrue(menu.stillValid(player), "perto não vale");

                // longe do bloco o menu deixa de valer
                player.moveTo(Vec3.atBottomCenterOf(repairer.getBlockPos().east(20)));
                helper.assertTrue(!menu.stillValid(player), "longe ainda vale");
                // The player is moved back so that the next check fails only because the block is
                // gone.
                player.moveTo(Vec3.atBottomCenterOf(repairer.getBlockPos().east()));

                // sem o bloco o menu deixa de valer
                helper.setBlock(RepairerGameTests.A, Blocks.AIR);
                helper.assertTrue(!menu.stillValid(player), "sem o bloco ainda vale");
            } finally {
                close(player);
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void clienteProgressoPeloRelogio(GameTestHelper helper) {
        ServerPlayer player = ResonatorTestSupport.survivor(helper);
        // A client menu built from a bare position has no block entity behind it. Its state comes
        // only from the payloads passed to apply.
        RepairerMenu client = new RepairerMenu(CONTAINER_ID, player.getInventory(), BlockPos.ZERO);

        // antes do primeiro pacote o progresso é zero e nada trava.
        helper.assertValueEqual(client.progress(0, 100L), 0, "progresso sem estado");
        helper.assertTrue(client.getSlot(0).mayPickup(player), "sem estado a entrada trava");

        // linha 0 andando, linha 1 travada
        long[] ends = new long[8];
        boolean[] blocked = new boolean[8];
        ends[0] = 1000L;
        ends[1] = 900L;
        blocked[1] = true;
        client.apply(new RepairerStatePayload(1, 0L, 0L, ends, blocked, 140, 4, 0L));

        // o progresso vem do relógio local, sem pacote novo
        for (long now : new long[] {800L, 860L, 930L, 999L, 1000L, 1200L}) {
            helper.assertValueEqual(client.progress(0, now), RepairMath.progressPermille(now, 1000L, 140),
                    "progresso em " + now);
        }
        // End 1000 and duration 140 put the start at 860. At 930, 70 of 140 ticks have passed,
        // which the test expects as 500 per mille.
        helper.assertValueEqual(client.progress(0, 930L), 500, "metade");

        // linha travada fica cheia, linha parada fica em zero
        helper.assertValueEqual(client.progress(1, 0L), 1000, "travada");
        helper.assertValueEqual(client.progress(2, 930L), 0, "parada");
        // Client-side locking follows the applied payload: running and blocked lines lock their
        // input, and a stopped line does not.
        helper.assertTrue(!client.getSlot(0).mayPickup(player)
                && !client.getSlot(1).mayPickup(player)
                && client.getSlot(2).mayPickup(player),
                "a trava no cliente não segue o estado");

        // This test does not go through the RepairerGameTests.repairer helper, so it ends itself
        // with succeed.
        helper.succeed();
    }
}
