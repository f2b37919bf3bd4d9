package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.FrameClock;
import io.github.sylelor.wirelessautomate.client.dock.render.DockClock;
import io.github.sylelor.wirelessautomate.client.dock.render.PatternDockRenderer;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * Roteiro da animação da Doca: fotografias com o relógio congelado, o GIF e a medição de
 * desempenho.
 */
final class E2eDockAnimSteps {
    private E2eDockAnimSteps() {}

    /** Instantes do ciclo de repouso fotografados, em segundos. */
    static final double[] REST = {0, 1.50, 3.00, 4.50};

    /** Instantes do ciclo de trabalho fotografados, em segundos. */
    static final double[] WORK = {0.20, 0.70, 1.25, 1.60, 2.00, 2.55, 3.00, 3.85, 4.45, 4.90, 5.60};

    /** Caixas vistas pelo renderer em cada instante de trabalho, alinhadas a {@link #WORK}. */
    private static final int[] WORK_BOXES = {15, 15, 13, 17, 17, 17, 13, 17, 13, 15, 15};

    /** Caixas do instante de repouso: só o giroscópio. */
    private static final int GYRO_BOXES = 13;

    /** Deslocamento da câmera em relação ao centro da Doca. */
    static final double[] REF_VIEW = {1.75, 0.14, 1.08};
    /**
     * Passed to every cameraShot together with the view offset.
     */
    private static final double CENTER_Y = 0.5;

    /** Hora do mundo usada para a noite. */
    private static final long MIDNIGHT = 18000L;

    private static final int LIFT = 3;

    /** Quadros de espera antes de conferir as caixas desenhadas. */
    private static final int SETTLE_FRAMES = 3;

    // Grade de Docas da medição de desempenho e a vista da câmera sobre ela.
    private static final int GRID_X = 10;
    /**
     * Ten by five Docks two blocks apart: 50 Docks spanning 18 blocks in X and 8 in Z.
     */
    private static final int GRID_Z = 5;
    /**
     * Camera offset from the grid centre, origin plus (9, 0, 4), used for the shot and for the
     * away yaw.
     */
    private static final double[] GRID_VIEW = {0.5, 6.0, -10.0};

    // Interface escondida e voo do jogador, repostos ao fim; campo de visão de antes.
    private static final boolean[] SAVED = new boolean[2];
    /**
     * -1 means nothing is saved. begin records the player's settings only once, so a second begin
     * before restoreHooks does not store REF_FOV as the original.
     */
    private static int savedFov = -1;
    private static double savedFovEffect;

    /** Campo de visão das fotografias. */
    private static final int REF_FOV = 39;

    /**
     * Grid positions shared across steps; end turns each one back to air and empties the list.
     */
    private static final List<BlockPos> PLACED = new ArrayList<>();

