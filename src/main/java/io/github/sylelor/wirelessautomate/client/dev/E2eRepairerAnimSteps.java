package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.FrameClock;
import io.github.sylelor.wirelessautomate.client.repairer.render.RepairClock;
import io.github.sylelor.wirelessautomate.client.repairer.render.RepairerRenderer;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlock;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlockEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * A animação do Reparador sob a câmera real: oito linhas em reparo, com o relógio
 * congelado em cada fase da linha do tempo (`freezeForTests`), capturas de cima e de lado
 * e a contagem de primitivas do BER em cada quadro; depois os estados parado, com
 * rachados, sem energia e vazio.
 */
final class E2eRepairerAnimSteps {

    /** Os instantes congelados e o nome de cada quadro. */
    static final String[] PHASES = {
            "puxa", "orbita", "raio", "solda", "fecha", "converge", "clarao", "onda"};
    /**
     * SECONDS and EXPECTED pair with PHASES by index, so all three arrays must keep the same
     * length and order. The loop below walks PHASES.length and would run past a shorter array. The
     * first two phases expect 25 primitives and every later phase expects 33.
     */
    static final double[] SECONDS = {0.25, 0.8, 2.0, 3.5, 5.0, 5.9, 6.45, 6.75};

    /** Primitivas que o BER deve desenhar em cada quadro. */
    static final int[] EXPECTED = {25, 25, 33, 33, 33, 33, 33, 33};

    /** Um reparo que não termina sozinho durante o teste. */
    private static final long ANIM_REPAIR_TICKS = 1_000_000;

    /** Energia inserida junto com as oito linhas. */
    private static final long ENERGY = 1_000_000;

    /** Energia posta no reparador parado que estiver sem energia, para ele ficar aceso. */
    private static final long IDLE_ENERGY = 1_000;

    /** Cristais de sinal no espaço de estoque. */
    private static final int FEED = 64;

    /** Linhas com rachados nos estados parados. */
    private static final int LIFT = 3;

    /** Vista alta e oblíqua. */
    private static final double[] HIGH_VIEW = {0.35, 0.3, -0.95};

    /** Vista lateral da mesma cena. */
    private static final double[] SIDE_VIEW = {0.9, 0.0, 0.15};

    /** Os quadros a esperar o reparador carregar a pose nova antes da contagem. */
    private static final int COUNT_FRAMES = 5;

    /** O REPAIR_TICKS de antes dos testes, restaurado no fim. */
    private static Long savedRepairTicks;

    /** O hideGui e o voo do jogador de antes, restaurados no fim. */
    private static final boolean[] SAVED = new boolean[2];

    private E2eRepairerAnimSteps() {}

