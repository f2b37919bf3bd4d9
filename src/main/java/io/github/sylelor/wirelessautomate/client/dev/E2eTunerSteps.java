/*
 * Builds the end-to-end steps for the port tuner held in the main hand. A setup step places a
 * north-facing furnace and an advanced router linked to it, both relative to the player. Click
 * steps then fire a use-on at the furnace's bottom face. Checks read the shown proposal on the
 * client and the effective item port modes on the server. The static furnace and router positions
 * are filled in by the setup step and read by every later step when it runs, so the setup step
 * must come first in the list. The cleanup step removes both blocks and teleports the player back
 * to the position the setup step kept in the one-element back array.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.tuner.TunerProposal;
import io.github.sylelor.wirelessautomate.item.tuner.TunerPending;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.ConfiguratorProposalPayload;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;

/** Passos de ponta a ponta do afinador de portas. */
final class E2eTunerSteps {
    /** O intervalo mínimo entre duas propostas, em ticks de teste. */
    private static final int SECOND_CLICK_TICKS = 14;
    /** A pausa antes do clique no ar, em ticks. */
    private static final int AIR_CLICK_TICKS = 18;
    /** Os ticks segurando o botão de uso. */
    private static final int HOLD_TICKS = 30;
    /** Os modos das portas de item sem nada aplicado. */
    private static final List<PortMode> UNTOUCHED = List.of(PortMode.NONE, PortMode.NONE, PortMode.NONE);

    /**
     * Both start at ZERO and are overwritten on the server by the setup step; step lambdas read
     * them when they run, not when the list is built.
     */
    private static BlockPos furnace = BlockPos.ZERO;
    private static BlockPos router = BlockPos.ZERO;

    private E2eTunerSteps() {
    }

