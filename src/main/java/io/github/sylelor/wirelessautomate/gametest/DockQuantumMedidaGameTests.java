/*
 * Generates the Dock quantum-computer measurement tests, and returns an empty list unless the
 * environment flag is 1, Ae2DockGameTests allows it and both mods are loaded. It adds a warm-up
 * run, then REPS alternating pairs of full-computer and core-only runs at speed 2560, then one
 * full-computer run at 256. Each test runs job, which drives a DockQuantumMedida through a timed
 * sequence of setup, measurement and report.
 */
package io.github.sylelor.wirelessautomate.gametest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/*
 * Medidas da Doca com o computador quântico do advanced_ae. Só aparecem com WA_DOCK_MEDIDA=1 e com
 * mekanism e advanced_ae carregados.
 */
@GameTestHolder(DockQuantumMedidaGameTests.NAMESPACE)
@PrefixGameTestTemplate(false)
public final class DockQuantumMedidaGameTests {

    static final String NAMESPACE = "wirelessautomate_ae2medida";

    /**
     * Read once when the class loads; changing the variable later has no effect.
     */
    private static final boolean ENABLED = "1".equals(System.getenv("WA_DOCK_MEDIDA"));

    private static final int REPS = 3;
    /** Ticks que a medida espera antes de relatar mesmo sem terminar. */
    private static final int JOB_LIMIT = 6_000;
    private static final int FAST = 2560;

    private DockQuantumMedidaGameTests() {
    }

    @GameTestGenerator
    public static Collection<TestFunction> medidas() {
        List<TestFunction> tests = new ArrayList<>();
        if (!ENABLED || !Ae2DockGameTests.enabled()
                || !ModList.get().isLoaded("mekanism") || !ModList.get().isLoaded("advanced_ae")) {
            return tests;
        }

        // O primeiro teste paga o aquecimento, fora das amostras.
        tests.add(test("aquece", 1, helper -> job(helper, "aquece", 2560, true)));
        // Full and core runs alternate within each rep, so both configurations are sampled across
        // the same stretch of the session.
        for (int rep = 1; rep <= REPS; rep++) {
            final int r = rep;
            tests.add(test("q7_" + FAST, r, helper -> job(helper, "q7_" + FAST, FAST, true)));
            tests.add(test("core_" + FAST, r, helper -> job(helper, "core_" + FAST, FAST, false)));
        }
        tests.add(test("q7_" + DockQuantumMedida.PER_JOB, 1,
            helper -> job(helper, "q7_" + DockQuantumMedida.PER_JOB, DockQuantumMedida.PER_JOB, true)));
        return tests;
    }

    private static TestFunction test(String name, int rep, Consumer<GameTestHelper> body) {
        // For example "dockquantum_q7_2560_2"; the rep number keeps repeated names distinct.
        String id = "dockquantum_" + name + "_" + rep;
        // The timeout of JOB_LIMIT + 400 = 6400 ticks leaves room for setup steps before the
        // measuring loop's 6000-tick cap.
        return new TestFunction("wirelessautomate_" + id, id, NAMESPACE + ":cubo11", JOB_LIMIT + 400, 0L, true, body);
    }

    private static void job(GameTestHelper helper, String name, int speed, boolean fullComputer) {
        DockQuantumMedida medida = new DockQuantumMedida(helper, speed, fullComputer);
        // Single-element arrays let the lambdas write state, since captured locals must be
        // effectively final.
        Object[] plan = new Object[1];
        final int[] step = {0};
        helper.startSequence()
            .thenWaitUntil(medida.scene::registered)
            .thenExecute(medida.scene::link)
            .thenWaitUntil(medida::ready)
            .thenExecute(medida::stock)
            .thenIdle(2)
            .thenExecute(() -> plan[0] = medida.plan())
            .thenWaitUntil(() -> helper.assertTrue(Ae2TestSupport.planned(plan[0]), "calculando"))
            .thenExecute(() -> medida.submit(plan[0]))
            .thenWaitUntil(() -> {
                // thenWaitUntil reruns this lambda each tick until it stops throwing, so each run
                // is one measured tick. Throwing "medindo" keeps the loop waiting until the job is
                // done or step reaches JOB_LIMIT, and report then runs either way.
                step[0]++;
                medida.tick();
                if (!medida.done() && step[0] < JOB_LIMIT) {
                    throw new GameTestAssertException("medindo");
                }
            })
            .thenExecute(() -> medida.report(name))
            .thenSucceed();
    }
}