    /** Oito linhas em reparo em cada fase da linha do tempo, e depois os estados parados. */
    static void animationSteps(List<DevEndToEnd.Step> steps) {
        UUID player = Minecraft.getInstance().player.getUUID();
        // The position lives in a one-slot array because every step is built here, before any of
        // them runs. The lambdas capture the array and read pos[0] only once place has filled it
        // in.
        BlockPos[] pos = new BlockPos[1];

        steps.add(E2eSteps.close("Reparador animado: fechar a tela de antes"));
        steps.add(begin(player));
        steps.add(place(player, pos));
        steps.add(eightLines(pos));

        for (int i = 0; i < PHASES.length; i++) {
            phaseSteps(steps, player, pos, PHASES[i], SECONDS[i], EXPECTED[i]);
        }

        // The clock is unfrozen before idle, so the idle and later states are drawn with the
        // running clock and not the last frozen instant.
        steps.add(new DevEndToEnd.Step("Reparador animado: tempo de volta", 20_000,
                () -> RepairClock.freezeForTests = -1d, () -> true, () -> ""));
        steps.add(idle(player, pos));
        stateShots(steps, player, pos, "parado", 1);

        // Três rachados sem estoque no reparador parado.
        steps.add(serverStep("Reparador animado: 3 rachados sem estoque", pos,
                r -> {
                    // Slots 0 to LIFT-1 get cracked crystals. The check waits until the last of
                    // them, kind(LIFT - 1), shows on the client, so the shots that follow see all
                    // three.
                    putCracked(r, LIFT);
                    r.itemsChanged();
                },
                () -> {
                    RepairerBlockEntity v = clientRepairer(pos);
                    return v != null && v.clientView().kind(LIFT - 1) != 0;
                }));
        // With LIFT = 3 cracked lines, the lit idle repairer must draw 4 primitives, and the
        // unpowered one below must draw 3.
        stateShots(steps, player, pos, "parado-rachados", LIFT + 1);

        // Energia zero: o bloco apaga.
        steps.add(serverStep("Reparador animado: sem energia", pos,
                r -> r.energy().extract(r.energy().stored(), false),
                () -> !Minecraft.getInstance().level.getBlockState(pos[0])
                        .getValue(RepairerBlock.LIT)));
        stateShots(steps, player, pos, "sem-energia", LIFT);

        // Sem os rachados: nada a desenhar.
        steps.add(serverStep("Reparador animado: sem os rachados", pos,
                r -> {
                    // Only the LIFT slots that were filled are cleared, and the check waits for
                    // the client view to be empty before counting 0.
                    for (int i = 0; i < LIFT; i++) r.items().set(i, ItemStack.EMPTY);
                    r.itemsChanged();
                },
                () -> {
                    RepairerBlockEntity v = clientRepairer(pos);
                    return v != null && v.clientView().empty();
                }));
        steps.add(count("sem rachados", 0));
        steps.add(end(player, pos));
    }

    /**
     * Tempo de quadro do reparador: sem bloco, com oito linhas, com o renderizador antigo,
     * fora de vista e parado com rachados.
     */
    static void perfSteps(List<DevEndToEnd.Step> steps) {
        UUID player = Minecraft.getInstance().player.getUUID();
        BlockPos[] pos = new BlockPos[1];

        steps.add(E2eSteps.close("Reparador desempenho: fechar a tela de antes"));
        steps.add(begin(player));
        steps.add(new DevEndToEnd.Step("Reparador desempenho: posição", 20_000,
                () -> E2eWorld.onServer(server -> {
                    // This is the same offset place uses. Because pos[0] is already set here,
                    // place keeps this spot and the no-block baseline is measured at the same
                    // point.
                    pos[0] = server.getPlayerList().getPlayer(player).blockPosition()
                            .offset(-3, 3, 0);
                    return null;
                }), () -> true, () -> ""));

        // Sem bloco, com bloco, e o mesmo bloco em dois instantes da animação.
        steps.add(E2eRepairerSteps.cameraShot("reparador-perf-sem-bloco", player, () -> pos[0],
                HIGH_VIEW, 0.625));
        steps.add(measure("reparador sem bloco", () -> {}, null));
        steps.add(place(player, pos));
        steps.add(eightLines(pos));
        steps.add(freeze(3.5));
        steps.add(E2eRepairerSteps.cameraShot("reparador-perf-perto", player, () -> pos[0],
                HIGH_VIEW, 0.625));
        steps.add(measure("reparador 8 linhas 3.5 s", () -> {}, null));
        steps.add(freeze(5.9));
        steps.add(measure("reparador 8 linhas 5.9 s", () -> {}, null));

        // O renderizador antigo, na mesma pose.
        steps.add(freeze(3.5));
        steps.add(measure("reparador antigo 8 linhas 3.5 s",
                () -> RepairerRenderer.forceLegacyForTests = true, null));

        // Fora de vista: a câmera vira 180 graus.
        float[] away = {(float) Math.toDegrees(Math.atan2(HIGH_VIEW[0], -HIGH_VIEW[2])) + 180f, 0f};
        steps.add(measure("reparador fora de vista", () -> {}, () -> E2eRepairerSteps.look(away)));
        steps.add(new DevEndToEnd.Step("Reparador desempenho: tempo de volta", 20_000,
                () -> RepairClock.freezeForTests = -1d, () -> true, () -> ""));
        steps.add(idle(player, pos));
        steps.add(serverStep("Reparador desempenho: 3 rachados sem estoque", pos,
                r -> {
                    putCracked(r, LIFT);
                    r.itemsChanged();
                },
                () -> {
                    RepairerBlockEntity v = clientRepairer(pos);
                    return v != null && v.clientView().kind(LIFT - 1) != 0;
                }));
        steps.add(E2eRepairerSteps.cameraShot("reparador-perf-parado", player, () -> pos[0],
                HIGH_VIEW, 0.625));
        steps.add(measure("reparador parado 3 rachados", () -> {}, null));

        steps.add(end(player, pos));
    }

