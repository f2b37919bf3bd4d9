package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd;
import io.github.sylelor.wirelessautomate.client.dev.E2eUi;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * O cursor das gravações: anda, clica e arrasta na tela aberta, e guarda a posição e o
 * instante do último clique para o gravador desenhar.
 */
final class Cursor {

    /**
     * −1 means no position yet. quadro returns null until a step places the cursor.
     */
    private static double x = -1;
    private static double y = -1;
    /**
     * −1 means no click yet. quadro then reports an age of 9999 ms.
     */
    private static long clique = -1;

    private Cursor() {}

    /** Põe o cursor no centro da tela. */
    static DevEndToEnd.Step centralizar() {
        return Passos.agir("cursor no centro", () -> {
            Screen tela = Minecraft.getInstance().screen;
            x = tela.width / 2.0;
            y = tela.height / 2.0;
            E2eUi.moveMouse((int) x, (int) y);
        });
    }

    /** Anda até o alvo em vez de saltar. */
    static DevEndToEnd.Step ir(Supplier<int[]> alvo, long ms) {
        double[] de = new double[2];
        int[][] para = new int[1][];
        long[] inicio = new long[1];
        // The time limit is a minute plus the travel time.
        return new DevEndToEnd.Step("cursor anda", 60_000 + ms, () -> {
            // The start is taken when the step begins, so the move starts wherever the previous
            // step left the cursor.
            de[0] = x;
            de[1] = y;
            para[0] = alvo.get();
            inicio[0] = System.nanoTime();
        }, () -> {
            // Elapsed time over ms, capped at 1 and then eased. Example: 190 ms into 380 gives 0.5
            // before easing.
            double t = Passos.suave(Math.min(1, (System.nanoTime() - inicio[0]) / 1e6 / ms));
            x = de[0] + (para[0][0] - de[0]) * t;
            y = de[1] + (para[0][1] - de[1]) * t;
            E2eUi.moveMouse((int) Math.round(x), (int) Math.round(y));
            return t >= 1;
        }, () -> "cursor");
    }

    static DevEndToEnd.Step clicar() {
        return clicar(0);
    }

    static DevEndToEnd.Step clicar(int botao) {
        return Passos.agir("clique", () -> {
            clique = System.nanoTime();
            Screen tela = Minecraft.getInstance().screen;
            int cx = (int) Math.round(x);
            int cy = (int) Math.round(y);
            E2eUi.moveMouse(cx, cy);
            // Press and release at the same point: a click with no drag.
            tela.mouseClicked(cx, cy, botao);
            tela.mouseReleased(cx, cy, botao);
        });
    }

    /**
     * ARRASTA: aperta no ponto de origem, anda até o destino em ms (mouseDragged) e solta.
     */
    static DevEndToEnd.Step arrastar(Supplier<int[]> de, Supplier<int[]> para, long ms) {
        int[][] pontos = new int[2][];
        long[] inicio = new long[1];
        return new DevEndToEnd.Step("cursor arrasta", 60_000 + ms, () -> {
            pontos[0] = de.get();
            pontos[1] = para.get();
            x = pontos[0][0];
            y = pontos[0][1];
            clique = System.nanoTime();   // marca o clique que pega a peça
            E2eUi.moveMouse(pontos[0][0], pontos[0][1]);
            // Pressing at the origin picks up the piece before any drag event.
            Minecraft.getInstance().screen.mouseClicked(x, y, 0);
            inicio[0] = System.nanoTime();
        }, () -> {
            double t = Passos.suave(Math.min(1, (System.nanoTime() - inicio[0]) / 1e6 / ms));
            double nx = pontos[0][0] + (pontos[1][0] - pontos[0][0]) * t;
            double ny = pontos[0][1] + (pontos[1][1] - pontos[0][1]) * t;
            E2eUi.moveMouse((int) Math.round(nx), (int) Math.round(ny));
            Screen tela = Minecraft.getInstance().screen;
            // The last two arguments are the movement since the previous frame, not since the
            // start.
            tela.mouseDragged(nx, ny, 0, nx - x, ny - y);
            x = nx;
            y = ny;
            // Solta no fim do trajeto.
            if (t >= 1) tela.mouseReleased(x, y, 0);
            return t >= 1;
        }, () -> "arrasto");
    }

    /** Anda até o alvo, espera, clica e espera. */
    static void tocar(List<DevEndToEnd.Step> lista, Supplier<int[]> alvo, long irMs, long depoisMs) {
        tocar(lista, alvo, 0, irMs, depoisMs);
    }

    static void tocar(List<DevEndToEnd.Step> lista, Supplier<int[]> alvo, int botao, long irMs, long depoisMs) {
        lista.add(ir(alvo, irMs));
        // A short pause between arriving and clicking.
        lista.add(Passos.esperar(120));
        lista.add(clicar(botao));
        lista.add(Passos.esperar(depoisMs));
    }

    /** @return {x, y, ms desde o clique} em píxeis da janela, ou {@code null} sem tela ou sem posição. */
    static double[] quadro() {
        Minecraft jogo = Minecraft.getInstance();
        if (jogo.screen == null || x < 0) return null;
        // Converts GUI units to window pixels. Example: x = 200 at GUI scale 3 gives 600.
        double escala = jogo.getWindow().getGuiScale();
        double idade = clique < 0 ? 9999 : (System.nanoTime() - clique) / 1e6;
        return new double[]{ x * escala, y * escala, idade };
    }
}
