/*
 * Drives a server-side benchmark as a state machine that advances once per server tick. onStarted
 * builds the job list when WA_BENCH is set, onTickPre stamps the tick start, and onTickPost passes
 * the tick's duration to step. Each job runs REPS repetitions, and each repetition passes through
 * BASE, which measures MSPT with no scene, SETTLE, which waits for the scene to be recognized,
 * WARMUP and MEASURE; endRep then tears the scene down and records a report line. The static run
 * field is the only handle to the bench, and it is cleared before finish writes the Markdown
 * report and halts the server.
 */
package io.github.sylelor.wirelessautomate.bench;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.resonator.ResonatorProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * O banco de desempenho do servidor. Liga com {@code WA_BENCH} (cenários por vírgula, ou
 * {@code todos}); {@code WA_BENCH_NODES} dá os tamanhos, {@code WA_BENCH_REPS} as repetições,
 * {@code WA_BENCH_TICKS} os ticks medidos e {@code WA_BENCH_OUT} o relatório Markdown. Cada
 * repetição mede o MSPT sem a cena, monta a cena, aquece, mede e desmonta; no fim o servidor para.
 */
@EventBusSubscriber(modid = "wirelessautomate")
public final class BenchRun {

    /** Um trabalho: um cenário num tamanho. */
    record Job(BenchScenario scenario, int nodes) {
    }

    /** Uma repetição: MSPT sem e com a cena, e o tempo do próprio mod por tick, em ns. */
    record Rep(int rep, double baseMsptMean, double msptMean, long msptP99, long msptMax, double modMean) {
        /**
         * This is a difference of mean tick times with and without the scene, in ns. For example,
         * a base of 2.1e6 and a measured 2.6e6 give 5e5 ns, reported as 0.500 ms. It is not
         * clamped, so noise can make it negative.
         */
        double costNanos() {
            return msptMean - baseMsptMean;
        }
    }

    /**
     * Phases run in the order declared here. next resets phaseTick, so each phase counts its own
     * ticks starting from 1.
     */
    private enum Phase { BASE, SETTLE, WARMUP, MEASURE }

    /**
     * Read once at class load. A null or blank value leaves the bench off (see enabled).
     */
    private static final String SCENARIOS = System.getenv("WA_BENCH");
    /**
     * A non-numeric value makes intEnv throw while the class initializes.
     */
    private static final int REPS = intEnv("WA_BENCH_REPS", 3);
    private static final int TICKS = intEnv("WA_BENCH_TICKS", 200);
    private static final int WARMUP = intEnv("WA_BENCH_WARMUP", 100);
    /** Ticks at most for the scene to be recognized before the warm-up starts anyway. */
    private static final int SETTLE_MAX = 400;
    /**
     * A relative path, resolved against the process working directory.
     */
    private static final String OUT = System.getenv().getOrDefault("WA_BENCH_OUT", "bench.md");

    /**
     * The single live run. It is non-null from server start until the tick on which the last job
     * ends.
     */
    private static @Nullable BenchRun run;

    private final MinecraftServer server;
    private final ServerLevel level;
    private final List<Job> jobs = new ArrayList<>();
    private final List<String> report = new ArrayList<>();
    private final List<String> summary = new ArrayList<>();
    private final List<String> resonatorSummary = new ArrayList<>();
    /**
     * Index into jobs. rep counts the finished repetitions of that job and returns to 0 when the
     * job advances.
     */
    private int job;
    private int rep;
    private Phase phase = Phase.BASE;
    private int phaseTick;
    private long tickStart;

    /**
     * Per-tick samples in ns for the current repetition only; endRep clears them.
     */
    private final Samples base = new Samples();
    private final Samples mspt = new Samples();
    private final Samples mod = new Samples();
    /**
     * Results of the current job's repetitions, kept for its summary row and cleared when the job
     * advances.
     */
    private final List<Rep> reps = new ArrayList<>();
    private final List<BenchResonatorStats.Rep> resonatorReps = new ArrayList<>();
    private final BenchResonatorStats resonatorStats = new BenchResonatorStats();

    /**
     * build sets at most one of scene, dock and resonators per repetition. A tablet only ever
     * comes with a scene.
     */
    private @Nullable BenchScene scene;
    private @Nullable BenchDock dock;
    private @Nullable BenchResonators resonators;
    private @Nullable BenchTablet tablet;
    /**
     * Time spent in work() during the previous step call, consumed and reset by the next step.
     */
    private long workNanos;