    /** Os ganchos de teste e o REPAIR_TICKS voltam ao que eram. */
    static void restoreHooks() {
        RepairClock.freezeForTests = -1d;
        RepairerRenderer.forceLegacyForTests = false;
        // The value is cleared after restoring, so a second call does nothing. Because begin saves
        // only while it is null, the value kept is the one from before the first begin.
        if (savedRepairTicks != null) {
            Config.REPAIR_TICKS.set(savedRepairTicks);
            savedRepairTicks = null;
        }
    }

    private static void phaseSteps(List<DevEndToEnd.Step> steps, UUID player, BlockPos[] pos,
                                   String name, double seconds, int expected) {
        steps.add(freeze(seconds));
        steps.add(E2eRepairerSteps.cameraShot("reparador-anim-" + name + "-alto", player,
                () -> pos[0], HIGH_VIEW, 0.625));
        steps.add(count(name, expected));
        steps.add(E2eRepairerSteps.cameraShot("reparador-anim-" + name + "-lado", player,
                () -> pos[0], SIDE_VIEW, 0.625));
    }

    private static void stateShots(List<DevEndToEnd.Step> steps, UUID player, BlockPos[] pos,
                                   String name, int expected) {
        steps.add(E2eRepairerSteps.cameraShot("reparador-anim-" + name + "-alto", player,
                () -> pos[0], HIGH_VIEW, 0.625));
        steps.add(count(name, expected));
        steps.add(E2eRepairerSteps.cameraShot("reparador-anim-" + name + "-lado", player,
                () -> pos[0], SIDE_VIEW, 0.625));
    }

    /** Congela o relógio: os quadros saem iguais, um por instante da linha do tempo. */
    private static DevEndToEnd.Step freeze(double seconds) {
        return new DevEndToEnd.Step("Reparador animado: tempo parado em " + seconds + " s",
                20_000,
                () -> RepairClock.freezeForTests = seconds,
                // Espera dois ticks do passo.
                () -> DevEndToEnd.stepTicks >= 2, () -> "");
    }

    /**
     * Lê a contagem de primitivas do BER alguns quadros depois do início do passo e falha
     * se não for a esperada.
     */
    private static DevEndToEnd.Step count(String name, int expected) {
        long[] readAt = new long[1];
        return new DevEndToEnd.Step(
                "Reparador animado: " + name + " desenha " + expected, 20_000,
                () -> readAt[0] = FrameClock.frame() + COUNT_FRAMES,
                () -> {
                    if (FrameClock.frame() < readAt[0]) return false;
                    int got = RepairerRenderer.lastPrimitivesForTests;
                    if (got != expected) {
                        // A wrong count throws at once, so the step fails with both numbers
                        // instead of waiting for the 20 s limit.
                        throw new DevEndToEnd.StepFailure(name + ": o BER pôs " + got
                                + ", o esperado é " + expected);
                    }
                    return true;
                },
                () -> RepairerRenderer.lastPrimitivesForTests + " primitivas");
    }

    private static DevEndToEnd.Step measure(String name, Runnable setup, E2eResonatorSteps.Tick perTick) {
        return E2eResonatorSteps.frameTimeStep("Reparador: " + name + " (tempo de quadro)", name, setup, perTick);
    }

