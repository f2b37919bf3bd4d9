/*
 * Records the demo scene as a numbered sequence of PNG frames and also takes single screenshots.
 * iniciar clears the scene folder and turns recording on. After that, each frame rendered at least
 * INTERVALO_NS after the last kept frame is captured on the render thread. The PNG is then written
 * by a pool of four threads, and a row with the elapsed time and cursor data is added to LINHAS.
 * parar turns recording off and waits until FILA, the pending-write counter, reaches zero. Only
 * then does it write quadros.csv. So iniciar must run before any frame is kept, and parar must run
 * before the CSV exists.
 */
package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** A câmera da vitrine: tira quadros no render e despacha os PNGs pra disco em threads à parte. */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
final class Gravador {

    private static final long INTERVALO_NS = 31_000_000L; // ~32 quadros por segundo
    /**
     * The check uses ">", so up to 91 writes can be pending before frames are dropped.
     */
    private static final int FILA_MAXIMA = 90;
    /** Quatro escritoras em paralelo pros PNGs. */
    private static final ExecutorService ESCRITOR = Executors.newFixedThreadPool(4, r -> {
        var thread = new Thread(r, "vitrine-escritor");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Counts frames captured but not yet written. It is incremented on the render thread and
     * decremented by the writer threads.
     */
    private static final AtomicInteger FILA = new AtomicInteger();
    private static final List<String> LINHAS = new ArrayList<>();
    private static boolean gravando;
    private static Path pasta;
    private static long inicio;
    private static long ultimo;
    private static int numero;

    private Gravador() {}

    /** Esvazia a pasta da cena e já começa a aceitar quadros. */
    static DevEndToEnd.Step iniciar(String cena) {
        return Passos.agir("gravar " + cena, () -> {
            pasta = Path.of(Vitrine.DIR, cena);
            if (Files.exists(pasta)) {
                try (var arquivos = Files.walk(pasta)) {
                    // Reverse order deletes files before the folders that hold them, because
                    // Files.delete fails on a folder that is not empty.
                    for (var arquivo : arquivos.sorted(Comparator.reverseOrder()).toList())
                        Files.delete(arquivo);
                }
            }
            Files.createDirectories(pasta);
            LINHAS.clear();
            numero = 0;
            inicio = System.nanoTime();
            // Resetting to zero lets the very first rendered frame pass the interval check.
            ultimo = 0L;
            gravando = true;
        });
    }

    /** Para a câmera e espera a fila drenar antes de avançar. */
    static DevEndToEnd.Step parar() {
        return Passos.ate(
                "parar a gravação",
                () -> gravando = false,
                () -> {
                    // The step keeps polling until every queued PNG is written. The CSV is written
                    // only after that, so it never lists a frame that is not on disk yet.
                    if (FILA.get() > 0) return false;
                    Files.write(pasta.resolve("quadros.csv"), LINHAS);
                    WirelessAutomate.LOGGER.info("vitrine: {} quadros em {}", numero, pasta);
                    return true;
                });
    }

    /** Uma foto avulsa do momento, fora da gravação. */
    static DevEndToEnd.Step foto(String nome) {
        return Passos.agir("foto " + nome, () -> {
            try (var imagem = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget())) {
                Files.createDirectories(Path.of(Vitrine.DIR));
                imagem.writeToFile(Path.of(Vitrine.DIR, nome + ".png"));
            }
        });
    }

    @SubscribeEvent
    static void aoDesenhar(RenderFrameEvent.Post evento) {
        var agora = System.nanoTime();
        if (!gravando || agora - ultimo < INTERVALO_NS) return;
        // Fila cheia: descarta o quadro em vez de acumular.
        if (FILA.get() > FILA_MAXIMA) return;
        // The timestamp is updated only for kept frames, so a frame dropped for a full queue is
        // retried on the next render.
        ultimo = agora;

        // O quadro é tirado aqui; a escrita do PNG fica pra fila.
        var imagem = Screenshot.takeScreenshot(Minecraft.getInstance().getMainRenderTarget());
        // Zero-padded to four digits, so frame 7 becomes 0007.png. Past 9999 the name simply grows
        // longer.
        var arquivo = String.format(Locale.ROOT, "%04d.png", numero++);

        var cursor = Cursor.quadro();
        // Each row is file;ms since start;cursor x;cursor y;third value, for example
        // 0003.png;97;12.5;40.0;9999 when Cursor.quadro returns null.
        LINHAS.add(String.format(
                Locale.ROOT,
                "%s;%d;%.1f;%.1f;%.0f",
                arquivo,
                (agora - inicio) / 1_000_000L,
                cursor == null ? -1.0 : cursor[0],
                cursor == null ? -1.0 : cursor[1],
                cursor == null ? 9999.0 : cursor[2]));

        // The count goes up before the job is queued, so parar cannot see zero while a write is
        // still waiting.
        FILA.incrementAndGet();
        var destino = pasta.resolve(arquivo);
        ESCRITOR.execute(() -> {
            // try-with-resources releases the captured image after writing, even when the write
            // fails.
            try (imagem) {
                imagem.writeToFile(destino);
            } catch (IOException e) {
                WirelessAutomate.LOGGER.error("vitrine: falha ao gravar {}", destino, e);
            } finally {
                // The count goes down in finally, so a failed write cannot leave parar waiting
                // forever.
                FILA.decrementAndGet();
            }
        });
    }
}
