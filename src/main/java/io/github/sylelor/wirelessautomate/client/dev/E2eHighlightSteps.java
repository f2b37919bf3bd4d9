/*
 * Builds the highlight part of the end-to-end walkthrough as a list of steps, each made of a setup
 * lambda, a boolean condition and a status-text supplier. The steps run in list order: light the
 * furnace's eye in the router, widen the list, close the router, stage the lit furnace behind a
 * stone wall, reopen and clear, then relight and clear it from the Tablet, and finally return the
 * router to its minimum. State that later steps read, such as the target, the placed wall and the
 * saved camera, lives in one-element arrays and lists captured by the lambdas, which may only
 * capture effectively final locals. World edits go through the server, while conditions read the
 * client's view.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderer;
import io.github.sylelor.wirelessautomate.client.router.NodePanel;
import io.github.sylelor.wirelessautomate.client.tablet.TabletScreen;
import io.github.sylelor.wirelessautomate.menu.EditTargetRef;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * The highlight steps of the end-to-end walkthrough: the eye lighting a remote
 * machine, the lit machine seen in the world behind a wall, and the same
 * machine lit from the Tablet.
 */
final class E2eHighlightSteps {

    /** Width of the wide list preview. */
    private static final int WIDE_W = 560;

    /**
     * Holds only static step builders and is never instantiated.
     */
    private E2eHighlightSteps() {
    }

    /**
     * Appends every highlight step to the list in the order they must run; the label prefixes each
     * step name, and the player id finds the server player whenever the world or inventory is
     * changed.
     */
    static void highlightSteps(List<DevEndToEnd.Step> list, String label, UUID playerId) {
        String l = label + "destaque: ";

        // Set by the first step's setup and read by the second step's condition, so the eye
        // checked there is the one that was clicked.
        EditTarget[] target = new EditTarget[1];

        list.add(new DevEndToEnd.Step(l + "o Olho da fornalha acende",
                20_000L,
                () -> {
                    // Clearing first makes the condition's count() == 1 mean that exactly the
                    // furnace is lit, with nothing left over from earlier steps.
                    HighlightRenderer.clear();
                    target[0] = EditTarget.machine(E2eRangeSteps.rangeMachine(E2eRangeSteps.rangeFurnace));
                    // A null centre means the eye is not on screen, so the step fails at once
                    // instead of clicking at a missing position.
                    int[] eye = E2eRouterSteps.routerScreen().rangeEyeCenter(target[0]);
                    if (eye == null) {
                        throw new DevEndToEnd.StepFailure("Olho da fornalha fora da vista");
                    }
                    // The condition then also needs footerCenter(false) to be non-null, which the
                    // later clear-all step depends on.
                    E2eUi.click(E2eRouterSteps.routerScreen(), eye[0], eye[1]);
                },
                () -> HighlightRenderer.isLit(Level.OVERWORLD, E2eRangeSteps.rangeFurnace)
                        && HighlightRenderer.count() == 1
                        && E2eRouterSteps.routerScreen().footerCenter(false) != null,
                () -> "acesas " + HighlightRenderer.count()));

        // The wide list keeps the lit machine's eye in view.
        list.add(new DevEndToEnd.Step(l + "a lista larga com o Olho aceso",
                20_000L,
                () -> E2eRouterSteps.routerScreen().previewResize(Math.min(WIDE_W, E2eRouterSteps.routerScreen().width - 8), 280),
                () -> E2eRouterSteps.routerScreen().rangeListShown()
                        && E2eRouterSteps.routerScreen().rangeViewShown()
                        && E2eRouterSteps.routerScreen().rangeEyeCenter(target[0]) != null
                        && DevEndToEnd.stepTicks >= 4,
                () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown()));

        // The clip check and capture record the widened list with the lit eye still visible.
        list.add(E2eRangeSteps.rangeClipCheck(l + "lista com o Olho"));
        list.add(DevEndToEnd.capture("range-8b-olho"));

        // Closed before the world steps, which move the player and hide the GUI.
        list.add(E2eSteps.close(l + "fechar o roteador"));

        // The last world step's condition requires the furnace to still be lit, so the router
        // reopened below has something to clear.
        worldSteps(list, l, playerId);

        list.add(E2eSteps.open(l + "abrir o roteador", () -> E2eRangeSteps.rangeRouter));

        list.add(new DevEndToEnd.Step(l + "a lista no mínimo, com a linha das acesas",
                20_000L,
                () -> {
                    // The list is toggled only when hidden, because previewToggleList flips it and
                    // calling it while shown would hide the list.
                    E2eRouterSteps.routerScreen().previewResize(300, 240);
                    if (!E2eRouterSteps.routerScreen().rangeListShown()) {
                        E2eRouterSteps.routerScreen().previewToggleList();
                    }
                },
                () -> E2eRouterSteps.routerScreen().rangeListShown()
                        && E2eRouterSteps.routerScreen().footerCenter(false) != null
                        && DevEndToEnd.stepTicks >= 4,
                () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown()
                        + ", acesas " + HighlightRenderer.count()));

        list.add(new DevEndToEnd.Step(l + "o Apagar todas apaga",
                20_000L,
                () -> {
                    // Not null-checked: the previous step's condition already required this footer
                    // position to be present.
                    int[] all = E2eRouterSteps.routerScreen().footerCenter(false);
                    E2eUi.click(E2eRouterSteps.routerScreen(), all[0], all[1]);
                },
                () -> HighlightRenderer.count() == 0
                        && E2eRouterSteps.routerScreen().footerCenter(false) == null,
                () -> "acesas " + HighlightRenderer.count()));

        list.add(E2eSteps.close(l + "fechar o roteador de novo"));

        // The Tablet steps light the same furnace again and clear it from the other screen.
        tabletSteps(list, l, playerId);

        list.add(E2eSteps.open(l + "abrir o roteador no fim", () -> E2eRangeSteps.rangeRouter));

        // Restores the router to its minimum state for whatever runs after these steps.
        list.add(E2eRangeLabelSteps.backToMinimum(l, playerId));
    }

