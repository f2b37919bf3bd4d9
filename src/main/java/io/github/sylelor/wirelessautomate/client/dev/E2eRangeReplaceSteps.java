/*
 * Builds end-to-end test steps in which the block at the range furnace position is swapped behind
 * the router's back, first to a smoker and, in the list variant, then to a barrel, and the
 * machine's profile is then updated. Steps are appended in order to the caller's list, and each
 * depends on the screen state the previous one leaves, such as the mouse position or whether the
 * list or the panel is shown. Block swaps run on the server thread through swapUnseen. The checks
 * read the client's RangeView through furnace() and groupBlockIs. With fromList the update goes
 * through the list's ⟳ and is followed by groupUpdateSteps; otherwise it goes through the panel.
 * The sequence ends by putting back a south-facing furnace reverted to its profile.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.router.RangeRowButtons;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Máquina trocada: a fornalha vira defumador (e, pela lista, depois barril) e o
 * perfil é atualizado pelo ⟳ da lista ou pela linha Editando.
 */
final class E2eRangeReplaceSteps {
    private E2eRangeReplaceSteps() {
    }

    /**
     * @param fromList se a atualização vai pelo ⟳ da lista (seguida da troca do
     *                 grupo); senão, pela linha Editando do visor.
     */
    static void rangeReplaceSteps(List<DevEndToEnd.Step> steps, String prefix, String suffix, boolean fromList) {
        // Completes only once the client view marks the furnace REPLACED and the list offers an
        // UPDATE button for it, which the next step needs to hover.
        steps.add(new DevEndToEnd.Step(prefix + "trocar a fornalha por um defumador", 20000L,
                () -> setFurnace(Blocks.SMOKER),
                () -> furnace().state() == RangeView.MachineState.REPLACED
                        && E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UPDATE) != null,
                () -> "fornalha " + furnace()));
        // Throws StepFailure instead of moving when the button has no on-screen centre. The
        // two-tick wait lets the hover register before the capture step runs.
        steps.add(new DevEndToEnd.Step(prefix + "trocada: o mouse no ⟳", 20000L, () -> {
            int[] at = E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UPDATE);
            if (at == null) {
                throw new DevEndToEnd.StepFailure("o ⟳ da trocada fora da vista");
            }
            E2eUi.moveMouse(at[0], at[1]);
        }, () -> DevEndToEnd.stepTicks >= 2, () -> "fornalha " + furnace()));
        // The suffix goes on every capture name, so each call of rangeReplaceSteps can use its own
        // image names.
        steps.add(hoverCapture(prefix + "trocada: linha e dica do ⟳", "range-7-trocada" + suffix,
                () -> furnace().state() == RangeView.MachineState.REPLACED));
        // Choosing Extract for the front port of a replaced machine must flag the machine as an
        // exception to its profile; the later update check relies on that flag surviving.
        steps.add(new DevEndToEnd.Step(prefix + "trocada: Frente em Extrair vira exceção", 20000L,
                () -> E2eRouterSteps.clickMode(PortMode.EXTRACT),
                () -> furnace().exception(), () -> "fornalha " + furnace()));
        // Leaves the list for the panel. All three panel buttons (Revert, Update, Unlink) must
        // have centres, and four ticks must pass, before the clip check and capture that follow.
        steps.add(new DevEndToEnd.Step(prefix + "trocada: o visor no lugar da lista", 20000L, () -> E2eRouterSteps.routerScreen().previewToggleList(),
                () -> !E2eRouterSteps.routerScreen().rangeListShown()
                        && E2eRouterSteps.panel().revertCenter() != null
                        && E2eRouterSteps.panel().updateCenter() != null
                        && E2eRouterSteps.panel().unlinkCenter() != null && DevEndToEnd.stepTicks >= 4,
                () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown() + ", Voltar " + (E2eRouterSteps.panel().revertCenter() != null)
                        + ", Atualizar " + (E2eRouterSteps.panel().updateCenter() != null)));
        steps.add(E2eRangeSteps.rangeClipCheck(prefix + "trocada no visor"));
        steps.add(DevEndToEnd.capture("range-7b-trocada-visor" + suffix));
        // The first click only arms Unlink. The check proves that by requiring Revert and Update
        // to be hidden while the server's router still lists the furnace among its remote
        // machines.
        steps.add(new DevEndToEnd.Step(prefix + "visor: o primeiro clique no Desvincular arma", 20000L,
                () -> E2eRouterSteps.clickPanel(E2eRouterSteps.panel().unlinkCenter(), "Desvincular"),
                () -> DevEndToEnd.stepTicks >= 4 && E2eRouterSteps.panel().unlinkArmed()
                        && E2eRouterSteps.panel().revertCenter() == null && E2eRouterSteps.panel().updateCenter() == null
                        && E2eWorld.onServer(s -> E2eWorld.router(s, E2eRangeSteps.rangeRouter).remoteMachines()
                                .contains(E2eRangeSteps.rangeFurnace)),
                () -> "armado " + E2eRouterSteps.panel().unlinkArmed()));
        steps.add(hoverCapture(prefix + "visor: Desvincular armado sozinho", "range-7c-visor-armado" + suffix,
                () -> E2eRouterSteps.panel().unlinkArmed()));
        // Moving the mouse to the corner (0, 0) leaves the armed button; it must disarm and bring
        // back Update.
        steps.add(new DevEndToEnd.Step(prefix + "visor: sair com o mouse desarma", 20000L,
                () -> E2eUi.moveMouse(0, 0),
                () -> DevEndToEnd.stepTicks >= 2
                        && !E2eRouterSteps.panel().unlinkArmed() && E2eRouterSteps.panel().updateCenter() != null,
                () -> "armado " + E2eRouterSteps.panel().unlinkArmed()));
        // The list variant returns to the list before updating, because the row ⟳ only exists
        // there; the panel variant returns afterwards instead.
        if (fromList) {
            steps.add(new DevEndToEnd.Step(prefix + "trocada: de volta à lista", 20000L,
                    () -> E2eRouterSteps.routerScreen().previewToggleList(),
                    () -> E2eRouterSteps.routerScreen().rangeListShown() && DevEndToEnd.stepTicks >= 2,
                    () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown()));
        }
        // Either path must end with the furnace LOADED and still an exception (its Extract choice
        // kept), its group's block now the smoker, and the edit target still the furnace machine.
        steps.add(new DevEndToEnd.Step(prefix + (fromList ? "Atualizar pelo ⟳ da lista" : "Atualizar pela linha Editando"),
                20000L, () -> {
            if (fromList) {
                E2eRouterSteps.clickPanel(E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UPDATE), "o ⟳ da trocada");
            } else {
                E2eRouterSteps.clickPanel(E2eRouterSteps.panel().updateCenter(), "Atualizar");
            }
        }, () -> furnace().state() == RangeView.MachineState.LOADED && furnace().exception()
                && groupBlockIs(furnace().group(), Blocks.SMOKER)
                && E2eRangeSteps.rangeTargetIs(EditTarget.machine(E2eRangeSteps.rangeMachine(E2eRangeSteps.rangeFurnace))),
                () -> "fornalha " + furnace() + ", grupos " + E2eRangeSteps.rangeView().groups()));
        if (!fromList) {
            steps.add(new DevEndToEnd.Step(prefix + "atualizada: de volta à lista", 20000L,
                    () -> E2eRouterSteps.routerScreen().previewToggleList(),
                    () -> E2eRouterSteps.routerScreen().rangeListShown() && DevEndToEnd.stepTicks >= 2,
                    () -> "lista " + E2eRouterSteps.routerScreen().rangeListShown()));
        }
        // Runs with the list shown in both variants, since each reaches the list before this
        // point.
        steps.add(E2eRangeSteps.rangeClipCheck(prefix + "atualizada"));
        steps.add(DevEndToEnd.capture("range-8-atualizada" + suffix));
        if (fromList) {
            // Only the list variant goes on to the barrel swap and the group-level update.
            groupUpdateSteps(steps, prefix);
        }
        // Puts a south-facing furnace back without the router noticing. It then calls
        // updateReplaced and revertToProfile for the furnace's index, so the check can expect
        // LOADED, no exception and a furnace group.
        steps.add(new DevEndToEnd.Step(prefix + "a fornalha de volta, no perfil", 20000L,
                () -> E2eWorld.onServer(server -> {
                    swapUnseen(server, E2eRangeSteps.rangeRouter, E2eRangeSteps.rangeFurnace,
                            Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH));
                    RouterBlockEntity router = E2eWorld.router(server, E2eRangeSteps.rangeRouter);
                    // An index into the router's remote machine list, not a block position; both
                    // router calls below take it.
                    int pos = router.remoteMachines().index(E2eRangeSteps.rangeFurnace);
                    router.updateReplaced(List.of(pos), null);
                    router.revertToProfile(pos);
                    return null;
                }), () -> furnace().state() == RangeView.MachineState.LOADED && !furnace().exception()
                        && groupBlockIs(furnace().group(), Blocks.FURNACE),
                () -> "fornalha " + furnace() + ", grupos " + E2eRangeSteps.rangeView().groups()));
    }

    /**
     * Grupo trocado: o defumador vira barril e o perfil é atualizado pelo ⟳ da
     * linha do grupo.
     */
    private static void groupUpdateSteps(List<DevEndToEnd.Step> steps, String prefix) {
        // Swaps in the barrel and clicks the group row in one action, so the check can require
        // both the REPLACED state and a group edit target. The ⟳ it then waits for belongs to the
        // group row.
        steps.add(new DevEndToEnd.Step(prefix + "grupo trocado: o defumador vira barril", 20000L,
                () -> {
                    setFurnace(Blocks.BARREL);
                    E2eRangeSteps.clickRow(EditTarget.group(furnace().group()));
                }, () -> furnace().state() == RangeView.MachineState.REPLACED
                        && E2eRangeSteps.rangeTargetIs(EditTarget.group(furnace().group()))
                        && E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UPDATE) != null,
                () -> "fornalha " + furnace() + ", alvo " + E2eRouterSteps.routerScreen().getMenu().snapshot().target()));
        steps.add(new DevEndToEnd.Step(prefix + "grupo trocado: o mouse no ⟳ do grupo", 20000L, () -> {
            int[] at = E2eRouterSteps.routerScreen().rangeButtonCenter(RangeRowButtons.Action.UPDATE);
            if (at == null) {
                throw new DevEndToEnd.StepFailure("o ⟳ do grupo fora da vista");
            }
            E2eUi.moveMouse(at[0], at[1]);
        }, () -> DevEndToEnd.stepTicks >= 2, () -> "fornalha " + furnace()));
        // groupLine is true here, so clipped texts are accepted as long as each carries the ×
        // mark.
        steps.add(hoverCapture(prefix + "grupo trocado: linha e dica do ⟳", "range-8b-grupo-trocado",
                () -> furnace().state() == RangeView.MachineState.REPLACED, true));
        // After the group-level update the group's block must read as barrel and the edit target
        // must stay on the group.
        steps.add(new DevEndToEnd.Step(prefix + "grupo trocado: Atualizar pelo ⟳ do grupo", 20000L,
                () -> E2eRouterSteps.clickPanel(E2eRouterSteps.routerScreen()
                        .rangeButtonCenter(RangeRowButtons.Action.UPDATE), "o ⟳ do grupo"),
                () -> furnace().state() == RangeView.MachineState.LOADED
                        && groupBlockIs(furnace().group(), Blocks.BARREL)
                        && E2eRangeSteps.rangeTargetIs(EditTarget.group(furnace().group())),
                () -> "fornalha " + furnace() + ", grupos " + E2eRangeSteps.rangeView().groups()));
    }

    /**
     * FACING is set to SOUTH only when the chosen block's default state has that property;
     * otherwise the default state is used as is.
     */
    private static void setFurnace(Block block) throws Exception {
        BlockState state = block.defaultBlockState();
        if (state.hasProperty(AbstractFurnaceBlock.FACING)) {
            state = state.setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH);
        }
        // State was reassigned above, so it is copied into an effectively final local for the
        // lambda.
        BlockState target = state;
        E2eWorld.onServer(server -> {
            swapUnseen(server, E2eRangeSteps.rangeRouter, E2eRangeSteps.rangeFurnace, target);
            return null;
        });
    }

    /**
     * Troca o bloco sem que o roteador perceba: tira o upgrade de alcance antes e
     * o devolve depois.
     */
    static void swapUnseen(MinecraftServer server, BlockPos routerPos,
            BlockPos pos, BlockState state) {
        // Order matters: the range upgrade is taken out before the block change and put back after
        // it, so the change happens while the router holds no upgrade.
        RouterBlockEntity router = E2eWorld.router(server, routerPos);
        ItemStack upgrade = router.removeRangeUpgrade();
        server.overworld().setBlockAndUpdate(pos, state);
        router.setRangeUpgrade(upgrade);
    }

    /**
     * Looks the furnace up by its machine key in the current RangeView. Throws StepFailure when it
     * is absent, so callers never get null.
     */
    private static RangeView.MachineView furnace() throws DevEndToEnd.StepFailure {
        RangeView.MachineView view = E2eRangeSteps.rangeView().machine(E2eRangeSteps.rangeMachine(E2eRangeSteps.rangeFurnace));
        if (view == null) {
            throw new DevEndToEnd.StepFailure("sem a fornalha na tela");
        }
        return view;
    }

    /**
     * Compares the group's block id with the registry key of the given block; a missing group
     * yields false rather than an error.
     */
    private static boolean groupBlockIs(int group, Block block) throws DevEndToEnd.StepFailure {
        RangeView.GroupView view = E2eRangeSteps.rangeView().group(group);
        return view != null && view.block().equals(BuiltInRegistries.BLOCK.getKey(block));
    }

    /** Captura a tela com o mouse parado, quando a linha está pronta e nada cortado. */
    static DevEndToEnd.Step hoverCapture(String name, String buffer, DevEndToEnd.Check lineReady) {
        return hoverCapture(name, buffer, lineReady, false);
    }

    /** Com groupLine, aceita textos cortados desde que todos tragam o ×. */
    static DevEndToEnd.Step hoverCapture(String name, String buffer, DevEndToEnd.Check lineReady, boolean groupLine) {
        // The action is empty. The check takes the capture itself, exactly once, the first time
        // all its conditions hold, and returning true then ends the step.
        return new DevEndToEnd.Step(name, 20000L, () -> {
        }, () -> {
            // Example: with groupLine, clipped texts "Barril ×2" and "Fornalha ×1" pass, but one
            // clipped text without × blocks the capture; without groupLine any clipped text blocks
            // it.
            boolean clean = groupLine
                    ? E2eRangeSteps.clippedTexts().stream().allMatch(t -> t.contains("×"))
                    : GuiText.clipCount() == 0;
            // At least six ticks must pass so the hovered state has been drawn before capturing.
            if (DevEndToEnd.stepTicks < 6 || !clean || !lineReady.done()) {
                return false;
            }
            DevEndToEnd.capture(Minecraft.getInstance(), buffer);
            return true;
        }, () -> GuiText.clipCount() + " texto(s) cortado(s): " + E2eRangeSteps.clippedTexts());
    }

}
