package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.resonator.screen.ResonatorScreen;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * O Ressonador da Vitrine: o GIF, quadro por quadro com o tempo congelado,
 * e as capturas paradas do jardim e da tela do Núcleo.
 */
final class E2eShowcaseResonator {
    /** Quadros do laco do GIF, um tick de jogo cada. */
    private static final int FRAMES = 170;
    /** Quadros com o dial parado no chiado antes da varredura. */
    private static final int NOISE_FRAMES = 25;
    /** Quadros da varredura do dial ate a sintonia. */
    private static final int SWEEP_FRAMES = 45;
    /** Afastamento inicial do dial, em MHz. */
    private static final double START_MHZ = 1.9;
    /** Deslocamento da Vitrine a partir da base da vitrine. */
    private static final int[] BOX = {5, 0, 2};
    /** Ticks de espera antes de avancar o tempo e antes de cada captura do GIF. */
    private static final int SETTLE_TICKS = 2;

    private E2eShowcaseResonator() {
    }

    /**
     * O GIF do Ressonador, com o tempo congelado e um tick por quadro,
     * seguido das capturas paradas.
     */
    static void steps(List<DevEndToEnd.Step> steps) {
        // This is a one-slot array because the lambdas need an effectively final holder. The
        // station is read once in the crystal step and reused by every frame.
        double[] station = new double[1];
        steps.add(new DevEndToEnd.Step("Ressonador (GIF): fechar a tela", 20000L,
                () -> {
                    var mc = Minecraft.getInstance();
                    if (mc.screen != null) {
                        mc.screen.onClose();
                    }
                },
                () -> Minecraft.getInstance().screen == null,
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        steps.add(new DevEndToEnd.Step("Ressonador (GIF): montar a Vitrine",
                20000L,
                () -> {
                    // Toasts are cleared so they do not appear in the captured frames.
                    Minecraft.getInstance().getToasts().clear();
                    E2eWorld.onServer(server -> {
                        E2eResonatorSteps.placeArmilar(server.overworld(), origin(), RouterTier.EMERALD);
                        return null;
                    });
                },
                () -> {
                    var state = Minecraft.getInstance().level.getBlockState(core());
                    return state.getBlock() instanceof ResonanceCoreBlock
                            && state.getValue(ResonatorPartBlock.FORMED);
                },
                () -> "Núcleo " + Minecraft.getInstance().level.getBlockState(core())));
        steps.add(new DevEndToEnd.Step("Ressonador (GIF): quatro Cristais Afinados e o dial no chiado",
                20000L,
                () -> E2eWorld.onServer(server -> {
                    var core = core(server);
                    // This fills every chamber the core reports. The client check assumes that
                    // number is 4.
                    for (int i = 0; i < core.chambers(); i++) {
                        core.insertCrystal(
                                new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.EMERALD).get()));
                    }
                    // The station is pinned to the value just read, so each frame can restore it
                    // and set the dial relative to it.
                    station[0] = core.station();
                    core.setStationForTest(station[0]);
                    core.setDial(station[0] + START_MHZ);
                    return null;
                }),
                () -> {
                    var view = ((ResonanceCoreBlockEntity) Minecraft.getInstance().level.getBlockEntity(core()))
                            .clientView();
                    // The client must see all four chambers, with the last one filled, meaning
                    // every crystal has synced. It must also still be untuned, since the dial sits
                    // START_MHZ off.
                    return view.chambers().length == 4 && view.chambers()[3] != 0 && !view.tuned();
                },
                () -> "câmaras no cliente"));
        // Camera de frente para a janela do Ressonador.
        steps.add(E2eShowcase.showLook("Ressonador (GIF): câmera na janela",
                BOX[0] + 2, 2.3, BOX[2] + 7,
                BOX[0] + 2, 2.3, BOX[2] + 2, false));
        steps.add(DevEndToEnd.wait("Ressonador (GIF): chiado assentado", 60));

        // O GIF: com o tempo congelado, cada quadro avanca um tick e grava um
        // PNG numerado.
        steps.add(new DevEndToEnd.Step("Ressonador (GIF): congelar o tempo", 20000L,
                () -> {
                    // Frames from an earlier run are removed first, so stale files never mix into
                    // this run's frames.
                    clearFrames();
                    E2eWorld.onServer(server -> {
                        server.tickRateManager().setFrozen(true);
                        return null;
                    });
                    WirelessAutomate.LOGGER.info("vitrine: GIF com o tempo congelado, um tick por quadro");
                },
                () -> !Minecraft.getInstance().level.tickRateManager().runsNormally(),
                () -> "cliente congelado"));
        // 170 frames: 25 at full noise, 45 sweeping, and the remaining 100 in tune.
        for (int i = 0; i < FRAMES; i++) {
            steps.add(frame(i, station));
        }
        steps.add(new DevEndToEnd.Step("Ressonador (GIF): descongelar", 20000L,
                () -> E2eWorld.onServer(server -> {
                    server.tickRateManager().setFrozen(false);
                    return null;
                }),
                () -> Minecraft.getInstance().level.tickRateManager().runsNormally(),
                () -> "cliente descongelado"));

        stills(steps);
    }

