/*
 * Builds the client-driven end-to-end steps for the Linker item. Each DevEndToEnd.Step pairs an
 * action, a completion check and a failure description, and the steps run in the order they are
 * added to the list. A server-side prepare step builds a small scene of chests, hoppers and two
 * routers and stores their positions in static fields that later steps read, so it must run first.
 * The steps then pick a router, test Ctrl-click linking and the cases it rejects, check the reach
 * cube while the Linker is held or stashed, switch the Linker to Open mode and open a linked
 * chest. A final step tears the scene down and returns the player to where the prepare step found
 * them.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.linker.LinkerOpenScreen;
import io.github.sylelor.wirelessautomate.client.linker.LinkerSameBlockInput;
import io.github.sylelor.wirelessautomate.client.linker.ReachPaint;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerMode;
import io.github.sylelor.wirelessautomate.packet.CycleLinkerModePayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.network.PacketDistributor;

/** The Linker on the range upgrade. */
final class E2eLinkerSteps {

  // Positions of the Linker scene, set by the prepare step.
  private static BlockPos linkRouter, linkAttached, linkHopper, linkHopperSame;
  /**
   * Package-visible, unlike the other scene positions. It is set by the prepare step, so it stays
   * null until that step has run.
   */
  static BlockPos linkChest;
  /**
   * Player position saved by the prepare step and restored by the cleanup step; it holds ZERO only
   * until the prepare step overwrites it.
   */
  private static Vec3 beforeLinker = Vec3.ZERO;
  /**
   * Yaw at index 0 and pitch at index 1, saved together with beforeLinker so that cleanup restores
   * the facing as well as the position.
   */
  private static float[] beforeLinkerRot = new float[2];
  // Hotbar slot the Linker is stashed in while it is put away.
  private static final int REACH_STASH_SLOT = 8;

  private E2eLinkerSteps() {}

  /** The Linker: pick a router, cycle to `Open`, link a machine and open it. */
  static void linkerSteps(List<DevEndToEnd.Step> steps) {
    // This is read once, when the list is built rather than when the steps run, so the client
    // player must already exist here. The server lambdas look the player up by this UUID.
    UUID player = Minecraft.getInstance().player.getUUID();

    // The step is done once the client has received both router blocks, the client's main hand
    // holds the Linker and the server reports the range upgrade active. Later steps click these
    // blocks, so they need the client copies.
    steps.add(
        new DevEndToEnd.Step(
            "Vinculador: preparar",
            20000L,
            () ->
                E2eWorld.onServer(
                    server -> {
                      ServerPlayer p = server.getPlayerList().getPlayer(player);
                      ServerLevel level = p.serverLevel();
                      // Worked layout with c as the origin: the router sits at (0,1,0) on top of
                      // the chest at c, and the second chest is at (2,0,0) with a router above it
                      // at (2,1,0). The hoppers are at (3,0,2) and (2,0,3), and the player is
                      // placed at (2.5,1,2.5).
                      BlockPos c = E2eWorld.chestB.offset(3, 0, 6);
                      linkRouter = c.above();
                      linkChest = c.offset(2, 0, 0);
                      linkAttached = linkChest.above();
                      linkHopper = linkChest.offset(1, 0, 2);
                      linkHopperSame = linkChest.offset(0, 0, 3);
                      for (BlockPos pos : List.of(c, linkChest)) {
                        level.setBlockAndUpdate(
                            pos,
                            Blocks.CHEST
                                .defaultBlockState()
                                .setValue(ChestBlock.FACING, Direction.SOUTH));
                      }
                      for (BlockPos pos : List.of(linkHopper, linkHopperSame)) {
                        level.setBlockAndUpdate(pos, Blocks.HOPPER.defaultBlockState());
                      }
                      // Only this router gets the advanced tier and, further down, the range
                      // upgrade; the router on linkAttached keeps the default tier.
                      level.setBlockAndUpdate(
                          linkRouter,
                          ModBlocks.ROUTER
                              .get()
                              .defaultBlockState()
                              .setValue(RouterBlock.FACING, Direction.UP)
                              .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
                      level.setBlockAndUpdate(
                          linkAttached,
                          ModBlocks.ROUTER
                              .get()
                              .defaultBlockState()
                              .setValue(RouterBlock.FACING, Direction.UP));
                      E2eWorld.router(server, linkRouter)
                          .setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
                      // Saved before the teleport so the cleanup step can put the player back
                      // where they stood and in the direction they faced.
                      beforeLinker = p.position();
                      beforeLinkerRot = new float[] {p.getYRot(), p.getXRot()};
                      p.teleportTo(c.getX() + 2.5, c.getY() + 1, c.getZ() + 2.5);
                      p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LINKER.get()));
                      return null;
                    }),
            () ->
                E2eRouterSteps.clientSees(linkRouter)
                    && E2eRouterSteps.clientSees(linkAttached)
                    && Minecraft.getInstance().player.getMainHandItem().is(ModItems.LINKER.get())
                    && E2eWorld.onServer(server -> E2eWorld.router(server, linkRouter).rangeActive()),
            () -> "roteador em " + linkRouter));

