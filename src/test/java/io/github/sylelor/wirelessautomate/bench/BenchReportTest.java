/*
 * Runs a tiny bench in a second JVM and checks the Markdown report it writes. The child gets this
 * JVM's flags and class path plus the bench settings through its environment, and runs the nested
 * Server until the bench stops it. The test then parses the report: header, settings line, one
 * summary row per scenario, per-repetition base MSPT lines and the tablet's payload lines.
 */
package io.github.sylelor.wirelessautomate.bench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class BenchReportTest {
    /**
     * J70: a bench run as WA_BENCH starts it (its own JVM: the switches are read from the environment once):
     * two tiny scenarios, two repetitions each, measured, summed up by Samples and written as the Markdown
     * report; then the server stops.
     */
    @Test
    void tinyBenchRunWritesItsReportAndStopsTheServer() throws Exception {
        // The temporary file is deleted at once, so the report exists afterwards only if the bench
        // wrote it; readAllLines below throws otherwise.
        Path out = Files.createTempFile("wa-bench", ".md");
        Files.delete(out);
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        for (String key : List.of("standin.loadedMods", "wirelessautomate.gameTests")) { // surefire sets these in-process
            if (System.getProperty(key) != null) command.add("-D" + key + "=" + System.getProperty(key));
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Server.class.getName()));
        Path log = Files.createTempFile("wa-bench", ".log");
        // Standard error is merged into the log, so the exit check's message shows everything the
        // child printed.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
        // The bench takes two scenarios, 4 nodes, 2 repetitions, 6 measured and 2 warm-up ticks;
        // the report checks below repeat these numbers, so a change here must be made there too.
        builder.environment().putAll(java.util.Map.of("WA_BENCH", "roteadores,tablet-alcance", "WA_BENCH_NODES", "4",
                "WA_BENCH_REPS", "2", "WA_BENCH_TICKS", "6", "WA_BENCH_WARMUP", "2", "WA_BENCH_OUT", out.toString()));
        Process process = builder.start();
        boolean ended = process.waitFor(3, TimeUnit.MINUTES);
        // A run past three minutes is killed and then fails on the ended check.
        if (!ended) process.destroyForcibly();
        String output = Files.readString(log);
        Files.delete(log);
        assertTrue(ended, "the bench run ends");
        assertEquals(0, process.exitValue(), "the bench stopped the server when done\n" + output);

        List<String> report = Files.readAllLines(out);
        Files.delete(out);
        String text = String.join("\n", report);
        assertEquals("# Banco wirelessautomate", report.get(0));
        assertTrue(text.contains("2 repetições, 6 ticks medidos, 2 de aquecimento"), text);
        for (String scenario : List.of("roteadores", "tablet-alcance")) {
            String row = report.stream().filter(l -> l.startsWith("| " + scenario + " | 4 | 2 |")).findFirst().orElseThrow();
            assertTrue(row.matches("\\| " + scenario + " \\| 4 \\| 2 \\|( -?[0-9.]+ ± [0-9.]+ \\|){6}"), row);
            double[] base = new double[2];
            for (int rep = 1; rep <= 2; rep++) {
                String head = "  " + scenario + " n=4 rep " + rep + ": MSPT base ";
                String line = report.stream().filter(l -> l.startsWith(head)).findFirst().orElseThrow(() -> new AssertionError(head + "\n" + text));
                base[rep - 1] = Double.parseDouble(line.substring(head.length(), line.indexOf(" ms,")));
            }
            // The summary's base MSPT is the mean ± sample deviation of the repetitions' base MSPT.
            String[] cell = row.split("\\|")[4].trim().split(" ± ");
            // Splitting the row on "|" gives an empty cell before the first bar, then scenario,
            // nodes and repetitions, so index 4 is the base MSPT cell. For two values the sample
            // deviation, dividing by n−1 = 1, reduces to |a−b|/√2: bases 1.0 and 1.4 give 1.2 ±
            // 0.283.
            assertEquals((base[0] + base[1]) / 2, Double.parseDouble(cell[0]), 0.002, row);
            assertEquals(Math.abs(base[0] - base[1]) / Math.sqrt(2), Double.parseDouble(cell[1]), 0.002, row);
        }
        assertEquals(2, report.stream().filter(l -> l.contains("página com 4 nós")).count(), "the tablet's line per repetition");
    }

    /** The bench's server: boots the host and ticks until the bench stops it. */
    public static final class Server {
        public static void main(String[] args) {
            Host host = Host.boot("io.github.sylelor.wirelessautomate");
            // At most 20 000 ticks; a bench that never stops the server exits with code 2, which
            // the parent reports as a failed stop.
            for (int i = 0; i < 20_000 && host.server().isRunning(); i++) {
                host.tick();
            }
            System.exit(host.server().isRunning() ? 2 : 0);
        }
    }
}
