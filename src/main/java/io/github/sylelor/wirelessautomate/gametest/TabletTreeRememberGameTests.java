/*
 * Game tests check that the network tablet's tree state survives for the same player and is
 * limited when restored. The tree state records which routers are open, which groups are collapsed
 * and which show all. Each test builds a player holding a tablet, opens TabletMenu instances with
 * distinct container ids and drives tree actions through TabletPayloads.handleTree, as an incoming
 * packet would. Calling removed stores the state under the player's UUID, and the next TabletMenu
 * built for that player reads it back. TabletMenu.forget clears it.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.menu.TabletTree;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.TabletPayloads;
import io.github.sylelor.wirelessautomate.packet.TabletTreePayload;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TabletTreeRememberGameTests {

  private TabletTreeRememberGameTests() {}

  private static final ResourceLocation CHEST_ID =
      BuiltInRegistries.BLOCK.getKey(Blocks.CHEST);

  /**
   * Places the test player at relative (1.5, 4, 1.5) in the structure and puts a network tablet in
   * inventory slot 0.
   */
  private static ServerPlayer playerWithTablet(GameTestHelper helper) {
    ServerPlayer player = TestPlayers.inLevel(helper);
    player.moveTo(helper.absoluteVec(new Vec3(1.5, 4.0, 1.5)));
    player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
    return player;
  }

  /**
   * Wraps the action in a payload carrying the menu's container id and returns the handler's
   * result. The tests assign player.containerMenu to that same menu before each call.
   */
  private static boolean tree(ServerPlayer player, TabletMenu menu,
      TabletTreePayload.Action action, NodeIndex.NodeKey node, int group) {
    return TabletPayloads.handleTree(player,
        new TabletTreePayload(menu.containerId, action, node, group));
  }

  /**
   * Links count chest entries at relative positions x = 20 + i, y 1, z 0; with count 10 that is x
   * 20 through 29. NodeIndex.track then runs on the router after all links are added.
   */
  private static void fakeLinks(RouterBlockEntity router, GameTestHelper helper, int count) {
    for (int i = 0; i < count; i++) {
      router.remoteMachines().link(helper.absolutePos(new BlockPos(20 + i, 1, 0)),
          CHEST_ID, -1, null);
    }
    NodeIndex.track(router);
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void reopenKeepsTree(GameTestHelper helper) {
    RouterBlockEntity router =
        RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
    ServerPlayer player = playerWithTablet(helper);
    // The name is built from the test origin's hash modulo 1,000,000, so it differs per structure
    // position and the name query can single out this router.
    String name = "lemb" + Math.floorMod(helper.absolutePos(BlockPos.ZERO).hashCode(), 1_000_000);

    helper.startSequence()
        .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          router.setName(name);
          fakeLinks(router, helper, 10);
          NodeIndex.placedBy(router, player.getUUID());
          NodeIndex.NodeKey key = NodeIndex.NodeKey.of(router.getLevel(), router.getBlockPos());
          // The first linked machine's group serves as the group key for SHOW_ALL and
          // COLLAPSE_GROUP.
          int group = router.remoteMachines().machine(0).group();

          TabletMenu first = new TabletMenu(150, player.getInventory(), player);
          player.containerMenu = first;
          first.setQuery(TabletSnapshot.Query.of(name));

          helper.assertTrue(tree(player, first, TabletTreePayload.Action.OPEN, key, 0),
              "não abriu");
          helper.assertTrue(tree(player, first, TabletTreePayload.Action.SHOW_ALL, key, group),
              "não mostrou todas");

          // Closing the menu stores its tree state; the second menu is built only after this, so
          // it starts from what was stored.
          first.removed(player);

          TabletMenu second = new TabletMenu(151, player.getInventory(), player);
          var rows = second.snapshot().page().rows().rows();
          // Twelve rows fit the router row, the group row at index 1 and the ten linked machines,
          // all visible because show-all was kept.
          boolean firstPageOk = rows.size() == 12
              && rows.get(1) instanceof TabletRows.Group g && g.showAll();
          helper.assertTrue(firstPageOk,
              "a primeira página não veio com a árvore aberta e o Mostrar todas: " + rows.size());

          player.containerMenu = second;
          helper.assertTrue(tree(player, second, TabletTreePayload.Action.COLLAPSE_GROUP, key, group),
              "não recolheu");
          second.removed(player);

          TabletMenu third = new TabletMenu(152, player.getInventory(), player);
          rows = third.snapshot().page().rows().rows();
          // After the collapse only the router and its group remain. The group must be both
          // collapsed and still flagged show-all, so restoring keeps the two flags apart.
          boolean thirdPageOk = rows.size() == 2
              && rows.get(1) instanceof TabletRows.Group g
              && g.collapsed() && g.showAll();
          helper.assertTrue(thirdPageOk, "o grupo recolhido não voltou: " + rows.size());
          helper.assertTrue(third.treeState().isOpenForTests(key), "o roteador não voltou aberto");

          // Resets the open container so the test does not leave a tablet menu attached to the
          // player.
          player.containerMenu = player.inventoryMenu;
        })
        .thenSucceed();
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void logoutForgetsTree(GameTestHelper helper) {
    ServerPlayer player = playerWithTablet(helper);
    TabletMenu menu = new TabletMenu(153, player.getInventory(), player);
    player.containerMenu = menu;
    TabletTree tree = menu.treeState();
    // Sixty-four fake keys at y -50 are each opened and given collapsed group 1, so the stored
    // state holds 64 entries of each kind.
    for (int i = 0; i < 64; i++) {
      NodeIndex.NodeKey fake = new NodeIndex.NodeKey(
          helper.getLevel().dimension(), new BlockPos(i, -50, 9));
      tree.openForTests(fake);
      tree.collapseForTests(new TabletTree.GroupKey(fake, 1));
    }
    menu.removed(player);

    TabletMenu.State saved = TabletMenu.savedState(player.getUUID());
    helper.assertTrue(saved != null && saved.tree().open().size() == 64
        && saved.tree().collapsed().size() == 64, "não guardou a árvore");

    // After forget, no stored state remains for the UUID, so a fresh menu must start with nothing
    // open.
    TabletMenu.forget(player.getUUID());
    helper.assertTrue(TabletMenu.savedState(player.getUUID()) == null, "o logout não esqueceu");

    TabletMenu fresh = new TabletMenu(154, player.getInventory(), player);
    helper.assertTrue(fresh.treeState().openCountForTests() == 0, "abriu com a árvore de antes do logout");
    player.containerMenu = player.inventoryMenu;
    helper.succeed();
  }

  @GameTest(template = "empty", timeoutTicks = 100)
  public static void restoreKeepsLimitsAndDropsClosedGroups(GameTestHelper helper) {
    ServerPlayer player = playerWithTablet(helper);
    TabletMenu menu = new TabletMenu(155, player.getInventory(), player);
    player.containerMenu = menu;
    try {
      // Seventy open keys exceed the limit the test expects, 64: indexes 0 to 63 stay open and
      // index 64 is cut.
      List<NodeIndex.NodeKey> open = new ArrayList<>();
      for (int i = 0; i < 70; i++) {
        open.add(new NodeIndex.NodeKey(helper.getLevel().dimension(), new BlockPos(i, -50, 11)));
      }
      NodeIndex.NodeKey first = open.get(0);
      NodeIndex.NodeKey cut = open.get(64);
      NodeIndex.NodeKey never = new NodeIndex.NodeKey(helper.getLevel().dimension(), new BlockPos(-1, -50, 11));
      List<TabletTree.GroupKey> collapsed = new ArrayList<>();
      // Group 1 of the cut node and of a node never opened should both be dropped, because their
      // node is not open after restore.
      collapsed.add(new TabletTree.GroupKey(cut, 1));
      collapsed.add(new TabletTree.GroupKey(never, 1));
      for (int g = 0; g < 10; g++) {
        collapsed.add(new TabletTree.GroupKey(first, g));
      }
      List<TabletTree.GroupKey> showAll = new ArrayList<>();
      for (int g = 0; g < 296; g++) {
        showAll.add(new TabletTree.GroupKey(first, g));
      }

      TabletTree tree = menu.treeState();
      tree.restoreForTests(new TabletTree.Saved(open, collapsed, showAll));
      helper.assertTrue(tree.openCountForTests() == 64,
          "abertos acima do teto: " + tree.openCountForTests());
      helper.assertTrue(tree.isOpenForTests(open.get(63))
          && !tree.isOpenForTests(cut), "o corte não ficou nos primeiros");
      // The expected 266 is what remains once groups of closed nodes and any beyond the limit are
      // dropped from 12 collapsed and 296 show-all entries.
      helper.assertTrue(tree.groupCountForTests() == 266,
          "grupos de nó fechado ou acima do teto: " + tree.groupCountForTests());
    } finally {
      // Runs even when an assertion throws, so the stored state and the open container never leak
      // into later tests.
      TabletMenu.forget(player.getUUID());
      player.containerMenu = player.inventoryMenu;
    }
    helper.succeed();
  }
}
