package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd;

import java.util.function.DoubleConsumer;

/** Atalhos pra montar os passos da vitrine sobre o motor de passos. */
final class Passos {

    /** Teto de todo passo: estourou vira falha clara, não espera eterna. */
    private static final long LIMITE_MS = 60_000;

    private Passos() {}

    /** Age uma vez e passa. */
    static DevEndToEnd.Step agir(String nome, DevEndToEnd.Action acao) {
        // The check is always true, so the step passes on its first check.
        return new DevEndToEnd.Step(nome, LIMITE_MS, acao, () -> true, () -> nome);
    }

    /** Roda a ação uma vez na entrada e espera a condição. */
    static DevEndToEnd.Step ate(String nome, DevEndToEnd.Action acao, DevEndToEnd.Check pronto) {
        return new DevEndToEnd.Step(nome, LIMITE_MS, acao, pronto, () -> nome);
    }

    static DevEndToEnd.Step ate(String nome, DevEndToEnd.Check pronto) {
        return ate(nome, () -> {}, pronto);
    }

    /** Espera fixa, pelo relógio. O limite é o tempo pedido mais a folga de sempre. */
    static DevEndToEnd.Step esperar(long ms) {
        long[] inicio = new long[1];
        return new DevEndToEnd.Step(
                "esperar " + ms + " ms",
                LIMITE_MS + ms,
                () -> inicio[0] = System.nanoTime(),
                () -> (System.nanoTime() - inicio[0]) / 1_000_000 >= ms,
                () -> ms + " ms");
    }

    /** Anima por {@code ms}, passando a fração t de 0 a 1 a cada checagem. */
    static DevEndToEnd.Step durante(String nome, long ms, DoubleConsumer f) {
        long[] inicio = new long[1];
        return new DevEndToEnd.Step(
                nome,
                LIMITE_MS + ms,
                () -> inicio[0] = System.nanoTime(),
                () -> {
                    // Clamped to 1, so the last call to f always gets exactly 1 however late the
                    // check runs.
                    double t = Math.min(1, (System.nanoTime() - inicio[0]) / 1e6 / ms);
                    f.accept(t);
                    return t >= 1;
                },
                () -> nome);
    }

    /** Suaviza um t linear em ease-in-out. */
    static double suave(double t) {
        // Smoothstep: 0 → 0, 0.5 → 0.5, 1 → 1, flat at both ends; 0.25 → 0.15625.
        return t * t * (3 - 2 * t);
    }
}
