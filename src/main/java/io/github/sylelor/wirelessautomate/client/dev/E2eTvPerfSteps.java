/*
 * Measures frame time and canvas repaint cost with eight TV screens in view. perfSteps appends a
 * fixed sequence: close the previous screen, save the GUI, FOV, flying and position settings,
 * build a stone wall, and take a baseline with no screens. After that it places eight screens with
 * the network panel plus a graph, waits for their first paints, measures again, and watches
 * repaints. Finally it restores everything and removes the wall. The static fields carry state
 * between steps: begin writes base and the saved values, and wall, anchor, target and end read
 * them, so begin must run first.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.tv.render.TvCanvases;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvTemplates;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Only static step builders and the state they share; not instantiated.
 */
final class E2eTvPerfSteps {
    private E2eTvPerfSteps() {
    }

    /**
     * Four columns by two rows gives eight screens, each with a SIZE by SIZE area and anchored
     * SIZE blocks apart.
     */
    private static final int COLS = 4, ROWS = 2, SIZE = 32;
    /**
     * The wall starts LIFT blocks above base and stands SOUTH blocks toward +z from it.
     */
    private static final int LIFT = 20;
    private static final int SOUTH = 40;
    /**
     * The eye sits this many blocks toward -z from the target, facing the screens.
     */
    private static final double CAMERA_DISTANCE = 34;
    private static final int PERF_FOV = 110;
    /**
     * Number of step ticks that the repaint step watches before it passes.
     */
    private static final int REPAINT_TICKS = 200;

    // Estado guardado para devolver no fim; base é onde o jogador estava.
    private static BlockPos base = BlockPos.ZERO;
    /**
     * Index 0 keeps hideGui and index 1 keeps the player's flying flag, for restoring in end.
     */
    private static final boolean[] SAVED = new boolean[2];
    private static int savedFov;
    private static Vec3 savedPos = Vec3.ZERO;
    private static final float[] LOOK = {0, 0};

    /**
     * Summaries of the first-paint sample and the later repaint sample, filled in by the steps'
     * state lambdas.
     */
    private static String firstPaints = "", laterPaints = "";

    static void perfSteps(List<DevEndToEnd.Step> steps) {
        // Read when the steps are built, so a client player must already exist at that point.
        UUID player = net.minecraft.client.Minecraft.getInstance().player.getUUID();

        // Fecha a tela aberta antes e mede o quadro sem nenhuma Tela, como
        // referência.
        steps.add(E2eSteps.close("Tela desempenho: fechar a tela de antes"));
        steps.add(begin(player));
        steps.add(wall(true));
        steps.add(E2eTvSteps.view("tela-perf-sem-tela", player, E2eTvPerfSteps::eye, E2eTvPerfSteps::target));
        // Baseline frame time with the wall in place but no screens.
        steps.add(measure("tela nenhuma"));

        // Zera os contadores; o que se mede é o que as oito Telas pintam.
        steps.add(new DevEndToEnd.Step("Tela desempenho: zerar antes das Telas", 20_000, E2eTvPerfSteps::resetPaints, () -> true, () -> ""));
        steps.add(screens(player));
        steps.add(new DevEndToEnd.Step("Tela desempenho: as 8 imagens desenhadas", 20_000, () -> {
        }, () -> TvCanvases.paintsForTests >= ROWS * COLS && DevEndToEnd.stepTicks >= 40, () -> {
            firstPaints = paints();
            return "primeiros redesenhos: " + firstPaints;
        }));
        steps.add(E2eTvSteps.view("tela-perf-8-telas", player, E2eTvPerfSteps::eye, E2eTvPerfSteps::target));

        // Zera de novo e mede o tempo de quadro com as oito Telas à vista; a
        // câmera gira durante a medida.
        steps.add(new DevEndToEnd.Step("Tela desempenho: zerar os redesenhos", 20_000, E2eTvPerfSteps::resetPaints, () -> true, () -> ""));
        steps.add(measure("tela 8 x 32x32 com o Painel"));

        // Redesenhos de frente para as 8 enquanto os números mudam.
        steps.add(new DevEndToEnd.Step("Tela desempenho: redesenhos com os números mudando", 30_000, () -> {
        }, () -> {
            // Calls look with LOOK on every check until REPAINT_TICKS step ticks have passed.
            E2eRepairerSteps.look(LOOK);
            return DevEndToEnd.stepTicks >= REPAINT_TICKS;
        }, () -> {
            laterPaints = paints();
            return "redesenhos depois: " + laterPaints;
        }));
        steps.add(end(player));
        steps.add(wall(false));
    }

