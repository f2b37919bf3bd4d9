/*
 * Game tests that drive the router's per-face networks for remote machines through the same server
 * handlers that the menu packets use. Each test places a router with two furnaces, waits for the
 * router to load, and opens the menu for a test player with the range upgrade fitted. It then
 * links machines and selects a machine or a group with handleSelectTarget before sending
 * handleSetNetwork or handleClearIdleNetworks. Results are read back from the stored face through
 * faceNetwork and from a fresh RouterSnapshot, which is what the screen shows.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.ClearIdleNetworksPayload;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.packet.SetNetworkPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Testes da rede por face em máquinas remotas (upgrade de alcance): edição por
 * máquina e por grupo (perfil), troca de índice, redes apagadas, redes públicas
 * alheias, "Tirar redes" com desfazer e máquinas giradas.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeFaceNetworkGameTests {

  /**
   * Builds the shared layout: an ADVANCED-tier router from chestWithRouter, with furnace A facing
   * East and furnace B facing South, so the two machines have different fronts; the
   * rotated-machine test relies on A facing East.
   */
  private static RouterBlockEntity router(final GameTestHelper helper) {
    final RouterBlockEntity router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
    helper.setBlock(RangeTestSupport.FURNACE_A,
        Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
    helper.setBlock(RangeTestSupport.FURNACE_B,
        Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH));
    return router;
  }

  private static RouterMenu open(final GameTestHelper helper, final RouterBlockEntity router,
      final ServerPlayer[] out) {
    // The upgrade is fitted before the menu opens and rangeActive is asserted, so a tier that
    // rejects the upgrade fails here and not later inside a handler.
    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
    helper.assertTrue(router.rangeActive(), "o upgrade de alcance não vale no Avançado");
    // The player that openMenu creates comes back through the one-element out array, because the
    // return value is already the menu.
    return RangeTestSupport.openMenu(helper, router, out);
  }

  private static SetNetworkPayload set(final RouterMenu menu, final Direction face,
      final @Nullable UUID network) {
    // Always targets the ITEM resource and the open menu's containerId; a null network becomes
    // Optional.empty, which the tests send to remove the face's network. The payload carries no
    // machine or group, so the handler applies it to whatever target the server has selected.
    return new SetNetworkPayload(menu.containerId, ResourceType.ITEM, face, Optional.ofNullable(network));
  }

  private static boolean selectMachine(final ServerPlayer player, final RouterMenu menu,
      final RouterBlockEntity router, final BlockPos pos) {
    // The list index is looked up from the position at call time, so it matches the list as it
    // stands now; the handler's boolean (accepted or refused) is returned unchanged.
    return ModPayloads.handleSelectTarget(player, SelectTargetPayload.machine(menu.containerId,
        router.remoteMachines().index(pos), pos));
  }

  private static boolean selectGroup(final ServerPlayer player, final RouterMenu menu,
      final RouterBlockEntity router, final BlockPos pos) {
    final RemoteMachines remotes = router.remoteMachines();
    // The group number comes from the entry of the machine at pos, so the caller names a group by
    // pointing at one of its machines.
    final int group = remotes.machine(remotes.index(pos)).group();
    // The block key is fixed to the vanilla furnace, which matches the only blocks that router()
    // places.
    return ModPayloads.handleSelectTarget(player, SelectTargetPayload.group(menu.containerId, group,
        BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE)));
  }

  private static EditTarget machine(final RouterBlockEntity router, final BlockPos pos) {
    // The index is resolved again on every call, so after an unlink this helper finds the machine
    // at its shifted index.
    return EditTarget.machine(router.remoteMachines().index(pos));
  }

  private static EditTarget group(final RouterBlockEntity router, final BlockPos pos) {
    final RemoteMachines remotes = router.remoteMachines();
    // Resolves the group the same way selectGroup does, so the tests read and write the same
    // profile that the menu selected.
    return EditTarget.group(remotes.machine(remotes.index(pos)).group());
  }

  /** A rede da face como a tela a mostra (pelo snapshot), ou {@code null}. */
  private static @Nullable UUID shown(final RouterBlockEntity router, final ServerPlayer player,
      final RouterMenu menu, final Direction face) {
    // The snapshot uses the menu's current target and selected face, so the value goes through the
    // same path as the screen and not straight to the stored face; an empty Optional maps to null.
    return RouterSnapshot.capture(router, player, menu.validTarget(), menu.selectedFace())
        .network(ResourceType.ITEM, face).orElse(null);
  }

  private static void assertNetwork(final GameTestHelper helper, final @Nullable UUID actual,
      final @Nullable UUID expected, final String what) {
    // Objects.equals lets null match null, which is how the tests check for "no network".
    helper.assertTrue(Objects.equals(actual, expected), what + ": esperava " + expected + ", veio " + actual);
  }

  /**
   * A rede pertence à máquina, não à posição na lista: depois de desvincular a
   * A, o índice da B muda e a edição ainda chega à B.
   */
  @GameTest(template = "empty")
  public static void networkFollowsTheMachineAfterIndexShift(final GameTestHelper helper) {
    final RouterBlockEntity router = router(helper);
    // Every test waits for waitLoaded before it links or opens anything, so the router's remote
    // machines are ready when the first handler runs.
    helper.startSequence()
        .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          final ServerPlayer[] holder = new ServerPlayer[1];
          final RouterMenu menu = open(helper, router, holder);
          final ServerPlayer player = holder[0];
          try {
            final BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
            final BlockPos b = helper.absolutePos(RangeTestSupport.FURNACE_B);
            // Both links must succeed, because the test later unlinks A and then edits B.
            helper.assertTrue(router.linkMachine(a) && router.linkMachine(b), "não vinculou");
            // The network is created by the player, so the player owns it and may later remove it
            // from the face.
            final UUID own = NetworkSavedData.get(player.server).create(player.getUUID(), "indice").id();
            // B is selected and given the network while A is still linked, so B's selection was
            // made at its old index.
            helper.assertTrue(selectMachine(player, menu, router, b), "não escolheu a B");
            helper.assertTrue(ModPayloads.handleSetNetwork(player, set(menu, Direction.NORTH, own)),
                "recusou pôr");

            // After the unlink, the removal below is the first edit made once B's index has moved.
            helper.assertTrue(router.unlinkMachine(a), "não desvinculou a A");

            helper.assertTrue(ModPayloads.handleSetNetwork(player, set(menu, Direction.NORTH, null)),
                "recusou tirar depois do índice mudar");
            // machine(router, b) is resolved after the unlink, so it reads B at its new index and
            // not whatever now sits at the old one.
            assertNetwork(helper, router.faceNetwork(machine(router, b), ResourceType.ITEM, Direction.NORTH),
                null, "a B continuou na rede");
            // Checks the displayed value as well as the stored one, so the snapshot has also
            // dropped the network.
            assertNetwork(helper, shown(router, player, menu, Direction.NORTH), null, "a tela mostra a rede");
          } finally {
            // Puts the player back on the inventory menu even when an assertion throws, so the
            // menu opened by this test does not stay open.
            player.containerMenu = player.inventoryMenu;
          }
        })
        .thenSucceed();
  }

  /**
   * Rede apagada guardada na face do perfil: a tela mostra "Sem rede" e tirar
   * a rede limpa a face do perfil.
   */
  @GameTest(template = "empty")
  public static void deletedNetworkLeavesTheGroupFace(final GameTestHelper helper) {
    final RouterBlockEntity router = router(helper);
    helper.startSequence()
        .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          final ServerPlayer[] holder = new ServerPlayer[1];
          final RouterMenu menu = open(helper, router, holder);
          final ServerPlayer player = holder[0];
          final NetworkSavedData data = NetworkSavedData.get(player.server);
          try {
            final BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
            helper.assertTrue(router.linkMachine(a), "não vinculou");

            final UUID gone = data.create(player.getUUID(), "apagada").id();
            // The id is written straight onto the group's UP face without a handler and then
            // deleted from the saved data, so the profile holds an id with no network behind it.
            router.setFaceNetwork(group(router, a), ResourceType.ITEM, Direction.UP, gone);
            helper.assertTrue(data.remove(gone), "não apagou a rede");

            // Selecting the group makes the snapshot read the profile face and not a single
            // machine's face.
            helper.assertTrue(selectGroup(player, menu, router, a), "não escolheu o grupo");
            // The deleted id is still stored at this point, yet the screen must already show no
            // network.
            assertNetwork(helper, shown(router, player, menu, Direction.UP), null,
                "a tela não mostra Sem rede");

            // Removal has to be accepted even though the stored id names a network that no longer
            // exists.
            helper.assertTrue(ModPayloads.handleSetNetwork(player, set(menu, Direction.UP, null)),
                "recusou tirar a rede apagada");
            // Reads the stored group face, so the id was actually cleared and not only hidden by
            // the snapshot.
            assertNetwork(helper, router.faceNetwork(group(router, a), ResourceType.ITEM, Direction.UP),
                null, "o perfil guardou a rede apagada");
          } finally {
            player.containerMenu = player.inventoryMenu;
          }
        })
        .thenSucceed();
  }

  /**
   * Uma máquina vinculada sem exceção recebe, troca e tira a própria rede, e a
   * edição não vai para o perfil.
   */
  @GameTest(template = "empty")
  public static void linkedMachineSwitchesAndClearsItsNetwork(final GameTestHelper helper) {
    final RouterBlockEntity router = router(helper);
    helper.startSequence()
        .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          final ServerPlayer[] holder = new ServerPlayer[1];
          final RouterMenu menu = open(helper, router, holder);
          final ServerPlayer player = holder[0];
          try {
            final BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
            final BlockPos b = helper.absolutePos(RangeTestSupport.FURNACE_B);
            helper.assertTrue(router.linkMachine(a) && router.linkMachine(b), "não vinculou");
            // B must start without an exception, so it follows the profile; the group check at the
            // end then shows that the machine edit stayed on B.
            helper.assertFalse(
                router.remoteMachines().machine(router.remoteMachines().index(b)).hasException(),
                "a B entrou com exceção");

            final NetworkSavedData data = NetworkSavedData.get(player.server);
            final UUID x = data.create(player.getUUID(), "x").id();
            // Two of the player's own networks, so the same face can be set and then switched.
            final UUID y = data.create(player.getUUID(), "y").id();

            helper.assertTrue(selectMachine(player, menu, router, b), "não escolheu a B");
            helper.assertTrue(ModPayloads.handleSetNetwork(player, set(menu, Direction.EAST, x)), "recusou x");
            // Each step is checked through the snapshot, because the machine is the selected
            // target.
            assertNetwork(helper, shown(router, player, menu, Direction.EAST), x, "x na " + "tela");

            helper.assertTrue(ModPayloads.handleSetNetwork(player, set(menu, Direction.EAST, y)),
                "recusou trocar");
            assertNetwork(helper, shown(router, player, menu, Direction.EAST), y, "a troca não pegou");

            // Removing after a switch checks that only the current value y is dropped.
            helper.assertTrue(ModPayloads.handleSetNetwork(player, set(menu, Direction.EAST, null)),
                "recusou tirar");
            assertNetwork(helper, shown(router, player, menu, Direction.EAST), null, "o tirar não pegou");
            // The group face that B follows must stay empty after the set, the switch and the
            // removal.
            assertNetwork(helper, router.faceNetwork(group(router, b), ResourceType.ITEM, Direction.EAST),
                null, "a edição da máquina foi para o perfil");
          } finally {
            player.containerMenu = player.inventoryMenu;
          }
        })
        .thenSucceed();
  }

  /**
   * Uma rede posta no perfil vale para as máquinas vinculadas sem exceção.
   */
  @GameTest(template = "empty")
  public static void groupNetworkReachesTheLinkedMachine(final GameTestHelper helper) {
    final RouterBlockEntity router = router(helper);
    helper.startSequence()
        .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          final ServerPlayer[] holder = new ServerPlayer[1];
          final RouterMenu menu = open(helper, router, holder);
          final ServerPlayer player = holder[0];
          try {
            final BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
            final BlockPos b = helper.absolutePos(RangeTestSupport.FURNACE_B);
            helper.assertTrue(router.linkMachine(a) && router.linkMachine(b), "não vinculou");

            // The player owns this network, so the group edit is allowed.
            final UUID x = NetworkSavedData.get(player.server).create(player.getUUID(), "grupo").id();
            // The group is chosen through A, but both furnaces are checked below, so the test
            // expects both linked furnaces to follow this one profile face.
            helper.assertTrue(selectGroup(player, menu, router, a), "não escolheu o grupo");
            helper.assertTrue(ModPayloads.handleSetNetwork(player, set(menu, Direction.NORTH, x)),
                "recusou");

            // Reads each machine's face and not the group's, so this checks what each machine
            // inherits from the profile.
            assertNetwork(helper, router.faceNetwork(machine(router, a), ResourceType.ITEM, Direction.NORTH),
                x, "a A (sem exceção) não seguiu o perfil");
            assertNetwork(helper, router.faceNetwork(machine(router, b), ResourceType.ITEM, Direction.NORTH),
                x, "a B (vinculada depois) não seguiu o perfil");
          } finally {
            player.containerMenu = player.inventoryMenu;
          }
        })
        .thenSucceed();
  }

  /**
   * Uma face pode ser posta numa rede pública de outro dono, mas depois não se
   * pode tirá-la nem trocá-la.
   */
  @GameTest(template = "empty")
  public static void foreignPublicNetworkHoldsTheRemoteFace(final GameTestHelper helper) {
    final RouterBlockEntity router = router(helper);
    helper.startSequence()
        .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          final ServerPlayer[] holder = new ServerPlayer[1];
          final RouterMenu menu = open(helper, router, holder);
          final ServerPlayer player = holder[0];
          final NetworkSavedData data = NetworkSavedData.get(player.server);
          // The network is created for a random UUID, so the test player is not its owner. The
          // public copy is stored back with update, because withPublic returns a changed value
          // that is not saved until then.
          final WaNetwork foreign = data.create(UUID.randomUUID(), "publica-alheia");
          data.update(foreign.withPublic(true));
          try {
            final BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
            helper.assertTrue(router.linkMachine(a), "não vinculou");
            final UUID own = data.create(player.getUUID(), "minha").id();
            helper.assertTrue(selectGroup(player, menu, router, a), "não escolheu o grupo");

            // Putting a face onto another owner's public network is expected to be accepted.
            helper.assertTrue(ModPayloads.handleSetNetwork(player, set(menu, Direction.UP, foreign.id())),
                "não pôs na pública");

            // Both removing and switching must be refused, shown by the handler returning false.
            helper.assertFalse(ModPayloads.handleSetNetwork(player, set(menu, Direction.UP, null)),
                "tirou de uma pública alheia");
            helper.assertFalse(ModPayloads.handleSetNetwork(player, set(menu, Direction.UP, own)),
                "trocou de uma pública alheia");
            // After the two refusals, the stored group face must still hold the foreign id.
            assertNetwork(helper, router.faceNetwork(group(router, a), ResourceType.ITEM, Direction.UP),
                foreign.id(), "a face saiu da pública");
          } finally {
            player.containerMenu = player.inventoryMenu;
            // Removes the foreign network from the server's saved data even when an assertion
            // fails. It is created before the try, so only this finally block cleans it up.
            data.remove(foreign.id());
          }
        })
        .thenSucceed();
  }

  /**
   * "Tirar redes" limpa as faces das máquinas, tanto as herdadas do perfil
   * quanto as de exceção, sem mexer no perfil; o "Desfazer" devolve as duas.
   */
  @GameTest(template = "empty")
  public static void clearIdleOnAnExceptionThatMatchesTheProfileMidway(final GameTestHelper helper) {
    final RouterBlockEntity router = router(helper);
    helper.startSequence()
        .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          final ServerPlayer[] holder = new ServerPlayer[1];
          final RouterMenu menu = open(helper, router, holder);
          final ServerPlayer player = holder[0];
          try {
            final BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
            final BlockPos b = helper.absolutePos(RangeTestSupport.FURNACE_B);
            helper.assertTrue(router.linkMachine(a) && router.linkMachine(b), "não vinculou");
            final NetworkSavedData data = NetworkSavedData.get(player.server);
            final UUID x = data.create(player.getUUID(), "perfil").id();
            final UUID y = data.create(player.getUUID(), "excecao").id();

            // x goes onto the group's UP face and y straight onto B's DOWN face, so B carries one
            // network inherited from the profile and one of its own. Neither call goes through a
            // handler, so neither is checked for permissions.
            router.setFaceNetwork(group(router, a), ResourceType.ITEM, Direction.UP, x);
            router.setFaceNetwork(machine(router, b), ResourceType.ITEM, Direction.DOWN, y);

            // The clear works on the selected target, so B is selected first.
            helper.assertTrue(selectMachine(player, menu, router, b), "não escolheu a B");
            // The false flag asks for a clear; the call below with true asks for the undo. The
            // return value is the number of faces changed.
            final int cleared = ModPayloads.handleClearIdleNetworks(player,
                new ClearIdleNetworksPayload(menu.containerId, false));
            // The expected 2 matches B's two faces: UP from the profile and DOWN from B's own
            // setting.
            helper.assertTrue(cleared == 2, "Tirar redes limpou " + cleared + " faces, esperava 2");
            assertNetwork(helper, router.faceNetwork(machine(router, b), ResourceType.ITEM, Direction.UP),
                null, "a B ficou na rede do perfil");
            assertNetwork(helper, router.faceNetwork(machine(router, b), ResourceType.ITEM, Direction.DOWN),
                null, "a B ficou na rede da exceção");
            // The group's UP face must still hold x, so the clear changed the machine's faces and
            // left the profile alone.
            assertNetwork(helper, router.faceNetwork(group(router, a), ResourceType.ITEM, Direction.UP), x,
                "o perfil perdeu a rede");

            // O desfazer devolve as faces esvaziadas.
            final int restored = ModPayloads.handleClearIdleNetworks(player,
                new ClearIdleNetworksPayload(menu.containerId, true));
            // The undo must report the same 2 faces and give each one back its earlier network: x
            // on UP and y on DOWN.
            helper.assertTrue(restored == 2, "o Desfazer devolveu " + restored + " faces, esperava 2");
            assertNetwork(helper, router.faceNetwork(machine(router, b), ResourceType.ITEM, Direction.UP),
                x, "o Desfazer não devolveu a do perfil");
            assertNetwork(helper, router.faceNetwork(machine(router, b), ResourceType.ITEM, Direction.DOWN),
                y, "o Desfazer não devolveu a da exceção");
          } finally {
            player.containerMenu = player.inventoryMenu;
          }
        })
        .thenSucceed();
  }

  /**
   * Numa máquina girada (fornalha virada para o Leste), a face editada é
   * guardada no lado relativo correspondente (a Trás) e a tela a mostra no
   * botão apertado.
   */
  @GameTest(template = "empty")
  public static void rotatedMachineKeepsTheEditedSide(final GameTestHelper helper) {
    final RouterBlockEntity router = router(helper);
    helper.startSequence()
        .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          final ServerPlayer[] holder = new ServerPlayer[1];
          final RouterMenu menu = open(helper, router, holder);
          final ServerPlayer player = holder[0];
          try {
            final BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
            // Only A is linked, so the selection and the edit below can only reach the furnace
            // facing East.
            helper.assertTrue(router.linkMachine(a), "não vinculou");
            final UUID own = NetworkSavedData.get(player.server).create(player.getUUID(), "girada").id();

            helper.assertTrue(selectMachine(player, menu, router, a), "não escolheu a A");
            // The player edits the absolute SOUTH face and the snapshot is read on that same face,
            // so the value must convert to the relative side and back again.
            helper.assertTrue(ModPayloads.handleSetNetwork(player, set(menu, Direction.SOUTH, own)), "recusou");
            assertNetwork(helper, shown(router, player, menu, Direction.SOUTH), own,
                "a tela não mostra na Trás");
            final RemoteMachines remotes = router.remoteMachines();
            // effective(...) is read by RemoteSide, so this checks the stored relative side (BACK)
            // directly, without the conversion from absolute directions that the snapshot
            // performs.
            assertNetwork(helper,
                remotes.effective(remotes.machine(remotes.index(a)))
                    .face(ResourceType.ITEM, RemoteSide.BACK).network(),
                own, "o lado guardado não é a Trás");

            // Removing through the same absolute SOUTH face must reach the same stored BACK side.
            helper.assertTrue(ModPayloads.handleSetNetwork(player, set(menu, Direction.SOUTH, null)),
                "recusou tirar");
            assertNetwork(helper, shown(router, player, menu, Direction.SOUTH), null, "o tirar não pegou");
          } finally {
            player.containerMenu = player.inventoryMenu;
          }
        })
        .thenSucceed();
  }

  /**
   * Depois de trocar o alvo do grupo para a máquina B, a edição de rede vai
   * para o alvo atual do servidor (a B), e não para o grupo.
   */
  @GameTest(template = "empty")
  public static void networkEditAfterATargetSwitchLandsOnTheServerTarget(final GameTestHelper helper) {
    final RouterBlockEntity router = router(helper);
    helper.startSequence()
        .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(() -> {
          final ServerPlayer[] holder = new ServerPlayer[1];
          final RouterMenu menu = open(helper, router, holder);
          final ServerPlayer player = holder[0];
          try {
            final BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
            final BlockPos b = helper.absolutePos(RangeTestSupport.FURNACE_B);
            helper.assertTrue(router.linkMachine(a) && router.linkMachine(b), "não vinculou");
            final UUID own = NetworkSavedData.get(player.server).create(player.getUUID(), "corrida").id();

            // The group is selected first and B second; the later selection replaces the earlier
            // one on the server. The set payload carries no target, so the edit must go to B.
            helper.assertTrue(selectGroup(player, menu, router, a), "não escolheu o grupo");
            helper.assertTrue(selectMachine(player, menu, router, b), "não escolheu a B");
            helper.assertTrue(ModPayloads.handleSetNetwork(player, set(menu, Direction.NORTH, own)),
                "recusou");

            // The group face stays empty, so the earlier group selection did not keep receiving
            // edits.
            assertNetwork(helper, router.faceNetwork(group(router, a), ResourceType.ITEM, Direction.NORTH),
                null, "a rede foi para o grupo");
            // B gets the network at its own face, so the edit followed the server's current
            // selection.
            assertNetwork(helper, router.faceNetwork(machine(router, b), ResourceType.ITEM, Direction.NORTH),
                own, "a rede não foi para a B");
          } finally {
            player.containerMenu = player.inventoryMenu;
          }
        })
        .thenSucceed();
  }

}
