package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.dev.vitrine.Vitrine;
import io.github.sylelor.wirelessautomate.client.router.RouterScreen;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * O motor do ponta a ponta: roda uma lista de passos, um por tique do cliente, num mundo de um
 * jogador já aberto. Liga com {@code WA_E2E} (ou com {@code WA_VITRINE} / {@code WA_SHOWCASE},
 * que trocam o roteiro); sem nenhum deles não faz nada.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class DevEndToEnd {

    /** Age uma vez, na entrada do passo. */
    @FunctionalInterface
    public interface Action {
        void run() throws Exception;
    }

    /** Conferida a cada tique até dar verdadeiro ou estourar o prazo. */
    @FunctionalInterface
    public interface Check {
        boolean done() throws Exception;
    }

    /** O estado que o relatório mostra quando o passo falha. */
    @FunctionalInterface
    public interface State {
        String get() throws Exception;
    }

    /** Um passo: ação na entrada, checagem até {@code timeoutMs}, descrição na falha. */
    public record Step(String name, long timeoutMs, Action action, Check check, State describe) {
    }

    /** Falha na hora, sem esperar o prazo. */
    public static class StepFailure extends Exception {
        public StepFailure(String message) {
            super(message);
        }
    }

    /** Liga o motor; o valor não importa. */
    private static final String SWITCH = System.getenv("WA_E2E");

    /** O perfil ({@code WA_E2E_PROFILE}): só "completo" é o lento. */
    public static final E2eSelection.Profile PROFILE = E2eSelection.profile(System.getenv("WA_E2E_PROFILE"));

    /** Pasta da vitrine de capturas ({@code WA_SHOWCASE}); null roda o roteiro normal. */
    public static final String SHOWCASE = System.getenv("WA_SHOWCASE");

    /** Quais capturas tirar ({@code WA_E2E_CAPTURE}, senão as do perfil). */
    private static final String CAPTURE = envOr("WA_E2E_CAPTURE", PROFILE.capture());

    /** Onde as capturas e o relatório caem ({@code WA_E2E_DIR}). */
    private static final String DIR = envOr("WA_E2E_DIR", SHOWCASE != null ? SHOWCASE : "e2e");

    /** Tiques do cliente desde a entrada do passo atual. */
    public static int stepTicks;
    /** Relógio, em ms, da entrada do passo atual. */
    public static long stepStart;
    /** O pico de itens/s visto na tela do roteador; os passos zeram. */
    public static long maxItemRate;

    private static final List<String> NOTES = new ArrayList<>();
    private static final E2eTiming TIMING = new E2eTiming();
    private static @Nullable List<Step> steps;
    private static int index;
    private static boolean entered;
    private static boolean finished;

    private DevEndToEnd() {
    }

    /** A variável de ambiente, ou o padrão quando ausente ou vazia. */
    public static String envOr(String var, String fallback) {
        String value = System.getenv(var);
        return value == null || value.isBlank() ? fallback : value;
    }

    static boolean enabled() {
        return SWITCH != null || Vitrine.DIR != null || SHOWCASE != null;
    }

    /** Se o arquivo entra na seleção de capturas. */
    static boolean captureWanted(String file) {
        return E2eSelection.captureWanted(CAPTURE, file);
    }

    /** Passo de captura; quando não pedida, vira passo vazio marcado "(pulada)". */
    public static Step capture(String file) {
        if (!captureWanted(file)) {
            return new Step("captura " + file + " (pulada)", 1_000, () -> {}, () -> true, () -> file);
        }
        // Two ticks let the screen render its final state before the frame is read.
        return new Step("captura " + file, 20_000, () -> {}, () -> {
            if (stepTicks < 2) {
                return false;
            }
            capture(Minecraft.getInstance(), file);
            return true;
        }, () -> file);
    }

    /** Tira a captura agora, em {@code DIR/file.png}. */
    public static void capture(Minecraft minecraft, String file) {
        try (var image = Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
            Path out = Path.of(DIR, file + ".png");
            Files.createDirectories(out.getParent());
            image.writeToFile(out);
        } catch (IOException e) {
            record("captura " + file, e.toString());
        }
    }

    /** Falha quando algum texto da tela aberta saiu cortado. */
    public static Step clipCheck(String name) {
        return new Step("cortes: " + name, 20_000, () -> {}, () -> {
            if (stepTicks < 2) {
                return false;
            }
            if (GuiText.clipCount() > 0) {
                List<String> texts = new ArrayList<>();
                for (int[] c : GuiText.clipCenters()) {
                    Component full = GuiText.clipAt(c[0], c[1]);
                    texts.add(full == null ? "?" : full.getString());
                }
                throw new StepFailure(GuiText.clipCount() + " textos cortados em " + name + ": " + texts);
            }
            return true;
        }, () -> describe(Minecraft.getInstance().screen));
    }

    /** Espera {@code ticks} tiques do cliente. */
    public static Step wait(String what, int ticks) {
        return new Step("esperar " + what, 20_000L + ticks * 100L, () -> {}, () -> stepTicks >= ticks,
                () -> stepTicks + "/" + ticks + " tiques");
    }

    /** Marca de início de suíte para a contagem de tempo. */
    public static Step suiteMarker(String suite) {
        return new Step(E2eTiming.MARKER + suite + " ==", 1_000, () -> {}, () -> true, () -> suite);
    }

    /** Uma nota que não derruba a passagem, listada no relatório. */
    public static void record(String what, String detail) {
        NOTES.add(what + ": " + detail);
        WirelessAutomate.LOGGER.info("E2E nota {}: {}", what, detail);
    }

    /** Nome legível da tela aberta. */
    public static String describe(@Nullable Screen screen) {
        if (screen == null) {
            return "nenhuma tela";
        }
        return screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"";
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        if (finished || !enabled()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Waits for the launcher's single-player world and its player.
        if (minecraft.player == null || minecraft.level == null || minecraft.getSingleplayerServer() == null) {
            return;
        }
        if (steps == null) {
            steps = Vitrine.DIR != null ? Vitrine.passos() : SHOWCASE != null ? E2eShowcase.showcase() : E2eScript.script();
            WirelessAutomate.LOGGER.info("E2E: {} passos", steps.size());
        }
        if (minecraft.screen instanceof RouterScreen router) {
            maxItemRate = Math.max(maxItemRate, router.getMenu().throughput()[ResourceType.ITEM.ordinal()]);
        }
        if (index >= steps.size()) {
            finish(null);
            return;
        }
        Step step = steps.get(index);
        try {
            if (!entered) {
                entered = true;
                stepTicks = 0;
                stepStart = System.currentTimeMillis();
                step.action().run();
            } else {
                stepTicks++;
            }
            if (step.check().done()) {
                long ms = System.currentTimeMillis() - stepStart;
                TIMING.step(step.name(), ms);
                WirelessAutomate.LOGGER.info("E2E ok {} ({} ms)", step.name(), ms);
                index++;
                entered = false;
            } else if (System.currentTimeMillis() - stepStart > step.timeoutMs()) {
                finish(step.name() + ": prazo de " + step.timeoutMs() + " ms estourado; " + state(step));
            }
        } catch (StepFailure e) {
            finish(step.name() + ": " + e.getMessage());
        } catch (Exception | AssertionError e) {
            WirelessAutomate.LOGGER.error("E2E erro em {}", step.name(), e);
            finish(step.name() + ": " + e + "; " + state(step));
        }
    }

    private static String state(Step step) {
        try {
            return step.describe().get();
        } catch (Exception e) {
            return "(estado indisponível: " + e + ")";
        }
    }

    /** Fecha a passagem: relatório, tempos e notas em {@code DIR/e2e-relatorio.txt}. */
    private static void finish(@Nullable String failure) {
        finished = true;
        List<String> lines = new ArrayList<>();
        lines.add(failure == null ? "E2E PASSOU: " + index + " passos" : "E2E FALHOU no passo " + (index + 1) + " — " + failure);
        lines.addAll(TIMING.summary());
        if (!NOTES.isEmpty()) {
            lines.add("# Notas");
            lines.addAll(NOTES);
        }
        for (String line : lines) {
            if (failure != null) {
                WirelessAutomate.LOGGER.error(line);
            } else {
                WirelessAutomate.LOGGER.info(line);
            }
        }
        try {
            Files.createDirectories(Path.of(DIR));
            Files.write(Path.of(DIR, "e2e-relatorio.txt"), lines);
        } catch (IOException e) {
            WirelessAutomate.LOGGER.error("E2E: relatório não gravado", e);
        }
    }
}
