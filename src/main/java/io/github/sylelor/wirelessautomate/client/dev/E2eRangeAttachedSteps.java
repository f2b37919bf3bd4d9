/*
 * Builds the range steps for the attached machine, the block right below the range router, which
 * the range view puts into a block group alongside the remote machines. attachedSteps expects the
 * range router's screen already open: a mode write makes the attached machine an exception in the
 * chest group, its row and buttons are checked, and with an empty suffix also in the dark theme
 * and with the list hidden. It then clears an idle face network, reverts the exception, and
 * collapses and reopens the chest group. emptyGroupSteps opens the router itself, unlinks every
 * remote machine and puts barrels in place, so the chest group drops to zero and the attached
 * machine moves to the barrel group. Router and block positions come from E2eRangeSteps.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.client.router.RangeRowButtons;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.range.AttachedMember;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;

/** Os passos da máquina presa e do grupo vazio. */
final class E2eRangeAttachedSteps {

    private E2eRangeAttachedSteps() {}

    /**
     * A máquina presa: a exceção no grupo dos baús, a linha da presa, o ↺ que
     * tira a exceção e o grupo recolhido que esconde a presa.
     */
    static void attachedSteps(List<DevEndToEnd.Step> steps, String label, String suffix) {
        // Every step name gets this prefix, so runs with different labels stay apart in the log.
        String l = label + "presa: ";
        // Setting INSERT on the north face is the write that turns the attached machine into an
        // exception; the check expects it in the chest group, the chest group counting 3, and its
        // row on screen.
        steps.add(new DevEndToEnd.Step(
                l + "uma escrita põe a presa no grupo dos baús, como exceção", 20000L,
                () -> E2eWorld.onServer(server -> {
                    E2eWorld.router(server, E2eRangeSteps.rangeRouter)
                            .setMode(ResourceType.ITEM, Direction.NORTH, PortMode.INSERT);
                    return null;
                }),
                () -> {
                    RangeView view = E2eRangeSteps.rangeView();
                    RangeView.GroupView chests = view.group(E2eRangeSteps.rangeGroup(Blocks.CHEST));
                    return view.attachedGroup() == E2eRangeSteps.rangeGroup(Blocks.CHEST)
                            && view.attachedException()
                            && chests != null && chests.count() == 3
                            && E2eRouterSteps.routerScreen().rangeRowCenter(EditTarget.ATTACHED_TARGET) != null;
                },
                () -> "alcance " + E2eRangeSteps.rangeView()));
        steps.add(E2eRangeSteps.rangeClipCheck(l + "marca de exceção"));
        steps.add(DevEndToEnd.capture("range-p0-presa-marca" + suffix));
        // Selecting the attached row should show revert, rename and the eye; stepTicks >= 2 gives
        // the panel two ticks to lay out before the buttons are looked up.
        steps.add(new DevEndToEnd.Step(
                l + "escolher a linha da presa", 20000L,
                () -> E2eRangeSteps.clickRow(EditTarget.ATTACHED_TARGET),
                () -> E2eRangeSteps.rangeTargetIs(EditTarget.ATTACHED_TARGET) && DevEndToEnd.stepTicks >= 2
                        && E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.REVERT) != null
                        && E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.RENAME) != null
                        // A presa não tem o botão de desligar.
                        && E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UNLINK) == null
                        && E2eRouterSteps.routerScreen().rangeEyeCenter(EditTarget.ATTACHED_TARGET) != null,
                () -> "alvo " + E2eRouterSteps.routerScreen().getMenu().snapshot().target()));
        steps.add(E2eRangeSteps.rangeClipCheck(l + "exceção"));
        steps.add(DevEndToEnd.capture("range-p1-presa-excecao" + suffix));

        // O tema escuro e a linha Editando só na volta sem sufixo.
        if (suffix.isEmpty()) {
            // The dark steps are handed to E2eVariants.escuro as a block that appends them; it
            // ends back on the light theme so later captures stay light.
            E2eVariants.escuro(steps, () -> {
            steps.add(E2eDarkSteps.themeClick(l + "tema escuro", GuiTheme.DARK));
            steps.add(E2eRangeSteps.rangeClipCheck(l + "exceção no escuro"));
            steps.add(DevEndToEnd.capture("range-p1-presa-excecao-escuro"));
            steps.add(E2eDarkSteps.themeClick(l + "de volta ao tema claro",
                    GuiTheme.LIGHT));
            });
            // Sem a lista, a presa aparece na linha Editando.
            steps.add(new DevEndToEnd.Step(
                    l + "sem a lista, a linha Editando da presa", 20000L,
                    () -> E2eRouterSteps.routerScreen().previewToggleList(),
                    () -> !E2eRouterSteps.routerScreen().rangeListShown()
                            && DevEndToEnd.stepTicks >= 4
                            && E2eRouterSteps.routerScreen().panel().revertCenter() != null
                            && E2eRouterSteps.routerScreen().panel().highlightCenter() != null
                            && E2eRouterSteps.routerScreen().panel().unlinkCenter() == null
                            && E2eRouterSteps.routerScreen().panel().updateCenter() == null,
                    () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown()));
            steps.add(E2eRangeSteps.rangeClipCheck(l + "linha Editando"));
            steps.add(DevEndToEnd.capture("range-p2-presa-editando"));
            // The list has to come back, because the later steps find rows, buttons and group
            // arrows in the list.
            steps.add(new DevEndToEnd.Step(
                    l + "de volta à lista", 20000L,
                    () -> E2eRouterSteps.routerScreen().previewToggleList(),
                    () -> E2eRouterSteps.routerScreen().rangeListShown(),
                    () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown()));
        }

        // Runs while the attached row is still the exception and still selected, before the revert
        // below.
        idleNetworkSteps(steps, l);

        // The revert must clear the exception in the client view and in the server's attached
        // member, and the revert button must go away; a missing member fails the check.
        steps.add(new DevEndToEnd.Step(
                l + "o ↺ tira a exceção", 20000L,
                () -> E2eRouterSteps.clickPanel(E2eRouterSteps.routerScreen()
                        .rangeButtonCenter(RangeRowButtons.Action.REVERT), "o ↺ da presa"),
                () -> !E2eRangeSteps.rangeView().attachedException()
                        && DevEndToEnd.stepTicks >= 2
                        && E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.REVERT) == null
                        && E2eWorld.onServer(server -> member(server) != null
                                && !member(server).hasException()),
                () -> "alcance " + E2eRangeSteps.rangeView()));
        steps.add(E2eRangeSteps.rangeClipCheck(l + "no perfil"));
        steps.add(DevEndToEnd.capture("range-p3-presa-no-grupo" + suffix));

        // O grupo recolhido precisa esconder a linha da presa.
        steps.add(new DevEndToEnd.Step(
                l + "o grupo recolhido esconde a presa", 20000L,
                () -> clickArrow(E2eRangeSteps.rangeGroup(Blocks.CHEST)),
                () -> E2eRouterSteps.routerScreen().rangeRowCenter(EditTarget.ATTACHED_TARGET) == null
                        && E2eRouterSteps.routerScreen().rangeRowCenter(
                                EditTarget.group(E2eRangeSteps.rangeGroup(Blocks.CHEST))) != null,
                () -> "linha da presa "
                        + Arrays.toString(E2eRouterSteps.routerScreen().rangeRowCenter(EditTarget.ATTACHED_TARGET))));
        steps.add(E2eRangeSteps.rangeClipCheck(l + "recolhido"));
        steps.add(DevEndToEnd.capture("range-p4-grupo-recolhido" + suffix));
        // The same arrow click opens the group again and brings the attached row back.
        steps.add(new DevEndToEnd.Step(
                l + "o grupo aberto de novo", 20000L,
                () -> clickArrow(E2eRangeSteps.rangeGroup(Blocks.CHEST)),
                () -> E2eRouterSteps.routerScreen().rangeRowCenter(EditTarget.ATTACHED_TARGET) != null,
                () -> "linha da presa fora da vista"));
    }

    /**
     * Uma face sem modo mas com rede mostra o Tirar redes, que tira a rede da
     * presa; depois o aviso é limpo.
     */
    private static void idleNetworkSteps(List<DevEndToEnd.Step> steps, String l) {
        // Putting the main network on the UP face without setting a mode is what makes the Clear
        // networks button appear.
        steps.add(new DevEndToEnd.Step(
                l + "uma face sem modo com rede mostra o Tirar redes", 20000L,
                () -> E2eWorld.onServer(server -> {
                    E2eWorld.router(server, E2eRangeSteps.rangeRouter)
                            .setFaceNetwork(ResourceType.ITEM, Direction.UP, E2eWorld.mainNetwork);
                    return null;
                }),
                () -> E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.CLEAR_NETWORKS) != null,
                () -> "alcance " + E2eRangeSteps.rangeView()));
        // The check reads the server's UP face network, and the failure message shows the value it
        // still holds there.
        steps.add(new DevEndToEnd.Step(
                l + "o Tirar redes tira a rede da presa", 20000L,
                () -> E2eRouterSteps.clickPanel(E2eRouterSteps.routerScreen()
                        .rangeButtonCenter(RangeRowButtons.Action.CLEAR_NETWORKS), "o Tirar redes da presa"),
                () -> E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.CLEAR_NETWORKS) == null
                        && E2eWorld.onServer(server -> E2eWorld.router(server, E2eRangeSteps.rangeRouter)
                                .faceNetwork(ResourceType.ITEM, Direction.UP) == null),
                () -> "rede no servidor "
                        + E2eWorld.onServer(server -> E2eWorld.router(server, E2eRangeSteps.rangeRouter)
                                .faceNetwork(ResourceType.ITEM, Direction.UP))));
        // Clears the notice left by Clear networks so it does not show in later captures.
        steps.add(new DevEndToEnd.Step(l + "sem o aviso do Tirar redes", 20000L, PanelNotices::clear,
                () -> PanelNotices.current() == null, () -> "aviso"));
    }

    /**
     * O grupo dos baús fica vazio: sem as remotas, e com um barril no lugar do
     * baú, a presa passa para o grupo dos barris.
     */
    static void emptyGroupSteps(List<DevEndToEnd.Step> steps, String label) {
        String l = label + "grupo ×0: ";
        // Unlike attachedSteps, this method opens the router screen itself.
        steps.add(E2eSteps.open(l + "abrir", () -> E2eRangeSteps.rangeRouter));
        steps.add(new DevEndToEnd.Step(
                l + "sem as remotas e um barril no lugar do baú", 20000L,
                () -> {
                    // Forces the minimum size with the list shown, whatever state the earlier
                    // steps left the screen in.
                    E2eRouterSteps.routerScreen().previewResize(300, 240);
                    if (!E2eRouterSteps.routerScreen().rangeListShown()) {
                        E2eRouterSteps.routerScreen().previewToggleList();
                    }
                    E2eWorld.onServer(server -> {
                        RouterBlockEntity router = E2eWorld.router(server, E2eRangeSteps.rangeRouter);
                        // Unlinks index 0 again and again until the remote list is empty.
                        while (!router.remoteMachines().machines().isEmpty()) {
                            router.unlinkMachine(0, null);
                        }
                        router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
                        // The block at rangeFurnace becomes a barrel and is linked again, and the
                        // block below the router becomes a barrel, so the barrel group holds one
                        // remote and the attached machine, which is the count of 2 the check
                        // expects.
                        server.overworld().setBlockAndUpdate(
                                E2eRangeSteps.rangeFurnace, Blocks.BARREL.defaultBlockState());
                        router.linkMachine(E2eRangeSteps.rangeFurnace);
                        server.overworld().setBlockAndUpdate(
                                E2eRangeSteps.rangeRouter.below(), Blocks.BARREL.defaultBlockState());
                        return null;
                    });
                },
                () -> {
                    // The chest group must still be listed with a count of 0 while the attached
                    // machine now sits in the barrel group; stepTicks >= 4 waits out the resize
                    // and the list toggle.
                    RangeView view = E2eRangeSteps.rangeView();
                    RangeView.GroupView chests = view.group(E2eRangeSteps.rangeGroup(Blocks.CHEST));
                    return chests != null && chests.count() == 0
                            && view.attachedGroup() == E2eRangeSteps.rangeGroup(Blocks.BARREL)
                            && view.group(E2eRangeSteps.rangeGroup(Blocks.BARREL)).count() == 2
                            && E2eRouterSteps.routerScreen().rangeRowCenter(EditTarget.ATTACHED_TARGET) != null
                            && E2eRouterSteps.routerScreen().rangeListShown() && DevEndToEnd.stepTicks >= 4;
                },
                () -> "alcance " + E2eRangeSteps.rangeView()));
        steps.add(E2eRangeSteps.rangeClipCheck(l + "lista"));
        steps.add(DevEndToEnd.capture("range-p5-grupo-vazio"));
        steps.add(E2eSteps.close(l + "fechar"));
    }

    /**
     * Reads the attached member from the server side of the range router; callers check it for
     * null before use.
     */
    private static AttachedMember member(MinecraftServer server) {
        return E2eWorld.router(server, E2eRangeSteps.rangeRouter).remoteMachines().attached();
    }

    /** Clica a seta do grupo {@code group}; falha se ela estiver fora da vista. */
    private static void clickArrow(int group) throws DevEndToEnd.StepFailure {
        // rangeArrowPoint is null when the group's row is out of view; the same click both
        // collapses and opens the group.
        int[] arrow = E2eRouterSteps.routerScreen().rangeArrowPoint(group);
        if (arrow == null) {
            throw new DevEndToEnd.StepFailure("seta do grupo " + group + " fora da vista");
        }
        E2eUi.click(E2eRouterSteps.routerScreen(), arrow[0], arrow[1]);
    }
}