    /** O afinador de portas em ponta a ponta: proposta, aplicação, intervalo mínimo e a trava. */
    static void tunerSteps(List<DevEndToEnd.Step> list) {
        // Taken while the list is built, so a client player must already exist at that moment.
        UUID playerId = Minecraft.getInstance().player.getUUID();
        // A one-element array lets the setup lambda, which runs on the server, hand the original
        // position to the cleanup lambda.
        Vec3[] back = new Vec3[1];
        setupSteps(list, playerId, back);

        // The eye sits 1.6 east, 2.4 below and 2.4 south of the furnace centre, so the view looks
        // up at the bottom face that the click steps target.
        list.add(camera("afinador: câmera embaixo da fornalha", 1.6, -2.4, 2.4));
        // O primeiro clique só mostra a proposta; nada muda sem o segundo.
        list.add(click("afinador: clicar mostra a proposta", E2eTunerSteps::proposalShown));
        list.add(DevEndToEnd.capture("cfg-afinador-proposta"));
        // O mesmo painel nos dois temas.
        E2eVariants.escuro(list, () -> {
            list.add(new DevEndToEnd.Step("afinador: tema escuro", 20_000, () -> GuiThemes.set(GuiTheme.DARK),
                    () -> GuiThemes.current() == GuiTheme.DARK && proposalShown(), () -> "tema " + GuiThemes.current()));
            list.add(DevEndToEnd.capture("cfg-afinador-proposta-escuro"));
            list.add(new DevEndToEnd.Step("afinador: tema claro", 20_000, () -> GuiThemes.set(GuiTheme.LIGHT),
                    () -> GuiThemes.current() == GuiTheme.LIGHT, () -> "tema " + GuiThemes.current()));
        });

        // Waiting 14 ticks puts the next click past the minimum interval, so it applies the
        // proposal instead of being treated as a repeat.
        list.add(DevEndToEnd.wait("afinador: intervalo mínimo", SECOND_CLICK_TICKS));
        // Depois do intervalo, o segundo clique aplica.
        list.add(click("afinador: o segundo clique aplica", () -> TunerProposal.current() == null && applied()));
        list.add(DevEndToEnd.capture("cfg-afinador-aplicado"));

        // Restoring the untouched modes is needed because the hold-lock check later expects NONE
        // on all three item ports.
        list.add(revert("afinador: modos de volta"));
        list.add(DevEndToEnd.wait("afinador: descanso antes da trava", SECOND_CLICK_TICKS));

        // A trava: o botão segurado não confirma.
        list.add(click("afinador: proposta para a trava", E2eTunerSteps::proposalShown));
        // Runs while the proposal from the previous click is still pending, so the held button has
        // something it could wrongly confirm.
        list.add(holdLock(playerId));
        // Ends the lock test by clearing the proposal both on the client and on the server, so the
        // Portuguese run starts with no proposal.
        airClick(list, "afinador", playerId);

        // O mesmo fluxo em português.
        E2eVariants.pt(list, () -> {
            list.add(E2eSteps.language("pt_br"));
            list.add(DevEndToEnd.wait("pt: afinador: descanso", SECOND_CLICK_TICKS));
            list.add(click("pt: afinador: clicar mostra a proposta", E2eTunerSteps::proposalShown));
            list.add(DevEndToEnd.capture("cfg-afinador-proposta-pt"));
            airClick(list, "pt: afinador", playerId);
            list.add(E2eSteps.language("en_us"));
        });

        // A rest before the next click keeps it from landing inside the minimum interval after the
        // previous one.
        list.add(DevEndToEnd.wait("afinador: descanso", SECOND_CLICK_TICKS));
        list.add(click("afinador: clicar de novo", E2eTunerSteps::proposalShown));

        // Mirar fora da máquina apaga a proposta depois de uns 2 s.
        int[] gone = new int[1];
        // The step records the time the proposal disappears, and the next step judges it, so the
        // timing is measured from the start of this step.
        list.add(new DevEndToEnd.Step("afinador: mirar outro bloco por 2 s apaga", 20_000, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            // The value -1 means the proposal has not vanished yet; the check below fills in the
            // tick count only once.
            gone[0] = -1;
            // Olhar para baixo, para longe da fornalha.
            minecraft.player.setXRot(89.0F);
            // Setting the previous-tick pitch as well means the view does not interpolate from the
            // old angle.
            minecraft.player.xRotO = 89.0F;
        }, () -> {
            // Only the first tick with no proposal is recorded; later ticks leave the value alone,
            // so it marks the moment the proposal vanished.
            if (gone[0] < 0 && TunerProposal.current() == null) {
                // O primeiro tick sem proposta.
                gone[0] = DevEndToEnd.stepTicks;
            }
            return gone[0] >= 0;
        }, () -> "proposta " + TunerProposal.current() + " em " + DevEndToEnd.stepTicks + " ticks, mira "
                + Minecraft.getInstance().hitResult));
        // Apagar antes de 38 ticks seria cedo demais para uns 2 s.
        list.add(new DevEndToEnd.Step("afinador: apagou depois de uns 2 s, não antes, e no servidor também",
                20_000, () -> {}, () -> gone[0] >= 38 && !pendingOnServer(playerId),
                () -> "apagou em " + gone[0] + " ticks, no servidor " + pendingOnServer(playerId)));

        // Uma proposta com mais de um tipo por face, para as letras.
        list.add(camera("afinador: câmera de volta", 1.6, -2.4, 2.4));
        // The proposal is injected straight into the client with several resource types on the
        // same faces, which exercises the per-face letters in the capture that follows.
        list.add(new DevEndToEnd.Step("afinador: letras com dois tipos por face", 20_000, () -> {
            // A proposta vem do próprio teste, não da análise.
            Minecraft.getInstance().gui.setOverlayMessage(Component.empty(), false);
            // This payload carries 2000, but the next step expects the shown deadline to be at
            // most 400 ticks ahead.
            TunerProposal.receive(new ConfiguratorProposalPayload(furnace, List.of(
                    new ConfiguratorProposalPayload.Face(Direction.DOWN.ordinal(), ResourceType.ITEM, PortMode.EXTRACT),
                    new ConfiguratorProposalPayload.Face(Direction.DOWN.ordinal(), ResourceType.ENERGY, PortMode.INSERT),
                    new ConfiguratorProposalPayload.Face(Direction.SOUTH.ordinal(), ResourceType.ITEM, PortMode.INSERT),
                    new ConfiguratorProposalPayload.Face(Direction.SOUTH.ordinal(), ResourceType.FLUID, PortMode.EXTRACT),
                    new ConfiguratorProposalPayload.Face(Direction.SOUTH.ordinal(), ResourceType.ENERGY, PortMode.BOTH),
                    new ConfiguratorProposalPayload.Face(Direction.EAST.ordinal(), ResourceType.FLUID, PortMode.BOTH),
                    new ConfiguratorProposalPayload.Face(9, ResourceType.ITEM, PortMode.INSERT)), 2000));
        }, () -> TunerProposal.current() != null && DevEndToEnd.stepTicks >= 2,
                () -> "proposta " + TunerProposal.current()));
        // The check above waits at least 2 ticks, so the injected proposal has been drawn by the
        // time this capture is taken.
        list.add(DevEndToEnd.capture("cfg-afinador-letras"));