    /** Capturas paradas: o jardim e a tela do Núcleo. */
    private static void stills(List<DevEndToEnd.Step> steps) {
        steps.add(E2eShowcase.showLook("Ressonador: câmera no jardim", BOX[0] + 5, 3.3, BOX[2] + 10.5,
                BOX[0] + 2, 2.2, BOX[2] + 2.5, false));
        steps.add(DevEndToEnd.wait("Ressonador: em sintonia", 40));
        steps.add(DevEndToEnd.capture("s19-ressonador"));

        steps.add(E2eShowcase.showLook("Ressonador: câmera no Núcleo",
                BOX[0] + 7, 1.4, BOX[2] + 2,
                BOX[0] + 4, 2.5, BOX[2] + 2, true));
        steps.add(new DevEndToEnd.Step("Ressonador: abrir a tela do Núcleo", 20000L,
                // Mao vazia no cliente e no servidor antes de usar o Núcleo.
                () -> {
                    // The main hand is emptied on both the client and the server so the two sides
                    // agree on what is used on the core.
                    Minecraft.getInstance().player.getInventory().setItem(Minecraft.getInstance().player.getInventory().selected, ItemStack.EMPTY);
                    UUID id = Minecraft.getInstance().player.getUUID();
                    E2eWorld.onServer(server -> {
                        server.getPlayerList().getPlayer(id).setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                        return null;
                    });
                },
                () -> {
                    // The core is used exactly once, on the third tick, after both hands were
                    // emptied. The screen is accepted only after that tick and once the menu has
                    // received a non-null state.
                    if (DevEndToEnd.stepTicks == 3) {
                        E2eUi.useOn(core());
                    }
                    return DevEndToEnd.stepTicks > 3 && Minecraft.getInstance().screen
                            instanceof ResonatorScreen screen
                            && screen.getMenu().received()
                            && screen.getMenu().state() != null;
                },
                () -> "tela " + DevEndToEnd.describe(Minecraft.getInstance().screen)));
        // Mouse fora dos botoes, para nenhum ficar destacado.
        steps.add(new DevEndToEnd.Step("Ressonador: mouse fora", 20000L,
                () -> E2eUi.moveMouse(0, 0),
                () -> DevEndToEnd.stepTicks >= 10, () -> "esperando"));
        steps.add(DevEndToEnd.capture("s20-ressonador-tela"));
        steps.add(E2eSteps.close("Ressonador: fechar a tela do Núcleo"));
    }

    /** O afastamento do dial, em MHz, no quadro {@code frame} do loop. */
    private static double deviation(int frame) {
        if (frame < NOISE_FRAMES) {
            return START_MHZ;
        }
        if (frame >= NOISE_FRAMES + SWEEP_FRAMES) {
            return 0.0;
        }
        // The sweep eases along 1 - t², slow at first and fast near the end. At frame 25, t = 1/45
        // and the offset is about 1.899 MHz. At frame 69, t = 1 and the offset is exactly 0, so
        // the sweep lands on the station with no jump into the tuned frames.
        double t = (frame - NOISE_FRAMES + 1) / (double) SWEEP_FRAMES;
        return START_MHZ * (1.0 - t * t);
    }