    static void animationSteps(List<DevEndToEnd.Step> steps) {
        UUID playerId = Minecraft.getInstance().player.getUUID();
        // One-element holder, so the lambdas built now read the position that the place step picks
        // later.
        BlockPos[] pos = new BlockPos[1];
        steps.add(begin("Doca animada", playerId));
        steps.add(place(playerId, pos));
        steps.add(E2eRepairerSteps.cameraShot("doca-anim-vista", playerId, () -> pos[0], REF_VIEW, CENTER_Y));
        // Em repouso o renderer desenha só o giroscópio.
        steps.add(new DevEndToEnd.Step("Doca animada: o repouso desenha só o giroscópio", 20_000,
                () -> { }, () -> DevEndToEnd.stepTicks >= 10 && PatternDockRenderer.lastBoxesForTests == GYRO_BOXES,
                () -> PatternDockRenderer.lastBoxesForTests + " caixas"));

        // Aciona o trabalho no servidor e espera o evento chegar ao cliente.
        steps.add(new DevEndToEnd.Step("Doca animada: o evento de trabalho do Leste chega ao cliente", 20_000,
                () -> E2eWorld.onServer(server -> {
                    // The server tick count is the event time.
                    dock(server.overworld(), pos[0]).signalWork(Direction.EAST.ordinal(), server.getTickCount());
                    return null;
                }),
                () -> {
                    PatternDockBlockEntity dock = clientDock(pos);
                    // Long.MIN_VALUE in lastEvent is read as no event yet; the side check ties it
                    // to the East event just sent.
                    return dock != null && dock.work().lastEvent() != Long.MIN_VALUE
                            && dock.work().side() == Direction.EAST.ordinal();
                },
                () -> "último evento " + (clientDock(pos) == null ? "-" : clientDock(pos).work().lastEvent())));

        // Any count above the gyroscope alone shows the work loop being drawn.
        steps.add(new DevEndToEnd.Step("Doca animada: o laço seguinte é de trabalho (pacote e fragmentos)", 20_000,
                () -> { }, () -> PatternDockRenderer.lastBoxesForTests > GYRO_BOXES,
                () -> PatternDockRenderer.lastBoxesForTests + " caixas"));
        // Em cada instante de repouso o renderer desenha só o giroscópio.
        for (double seconds : REST) {
            phase(steps, playerId, pos, false, seconds, GYRO_BOXES);
        }
        // WORK and WORK_BOXES are paired by index, so both arrays must keep the same length (11).
        for (int i = 0; i < WORK.length; i++) {
            phase(steps, playerId, pos, true, WORK[i], WORK_BOXES[i]);
        }
        // Evento do Norte, fotografado da vista do Norte.
        steps.add(new DevEndToEnd.Step("Doca animada: evento do Norte", 20_000,
                () -> clientDock(pos).work().event(Minecraft.getInstance().level.getGameTime(),
                        Direction.NORTH.ordinal()),
                () -> true, () -> ""));
        // The North view is REF_VIEW turned a quarter turn: the new x is the old z and the new z
        // is minus the old x.
        phase(steps, playerId, pos, true, 0.7, 15, "doca-anim-norte-0.7", new double[] {1.08, 0.14, -1.75});
        // Day time saved by the night step; -1 until that step runs.
        long[] day = {-1};
        // The night step must run before the day step, which writes back whatever the night step
        // saved.
        steps.add(dayTime("noite, para o cristal e os fragmentos acesos", day, true));
        phase(steps, playerId, pos, true, 2.0, 17, "doca-anim-noite-2.0", REF_VIEW);
        // A Doca não fica de noite para o resto das fotografias.
        steps.add(dayTime("dia de volta", day, false));
        steps.add(end("Doca animada", playerId, pos));
    }

    /**
     * GIF da animação: um ciclo de repouso, um de trabalho e a repetição contínua do trabalho, tique a
     * tique.
     */
    static void gifSteps(List<DevEndToEnd.Step> steps) {
        UUID playerId = Minecraft.getInstance().player.getUUID();
        BlockPos[] pos = new BlockPos[1];
        steps.add(E2eSteps.close("Doca GIF: fechar a tela de antes"));
        steps.add(begin("Doca GIF", playerId));
        steps.add(place(playerId, pos));
        // O evento de trabalho do Leste tem de chegar ao cliente antes da gravação.
        steps.add(new DevEndToEnd.Step("Doca GIF: evento do Leste", 20_000,
                () -> E2eWorld.onServer(server -> {
                    dock(server.overworld(), pos[0]).signalWork(Direction.EAST.ordinal(), server.getTickCount());
                    return null;
                }), () -> clientDock(pos) != null && clientDock(pos).work().side() == Direction.EAST.ordinal()
                        && clientDock(pos).work().lastEvent() != Long.MIN_VALUE, () -> "evento no cliente"));
        // Rest frozen at 0 s, so the shot and the gyroscope check below see a fixed pose.
        steps.add(freeze(false, 0));
        steps.add(E2eRepairerSteps.cameraShot("doca-gif-camera", playerId, () -> pos[0], REF_VIEW, CENTER_Y));
        steps.add(new DevEndToEnd.Step("Doca GIF: o renderer desenha o giroscópio", 20_000,
                () -> { }, () -> DevEndToEnd.stepTicks >= 4 && PatternDockRenderer.lastBoxesForTests == GYRO_BOXES,
                () -> PatternDockRenderer.lastBoxesForTests + " caixas"));
        // O ângulo da gravação sai da mesma vista das fotografias.
        float[] angle = new float[2];
        // Only the angle is used; the eye position goes to a throwaway array.
        steps.add(new DevEndToEnd.Step("Doca GIF: o ângulo da câmera", 20_000,
                () -> aim(pos[0], REF_VIEW, new double[3], angle), () -> true, () -> ""));
        steps.add(E2eDockGif.record(angle, () -> clientDock(pos).work()));
        steps.add(end("Doca GIF", playerId, pos));
    }

