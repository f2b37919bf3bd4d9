/*
 * Game tests that drive the Resonator menu against a formed core built by ResonatorTestSupport.
 * The menu is opened either by a real use-click on the core block or by constructing ResonatorMenu
 * directly with CONTAINER_ID and setting it as the player's open container. Each test places the
 * player one block east of the core. It then checks one area: slot layout, shift-click routing,
 * the throttled state returned by pollState, the dial and mode payload handlers, tier upgrades
 * that reopen the screen, or the wire codecs. Tests that open a menu restore the inventory menu in
 * a finally block, so a failed assertion still leaves the player in the state the next test
 * expects.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.packet.ResonatorDialPayload;
import io.github.sylelor.wirelessautomate.packet.ResonatorModePayload;
import io.github.sylelor.wirelessautomate.packet.ResonatorPayloads;
import io.github.sylelor.wirelessautomate.packet.ResonatorStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorFormation;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;
import io.github.sylelor.wirelessautomate.resonator.TuneSignal;
import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The Resonator screen over a real container: opening it, the tier slots, shift-click,
 * the synced state, the dial and mode payloads and the payload codecs.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorMenuGameTests {

    /**
     * Fixed window id for every menu built here. The payload tests send it back, and a payload
     * carrying CONTAINER_ID + 1 is expected to be refused, so the menu and the payloads in a test
     * must share this value.
     */
    private static final int CONTAINER_ID = 42;

    private ResonatorMenuGameTests() {
    }

    /**
     * Creates a survival player and puts it at the bottom centre of the block east of the core,
     * one block away. That is close enough for the stillValid and payload distance checks that the
     * tests expect to pass.
     */
    private static net.minecraft.server.level.ServerPlayer near(GameTestHelper helper, ResonanceCoreBlockEntity core) {
        net.minecraft.server.level.ServerPlayer player = ResonatorTestSupport.survivor(helper);
        player.moveTo(Vec3.atBottomCenterOf(core.getBlockPos().east()));
        return player;
    }

    /**
     * Builds the server-side menu straight from the block entity, skipping the use-click, and
     * assigns it to containerMenu so the player counts as having it open. The payload tests hand
     * the handlers only the player and a container id, so this menu has to be the open one.
     */
    private static ResonatorMenu openMenu(net.minecraft.server.level.ServerPlayer player, ResonanceCoreBlockEntity core) {
        ResonatorMenu menu = new ResonatorMenu(CONTAINER_ID, player.getInventory(), core);
        player.containerMenu = menu;
        return menu;
    }

    /** Puts the player back on the inventory menu for the next test. */
    private static void close(net.minecraft.server.level.ServerPlayer player) {
        player.containerMenu = player.inventoryMenu;
    }

    /**
     * Same placement as near, but with the TestPlayers menu opener, whose openData the first test
     * reads back. Use it when the menu is opened through the block's use-click rather than through
     * openMenu.
     */
    private static TestPlayers.MenuPlayer openerNear(GameTestHelper helper, ResonanceCoreBlockEntity core) {
        TestPlayers.MenuPlayer player = TestPlayers.survivalMenuOpener(helper);
        player.moveTo(Vec3.atBottomCenterOf(core.getBlockPos().east()));
        return player;
    }

    /**
     * Opens the menu through a real empty-hand use on an Elite core, then checks that the open
     * data written for the client rebuilds an equivalent menu.
     */
    @GameTest(template = "empty7")
    public static void cliqueNoMontadoAbreOMenu(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            TestPlayers.MenuPlayer player = openerNear(helper, core);
            try {
                // useWithoutItem goes through the block's own click handling, so this covers the
                // path a player takes rather than the direct constructor used by openMenu.
                core.getBlockState().useWithoutItem(helper.getLevel(), player, ResonatorTestSupport.hit(core.getBlockPos()));
                AbstractContainerMenu menu = player.containerMenu;
                // The pattern binding checks, in one expression, both that the menu has the right
                // type and that it points at this core's position.
                helper.assertTrue(menu instanceof ResonatorMenu r && r.pos().equals(core.getBlockPos()),
                        "o clique não abriu o menu: " + player.containerMenu);
                // The next step rebuilds the client menu from openData, so the data has to be
                // present before that step can mean anything.
                helper.assertTrue(player.openData != null, "a abertura não escreveu os dados");

                // The client menu is rebuilt from the open data — proof that the encoder
                // and the constructor agree.
                ResonatorMenu client = new ResonatorMenu(CONTAINER_ID, player.getInventory(), player.openData);
                helper.assertValueEqual(client.pos(), core.getBlockPos(), "posição no cliente");
                helper.assertValueEqual(client.tier(), RouterTier.ELITE, "tier no cliente");
                helper.assertValueEqual(client.chambers(), 3, "câmaras no cliente");
                // Elite has three chambers, plus one socket slot, plus 36 player inventory slots,
                // for 40 slots in all.
                helper.assertValueEqual(client.slots.size(), 3 + 1 + 36, "slots no cliente");
                helper.assertTrue(client.stillValid(player), "o menu do cliente não vale");
            } finally {
                close(player);
            }
        });
    }

    /**
     * An upgrade that changes the tier reopens the screen with the new chambers; the cursor
     * stack goes back to the inventory, and broadcasting again without a tier change keeps
     * the same screen.
     */
    @GameTest(template = "empty7")
    public static void tierQueMudaReabreATela(GameTestHelper helper) {
        // Starts on Basic with a crystal in the core and five redstone on the cursor, so the
        // reopen can be checked for keeping the crystal in the core and returning the carried
        // stack.
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            TestPlayers.MenuPlayer player = openerNear(helper, core);
            try {
                // The crystal lands in chamber 0, so after the upgrade slot 0 of the new screen is
                // filled and slot 1 is empty.
                core.insertCrystal(ResonatorTestSupport.crystal(false, 1_000_000));
                core.getBlockState().useWithoutItem(helper.getLevel(), player, ResonatorTestSupport.hit(core.getBlockPos()));
                helper.assertTrue(player.containerMenu instanceof ResonatorMenu, "o clique não abriu o menu");
                ResonatorMenu before = (ResonatorMenu) player.containerMenu;
                // A carried stack must not be lost when the old menu is replaced; the test later
                // expects all five back in the inventory.
                before.setCarried(new ItemStack(Items.REDSTONE, 5));

                // The test expects tryUpgrade to accept the move from Basic to Advanced when the
                // player holds the Advanced heart given by withHeart.
                helper.assertTrue(ResonanceCoreBlock.tryUpgrade(helper.getLevel(), core.getBlockPos(),
                        RouterTier.ADVANCED, RouterTier.BASIC, ResonatorTestSupport.withHeart(player, RouterTier.ADVANCED)),
                        "o upgrade foi recusado");

                // The reopen is expected on the next broadcastChanges of the old menu, not inside
                // tryUpgrade, so this call is what triggers the swap checked below.
                before.broadcastChanges();
                var menu = player.containerMenu;
                // Advanced has two chambers, so the new menu has 2 + 1 + 36 = 39 slots. The check
                // m != before proves that a new menu object replaced the old one.
                helper.assertTrue(menu instanceof ResonatorMenu m && m != before
                        && m.chambers() == 2 && m.slots.size() == 2 + 1 + 36 && m.stillValid(player),
                        "a tela não reabriu com as câmaras novas: " + player.containerMenu);
                ResonatorMenu after = (ResonatorMenu) player.containerMenu;

                helper.assertTrue(after.getSlot(0).hasItem() && !after.getSlot(1).hasItem(), "câmaras na tela nova");
                // Both cursors empty and five redstone in the inventory show that the carried
                // stack moved into the inventory, rather than being dropped or carried over to the
                // new menu.
                helper.assertTrue(before.getCarried().isEmpty() && after.getCarried().isEmpty(), "o cursor ficou cheio");
                helper.assertValueEqual(player.getInventory().countItem(Items.REDSTONE), 5, "redstone do cursor");
                // Exactly one non-empty crystal stays in the core, so the reopen neither
                // duplicated it nor ejected it.
                helper.assertValueEqual(core.crystals().stream().filter(s -> !s.isEmpty()).count(),
                        1L, "cristais no Núcleo");

                // Nothing changed since: broadcasting again keeps the same screen.
                after.broadcastChanges();
                // Identity comparison is needed here, because an equal but newly built menu would
                // still mean a reopen.
                helper.assertTrue(player.containerMenu == after, "reabriu de novo sem o tier mudar");
            } finally {
                close(player);
            }
        });
    }

    /** Far from the core, a tier change does not reopen the screen and the old one stops being valid. */
    @GameTest(template = "empty7")
    public static void tierQueMudaLongeFechaSemReabrir(GameTestHelper helper) {
        // Same upgrade as the previous test, but the player is moved twenty blocks east before the
        // broadcast.
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            TestPlayers.MenuPlayer player = openerNear(helper, core);
            try {
                core.getBlockState().useWithoutItem(helper.getLevel(), player, ResonatorTestSupport.hit(core.getBlockPos()));
                helper.assertTrue(player.containerMenu instanceof ResonatorMenu, "o clique não abriu o menu");
                ResonatorMenu before = (ResonatorMenu) player.containerMenu;

                // Twenty blocks east of the core is out of the range where the menu stays valid,
                // as the stillValid check below expects.
                player.moveTo(Vec3.atBottomCenterOf(core.getBlockPos().east(20)));
                helper.assertTrue(ResonanceCoreBlock.tryUpgrade(helper.getLevel(), core.getBlockPos(),
                        RouterTier.ADVANCED, RouterTier.BASIC, ResonatorTestSupport.withHeart(player, RouterTier.ADVANCED)),
                        "o upgrade foi recusado");

                before.broadcastChanges();
                // The expected result is that the old menu stays as containerMenu but reports
                // stillValid false, and that no new Advanced menu is opened.
                helper.assertTrue(player.containerMenu == before && !before.stillValid(player),
                        "longe do Núcleo a tela reabriu ou continuou valendo");
            } finally {
                close(player);
            }
        });
    }

    /** A core that is not part of a formed structure does not open a menu once it has revalidated. */
    @GameTest(template = "empty7")
    public static void cliqueNoSoltoNaoAbre(GameTestHelper helper) {
        // A lone core block placed with no structure around it, so it has nothing to form with.
        BlockPos controller = new BlockPos(3, 2, 3);
        helper.setBlock(controller, ModBlocks.RESONANCE_CORE.get());
        helper.startSequence()
                .thenWaitUntil(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, controller);
                    helper.assertTrue(core != null && core.lastProblem() != null, "ainda não revalidou");
                })
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, controller);
                    net.minecraft.server.level.ServerPlayer player = near(helper, core);
                    core.getBlockState().useWithoutItem(helper.getLevel(), player, ResonatorTestSupport.hit(core.getBlockPos()));
                    // Still having inventoryMenu as containerMenu means the click opened nothing.
                    helper.assertTrue(player.containerMenu == player.inventoryMenu, "o Núcleo solto abriu um menu");
                })
                .thenSucceed();
    }

    /**
     * The chambers take one crystal each and refuse redstone; the slot after them takes the
     * dust and refuses redstone and crystals.
     */
    @GameTest(template = "empty7")
    public static void slotsSaoAsCamarasDoTierMaisRedstone(GameTestHelper helper) {
        // On Elite, slots 0 to 2 are the chambers, slot 3 is the socket, and the player inventory
        // starts at slot 4.
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            net.minecraft.server.level.ServerPlayer player = near(helper, core);
            ResonatorMenu menu = openMenu(player, core);
            try {
                helper.assertValueEqual(menu.slots.size(), 3 + 1 + 36, "slots do menu");
                helper.assertValueEqual(menu.redstoneSlot(), 3, "slot da redstone");

                helper.assertValueEqual(menu.inventoryStart(), 4, "início do inventário");

                // crystal(true, ...) gives the cut crystal, the same item the shift-click test
                // later finds in chamber 0.
                ItemStack crystal = ResonatorTestSupport.crystal(true, 1_000_000);
                ItemStack redstone = new ItemStack(Items.REDSTONE);
                ItemStack catalyst = new ItemStack(ModItems.RESONANCE_DUST.get());

                // Each chamber must accept the crystal, refuse redstone, and hold a single item.
                for (int i = 0; i < 3; i++) {
                    Slot slot = menu.slots.get(i);
                    helper.assertTrue(slot.mayPlace(crystal), "a câmara " + i + " recusou o cristal");
                    helper.assertTrue(!slot.mayPlace(redstone), "a câmara " + i + " aceitou redstone");
                    helper.assertValueEqual(slot.getMaxStackSize(), 1, "pilha da câmara " + i);
                }

                // On the Elite this slot takes only the dust.
                Slot socket = menu.slots.get(3);
                // Of the items tried here, the Elite socket accepts only the dust; both redstone
                // and the crystal are refused.
                helper.assertTrue(socket.mayPlace(catalyst), "o slot do catalisador recusou o Pó");
                helper.assertTrue(!socket.mayPlace(redstone), "o slot do catalisador do Elite aceitou redstone");
                helper.assertTrue(!socket.mayPlace(crystal), "o slot da redstone aceitou cristal");
            } finally {
                close(player);
            }
        });
    }

    /**
     * Shift-click in the real container: a crystal from the inventory goes to the first chamber,
     * the dust goes into the core's buffer, and a crystal taken out goes back to the inventory.
     */
    @GameTest(template = "empty7")
    public static void shiftCliqueDoInventarioPoeNoNucleo(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            net.minecraft.server.level.ServerPlayer player = near(helper, core);
            ResonatorMenu menu = openMenu(player, core);
            try {
                // Inventory index 9 is the first main-inventory slot, and it maps to menu slot
                // inventoryStart(). Shift-clicking it should send the crystal to the first
                // chamber.
                player.getInventory().setItem(9, ResonatorTestSupport.crystal(true, 1_000_000));
                menu.quickMoveStack(player, menu.inventoryStart());
                helper.assertTrue(core.crystals().get(0).is(ModItems.CUT_SIGNAL_CRYSTAL.get()), "o Lapidado não foi para a câmara 0");
                helper.assertTrue(player.getInventory().getItem(9).isEmpty(), "o Lapidado ficou no inventário");

                // Inventory index 0 is the first hotbar slot, and it maps to inventoryStart() +
                // 27, after the 27 main slots.
                player.getInventory().setItem(0, new ItemStack(ModItems.RESONANCE_DUST.get(), 10));
                // The ten dust are expected to be added to the core's redstone counter rather than
                // sit as a stack in the socket, so the hotbar slot empties and redstone() reads
                // 10.
                menu.quickMoveStack(player, menu.inventoryStart() + 27);
                helper.assertValueEqual(core.redstone(), 10, "Pó no Núcleo");
                helper.assertTrue(player.getInventory().getItem(0).isEmpty(), "o Pó ficou na barra");

                // A second stack adds to the same buffer.
                player.getInventory().setItem(0, new ItemStack(ModItems.RESONANCE_DUST.get(), 5));
                menu.quickMoveStack(player, menu.inventoryStart() + 27);
                // 10 from the first stack plus 5 from the second gives 15, showing that the buffer
                // adds up instead of being replaced.
                helper.assertValueEqual(core.redstone(), 15, "Pó somado no Núcleo");

                // Shift-clicking chamber 0 moves the crystal back out. The loop below searches
                // every inventory slot because the test does not fix which slot receives it.
                menu.quickMoveStack(player, 0);
                helper.assertTrue(core.crystals().get(0).isEmpty(), "a câmara 0 não esvaziou");
                boolean inBag = false;
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    inBag |= player.getInventory().getItem(i).is(ModItems.CUT_SIGNAL_CRYSTAL.get());
                }
                helper.assertTrue(inBag, "o Lapidado não voltou ao inventário");
            } finally {
                close(player);
            }
        });
    }

    /** The state is sent only when it changes, and at most every five ticks. */
    @GameTest(template = "empty7")
    public static void estadoVaiSoQuandoMuda(GameTestHelper helper) {
        // pollState takes the current game time and returns a payload only when something has
        // changed and at least five ticks have passed since the last one sent; otherwise it
        // returns null.
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            net.minecraft.server.level.ServerPlayer player = near(helper, core);
            ResonatorMenu menu = openMenu(player, core);
            try {
                core.setStationForTest(98.0);
                core.setDial(98.0);      // tuned to the station
                // Tick 100 is the first poll, so a state goes out even though nothing has changed
                // yet.
                ResonatorStatePayload first = menu.pollState(100L);
                helper.assertTrue(first != null, "o primeiro estado não foi");

                // Tick 102 with no change returns null.
                helper.assertTrue(menu.pollState(102L) == null, "foi sem mudar");

                // One MHz off the station.
                core.setDial(97.0);
                // The dial changed before tick 103, but that is only three ticks after the send at
                // 100, so the change is held back.
                helper.assertTrue(menu.pollState(103L) == null, "foi antes dos 5 ticks");
                // Tick 105 is five ticks after 100, so the pending change is sent now.
                ResonatorStatePayload changed = menu.pollState(105L);
                helper.assertTrue(changed != null, "a mudança não foi depois dos 5 ticks");
                helper.assertValueEqual(changed.dial(), 97.0, "dial no estado");
                helper.assertTrue(changed.tuner(), "o estado não traz o Sintonizador");
                helper.assertValueEqual(changed.energyPorts(), 1, "Portas de Energia");
                helper.assertValueEqual(changed.crystalPorts(), 1, "Portas de Cristais");
                // One MHz off reads as 20 steps, which means one step is 0.05 MHz.
                helper.assertValueEqual(changed.deviationSteps(), 20, "desvio em passos");
                // Efficiency is compared against 720 with a tolerance of five permille rather than
                // exactly.
                helper.assertTrue(Math.abs(changed.efficiencyPermille() - 720) <= 5, "eficiência: " + changed.efficiencyPermille());
                // 850 permille is the Basic tier's ceiling as this test expects it.
                helper.assertValueEqual(changed.ceilingPermille(), 850, "teto do Básico");
                // The state echoes the menu's container id, so it can be matched to the open menu.
                helper.assertValueEqual(changed.containerId(), CONTAINER_ID, "containerId");
            } finally {
                close(player);
            }
        });
    }

    /** Outside of ±2 MHz there is no signal: the deviation is reported as 999 in the state. */
    @GameTest(template = "empty7")
    public static void desvioForaDeDoisMhzEhSemSinal(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            net.minecraft.server.level.ServerPlayer player = near(helper, core);
            ResonatorMenu menu = openMenu(player, core);
            try {
                core.setStationForTest(98.0);
                core.setDial(94.0);      // four MHz off
                ResonatorStatePayload state = menu.pollState(100L);
                helper.assertTrue(state != null, "o primeiro estado não foi");
                // 999 is the value the state uses when the dial is outside ±2 MHz of the station;
                // at four MHz off there is no real step count to report.
                helper.assertValueEqual(state.deviationSteps(), 999, "desvio fora de ±2 MHz");
            } finally {
                close(player);
            }
        });
    }

    /** The lamp stays off at the edge of the plateau. */
    @GameTest(template = "empty7")
    public static void lampadaApagaNaBordaForaDoPlato(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            net.minecraft.server.level.ServerPlayer player = near(helper, core);
            ResonatorMenu menu = openMenu(player, core);
            try {
                // 98.02 against 97.75 is 0.27 MHz, which is 5.4 steps of 0.05 MHz. The test
                // expects this to equal TuneSignal.PLATEAU_STEPS and the lamp to stay off, so the
                // edge step itself counts as outside the plateau.
                core.setStationForTest(98.02);
                core.setDial(97.75);                     // 0.27 MHz off
                ResonatorStatePayload state = menu.pollState(100L);
                helper.assertTrue(state != null, "o primeiro estado não foi");
                helper.assertValueEqual(state.deviationSteps(), TuneSignal.PLATEAU_STEPS, "desvio de 0,27 em passos");
                helper.assertTrue(!state.tuned(), "a lâmpada acendeu com 0,27 MHz de desvio");
            } finally {
                close(player);
            }
        });
    }

    /** Just inside the edge: four steps (0.22), and the lamp lights up. */
    @GameTest(template = "empty7")
    public static void lampadaAcendeDentroDoPlato(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            net.minecraft.server.level.ServerPlayer player = near(helper, core);
            ResonatorMenu menu = openMenu(player, core);
            try {
                core.setStationForTest(98.02);
                core.setDial(97.8);                      // 0.22 MHz = four steps
                ResonatorStatePayload state = menu.pollState(100L);
                helper.assertTrue(state != null, "o primeiro estado não foi");
                // 0.22 MHz is 4.4 steps, reported as 4. That is one step inside the edge case of
                // the previous test, and here the lamp is on.
                helper.assertValueEqual(state.deviationSteps(), 4, "desvio de 0,22 em passos");
                helper.assertTrue(state.tuned(), "a lâmpada não acendeu com 0,22 MHz de desvio");
            } finally {
                close(player);
            }
        });
    }

    /** The maximum generation in the state, with a cut and an opaque crystal in the chambers. */
    @GameTest(template = "empty7")
    public static void estadoTrazAGeracaoMaximaComOpacos(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ADVANCED, core -> {
            net.minecraft.server.level.ServerPlayer player = near(helper, core);
            ResonatorMenu menu = openMenu(player, core);
            try {
                // Slot 0 holds a charged cut crystal and slot 1 an uncharged opaque one; the
                // opaque crystal still counts toward the maximum generation.
                core.setCrystalAt(0, ResonatorTestSupport.crystal(true, 1_000_000));   // charged chamber
                core.setCrystalAt(1, ResonatorTestSupport.crystal(false, 0));          // opaque, uncharged
                ResonatorStatePayload state = menu.pollState(100L);
                helper.assertTrue(state != null, "o primeiro estado não foi");
                long fePer = Config.resonatorFePerCrystal(RouterTier.ADVANCED);
                // For this pair of crystals the test expects three times the Advanced per-crystal
                // rate from Config, so any change in how opaque crystals are weighted changes this
                // number.
                helper.assertValueEqual(state.maxGeneration(), fePer * 3L, "geração máxima com o Opaco");
                helper.assertValueEqual(state.capacity(), core.capacity(), "capacidade");
            } finally {
                close(player);
            }
        });
    }

    /** The dial snaps to steps and is refused for another container, NaN, automatic mode and distance. */
    @GameTest(template = "empty7")
    public static void payloadDoDialValida(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            net.minecraft.server.level.ServerPlayer player = near(helper, core);
            openMenu(player, core);
            try {
                // 97.42 is accepted and snapped to 97.4, the nearest multiple of the 0.05 MHz
                // step.
                helper.assertTrue(ResonatorPayloads.handleDial(player, new ResonatorDialPayload(CONTAINER_ID, 97.42)), "o dial válido foi recusado");
                helper.assertValueEqual(core.dial(), 97.4, "dial no passo");

                // Each refused payload returns false: the container id must match the open menu,
                // and the value must be a real number.
                helper.assertTrue(!ResonatorPayloads.handleDial(player, new ResonatorDialPayload(CONTAINER_ID + 1, 96.0)), "aceitou outro containerId");
                helper.assertTrue(!ResonatorPayloads.handleDial(player, new ResonatorDialPayload(CONTAINER_ID, Double.NaN)), "aceitou NaN");

                // In automatic mode the dial ignores the player.
                helper.assertTrue(core.setAuto(true), "o automático foi recusado com Sintonizador");
                helper.assertTrue(!ResonatorPayloads.handleDial(player, new ResonatorDialPayload(CONTAINER_ID, 96.0)), "aceitou o dial no automático");
                helper.assertValueEqual(core.dial(), 97.4, "o dial mudou no automático");

                // Automatic mode is turned off again, so the next refusal can come only from the
                // distance.
                core.setAuto(false);
                // Twenty blocks east puts the player out of range, and the dial must stay at 97.4.
                player.teleportTo(player.getX() + 20.0, player.getY(), player.getZ());
                helper.assertTrue(!ResonatorPayloads.handleDial(player, new ResonatorDialPayload(CONTAINER_ID, 96.0)), "aceitou o dial a 20 blocos");
                helper.assertValueEqual(core.dial(), 97.4, "o dial mudou de longe");
            } finally {
                close(player);
            }
        });
    }

    /** With a tuner in the structure, the mode payload turns on automatic mode. */
    @GameTest(template = "empty7")
    public static void payloadDoModoExigeSintonizador(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            net.minecraft.server.level.ServerPlayer player = near(helper, core);
            openMenu(player, core);
            try {
                // With the default layout, which includes a tuner, handleMode is expected to
                // return true and leave core.auto() on.
                helper.assertTrue(ResonatorPayloads.handleMode(player, new ResonatorModePayload(CONTAINER_ID, true)), "o automático foi recusado com Sintonizador");
                helper.assertTrue(core.auto(), "o Núcleo não ficou no automático");
            } finally {
                close(player);
            }
        });
    }

    /** Without a tuner in the layout, the server refuses automatic mode. */
    @GameTest(template = "empty7")
    public static void payloadDoModoSemSintonizadorRecusa(GameTestHelper helper) {
        // The SEM_SINTONIZADOR layout builds the structure without a tuner, so the mode request
        // must be refused and auto must stay false.
        ResonatorTestSupport.formed(helper, ResonatorTestSupport.Layout.SEM_SINTONIZADOR, RouterTier.BASIC, core -> {
            net.minecraft.server.level.ServerPlayer player = near(helper, core);
            openMenu(player, core);
            try {
                helper.assertTrue(!ResonatorPayloads.handleMode(player, new ResonatorModePayload(CONTAINER_ID, true)), "o automático foi aceito sem Sintonizador");
                helper.assertTrue(!core.auto(), "o Núcleo ficou no automático sem Sintonizador");
            } finally {
                close(player);
            }
        });
    }

    /** The state carries the interference loss and the nearest neighbour, and clears when the neighbour goes. */
    @GameTest(template = "empty11", timeoutTicks = 200, batch = "wirelessautomate_config_interference")
    public static void estadoTrazAInterferencia(GameTestHelper helper) {
        // pair supplies two formed cores, and withInterference runs the body with the given
        // values. The expected loss of 150 permille matches the 0.15 passed in, and nearest 6
        // matches the first argument.
        ResonatorInterferenceGameTests.pair(helper, (first, second) -> ResonatorInterferenceGameTests
                .withInterference(6, 0.15, 0.60, () -> {
                    net.minecraft.server.level.ServerPlayer player = near(helper, first);
                    ResonatorMenu menu = openMenu(player, first);
                    try {
                        ResonatorStatePayload state = menu.pollState(100L);
                        helper.assertTrue(state != null, "o primeiro estado não foi");
                        helper.assertValueEqual(state.interferencePermille(), 150, "perda no estado");
                        helper.assertValueEqual(state.nearest(), 6, "vizinho");

                        // Disassembling the second core removes the neighbour. The poll at 105,
                        // five ticks after 100, must then send a state with zero loss and -1 for
                        // no neighbour.
                        ResonatorFormation.disassemble(helper.getLevel(), second);
                        state = menu.pollState(105L);
                        helper.assertTrue(state != null, "a mudança da interferência não foi");
                        helper.assertValueEqual(state.interferencePermille(), 0, "perda sem o vizinho");
                        helper.assertValueEqual(state.nearest(), -1, "vizinho depois");
                    } finally {
                        close(player);
                    }
                }));
    }

    /** The Eco slot follows the catalyst slot, and the Eco count and bonus go in the state. */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void estadoTrazOEco(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ULTIMATE, core -> {
            net.minecraft.server.level.ServerPlayer player = near(helper, core);
            ResonatorMenu menu = openMenu(player, core);
            try {
                // On Ultimate the Eco slot comes right after the catalyst slot, at index chambers
                // + 1.
                helper.assertValueEqual(menu.ecoSlot(), core.chambers() + 1, "slot do Eco");

                ResonatorStatePayload none = menu.pollState(100L);
                helper.assertTrue(none != null, "o primeiro estado não foi");
                helper.assertValueEqual(none.eco(), 0L, "Eco antes");
                helper.assertValueEqual(none.ecoBonusPermille(), 0L, "bônus antes");

                // Ten tuned Ultimate crystals with zero charge and zero integrity are burned into
                // the Eco, and the burn call with false is expected to report all ten.
                ItemStack crystal = new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.ULTIMATE).get(), 10);
                SignalCrystalItem.setCharge(crystal, 0);
                SignalCrystalItem.setIntegrity(crystal, 0);

                helper.assertValueEqual(core.eco().burn(crystal, false), 10, "cristais queimados");
                ResonatorStatePayload cached = menu.pollState(105L);
                helper.assertTrue(cached != null, "o Eco novo não foi");
                helper.assertValueEqual(cached.eco(), 10L, "Eco no estado");
                // The expected bonus in permille is the configured Eco bonus times ten crystals
                // times 1000, rounded; for example, a bonus of 0.01 gives 100.
                long bonus = Math.round(Config.ecoBonus() * 10.0 * 1000.0);
                helper.assertValueEqual(cached.ecoBonusPermille(), bonus, "bônus no estado");
                // At tick 110 nothing has changed since the send at 105, so no state is sent.
                helper.assertTrue(menu.pollState(110L) == null, "foi sem mudar");
            } finally {
                close(player);
            }
        });
    }

    /** The Eco only belongs to the Ultimate: on an Elite there is no Eco slot and no bonus. */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void estadoSemEcoForaDoUltimate(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            net.minecraft.server.level.ServerPlayer player = near(helper, core);
            ResonatorMenu menu = openMenu(player, core);
            try {
                // -1 means the menu has no Eco slot.
                helper.assertValueEqual(menu.ecoSlot(), -1, "slot do Eco fora do Ultimate");
                ResonatorStatePayload state = menu.pollState(100L);
                helper.assertValueEqual(state.ecoBonusPermille(), 0L, "bônus fora do Ultimate");
            } finally {
                close(player);
            }
        });
    }

    /** Integrity is read from the item in the slot, including a cracked crystal. */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void integridadeVaiPeloItemDoSlot(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            net.minecraft.server.level.ServerPlayer player = near(helper, core);
            ResonatorMenu menu = openMenu(player, core);
            try {
                // An opaque crystal with integrity 5 goes in chamber 0 and a cut crystal at zero
                // integrity in chamber 1. Both are read back through the menu slots, showing that
                // the slots reflect the items stored in the core.
                ItemStack crystal = ResonatorTestSupport.crystal(false, 1_000_000);
                SignalCrystalItem.setIntegrity(crystal, 5);
                core.setCrystalAt(0, crystal);

                // At zero integrity the crystal is cracked.
                ItemStack cracked = ResonatorTestSupport.crystal(true, 0);
                SignalCrystalItem.setIntegrity(cracked, 0);
                core.setCrystalAt(1, cracked);

                helper.assertValueEqual(SignalCrystalItem
                        .integrity(menu.getSlot(0).getItem()), 5, "integridade no slot");
                helper.assertTrue(SignalCrystalItem
                        .isCracked(menu.getSlot(1).getItem()), "o rachado no slot");
            } finally {
                close(player);
            }
        });
    }

    /** The contract of the wire: what goes out is what comes back. */
    @GameTest(template = "empty")
    public static void estadoIdaEVoltaPeloCodec(GameTestHelper helper) {
        // The values cover large longs up to Long.MAX_VALUE, 1L << 50, a negative int and both
        // booleans. A field written with a narrower type, or in a different order, would therefore
        // fail the equality check.
        ResonatorStatePayload original = new ResonatorStatePayload(CONTAINER_ID,
                1_234_567_890_123L, 9_000_000_000L, 77L, 1_099_511_627_776L, 97.45, 720, 980, true, false, -13,
                true, 300, 600, 2, 1, 300, 24, (1L << 50), Long.MAX_VALUE);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                helper.getLevel().registryAccess());

        ResonatorStatePayload.STREAM_CODEC.encode(buf, original);
        ResonatorStatePayload decoded = ResonatorStatePayload.STREAM_CODEC.decode(buf);
        helper.assertValueEqual(decoded, original, "estado depois do codec");
        // No bytes left over proves that the decoder reads exactly what the encoder wrote.
        helper.assertValueEqual(buf.readableBytes(), 0, "bytes sobrando");

        // The same buffer is reused; it is empty after the state round trip, so each decode reads
        // only the payload just encoded.
        ResonatorDialPayload dial = new ResonatorDialPayload(CONTAINER_ID, 94.05);
        ResonatorDialPayload.STREAM_CODEC.encode(buf, dial);
        helper.assertValueEqual(ResonatorDialPayload.STREAM_CODEC.decode(buf), dial, "dial depois do codec");

        ResonatorModePayload mode = new ResonatorModePayload(CONTAINER_ID, true);
        ResonatorModePayload.STREAM_CODEC.encode(buf, mode);
        helper.assertValueEqual(ResonatorModePayload.STREAM_CODEC.decode(buf), mode, "modo depois do codec");

        // This test does not run a sequence, so it has to call succeed itself.
        helper.succeed();
    }
}
