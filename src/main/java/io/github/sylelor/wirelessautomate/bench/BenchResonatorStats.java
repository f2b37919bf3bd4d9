/*
 * Gathers the resonance layer's per-tick costs from ResonatorProfile snapshots into two sample
 * sets plus a few sums and maxima, then packs them into per-repetition records and report text. A
 * repetition calls clear, then warmup on each formation tick, then measure on each measured tick.
 * Once broke has stored the break tick, measure also keeps the worst tick time and revalidation
 * time in a window after the break and in a window after the restore, and it records the
 * formed-cage count just before the restore. finish reads the cage counts from BenchResonators
 * into a Rep, and repLine and summaryLine turn Reps into text, with summaryLine giving mean ±
 * deviation across repetitions.
 */
package io.github.sylelor.wirelessautomate.bench;

import io.github.sylelor.wirelessautomate.resonator.ResonatorProfile;

import java.util.List;
import java.util.Locale;

/**
 * Accumulates the cost of the resonance layer from its own hooks ({@link ResonatorProfile}): one
 * manager batch per tick and the revalidation time of the formed cages.
 *
 * <p>When the cages are broken mid-run and restored, the worst ticks and revalidations right after
 * the break and right after the restore are recorded, together with how many cages were still
 * formed just before the restore.
 */
final class BenchResonatorStats {

    /** Ticks after the break (and after the restore) in which the worst tick is measured. */
    static final int EVENT_WINDOW = 5;
    /** Ticks between the break and the restore. */
    static final int RESTORE_AFTER = 40;

    /** One repetition of a resonance scenario. */
    record Rep(int rep, double batchMean, long batchP99, long batchMax, double revalidationMean,
               long formationRevalidationNanos, long formationMsptMax,
               int formed, int total, double bufferFill,
               long breakMsptMax, long breakRevalidationMax,
               long restoreMsptMax, long restoreRevalidationMax,
               int formedAfterBreak) {
    }

    /**
     * Manager batch nanoseconds, one sample per measured tick; revalidation below gets one sample
     * per tick as well.
     */
    private final Samples batch = new Samples();
    private final Samples revalidation = new Samples();
    /**
     * Sum of revalidation nanoseconds over the warmup ticks, kept apart from the revalidation
     * samples.
     */
    private long formationRevalidation;
    private long formationMspt;
    /**
     * Negative means no break has been marked, so measure only takes samples and skips the event
     * windows.
     */
    private int breakTick = -1;
    private long breakMspt;
    private long breakRevalidation;
    private long restoreMspt;
    private long restoreRevalidation;
    /**
     * Stays -1 unless a measured tick fell exactly RESTORE_AFTER - 1 ticks after the break;
     * repLine and summaryLine use a non-negative value to decide whether to print the event
     * columns.
     */
    private int formedAfterBreak = -1;

    /**
     * Resets every field so one instance can serve several repetitions; breakTick must go back to
     * -1, or the next repetition would measure event windows against the previous break.
     */
    void clear() {
        batch.clear();
        revalidation.clear();
        formationRevalidation = 0;
        formationMspt = 0;
        breakTick = -1;
        breakMspt = 0;
        breakRevalidation = 0;
        restoreMspt = 0;
        restoreRevalidation = 0;
        formedAfterBreak = -1;
    }

    /** Builds the cages: these revalidations belong to formation and do not enter any average. */
    void warmup(long tickNanos) {
        // Revalidation time is summed here, while the tick time just below keeps only the largest
        // value.
        formationRevalidation += ResonatorProfile.snapshot().lastRevalidationNanos();
        formationMspt = Math.max(formationMspt, tickNanos);
    }

    void measure(int phaseTick, long tickNanos) {
        ResonatorProfile.Snapshot snapshot = ResonatorProfile.snapshot();
        batch.add(snapshot.lastManagerNanos());
        revalidation.add(snapshot.lastRevalidationNanos());

        if (breakTick < 0) {
            return;
        }
        // Example with breakTick = 100: ticks 101–105 feed the break maxima (after 1..5), tick 139
        // stores the formed count (after 39), and ticks 141–145 feed the restore maxima
        // (afterRestore 1..5); the break tick itself (after 0) is left out of the window.
        int after = phaseTick - breakTick;
        if (after > 0 && after <= EVENT_WINDOW) {
            breakMspt = Math.max(breakMspt, tickNanos);
            breakRevalidation = Math.max(breakRevalidation, snapshot.lastRevalidationNanos());
        }
        // Read on the last tick before the restore, if the restore comes RESTORE_AFTER ticks after
        // the break, to show how many cages stayed formed while the corners were missing.
        if (after == RESTORE_AFTER - 1) {
            formedAfterBreak = snapshot.formed();
        }
        int afterRestore = after - RESTORE_AFTER;
        if (afterRestore > 0 && afterRestore <= EVENT_WINDOW) {
            restoreMspt = Math.max(restoreMspt, tickNanos);
            restoreRevalidation = Math.max(restoreRevalidation, snapshot.lastRevalidationNanos());
        }
    }

    /** Marks the element break (on every cage at once). */
    void broke(int phaseTick) {
        breakTick = phaseTick;
    }