    /** Desempenho da Doca: tempo de quadro com 50 Docas em grade. */
    static void perfSteps(List<DevEndToEnd.Step> steps) {
        UUID playerId = Minecraft.getInstance().player.getUUID();
        BlockPos[] origin = new BlockPos[1];
        steps.add(E2eSteps.close("Doca desempenho: fechar a tela de antes"));
        steps.add(begin("Doca desempenho", playerId));
        steps.add(new DevEndToEnd.Step("Doca desempenho: 50 Docas", 20_000, () -> E2eWorld.onServer(server -> {
            var level = server.overworld();
            // The grid runs from x -9 to +9 around the player, 4 blocks up, and z +8 to +16.
            origin[0] = server.getPlayerList().getPlayer(playerId).blockPosition().offset(-9, 4, 8);
            for (int x = 0; x < GRID_X; x++) {
                for (int z = 0; z < GRID_Z; z++) {
                    var target = origin[0].offset(2 * x, 0, 2 * z);
                    level.setBlockAndUpdate(target, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                            .setValue(RouterBlock.TIER, RouterTier.ELITE));
                    PLACED.add(target);
                }
            }
            return null;
        }), () -> DevEndToEnd.stepTicks >= 20
                && PLACED.stream().allMatch(p -> Minecraft.getInstance().level.getBlockEntity(p)
                        instanceof PatternDockBlockEntity),
                () -> PLACED.size() + " Docas"));
        // (9, 0, 4) is the middle of the 18 by 8 grid.
        steps.add(E2eRepairerSteps.cameraShot("doca-desempenho", playerId, () -> origin[0].offset(9, 0, 4), GRID_VIEW, CENTER_Y));

        // Sem o renderer da Doca.
        steps.add(measure("doca 50 sem renderer", () -> PatternDockRenderer.disabledForTests = true));
        // Em repouso, com o relógio solto.
        steps.add(measure("doca 50 repouso", () -> { }));
        // Trabalho com o relógio parado em 1,6 s, com e sem o renderer.
        steps.add(new DevEndToEnd.Step("Doca desempenho: trabalho parado em 1,6 s", 20_000,
                () -> { DockClock.freezeForTests = 1.6; DockClock.workForTests = true; },
                () -> DevEndToEnd.stepTicks >= 2, () -> ""));
        steps.add(measure("doca 50 trabalho 1.6 s", () -> { }));
        steps.add(measure("doca 50 trabalho 1.6 s sem renderer", () -> PatternDockRenderer.disabledForTests = true));
        // Câmera virada para o lado oposto: as Docas ficam fora de vista.
        float[] away = new float[] {
                (float) Math.toDegrees(Math.atan2(GRID_VIEW[0], -GRID_VIEW[2])) + 180f, 0f};
        // The away yaw is GRID_VIEW's yaw, atan2(0.5, 10) or about 2.9°, plus 180°, giving about
        // 182.9° with a level pitch.
        steps.add(E2eResonatorSteps.frameTimeStep("Doca: doca 50 fora de vista (tempo de quadro)",
                "doca 50 fora de vista", () -> { }, () -> E2eRepairerSteps.look(away)));
        steps.add(end("Doca desempenho", playerId, null));
    }

    /** Solta os ganchos de teste e repõe o campo de visão. */
    static void restoreHooks() {
        E2eDockGif.release();
        DockClock.release();
        PatternDockRenderer.disabledForTests = false;
        // Restores only what begin saved, then marks the slot empty so the next begin saves again.
        if (savedFov >= 0) {
            Minecraft.getInstance().options.fov().set(savedFov);
            Minecraft.getInstance().options.fovEffectScale().set(savedFovEffect);
            savedFov = -1;
        }
    }