    private BenchRun(MinecraftServer server) {
        this.server = server;
        this.level = server.overworld();
        List<BenchScenario> scenarios = new ArrayList<>();
        for (String id : SCENARIOS.split(",")) {
            if (id.isBlank()) {
                continue;
            }
            if (id.trim().equalsIgnoreCase("todos")) {
                scenarios.addAll(List.of(BenchScenario.values()));
            } else {
                scenarios.add(BenchScenario.byId(id));
            }
        }
        for (BenchScenario scenario : scenarios) {
            // Without AE2 the AE2 dock gets a report line and no jobs.
            if (scenario == BenchScenario.DOCK_AE2 && !ModList.get().isLoaded("ae2")) {
                report.add("- " + scenario.id + ": pulado, AE2 ausente");
                continue;
            }
            // Scenarios form the outer loop. For example, WA_BENCH=doca,roteadores with
            // WA_BENCH_NODES=16,64 gives the jobs doca/16, doca/64, roteadores/16 and
            // roteadores/64. A non-numeric size throws here.
            for (String nodes : System.getenv().getOrDefault("WA_BENCH_NODES", "16").split(",")) {
                jobs.add(new Job(scenario, Integer.parseInt(nodes.trim())));
            }
        }
    }

    /** Se o banco foi pedido nesta execução. */
    static boolean enabled() {
        return SCENARIOS != null && !SCENARIOS.isBlank();
    }

