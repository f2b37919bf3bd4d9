/*
 * Game tests for the tablet's machine view, which regroups the machines linked to routers into one
 * section per block type instead of one tree per router. Each test places routers with real or
 * fake links in an empty structure and marks a player as their placer in NodeIndex. It then opens
 * a TabletMenu directly and sends actions through TabletPayloads.handleMachines, rebuilds the
 * snapshot with pollSnapshot, and inspects the resulting TabletMachineRows. Every test ends by
 * calling removed on its menus and putting the player's inventory menu back as the open container.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.TabletMachineRows;
import io.github.sylelor.wirelessautomate.menu.TabletMachines;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.TabletLivePayload;
import io.github.sylelor.wirelessautomate.packet.TabletMachinesPayload;
import io.github.sylelor.wirelessautomate.packet.TabletPagePayload;
import io.github.sylelor.wirelessautomate.packet.TabletPayloads;
import io.github.sylelor.wirelessautomate.packet.TabletTreePayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * With the prefix disabled, each test names its structure template on its own, and every test here
 * uses the same "empty" one.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TabletMachinesGameTests {
    /**
     * Only machineOrderOnlyWhileWatching uses this batch name, so that test is scheduled in a
     * batch of its own rather than with the other tests.
     */
    private static final String ORDER_BATCH = "wirelessautomate_tablet_machines_order";

    private TabletMachinesGameTests() {
    }

    /**
     * Two routers share barrels and chests, and only player A is their placer. The test checks
     * that player B's actions never reach A's page, that A's rows follow the list order with a
     * per-group number, and that the Map tab drops machine rows. It also checks that closing,
     * opening, show-all and show-few reshape the page, and that the set of open blocks refuses new
     * ids once it is full.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void actionsOrderAndLimitsChangeOnlyThatPage(GameTestHelper helper) {
        // Both routers sit on a chest, so each contributes one attached chest, which is why the
        // chest header below counts 12 machines from 2 routers.
        RouterBlockEntity first = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        RouterBlockEntity second = secondRouter(helper);
        ServerPlayer a = playerWithTablet(helper);
        ServerPlayer b = playerWithTablet(helper);
        String tag = uniqueName(helper, "maqo");
        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, first);
                    RangeTestSupport.waitLoaded(helper, second);
                })
                .thenExecute(() -> {
                    first.setName(tag + " a");
                    second.setName(tag + " b");
                    // The first router gets chests at link indices 0 to 9 and barrels at 10 and
                    // 11, and the second router gets one barrel at index 0. Each call uses its own
                    // z row, so the fake positions never overlap.
                    fakeLinks(first, helper, 10, CHEST_ID, 0);
                    fakeLinks(first, helper, 2, BARREL_ID, 1);
                    fakeLinks(second, helper, 1, BARREL_ID, 2);
                    // B places nothing, so B's view has no nodes of these routers.
                    NodeIndex.placedBy(first, a.getUUID());
                    NodeIndex.placedBy(second, a.getUUID());

                    // The two menus carry different container ids, so a payload is only valid for
                    // the menu whose id it names, as the 999 case below also shows.
                    TabletMenu mb = openTablet(b, 151);
                    TabletMenu ma = openTablet(a, 150);
                    // A starts in the router view, where the machine rows are EMPTY.
                    eq(helper, fresh(ma), TabletMachineRows.EMPTY,
                            "linhas por m\u00e1quina na vis\u00e3o por roteadores");
                    // B's queue is drained here so the later check sees only what A's action
                    // produced.
                    mb.pollPayloads();

                    // B is still in the router view, so a block action from B is refused.
                    helper.assertFalse(act(b, mb, TabletMachinesPayload.Action.OPEN_BLOCK, CHEST_ID),
                            "abriu um bloco fora da vis\u00e3o");
                    helper.assertFalse(TabletPayloads.handleMachines(a, new TabletMachinesPayload(
                                    999, TabletMachinesPayload.Action.MACHINES, Optional.empty())),
                            "valeu com outro containerId");
                    // From here on, A's page is built per machine rather than per router.
                    helper.assertTrue(act(a, ma, TabletMachinesPayload.Action.MACHINES, null),
                            "n\u00e3o entrou na vis\u00e3o por m\u00e1quinas");
                    helper.assertFalse(mb.pollPayloads().stream().anyMatch(p ->
                                    p instanceof TabletPagePayload || p instanceof TabletLivePayload),
                            "a a\u00e7\u00e3o do outro jogador mandou p\u00e1gina");

                    // Os barris espalhados pelos dois roteadores, na ordem da Lista.
                    TabletMachineRows rows = fresh(ma);
                    // The machine page carries rows but no router nodes.
                    TabletSnapshot.Page page = ma.snapshot().page();
                    helper.assertTrue(rows.active() && page.nodes().isEmpty(),
                            "a p\u00e1gina por m\u00e1quinas levou n\u00f3s");
                    eq(helper, rows.routers().size(), 2, "roteadores na paleta");
                    eq(helper, rows.routers().get(0).key(), key(first), "o primeiro roteador pela ordem da Lista");
                    eq(helper, rows.routers().get(1).key(), key(second), "o segundo roteador");
                    List<TabletMachineRows.Row> list = rows.rows();
                    // There are 14 rows: a barrel header, 3 barrels, a chest header, the attached
                    // chest, 7 linked chests and one More row.
                    eq(helper, list.size(), 14, "linhas");
                    // The barrel header counts 3 machines over 2 routers and starts open.
                    helper.assertTrue(block(list.get(0), BARREL_ID, 3, 2, false),
                            "o cabe\u00e7alho dos barris: " + list.get(0));
                    // The third argument of machine is the link index, so the barrels are router 0
                    // index 10, router 0 index 11 and router 1 index 0.
                    helper.assertTrue(machine(list.get(1), 0, 10) && machine(list.get(2), 0, 11)
                                    && machine(list.get(3), 1, 0),
                            "os barris por roteador e #N");
                    // number restarts per router, so the second router's barrel is 1 again even
                    // though it is the third barrel row.
                    helper.assertTrue(((TabletMachineRows.Machine) list.get(1)).number() == 1
                                    && ((TabletMachineRows.Machine) list.get(2)).number() == 2
                                    && ((TabletMachineRows.Machine) list.get(3)).number() == 1,
                            "o #N \u00e9 a posi\u00e7\u00e3o no grupo, como na \u00e1rvore");
                    // Os baús: a presa à frente, e o "mais" conta as que sobraram.
                    helper.assertTrue(block(list.get(4), CHEST_ID, 12, 2, false),
                            "o cabe\u00e7alho dos ba\u00fas: " + list.get(4));
                    // The chest section shows the first router's attached chest before its linked
                    // chests.
                    helper.assertTrue(attached(list.get(5), 0), "a presa antes das vinculadas");
                    // Rows 6 to 12 hold linked chests 0 to 6 of router 0.
                    for (int i = 0; i < 7; i++) {
                        helper.assertTrue(machine(list.get(6 + i), 0, i), "ba\u00fa " + i + " fora de ordem");
                    }
                    // 12 chests minus the attached one and the 7 shown leaves 4 hidden: router 0's
                    // chests 7, 8 and 9 plus router 1's attached chest.
                    helper.assertTrue(list.get(13) instanceof TabletMachineRows.More more
                            && more.block().equals(CHEST_ID) && more.hidden() == 4, "o mais 4");
                    // lives has one entry per Machine row: 3 barrels, 1 attached chest and 7
                    // chests make 11. Header and More rows get no entry.
                    eq(helper, rows.lives().size(), 11, "um estado por linha de m\u00e1quina");
                    // totalRows equals the shown size here because 14 rows is under the page cap.
                    eq(helper, rows.totalRows(), 14, "linhas sem o teto");
                    // 15 machines are 3 barrels plus 12 chests, counting the hidden ones.
                    eq(helper, rows.machines(), 15, "m\u00e1quinas que casam");
                    eq(helper, rows.blocks(), 2, "blocos");
                    roundTrip(helper, page);

                    // Montar a página de A não move a de B.
                    eq(helper, fresh(mb), TabletMachineRows.EMPTY, "a p\u00e1gina do outro jogador mudou de vis\u00e3o");
                    // A's header counts 15 machines more than B's, because B's count leaves out
                    // nodes B does not see.
                    eq(helper, ma.snapshot().machines() - mb.snapshot().machines(), 15,
                            "o cabe\u00e7alho contou m\u00e1quinas de n\u00f3s que o jogador n\u00e3o v\u00ea");

                    // No Mapa não há linhas por máquina; a volta à Lista as devolve.
                    helper.assertTrue(ma.setTab(2), "n\u00e3o abriu o Mapa");
                    // On the Map tab the page reports LIST_CLOSED instead of building machine
                    // rows.
                    eq(helper, fresh(ma), TabletMachineRows.LIST_CLOSED, "as linhas por m\u00e1quina no Mapa");
                    // The Map tab still builds the router nodes.
                    helper.assertFalse(ma.snapshot().page().nodes().isEmpty(), "o Mapa sem os n\u00f3s");
                    helper.assertTrue(ma.setTab(0), "n\u00e3o voltou \u00e0 Lista");
                    // Back on the list tab, the same 14 rows are rebuilt.
                    eq(helper, fresh(ma).rows().size(), 14, "as linhas por m\u00e1quina na volta \u00e0 Lista");

                    helper.assertTrue(act(a, ma, TabletMachinesPayload.Action.CLOSE_BLOCK, CHEST_ID),
                            "n\u00e3o recolheu");
                    list = fresh(ma).rows();
                    // After the chest block is closed there are 5 rows: the barrel header, 3
                    // barrels and the collapsed chest header, which keeps its counts of 12 and 2.
                    eq(helper, list.size(), 5, "linhas com os ba\u00fas recolhidos");
                    helper.assertTrue(block(list.get(4), CHEST_ID, 12, 2, true), "o bloco recolhido");
                    // SHOW_ALL on the reopened chest block removes the More row and its limit of 7
                    // chests.
                    helper.assertTrue(act(a, ma, TabletMachinesPayload.Action.OPEN_BLOCK, CHEST_ID)
                                    && act(a, ma, TabletMachinesPayload.Action.SHOW_ALL, CHEST_ID),
                            "n\u00e3o abriu com todas");
                    list = fresh(ma).rows();
                    // There are 17 rows: the barrel section of 4, the chest header, and all 12
                    // chests.
                    eq(helper, list.size(), 17, "linhas com todas");
                    // Row 15 is router 0's last linked chest, index 9. Router 1's attached chest
                    // comes after all of router 0's chests.
                    helper.assertTrue(machine(list.get(15), 0, 9) && attached(list.get(16), 1),
                            "a presa do segundo roteador depois das vinculadas do primeiro");

                    // A block action with no block id is refused.
                    helper.assertFalse(act(a, ma, TabletMachinesPayload.Action.OPEN_BLOCK, null),
                            "a\u00e7\u00e3o de bloco sem bloco");

                    // Abre blocos até o primeiro recusado pelo teto de blocos abertos.
                    int refused = -1;
                    // The loop opens bloco_0, bloco_1 and so on, and stops at the first refusal.
                    // The bound of 266 only leaves room past the expected stop.
                    for (int i = 0; i < 266 && refused < 0; i++) {
                        if (!act(a, ma, TabletMachinesPayload.Action.OPEN_BLOCK, WirelessAutomate.id("bloco_" + i))) {
                            refused = i;
                        }
                    }
                    // bloco_0 to bloco_254 were accepted, so these ids need not match any linked
                    // machine to count as open.
                    eq(helper, refused, 255, "o primeiro recusado acima do teto");
                    // Fechar um aberto libera espaço para abrir outro.
                    helper.assertTrue(act(a, ma, TabletMachinesPayload.Action.CLOSE_BLOCK, WirelessAutomate.id("bloco_0"))
                                    && act(a, ma, TabletMachinesPayload.Action.OPEN_BLOCK, WirelessAutomate.id("bloco_x")),
                            "n\u00e3o abriu com espa\u00e7o");

                    // ROUTERS leaves the machine view, and after that the block actions are
                    // refused again.
                    helper.assertTrue(act(a, ma, TabletMachinesPayload.Action.ROUTERS, null),
                            "n\u00e3o voltou aos roteadores");
                    helper.assertFalse(act(a, ma, TabletMachinesPayload.Action.SHOW_ALL, BARREL_ID),
                            "a\u00e7\u00e3o de bloco na vis\u00e3o por roteadores");
                    // The router view is back: there are no machine rows and the router nodes
                    // return.
                    helper.assertTrue(fresh(ma).equals(TabletMachineRows.EMPTY)
                                    && !ma.snapshot().nodes().isEmpty(),
                            "a vis\u00e3o por roteadores n\u00e3o voltou");

                    // Both menus are closed before the inventory menus are restored, so neither
                    // one stays as the player's open container.
                    ma.removed(a);
                    mb.removed(b);
                    a.containerMenu = a.inventoryMenu;
                    b.containerMenu = b.inventoryMenu;
                })
                .thenSucceed();
    }

    /**
     * 572 machines spread over 31 blocks are more than the page can show. The test checks that
     * every header starts collapsed, that show-all on the largest block fills the page up to the
     * cap, that show-few brings back the short form, and that a search opens the block it matches.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void blocksCollapseAboveTheCapAndPageLimit(GameTestHelper helper) {
        RouterBlockEntity first = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        RouterBlockEntity second = secondRouter(helper);
        ServerPlayer player = playerWithTablet(helper);
        String tag = uniqueName(helper, "maqt");
        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, first);
                    RangeTestSupport.waitLoaded(helper, second);
                })
                .thenExecute(() -> {
                    first.setName(tag + " a");
                    second.setName(tag + " b");
                    // The chest block has 300 linked chests plus the two attached chests, 302 in
                    // all.
                    fakeLinks(first, helper, 300, CHEST_ID, 0);
                    // 30 blocos de 9 máquinas cada no segundo roteador.
                    for (int i = 0; i < 30; i++) {
                        // Each block id gets its own z row, 10 to 39, so no fake positions
                        // overlap.
                        fakeLinks(second, helper, 9, WirelessAutomate.id("bloco_teste_" + i), 10 + i);
                    }
                    NodeIndex.placedBy(first, player.getUUID());
                    NodeIndex.placedBy(second, player.getUUID());

                    TabletMenu menu = openTablet(player, 152);
                    helper.assertTrue(act(player, menu, TabletMachinesPayload.Action.MACHINES, null),
                            "n\u00e3o entrou na vis\u00e3o por m\u00e1quinas");
                    TabletMachineRows rows = fresh(menu);
                    // There are 31 headers, 30 test blocks and the chest block, all collapsed
                    // because opening them would go past 256 rows.
                    eq(helper, rows.rows().size(), 31, "s\u00f3 os cabe\u00e7alhos");
                    helper.assertTrue(rows.rows().stream()
                                            .allMatch(r -> r instanceof TabletMachineRows.Block b && b.collapsed()),
                            "algum bloco aberto acima de 256 linhas");
                    // The chest header comes last, at index 30, with 302 machines from 2 routers.
                    helper.assertTrue(block(rows.rows().get(30), CHEST_ID, 302, 2, true),
                            "o cabe\u00e7alho dos ba\u00fas: " + rows.rows().get(30));
                    // 572 machines are 302 chests plus 30 times 9.
                    eq(helper, rows.machines(), 572, "m\u00e1quinas");
                    eq(helper, rows.blocks(), 31, "blocos");

                    // Abrir o maior bloco com todas passa do teto: a página é cortada.
                    helper.assertTrue(act(player, menu, TabletMachinesPayload.Action.OPEN_BLOCK, CHEST_ID)
                            && act(player, menu, TabletMachinesPayload.Action.SHOW_ALL, CHEST_ID),
                            "n\u00e3o abriu com todas");
                    // Showing all chests asks for 31 headers plus 302 chests, 333 rows. totalRows
                    // keeps that number while the page is cut at 256.
                    rows = fresh(menu);
                    eq(helper, rows.rows().size(), 256, "linhas no teto");
                    eq(helper, rows.totalRows(), 333, "linhas sem o teto");
                    // Rows 0 to 29 are the collapsed test blocks and 30 is the chest header. Row
                    // 31 is the attached chest and row 32 is linked chest 0, so row 255 holds
                    // linked chest 255 - 32 = 223.
                    helper.assertTrue(attached(rows.rows().get(31), 0)
                            && machine(rows.rows().get(32), 0, 0)
                            && machine(rows.rows().get(255), 0, 223),
                            "a ordem dentro do bloco cortado");
                    // The 225 live states are the machine rows 31 to 255. Rows cut off by the cap
                    // get no state.
                    eq(helper, rows.lives().size(), 225, "estados das m\u00e1quinas \u00e0 vista");
                    roundTrip(helper, menu.snapshot().page());

                    helper.assertTrue(act(player, menu, TabletMachinesPayload.Action.SHOW_FEW, CHEST_ID),
                            "n\u00e3o voltou a poucas");
                    // Show-few gives 30 collapsed headers, the chest header, the attached chest, 7
                    // chests and the More row, 40 rows.
                    eq(helper, fresh(menu).rows().size(), 30 + 10, "linhas com poucas");

                    // Numa busca o bloco que casa vem aberto.
                    rows = query(menu, TabletSnapshot.Query.of("bloco_teste_7"));
                    // Searching for the block id gives only its header, now open, and its 9
                    // machines.
                    eq(helper, rows.rows().size(), 10, "a busca pelo bloco, aberto");
                    helper.assertTrue(rows.rows().get(0) instanceof TabletMachineRows.Block b
                                    && !b.collapsed() && b.block().equals(WirelessAutomate.id("bloco_teste_7")),
                            "o bloco da busca");

                    menu.removed(player);
                    player.containerMenu = player.inventoryMenu;
                })
                .thenSucceed();
    }

    /**
     * A router with real furnaces, a barrel and its attached chest is filtered by resource type,
     * by network, by a machine label, by router name, by block id, and by block ids that the
     * client matched in its own language.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void queryByMachine(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        ServerPlayer player = playerWithTablet(helper);
        String tag = uniqueName(helper, "maqc");
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setName(tag);
                    // The range upgrade lets the router link the remote furnaces and the barrel.
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // The expected rows assume that link order gives furnace A index 0, furnace B
                    // index 1 and the barrel index 2.
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
                    // This creates a network owned by the player, which later serves as a network
                    // filter.
                    UUID profileNet = NetworkSavedData.get(helper.getLevel().getServer())
                            .create(player.getUUID(), "fornos").id();
                    // As fornalhas extraem itens pela rede do perfil; a presa insere fluido.
                    EditTarget furnaces = EditTarget.group(RangeTestSupport.groupOf(
                            router, helper.absolutePos(RangeTestSupport.FURNACE_A)));
                    // Only the furnace group gets an item face, extracting on UP and bound to the
                    // profile network. This is what the item and network filters below expect to
                    // match.
                    router.configureFace(furnaces,
                            ResourceType.ITEM, Direction.UP, PortMode.EXTRACT, 0,
                            RedstoneMode.IGNORE);
                    router.setFaceNetwork(furnaces,
                            ResourceType.ITEM, Direction.UP, profileNet);
                    // This call names no edit target, and the test expects only the attached chest
                    // to match the fluid filter, so it configures the attached chest's face.
                    router.configureFace(ResourceType.FLUID, Direction.NORTH,
                            PortMode.INSERT, 0,
                            RedstoneMode.IGNORE);
                    // The label is set through furnace B's link index rather than assuming it is
                    // 1.
                    int furnaceB = router.remoteMachines()
                            .index(helper.absolutePos(RangeTestSupport.FURNACE_B));
                    helper.assertTrue(router.renameTarget(EditTarget.machine(furnaceB), "Forno dois"),
                            "n\u00e3o renomeou");
                    NodeIndex.placedBy(router, player.getUUID());

                    TabletMenu menu = openTablet(player, 153);
                    helper.assertTrue(act(player, menu, TabletMachinesPayload.Action.MACHINES, null),
                            "n\u00e3o entrou na vis\u00e3o por m\u00e1quinas");
                    // With the default query every machine shows: the barrel section, then the
                    // chest section with its attached chest, then the two furnaces.
                    eq(helper, machines(fresh(menu)), List.of("#2", "presa", "#0", "#1"),
                            "todas as m\u00e1quinas");
                    eq(helper, machines(query(menu, TabletSnapshot.Query.DEFAULT.withType(Optional.of(ResourceType.FLUID)))),
                            List.of("presa"), "S\u00f3 Fluidos");
                    eq(helper, machines(query(menu, TabletSnapshot.Query.DEFAULT.withType(Optional.of(ResourceType.ITEM)))),
                            List.of("#0", "#1"), "S\u00f3 Itens");
                    eq(helper, machines(query(menu,
                                    TabletSnapshot.Query.DEFAULT.withNetworks(List.of(profileNet)))),
                            List.of("#0", "#1"), "a rede do perfil");
                    // Only furnace B carries the label, so matching part of it finds that furnace
                    // alone.
                    eq(helper, machines(query(menu, TabletSnapshot.Query.of("dois"))),
                            List.of("#" + furnaceB), "o r\u00f3tulo");
                    // O nome do roteador casa todas as máquinas dele.
                    eq(helper, machines(query(menu, TabletSnapshot.Query.of(tag))),
                            List.of("#2", "presa", "#0", "#1"), "o nome do roteador");
                    // The text "furnace" matches the id of the furnace block.
                    eq(helper, machines(query(menu, TabletSnapshot.Query.of("furnace"))),
                            List.of("#0", "#1"), "o id do bloco");
                    // Os blocos cujo nome traduzido casou no cliente chegam junto da busca.
                    eq(helper, machines(query(menu,
                                    TabletSnapshot.Query.of("zzz").withTextMachines(List.of(FURNACE_ID)))),
                            List.of("#0", "#1"), "o nome do bloco no idioma do cliente");

                    menu.removed(player);
                    player.containerMenu = player.inventoryMenu;
                })
                .thenSucceed();
    }

    /**
     * A remote barrel keeps receiving items while the player watches the machine view. The test
     * passes once a small live packet, sent with no full page beside it, reports the remote as
     * MOVING and the snapshot shows items received.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void movingMachineLiveInMachineView(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.rangeRouter(helper);
        // Putting a barrel at REMOTE_CHEST gives the router a remote container to insert into.
        helper.setBlock(RangeTestSupport.REMOTE_CHEST, Blocks.BARREL);
        ServerPlayer player = playerWithTablet(helper);
        // The array and the AtomicBoolean give the lambdas of later steps values they can change.
        // The flag also stays set across the repeated ticks of the wait.
        TabletMenu[] menu = new TabletMenu[1];
        AtomicBoolean livePacket = new AtomicBoolean();
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // The router extracts items upward, and the profile on the remote inserts, so
                    // items move from the source to the remote.
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.REMOTE_CHEST);
                    RangeTestSupport.profile(helper, router, RangeTestSupport.REMOTE_CHEST,
                            Direction.UP, PortMode.INSERT);
                    NodeIndex.placedBy(router, player.getUUID());
                    menu[0] = openTablet(player, 154);
                    helper.assertTrue(act(player, menu[0], TabletMachinesPayload.Action.MACHINES, null),
                            "n\u00e3o entrou na vis\u00e3o por m\u00e1quinas");
                    // The player's open container goes back to the inventory menu while this menu
                    // stays alive and is polled directly in the steps that follow.
                    player.containerMenu = player.inventoryMenu;
                    // Payloads from the setup are dropped so only later ones are counted.
                    menu[0].pollPayloads();
                })
                .thenWaitUntil(() -> {
                    // Mantém a origem cheia e o destino vazio para que a máquina siga movendo.
                    Container source = RangeTestSupport.container(helper, RangeTestSupport.CHEST);
                    // The source is refilled and the remote emptied on every tick, so the router
                    // never runs out of work and the MOVING status does not lapse.
                    source.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
                    RangeTestSupport.container(helper, RangeTestSupport.REMOTE_CHEST).clearContent();
                    // These are the payloads queued since the previous poll.
                    List<CustomPacketPayload> sent =
                            menu[0].pollPayloads();
                    // A live packet only counts when no page payload came in the same poll, so the
                    // status was carried by the live packet alone.
                    boolean page = sent.stream().anyMatch(
                            p -> p instanceof TabletPagePayload);
                    for (var p : sent) {
                        // The remote's position among the machine rows is looked up again each
                        // time, because it also indexes the list of live states.
                        int at = remoteRow(menu[0], helper.absolutePos(RangeTestSupport.REMOTE_CHEST));
                        // Two machine states are expected: the attached chest and the remote
                        // barrel.
                        if (p instanceof TabletLivePayload live && !page
                                && live.machines().size() == 2 && at >= 0
                                && live.machines().get(at).status()
                                        == TabletRows.MachineStatus.MOVING) {
                            livePacket.set(true);
                        }
                    }
                    var lives = menu[0].snapshot().page().machineRows().lives();
                    int at = remoteRow(menu[0], helper.absolutePos(RangeTestSupport.REMOTE_CHEST));
                    // This reads the snapshot state of the remote, which is null if the rows are
                    // not yet as expected.
                    TabletRows.MachineLive remote = lives.size() == 2 && at >= 0
                            ? lives.get(at) : null;
                    // Until all four conditions hold, the assertion fails and the wait runs again
                    // on the next tick, up to the timeout.
                    helper.assertTrue(remote != null
                                    && remote.status() == TabletRows.MachineStatus.MOVING
                                    && remote.received(ResourceType.ITEM) > 0L
                                    && livePacket.get(),
                            "a m\u00e1quina n\u00e3o ficou movendo no pacote pequeno: " + remote);
                })
                .thenExecute(() -> {
                    menu[0].removed(player);
                    player.containerMenu = player.inventoryMenu;
                })
                .thenSucceed();
    }

    /**
     * The per-block machine order is built only while someone watches the machine view. It must be
     * absent in the router view, built on entering the machine view, kept right after leaving,
     * dropped a few samples later, built again on return, and gone once the menu is removed.
     */
    @GameTest(template = "empty", batch = ORDER_BATCH, timeoutTicks = 300)
    public static void machineOrderOnlyWhileWatching(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        ServerPlayer player = playerWithTablet(helper);
        TabletMenu[] menu = new TabletMenu[1];
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    fakeLinks(router, helper, 3, BARREL_ID, 0);
                    NodeIndex.placedBy(router, player.getUUID());
                    menu[0] = openTablet(player, 155);
                    // This is a direct reference to the menu's machine state. The later steps read
                    // it again through machinesState().
                    TabletMachines machines = menu[0].machinesState();
                    // A rebuild in the router view must not create the order.
                    fresh(menu[0]);
                    helper.assertFalse(machines.orderExistsForTests(),
                            "a ordem por bloco sem ningu\u00e9m em M\u00e1quinas");
                    helper.assertTrue(act(player, menu[0], TabletMachinesPayload.Action.MACHINES, null),
                            "n\u00e3o entrou na vis\u00e3o por m\u00e1quinas");
                    fresh(menu[0]);
                    helper.assertTrue(machines.orderExistsForTests(),
                            "a ordem por bloco n\u00e3o foi montada");
                    // Ao sair de Máquinas a ordem só cai depois de duas amostras.
                    helper.assertTrue(act(player, menu[0], TabletMachinesPayload.Action.ROUTERS, null),
                            "n\u00e3o voltou aos roteadores");
                    // Right after ROUTERS, the order is expected to survive one more rebuild.
                    fresh(menu[0]);
                    helper.assertTrue(machines.orderExistsForTests(),
                            "a ordem saiu antes das duas amostras");
                })
                .thenWaitUntil(() -> {
                    // Each tick takes another snapshot until the order is gone or the test times
                    // out.
                    menu[0].pollSnapshot();
                    helper.assertFalse(menu[0].machinesState().orderExistsForTests(),
                            "a ordem por bloco ficou");
                })
                .thenExecute(() -> {
                    helper.assertTrue(act(player, menu[0], TabletMachinesPayload.Action.MACHINES, null),
                            "n\u00e3o voltou \u00e0s m\u00e1quinas");
                    fresh(menu[0]);
                    // Entering the machine view again rebuilds the order.
                    helper.assertTrue(menu[0].machinesState().orderExistsForTests(), "a ordem n\u00e3o voltou");
                    menu[0].removed(player);
                    player.containerMenu = player.inventoryMenu;
                    // Removing the menu drops the order at once, with no extra samples.
                    helper.assertFalse(menu[0].machinesState().orderExistsForTests(),
                            "a ordem ficou depois de fechar");
                })
                .thenSucceed();
    }

    /**
     * Closing the menu stores the machine view and the block choices under the player's UUID. The
     * next opening starts from them, the opening buffer carries those rows to the client, and
     * TabletMenu.forget clears them so the following opening starts in the router view.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void rememberViewAndBlocks(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        ServerPlayer player = playerWithTablet(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    fakeLinks(router, helper, 3, BARREL_ID, 0);
                    NodeIndex.placedBy(router, player.getUUID());
                    TabletMenu menu = openTablet(player, 156);
                    // The test enters the machine view, closes the chest block and shows all
                    // barrels, and all three actions must succeed.
                    helper.assertTrue(act(player, menu, TabletMachinesPayload.Action.MACHINES, null)
                                    && act(player, menu, TabletMachinesPayload.Action.CLOSE_BLOCK, CHEST_ID)
                                    && act(player, menu, TabletMachinesPayload.Action.SHOW_ALL, BARREL_ID),
                            "as a\u00e7\u00f5es n\u00e3o valeram");
                    // Calling removed is what stores the state that savedState then returns.
                    menu.removed(player);

                    TabletMenu.State saved = TabletMenu.savedState(player.getUUID());
                    helper.assertTrue(saved != null, "o estado n\u00e3o foi guardado");
                    // The expected record holds the active view, the chest and the barrel, each in
                    // its own list.
                    eq(helper, saved.machines(), new TabletMachines.Saved(
                                    true, List.of(), List.of(CHEST_ID), List.of(BARREL_ID)),
                            "a vis\u00e3o e os blocos guardados");

                    TabletMenu reopened = openTablet(player, 157);
                    helper.assertTrue(reopened.machinesState().active(),
                            "reabriu na vis\u00e3o por roteadores");
                    // The first page already uses the stored blocks. Rows 0 to 3 are the barrel
                    // section and row 4 is the chest header, collapsed, with only the attached
                    // chest from 1 router.
                    TabletMachineRows rows = reopened.snapshot().page().machineRows();
                    helper.assertTrue(rows.active()
                                    && block(rows.rows().get(4), CHEST_ID, 1, 1, true),
                            "a primeira p\u00e1gina sem os blocos lembrados: " + rows.rows());

                    // O buffer de abertura leva as linhas da visão ao cliente.
                    RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                            helper.getLevel().registryAccess());
                    // The server menu writes its opening data, and the client-side constructor
                    // reads it with the same container id. The rows must come out equal.
                    reopened.writeOpenData(buf);
                    TabletMenu client = new TabletMenu(157, player.getInventory(), buf);
                    eq(helper, client.snapshot().page().machineRows(), rows,
                            "a vis\u00e3o no buffer de abertura");

                    // O logout limpa o estado guardado.
                    reopened.removed(player);
                    player.containerMenu = player.inventoryMenu;
                    // forget stands in for the logout handling, which is why the stored state must
                    // be null afterwards.
                    TabletMenu.forget(player.getUUID());
                    helper.assertTrue(TabletMenu.savedState(player.getUUID()) == null, "o logout n\u00e3o limpou");
                    TabletMenu fresh = openTablet(player, 158);
                    // With no stored state, a new menu opens in the router view.
                    helper.assertFalse(fresh.machinesState().active(), "abriu em M\u00e1quinas depois do logout");
                    fresh.removed(player);
                    player.containerMenu = player.inventoryMenu;
                })
                .thenSucceed();
    }

    /**
     * Both routers lose their attached chest. The first router's attached chest has a group
     * member, so it stays in the index with its old chest id and shows in the tree and under the
     * chest block. The second router's attached chest has no member and must vanish, and no air
     * block may appear.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void brokenAttachedWithMemberCountsInBothViews(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        RouterBlockEntity bare = secondRouter(helper);
        ServerPlayer player = playerWithTablet(helper);
        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, router);
                    RangeTestSupport.waitLoaded(helper, bare);
                })
                .thenExecute(() -> {
                    // Setting a face mode on the attached chest gives the first router's attached
                    // machine a group. The second router has none, as the next check shows.
                    router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
                    int group = router.remoteMachines().attached().group();
                    helper.assertTrue(bare.remoteMachines().attached() == null,
                            "o segundo roteador ganhou membro");
                    // Quebra os baús presos aos dois roteadores.
                    for (BlockPos rel : List.of(new BlockPos(1, 1, 1), new BlockPos(0, 1, 0))) {
                        // Flag 18 combines 2, which sends the change to clients, with 16, which
                        // suppresses neighbour shape updates. That is why both routers are then
                        // told about the change explicitly.
                        helper.getLevel().setBlock(helper.absolutePos(rel),
                                Blocks.AIR.defaultBlockState(), 18);
                    }
                    router.machineNeighborChanged();
                    bare.machineNeighborChanged();
                    // track refreshes each router's index entry after the break.
                    NodeIndex.track(router);
                    NodeIndex.track(bare);
                    NodeIndex.placedBy(router, player.getUUID());
                    NodeIndex.placedBy(bare, player.getUUID());

                    NodeIndex.Entry entry = NodeIndex.get(helper.getLevel().getServer())
                            .entry(key(router));
                    // The index now records air as the machine, while the attached block is still
                    // the chest.
                    eq(helper, entry.machine(), BuiltInRegistries.BLOCK.getKey(Blocks.AIR),
                            "a m\u00e1quina no \u00edndice");
                    helper.assertTrue(entry.showsAttached(), "a presa com membro sumiu");
                    eq(helper, entry.attachedBlock(), CHEST_ID, "o bloco da presa quebrada");
                    helper.assertFalse(NodeIndex.get(helper.getLevel().getServer())
                            .entry(key(bare)).showsAttached(), "a presa sem membro e com ar apareceu");

                    TabletMenu menu = openTablet(player, 160);
                    try {
                        // This opens the router in the tree through the same handler that client
                        // tree packets use.
                        helper.assertTrue(TabletPayloads.handleTree(player,
                                        new TabletTreePayload(menu.containerId, TabletTreePayload.Action.OPEN,
                                                key(router), 0)),
                                "n\u00e3o abriu o roteador");
                        fresh(menu);
                        List<TabletRows.Row> tree = menu.snapshot().page().rows().rows();
                        // The tree shows the group row with a total of 1, followed by the attached
                        // row.
                        helper.assertTrue(tree.size() == 2
                                        && tree.get(0) instanceof TabletRows.Group g && g.id() == group
                                        && g.total() == 1
                                        && tree.get(1) instanceof TabletRows.Attached,
                                "a \u00e1rvore sem a presa no grupo: " + tree);

                        // Em Máquinas a presa aparece logo abaixo do bloco do grupo.
                        helper.assertTrue(act(player, menu, TabletMachinesPayload.Action.MACHINES, null),
                                "n\u00e3o entrou na vis\u00e3o por m\u00e1quinas");
                        List<TabletMachineRows.Row> list = fresh(menu).rows();
                        int at = -1;
                        // The loop checks every row for an air header and remembers the open chest
                        // header with 1 machine from 1 router.
                        for (int i = 0; i < list.size(); i++) {
                            helper.assertFalse(list.get(i) instanceof TabletMachineRows.Block b
                                            && b.block().equals(BuiltInRegistries.BLOCK.getKey(Blocks.AIR)),
                                    "um bloco de ar na vis\u00e3o por m\u00e1quinas");
                            if (block(list.get(i), CHEST_ID, 1, 1, false)) {
                                at = i;
                            }
                        }
                        // The attached chest must sit right below its chest header.
                        helper.assertTrue(at >= 0 && at + 1 < list.size()
                                        && list.get(at + 1) instanceof TabletMachineRows.Machine m && m.attached(),
                                "a vis\u00e3o por m\u00e1quinas sem a presa no bloco do grupo: " + list);
                        // Only the attached chest of the first router is listed. The second router
                        // adds nothing.
                        eq(helper, machines(menu.snapshot().page().machineRows()), List.of("presa"),
                                "s\u00f3 a presa com membro");
                    } finally {
                        // The finally block makes sure the menu is closed even when an assertion
                        // above fails.
                        menu.removed(player);
                        player.containerMenu = player.inventoryMenu;
                    }
                })
                .thenSucceed();
    }

    /**
     * A label set on the attached chest must reach its machine row, survive the page codec, and be
     * matched by search text.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void attachedRowCarriesItsLabel(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        ServerPlayer player = playerWithTablet(helper);
        String tag = uniqueName(helper, "maqp");
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setName(tag);
                    // The label goes on the attached chest itself rather than on the router.
                    router.setAttachedLabel("Cofre da frente");
                    NodeIndex.placedBy(router, player.getUUID());
                    TabletMenu menu = openTablet(player, 159);
                    helper.assertTrue(act(player, menu, TabletMachinesPayload.Action.MACHINES, null),
                            "n\u00e3o entrou na vis\u00e3o por m\u00e1quinas");
                    TabletMachineRows.Machine row = null;
                    // There is one router, so at most one attached row exists. The loop keeps the
                    // last one it finds.
                    for (TabletMachineRows.Row r : fresh(menu).rows()) {
                        if (r instanceof TabletMachineRows.Machine m && m.attached()) {
                            row = m;
                        }
                    }
                    helper.assertTrue(row != null, "sem a linha da presa");
                    eq(helper, row.label(), "Cofre da frente", "r\u00f3tulo da linha da presa");
                    roundTrip(helper, menu.snapshot().page());
                    // A busca acha a presa pelo rótulo.
                    TabletMachineRows found = query(menu, TabletSnapshot.Query.of("frente"));
                    // Part of the label is enough for the search to find the attached chest.
                    helper.assertTrue(machines(found).contains("presa"),
                            "a busca n\u00e3o achou a presa pelo nome");
                    TabletMachineRows none = query(menu, TabletSnapshot.Query.of("gaveta"));
                    // Text that appears in no name, label or id must not bring the attached chest
                    // back.
                    helper.assertFalse(machines(none).contains("presa"),
                            "a busca achou um nome que n\u00e3o existe");
                    menu.removed(player);
                    player.containerMenu = player.inventoryMenu;
                })
                .thenSucceed();
    }

    // Ajudantes

    private static void eq(GameTestHelper helper, @Nullable Object actual,
                           @Nullable Object expected, String msg) {
        // Objects.equals accepts null on either side, and the message shows both values when they
        // differ.
        helper.assertTrue(Objects.equals(actual, expected),
                msg + ": esperado " + expected + ", veio " + actual);
    }

    /**
     * This key is the one NodeIndex uses for a router's entry, made from its level and block
     * position.
     */
    private static NodeIndex.NodeKey key(RouterBlockEntity core) {
        return NodeIndex.NodeKey.of(core.getLevel(), core.getBlockPos());
    }

    /** Nome distinto pela posição da estrutura, para que as buscas de um teste não casem com outro. */
    private static String uniqueName(GameTestHelper helper, String base) {
        // For an origin of x = 10 and z = 3 this gives 10*31 + 3 = 313, so "maqo" becomes
        // "maqo313". floorMod keeps the suffix non-negative for negative coordinates.
        BlockPos p = helper.absolutePos(BlockPos.ZERO);
        return base + Math.floorMod(p.getX() * 31 + p.getZ(), 1_000_000);
    }

    private static ServerPlayer playerWithTablet(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.inLevel(helper);
        // The player stands inside the structure, 4 blocks up from its corner.
        player.moveTo(helper.absoluteVec(new Vec3(1.5, 4, 1.5)));
        // The tablet goes in the first hotbar slot.
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
        return player;
    }

    private static TabletMenu openTablet(ServerPlayer player, int id) {
        // The server-side constructor takes the player. Setting it as containerMenu makes it the
        // open menu whose containerId every payload must carry.
        TabletMenu menu = new TabletMenu(id, player.getInventory(), player);
        player.containerMenu = menu;
        return menu;
    }

    /** A ação pelo mesmo caminho do pacote do cliente. */
    private static boolean act(ServerPlayer player, TabletMenu menu, TabletMachinesPayload.Action action,
                               @Nullable ResourceLocation id) {
        // Returns the handler's result, which is false when the action is refused. A null id
        // becomes an empty Optional.
        return TabletPayloads.handleMachines(player,
                new TabletMachinesPayload(menu.containerId, action, Optional.ofNullable(id)));
    }

    /** Remonta a página com a busca atual. */
    private static TabletMachineRows fresh(TabletMenu menu) {
        // The query already in the menu is applied again before taking a new snapshot.
        menu.setQuery(menu.query());
        menu.pollSnapshot();
        return menu.snapshot().page().machineRows();
    }

    private static TabletMachineRows query(TabletMenu menu, TabletSnapshot.Query query) {
        // The new query stays in the menu, so later calls to fresh keep filtering by it.
        menu.setQuery(query);
        menu.pollSnapshot();
        return menu.snapshot().page().machineRows();
    }

    /** Índice da máquina vinculada em {@code pos} entre as linhas de máquina, o mesmo índice dos estados. */
    private static int remoteRow(TabletMenu menu, BlockPos pos) {
        // Only Machine rows advance the counter. With a barrel header, two barrels and a chest
        // header, the second barrel gets 1.
        int rowIndex = 0;
        for (TabletMachineRows.Row row : menu.snapshot().page().machineRows().rows()) {
            if (row instanceof TabletMachineRows.Machine m) {
                // Positions are compared as packed longs. The attached row is skipped because it
                // is not a linked machine.
                if (!m.attached() && m.pos() == pos.asLong()) {
                    return rowIndex;
                }
                rowIndex++;
            }
        }
        return -1;
    }

    /** Vincula {@code count} máquinas fictícias do bloco dado, numa fileira em z = {@code row}. */
    private static void fakeLinks(RouterBlockEntity router, GameTestHelper helper,
                                  int count, ResourceLocation block, int row) {
        // The block id is passed as given, so the link claims that block no matter what stands in
        // the world at that spot.
        RemoteMachines remotes = router.remoteMachines();
        for (int col = 0; col < count; col++) {
            // Machine col is placed at x = 20 + col, y = 1, z = row, relative to the structure.
            remotes.link(helper.absolutePos(new BlockPos(20 + col, 1, row)), block, -1, null);
        }
        // The router's index entry is refreshed so the new links show in the tablet.
        NodeIndex.track(router);
    }

    private static RouterBlockEntity secondRouter(GameTestHelper helper) {
        // The chest under the router becomes its attached container.
        BlockPos chest = new BlockPos(0, 1, 0);
        helper.setBlock(chest, Blocks.CHEST);
        helper.setBlock(chest.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        // The router's block entity is read from the position just set.
        return (RouterBlockEntity) helper.getBlockEntity(chest.above());
    }

    private static void roundTrip(GameTestHelper helper, TabletSnapshot.Page page) {
        // The page is encoded and decoded with the same registry access the level uses, and the
        // decoded page must equal the original.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), helper.getLevel().registryAccess());
        TabletSnapshot.Page.STREAM_CODEC.encode(buf, page);
        helper.assertTrue(TabletSnapshot.Page.STREAM_CODEC.decode(buf).equals(page),
                "p\u00e1gina por m\u00e1quinas pelo codec");
    }

    /**
     * These registry keys identify the block sections and search ids in the tests above.
     */
    private static final ResourceLocation CHEST_ID = BuiltInRegistries.BLOCK.getKey(Blocks.CHEST);
    private static final ResourceLocation BARREL_ID = BuiltInRegistries.BLOCK.getKey(Blocks.BARREL);
    private static final ResourceLocation FURNACE_ID = BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);
    /**
     * The number argument is checked against the link index, not against the per-group number.
     */
    private static boolean machine(TabletMachineRows.Row row, int router, int number) {
        return row instanceof TabletMachineRows.Machine m
                && !m.attached() && m.router() == router && m.index() == number;
    }
    /**
     * Only the router is checked, since each router has one attached machine at most.
     */
    private static boolean attached(TabletMachineRows.Row row, int router) {
        return row instanceof TabletMachineRows.Machine m && m.attached() && m.router() == router;
    }
    private static boolean block(TabletMachineRows.Row row, ResourceLocation block,
                                 int machines, int routers, boolean collapsed) {
        // The header must match the block, the machine and router counts, and the collapsed flag
        // together.
        return row instanceof TabletMachineRows.Block b && b.block().equals(block)
                && b.machines() == machines && b.routers() == routers && b.collapsed() == collapsed;
    }

    /** As máquinas na ordem das linhas: "presa" ou "#" e o índice da vinculada. */
    private static List<String> machines(TabletMachineRows rows) {
        // Header and More rows are skipped, so the list follows the machine rows in page order.
        List<String> out = new ArrayList<>();
        for (TabletMachineRows.Row row : rows.rows()) {
            if (row instanceof TabletMachineRows.Machine m) {
                out.add(m.attached() ? "presa" : "#" + m.index());
            }
        }
        return out;
    }
}
