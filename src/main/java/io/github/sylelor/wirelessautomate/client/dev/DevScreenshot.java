package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.GuiThemes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.jetbrains.annotations.Nullable;

/**
 * As galerias de capturas de tela, sem mundo: cada passo monta uma tela com dados de amostra e o
 * motor a desenha por cima do quadro, com o mouse falso em {@link #mouseX}/{@link #mouseY}, e
 * grava {@code WA_SCREENSHOTS/arquivo.png}. {@code WA_SCREENSHOTS_ONLY} escolhe as galerias pelo
 * começo do nome dos arquivos (ou pelo nome da galeria).
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
final class DevScreenshot {

    /** Um passo: prepara a tela da galeria e dá o nome do arquivo da captura. */
    record Step(Runnable setup, String file) {
    }

    private record Gallery(String name, List<Step> steps, Supplier<Screen> screen) {
    }

    /** Pasta das capturas; sem ela, nada roda. */
    private static final String DIR = System.getenv("WA_SCREENSHOTS");
    /** Filtro das galerias, ou null para todas. */
    @Nullable
    static final String ONLY = blankToNull(System.getenv("WA_SCREENSHOTS_ONLY"));

    /** Onde o mouse falso está, em coordenadas da GUI; -1 põe o mouse fora da tela. */
    static int mouseX = -1;
    static int mouseY = -1;
    /** O tema de antes das capturas escuras, devolvido no fim. */
    @Nullable
    static GuiTheme themeBefore;

    /** Frames drawn before a capture is taken, so layout and textures settle. */
    private static final int FRAMES = 3;

    private static @Nullable List<Gallery> galleries;
    private static int gallery;
    private static int step;
    private static int frames = -1;
    private static boolean finished;
    private static final List<String> SAVED = new ArrayList<>();

    private DevScreenshot() {
    }

    private static @Nullable String blankToNull(@Nullable String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static List<Gallery> galleries() {
        List<Gallery> all = List.of(
                new Gallery("vinculador", ScreenshotLinker.linkerSteps(),
                        () -> ScreenshotLinker.openScreen != null ? ScreenshotLinker.openScreen : ScreenshotLinker.linkerScreen),
                new Gallery("tablet", ScreenshotTablet.tabletSteps(), () -> ScreenshotTablet.tabletScreen),
                new Gallery("roda", ScreenshotWheel.wheelSteps(), () -> ScreenshotWheel.wheelScreen),
                new Gallery("reparador", ScreenshotRepairer.repairerSteps(), () -> ScreenshotRepairer.repairerScreen),
                new Gallery("ressonador", ScreenshotResonator.resonatorSteps(), () -> ScreenshotResonator.resonatorScreen),
                new Gallery("filtro", List.of(), () -> ScreenshotFilter.filterScreen));
        List<Gallery> chosen = new ArrayList<>();
        for (Gallery g : all) {
            boolean wanted = ONLY == null || ONLY.startsWith(g.name())
                    || g.steps().stream().anyMatch(s -> s.file().startsWith(ONLY));
            if (wanted && !g.steps().isEmpty()) {
                chosen.add(g);
            }
        }
        return chosen;
    }

    @SubscribeEvent
    static void onFrame(RenderFrameEvent.Post event) {
        if (DIR == null || finished) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (galleries == null) {
            galleries = galleries();
            WirelessAutomate.LOGGER.info("Capturas: {} galerias em {}", galleries.size(), DIR);
        }
        if (gallery >= galleries.size()) {
            finish();
            return;
        }
        Gallery current = galleries.get(gallery);
        Step next = current.steps().get(step);
        try {
            if (frames < 0) {
                next.setup().run();
                frames = 0;
            }
            Screen screen = current.screen().get();
            if (screen == null) {
                throw new IllegalStateException("a galeria " + current.name() + " não montou a tela");
            }
            GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
            screen.render(graphics, mouseX, mouseY, 0F);
            graphics.flush();
            if (++frames < FRAMES) {
                return;
            }
            Path out = Path.of(DIR, next.file() + ".png");
            Files.createDirectories(out.getParent());
            try (var image = Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
                image.writeToFile(out);
            }
            SAVED.add(next.file());
        } catch (IOException | RuntimeException e) {
            WirelessAutomate.LOGGER.error("Capturas: {} falhou", next.file(), e);
        }
        frames = -1;
        if (++step >= current.steps().size()) {
            step = 0;
            gallery++;
        }
    }

    private static void finish() {
        finished = true;
        if (themeBefore != null) {
            GuiThemes.preview(themeBefore);
        }
        WirelessAutomate.LOGGER.info("Capturas: {} arquivos em {}: {}", SAVED.size(), DIR, SAVED);
    }
}