    /** The machine on stage: lit, then walled off, and brought back out. */
    private static void worldSteps(List<DevEndToEnd.Step> list, String l, UUID playerId) {
        // Records only the blocks this walkthrough placed, so the removal step turns back into air
        // just those and leaves existing blocks alone.
        List<BlockPos> wall = new ArrayList<>();
        Vec3[] back = new Vec3[1];
        float[] backRot = new float[2];
        double[] cam = new double[3];
        float[] ang = new float[2];

        list.add(new DevEndToEnd.Step(l + "parede e câmera",
                20_000L,
                () -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    // The player's position and both rotations are saved so the last world step
                    // can put the player back exactly.
                    back[0] = minecraft.player.position();
                    backRot[0] = minecraft.player.getYRot();
                    backRot[1] = minecraft.player.getXRot();

                    // A stone wall between the camera and the furnace, the camera
                    // aimed at the furnace through it, and the GUI hidden for the shot.
                    BlockPos f = E2eRangeSteps.rangeFurnace;
                    // The camera stands 5.5 blocks toward negative X of the furnace, beyond the
                    // wall at offset -2, and 1.5 blocks toward positive Z.
                    cam[0] = f.getX() - 5.5;
                    cam[1] = f.getY() + 0.4;
                    cam[2] = f.getZ() + 1.5;
                    // Vector from the eye to a point near the furnace's upper front edge; 1.62 is
                    // added to the feet height as the standing eye height. With the offsets above,
                    // ex = 6.0, ey = -1.12 and ez = -0.1 for any furnace position.
                    double ex = f.getX() + 0.5 - cam[0];
                    double ey = f.getY() + 0.9 - (cam[1] + 1.62);
                    double ez = f.getZ() + 1.4 - cam[2];
                    // Yaw uses the atan2(-x, z) form that matches Minecraft's yaw convention; with
                    // ex = 6.0 and ez = -0.1 this gives about -90.95 degrees, facing positive X.
                    // Pitch is positive when looking down: -atan2(-1.12, 6.0) is about 10.57
                    // degrees.
                    ang[0] = (float) Math.toDegrees(Math.atan2(-ex, ez));
                    ang[1] = (float) -Math.toDegrees(Math.atan2(ey, Math.sqrt(ex * ex + ez * ez)));
                    minecraft.player.setYRot(ang[0]);
                    minecraft.player.setXRot(ang[1]);
                    // Setting the previous-tick rotations as well keeps the rendered frame from
                    // interpolating from the old facing.
                    minecraft.player.yRotO = ang[0];
                    minecraft.player.xRotO = ang[1];

                    E2eWorld.onServer(server -> {
                        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                        ServerLevel level = player.serverLevel();
                        wall.clear();
                        // The wall spans three heights (0 to 2) and six Z offsets (-1 to 4) at X
                        // offset -2, at most 18 blocks; only air is replaced.
                        for (int y = 0; y <= 2; y++) {
                            for (int z = -1; z <= 4; z++) {
                                BlockPos pos = f.offset(-2, y, z);
                                if (level.getBlockState(pos).isAir()) {
                                    level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
                                    wall.add(pos);
                                }
                            }
                        }
                        // Flying keeps the player from falling away from the camera height, which
                        // the condition checks within a squared distance of 0.5.
                        player.getAbilities().flying = true;
                        player.onUpdateAbilities();
                        player.teleportTo(level, cam[0], cam[1], cam[2], ang[0], ang[1]);
                        return null;
                    });
                    // The condition waits until the last wall block shows as stone on the client
                    // and at least 10 ticks have passed; the isEmpty check comes first because
                    // getLast throws on an empty list.
                    minecraft.options.hideGui = true;
                },
                () -> Math.abs(Minecraft.getInstance().player.getXRot() - ang[1]) < 0.5f
                        && Minecraft.getInstance().player.position().distanceToSqr(cam[0], cam[1], cam[2]) < 0.5
                        && !wall.isEmpty()
                        && Minecraft.getInstance().level.getBlockState(wall.getLast()).is(Blocks.STONE)
                        && DevEndToEnd.stepTicks >= 10,
                () -> "câmera em " + Minecraft.getInstance().player.position()));