    /**
     * Um quadro do GIF: ajusta o dial, esvazia a porta de energia, avanca um
     * tick e tira a captura quando o cliente recebeu esse tick.
     */
    private static DevEndToEnd.Step frame(int index, double[] station) {
        long[] before = {-1L};
        int[] advancedAt = {-1};
        // The index is zero-padded to three digits, so the names ressonador-000 to ressonador-169
        // sort in frame order.
        String name = String.format("gif/ressonador-%03d", index);
        return new DevEndToEnd.Step("Ressonador (GIF): quadro " + index, 20000L,
                () -> {
                    // These reset on every start so a rerun of this step starts the state machine
                    // fresh.
                    advancedAt[0] = -1;
                    before[0] = -1L;
                    E2eWorld.onServer(server -> {
                        var core = core(server);
                        core.setStationForTest(station[0]);
                        core.setDial(station[0] + deviation(index));
                        // Esvazia a porta de energia a cada quadro.
                        var energy = server.overworld().getCapability(
                                Capabilities.EnergyStorage.BLOCK,
                                E2eResonatorSteps.energyPort(origin()), null);
                        if (energy != null) {
                            // This drains everything stored, so energy stays at the same low point
                            // in every frame. If the port exposes no capability, nothing is
                            // drained.
                            energy.extractEnergy(Integer.MAX_VALUE, false);
                        }
                        return null;
                    });
                },
                () -> {
                    var client = Minecraft.getInstance();
                    // Each frame is a small state machine. First it waits SETTLE_TICKS, then it
                    // steps the server one tick, then it waits for the client to see that tick,
                    // then it captures. -1 in before and advancedAt means "not yet".
                    if (before[0] < 0) {
                        if (DevEndToEnd.stepTicks < SETTLE_TICKS) {
                            return false;
                        }
                        long now = client.level.getGameTime();
                        // Nao avanca quando o proximo tick do servidor e multiplo de 20.
                        boolean stepped = E2eWorld.onServer(server
                                -> (server.getTickCount() + 1) % 20 != 0 && server.tickRateManager()
                                .stepGameIfPaused(1));
                        if (stepped) {
                            // The client time is read before stepping, so any later increase can
                            // only come from this step.
                            before[0] = now;
                        }
                        return false;
                    }
                    if (advancedAt[0] < 0) {
                        // A client game time past before means the stepped tick has reached the
                        // client.
                        if (client.level.getGameTime() > before[0]) {
                            advancedAt[0] = DevEndToEnd.stepTicks;
                        }
                        return false;
                    }
                    // A further SETTLE_TICKS client ticks pass so the frame renders the new state
                    // before capture.
                    if (DevEndToEnd.stepTicks - advancedAt[0] < SETTLE_TICKS) {
                        return false;
                    }
                    DevEndToEnd.capture(client, name);
                    return true;
                },
                () -> name + ".png, tempo "
                        + Minecraft.getInstance().level.getGameTime() + " desde " + before[0]);
    }

    private static BlockPos origin() {
        return E2eShowcaseWorld.showBase.offset(BOX[0], BOX[1], BOX[2]);
    }

    private static BlockPos core() {
        return E2eResonatorSteps.core(origin());
    }

    private static ResonanceCoreBlockEntity core(MinecraftServer server) {
        return (ResonanceCoreBlockEntity) server.overworld().getBlockEntity(core());
    }

    /** Apaga os quadros PNG de uma corrida anterior. */
    private static void clearFrames() throws IOException {
        Path dir = Path.of(DevEndToEnd.SHOWCASE, "gif");
        Files.createDirectories(dir);
        // The glob matches only this GIF's frames and leaves other files in the folder alone.
        try (DirectoryStream<Path> old = Files.newDirectoryStream(dir, "ressonador-*.png")) {
            for (Path frame : old) {
                Files.delete(frame);
            }
        }
    }
}