    private static DevEndToEnd.Step measure(String label) {
        // Uses an empty action and a callback that calls look with LOOK.
        return E2eResonatorSteps.frameTimeStep("Tela desempenho: " + label + " (tempo de quadro)", label, () -> {
        }, () -> E2eRepairerSteps.look(LOOK));
    }

    /** Zera os contadores de pintura e de quadro, para que cada amostra seja
     * só desta medida. */
    private static void resetPaints() {
        TvCanvases.paintsForTests = 0;
        TvCanvases.paintNanosForTests = 0;
        TvCanvases.maxPaintNanosForTests = 0;
        TvCanvases.maxFrameNanosForTests = 0;
        TvCanvases.maxFrameWorkNanosForTests = 0;
    }

    /** Resumo da amostra: redesenhos, tempos de pintura e de quadro e a
     * memória de vídeo. */
    private static String paints() {
        long n = TvCanvases.paintsForTests;
        // Average paint time in ms is total nanoseconds / n / 1,000,000; for example, 8 paints
        // totaling 16,000,000 ns give 2.000 ms. n == 0 yields 0 instead of dividing by zero.
        double avg = n == 0 ? 0 : TvCanvases.paintNanosForTests / (double) n / 1_000_000;
        // Locale.ROOT keeps the decimal point fixed whatever the system locale is.
        return String.format(java.util.Locale.ROOT,
                "%d redesenho(s), média %.3f ms, maior %.3f ms; maior trabalho num quadro %.3f ms; maior quadro %.3f ms; memória de vídeo %.1f MB",
                n, avg, TvCanvases.maxPaintNanosForTests / 1_000_000d,
                TvCanvases.maxFrameWorkNanosForTests / 1_000_000d,
                TvCanvases.maxFrameNanosForTests / 1_000_000d,
                TvCanvases.allocatedBytesForTests() / 1_048_576d);
    }

    private static net.minecraft.world.phys.Vec3 target() {
        // O centro do conjunto de Telas, na frente da parede.
        return new net.minecraft.world.phys.Vec3(base.getX(), base.getY() + LIFT + SIZE, base.getZ() + SOUTH - 1 + 0.8125);
    }

    private static net.minecraft.world.phys.Vec3 eye() {
        // With the base above, the eye is at (0, 116, 5.8125).
        return target().add(0, 0, -CAMERA_DISTANCE);
    }

