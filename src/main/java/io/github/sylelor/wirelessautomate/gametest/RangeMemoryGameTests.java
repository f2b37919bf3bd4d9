/*
 * Game test checking that a range router whose configured faces carry only items registers one
 * port type, and allocates only one or two capability cache arrays, both for the remote barrel and
 * for the attached side. Items move from the barrel's UP face (EXTRACT) to the router's own UP
 * face (INSERT), and the test watches them arrive as the count at CHEST. After the first delivery
 * settles, items put straight into the barrel through the world capability must be delivered as
 * well, so the test also covers the route starting again after going idle.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/// Testes de integração de alcance: faces só de item num roteador com alcance devem alocar apenas
/// os arranjos de caches de item, na remota e na presa (fixtures em [RangeTestSupport]).
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeMemoryGameTests {
  @GameTest(template = "empty", timeoutTicks = 300)
  public static void itemFacesAllocateOnlyItemArrays(GameTestHelper helper) {
    // The router is placed first. The barrel and its three cobblestone are placed before the
    // sequence starts, and all configuration waits until waitLoaded accepts the router.
    RouterBlockEntity router = RangeTestSupport.rangeRouter(helper);
    helper.setBlock(RangeTestSupport.REMOTE_CHEST, Blocks.BARREL);
    RangeTestSupport.container(helper, RangeTestSupport.REMOTE_CHEST).setItem(0, new ItemStack(Items.COBBLESTONE, 3));
    // Resolved once to a world position, because the network manager and the router's remote
    // caches are queried with absolute positions, not template-relative offsets.
    BlockPos remote = helper.absolutePos(RangeTestSupport.REMOTE_CHEST);
    helper.startSequence().thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
          router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);
          RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.REMOTE_CHEST);
          RangeTestSupport.profile(helper, router, RangeTestSupport.REMOTE_CHEST, Direction.UP, PortMode.EXTRACT);
        })
        .thenWaitUntil(() -> helper.assertTrue(
            RangeTestSupport.count(helper, RangeTestSupport.CHEST) == 3, "a remota não entregou"))
        .thenIdle(40)
        .thenExecute(() -> {
          // This step runs only after 40 idle ticks past the delivery of 3, so the insertion at
          // its end happens after the route has had time to go quiet.
          NetworkManager networks = NetworkManager.get();
          helper.assertTrue(networks.portTypesForTests(router, remote) == 1,
              "tipos com portas na remota: " + networks.portTypesForTests(router, remote));
          // A null position selects the router's attached side, as the message names it; it too
          // must report exactly one type.
          helper.assertTrue(networks.portTypesForTests(router, null) == 1,
              "tipos com portas na presa: " + networks.portTypesForTests(router, null));
          int remoteTypes = router.remoteCaches(remote).capabilityArraysForTests();
          // One or two arrays pass; zero or more than two fail the test.
          helper.assertTrue(remoteTypes >= 1 && remoteTypes <= 2,
              "arranjos de caches na remota: " + remoteTypes);
          int attachedTypes = router.attachedCaches().capabilityArraysForTests();
          helper.assertTrue(attachedTypes >= 1 && attachedTypes <= 2,
              "arranjos de caches na presa: " + attachedTypes);
          // Inserção vinda do mundo na remota: a rota precisa voltar a entregar.
          IItemHandler handler = helper.getLevel().getCapability(
              Capabilities.ItemHandler.BLOCK, remote, Direction.UP);
          helper.assertTrue(handler != null, "sem IItemHandler na remota");
          // With simulate false the two items are really inserted, and the returned remainder is
          // ignored; the final wait expects 3 + 2 = 5 cobblestone at CHEST.
          handler.insertItem(0, new ItemStack(Items.COBBLESTONE, 2), false);
        })
        .thenWaitUntil(() -> helper.assertTrue(
            RangeTestSupport.count(helper, RangeTestSupport.CHEST) == 5, "a remota não acordou"))
        .thenSucceed();
  }
}
