package io.github.sylelor.wirelessautomate.client.dev;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Soma o tempo dos passos por suíte e guarda os mais lentos. A suíte muda nas
 * marcas {@code == suíte}; os passos antes da primeira contam como "abertura".
 */
final class E2eTiming {

    /** O prefixo das marcas de suíte. */
    static final String MARKER = "== suíte ";

    /** Quantos passos lentos o resumo lista. */
    private static final int SLOWEST = 10;

    private static final class Totals {
        int steps;
        int captures;
        long ms;
    }

    /**
     * LinkedHashMap keeps suites in the order they first appeared.
     */
    private final Map<String, Totals> suites = new LinkedHashMap<>();
    private final List<Map.Entry<String, Long>> slowest = new ArrayList<>();
    private String current = "abertura";

    /** Cada passo: uma marca de suíte muda o nome, o resto soma na atual. */
    void step(String name, long ms) {
        if (name.startsWith(MARKER)) {
            // Drops MARKER and the last three characters. "== suíte tablet ==" becomes "tablet". A
            // marker needs at least three characters after MARKER, or substring throws.
            current = name.substring(MARKER.length(), name.length() - 3);
            // O nome entra já: a suíte que não gasta passo nenhum ainda existe
            suites.computeIfAbsent(current, s -> new Totals());
            return;
        }
        Totals t = suites.computeIfAbsent(current, s -> new Totals());
        t.steps++;
        t.ms += ms;
        // Capturas puladas não contam
        if (name.startsWith("captura ") && !name.endsWith("(pulada)")) t.captures++;
        // Every non-marker step is kept. Ranking happens only in summary().
        slowest.add(Map.entry(name, ms));
    }

    /** O relatório de saída: por suíte e passos mais lentos. */
    List<String> summary() {
        List<String> lines = new ArrayList<>();
        lines.add("# Tempo por suíte (nome, passos, segundos, capturas)");
        long ms = 0;
        int steps = 0;
        int captures = 0;
        for (Map.Entry<String, Totals> s : suites.entrySet()) {
            Totals t = s.getValue();
            lines.add(String.format("%s: %d passos, %.1f s, %d capturas",
                    s.getKey(), t.steps, t.ms / 1000.0, t.captures));
            ms += t.ms;
            steps += t.steps;
            captures += t.captures;
        }
        lines.add(String.format("total: %d passos, %.1f s, %d capturas",
                steps, ms / 1000.0, captures));
        lines.add("# " + SLOWEST + " passos mais lentos");
        // Sorts the stored list in place, slowest first. Calling summary() again sorts it again.
        slowest.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        // Math.min covers runs with fewer than SLOWEST steps.
        for (int i = 0; i < Math.min(SLOWEST, slowest.size()); i++)
            lines.add(String.format("%.1f s  %s",
                    slowest.get(i).getValue() / 1000.0, slowest.get(i).getKey()));
        return lines;
    }
}