    private static DevEndToEnd.Step begin(UUID player) {
        return new DevEndToEnd.Step("Tela desempenho: sem interface e campo de visão 110", 20_000, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            // The current values are saved before they are changed, so end can put them back.
            SAVED[0] = minecraft.options.hideGui;
            savedFov = minecraft.options.fov().get();
            minecraft.options.hideGui = true;
            minecraft.options.fov().set(PERF_FOV);
            E2eWorld.onServer(server -> {
                ServerPlayer p = server.getPlayerList().getPlayer(player);
                SAVED[1] = p.getAbilities().flying;
                savedPos = p.position();
                // Every later position (the wall, anchors, target) is relative to this block
                // position.
                base = p.blockPosition();
                return null;
            });
            resetPaints();
            // A partir daqui o tempo de cada quadro entra na medida.
            TvCanvases.measureFramesForTests = true;
        }, () -> Minecraft.getInstance().options.fov().get() == PERF_FOV, () -> "campo de visão");
    }

    private static DevEndToEnd.Step wall(boolean enclosed) {
        return new DevEndToEnd.Step(enclosed ? "Tela desempenho: parede" : "Tela desempenho: parede fora", 20_000, () -> E2eWorld.onServer(server -> {
            ServerLevel level = server.overworld();
            net.minecraft.world.level.block.state.BlockState fill = enclosed ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
            var cursor = new net.minecraft.core.BlockPos.MutableBlockPos();
            // Fills x from -64 to 63 and 64 rows upward, a 128 by 64 plane at z base + SOUTH, with
            // stone or air.
            for (int x = -64; x < 64; x++)
                for (int height = 0; height < 64; height++) {
                    cursor.set(base.getX() + x, base.getY() + LIFT + height, base.getZ() + SOUTH);
                    // UPDATE_CLIENTS sends the change to clients, which the client-side check
                    // relies on.
                    level.setBlock(cursor, fill, Block.UPDATE_CLIENTS);
                }
            return null;
        }), () -> Minecraft.getInstance().level.getBlockState(corner()).is(Blocks.STONE) == enclosed, () -> "canto da parede no cliente");
    }

    private static BlockPos corner() {
        // This is the last block the loop sets (x 63, height 63), so seeing it on the client means
        // the loop has run to its end on the server.
        return new BlockPos(base.getX() + 64 - 1, base.getY() + LIFT + 64 - 1, base.getZ() + SOUTH);
    }

    private static BlockPos anchor(int col, int row) {
        // Worked: the first column sits at base x - 48 and the top row at base y + 35. Column 3,
        // row 1 lands at x + 48, y + 67, one block in front of the wall.
        int first = base.getX() - 64 + 16;
        int top = base.getY() + LIFT + 15;
        return new BlockPos(first + col * SIZE, top + row * SIZE, base.getZ() + SOUTH - 1);
    }

    private static DevEndToEnd.Step screens(UUID player) {
        return new DevEndToEnd.Step("Tela desempenho: 8 Telas 32 × 32 com o Painel", 20_000, () -> E2eWorld.onServer(server -> {
            ServerLevel level = server.overworld();
            WaNetwork network = NetworkSavedData.get(server).network(E2eWorld.mainNetwork);
            // One area object is shared by all eight screens.
            TvArea area = TvArea.grown(SIZE, SIZE, TvArea.Grow.CENTER);
            for (int col = 0; col < COLS; col++)
                for (int row = 0; row < ROWS; row++) {
                    BlockPos pos = anchor(col, row);
                    // Every screen faces north, toward the camera at -z.
                    level.setBlockAndUpdate(pos, ModBlocks.SIGNAL_SCREEN.get().defaultBlockState().setValue(TvBlock.FACING, Direction.NORTH));
                    TvBlockEntity signalScreen = (TvBlockEntity) level.getBlockEntity(pos);
                    signalScreen.setOwner(player);
                    signalScreen.setArea(area);
                    TvLayout panel = TvTemplates.networkPanel(network.name(), network.color(), network.id(), ResourceType.ITEM, area);
                    java.util.List<io.github.sylelor.wirelessautomate.tv.TvPiece> pieces = new java.util.ArrayList<>(panel.pieces());
                    int h = area.pixelHeight();
                    // Um gráfico por Tela, ligado ao mesmo que a peça 2 do Painel.
                    pieces.add(new io.github.sylelor.wirelessautomate.tv.TvPiece(io.github.sylelor.wirelessautomate.tv.TvPieceType.GRAPH,
                            area.pixelWidth() / 8, h * 5 / 8, area.pixelWidth() * 3 / 4, h / 5, 0, "",
                            pieces.get(2).binding(),
                            io.github.sylelor.wirelessautomate.tv.TvFormat.DEFAULT, io.github.sylelor.wirelessautomate.tv.TvStyle.DEFAULT.withColor(io.github.sylelor.wirelessautomate.tv.TvColor.theme(5))));
                    signalScreen.setLayout(panel.withPieces(pieces));
                }
            return null;
        }), () -> {
            for (int col = 0; col < COLS; col++)
                for (int row = 0; row < ROWS; row++)
                    if (!(Minecraft.getInstance().level.getBlockEntity(anchor(col, row)) instanceof TvBlockEntity spy)
                            || spy.area().width() != SIZE || spy.layout().pieces().isEmpty())
                        return false;
            return true;
        }, () -> "Telas no cliente");
    }

    private static DevEndToEnd.Step end(UUID player) {
        return new DevEndToEnd.Step("Tela desempenho: tudo de volta", 20_000, () -> {
            Minecraft minecraft = Minecraft.getInstance();
            // Stops frame measuring first, then restores the options saved in begin.
            TvCanvases.measureFramesForTests = false;
            minecraft.options.hideGui = SAVED[0];
            minecraft.options.fov().set(savedFov);
            E2eWorld.onServer(server -> {
                ServerLevel level = server.overworld();
                for (int col = 0; col < COLS; col++)
                    for (int row = 0; row < ROWS; row++)
                        level.setBlockAndUpdate(anchor(col, row), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                ServerPlayer p = server.getPlayerList().getPlayer(player);
                p.getAbilities().flying = SAVED[1];
                // onUpdateAbilities sends the restored flying flag to the client, which the check
                // reads.
                p.onUpdateAbilities();
                // Returns the player to the saved position with yaw 180 and pitch 30; the wall
                // itself is removed by the following wall(false) step.
                p.teleportTo(level, savedPos.x, savedPos.y, savedPos.z, 180, 30);
                return null;
            });
        }, () -> Minecraft.getInstance().level.getBlockState(anchor(0, 0)).isAir()
                && Minecraft.getInstance().player.getAbilities().flying == SAVED[1], () -> "Telas no cliente");
    }
}