    /**
     * Cage counts, total and buffer fill are read from resonators at the moment of the call, not
     * sampled during the run.
     */
    Rep finish(int rep, BenchResonators resonators) {
        return new Rep(rep, batch.mean(), batch.percentile(99), batch.max(), revalidation.mean(),
                formationRevalidation, formationMspt,
                resonators.formed(), resonators.list.size(), resonators.bufferFill(),
                breakMspt, breakRevalidation, restoreMspt, restoreRevalidation, formedAfterBreak);
    }

    static String repLine(Rep r) {
        String line = String.format(Locale.ROOT,
                "    Ressonador, rep %d: gerenciador %.4f ms/tick (p99 %.4f, máx %.4f)"
                        + " | revalidações %.4f ms/tick | montados %d/%d, buffer médio %.1f%%"
                        + " | montagem: %.3f ms de revalidação, tick máx %.3f ms",
                r.rep(), ms(r.batchMean()), ms(r.batchP99()), ms(r.batchMax()),
                ms(r.revalidationMean()), r.formed(), r.total(), 100.0 * r.bufferFill(),
                ms(r.formationRevalidationNanos()), ms(r.formationMsptMax()));
        // Without a recorded formed-after-break count the event part is left off, so repetitions
        // with no break print only the base figures.
        if (r.formedAfterBreak() < 0) {
            return line;
        }
        return line + String.format(Locale.ROOT,
                " | evento: quebra tick máx %.3f ms (revalidação %.3f ms, montados depois %d/%d),"
                        + " volta tick máx %.3f ms (revalidação %.3f ms)",
                ms(r.breakMsptMax()), ms(r.breakRevalidationMax()),
                r.formedAfterBreak(), r.total(),
                ms(r.restoreMsptMax()), ms(r.restoreRevalidationMax()));
    }

    /**
     * 18 columns, matching the 18 placeholders filled by summaryLine.
     */
    static final String SUMMARY_HEADER =
            "| cenário | n | reps | MSPT base (ms) | MSPT medido (ms) | Δ MSPT (ms) | MSPT p99 | MSPT máx"
                    + " | mod (ms/tick) | Ressonador (ms/tick) | Ressonador p99 | Ressonador máx | buffer médio (%)"
                    + " | montagem (ms) | quebra: tick máx (ms) | quebra: revalidação (ms)"
                    + " | volta: tick máx (ms) | volta: revalidação (ms) |\n"
                    + "|---|---|---|---|---|---|---|---|---|---|---|---|---|---|---|---|---|---|";

    /** One row of the report: means with deviation across repetitions. */
    static String summaryLine(BenchRun.Job job, List<BenchRun.Rep> reps, List<Rep> resonator) {
        // The event columns appear if any repetition has an event; repetitions without one then
        // add their zero maxima to the mean, and with no event at all each column shows a dash.
        boolean event = resonator.stream().anyMatch(r -> r.formedAfterBreak() >= 0);
        return String.format(Locale.ROOT,
                "| %s | %d | %d | %s | %s | %s | %s | %s | %s | %s | %s | %s | %s | %s | %s | %s | %s | %s |",
                job.scenario().id, job.nodes(), reps.size(),
                pm(reps.stream().mapToDouble(r -> ms(r.baseMsptMean())).toArray(), 3),
                pm(reps.stream().mapToDouble(r -> ms(r.msptMean())).toArray(), 3),
                pm(reps.stream().mapToDouble(r -> ms(r.costNanos())).toArray(), 3),
                pm(reps.stream().mapToDouble(r -> ms(r.msptP99())).toArray(), 3),
                pm(reps.stream().mapToDouble(r -> ms(r.msptMax())).toArray(), 3),
                pm(reps.stream().mapToDouble(r -> ms(r.modMean())).toArray(), 4),
                pm(resonator.stream().mapToDouble(r -> ms(r.batchMean())).toArray(), 4),
                pm(resonator.stream().mapToDouble(r -> ms(r.batchP99())).toArray(), 4),
                pm(resonator.stream().mapToDouble(r -> ms(r.batchMax())).toArray(), 3),
                pm(resonator.stream().mapToDouble(r -> 100.0 * r.bufferFill()).toArray(), 1),
                pm(resonator.stream().mapToDouble(r -> ms(r.formationRevalidationNanos())).toArray(), 2),
                event ? pm(resonator.stream().mapToDouble(r -> ms(r.breakMsptMax())).toArray(), 2) : "—",
                event ? pm(resonator.stream().mapToDouble(r -> ms(r.breakRevalidationMax())).toArray(), 2) : "—",
                event ? pm(resonator.stream().mapToDouble(r -> ms(r.restoreMsptMax())).toArray(), 2) : "—",
                event ? pm(resonator.stream().mapToDouble(r -> ms(r.restoreRevalidationMax())).toArray(), 2) : "—");
    }

    private static String pm(double[] values, int decimals) {
        // Index 0 is taken as the mean and index 1 as the deviation.
        double[] md = Samples.meanAndDeviation(values);
        // With decimals = 3 the pattern becomes "%.3f ± %.3f", so mean 1.23456 and deviation 0.1
        // print as "1.235 ± 0.100".
        String format = "%." + decimals + "f";
        return String.format(Locale.ROOT, format + " ± " + format, md[0], md[1]);
    }

    /**
     * Nanoseconds to milliseconds: 2,500,000 ns becomes 2.5 ms; long arguments are widened to
     * double.
     */
    private static double ms(double nanos) {
        return nanos / 1e6;
    }
}