    /**
     * Esconde a interface, guarda o voo do jogador e põe o reparo num tempo longo.
     */
    private static DevEndToEnd.Step begin(UUID player) {
        return new DevEndToEnd.Step("Reparador animado: sem interface e reparo longo", 20_000,
                () -> {
                    // Both values are saved before hideGui is changed, so end can put back what
                    // the player had.
                    SAVED[0] = Minecraft.getInstance().options.hideGui;
                    SAVED[1] = E2eWorld.onServer(server -> server.getPlayerList().getPlayer(player)
                            .getAbilities().flying);
                    Minecraft.getInstance().options.hideGui = true;
                    E2eWorld.onServer(server -> {
                        // The original REPAIR_TICKS is saved only once. If begin runs again before
                        // restoreHooks, the 1_000_000 set here is not saved over it.
                        if (savedRepairTicks == null) savedRepairTicks = Config.REPAIR_TICKS.get();
                        Config.REPAIR_TICKS.set(ANIM_REPAIR_TICKS);
                        return null;
                    });
                },
                () -> Config.repairTicks() == ANIM_REPAIR_TICKS,
                () -> "repairTicks " + Config.repairTicks());
    }

    private static DevEndToEnd.Step end(UUID player, BlockPos[] pos) {
        return new DevEndToEnd.Step("Reparador animado: bloco fora e tudo de volta", 20_000,
                () -> {
                    // Hooks are restored first, so the frozen clock and legacy renderer are off
                    // before the block is removed.
                    restoreHooks();
                    Minecraft.getInstance().options.hideGui = SAVED[0];
                    E2eWorld.onServer(server -> {
                        E2eRepairerSteps.remove(server.overworld(), pos[0]);
                        ServerPlayer sp = server.getPlayerList().getPlayer(player);
                        sp.getAbilities().flying = SAVED[1];
                        sp.onUpdateAbilities();
                        return null;
                    });
                },
                () -> Minecraft.getInstance().level.getBlockState(pos[0]).isAir()
                        && Minecraft.getInstance().player.getAbilities().flying == SAVED[1],
                () -> "bloco no cliente");
    }

    private static DevEndToEnd.Step place(UUID player, BlockPos[] pos) {
        return new DevEndToEnd.Step("Reparador animado: bloco novo", 20_000,
                () -> E2eWorld.onServer(server -> {
                    ServerPlayer sp = server.getPlayerList().getPlayer(player);
                    ServerLevel level = sp.serverLevel();
                    // The position is chosen only the first time. The later call from idle reuses
                    // the same spot, and the camera shots keep aiming at it.
                    if (pos[0] == null) pos[0] = sp.blockPosition().offset(-3, 3, 0);
                    sp.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    // The spot is cleared before placing, so idle's call puts a new repairer where
                    // the animated one stood.
                    E2eRepairerSteps.remove(level, pos[0]);
                    level.setBlockAndUpdate(pos[0],
                            ModBlocks.CRYSTAL_REPAIRER.get().defaultBlockState()
                                    .setValue(RepairerBlock.FACING, Direction.NORTH));
                    return null;
                }),
                () -> clientRepairer(pos) != null
                        && E2eWorld.onServer(s -> s.overworld().getBlockEntity(pos[0])
                        instanceof RepairerBlockEntity),
                () -> "Reparador no cliente");
    }

    /** Oito linhas com rachados, cristais no estoque e energia. */
    private static DevEndToEnd.Step eightLines(BlockPos[] pos) {
        return serverStep("Reparador animado: 8 linhas andando", pos,
                r -> {
                    // Slots 0 to 7 hold the eight lines and slot 8 holds the stock. Energy is
                    // inserted after itemsChanged.
                    putCracked(r, 8);
                    r.items().set(8, new ItemStack(ModItems.SIGNAL_CRYSTAL.get(), FEED));
                    r.itemsChanged();
                    r.bulkEnergyView().insert(ENERGY, false);
                },
                () -> {
                    RepairerBlockEntity v = clientRepairer(pos);
                    if (v == null) return false;
                    for (int i = 0; i < 8; i++) {
                        // Every one of the eight lines must be running on the client, or the phase
                        // frames would catch a partial setup.
                        if (!v.clientView().running(i)) return false;
                    }
                    return true;
                });
    }