        // Passes only when until() minus the current game time is at most 400, even though the
        // injected payload asked for 2000.
        list.add(new DevEndToEnd.Step("afinador: o prazo é limitado a 400 ticks", 20_000, () -> {
        }, () -> {
            TunerProposal.Shown shown = TunerProposal.current();

            return shown != null && shown.until() - Minecraft.getInstance().level.getGameTime() <= 400;
        }, () -> "proposta " + TunerProposal.current()));

        // Runs last so that the furnace and router positions are still set for every earlier step.
        cleanupSteps(list, playerId, back);
    }

    /** Segura o botão com a proposta na mão: só a primeira disparada passa, e nada confirma a proposta. */
    private static DevEndToEnd.Step holdLock(UUID playerId) {
        // Holds whether each of the two click inputs was canceled: index 0 for the first firing
        // and index 1 for the repeat.
        boolean[] canceled = new boolean[2];

        return new DevEndToEnd.Step("afinador: o botão segurado não confirma", 20_000, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            KeyMapping use = minecraft.options.keyUse;
            // The use key is marked as held before the inputs are fired, so both firings happen
            // with the button down.
            KeyMapping.set(use.getKey(), true);

            // Both calls fire the same use input back to back while the key stays held, standing
            // in for a repeat from a held button.
            canceled[0] = ClientHooks.onClickInput(1, use, InteractionHand.MAIN_HAND).isCanceled();
            canceled[1] = ClientHooks.onClickInput(1, use, InteractionHand.MAIN_HAND).isCanceled();

            // The first firing must pass and the second must be canceled. On any other result the
            // key is released first, so a failed step does not leave use held down.
            if (canceled[0] || !canceled[1]) {
                KeyMapping.set(use.getKey(), false);
                throw new DevEndToEnd.StepFailure("o primeiro uso cancelado: " + canceled[0]
                        + ", o segundo: " + canceled[1]);
            }
        }, () -> {
            // Segura o botão por HOLD_TICKS antes de soltar e conferir.
            if (DevEndToEnd.stepTicks < HOLD_TICKS) {
                return false;
            }

            // The key is released on the first tick the hold time is reached, before the state is
            // compared.
            KeyMapping.set(Minecraft.getInstance().options.keyUse.getKey(), false);

            // The hold passes only if all three item ports are still NONE, the proposal is still
            // shown on the client and the server still has it pending.
            return modes().equals(UNTOUCHED) && proposalShown() && pendingOnServer(playerId);
        }, () -> "modos " + modes() + ", proposta " + TunerProposal.current() + ", no servidor "
                + pendingOnServer(playerId));
    }

    /** Clique no ar depois de uma pausa: apaga a proposta no cliente e no servidor. */
    private static void airClick(List<DevEndToEnd.Step> list, String prefix, UUID playerId) {
        list.add(DevEndToEnd.wait(prefix + ": pausa antes do clique no ar", AIR_CLICK_TICKS));
        list.add(new DevEndToEnd.Step(prefix + ": clique no ar apaga", 20_000, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            // useItem carries no block target, which is the click-in-the-air case, unlike
            // useItemOn in the click steps.
            minecraft.gameMode.useItem(minecraft.player, InteractionHand.MAIN_HAND);
        }, () -> TunerProposal.current() == null && !pendingOnServer(playerId),
                () -> "proposta " + TunerProposal.current() + ", no servidor " + pendingOnServer(playerId)));
    }

    /**
     * Runs the lookup on the server; true while the server has a pending proposal for this player.
     */
    private static boolean pendingOnServer(UUID playerId) throws Exception {
        return E2eWorld.onServer(server -> TunerPending.get(playerId) != null);
    }

    /**
     * Builds the step that places the blocks, gives the player the configurator and clears any
     * leftover client proposal.
     */
    private static void setupSteps(List<DevEndToEnd.Step> list, UUID playerId, Vec3[] back) {
        list.add(new DevEndToEnd.Step("afinador: preparar", 20_000, () -> E2eWorld.onServer(server -> {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            ServerLevel level = player.serverLevel();
            back[0] = player.position();

            BlockPos origin = player.blockPosition();
            // The furnace goes 4 up and 6 ahead, and the router 3 to the west at the player's
            // height; the camera steps later aim relative to the furnace.
            furnace = origin.offset(0, 4, 6);
            router = origin.offset(-3, 0, 6);

            level.setBlockAndUpdate(furnace, Blocks.FURNACE.defaultBlockState()
                    .setValue(AbstractFurnaceBlock.FACING, Direction.NORTH));
            level.setBlockAndUpdate(router, ModBlocks.ROUTER.get().defaultBlockState()
                    .setValue(RouterBlock.FACING, Direction.UP)
                    .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
            RouterBlockEntity be = E2eWorld.router(server, router);
            // The router gets a range upgrade and then links the furnace. The check confirms the
            // link by requiring the furnace index to be 0 or more.
            be.setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
            be.linkMachine(furnace);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURATOR.get()));
            TunerProposal.clear();

            return null;
        }), () -> E2eRouterSteps.clientSees(router)
                && Minecraft.getInstance().player.getMainHandItem().is(ModItems.CONFIGURATOR.get())
                && E2eWorld.onServer(server -> E2eWorld.router(server, router).remoteMachines().index(furnace)) >= 0,
                () -> "roteador em " + router));
    }

    /**
     * Builds the step that undoes the setup and the camera changes, including the flight that the
     * camera step switches on.
     */
    private static void cleanupSteps(List<DevEndToEnd.Step> list, UUID playerId, Vec3[] back) {
        list.add(new DevEndToEnd.Step("afinador: limpar", 20_000, () -> {
            TunerProposal.clear();
            Minecraft.getInstance().options.hideGui = false;

            E2eWorld.onServer(server -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                ServerLevel level = player.serverLevel();
                RouterBlockEntity be = E2eWorld.router(server, router);

                // The upgrade and the furnace link are removed from the router entity before its
                // block is replaced with air.
                be.removeRangeUpgrade();
                be.unlinkMachine(furnace);

                level.setBlockAndUpdate(router, Blocks.AIR.defaultBlockState());
                level.setBlockAndUpdate(furnace, Blocks.AIR.defaultBlockState());
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
                // The player returns to the saved position with pitch 0. The check passes once the
                // client sees the router gone and the player within 0.5 of that position.
                player.teleportTo(level, back[0].x, back[0].y, back[0].z, player.getYRot(), 0.0F);

                return null;
            });
        }, () -> Minecraft.getInstance().level.getBlockState(router).isAir()
                && Minecraft.getInstance().player.position().distanceTo(back[0]) < 0.5,
                () -> "posição " + Minecraft.getInstance().player.position()));
    }

    /**
     * Every click is sent with a hit on the furnace centre and the DOWN face, so it always targets
     * the bottom face whatever the crosshair shows.
     */
    private static DevEndToEnd.Step click(String name, DevEndToEnd.Check done) {
        return new DevEndToEnd.Step(name, 20_000, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(furnace), Direction.DOWN, furnace, false);
            minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND, hit);
        }, done, () -> "proposta " + TunerProposal.current() + ", modos " + modes());
    }

    /** A proposta para a fornalha está à vista, com saída de item embaixo e entrada em cima. */
    private static boolean proposalShown() {
        // Any other proposed faces do not matter; only the machine position and these two item
        // faces are checked.
        TunerProposal.Shown shown = TunerProposal.current();

        return shown != null
                && shown.machine().equals(furnace)
                && shown.faces().contains(
                        new ConfiguratorProposalPayload.Face(Direction.DOWN.ordinal(), ResourceType.ITEM, PortMode.EXTRACT))
                && shown.faces().contains(
                        new ConfiguratorProposalPayload.Face(Direction.UP.ordinal(), ResourceType.ITEM, PortMode.INSERT));
    }

    /** As portas de item ficaram como a proposta manda. */
    private static boolean applied() throws Exception {
        // The order bottom, top, back matches the list that modes() builds.
        return modes().equals(List.of(PortMode.EXTRACT, PortMode.INSERT, PortMode.INSERT));
    }

    /**
     * Reads the effective config of the linked furnace on the server and returns the item modes in
     * bottom, top, back order.
     */
    private static List<PortMode> modes() throws Exception {
        return E2eWorld.onServer(server -> {
            RemoteMachines machines = E2eWorld.router(server, router).remoteMachines();
            MachineConfig config = machines.effective(machines.machine(machines.index(furnace)));

            return List.of(
                    config.face(ResourceType.ITEM, RemoteSide.BOTTOM).mode(),
                    config.face(ResourceType.ITEM, RemoteSide.TOP).mode(),
                    config.face(ResourceType.ITEM, RemoteSide.BACK).mode());
        });
    }

    /**
     * Reverts the furnace's entry to its profile on the server, then waits until the three item
     * ports read NONE again.
     */
    private static DevEndToEnd.Step revert(String name) {
        return new DevEndToEnd.Step(name, 20_000, () -> E2eWorld.onServer(server -> {
            RouterBlockEntity be = E2eWorld.router(server, router);

            be.revertToProfile(be.remoteMachines().index(furnace));

            return null;
        }), () -> modes().equals(UNTOUCHED), () -> "modos " + modes());
    }

    /** Põe a câmera no deslocamento dado a partir da fornalha, mirando nela. */
    private static DevEndToEnd.Step camera(String name, double dx, double dy, double dz) {
        // These arrays pass the computed feet position and the yaw and pitch from the action to
        // the check.
        double[] cam = new double[3];
        float[] ang = new float[2];

        return new DevEndToEnd.Step(name, 20_000, () -> {
            double eyeX = furnace.getX() + 0.5 + dx;
            double eyeY = furnace.getY() + 0.5 + dy;
            double eyeZ = furnace.getZ() + 0.5 + dz;
            cam[0] = eyeX;
            // The teleport sets the feet, so the standing eye height of 1.62 is subtracted to put
            // the eye at the computed point.
            cam[1] = eyeY - 1.62;
            cam[2] = eyeZ;

            // A direção do olho até o centro da fornalha.
            double ex = -dx;
            double ey = -dy;
            double ez = -dz;
            double flat = Math.sqrt(ex * ex + ez * ez);

            // For the offset 1.6, -2.4, 2.4, ex is -1.6 and ez is -2.4, so the yaw is atan2(1.6,
            // -2.4), about 146.3 degrees. The horizontal distance is about 2.88 and ey is 2.4, so
            // the pitch is about -39.8 degrees, looking up.
            ang[0] = (float) Math.toDegrees(Math.atan2(-ex, ez));
            ang[1] = (float) -Math.toDegrees(Math.atan2(ey, flat));

            Minecraft minecraft = Minecraft.getInstance();
            minecraft.options.hideGui = false;
            minecraft.player.setYRot(ang[0]);
            minecraft.player.setXRot(ang[1]);
            minecraft.player.yRotO = ang[0];
            minecraft.player.xRotO = ang[1];
            UUID playerId = minecraft.player.getUUID();
            E2eWorld.onServer(server -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                // Flight keeps the player at the computed height instead of falling away from it.
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                player.teleportTo(player.serverLevel(), cam[0], cam[1], cam[2], ang[0], ang[1]);

                return null;
            });
        }, () -> {
            // The step waits until the pitch is within 0.5 degrees and the position is within a
            // squared distance of 0.5 of the target.
            if (Math.abs(Minecraft.getInstance().player.getXRot() - ang[1]) >= 0.5F
                    || Minecraft.getInstance().player.position().distanceToSqr(cam[0], cam[1], cam[2]) >= 0.5) {
                return false;
            }

            HitResult hitResult = Minecraft.getInstance().hitResult;

            // The crosshair must also rest on the furnace block, and at least 4 ticks must have
            // passed in the step.
            return hitResult instanceof BlockHitResult hit
                    && hit.getBlockPos().equals(furnace)
                    && DevEndToEnd.stepTicks >= 4;
        }, () -> "câmera em " + Minecraft.getInstance().player.position() + ", mira "
                + Minecraft.getInstance().hitResult);
    }
}
