/*
 * Game tests for the linker item and the pattern dock. Each test places a dock of a given tier,
 * plus furnaces or a barrel, in the empty template. It gives a survival player a fresh linker and
 * waits one idle tick. Then it drives linking through the item's onItemUseFirst or through
 * DockSameBlock.link, and checks the dock's machines, side profiles, the remote index, action-bar
 * translation keys and the reach payload. The helpers turn relative test positions into absolute
 * ones. One test changes a shared tier radius config value and puts it back in a finally block.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockChoice;
import io.github.sylelor.wirelessautomate.dock.DockLinks;
import io.github.sylelor.wirelessautomate.dock.DockMachine;
import io.github.sylelor.wirelessautomate.dock.DockReachSync;
import io.github.sylelor.wirelessautomate.dock.DockSameBlock;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerActions;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.LinkerReachPayload;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Os testes do Vinculador com a Doca: escolher o lado no bloco; vincular máquinas e ajustar o
 * perfil do lado; o Ctrl + clique ligando um lado inteiro respeitando a quantidade por tier; a
 * recusa de misturar blocos, de trocar de lado ou de tirar a máquina de outra Doca; o cubo da
 * Doca; a fornalha do roteador entrando na Doca; e o aviso de alcance.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class DockLinkGameTests {
  /** O prefixo das mensagens desta fita. */
  private static final String KEY = "item.wirelessautomate.linker.dock.";

  /**
   * Relative position of the dock in most tests; the furnaces are placed next to it, one block
   * west or east on the same y.
   */
  private static final BlockPos DOCK = new BlockPos(1, 1, 1);
  /**
   * Sides are passed around as Direction ordinals, so these ints are the side indices used by
   * DockChoice, DockMachine.side(), dock.side(int) and the colour bytes of the reach payload.
   */
  private static final int NORTH = Direction.NORTH.ordinal();
  private static final int SOUTH = Direction.SOUTH.ordinal();

  /**
   * Holds only static test methods and is never instantiated.
   */
  private DockLinkGameTests() {}

  /**
   * Sets the dock block with the requested tier in its state and casts the block entity; the cast
   * throws if the entity placed there is not a PatternDockBlockEntity.
   */
  private static PatternDockBlockEntity dock(
      GameTestHelper helper, BlockPos relative, RouterTier tier) {
    helper.setBlock(
        relative, ModBlocks.PATTERN_DOCK.get().defaultBlockState().setValue(RouterBlock.TIER, tier));
    return (PatternDockBlockEntity) helper.getBlockEntity(relative);
  }

  /**
   * The facing matters: the dock records the furnace's front, and linkFurnaceTunesSide expects
   * front() to equal the EAST ordinal for a furnace placed facing EAST.
   */
  private static void furnace(GameTestHelper helper, BlockPos relative, Direction facing) {
    helper.setBlock(
        relative, Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, facing));
  }

  /**
   * Each call gives a new linker stack, so no router or dock choice carries over between tests.
   */
  private static TestPlayers.MenuPlayer player(GameTestHelper helper) {
    TestPlayers.MenuPlayer player = TestPlayers.survivalMenuOpener(helper);
    // Relative (1.5, 3.0, 1.5) puts the player over the centre of DOCK at (1, 1, 1), two blocks
    // above the block's base.
    player.moveTo(helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5, 3.0, 1.5)));
    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LINKER.get()));
    return player;
  }

  /**
   * Writes the dock choice straight onto the held stack, skipping the click on the dock face; the
   * position is stored as an absolute GlobalPos in the test's dimension.
   */
  private static void chooseDock(
      GameTestHelper helper, TestPlayers.MenuPlayer player, BlockPos relative, int side) {
    LinkerItem.setDock(
        player.getMainHandItem(),
        new DockChoice(GlobalPos.of(helper.getLevel().dimension(), helper.absolutePos(relative)), side));
  }

  /**
   * Simulates using the held item on the centre of a block from the given face. On the dock the
   * face selects the side; the tests click machines from UP.
   */
  private static void click(
      GameTestHelper helper, TestPlayers.MenuPlayer player, BlockPos relative, Direction face) {
    BlockPos pos = helper.absolutePos(relative);
    ItemStack stack = player.getMainHandItem();
    // Calls onItemUseFirst directly with a built context, so the test does not go through the
    // player's full interaction path.
    stack.getItem()
        .onItemUseFirst(
            stack, new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false)));
  }

  /**
   * Runs the same-block (Ctrl + click) link for the dock currently chosen on the stack, and
   * returns null when the call returns null.
   */
  private static DockLinks.@Nullable Result ctrlClick(
      GameTestHelper helper, TestPlayers.MenuPlayer player, BlockPos relative) {
    // Clears any cooldown on the linker item first, so a cooldown left by an earlier action in the
    // same step cannot change this call's result.
    player.getCooldowns().removeCooldown(ModItems.LINKER.get());
    return DockSameBlock.link(player, helper.absolutePos(relative));
  }

  /**
   * Null means the position is not linked to this particular dock, whichever side it might be on.
   */
  private static @Nullable DockMachine machine(
      GameTestHelper helper, PatternDockBlockEntity dock, BlockPos relative) {
    return dock.machineAt(helper.absolutePos(relative));
  }

  /**
   * Fails the test unless the message is translatable with exactly this key, then returns its
   * contents so callers can check the format arguments.
   */
  private static TranslatableContents message(GameTestHelper helper, @Nullable Component message, String key) {
    helper.assertTrue(
        message != null && message.getContents() instanceof TranslatableContents,
        "sem mensagem traduzível: " + message);
    // Safe to cast here only because a failed assertTrue throws before this line.
    TranslatableContents contents = (TranslatableContents) message.getContents();
    helper.assertValueEqual(contents.getKey(), key, "a mensagem");
    return contents;
  }

  /** Se algum pedaço da mensagem tem a chave traduzível dada. */
  private static boolean hasPart(@Nullable Component message, String key) {
    // Only the direct siblings are checked, not the root component, so a key used as the main
    // message does not count.
    return message != null
        && message.getSiblings().stream()
            .anyMatch(
                part ->
                    part.getContents() instanceof TranslatableContents c && c.getKey().equals(key));
  }

  /** O clique simples escolhe o primeiro lado; olhando para outra face, troca; de novo, libera. */
  @GameTest(template = "empty", timeoutTicks = 100)
  public static void clickOnFaceChoosesSide(GameTestHelper helper) {
    // A BASIC dock is enough here, since only side choice is exercised.
    PatternDockBlockEntity dock = dock(helper, DOCK, RouterTier.BASIC);
    TestPlayers.MenuPlayer player = player(helper);

    helper.startSequence()
        .thenIdle(1)
        .thenExecute(
            () -> {
              ItemStack stack = player.getMainHandItem();
              // A router is chosen before the click, so the later check proves that choosing a
              // dock side clears the router choice from the stack.
              LinkerItem.setRouter(stack, GlobalPos.of(helper.getLevel().dimension(), helper.absolutePos(DOCK)));

              // Clicking the NORTH face of the dock itself chooses side NORTH.
              click(helper, player, DOCK, Direction.NORTH);
              DockChoice choice = LinkerItem.dock(stack);
              helper.assertTrue(
                  choice != null
                      && choice.side() == NORTH
                      && choice.pos().pos().equals(dock.getBlockPos()),
                  "escolha: " + choice);
              // The stack holds either a router or a dock choice after this click, not both.
              helper.assertTrue(LinkerItem.router(stack) == null, "o roteador ficou escolhido");
              TranslatableContents text =
                  message(helper, player.actionBar, KEY + "chosen");
              // Argument index 2 of the chosen message is a nested translatable component; for a
              // side with no machines it must carry the free key.
              Object arg = text.getArgs()[2];
              helper.assertTrue(
                  arg instanceof Component free
                      && free.getContents() instanceof TranslatableContents c
                      && c.getKey().equals(KEY + "free"),
                  "o lado novo não aparece livre");

              // Clicking a different face while a side is chosen switches the choice to that
              // face's ordinal.
              click(helper, player, DOCK, Direction.UP);
              helper.assertTrue(LinkerItem.dock(stack).side() == Direction.UP.ordinal(), "não trocou o lado");

              // Clicking the face of the side that is already chosen releases the choice, leaving
              // the stack with no dock and showing the released message.
              click(helper, player, DOCK, Direction.UP);
              helper.assertTrue(LinkerItem.dock(stack) == null, "não soltou");
              message(helper, player.actionBar, KEY + "released");
            })
        .thenSucceed();
  }

  /**
   * Vincula fornalhas uma a uma: a primeira ajusta o lado pelo bloco (combustível atrás, produto
   * debaixo), a segunda entra no mesmo lado, e clicar na já vinculada desvincula.
   */
  @GameTest(template = "empty", timeoutTicks = 100)
  public static void linkFurnaceTunesSide(GameTestHelper helper) {
    PatternDockBlockEntity dock = dock(helper, DOCK, RouterTier.BASIC);
    // West of DOCK on the same row; second is east of it.
    BlockPos first = new BlockPos(0, 1, 1);
    BlockPos second = new BlockPos(2, 1, 1);
    // Facing EAST turns the furnace's front toward the dock, and the profile check below expects
    // BACK (the fuel input) set to INSERT.
    furnace(helper, first, Direction.EAST);
    // A different facing from first, yet it still joins side NORTH because the block type matches.
    furnace(helper, second, Direction.SOUTH);
    TestPlayers.MenuPlayer player = player(helper);

    helper.startSequence()
        .thenIdle(1)
        .thenExecute(
            () -> {
              chooseDock(helper, player, DOCK, NORTH);
              // The face clicked on a machine is UP; the side comes from the stored choice, not
              // from the face.
              click(helper, player, first, Direction.UP);

              // The first machine on the side both links and sets the side's profile, and it is
              // added to the remote index.
              DockMachine machine = machine(helper, dock, first);
              helper.assertTrue(
                  machine != null && machine.side() == NORTH && machine.front() == Direction.EAST.ordinal(),
                  "a primeira não entrou: " + machine);
              helper.assertTrue(
                  RemoteIndex.get().isIndexed(dock, helper.absolutePos(first)),
                  "a primeira não está no índice");
              message(helper, player.actionBar, KEY + "profile");
              // Expected item profile after a furnace: TOP and BACK insert, BOTTOM extracts, and
              // FRONT, LEFT and RIGHT stay NONE.
              DockSide side = dock.side(NORTH);
              helper.assertValueEqual(mode(side, RemoteSide.TOP), PortMode.INSERT, "Cima");
              helper.assertValueEqual(mode(side, RemoteSide.BACK), PortMode.INSERT, "Trás (o combustível)");
              helper.assertValueEqual(mode(side, RemoteSide.BOTTOM), PortMode.EXTRACT, "Baixo");
              helper.assertValueEqual(mode(side, RemoteSide.FRONT), PortMode.NONE, "Frente");
              helper.assertValueEqual(mode(side, RemoteSide.LEFT), PortMode.NONE, "Esquerda");
              helper.assertValueEqual(mode(side, RemoteSide.RIGHT), PortMode.NONE, "Direita");

              // The second furnace reports linked instead of profile, so only the first machine of
              // a side shapes the profile.
              click(helper, player, second, Direction.UP);
              helper.assertTrue(machine(helper, dock, second) != null, "a segunda não entrou");
              TranslatableContents text =
                  message(helper, player.actionBar, KEY + "linked");
              // Argument 2 of the linked message is the count of used slots: two furnaces gives 2.
              helper.assertValueEqual(text.getArgs()[2], 2, "as vagas usadas");

              // Clicking a machine already linked to the chosen side unlinks it and also removes
              // it from the remote index.
              click(helper, player, first, Direction.UP);
              helper.assertTrue(machine(helper, dock, first) == null, "o clique não desvinculou");
              message(helper, player.actionBar, KEY + "unlinked");
              helper.assertFalse(
                  RemoteIndex.get().isIndexed(dock, helper.absolutePos(first)),
                  "a desvinculada ficou no índice");
            })
        .thenSucceed();
  }

  /** O modo de itens do perfil do lado na face dada. */
  private static PortMode mode(DockSide side, RemoteSide remote) {
    // Reads only the ITEM resource type of the side's profile at the given remote face.
    return side.profile().face(ResourceType.ITEM, remote).mode();
  }

  /**
   * O Ctrl + clique liga todas as do lado respeitando a vaga: o Básico cabe oito e o resto fica
   * acima do limite. Clicar de novo, na já vinculada, desvincula o lado inteiro.
   */
  @GameTest(template = "empty", timeoutTicks = 100)
  public static void ctrlClickLinksUpToTierLimit(GameTestHelper helper) {
    PatternDockBlockEntity dock = dock(helper, DOCK, RouterTier.BASIC);
    List<BlockPos> furnaces = new ArrayList<>();
    // A 3 by 3 grid at y = 0 (nine furnaces) plus the one at (0, 1, 0) gives ten, two more than a
    // BASIC dock takes.
    for (int x = 0; x < 3; x++) {
      for (int z = 0; z < 3; z++) {
        furnaces.add(new BlockPos(x, 0, z));
      }
    }
    // The grid sits at y = 0 and DOCK is at y = 1, so no furnace overlaps the dock.
    furnaces.add(new BlockPos(0, 1, 0)); // A clicada com Ctrl: acima da grelha rasa.
    for (BlockPos pos : furnaces) {
      furnace(helper, pos, Direction.NORTH);
    }
    TestPlayers.MenuPlayer player = player(helper);

    helper.startSequence()
        .thenIdle(1)
        .thenExecute(
            () -> {
              chooseDock(helper, player, DOCK, SOUTH);

              // With ten furnaces and side SOUTH, the expected result is SAME_BLOCK_DONE with 8
              // linked and a positive overLimit count; the test checks only that overLimit is
              // above zero, not that it is 2.
              DockLinks.Result result = ctrlClick(helper, player, new BlockPos(0, 1, 0));
              helper.assertTrue(
                  result != null
                      && result.status() == DockLinks.Status.SAME_BLOCK_DONE
                      && result.linked() == 8
                      && result.overLimit() > 0,
                  "resultado " + result);
              // side(SOUTH).machines().size() and activeCount() must both be 8, so every linked
              // furnace is counted as active.
              helper.assertTrue(
                  dock.side(SOUTH).machines().size() == 8,
                  "máquinas no lado: " + dock.side(SOUTH).machines().size());
              helper.assertTrue(dock.activeCount() == 8, "ativas: " + dock.activeCount());
              // The key is checked with startsWith, so any variant of the same.linked key passes.
              helper.assertTrue(
                  player.actionBar != null
                      && player.actionBar.getContents() instanceof TranslatableContents c
                      && c.getKey().startsWith(KEY + "same.linked"),
                  "a mensagem: " + player.actionBar);
              // The tier limit notice is a sibling part of the action-bar message, found with
              // hasPart.
              helper.assertTrue(
                  hasPart(player.actionBar, "item.wirelessautomate.linker.range.same.limit"),
                  "sem o limite do tier: " + player.actionBar);
              helper.assertValueEqual(
                  mode(dock.side(SOUTH), RemoteSide.BOTTOM),
                  PortMode.EXTRACT,
                  "o Ctrl + clique não fez o perfil");

              // Clicar no descanso do lado cheio não liga nada.
              helper.assertTrue(
                  DockSameBlock.link(player, helper.absolutePos(new BlockPos(0, 0, 0))) == null,
                  "aceitou no descanso");

              // Na já vinculada, o Ctrl + clique desvincula o lado inteiro.
              BlockPos linked = BlockPos.ZERO;
              // Picks the first furnace, in list order, that is linked; BlockPos.ZERO is only a
              // fallback, because eight are linked at this point.
              for (BlockPos pos : furnaces) {
                if (machine(helper, dock, pos) != null) {
                  linked = pos;
                  break;
                }
              }
              // A Ctrl + click on a linked machine unlinks the whole side, and linked() reports
              // the eight removed.
              result = ctrlClick(helper, player, linked);
              helper.assertTrue(
                  result != null
                      && result.status() == DockLinks.Status.SAME_BLOCK_UNLINKED
                      && result.linked() == 8,
                  "desvincular: " + result);
              // After the side empties, side(SOUTH) returns null instead of an empty side, and the
              // dock has no machines.
              helper.assertTrue(
                  dock.side(SOUTH) == null && dock.machineCount() == 0, "o lado ficou com máquinas");
              message(helper, player.actionBar, KEY + "same.unlinked");
            })
        .thenSucceed();
  }

  /** Um lado aceita um tipo de bloco só, e uma máquina fica num lado só. */
  @GameTest(template = "empty", timeoutTicks = 100)
  public static void refusesOtherBlockAndOtherSide(GameTestHelper helper) {
    // The furnace joins side NORTH first, so that side takes furnaces only.
    PatternDockBlockEntity dock = dock(helper, DOCK, RouterTier.BASIC);
    BlockPos furnace = new BlockPos(0, 1, 1);
    BlockPos barrel = new BlockPos(2, 1, 1);
    furnace(helper, furnace, Direction.EAST);
    // Um barril vanilla serve de outro tipo de bloco.
    helper.setBlock(barrel, net.minecraft.world.level.block.Blocks.BARREL);
    TestPlayers.MenuPlayer player = player(helper);

    helper.startSequence()
        .thenIdle(1)
        .thenExecute(
            () -> {
              chooseDock(helper, player, DOCK, NORTH);
              click(helper, player, furnace, Direction.UP);
              // The barrel is refused on a furnace side with the other_block key.
              click(helper, player, barrel, Direction.UP);
              helper.assertTrue(machine(helper, dock, barrel) == null, "o barril entrou num lado de fornalhas");
              message(helper, player.actionBar, KEY + "refusal.other_block");

              // A fornalha já vinculada não troca de lado.
              chooseDock(helper, player, DOCK, SOUTH);
              // Still with side SOUTH chosen, the already linked furnace stays on NORTH and the
              // click gives the other_side refusal.
              click(helper, player, furnace, Direction.UP);
              helper.assertTrue(machine(helper, dock, furnace).side() == NORTH, "a fornalha trocou de lado");
              message(helper, player.actionBar, KEY + "refusal.other_side");

              // E o Ctrl + clique respeita a mesma regra de lado.
              DockLinks.Result result = ctrlClick(helper, player, furnace);
              helper.assertTrue(
                  result != null && result.refusal() == DockLinks.Refusal.OTHER_SIDE,
                  "Ctrl + clique: " + result);

              // SOUTH is still chosen and has no machines, so the barrel can join it as a
              // different block type.
              click(helper, player, barrel, Direction.UP);
              helper.assertTrue(machine(helper, dock, barrel) != null, "o barril não entrou no lado livre");
            })
        .thenSucceed();
  }

  /** A mesma máquina não entra em duas Docas; o Ctrl + clique pula a da outra. */
  @GameTest(template = "empty", timeoutTicks = 100)
  public static void refusesMachineOfOtherDock(GameTestHelper helper) {
    // Two BASIC docks at opposite corners of a 3 by 3 area; taken sits between them and is linked
    // to the first.
    PatternDockBlockEntity first = dock(helper, new BlockPos(0, 1, 0), RouterTier.BASIC);
    PatternDockBlockEntity second = dock(helper, new BlockPos(2, 1, 2), RouterTier.BASIC);
    // free, at (2, 1, 0), has no dock, so the Ctrl + click from the second dock can link it.
    BlockPos taken = new BlockPos(1, 1, 1);
    BlockPos free = new BlockPos(2, 1, 0);
    furnace(helper, taken, Direction.NORTH);
    furnace(helper, free, Direction.NORTH);
    TestPlayers.MenuPlayer player = player(helper);

    helper.startSequence()
        .thenIdle(1)
        .thenExecute(
            () -> {
              chooseDock(helper, player, new BlockPos(0, 1, 0), NORTH);
              click(helper, player, taken, Direction.UP);
              helper.assertTrue(machine(helper, first, taken) != null, "a primeira Doca não vinculou");

              // Switching the choice to the second dock does not move a machine that the first
              // dock owns.
              chooseDock(helper, player, new BlockPos(2, 1, 2), NORTH);
              click(helper, player, taken, Direction.UP);
              helper.assertTrue(machine(helper, second, taken) == null, "entrou em duas Docas");
              TranslatableContents text =
                  message(helper, player.actionBar, KEY + "refusal.other_dock");
              // Argument 2 of the other_dock refusal is the owner dock's position, formatted the
              // same way as LinkerActions.position.
              helper.assertValueEqual(
                  ((Component) text.getArgs()[2]).getString(),
                  LinkerActions.position(first.getBlockPos()).getString(),
                  "a posição da outra Doca");

              // O Ctrl + clique na segunda liga só a que está livre, e avisa da outra.
              DockLinks.Result result = ctrlClick(helper, player, taken);
              // A Ctrl + click on the taken furnace still links the free one: 1 linked, and 1
              // counted in otherDock.
              helper.assertTrue(
                  result != null && result.linked() == 1 && result.otherDock() == 1,
                  "Ctrl + clique: " + result);
              helper.assertTrue(machine(helper, second, free) != null, "a livre não entrou");
              helper.assertTrue(machine(helper, second, taken) == null, "a da outra Doca entrou");
            })
        .thenSucceed();
  }

  /**
   * A posse também vale para a máquina inativa: com o raio reduzido a fornalha fica fora do cubo
   * da primeira Doca, e mesmo assim a segunda a recusa.
   */
  @GameTest(template = "empty", timeoutTicks = 100, batch = "wirelessautomate_config_dock")
  public static void refusesInactiveMachineOfOtherDock(GameTestHelper helper) {
    // The first dock is ADVANCED and the second BASIC; taken at (2, 1, 0) is two blocks along x
    // from the first dock.
    PatternDockBlockEntity first = dock(helper, new BlockPos(0, 1, 0), RouterTier.ADVANCED);
    PatternDockBlockEntity second = dock(helper, new BlockPos(2, 1, 2), RouterTier.BASIC);
    BlockPos taken = new BlockPos(2, 1, 0);
    BlockPos free = new BlockPos(3, 1, 1);
    furnace(helper, taken, Direction.NORTH);
    furnace(helper, free, Direction.NORTH);
    TestPlayers.MenuPlayer player = player(helper);
    // Handle to the ELITE tier's machineRadius config value; the test lowers it and expects the
    // first dock's machine to go inactive.
    ModConfigSpec.IntValue radius = Config.TIERS.get(RouterTier.ELITE).machineRadius();

    helper.startSequence()
        .thenIdle(1)
        .thenExecute(
            () -> {
              chooseDock(helper, player, new BlockPos(0, 1, 0), NORTH);
              click(helper, player, taken, Direction.UP);
              helper.assertTrue(machine(helper, first, taken) != null, "a primeira Doca não vinculou");

              // The old value is kept so that the finally block can restore it even when an
              // assertion throws inside try.
              int before = radius.get();
              try {
                // Radius 1 leaves taken, two blocks away along x from the first dock, beyond the
                // radius.
                radius.set(1);
                // Makes the dock recompute which machines are active under the current radius; it
                // is called again after restoring.
                first.reachChanged();
                DockMachine inactive = machine(helper, first, taken);
                helper.assertTrue(inactive != null && !inactive.active(), "a fornalha continua ativa na A");

                chooseDock(helper, player, new BlockPos(2, 1, 2), NORTH);
                click(helper, player, taken, Direction.UP);
                helper.assertTrue(machine(helper, second, taken) == null, "entrou em duas Docas");
                TranslatableContents text =
                    message(helper, player.actionBar, KEY + "refusal.other_dock");
                helper.assertValueEqual(
                    ((Component) text.getArgs()[2]).getString(),
                    LinkerActions.position(first.getBlockPos()).getString(),
                    "a posição da outra Doca");

                // This Ctrl + click targets free, not taken; the expected result is 1 linked and 1
                // counted in otherDock, so an inactive machine still counts as owned.
                DockLinks.Result result = ctrlClick(helper, player, free);
                helper.assertTrue(result != null && result.linked() == 1 && result.otherDock() == 1,
                    "Ctrl + clique: " + result);
                helper.assertTrue(machine(helper, second, free) != null, "a livre não entrou");
                helper.assertTrue(machine(helper, second, taken) == null, "a da outra Doca entrou");
              } finally {
                // Restoring the value and calling reachChanged again returns the shared config and
                // the first dock to their earlier state.
                radius.set(before);
                first.reachChanged();
              }
            })
        .thenSucceed();
  }

  /** Fora do cubo a máquina não pode ser capturada, e a mensagem diz a distância e o raio. */
  @GameTest(template = "empty", timeoutTicks = 100)
  public static void refusesOutsideCube(GameTestHelper helper) {
    PatternDockBlockEntity dock = dock(helper, DOCK, RouterTier.BASIC);
    // Sete blocos para cima: fora do cubo da Doca Básica.
    BlockPos far = DOCK.above(7);
    // far is DOCK.above(7), at relative (1, 8, 1), so the distance in the refusal is exactly 7.
    furnace(helper, far, Direction.NORTH);
    TestPlayers.MenuPlayer player = player(helper);

    helper.startSequence()
        .thenIdle(1)
        .thenExecute(
            () -> {
              try {
                chooseDock(helper, player, DOCK, NORTH);
                click(helper, player, far, Direction.UP);
                helper.assertTrue(machine(helper, dock, far) == null, "a de fora do cubo entrou");
                TranslatableContents text =
                    message(helper, player.actionBar, "item.wirelessautomate.linker.range.refusal.out_of_range");
                // Argument 0 of out_of_range is the distance (7) and argument 1 the radius, as
                // given by DockLinks.radius.
                helper.assertValueEqual(text.getArgs()[0], 7, "a distância");
                helper.assertValueEqual(text.getArgs()[1], DockLinks.radius(dock), "o raio");

                // Mesmo com o jogador em cima dela, o Ctrl + clique recusa pela distância.
                player.moveTo(helper.absoluteVec(Vec3.atCenterOf(far.above())));
                // The player was just moved over far, so this refusal comes from the distance to
                // the dock and not from the player's position.
                DockLinks.Result result = ctrlClick(helper, player, far);
                helper.assertTrue(
                    result != null && result.refusal() == DockLinks.Refusal.OUT_OF_RANGE,
                    "Ctrl + clique: " + result);
              } finally {
                // Removes the furnace even when an assertion throws.
                helper.setBlock(far, Blocks.AIR);
              }
            })
        .thenSucceed();
  }

  /** Uma fornalha vinculada ao roteador entra na Doca sem sair do roteador. */
  @GameTest(template = "empty", timeoutTicks = 300)
  public static void routerMachineAlsoJoinsDock(GameTestHelper helper) {
    // RangeTestSupport builds the router and its furnaces, and the sequence waits until waitLoaded
    // reports the router ready.
    RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
    PatternDockBlockEntity dock = dock(helper, new BlockPos(2, 1, 2), RouterTier.BASIC);
    TestPlayers.MenuPlayer player = player(helper);

    helper.startSequence()
        .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
        .thenExecute(
            () -> {
              // The range upgrade and link are applied before the dock click, so FURNACE_A is
              // already one of the router's remote machines.
              router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
              RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
              chooseDock(helper, player, new BlockPos(2, 1, 2), NORTH);
              // Linking to the dock must keep the router's link: both remoteMachines() and the
              // dock contain FURNACE_A afterwards, and the remote index records it under the dock.
              click(helper, player, RangeTestSupport.FURNACE_A, Direction.UP);

              helper.assertTrue(
                  machine(helper, dock, RangeTestSupport.FURNACE_A) != null,
                  "a fornalha do roteador não entrou na Doca");
              helper.assertTrue(
                  router.remoteMachines().contains(helper.absolutePos(RangeTestSupport.FURNACE_A)),
                  "a fornalha saiu do roteador");
              // O índice remoto também a registra pela Doca.
              helper.assertTrue(
                  RemoteIndex.get().isIndexed(dock, helper.absolutePos(RangeTestSupport.FURNACE_A)),
                  "a fornalha não está no índice pela Doca");
            })
        .thenSucceed();
  }

  /** O aviso de alcance da Doca acompanha a escolha do lado, os vínculos e os desvínculos. */
  @GameTest(template = "empty", timeoutTicks = 100)
  public static void reachPayloadAfterChooseAndLink(GameTestHelper helper) {
    PatternDockBlockEntity dock = dock(helper, DOCK, RouterTier.BASIC);
    BlockPos north = new BlockPos(0, 1, 1);
    BlockPos south = new BlockPos(2, 1, 1);
    furnace(helper, north, Direction.EAST);
    furnace(helper, south, Direction.EAST);
    TestPlayers.MenuPlayer player = player(helper);

    helper.startSequence()
        .thenIdle(1)
        .thenExecute(
            () -> {
              // Clicar numa face da Doca escolhe o lado.
              click(helper, player, DOCK, Direction.NORTH);
              // The second argument of payload is the tick count echoed back in ticks(); 0 is used
              // for the plain checks.
              LinkerReachPayload chosen = DockReachSync.payload(dock, 0);
              // The payload carries the dock position as origin, the BASIC dock radius from
              // Config, the tier ordinal, and a fixed kind value.
              helper.assertValueEqual(chosen.kind(), (byte) 1, "o dono do cubo");
              helper.assertValueEqual(chosen.origin(), helper.absolutePos(DOCK), "a Doca do cubo");
              helper.assertValueEqual(chosen.radius(), Config.dockRadius(RouterTier.BASIC), "o raio");
              helper.assertValueEqual(chosen.tier(), RouterTier.BASIC.ordinal(), "o tier");
              helper.assertValueEqual(chosen.machines().length, 0, "máquinas na escolha");
              // Right after a side is chosen, and before any link, the machine list is empty.
              helper.assertValueEqual(chosen.ticks(), 0, "o prazo com o Vinculador");

              // As máquinas vinculadas entram no aviso, com a cor do seu lado.
              click(helper, player, north, Direction.UP);
              // Switches the choice from NORTH to SOUTH through the dock face, so the second
              // furnace goes on a different side.
              click(helper, player, DOCK, Direction.SOUTH); // Escolhe o lado do Sul.
              click(helper, player, south, Direction.UP);
              LinkerReachPayload linked = DockReachSync.payload(dock, 0);
              // Machines appear in link order as BlockPos longs, and each colour byte is the
              // ordinal of that machine's side.
              helper.assertValueEqual(linked.machines().length, 2, "as máquinas depois dos vínculos");
              helper.assertValueEqual(linked.machines()[0], helper.absolutePos(north).asLong(), "a do Norte");
              helper.assertValueEqual((int) linked.colors()[0], NORTH, "o lado da do Norte");
              helper.assertValueEqual(linked.machines()[1], helper.absolutePos(south).asLong(), "a do Sul");
              helper.assertValueEqual((int) linked.colors()[1], SOUTH, "o lado da do Sul");

              // O desvínculo encolhe a lista, e o prazo pedido volta no aviso.
              click(helper, player, south, Direction.UP);
              // Unlinking south shrinks the list from two machines to one.
              helper.assertValueEqual(DockReachSync.payload(dock, 0).machines().length, 1, "a desvinculada ficou no cubo");
              // A non-zero tick count, here 100, is returned unchanged in ticks().
              helper.assertValueEqual(DockReachSync.payload(dock, 100).ticks(), 100, "o prazo ao colocar");

              // Os pedidos sobre a Doca e sobre outro bloco, e a colocação, correm sem falhar.
              DockReachSync.request(player, dock.getBlockPos());
              // Both request calls (one on the dock, one on the block above it) and the placement
              // hook below run with no assertion; the test only needs them to finish without
              // throwing.
              DockReachSync.request(player, dock.getBlockPos().above());
              // Calls setPlacedBy directly with a pattern dock item stack and the test player, as
              // if the dock had just been placed.
              dock.getBlockState()
                  .getBlock()
                  .setPlacedBy(
                      helper.getLevel(),
                      dock.getBlockPos(),
                      dock.getBlockState(),
                      player,
                      new ItemStack(ModItems.PATTERN_DOCK.get()));
            })
        .thenSucceed();
  }

  /** Máquinas além do teto do protocolo não viajam no aviso; as cores acompanham a quantidade. */
  @GameTest(template = "empty", timeoutTicks = 100)
  public static void reachPayloadCapped(GameTestHelper helper) {
    // O Ultimate cabe mais do que o aviso leva: a lista para no teto.
    PatternDockBlockEntity dock = dock(helper, DOCK, RouterTier.ULTIMATE);
    helper.startSequence()
        .thenIdle(1)
        .thenExecute(
            () -> {
              // Vincula direto, em lote, posições abaixo do mundo.
              BlockPos origin = helper.absolutePos(DOCK);
              // One below the lowest build height, so every linked position lies below the world,
              // straight under the dock's x and z.
              int below = helper.getLevel().getMinBuildHeight() - 1;
              // All 516 links are made inside one batchChanges call, directly on the dock without
              // the linker.
              dock.batchChanges(
                  () -> {
                    // 516 is four more than the 512 that the payload carries.
                    for (int i = 0; i < 516; i++) {
                      // Each entry goes on side NORTH with the furnace block's registry id and a
                      // fixed -1 last argument.
                      dock.link(
                          NORTH,
                          new BlockPos(origin.getX(), below - i, origin.getZ()),
                          BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE),
                          -1);
                    }
                  });
              // The dock keeps all 516 machines, while the payload truncates machines and colours
              // alike to 512.
              LinkerReachPayload payload = DockReachSync.payload(dock, 0);
              helper.assertValueEqual(dock.machineCount(), 516, "as vinculadas");
              helper.assertValueEqual(payload.machines().length, 512, "o teto");
              helper.assertValueEqual(payload.colors().length, 512, "as cores");
            })
        .thenSucceed();
  }
}