    /**
     * Bloco novo, sem tarefa e com energia, para ficar aceso no "parado": se estiver sem
     * energia, recebe IDLE_ENERGY.
     */
    private static DevEndToEnd.Step idle(UUID player, BlockPos[] pos) {
        // place's action and check are reused inside this step, and the place step itself is never
        // added to the list.
        DevEndToEnd.Step place = place(player, pos);
        return new DevEndToEnd.Step("Reparador animado: parado", 20_000,
                () -> place.action().run(),
                () -> {
                    if (!place.check().done()) return false;
                    E2eWorld.onServer(server -> {
                        RepairerBlockEntity r = E2eRepairerSteps.repairer(server, pos[0]);
                        // This runs on every poll of the check, but it inserts only while stored
                        // is 0, so energy is added at most until the block has some.
                        if (r.energy().stored() == 0) r.bulkEnergyView().insert(IDLE_ENERGY, false);
                        return null;
                    });
                    return Minecraft.getInstance().level.getBlockState(pos[0])
                            .getValue(RepairerBlock.LIT)
                            && clientRepairer(pos).clientView().empty();
                },
                () -> "estado " + Minecraft.getInstance().level.getBlockState(pos[0]));
    }

    private static void putCracked(RepairerBlockEntity r, int lines) {
        for (int i = 0; i < lines; i++) {
            r.items().set(i, E2eResonatorScreenSteps.cracked(new ItemStack(order(i))));
        }
    }

    /** O cristal rachado de cada linha. */
    private static ItemLike order(int line) {
        // Lines 0, 3 and 6 use the plain signal crystal, lines 1 and 5 the cut one, lines 2 and 7
        // ELITE, and line 4 EMERALD.
        return switch (line) {
            case 1, 5 -> ModItems.CUT_SIGNAL_CRYSTAL.get();
            case 2, 7 -> ModItems.TUNED_CRYSTALS.get(RouterTier.ELITE).get();
            case 4 -> ModItems.TUNED_CRYSTALS.get(RouterTier.EMERALD).get();
            default -> ModItems.SIGNAL_CRYSTAL.get();
        };
    }

    private static DevEndToEnd.Step serverStep(String name, BlockPos[] pos,
                                               ServerAction action, DevEndToEnd.Check ready) {
        return new DevEndToEnd.Step(name, 20_000,
                () -> E2eWorld.onServer(server -> {
                    action.run(E2eRepairerSteps.repairer(server, pos[0]));
                    return null;
                }),
                ready, () -> "vista " + describeView(pos));
    }

    private static RepairerBlockEntity clientRepairer(BlockPos[] pos) {
        // This returns null before place has set pos[0], and while the client has no repairer
        // block entity at that spot.
        return pos[0] != null && Minecraft.getInstance().level.getBlockEntity(pos[0])
                instanceof RepairerBlockEntity r ? r : null;
    }

    private static String describeView(BlockPos[] pos) {
        RepairerBlockEntity v = clientRepairer(pos);
        if (v == null) return "sem o bloco no cliente";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Each line prints its kind, followed by "+" when it is running. For example, "1+ 0 "
            // means line 0 is running and line 1 is not.
            sb.append(v.clientView().kind(i))
                    .append(v.clientView().running(i) ? "+ " : " ");
        }
        return sb.toString();
    }

    /** Uma mudança no reparador do lado do servidor. */
    @FunctionalInterface
    private interface ServerAction {
        void run(RepairerBlockEntity repairer);
    }
}