        list.add(DevEndToEnd.capture("range-8-no-mundo"));

        // Holds the player's own graphics mode so the step after the capture can restore it.
        GraphicsStatus[] graphics = new GraphicsStatus[1];
        list.add(new DevEndToEnd.Step(l + "gráficos Fabulous",
                20_000L,
                () -> {
                    graphics[0] = Minecraft.getInstance().options.graphicsMode().get();
                    Minecraft.getInstance().options.graphicsMode().set(GraphicsStatus.FABULOUS);
                    // allChanged rebuilds world rendering so the new mode appears in the capture;
                    // the condition waits 20 ticks for it.
                    Minecraft.getInstance().levelRenderer.allChanged();
                },
                () -> Minecraft.getInstance().options.graphicsMode().get() == GraphicsStatus.FABULOUS
                        && DevEndToEnd.stepTicks >= 20,
                () -> "gráficos " + Minecraft.getInstance().options.graphicsMode().get()));

        list.add(DevEndToEnd.capture("range-8c-no-mundo-fabulous"));

        list.add(new DevEndToEnd.Step(l + "gráficos de volta",
                20_000L,
                () -> {
                    Minecraft.getInstance().options.graphicsMode().set(graphics[0]);
                    Minecraft.getInstance().levelRenderer.allChanged();
                },
                () -> Minecraft.getInstance().options.graphicsMode().get() == graphics[0]
                        && DevEndToEnd.stepTicks >= 4,
                () -> "gráficos " + Minecraft.getInstance().options.graphicsMode().get()));

