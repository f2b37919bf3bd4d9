/*
 * Game tests for how a range router assigns networks to remote machine groups and to per-machine
 * exceptions. Each test builds a router with nearby machines through RangeTestSupport, waits until
 * the router is loaded, then does all configuration in a single step. Two tests link machines
 * through a player holding a linker: one checks that a machine joining an existing group leaves
 * the group's profile and network untouched, the other that linking with no active network, or
 * with another owner's network active, gives the profile no network. The other two move real
 * items, to show one group profile serving two networks through different faces, and a machine
 * exception's network overriding its group's.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeNetworkGameTests {
  @GameTest(template = "empty")
  public static void existingGroupKeepsNetworks(GameTestHelper helper) {
    RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
    ItemStack linker = RangeTestSupport.machinesLinker();
    ServerPlayer player = RangeTestSupport.linkerPlayer(helper, linker);
    helper.startSequence().thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          // The try/finally removes the player even when an assertion throws partway through the
          // step, so the player does not outlive the test.
          try {
            // a is taken while this is the player's active network. Below it is written onto the
            // group's SOUTH item face, so the group holds an explicit network before the active
            // one is fetched again as b.
            UUID a = RangeTestSupport.activeNetworkOf(helper, player, "ativa A");
            router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
            // The router is clicked before any machine is toggled, and every toggle after it must
            // return LINKED.
            RangeTestSupport.click(helper, player, RangeTestSupport.ROUTER, false);
            helper.assertValueEqual(RangeTestSupport.toggle(helper, player, RangeTestSupport.FURNACE_A).status(),
                io.github.sylelor.wirelessautomate.range.RangeLinks.Status.LINKED, "clique na fornalha A");
            RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_A, Direction.SOUTH, PortMode.EXTRACT);
            int group = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
            router.setFaceNetwork(io.github.sylelor.wirelessautomate.range.EditTarget.group(group), ResourceType.ITEM, Direction.SOUTH, a);
            // Snapshot of the group profile before FURNACE_B joins; it is compared with sameAs
            // once B is linked.
            MachineConfig before = router.remoteMachines().group(group).profile().copy();
            // FURNACE_B is linked only after the active network has been fetched again as b; the
            // checks below require the group to keep a anyway, and the failure message reports b.
            UUID b = RangeTestSupport.activeNetworkOf(helper, player, "ativa B");

            helper.assertValueEqual(RangeTestSupport.toggle(helper, player, RangeTestSupport.FURNACE_B).status(),
                io.github.sylelor.wirelessautomate.range.RangeLinks.Status.LINKED, "clique na fornalha B");
            // B must join A's existing group rather than form a new one. The next two checks then
            // prove that joining changed neither the profile nor the network on its SOUTH item
            // face.
            helper.assertValueEqual(RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_B)), group, "outro grupo");
            helper.assertTrue(router.remoteMachines().group(group).profile().sameAs(before), "o perfil do grupo mudou");
            helper.assertTrue(Objects.equals(router.face(
                        io.github.sylelor.wirelessautomate.range.EditTarget.group(group),
                        ResourceType.ITEM, Direction.SOUTH).network(), a),
                "a rede do perfil mudou (ativa " + b + ")");
            io.github.sylelor.wirelessautomate.range.RemoteMachines remotes = router.remoteMachines();
            // B must also carry no exception of its own, so its configuration comes from the group
            // profile.
            helper.assertFalse(remotes.machine(remotes.index(helper.absolutePos(RangeTestSupport.FURNACE_B)))
                .hasException(), "a fornalha B entrou com exceção, sem seguir o perfil");
          } finally {
            RangeTestSupport.removePlayer(helper, player);
          }
        }).thenSucceed();
  }

  @GameTest(template = "empty")
  public static void noActiveNetworkGroupWithoutNetwork(GameTestHelper helper) {
    RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
    ItemStack linker = RangeTestSupport.machinesLinker();
    ServerPlayer player = RangeTestSupport.linkerPlayer(helper, linker);
    helper.startSequence().thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          try {
            // The same saved network store is used for the active-network reads, the ownership
            // loop and the create call below.
            NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
            // Precondition: the new player starts with no active network, without which the
            // null-network checks below would prove nothing.
            helper.assertTrue(data.activeNetwork(player.getUUID()) == null, "jogador novo com rede ativa");
            router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
            RangeTestSupport.click(helper, player, RangeTestSupport.ROUTER, false);
            helper.assertValueEqual(RangeTestSupport.toggle(helper, player, RangeTestSupport.FURNACE_A).status(),
                io.github.sylelor.wirelessautomate.range.RangeLinks.Status.LINKED, "clique na fornalha");
            // With no active network, linking FURNACE_A must leave that machine's profile network
            // null.
            RangeTestSupport.assertProfileNetwork(helper, router, RangeTestSupport.FURNACE_A, null, "perfil sem rede ativa");
            helper.assertTrue(data.activeNetwork(player.getUUID()) == null, "o vínculo deixou uma rede ativa");
            // Every stored network is checked, so the link may not have created any network owned
            // by the player, whatever its name.
            for (WaNetwork network : data.networks()) {
              helper.assertFalse(network.owner().equals(player.getUUID()), "o vínculo criou a rede " + network.name());
            }
            // A network owned by a random UUID rather than the player becomes the player's active
            // one; linking BARREL must still leave its profile without a network.
            UUID foreign = data.create(UUID.randomUUID(), "alheia").id();
            data.setActiveNetwork(player.getUUID(), foreign);
            helper.assertValueEqual(RangeTestSupport.toggle(helper, player, RangeTestSupport.BARREL).status(),
                io.github.sylelor.wirelessautomate.range.RangeLinks.Status.LINKED, "clique no barril");
            RangeTestSupport.assertProfileNetwork(helper, router, RangeTestSupport.BARREL, null, "perfil com rede ativa alheia");
          } finally {
            RangeTestSupport.removePlayer(helper, player);
          }
        }).thenSucceed();
  }

  @GameTest(template = "empty", timeoutTicks = 200)
  public static void profileInTwoNetworks(GameTestHelper helper) {
    RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
    // X and Y get random owners and are created before the sequence; only their ids are used, to
    // bind faces.
    NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
    UUID x = data.create(UUID.randomUUID(), "X").id();
    UUID y = data.create(UUID.randomUUID(), "Y").id();

    helper.startSequence().thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
          RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
          RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
          RangeTestSupport.container(helper, RangeTestSupport.FURNACE_A).setItem(1, new ItemStack(Items.COAL, 4));
          RangeTestSupport.container(helper, RangeTestSupport.BARREL).setItem(0, new ItemStack(Items.DIRT, 6));
          // The router's own UP item face, addressed without an EditTarget, inserts on X; items it
          // receives are counted at CHEST, the attached container.
          router.setFaceNetwork(ResourceType.ITEM, Direction.UP, x);
          router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);

          // The furnace group extracts through SOUTH on X and inserts through UP on Y, so a single
          // group profile belongs to two networks, one per face.
          EditTarget furnaces = EditTarget.group(RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A)));
          router.configureFace(furnaces, ResourceType.ITEM, Direction.SOUTH, PortMode.EXTRACT, 0,
              io.github.sylelor.wirelessautomate.network.RedstoneMode.IGNORE);
          router.setFaceNetwork(furnaces, ResourceType.ITEM, Direction.SOUTH, x);
          router.configureFace(furnaces, ResourceType.ITEM, Direction.UP, PortMode.INSERT, 0,
              io.github.sylelor.wirelessautomate.network.RedstoneMode.IGNORE);
          router.setFaceNetwork(furnaces, ResourceType.ITEM, Direction.UP, y);

          // The barrel group extracts through UP on Y. Its 6 dirt can therefore only reach the
          // furnace's UP insert face, and the furnace's 4 coal can only reach the router face on
          // X.
          EditTarget barrels = EditTarget.group(RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.BARREL)));
          router.configureFace(barrels, ResourceType.ITEM, Direction.UP, PortMode.EXTRACT, 0,
              io.github.sylelor.wirelessautomate.network.RedstoneMode.IGNORE);
          router.setFaceNetwork(barrels, ResourceType.ITEM, Direction.UP, y);
        })
        .thenWaitUntil(() -> {
          // Re-checked each tick until both transfers are complete, or until the 200-tick timeout
          // fails the test.
          helper.assertTrue(RangeTestSupport.countOf(helper, RangeTestSupport.CHEST, Items.COAL) == 4,
              "o carvão não chegou à presa (X)");
          helper.assertTrue(RangeTestSupport.countOf(helper, RangeTestSupport.FURNACE_A, Items.DIRT) == 6,
              "a terra não chegou à fornalha (Y)");
        })
        .thenExecute(() -> {
          // Runs once, after both deliveries. No dirt at CHEST and no coal in BARREL shows that
          // neither network delivered into the other's ports.
          helper.assertTrue(RangeTestSupport.countOf(helper, RangeTestSupport.CHEST, Items.DIRT) == 0,
              "terra de Y na presa de X");
          helper.assertTrue(RangeTestSupport.countOf(helper, RangeTestSupport.BARREL, Items.COAL) == 0,
              "carvão de X no barril de Y");
        })
        .thenSucceed();
  }

  @GameTest(template = "empty", timeoutTicks = 200)
  public static void exceptionOverridesProfileNetwork(GameTestHelper helper) {
    RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
    NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
    UUID x = data.create(UUID.randomUUID(), "X").id();
    UUID y = data.create(UUID.randomUUID(), "Y").id();
    helper.startSequence().thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
          RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
          // FURNACE_B is linked as well. Its 5 coal differ from A's 3, so the count at each
          // destination shows which machine the coal came from.
          RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
          RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
          RangeTestSupport.container(helper, RangeTestSupport.FURNACE_A).setItem(1, new ItemStack(Items.COAL, 3));
          RangeTestSupport.container(helper, RangeTestSupport.FURNACE_B).setItem(1, new ItemStack(Items.COAL, 5));
          router.setFaceNetwork(ResourceType.ITEM, Direction.UP, x);
          router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);

          EditTarget furnaces = EditTarget.group(RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A)));
          router.configureFace(furnaces, ResourceType.ITEM, Direction.SOUTH, PortMode.EXTRACT, 0,
              io.github.sylelor.wirelessautomate.network.RedstoneMode.IGNORE);
          // Group default: SOUTH extracts on X. B keeps this, while A is overridden below.
          router.setFaceNetwork(furnaces, ResourceType.ITEM, Direction.SOUTH, x);
          RemoteMachines remotes = router.remoteMachines();
          int a = remotes.index(helper.absolutePos(RangeTestSupport.FURNACE_A));
          // Addressing one machine through EditTarget.machine gives only A an exception. The next
          // two assertions check that A has one and B does not.
          router.setFaceNetwork(EditTarget.machine(a), ResourceType.ITEM, Direction.SOUTH, y);
          helper.assertTrue(remotes.machine(a).exception() != null, "a fornalha A sem exceção");
          helper.assertTrue(remotes.machine(remotes.index(helper.absolutePos(RangeTestSupport.FURNACE_B)))
              .exception() == null, "a fornalha B ganhou exceção");
          EditTarget barrels = EditTarget.group(RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.BARREL)));
          router.configureFace(barrels, ResourceType.ITEM, Direction.UP, PortMode.INSERT, 0,
              io.github.sylelor.wirelessautomate.network.RedstoneMode.IGNORE);
          // The barrel group inserts on Y, the only Y port that A's exception can feed.
          router.setFaceNetwork(barrels, ResourceType.ITEM, Direction.UP, y);
        })
        .thenWaitUntil(() -> {
          // Expected routing: A's 3 coal reach BARREL over Y, and B's 5 coal reach CHEST over X
          // through the group's default.
          helper.assertTrue(RangeTestSupport.countOf(helper, RangeTestSupport.BARREL, Items.COAL) == 3,
              "o carvão da A não chegou ao barril (Y)");
          helper.assertTrue(RangeTestSupport.countOf(helper, RangeTestSupport.CHEST, Items.COAL) == 5,
              "o carvão da B não chegou à presa (X)");
        })
        .thenSucceed();
  }
}
