/*
 * Generates optional AE2 dock measurement game tests, one per named case. Each test drives a
 * DockDefinitivoMedida through a fixed tick sequence: wait for registration, link, wait until
 * ready, stock, plan a job, submit it, tick until done or a step cap, then report. Environment
 * variables switch the batch on and select cases.
 */
package io.github.sylelor.wirelessautomate.gametest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("wirelessautomate_ae2medida")
@PrefixGameTestTemplate(false)
public final class DockDefinitivoMedidaGameTests {
private static final String MODE = System.getenv("WA_DOCK_MEDIDA");
/**
 * Only the exact values "1" or "definitivo" enable the batch; an unset variable gives null and
 * leaves it off.
 */
private static final boolean ENABLED = Objects.equals(MODE, "1") || Objects.equals(MODE, "definitivo");
/**
 * Comma-separated case names; null or blank keeps every case.
 */
private static final String CASES = System.getenv("WA_DOCK_MEDIDA_CASOS");
/**
 * Step cap for the measuring loop, leaving 400 of the 6,400 timeout ticks for the earlier stages.
 */
private static final int JOB_LIMIT = 6_000;
private static final int PATTERN = 4_096;
private static final long MILLION = 1_000_000L;

private DockDefinitivoMedidaGameTests() {
}

@GameTestGenerator
public static Collection<TestFunction> medidas() {
    List<TestFunction> tests = new ArrayList<>();
    // An empty list registers no tests, so the batch is skipped without the switch, the AE2 dock
    // gate or the mekanism_extras mod.
    if (!ENABLED || !Ae2DockGameTests.enabled() || !ModList.get().isLoaded("mekanism_extras")) {
        return tests;
    }
    add(tests, "aquece", helper -> job(helper, "aquece", 1, PATTERN, 200_000L, false));
    add(tests, "um_cpu16", helper -> job(helper, "um_cpu16", 1, PATTERN, MILLION, false));
    add(tests, "cinco_cpu16", helper -> job(helper, "cinco_cpu16", 5, PATTERN, MILLION, false));
    add(tests, "um_q7", helper -> job(helper, "um_q7", 1, PATTERN, MILLION, true));
    add(tests, "cinco_q7", helper -> job(helper, "cinco_q7", 5, PATTERN, MILLION, true));
    add(tests, "grande_131072", helper -> job(helper, "grande_131072", 1, 131_072, 262_144L, false));
    add(tests, "grande_524288", helper -> job(helper, "grande_524288", 1, 524_288, 524_288L, false));
    return tests;
}

private static void add(List<TestFunction> tests, String name, Consumer<GameTestHelper> body) {
    // Names are split on commas without trimming, so "um_q7, cinco_q7" would not select cinco_q7.
    if (CASES != null && !CASES.isBlank() && !List.of(CASES.split(",")).contains(name)) return;
    String id = "dockdefinitivo_" + name;
    // Batch name, test name, structure template, 6,400-tick timeout, no setup ticks, required.
    tests.add(new TestFunction(
        "wirelessautomate_" + id, id, "wirelessautomate_ae2medida:cubo11",
        6_400, 0L, true, body));
}

private static void job(GameTestHelper helper, String name, int factories, int perJob,
                        long target, boolean quantum) {
    DockDefinitivoMedida medida = new DockDefinitivoMedida(helper, factories, perJob, target, quantum);
    // One-element arrays carry the plan and step count between stages, since lambdas can only
    // capture effectively final locals.
    Object[] plan = new Object[1];
    int[] step = new int[1];
    helper.startSequence()
        .thenWaitUntil(medida::registered)
        .thenExecute(medida::link)
        .thenWaitUntil(medida::ready)
        .thenExecute(medida::stock)
        .thenIdle(2)
        .thenExecute(() -> plan[0] = medida.plan())
        .thenWaitUntil(() -> helper.assertTrue(Ae2TestSupport.planned(plan[0]), "calculando"))
        .thenExecute(() -> medida.submit(plan[0]))
        .thenWaitUntil(() -> {
            // keeps ticking until the job finishes or the step limit is reached
            step[0]++;
            // The thrown assertion makes the sequence retry next tick, so one step runs per tick
            // until done() holds or 6,000 steps pass; the report runs either way.
            medida.tick();
            if (!medida.done() && step[0] < JOB_LIMIT) throw new GameTestAssertException("medindo");
        })
        .thenExecute(() -> medida.report(name))
        .thenSucceed();
}
}