    /** Mede o tempo de quadro depois de {@code enter}. */
    private static DevEndToEnd.Step measure(String name, Runnable enter) {
        // Passes null where the off-view measurement passes its look action.
        return E2eResonatorSteps.frameTimeStep("Doca: " + name + " (tempo de quadro)", name, enter, null);
    }

    /** Congela o relógio, fotografa da vista de referência e confere as caixas desenhadas. */
    private static void phase(List<DevEndToEnd.Step> steps, UUID playerId, BlockPos[] pos,
                              boolean work, double seconds, int expectedBoxes) {
        // For example, work at 1.60 s gives "doca-anim-trabalho-1.6".
        String name = String.format(Locale.ROOT, "doca-anim-%s-%s",
                work ? "trabalho" : "repouso", seconds(seconds));
        phase(steps, playerId, pos, work, seconds, expectedBoxes, name, REF_VIEW);
    }

    private static void phase(List<DevEndToEnd.Step> steps, UUID playerId, BlockPos[] pos,
                              boolean work, double seconds, int expectedBoxes,
                              String name, double[] view) {
        // A contagem de caixas só é conferida alguns quadros depois da fotografia.
        steps.add(freeze(work, seconds));
        steps.add(E2eRepairerSteps.cameraShot(name, playerId, () -> pos[0], view, CENTER_Y));
        // Frame to resume at, set when this step starts, so the wait counts from after the shot.
        long[] resume = new long[1];
        steps.add(new DevEndToEnd.Step(name + ": " + expectedBoxes + " caixas", 20_000,
                () -> resume[0] = FrameClock.frame() + SETTLE_FRAMES, () -> {
                    // Keeps waiting until SETTLE_FRAMES frames have passed since the step started.
                    if (FrameClock.frame() < resume[0]) {
                        return false;
                    }
                    int boxes = PatternDockRenderer.lastBoxesForTests;
                    // A wrong count fails the step at once instead of waiting out the 20 s
                    // timeout.
                    if (boxes != expectedBoxes) {
                        throw new DevEndToEnd.StepFailure(name + ": o renderer pôs " + boxes
                                + " caixas, o esperado é " + expectedBoxes);
                    }
                    return true;
                }, () -> PatternDockRenderer.lastBoxesForTests + " caixas"));
    }

    /**
     * The night call saves the current day time before setting MIDNIGHT; the day call writes that
     * value back. Both then wait 20 ticks for the client.
     */
    private static DevEndToEnd.Step dayTime(String name, long[] saved, boolean night) {
        return new DevEndToEnd.Step("Doca animada: " + name, 20_000, () -> E2eWorld.onServer(server -> {
            ServerLevel level = server.overworld();
            if (night) {
                saved[0] = level.getDayTime();
                level.setDayTime(MIDNIGHT);
            } else {
                level.setDayTime(saved[0]);
            }
            return null;
        }), () -> DevEndToEnd.stepTicks >= 20, () -> "hora no cliente " + Minecraft.getInstance().level.getDayTime());
    }

    /** "0.50" -> "0.5": o sufixo do nome do arquivo. */
    private static String seconds(double seconds) {
        // "%.2f", then trailing zeros are stripped and a bare point gets ".0" back: 1.60 gives
        // "1.6", 3.00 gives "3.0", 0 gives "0.0", and 1.25 stays as is.
        return String.format(Locale.ROOT, "%.2f", seconds).replaceAll("0+$", "").replaceAll("\\.$", ".0");
    }

    /**
     * Sets the frozen time and the work flag together, then allows two ticks before the next step.
     */
    private static DevEndToEnd.Step freeze(boolean work, double seconds) {
        return new DevEndToEnd.Step("Doca: tempo parado em " + seconds + " s do "
                + (work ? "trabalho" : "repouso"), 20_000, () -> {
                    DockClock.freezeForTests = seconds;
                    DockClock.workForTests = work;
                }, () -> DevEndToEnd.stepTicks >= 2, () -> "");
    }

