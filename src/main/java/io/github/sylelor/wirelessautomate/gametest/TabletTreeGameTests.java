/*
 * Game tests for the network tablet's per-player tree of routers. The tree is expected to open and
 * close nodes, collapse groups, show hidden machines, respect visibility and caps, and report live
 * machine states. Most tests follow the same path. A router is placed with RangeTestSupport and
 * the test waits for it to load. Fake machines are linked through RemoteMachines and reindexed
 * with NodeIndex.track, and NodeIndex.placedBy makes the router visible to the player. A
 * TabletMenu is then opened with a name query, tree actions go through TabletPayloads.handleTree,
 * and fresh() rebuilds the page so its rows can be inspected. Each test installs its menu as the
 * player's open container and puts inventoryMenu back at the end, several of them inside finally
 * blocks.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.menu.TabletTree;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.packet.TabletLivePayload;
import io.github.sylelor.wirelessautomate.packet.TabletPagePayload;
import io.github.sylelor.wirelessautomate.packet.TabletPayloads;
import io.github.sylelor.wirelessautomate.packet.TabletSelectNodePayload;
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
 * Registers these tests under the mod namespace; with prefixing disabled, the template "empty" is
 * used as written rather than prefixed with the class name.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TabletTreeGameTests {

    /**
     * Only static tests and helpers live here, so instances are never needed.
     */
    private TabletTreeGameTests() {
    }

    /**
     * Block ids given to fake links; links with the chest id land in the same group as the chest
     * the router sits on, while barrel links form a separate group.
     */
    private static final ResourceLocation CHEST_ID = BuiltInRegistries.BLOCK.getKey(Blocks.CHEST);
    private static final ResourceLocation BARREL_ID = BuiltInRegistries.BLOCK.getKey(Blocks.BARREL);

    /**
     * Uses Objects.equals, so two nulls count as equal; the failure message shows both the
     * expected and the received value.
     */
    private static void eq(GameTestHelper helper, @Nullable Object got, @Nullable Object expected, String what) {
        helper.assertTrue(Objects.equals(got, expected), what + ": esperado " + expected + ", veio " + got);
    }

    /**
     * Builds the index key from the router's level and position, the same key the tree payloads
     * and page nodes are compared against.
     */
    private static NodeIndex.NodeKey key(RouterBlockEntity router) {
        return NodeIndex.NodeKey.of(router.getLevel(), router.getBlockPos());
    }

    /**
     * Derives a suffix from the structure's absolute origin, so each test's router name and query
     * are tied to where its structure sits; for example x=10, z=3 gives 10*31+3 = 313 and the name
     * "arvo313". floorMod keeps the suffix non-negative: x=-1, z=0 gives -31, which becomes
     * 999969.
     */
    private static String uniqueName(GameTestHelper helper, String prefix) {
        BlockPos origin = helper.absolutePos(BlockPos.ZERO);
        return prefix + Math.floorMod(origin.getX() * 31 + origin.getZ(), 1_000_000);
    }

    /** A test player inside the structure holding a network tablet in slot 0. */
    private static ServerPlayer playerWithTablet(GameTestHelper helper) {
        // The absolute position is the relative point (1.5, 4.0, 1.5) shifted by the structure
        // origin, so the player stands inside the test's own structure.
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.moveTo(helper.absoluteVec(new Vec3(1.5, 4.0, 1.5)));
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
        return player;
    }

    /**
     * Creates the menu for the player's inventory, installs it as the player's open container and
     * sets the node query from the pattern. The container id passed in is the one the tree and
     * selection payloads below must carry.
     */
    private static TabletMenu openTablet(ServerPlayer player, int containerId, String pattern) {
        TabletMenu menu = new TabletMenu(containerId, player.getInventory(), player);
        player.containerMenu = menu;
        menu.setQuery(TabletSnapshot.Query.of(pattern));
        return menu;
    }

    /**
     * Wraps one tree action in a payload carrying the menu's container id and hands it to the
     * server handler; the result is whether the handler accepted it. Node-level actions such as
     * OPEN and CLOSE are sent with group 0.
     */
    private static boolean tree(
            ServerPlayer player,
            TabletMenu menu,
            TabletTreePayload.Action action,
            NodeIndex.NodeKey node,
            int group
    ) {
        return TabletPayloads.handleTree(player, new TabletTreePayload(menu.containerId, action, node, group));
    }

    /** Rebuilds the snapshot right away instead of waiting for the periodic
     * update. */
    private static TabletSnapshot.Page fresh(TabletMenu menu) {
        // Setting the current query again forces a rebuild, and pollSnapshot then collects it, so
        // the returned page reflects every action taken before the call.
        menu.setQuery(menu.query());
        menu.pollSnapshot();
        return menu.snapshot().page();
    }

    /** Links {@code count} fake machines of the given block in a row along x
     * at the given z, then reindexes the router. */
    private static void fakeLinks(RouterBlockEntity router, GameTestHelper helper, int count, ResourceLocation block, int z) {
        // Each machine goes at x = 20 + i, y = 1 on the given z, relative to the structure; for
        // example, count 10 at z 0 fills x 20 through 29. Links are added in order, so machine
        // indices follow the loop.
        RemoteMachines remote = router.remoteMachines();
        for (int i = 0; i < count; i++) {
            remote.link(helper.absolutePos(new BlockPos(20 + i, 1, z)), block, -1, null);
        }
        // Reindexes after all links are added, so the index and the next page build see the new
        // machines.
        NodeIndex.track(router);
    }

    /** The page must come back equal after encoding and decoding. */
    private static void roundTrip(GameTestHelper helper, TabletSnapshot.Page page) {
        // The buffer carries the level's registry access because the page codec works on a
        // registry-aware buffer; the decoded page must equal the original under equals.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        TabletSnapshot.Page.STREAM_CODEC.encode(buf, page);
        helper.assertTrue(
                TabletSnapshot.Page.STREAM_CODEC.decode(buf).equals(page),
                "página com a árvore pelo codec"
        );
    }

    /** Tree actions from one player change only that player's page. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void openCollapseAndShowAllChangeOnlyThatPage(GameTestHelper helper) {
        // An advanced router sitting on a chest, which becomes the attached machine at the head of
        // the chest group.
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        ServerPlayer a = playerWithTablet(helper);
        ServerPlayer b = playerWithTablet(helper);
        String name = uniqueName(helper, "arvo");

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The network is owned by player b; player a gets to see the router through
                    // placedBy below, while b is the owner.
                    router.setNetworkId(NetworkSavedData.get(helper.getLevel().getServer())
                            .create(b.getUUID(), "arvore")
                            .id());
                    router.setName(name);
                    // Ten linked chests join the attached chest's group (11
                    // in total, 8 shown and 2 hidden), plus two barrels.
                    fakeLinks(router, helper, 10, CHEST_ID, 0);
                    fakeLinks(router, helper, 2, BARREL_ID, 1);
                    NodeIndex.placedBy(router, a.getUUID());

                    NodeIndex.NodeKey key = key(router);
                    RemoteMachines remote = router.remoteMachines();
                    // Machines 0 to 9 are the ten chests and 10 to 11 the two barrels, so machine
                    // 0 gives the chest group id and machine 10 gives the barrel group id.
                    int chests = remote.machine(0).group();
                    int barrels = remote.machine(10).group();

                    // Each player gets a distinct container id (141 and 140), so each payload
                    // reaches only its own menu.
                    TabletMenu menuB = openTablet(b, 141, name);
                    TabletMenu menuA = openTablet(a, 140, name);

                    // Only this router matches the query.
                    eq(helper, fresh(menuA).nodes().size(), 1, "nós da consulta");

                    // A closed node has no rows.
                    eq(helper, menuA.snapshot().page().rows(), TabletRows.EMPTY, "linhas antes de abrir");

                    // Opening on A sends nothing to B.
                    menuB.pollPayloads();
                    // B's queue was drained on the line above, so anything polled next can only
                    // have come from A's OPEN.
                    helper.assertTrue(tree(a, menuA, TabletTreePayload.Action.OPEN, key, 0), "não abriu o roteador");
                    helper.assertFalse(
                            menuB.pollPayloads().stream().anyMatch(p -> p instanceof TabletPagePayload || p instanceof TabletLivePayload),
                            "a ação do outro jogador mandou página"
                    );

                    // The group header, the attached machine, eight machines
                    // and a row counting the hidden ones, then the barrels.
                    TabletSnapshot.Page page = fresh(menuA);
                    List<TabletRows.Row> rows = page.rows().rows();
                    // 14 rows are expected: the chest header, the attached chest, 8 linked chests,
                    // a More row, the barrel header and 2 barrels.
                    eq(helper, rows.size(), 14, "linhas abertas");

                    // A total of 11 counts the attached chest plus the 10 linked ones; a fresh
                    // group is neither collapsed nor showing all.
                    helper.assertTrue(rows.get(0) instanceof TabletRows.Group g
                            && g.id() == chests && g.total() == 11 && g.block().equals(CHEST_ID)
                            && !g.collapsed() && !g.showAll(), "o grupo dos baús");
                    // The attached machine comes first in its group.
                    helper.assertTrue(rows.get(1) instanceof TabletRows.Attached a2
                            && a2.parent() == 0 && a2.side().equals(Optional.of(Direction.DOWN)) && !a2.exception(),
                            "a presa vem primeiro no grupo");
                    // Rows 2 to 9 should be machines 0 to 7 in link order, each matching its
                    // linked position encoded as a long.
                    for (int i = 0; i < 8; i++) {
                        helper.assertTrue(rows.get(2 + i) instanceof TabletRows.Machine m
                                && m.index() == i && m.pos() == remote.machine(i).pos().asLong(),
                                "máquina " + i + " fora de ordem");
                    }
                    // 2 hidden is 10 linked chests minus the 8 shown.
                    helper.assertTrue(rows.get(10) instanceof TabletRows.More m2
                            && m2.group() == chests && m2.hidden() == 2, "o mais 2");

                    // The barrel group follows directly after the chest group's More row, at row
                    // 11.
                    helper.assertTrue(rows.get(11) instanceof TabletRows.Group g2
                            && g2.id() == barrels, "o grupo dos barris");
                    helper.assertTrue(
                            rows.get(12) instanceof TabletRows.Machine m10 && m10.index() == 10
                                    && rows.get(13) instanceof TabletRows.Machine m11 && m11.index() == 11,
                            "as máquinas dos barris"
                    );

                    // One live state per machine row; without a range upgrade
                    // every machine reports NO_UPGRADE.
                    eq(helper, page.rows().lives().size(), 10, "um estado por linha de máquina");
                    // The 10 live states match the 8 visible chest rows plus the 2 barrel rows, so
                    // header, attached and More rows contribute none here. No range upgrade is set
                    // on this router.
                    helper.assertTrue(
                            page.rows().lives().stream().allMatch(l -> l.status() == TabletRows.MachineStatus.NO_UPGRADE),
                            "estado sem o upgrade"
                    );
                    // A page with every row kind must survive the stream codec unchanged.
                    roundTrip(helper, page);

                    // B's page stays closed.
                    eq(helper, fresh(menuB).rows(), TabletRows.EMPTY, "a página do outro jogador abriu");

                    // Show all reveals the hidden chests and marks the group;
                    // the barrel group gets collapsed.
                    helper.assertTrue(tree(a, menuA, TabletTreePayload.Action.SHOW_ALL, key, chests), "não mostrou todas");
                    // Both group changes are applied before one rebuild, so the next page shows
                    // their combined effect.
                    helper.assertTrue(tree(a, menuA, TabletTreePayload.Action.COLLAPSE_GROUP, key, barrels), "não recolheu");
                    rows = fresh(menuA).rows().rows();
                    // 13 rows are expected: the chest header, the attached chest, all 10 linked
                    // chests with no More row, and the barrel header alone.
                    eq(helper, rows.size(), 13, "linhas com todas e o grupo recolhido");
                    helper.assertTrue(rows.get(0) instanceof TabletRows.Group g3 && g3.showAll(), "a marca do Mostrar todas");
                    // With show-all on, rows 2 to 11 hold chests 0 to 9, so the last chest sits at
                    // row 11.
                    helper.assertTrue(rows.get(11) instanceof TabletRows.Machine m3 && m3.index() == 9, "a última dos baús");
                    // A collapsed group shows only its header.
                    helper.assertTrue(rows.get(12) instanceof TabletRows.Group g4
                            && g4.id() == barrels && g4.collapsed(), "o grupo recolhido");
                    // Still closed for B.
                    eq(helper, fresh(menuB).rows(), TabletRows.EMPTY, "a página do outro jogador mudou");

                    // Undo both changes.
                    helper.assertTrue(
                            tree(a, menuA, TabletTreePayload.Action.SHOW_FEW, key, chests)
                                    && tree(a, menuA, TabletTreePayload.Action.EXPAND_GROUP, key, barrels),
                            "não voltou o grupo"
                    );
                    // SHOW_FEW and EXPAND_GROUP bring back the same 14-row layout as the first
                    // opening.
                    eq(helper, fresh(menuA).rows().rows().size(), 14, "linhas depois de voltar");

                    // Closing the node removes all its rows, so the page goes back to EMPTY.
                    helper.assertTrue(tree(a, menuA, TabletTreePayload.Action.CLOSE, key, 0), "não fechou");
                    eq(helper, fresh(menuA).rows(), TabletRows.EMPTY, "linhas depois de fechar");

                    // Restores both players' default menus so the tablet menus don't stay open
                    // after the test.
                    a.containerMenu = a.inventoryMenu;
                    b.containerMenu = b.inventoryMenu;
                })
                .thenSucceed();
    }

    /**
     * A router on a network that the player neither owns nor placed must refuse every tree action
     * until the player counts as its placer.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void invisibleNodeAndUnknownGroupRefused(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        ServerPlayer stranger = playerWithTablet(helper);
        String name = uniqueName(helper, "arvi");

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // A random owner makes sure the test player is not the network's owner.
                    router.setNetworkId(NetworkSavedData.get(helper.getLevel().getServer())
                            .create(UUID.randomUUID(), "alheia")
                            .id());
                    router.setName(name);
                    fakeLinks(router, helper, 2, CHEST_ID, 0);

                    NodeIndex.NodeKey key = key(router);
                    // A real group id, so the refusals below come from visibility rather than from
                    // an unknown group.
                    int group = router.remoteMachines().machine(0).group();
                    TabletMenu menu = openTablet(stranger, 142, name);

                    // The network belongs to someone else, so the node is
                    // invisible to this player and every tree action is
                    // refused.
                    helper.assertFalse(tree(stranger, menu, TabletTreePayload.Action.OPEN, key, 0), "abriu um nó que o jogador não vê");
                    helper.assertFalse(tree(stranger, menu, TabletTreePayload.Action.COLLAPSE_GROUP, key, group), "recolheu num nó invisível");
                    helper.assertFalse(tree(stranger, menu, TabletTreePayload.Action.SHOW_ALL, key, group), "mostrou todas num nó invisível");
                    eq(helper, fresh(menu).rows(), TabletRows.EMPTY, "linhas de um nó invisível");

                    // Once the player counts as having placed the router, it
                    // becomes visible.
                    NodeIndex.placedBy(router, stranger.getUUID());
                    // After placedBy, the same OPEN that was refused above is accepted.
                    helper.assertTrue(tree(stranger, menu, TabletTreePayload.Action.OPEN, key, 0), "não abriu depois de ver");
                    // An unknown group is refused.
                    helper.assertFalse(
                            tree(stranger, menu, TabletTreePayload.Action.COLLAPSE_GROUP, key, group + 1000),
                            "recolheu um grupo que não existe"
                    );

                    // Restores the default menu once the checks are done.
                    stranger.containerMenu = stranger.inventoryMenu;
                })
                .thenSucceed();
    }

    /** Open nodes and collapsed groups are capped; expanding still works at
     * the cap, and building the page drops entries that aren't in the
     * index. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void openAndGroupLimits(GameTestHelper helper) {
        // A router visible to the player through placedBy, with two linked chests joining the
        // attached chest's group.
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        ServerPlayer player = playerWithTablet(helper);
        String name = uniqueName(helper, "arvl");

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setName(name);
                    fakeLinks(router, helper, 2, CHEST_ID, 0);
                    NodeIndex.placedBy(router, player.getUUID());

                    NodeIndex.NodeKey key = key(router);
                    int group = router.remoteMachines().machine(0).group();
                    TabletMenu menu = openTablet(player, 143, name);
                    // The server-side tree state is read straight from the menu, so the test hooks
                    // can fill it past what payloads alone would allow.
                    TabletTree tree = menu.treeState();
                    helper.assertTrue(tree != null, "sem árvore no servidor");

                    // Fill the open limit with nodes that don't exist.
                    List<NodeIndex.NodeKey> fakes = new ArrayList<>();
                    // 64 keys at y = -50 that no router occupies are opened through the test hook,
                    // which skips visibility checks. The test expects this to reach the open cap,
                    // so opening the real router is refused.
                    for (int i = 0; i < 64; i++) {
                        NodeIndex.NodeKey fake = new NodeIndex.NodeKey(
                                helper.getLevel().dimension(), new BlockPos(i, -50, 7));
                        fakes.add(fake);
                        tree.openForTests(fake);
                    }
                    helper.assertFalse(tree(player, menu, TabletTreePayload.Action.OPEN, key, 0), "abriu acima do teto");

                    // Closing one frees a place.
                    helper.assertTrue(tree(player, menu, TabletTreePayload.Action.CLOSE, fakes.get(0), 0), "não fechou");
                    // Closing fakes.get(0) drops the open count to 63, leaving room for the real
                    // router.
                    helper.assertTrue(tree(player, menu, TabletTreePayload.Action.OPEN, key, 0), "não abriu com espaço");

                    // Fill the collapsed-group limit.
                    for (int i = 0; i < 256; i++) {
                        // Group ids 5000 to 5255 on the real router's key fill the collapsed-group
                        // cap of 256 this test expects.
                        tree.collapseForTests(new TabletTree.GroupKey(key, 5000 + i));
                    }
                    // Collapsing a real group is refused while the cap is full.
                    helper.assertFalse(tree(player, menu, TabletTreePayload.Action.COLLAPSE_GROUP, key, group),
                            "recolheu acima do teto");
                    // Expanding is allowed even at the limit.
                    helper.assertTrue(tree(player, menu, TabletTreePayload.Action.EXPAND_GROUP, key, 5000), "não expandiu");
                    // Expanding group 5000 left 255 collapsed, so one more collapse fits.
                    helper.assertTrue(tree(player, menu, TabletTreePayload.Action.COLLAPSE_GROUP, key, group), "não recolheu com espaço");

                    // Building the page drops the open nodes and collapsed
                    // groups of nodes that aren't in the index.
                    tree.collapseForTests(new TabletTree.GroupKey(fakes.get(2), 1));
                    // 64 open entries: 63 remaining fakes plus the real router.
                    eq(helper, tree.openCountForTests(), 64, "abertos antes da montagem");
                    // 257 groups: 255 fake ids plus the real group on the router's key, and one
                    // more on fakes.get(2).
                    eq(helper, tree.groupCountForTests(), 257, "grupos antes da montagem");

                    TabletSnapshot.Page page = fresh(menu);
                    // After the build, only the router stays open, since none of the fake keys is
                    // in the index.
                    eq(helper, tree.openCountForTests(), 1, "abertos depois da montagem");
                    // The group on fakes.get(2) is dropped, while the 255 fake ids on the real
                    // router's key are kept alongside the real group, which leaves 256.
                    eq(helper, tree.groupCountForTests(), 256, "grupos depois da montagem");
                    // A node that isn't indexed is refused even now that there is room under the
                    // cap.
                    helper.assertTrue(
                            !tree(player, menu, TabletTreePayload.Action.OPEN, fakes.get(1), 0),
                            "abriu um nó fora do índice"
                    );
                    // The real collapsed group survives.
                    helper.assertTrue(
                            page.rows().rows().get(1) instanceof TabletRows.Group g
                                    && g.collapsed(),
                            "o grupo recolhido"
                    );

                    // Restores the default menu.
                    player.containerMenu = player.inventoryMenu;
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void pageLimitCountsRows(GameTestHelper helper) {
        // Two advanced routers on chests whose names share this test's prefix, so one query
        // matches both.
        RouterBlockEntity first = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        BlockPos otherChest = new BlockPos(0, 1, 0);
        helper.setBlock(otherChest, Blocks.CHEST);
        helper.setBlock(
                otherChest.above(),
                ModBlocks.ROUTER.get()
                        .defaultBlockState()
                        .setValue(RouterBlock.FACING, Direction.UP)
                        .setValue(RouterBlock.TIER, RouterTier.ADVANCED)
        );
        // The block entity is read back from the placed router block so the test can name it, wait
        // for it and index it.
        RouterBlockEntity second = (RouterBlockEntity) helper.getBlockEntity(otherChest.above());
        ServerPlayer player = playerWithTablet(helper);
        String name = uniqueName(helper, "arvt");

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, first);
                    RangeTestSupport.waitLoaded(helper, second);
                })
                .thenExecute(() -> {
                    // Suffixing with " a" and " b" keeps both names under the query pattern set by
                    // openTablet below.
                    first.setName(name + " a");
                    second.setName(name + " b");
                    // The page limit counts node rows and machine rows
                    // together.
                    fakeLinks(first, helper, 300, CHEST_ID, 0);
                    // Both routers are made visible, so the query's node count below is 2.
                    NodeIndex.placedBy(first, player.getUUID());
                    NodeIndex.placedBy(second, player.getUUID());

                    NodeIndex.NodeKey key = key(first);
                    TabletMenu menu = openTablet(player, 144, name);
                    // With both nodes closed, both fit on the page.
                    eq(helper, fresh(menu).nodes().size(), 2, "os dois nós antes de abrir");

                    // SHOW_ALL lifts the cap on machine rows for the chest group, so its 300
                    // linked chests compete with the node rows for page space.
                    helper.assertTrue(
                            tree(player, menu, TabletTreePayload.Action.OPEN, key, 0)
                                    && tree(player, menu, TabletTreePayload.Action.SHOW_ALL, key,
                                            first.remoteMachines().machine(0).group()),
                            "não abriu com todas"
                    );
                    TabletSnapshot.Page page = fresh(menu);

                    // The page caps node rows plus tree rows at 256 in total.
                    eq(helper, page.nodes().size() + page.rows().rows().size(),
                            256, "linhas na página");
                    // Only the opened node fits; the other still counts as
                    // matching.
                    eq(helper, page.nodes().size(), 1, "o segundo nó coube");
                    // The opened node is the one kept; its 255 tree rows fill the rest of the
                    // page.
                    eq(helper, page.nodes().get(0).key(), key, "o nó aberto");
                    // matchingNodes still reports both routers, even though the second one did not
                    // fit.
                    eq(helper, page.matchingNodes(), 2, "nós que casam");
                    // 253 live states: the 255 tree rows minus the group header and the attached
                    // row.
                    eq(helper, page.rows().lives().size(), 253, "estados das máquinas à vista");

                    // The page still survives the codec when it is at the row cap.
                    roundTrip(helper, page);
                    player.containerMenu = player.inventoryMenu;
                })
                .thenSucceed();
    }

    /** A range router whose remote target is a barrel. */
    private static RouterBlockEntity movingRouter(GameTestHelper helper) {
        // The remote chest position is replaced with a barrel, so the remote target is a barrel in
        // the moving tests.
        RouterBlockEntity router = RangeTestSupport.rangeRouter(helper);
        helper.setBlock(RangeTestSupport.REMOTE_CHEST, Blocks.BARREL);
        return router;
    }

    /** Sets the router up to extract items and insert them into the remote
     * barrel, and makes it visible to the player. */
    private static void startMoving(GameTestHelper helper, RouterBlockEntity router, ServerPlayer player, String name) {
        // The router extracts items upward from its attached chest and inserts them into the
        // remote target through a profile. The range upgrade and the network link are set before
        // the profile is applied.
        router.setName(name);
        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
        router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
        RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.REMOTE_CHEST);
        RangeTestSupport.profile(helper, router, RangeTestSupport.REMOTE_CHEST, Direction.UP, PortMode.INSERT);
        NodeIndex.placedBy(router, player.getUUID());
    }

    /**
     * Reads the first live state of the current page, or null when the page has no machine rows.
     */
    private static @Nullable TabletRows.MachineLive machineLive(TabletMenu menu) {
        List<TabletRows.MachineLive> lives = menu.snapshot().page().rows().lives();
        return lives.isEmpty() ? null : lives.get(0);
    }

    /** A moving machine's state and rate arrive in the small live packet,
     * without a full page. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void movingMachineHasRateInTheSmallPacket(GameTestHelper helper) {
        // A range router whose remote target is a barrel.
        RouterBlockEntity router = movingRouter(helper);
        ServerPlayer player = playerWithTablet(helper);
        String name = uniqueName(helper, "arvm");
        // One-element array and AtomicBoolean let the lambdas share the menu and the packet flag.
        // The flag keeps a true value across retries of the wait step below.
        TabletMenu[] menu = new TabletMenu[1];
        AtomicBoolean livePacket = new AtomicBoolean();

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    startMoving(helper, router, player, name);
                    menu[0] = openTablet(player, 145, name);
                    helper.assertTrue(tree(player, menu[0], TabletTreePayload.Action.OPEN, key(router), 0), "não abriu");
                    // The menu is still polled directly through the array below after the player's
                    // container is reset.
                    player.containerMenu = player.inventoryMenu;
                    // Drop the payloads queued so far.
                    menu[0].pollPayloads();
                })
                .thenWaitUntil(() -> {
                    // Keep the source stocked and the destination empty.
                    Container source = RangeTestSupport.container(helper, RangeTestSupport.CHEST);
                    // The wait step runs again each tick until its assertions pass. Each run
                    // refills the source and empties the destination, so items keep moving.
                    source.setItem(0, new ItemStack(Items.COBBLESTONE, 64));
                    RangeTestSupport.container(helper, RangeTestSupport.REMOTE_CHEST).clearContent();

                    // A live payload counts only if it has exactly one MOVING machine and no page
                    // payload came in the same poll, so a full page can't satisfy the check.
                    List<CustomPacketPayload> sent = menu[0].pollPayloads();
                    boolean page = sent.stream().anyMatch(p -> p instanceof TabletPagePayload);
                    for (CustomPacketPayload payload : sent) {
                        if (payload instanceof TabletLivePayload live && !page
                                && live.machines().size() == 1
                                && live.machines().get(0).status() == TabletRows.MachineStatus.MOVING) {
                            livePacket.set(true);
                        }
                    }
                    // The page's first machine row must also show MOVING with some items received,
                    // together with the flag set on this or an earlier retry.
                    TabletRows.MachineLive live = machineLive(menu[0]);
                    helper.assertTrue(
                            live != null && live.status() == TabletRows.MachineStatus.MOVING
                                    && live.received(ResourceType.ITEM) > 0L && livePacket.get(),
                            "a máquina não ficou movendo no pacote pequeno: " + live
                    );
                })
                .thenExecute(() -> {
                    // Runs after the wait succeeds, so the live state is the one that passed the
                    // check.
                    TabletRows.MachineLive live = machineLive(menu[0]);
                    // The remote barrel only receives, so the amount it gave stays 0.
                    eq(helper, live.given(ResourceType.ITEM), 0L, "o baú remoto só recebe");
                    player.containerMenu = player.inventoryMenu;
                })
                .thenSucceed();
    }

    /** A destination with no room shows FULL. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void fullDestinationShowsInputFull(GameTestHelper helper) {
        RouterBlockEntity router = movingRouter(helper);
        Container remote = RangeTestSupport.container(helper, RangeTestSupport.REMOTE_CHEST);
        // Fills every slot of the remote barrel with full stacks of dirt, so none of the source
        // diamonds fit.
        for (int slot = 0; slot < remote.getContainerSize(); slot++) {
            remote.setItem(slot, new ItemStack(Items.DIRT, 64));
        }
        // Stocks the source, so the router has items to move but nowhere to put them.
        RangeTestSupport.container(helper, RangeTestSupport.CHEST).setItem(0, new ItemStack(Items.DIAMOND, 10));

        ServerPlayer player = playerWithTablet(helper);
        String name = uniqueName(helper, "arvc");
        TabletMenu[] menu = new TabletMenu[1];

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    startMoving(helper, router, player, name);
                    menu[0] = openTablet(player, 146, name);
                    helper.assertTrue(tree(player, menu[0], TabletTreePayload.Action.OPEN, key(router), 0), "não abriu");
                })
                .thenWaitUntil(() -> {
                    // pollSnapshot is called on each retry, so the live state read next reflects
                    // the latest build.
                    menu[0].pollSnapshot();
                    TabletRows.MachineLive live = machineLive(menu[0]);
                    helper.assertTrue(
                            live != null && live.status() == TabletRows.MachineStatus.FULL,
                            "sem entrada cheia: " + live
                    );
                })
                .thenExecute(() -> player.containerMenu = player.inventoryMenu)
                .thenSucceed();
    }

    /** The attached machine is listed inside its block's group, is hidden
     * when that group collapses, and follows its block into a new group. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void attachedInsideItsGroupOpenAndCollapsed(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        ServerPlayer player = playerWithTablet(helper);
        String name = uniqueName(helper, "arvp");

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The player owns the network here, as well as being the router's placer
                    // through placedBy.
                    router.setNetworkId(NetworkSavedData.get(helper.getLevel().getServer())
                            .create(player.getUUID(), "presa")
                            .id());
                    router.setName(name);
                    // Two chests join the attached chest's group, plus one
                    // barrel.
                    fakeLinks(router, helper, 2, CHEST_ID, 0);
                    fakeLinks(router, helper, 1, BARREL_ID, 1);
                    NodeIndex.placedBy(router, player.getUUID());

                    NodeIndex.NodeKey key = key(router);
                    RemoteMachines remote = router.remoteMachines();
                    // The chest group is read from the attached machine, and the barrel group from
                    // machine 2, the first link after the two chests.
                    int chests = remote.attached().group();
                    int barrels = remote.machine(2).group();
                    // Linked chests must share the attached chest's group id.
                    eq(helper, remote.machine(0).group(), chests, "os baús vinculados fora do grupo da presa");

                    // Give the attached machine an exception.
                    router.configureFace(
                            EditTarget.ATTACHED_TARGET, ResourceType.ITEM, Direction.SOUTH,
                            PortMode.INSERT, 0, RedstoneMode.IGNORE
                    );
                    helper.assertTrue(remote.attached().hasException(), "a presa sem exceção");

                    // try/finally restores the default menu even when an assertion throws midway.
                    TabletMenu menu = openTablet(player, 148, name);
                    try {
                        helper.assertTrue(tree(player, menu, TabletTreePayload.Action.OPEN, key, 0), "não abriu");
                        TabletSnapshot.Page page = fresh(menu);

                        List<TabletRows.Row> rows = page.rows().rows();
                        // 6 rows are expected: the chest header, the attached chest, 2 chests, the
                        // barrel header and 1 barrel.
                        eq(helper, rows.size(), 6, "linhas abertas");
                        // A total of 3 counts the attached chest plus the 2 linked chests; the one
                        // exception is the attached chest's.
                        helper.assertTrue(rows.get(0) instanceof TabletRows.Group g
                                && g.id() == chests && g.total() == 3
                                && g.exceptions() == 1, "o grupo da presa: " + rows.get(0));
                        // The attached machine comes first, then the linked
                        // chests.
                        helper.assertTrue(
                                rows.get(1) instanceof TabletRows.Attached a && a.exception(),
                                "a presa dentro do grupo: " + rows.get(1)
                        );
                        helper.assertTrue(
                                rows.get(2) instanceof TabletRows.Machine m0 && m0.index() == 0
                                        && rows.get(3) instanceof TabletRows.Machine m1 && m1.index() == 1,
                                "os baús depois da presa"
                        );
                        helper.assertTrue(rows.get(4) instanceof TabletRows.Group g2
                                && g2.id() == barrels && g2.total() == 1, "o grupo dos barris");

                        // The codec must carry the attached row's exception flag and the group's
                        // exception count.
                        roundTrip(helper, page);

                        // A collapsed group hides the attached machine too.
                        helper.assertTrue(tree(player, menu, TabletTreePayload.Action.COLLAPSE_GROUP, key, chests), "não recolheu");
                        rows = fresh(menu).rows().rows();
                        // 3 rows are expected: the collapsed chest header, the barrel header and
                        // its barrel; the attached row is hidden with its group.
                        eq(helper, rows.size(), 3, "linhas com o grupo da presa recolhido");
                        helper.assertTrue(rows.get(0) instanceof TabletRows.Group g3 && g3.collapsed(), "o grupo recolhido");
                        helper.assertFalse(rows.stream().anyMatch(r -> r instanceof TabletRows.Attached),
                                "a presa num grupo recolhido");

                        // Re-expanding the group before the unlinks lets the later rows show the
                        // attached machine again.
                        helper.assertTrue(tree(player, menu, TabletTreePayload.Action.EXPAND_GROUP, key, chests), "não abriu o grupo");

                        // Index 0 is unlinked twice; the rows checked below show both chests gone,
                        // leaving the barrel.
                        helper.assertTrue(
                                router.unlinkMachine(0, null) >= 0 && router.unlinkMachine(0, null) >= 0,
                                "não desvinculou"
                        );
                        // With the chests unlinked and the attached block
                        // turned into a barrel, the attached machine moves to
                        // the barrel group and keeps its exception.
                        helper.setBlock(RangeTestSupport.CHEST, Blocks.BARREL);
                        // Replacing the attached chest with a barrel moves the attached machine to
                        // the barrel group on the next rebuild.
                        rows = fresh(menu).rows().rows();
                        eq(helper, rows.size(), 4, "linhas depois da troca");
                        // The chest group is still listed even though it is empty, with total 0
                        // and no exceptions, since the exception moved with the attached machine.
                        helper.assertTrue(rows.get(0) instanceof TabletRows.Group g4
                                && g4.id() == chests && g4.total() == 0 && g4.exceptions() == 0,
                                "o grupo deixado: " + rows.get(0));
                        // The barrel group now counts the attached barrel plus the linked barrel.
                        helper.assertTrue(rows.get(1) instanceof TabletRows.Group g5
                                && g5.id() == barrels && g5.total() == 2,
                                "o grupo novo da presa: " + rows.get(1));
                        helper.assertTrue(
                                rows.get(2) instanceof TabletRows.Attached a2 && a2.exception(),
                                "a presa no grupo novo, com a exceção que tinha"
                        );
                        // The linked barrel follows the attached row within the same group.
                        helper.assertTrue(rows.get(3) instanceof TabletRows.Machine, "o barril depois da presa");
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                })
                .thenSucceed();
    }

    /** An untracked router keeps its machine rows; its machines report
     * UNLOADED. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void unloadedRouterKeepsMachineRows(GameTestHelper helper) {
        // Uses the moving setup, so the router has a range upgrade and a remote machine to report
        // on.
        RouterBlockEntity router = movingRouter(helper);
        ServerPlayer player = playerWithTablet(helper);
        String name = uniqueName(helper, "arvd");

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    startMoving(helper, router, player, name);
                    TabletMenu menu = openTablet(player, 147, name);
                    helper.assertTrue(tree(player, menu, TabletTreePayload.Action.OPEN, key(router), 0), "não abriu");

                    // The row count while the router is indexed, used as the baseline once it is
                    // untracked.
                    int loadedRows = fresh(menu).rows().rows().size();
                    // Untracking removes the router from the index; the page is expected to keep
                    // the node's rows anyway.
                    NodeIndex.untrack(router);
                    try {
                        // The finally block tracks the router again, so the index doesn't stay
                        // changed if an assertion fails.
                        TabletSnapshot.Page page = fresh(menu);
                        eq(helper, page.rows().rows().size(), loadedRows, "linhas com o roteador descarregado");
                        // The attached machine still follows its group
                        // header, but without a side.
                        List<TabletRows.Row> rows = page.rows().rows();
                        int group = router.remoteMachines().attached().group();
                        // Finds the index of the attached machine's group header; the Attached row
                        // must sit right after it.
                        int at = -1;
                        for (int i = 0; i < rows.size(); i++) {
                            if (rows.get(i) instanceof TabletRows.Group g && g.id() == group) {
                                at = i;
                            }
                        }
                        // Without a loaded router, the attached row has no side.
                        helper.assertTrue(
                                at >= 0 && at + 1 < rows.size()
                                        && rows.get(at + 1) instanceof TabletRows.Attached a && a.side().isEmpty(),
                                "a presa sem o roteador fora do lugar: " + rows
                        );
                        // Exactly one live state is expected, the still UNLOADED state for the
                        // single remote machine.
                        eq(helper, page.rows().lives(),
                                List.of(TabletRows.MachineLive.still(TabletRows.MachineStatus.UNLOADED)),
                                "a máquina descarregada");
                    } finally {
                        NodeIndex.track(router);
                        // Restores the default menu after the index is back.
                        player.containerMenu = player.inventoryMenu;
                    }
                })
                .thenSucceed();
    }

    /** A refused node choice clears the previously chosen node, so selecting
     * a group no longer applies to it. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void refusedChoiceDropsPreviousNode(GameTestHelper helper) {
        // Two advanced routers, each sitting on its own chest at different heights.
        RouterBlockEntity a = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        helper.setBlock(new BlockPos(0, 1, 0), Blocks.CHEST);
        helper.setBlock(
                new BlockPos(0, 2, 0),
                ModBlocks.ROUTER.get()
                        .defaultBlockState()
                        .setValue(RouterBlock.FACING, Direction.UP)
                        .setValue(RouterBlock.TIER, RouterTier.ADVANCED)
        );
        // Router B is read back from its placed block entity so the test can assign its network
        // and index it.
        RouterBlockEntity b = (RouterBlockEntity) helper.getBlockEntity(new BlockPos(0, 2, 0));
        ServerPlayer player = playerWithTablet(helper);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    // A is on a network the player owns, and B on one owned by a random player.
                    NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
                    a.setNetworkId(data.create(player.getUUID(), "escolhida").id());
                    b.setNetworkId(data.create(UUID.randomUUID(), "alheia").id());
                    // A range upgrade on A; A also gets two linked chests and becomes visible
                    // through placedBy.
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    fakeLinks(a, helper, 2, CHEST_ID, 0);
                    NodeIndex.placedBy(a, player.getUUID());
                    // B is indexed but belongs to another player's network.
                    NodeIndex.track(b);

                    // The group id used for the group selection refused below.
                    int group = a.remoteMachines().machine(0).group();
                    // The menu uses container id 148, which both selection payloads below must
                    // carry.
                    TabletMenu menu = openTablet(player, 148, uniqueName(helper, "arve"));
                    try {
                        // Choosing A, which the player can see, is accepted.
                        helper.assertTrue(
                                TabletPayloads.handleSelectNode(
                                        player, new TabletSelectNodePayload(148, Optional.of(key(a)))),
                                "não escolheu A"
                        );
                        // B is not visible to the player.
                        helper.assertFalse(
                                TabletPayloads.handleSelectNode(
                                        player, new TabletSelectNodePayload(148, Optional.of(key(b)))),
                                "escolheu um nó que não vê"
                        );
                        // A refused choice doesn't keep A: the chosen node becomes null rather
                        // than staying on A.
                        eq(helper, menu.chosenNode(), null, "a recusa não largou A");

                        // With no node chosen, selecting a group is refused.
                        helper.assertFalse(
                                ModPayloads.handleSelectTarget(
                                        player,
                                        SelectTargetPayload.group(148, group, CHEST_ID)
                                ),
                                "o grupo de A valeu sem nó escolhido"
                        );
                        // The menu's target is still the attached machine, so the refused group
                        // selection changed nothing.
                        helper.assertTrue(menu.targetRef().target().attached(), "o alvo de A mudou");
                    } finally {
                        // Restores the default menu even when an assertion fails.
                        player.containerMenu = player.inventoryMenu;
                    }
                })
                .thenSucceed();
    }
}