        list.add(new DevEndToEnd.Step(l + "tirar a parede e voltar",
                20_000L,
                () -> {
                    // The GUI is shown again before returning, and the condition also checks that
                    // the furnace is still lit after the wall is gone.
                    Minecraft.getInstance().options.hideGui = false;
                    E2eWorld.onServer(server -> {
                        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                        ServerLevel level = player.serverLevel();
                        for (BlockPos pos : wall) {
                            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                        }
                        player.getAbilities().flying = false;
                        player.onUpdateAbilities();
                        // Returns the player to the saved position and rotation; the wall list is
                        // still filled because the earlier step's condition required it non-empty.
                        player.teleportTo(level, back[0].x, back[0].y, back[0].z, backRot[0], backRot[1]);
                        return null;
                    });
                },
                () -> Minecraft.getInstance().player.position().distanceTo(back[0]) < 0.5
                        && Minecraft.getInstance().level.getBlockState(wall.getLast()).isAir()
                        && HighlightRenderer.isLit(Level.OVERWORLD, E2eRangeSteps.rangeFurnace),
                () -> "posição " + Minecraft.getInstance().player.position()));
    }

    /** The same lit machine, acted on from the Tablet instead of the router. */
    private static void tabletSteps(List<DevEndToEnd.Step> list, String l, UUID playerId) {
        list.add(new DevEndToEnd.Step(l + "Tablet aberto no nó, a fornalha como alvo",
                20_000L,
                () -> E2eWorld.onServer(server -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    // The Tablet item is put in the main hand before opening its menu on the
                    // server.
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NETWORK_TABLET.get()));
                    // Marks the router as placed by the player.
                    RouterBlockEntity router = E2eWorld.router(server, E2eRangeSteps.rangeRouter);
                    NodeIndex.placedBy(router, playerId);
                    // The furnace's index among the router's remote machines becomes the edit
                    // target that the opened Tablet menu shows.
                    EditTarget machine = EditTarget.machine(router.remoteMachines().index(E2eRangeSteps.rangeFurnace));
                    TabletMenu.open(player,
                            new NodeIndex.NodeKey(Level.OVERWORLD, E2eRangeSteps.rangeRouter),
                            EditTargetRef.resolve(router, machine, E2eRangeSteps.rangeFurnace, null));
                    return null;
                }),
                () -> {
                    if (Minecraft.getInstance().screen instanceof TabletScreen screen) {
                        NodePanel panel = screen.nodePanel();
                        // A non-null highlight centre means the node panel's In world control is
                        // on screen and can be clicked by the next step.
                        return panel != null && panel.highlightCenter() != null && DevEndToEnd.stepTicks >= 4;
                    }
                    return false;
                },
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));

        list.add(new DevEndToEnd.Step(l + "Tablet: o In world acende a fornalha",
                20_000L,
                () -> {
                    // Not null-checked: the previous condition ensured the panel and its highlight
                    // control exist.
                    int[] all = E2eTabletSteps.tabletScreen().nodePanel().highlightCenter();
                    E2eUi.click(E2eTabletSteps.tabletScreen(), all[0], all[1]);
                },
                () -> HighlightRenderer.isLit(Level.OVERWORLD, E2eRangeSteps.rangeFurnace)
                        && E2eUi.find(E2eUi.byMessageKey("gui.wirelessautomate.highlight.clear_all.count")) != null
                        && DevEndToEnd.stepTicks >= 4,
                () -> "acesas " + HighlightRenderer.count()));

        // The clip check and capture record the Tablet with the furnace lit.
        list.add(DevEndToEnd.clipCheck(l + "Tablet"));
        list.add(DevEndToEnd.capture("7k-tablet-no-mundo"));

        list.add(new DevEndToEnd.Step(l + "Tablet: o Apagar todas apaga",
                20_000L,
                () -> E2eUi.click(E2eUi.widget(
                        E2eUi.byMessageKey("gui.wirelessautomate.highlight.clear_all.count"), "Apagar todas")),
                () -> HighlightRenderer.count() == 0
                        && E2eUi.find(E2eUi.byMessageKey("gui.wirelessautomate.highlight.clear_all.count")) == null,
                () -> "acesas " + HighlightRenderer.count()));

        list.add(E2eSteps.close(l + "fechar o Tablet"));
        // The condition waits until the client sees an empty main hand, confirming the server
        // change has reached the client.
        list.add(new DevEndToEnd.Step(l + "o Tablet sai da mão",
                20_000L,
                () -> E2eWorld.onServer(server -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    return null;
                }),
                () -> Minecraft.getInstance().player.getMainHandItem().isEmpty(),
                () -> "mão"));
    }
}