    /**
     * Calcula a posição do jogador (olho menos 1,62) e o yaw e o pitch que olham o centro do bloco a
     * partir do deslocamento dado.
     */
    private static void aim(BlockPos block, double[] view, double[] eye, float[] angle) {
        eye[0] = block.getX() + 0.5 + view[0];
        // Subtracting 1.62 turns the eye height into the feet position.
        eye[1] = block.getY() + 0.5 + view[1] - 1.62;
        eye[2] = block.getZ() + 0.5 + view[2];
        // Yaw that faces back along minus view: for REF_VIEW, atan2(1.75, -1.08) is about 121.7°.
        angle[0] = (float) Math.toDegrees(Math.atan2(view[0], -view[2]));
        // The pitch is positive when the camera sits above the centre, so it looks down: REF_VIEW
        // gives about 3.9°.
        angle[1] = (float) Math.toDegrees(Math.atan2(view[1], Math.sqrt(view[0] * view[0] + view[2] * view[2])));
    }

    private static DevEndToEnd.Step begin(String name, UUID playerId) {
        return new DevEndToEnd.Step(name + ": sem interface", 20_000, () -> {
            // SAVED[0] is hideGui and SAVED[1] is the server-side flying flag; end puts both back.
            SAVED[0] = Minecraft.getInstance().options.hideGui;
            SAVED[1] = E2eWorld.onServer(server ->
                    server.getPlayerList().getPlayer(playerId).getAbilities().flying);
            Minecraft.getInstance().options.hideGui = true;
            Options options = Minecraft.getInstance().options;
            if (savedFov < 0) {
                savedFov = options.fov().get();
                savedFovEffect = options.fovEffectScale().get();
            }
            options.fov().set(REF_FOV);
            // Sem efeitos de campo de visão.
            options.fovEffectScale().set(0.0);
        }, () -> true, () -> "");
    }

    private static DevEndToEnd.Step end(String name, UUID playerId, BlockPos[] pos) {
        // Done once the client sees air at pos; with no pos, as in the performance run, it
        // completes at once.
        return new DevEndToEnd.Step(name + ": blocos fora e tudo de volta", 20_000, () -> {
            // Runs first, so the clock and renderer hooks are released in every run.
            restoreHooks();
            Minecraft.getInstance().options.hideGui = SAVED[0];
            E2eWorld.onServer(server -> {
                var level = server.overworld();
                if (pos != null && pos[0] != null) {
                    level.setBlockAndUpdate(pos[0], Blocks.AIR.defaultBlockState());
                }
                // Also clears the performance grid; in the other runs PLACED is empty.
                for (var target : PLACED) {
                    level.setBlockAndUpdate(target, Blocks.AIR.defaultBlockState());
                }
                PLACED.clear();
                var player = server.getPlayerList().getPlayer(playerId);
                player.getAbilities().flying = SAVED[1];
                // Sends the restored flying flag to the client.
                player.onUpdateAbilities();
                return null;
            });
        }, () -> pos == null || pos[0] == null
                || Minecraft.getInstance().level.getBlockState(pos[0]).isAir(), () -> "bloco no cliente");
    }

    private static DevEndToEnd.Step place(UUID playerId, BlockPos[] pos) {
        return new DevEndToEnd.Step("Doca animada: bloco novo", 20_000, () -> E2eWorld.onServer(server -> {
            var player = server.getPlayerList().getPlayer(playerId);
            // The spot, 3 blocks toward -x and 3 up, is chosen once, so a rerun places the Dock on
            // the same position.
            if (pos[0] == null) {
                pos[0] = player.blockPosition().offset(-3, 3, 0);
            }
            player.serverLevel().setBlockAndUpdate(pos[0], ModBlocks.PATTERN_DOCK.get()
                    .defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ELITE));
            return null;
        }), () -> clientDock(pos) != null, () -> "Doca no cliente");
    }

    private static PatternDockBlockEntity clientDock(BlockPos[] pos) {
        // Null before placement and until the client has the block entity.
        return pos[0] != null && Minecraft.getInstance().level.getBlockEntity(pos[0]) instanceof PatternDockBlockEntity dock
                ? dock : null;
    }

    private static PatternDockBlockEntity dock(ServerLevel level, BlockPos pos) {
        // The cast throws if the server holds another kind of block entity at pos.
        return (PatternDockBlockEntity) level.getBlockEntity(pos);
    }
}