    private static int intEnv(String name, int fallback) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? fallback : Integer.parseInt(value.trim());
    }

    @SubscribeEvent
    static void onStarted(ServerStartedEvent event) {
        if (!enabled()) {
            return;
        }
        // Only built when enabled, so SCENARIOS is non-null inside the constructor.
        run = new BenchRun(event.getServer());
        WirelessAutomate.LOGGER.info("Banco: {} trabalhos × {} repetições", run.jobs.size(), REPS);
    }

    @SubscribeEvent
    static void onTickPre(ServerTickEvent.Pre event) {
        if (run != null) {
            // The Pre-to-Post difference is the tick length that step receives.
            run.tickStart = System.nanoTime();
        }
    }

    @SubscribeEvent
    static void onTickPost(ServerTickEvent.Post event) {
        if (run != null) {
            // Kept in a local because run is nulled before finish runs.
            BenchRun current = run;
            long nanos = System.nanoTime() - current.tickStart;
            if (current.step(nanos)) {
                run = null;
                current.finish();
            }
        }
    }

    /** Um tick do banco; verdadeiro quando acabaram todos os trabalhos. */
    private boolean step(long tickNanos) {
        // An empty job list, for example when every scenario was skipped, ends the bench on the
        // first tick.
        if (job >= jobs.size()) {
            return true;
        }
        Job current = jobs.get(job);
        BenchScenario scenario = current.scenario();
        // Read after the tick, so these are the costs the engine and resonator profile report for
        // the tick just measured. Scenarios without resonators count 0 for them.
        long engine = NetworkManager.get().budget().lastUsedNanos();
        long resonator = scenario.resonators() ? ResonatorProfile.snapshot().lastManagerNanos() : 0;
        // Taken and reset together, so each work() duration lands in exactly one sample.
        long work = workNanos;
        workNanos = 0;
        // Incremented before the switch, so the first tick of a phase sees 1.
        phaseTick++;
        switch (phase) {
            case BASE -> {
                base.add(tickNanos);
                // The scene is built at the end of the TICKS-th empty tick.
                if (phaseTick >= TICKS) {
                    build(current);
                    next(Phase.SETTLE);
                }
            }
            case SETTLE -> {
                // SETTLE waits for settled() or gives up after SETTLE_MAX ticks. The tablet opens
                // only once this phase ends.
                if (settled() || phaseTick >= SETTLE_MAX) {
                    if (tablet != null) {
                        tablet.open();
                    }
                    next(Phase.WARMUP);
                }
            }
            case WARMUP -> {
                if (resonators != null) {
                    resonatorStats.warmup(tickNanos);
                }
                if (phaseTick >= WARMUP) {
                    if (dock != null) {
                        // The dock starts counting at the same tick that MEASURE begins.
                        dock.beginMeasure();
                    }
                    next(Phase.MEASURE);
                }
            }
            case MEASURE -> {
                mspt.add(tickNanos);
                mod.add(engine + resonator + work);
                if (resonators != null) {
                    resonatorStats.measure(phaseTick, tickNanos);
                    if (scenario == BenchScenario.RESONATORS_BREAK) {
                        // For example, TICKS=200 breaks the corners at measure tick 66 and
                        // restores them RESTORE_AFTER ticks later.
                        int breakAt = TICKS / 3;
                        if (phaseTick == breakAt) {
                            resonators.breakCorners();
                            resonatorStats.broke(phaseTick);
                        } else if (phaseTick == breakAt + BenchResonatorStats.RESTORE_AFTER) {
                            resonators.restoreCorners();
                        }
                    }
                }
                // endRep may advance the job. The return is true only after the last repetition of
                // the last job, and that tick skips work().
                if (phaseTick >= TICKS) {
                    endRep(current);
                    return job >= jobs.size();
                }
            }
        }
        // Checked after the switch, so the tick that builds the scene already runs work() with
        // phaseTick 0. Baseline ticks never carry bench-driven load.
        if (phase != Phase.BASE) {
            work();
        }
        return false;
    }

    private void next(Phase next) {
        phase = next;
        phaseTick = 0;
    }

    /** O trabalho que o banco faz no lugar dos jogadores, somado ao tempo do mod. */
    private void work() {
        long start = System.nanoTime();
        if (dock != null) {
            dock.offerOrders();
            // Every 20 ticks of the current phase, counted from the phase start.
            if (phaseTick % 20 == 0) {
                dock.recycle();
            }
        }
        if (resonators != null) {
            resonators.tune();
        }
        if (scene != null && phaseTick % 20 == 0) {
            scene.recycle();
        }
        if (tablet != null) {
            tablet.sync();
        }
        // Orders, tuning and the tablet's payload polling are all the mod's own work.
        workNanos = System.nanoTime() - start;
    }

    private boolean settled() {
        if (dock != null) {
            return dock.registered();
        }
        if (resonators != null) {
            // form runs only on the first settle tick, and success is checked from tick 2 onward.
            if (phaseTick == 1) {
                resonators.form();
            }
            return phaseTick > 1 && resonators.formed() == resonators.list.size();
        }
        // Every node's router entity must exist and be known to NetworkManager. An empty node list
        // counts as settled.
        if (scene != null) {
            for (BenchScene.Node node : scene.nodes) {
                if (scene.router(node) == null || !NetworkManager.get().contains(scene.router(node))) {
                    return false;
                }
            }
        }
        return true;
    }

    private void build(Job current) {
        BenchScenario scenario = current.scenario();
        BlockPos max;
        if (scenario.dock()) {
            // Every variant starts at ORIGIN. Chunks are forced before build so the blocks land in
            // loaded chunks.
            dock = new BenchDock(level, BenchScene.ORIGIN, current.nodes(), scenario == BenchScenario.DOCK_AE2);
            max = dock.max();
            force(max, true);
            dock.build();
        } else if (scenario.resonators()) {
            // Reset so that the resonator timings and stats cover only this repetition.
            ResonatorProfile.reset();
            resonatorStats.clear();
            boolean power = scenario == BenchScenario.RESONATORS_POWER;
            resonators = new BenchResonators(level, BenchScene.ORIGIN, current.nodes(), power, power);
            max = resonators.max();
            force(max, true);
            resonators.build();
        } else {
            scene = new BenchScene(level, scenario, current.nodes());
            max = scene.max();
            force(max, true);
            scene.build();
            if (scenario.tablet()) {
                tablet = new BenchTablet(scene);
            }
        }
    }

    /** Segura (ou solta) os chunks da cena. */
    private void force(BlockPos max, boolean forced) {
        BlockPos min = BenchScene.ORIGIN;
        // Converts to chunk coordinates with a one-chunk margin on every side. For example, x from
        // 1000 to 1016 gives chunks 62 to 63, so chunks 61 to 64 are forced.
        for (int x = (min.getX() >> 4) - 1; x <= (max.getX() >> 4) + 1; x++) {
            for (int z = (min.getZ() >> 4) - 1; z <= (max.getZ() >> 4) + 1; z++) {
                level.setChunkForced(x, z, forced);
            }
        }
    }

    private void endRep(Job current) {
        rep++;
        // rep is incremented first, so repetitions are numbered from 1.
        Rep result = new Rep(rep, base.mean(), mspt.mean(), mspt.percentile(99), mspt.max(), mod.mean());
        reps.add(result);
        String head = String.format(Locale.ROOT,
                "  %s n=%d rep %d: MSPT base %.3f ms, medido %.3f ms (Δ %.3f, p99 %.3f, máx %.3f), mod %.4f ms/tick",
                current.scenario().id, current.nodes(), rep, result.baseMsptMean() / 1e6, result.msptMean() / 1e6,
                result.costNanos() / 1e6, result.msptP99() / 1e6, result.msptMax() / 1e6, result.modMean() / 1e6);
        report.add(head);
        // Each builder is torn down and its chunks released using the same max they were forced
        // with.
        if (dock != null) {
            report.add(dock.repLine(rep, TICKS));
            dock.teardown();
            force(dock.max(), false);
        }
        if (resonators != null) {
            BenchResonatorStats.Rep stats = resonatorStats.finish(rep, resonators);
            resonatorReps.add(stats);
            report.add(BenchResonatorStats.repLine(stats));
            resonators.teardown();
            force(resonators.max(), false);
        }
        if (tablet != null) {
            report.add(tablet.payloadLine() + String.format(Locale.ROOT, " | %d bytes", tablet.bytes()));
            tablet.close();
        }
        if (scene != null) {
            scene.teardown();
            force(scene.max(), false);
        }
        // Everything is cleared and the phase returns to BASE, so each repetition measures its own
        // baseline with a fresh scene.
        dock = null;
        resonators = null;
        tablet = null;
        scene = null;
        base.clear();
        mspt.clear();
        mod.clear();
        resonatorStats.clear();
        next(Phase.BASE);
        // After REPS repetitions the job gets one summary row and the bench moves to the next job.
        if (rep >= REPS) {
            summary.add(summaryLine(current, reps));
            if (!resonatorReps.isEmpty()) {
                resonatorSummary.add(BenchResonatorStats.summaryLine(current, reps, resonatorReps));
            }
            reps.clear();
            resonatorReps.clear();
            rep = 0;
            job++;
        }
    }

    private static String summaryLine(Job job, List<Rep> reps) {
        // Each cell is the mean ± deviation across the job's repetitions, in ms.
        return String.format(Locale.ROOT, "| %s | %d | %d | %s | %s | %s | %s | %s | %s |",
                job.scenario().id, job.nodes(), reps.size(),
                pm(reps.stream().mapToDouble(r -> r.baseMsptMean() / 1e6).toArray(), 3),
                pm(reps.stream().mapToDouble(r -> r.msptMean() / 1e6).toArray(), 3),
                pm(reps.stream().mapToDouble(r -> r.costNanos() / 1e6).toArray(), 3),
                pm(reps.stream().mapToDouble(r -> r.msptP99() / 1e6).toArray(), 3),
                pm(reps.stream().mapToDouble(r -> r.msptMax() / 1e6).toArray(), 3),
                pm(reps.stream().mapToDouble(r -> r.modMean() / 1e6).toArray(), 4));
    }

    private static String pm(double[] values, int decimals) {
        double[] md = Samples.meanAndDeviation(values);
        // For example, decimals=3 gives the pattern "%.3f ± %.3f".
        String format = "%." + decimals + "f";
        return String.format(Locale.ROOT, format + " ± " + format, md[0], md[1]);
    }

    /** Grava o relatório e para o servidor. */
    private void finish() {
        List<String> lines = new ArrayList<>();
        lines.add("# Banco wirelessautomate");
        lines.add("");
        lines.add(String.format(Locale.ROOT, "%d repetições, %d ticks medidos, %d de aquecimento", REPS, TICKS, WARMUP));
        lines.add("");
        lines.add("| cenário | n | reps | MSPT base (ms) | MSPT medido (ms) | Δ MSPT (ms) | MSPT p99 | MSPT máx | mod (ms/tick) |");
        lines.add("|---|---|---|---|---|---|---|---|---|");
        lines.addAll(summary);
        if (!resonatorSummary.isEmpty()) {
            lines.add("");
            lines.add(BenchResonatorStats.SUMMARY_HEADER);
            lines.addAll(resonatorSummary);
        }
        lines.add("");
        lines.add("## Repetições");
        lines.addAll(report);
        // Logged as well as written, so the report still reaches the log if the file write fails.
        lines.forEach(WirelessAutomate.LOGGER::info);
        try {
            Files.write(Path.of(OUT), lines);
        } catch (IOException e) {
            WirelessAutomate.LOGGER.error("Banco: relatório não gravado em {}", OUT, e);
        }
        // Stops the server once the report is out, so the bench ends the run.
        server.halt(false);
    }
}