    // Use the Linker on a range-router block chooses the router.
    steps.add(
        new DevEndToEnd.Step(
            "Vinculador: clique no roteador o escolhe",
            20000L,
            () -> {
              // A real client use on the router's top face. The check reads the Linker stack on
              // the server, so the step passes only once the click has reached the server and
              // stored this router's position in the stack.
              var mc = Minecraft.getInstance();
              mc.gameMode.useItemOn(
                  mc.player,
                  InteractionHand.MAIN_HAND,
                  new BlockHitResult(
                      Vec3.atCenterOf(linkRouter), Direction.UP, linkRouter, false));
            },
            () ->
                serverLinker(
                    stack ->
                        LinkerItem.router(stack) != null
                            && LinkerItem.router(stack).pos().equals(linkRouter)),
            () ->
                "roteador no servidor "
                    + serverLinker(stack -> String.valueOf(LinkerItem.router(stack)))));

    // Ctrl + right click on the hopper: must cancel the vanilla use and send exactly one request.
    ctrlClickSteps(steps);

    steps.add(DevEndToEnd.capture("9c-vinculador-ctrl-clique"));

    // The router's reach cube: shown while the Linker is held, hidden while it is stashed.
    reachSteps(steps, player);

    // Must follow reachSteps, whose last step leaves the Linker in the main hand, because the mode
    // switch and the chest click act on the held stack.
    openSteps(steps);
  }

  /** Ctrl + right click on a block sends one request; sprinting or clicking the floor does not count. */
  private static void ctrlClickSteps(List<DevEndToEnd.Step> steps) {
    // Shared by both Ctrl-click steps. Each action stores the send counter before clicking and its
    // check compares against it, so the second step resets it before its own clicks.
    int[] sentBefore = {0};
    // The step passes only when the single request linked both hoppers on the server and the
    // action bar shows the same-block linked message with 2, the number of hoppers in the scene,
    // as its first argument. The counter is checked again so that no later frame sent a second
    // request.
    steps.add(
        new DevEndToEnd.Step(
            "Vinculador: Ctrl + clique segurado manda um pedido só",
            20000L,
            () -> {
              var mc = Minecraft.getInstance();
              var use = mc.options.keyUse;
              sentBefore[0] = LinkerSameBlockInput.sentCount();
              // Index 0 holds the result of the first simulated frame, index 1 that of the second
              // frame of the same hold.
              boolean[] canceled = new boolean[2];
              // Pretend Ctrl is held.
              LinkerSameBlockInput.forceControl(true);
              // Hold the use key.
              KeyMapping.set(use.getKey(), true);
              var sprint = mc.options.keySprint;
              KeyMapping.set(sprint.getKey(), true); // Holding sprint must not block the click.
              // The finally block releases the keys and the forced Ctrl even when a click throws,
              // so later steps do not start with use, sprint or Ctrl held.
              try {
                // The block under the crosshair.
                mc.hitResult =
                    new BlockHitResult(
                        Vec3.atCenterOf(linkHopper), Direction.UP, linkHopper, false);
                // A canceled result means the vanilla use was stopped and the Linker's input
                // handling took the click.
                canceled[0] =
                    ClientHooks.onClickInput(1, use, InteractionHand.MAIN_HAND).isCanceled();
                // A second frame of the same hold must not send again.
                canceled[1] =
                    ClientHooks.onClickInput(1, use, InteractionHand.MAIN_HAND).isCanceled();
              } finally {
                KeyMapping.set(use.getKey(), false);
                KeyMapping.set(sprint.getKey(), false);
                LinkerSameBlockInput.forceControl(false);
              }
              // Example: a counter of 5 before and 6 after gives sent = 1, the only passing value;
              // 7 would mean the second frame sent again.
              int sent = LinkerSameBlockInput.sentCount() - sentBefore[0];
              if (!canceled[0] || !canceled[1] || sent != 1) {
                throw new DevEndToEnd.StepFailure(
                    "usos cancelados "
                        + canceled[0]
                        + "/"
                        + canceled[1]
                        + ", pedidos "
                        + sent);
              }
            },
            () ->
                E2eWorld.onServer(
                        server ->
                            E2eWorld.router(server, linkRouter).remoteMachines().contains(linkHopper)
                                && E2eWorld.router(server, linkRouter)
                                    .remoteMachines()
                                    .contains(linkHopperSame))
                    && "item.wirelessautomate.linker.range.same.linked".equals(E2eResonatorSteps.overlayKey())
                    && E2eResonatorSteps.overlayArgs().length > 0
                    && Integer.valueOf(2).equals(E2eResonatorSteps.overlayArgs()[0])
                    && LinkerSameBlockInput.sentCount() - sentBefore[0] == 1,
            () ->
                "máquinas "
                    + E2eWorld.onServer(
                        server -> E2eWorld.router(server, linkRouter).remoteMachines().machines().size())
                    + "; action bar "
                    + E2eResonatorSteps.overlayKey()
                    + " "
                    + Arrays.toString(E2eResonatorSteps.overlayArgs())
                    + "; pedidos "
                    + (LinkerSameBlockInput.sentCount() - sentBefore[0])));

    // Unlike the first step, which only held the sprint key, this step sets the player's actual
    // sprinting state. Neither click here may cancel the use.
    steps.add(
        new DevEndToEnd.Step(
            "Vinculador: correndo ou no chão, o Ctrl + clique não vale",
            20000L,
            () -> {
              var mc = Minecraft.getInstance();
              var use = mc.options.keyUse;
              sentBefore[0] = LinkerSameBlockInput.sentCount();
              LinkerSameBlockInput.forceControl(true);
              boolean sprinting;
              boolean floor;
              try {
                mc.player.setSprinting(true);
                // While sprinting the click must not count.
                mc.hitResult =
                    new BlockHitResult(
                        Vec3.atCenterOf(linkHopper), Direction.UP, linkHopper, false);
                sprinting = ClientHooks.onClickInput(1, use, InteractionHand.MAIN_HAND).isCanceled();
                // Sprinting is turned off before the floor click so that this click is rejected
                // for hitting the floor alone, not for sprinting.
                mc.player.setSprinting(false);
                // The floor under the hopper must not count either.
                BlockPos ground = linkHopper.below();
                // Aims at the block directly below the hopper.
                mc.hitResult =
                    new BlockHitResult(
                        Vec3.atCenterOf(ground), Direction.UP, ground, false);
                floor = ClientHooks.onClickInput(1, use, InteractionHand.MAIN_HAND).isCanceled();
              } finally {
                // Repeated in finally so that a throwing click still leaves the player not
                // sprinting.
                mc.player.setSprinting(false);
                LinkerSameBlockInput.forceControl(false);
              }
              // The check afterwards waits at least two ticks and then requires no new request and
              // no Linker cooldown, so a rejected click must not start the item's cooldown either.
              if (sprinting || floor) {
                throw new DevEndToEnd.StepFailure(
                    "cancelado correndo " + sprinting + ", no chão " + floor);
              }
            },
            () ->
                DevEndToEnd.stepTicks >= 2
                    && LinkerSameBlockInput.sentCount() == sentBefore[0]
                    && !Minecraft.getInstance().player.getCooldowns().isOnCooldown(ModItems.LINKER.get()),
            () ->
                "pedidos "
                    + (LinkerSameBlockInput.sentCount() - sentBefore[0])
                    + ", descanso "
                    + Minecraft.getInstance().player.getCooldowns().isOnCooldown(ModItems.LINKER.get())));
  }

  /** The reach cube: visible, camera shots, stashing and picking up the Linker, back near the chest. */
  private static void reachSteps(List<DevEndToEnd.Step> steps, UUID player) {
    // One-element holders let the first step's action store the position and facing that the last
    // step in this method teleports back to.
    Vec3[] near = new Vec3[1];
    float[][] rot = new float[1][];

    // The check needs the cube painted for a router with 2 machines, which are the two hoppers
    // linked by the Ctrl-click step, and it waits at least four ticks.
    steps.add(
        new DevEndToEnd.Step(
            "Vinculador: o cubo do roteador",
            20000L,
            () -> {
              // Captured before the camera shots so that the final step of this method can return
              // the player here.
              near[0] = Minecraft.getInstance().player.position();
              rot[0] =
                  new float[] {
                    Minecraft.getInstance().player.getYRot(), Minecraft.getInstance().player.getXRot()
                  };
            },
            () ->
                ReachPaint.shown()
                    && ReachPaint.isRouter()
                    && ReachPaint.machineCount() == 2
                    && DevEndToEnd.stepTicks >= 4,
            () ->
                "cubo "
                    + ReachPaint.shown()
                    + ", do roteador "
                    + ReachPaint.isRouter()
                    + ", máquinas "
                    + ReachPaint.machineCount()));
    // Roteador e máquinas sob a câmera.
    steps.add(E2eRepairerSteps.cameraShot("vinculador-cubo", player, () -> linkRouter, new double[] {20, 14, -30}, 0.5));
    // De perto, junto do funil.
    steps.add(E2eRepairerSteps.cameraShot("vinculador-cubo-perto", player, () -> linkHopper, new double[] {2.5, 2.5, 4.5}, 0.5));

    // Stash the Linker in another slot and take it back.
    steps.add(
        new DevEndToEnd.Step(
            "Vinculador: guardar o Vinculador esconde o cubo do roteador",
            20000L,
            () ->
                E2eWorld.onServer(
                    server -> {
                      ServerPlayer p = server.getPlayerList().getPlayer(player);
                      // The copy is put in the stash slot after the hand is cleared. The check
                      // waits four ticks and needs the cube hidden while ReachPaint reports the
                      // Linker as stored.
                      ItemStack linker = p.getMainHandItem().copy();
                      p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                      p.getInventory().setItem(REACH_STASH_SLOT, linker);
                      return null;
                    }),
            () -> !ReachPaint.shown() && ReachPaint.stored() && DevEndToEnd.stepTicks >= 4,
            () -> "à mostra " + ReachPaint.shown() + ", guardado " + ReachPaint.stored()));
    steps.add(
        new DevEndToEnd.Step(
            "Vinculador: pegar o Vinculador de novo mostra o cubo do roteador",
            20000L,
            () ->
                E2eWorld.onServer(
                    server -> {
                      ServerPlayer p = server.getPlayerList().getPlayer(player);
                      // Copies the stash slot back into the hand, then empties the slot so that
                      // the Linker exists in only one place.
                      p.setItemInHand(
                          InteractionHand.MAIN_HAND,
                          p.getInventory().getItem(REACH_STASH_SLOT).copy());
                      p.getInventory().setItem(REACH_STASH_SLOT, ItemStack.EMPTY);
                      return null;
                    }),
            () -> ReachPaint.shown() && ReachPaint.isRouter() && ReachPaint.machineCount() == 2,
            () -> "à mostra " + ReachPaint.shown() + ", máquinas " + ReachPaint.machineCount()));

    // Voltar ao pé do baú na posição e direção de antes.
    steps.add(
        new DevEndToEnd.Step(
            "Vinculador: de volta perto do baú",
            20000L,
            () ->
                E2eWorld.onServer(
                    server -> {
                      ServerPlayer p = server.getPlayerList().getPlayer(player);
                      // Flying is switched off and the abilities are sent again before teleporting
                      // to the saved spot. The check allows 0.5 blocks of drift and needs the
                      // Linker still held.
                      p.getAbilities().flying = false;
                      p.onUpdateAbilities();
                      p.teleportTo(p.serverLevel(), near[0].x, near[0].y, near[0].z, rot[0][0], rot[0][1]);
                      return null;
                    }),
            () ->
                Minecraft.getInstance().player.position().distanceTo(near[0]) < 0.5
                    && Minecraft.getInstance().player.getMainHandItem().is(ModItems.LINKER.get()),
            () -> "jogador longe: " + Minecraft.getInstance().player.position().distanceTo(near[0])));
  }

  /**
   * Shift is held around the mode packet. The check requires Open on both the server stack and the
   * client's held stack.
   */
  private static void openSteps(List<DevEndToEnd.Step> steps) {
    steps.add(E2eSteps.shift("Shift pressionado", true));
    // Shift + wheel notifies the server and the held item.
    steps.add(
        new DevEndToEnd.Step(
            "Vinculador: Shift + roda troca para Abrir",
            20000L,
            () -> PacketDistributor.sendToServer(new CycleLinkerModePayload(1)),
            () ->
                serverLinker(stack -> LinkerItem.mode(stack) == LinkerMode.OPEN)
                    && LinkerItem.mode(Minecraft.getInstance().player.getMainHandItem()) == LinkerMode.OPEN,
            () -> "modo no servidor " + serverLinker(stack -> LinkerItem.mode(stack).name())));
    // Shift is released before the chest is linked and clicked, so the chest click is sent without
    // it.
    steps.add(E2eSteps.shift("Shift solto", false));

    // Link the chest to the router so `Open` has it.
    steps.add(
        new DevEndToEnd.Step(
            "Vinculador: vincular o baú ao roteador de alcance",
            20000L,
            () ->
                E2eWorld.onServer(
                    server -> E2eWorld.router(server, linkRouter).linkMachine(linkChest)),
            () ->
                E2eWorld.onServer(
                    server -> E2eWorld.router(server, linkRouter).remoteMachines().contains(linkChest)),
            () -> "baú não vinculado"));
    // Open mode + right-click the linked machine lists its targets.
    steps.add(
        new DevEndToEnd.Step(
            "Vinculador: clique no baú abre a lista",
            20000L,
            () -> {
              var mc = Minecraft.getInstance();
              // With the Linker in Open mode and the chest linked directly on the server, this use
              // on the chest must open the LinkerOpenScreen list.
              mc.gameMode.useItemOn(
                  mc.player,
                  InteractionHand.MAIN_HAND,
                  new BlockHitResult(
                      Vec3.atCenterOf(linkChest), Direction.UP, linkChest, false));
            },
            () -> Minecraft.getInstance().screen instanceof LinkerOpenScreen,
            () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
    steps.add(DevEndToEnd.clipCheck("Vinculador: lista do Abrir"));
    steps.add(DevEndToEnd.capture("8e-vinculador-abrir-lista"));

    // Picking the first row opens the router.
    steps.add(
        new DevEndToEnd.Step(
            "Vinculador: escolher a primeira linha abre o roteador",
            20000L,
            () -> {
              // The cast holds only because the previous step's check required a LinkerOpenScreen.
              // Row 0's center is clicked with button 0, and the check then expects a
              // RouterScreen.
              var screen = (LinkerOpenScreen) Minecraft.getInstance().screen;
              int[] c = screen.rowCenter(0);
              screen.mouseClicked(c[0], c[1], 0);
            },
            () -> Minecraft.getInstance().screen instanceof RouterScreen,
            () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
    steps.add(E2eSteps.close("Vinculador: fechar o roteador"));

    steps.add(
        new DevEndToEnd.Step(
            "Vinculador: limpar",
            20000L,
            () ->
                E2eWorld.onServer(
                    server -> {
                      // Tears the scene down in a fixed order: the upgrade is removed, every
                      // remote machine is unlinked, the blocks are set to air, the hand is emptied
                      // and the player is teleported back.
                      ServerLevel level = server.overworld();
                      RouterBlockEntity router = E2eWorld.router(server, linkRouter);
                      router.removeRangeUpgrade();
                      // Re-reads the machine list on each pass and always unlinks index 0, so the
                      // loop stops only once the list is empty.
                      while (true) {
                        var machines = router.remoteMachines().machines();
                        if (machines.isEmpty()) {
                          break;
                        }
                        router.unlinkMachine(0, null);
                      }
                      // linkRouter.below() is the chest at c placed by the prepare step.
                      for (BlockPos pos :
                          List.of(
                              linkAttached,
                              linkChest,
                              linkHopper,
                              linkHopperSame,
                              linkRouter,
                              linkRouter.below())) {
                        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                      }
                      // Looked up by the client player's UUID at run time, the same player the
                      // prepare step used.
                      ServerPlayer p =
                          server
                              .getPlayerList()
                              .getPlayer(Minecraft.getInstance().player.getUUID());
                      p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                      // The check waits until the client sees air at the router, the hand is empty
                      // and the player is within 0.5 blocks of the saved spot.
                      p.teleportTo(
                          p.serverLevel(),
                          beforeLinker.x,
                          beforeLinker.y,
                          beforeLinker.z,
                          beforeLinkerRot[0],
                          beforeLinkerRot[1]);
                      return null;
                    }),
            () ->
                Minecraft.getInstance().level.getBlockState(linkRouter).isAir()
                    && Minecraft.getInstance().player.getMainHandItem().isEmpty()
                    && Minecraft.getInstance().player.position().distanceTo(beforeLinker) < 0.5,
            () ->
                "roteador ainda no cliente ou jogador longe: "
                    + Minecraft.getInstance().player.position().distanceTo(beforeLinker)));
  }

  /** Reads the e2e player's held `Linker` on the server. */
  static <T> T serverLinker(Function<ItemStack, T> read) throws Exception {
    // Runs the reader on the server against the live main-hand stack and returns its result
    // through E2eWorld.onServer. The Linker stack checks and failure texts in this file use it.
    UUID player = Minecraft.getInstance().player.getUUID();
    return E2eWorld.onServer(
        server -> read.apply(server.getPlayerList().getPlayer(player).getMainHandItem()));
  }
}
