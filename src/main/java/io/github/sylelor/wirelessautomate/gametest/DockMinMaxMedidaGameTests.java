/*
 * Generates Dock throughput tests only when the environment variable is "1"; otherwise the
 * generator returns no tests. Each case builds a `DockMinMaxMedida` scene and runs it in a
 * GameTest sequence. A throw inside `thenWaitUntil` makes the step repeat on the next tick, so
 * each retry works as one world tick, with a step counter deciding when to start measuring and
 * when to stop. Control cases drive the factories directly. Window cases warm up and then measure
 * a fixed span. Job cases measure from the start until the quota comes back or the tick limit is
 * reached.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterTier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Medidas de vaz\u00e3o da Doca, geradas s\u00f3 com a vari\u00e1vel de ambiente
 * {@code WA_DOCK_MEDIDA=1}. Cada caso registra o resultado no log.
 *
 * <ul>
 *   <li>{@code c*} -- o controle: as fabricas aceleradas sem a Doca.</li>
 *   <li>{@code u*}, {@code b*}, {@code a*}, {@code e*} -- a Doca numa janela
 *       medida, por tier.</li>
 *   <li>{@code job*} -- a Doca at\u00e9 devolver uma cota de ordens.</li>
 * </ul>
 */
@GameTestHolder("wirelessautomate_chemicals")
@PrefixGameTestTemplate(false)
public final class DockMinMaxMedidaGameTests {

    /**
     * Read once when the class loads; changing the variable later has no effect.
     */
    private static final boolean ENABLED = "1".equals(System.getenv("WA_DOCK_MEDIDA"));

    /** Repeti\u00e7\u00f5es por caso. */
    private static final int REPS = 3;

    /** Ticks de aquecimento antes da janela medida. */
    private static final int WARM = 100;
    /**
     * Length of the measured window in ticks; with WARM that gives a 900-tick loop.
     */
    private static final int MEASURE = 800;

    /** Cota do lote: 391 ordens de 256 itens = 100096 itens. */
    private static final int JOB_ORDERS = 391;

    /** Limite do modo de trabalho: 6000 ticks = 300 s. */
    private static final int JOB_LIMIT = 6000;

    private DockMinMaxMedidaGameTests() {
    }

    @GameTestGenerator
    public static Collection<TestFunction> medidas() {
        List<TestFunction> tests = new ArrayList<>();
        if (!ENABLED) {
            return tests;
        }
        // Each repetition adds 10 control and ultimate cases, 2 jobs and 3 tier cases, so 15;
        // three repetitions give 45. The single 2560-speed cases add 8 more, for 53 in total.
        for (int rep = 1; rep <= REPS; rep++) {
            for (int speed : new int[] {8, 32, 128, 256, 512}) {
                tests.add(test("c" + speed, rep, h -> control(h, "c" + speed, speed)));
                tests.add(test("u" + speed, rep, h -> run(h, "u" + speed, RouterTier.ULTIMATE, speed)));
            }
            tests.add(test("job256x4", rep, JOB_LIMIT, h -> job(h, "job256x4", 256, 4)));
            tests.add(test("job256x1", rep, JOB_LIMIT, h -> job(h, "job256x1", 256, 1)));
            tests.add(test("b256", rep, h -> run(h, "b256", RouterTier.BASIC, 256)));
            tests.add(test("a256", rep, h -> run(h, "a256", RouterTier.ADVANCED, 256)));
            tests.add(test("e256", rep, h -> run(h, "e256", RouterTier.ELITE, 256)));
        }
        int fast = 2560;
        tests.add(test("c" + fast, 1, h -> control(h, "c" + fast, fast)));
        tests.add(test("u" + fast + "x32", 1, h -> run(h, "u" + fast + "x32", RouterTier.ULTIMATE, fast, 32)));
        // Canais (pushes) variados com a velocidade fixa.
        for (int pushes : new int[] {1, 4, 7, 8, 12, 32}) {
            tests.add(test("job" + fast + "x" + pushes, 1, JOB_LIMIT,
                    h -> job(h, "job" + fast + "x" + pushes, fast, pushes)));
        }
        return tests;
    }

    /**
     * Window and control cases get the warm-up plus measured ticks as their length.
     */
    private static TestFunction test(String name, int rep, Consumer<GameTestHelper> body) {
        return test(name, rep, MEASURE + WARM, body);
    }

    private static TestFunction test(String name, int rep, int ticks, Consumer<GameTestHelper> body) {
        // The repetition number is in the id, so each repetition gets its own test name.
        String id = "dockmedida_" + name + "_" + rep;
        // The time limit is the given length plus 100 ticks, with no setup ticks. Every test is
        // required and uses the shared empty structure.
        return new TestFunction(
                "wirelessautomate_" + id,
                id,
                "wirelessautomate_chemicals:empty11",
                ticks + 100,
                0L,
                true,
                helper -> {
                    // With chemical tests disabled the case passes without building anything.
                    if (!ChemicalTestTanks.enabled()) {
                        helper.succeed();
                        return;
                    }
                    body.accept(helper);
                });
    }

    private static void run(GameTestHelper helper, String name, RouterTier tier, int speed) {
        run(helper, name, tier, speed, DockMinMaxMedida.PUSHES);
    }

    /** A janela medida, para qualquer n\u00famero de canais. */
    private static void run(GameTestHelper helper, String name, RouterTier tier, int speed, int pushes) {
        DockMinMaxMedida scene = new DockMinMaxMedida(helper, tier, speed);
        scene.pushes = pushes;
        // A one-element array lets the lambda keep a counter it can change.
        int[] step = {0};
        helper.startSequence()
                .thenWaitUntil(scene::registered)
                .thenExecute(scene::link)
                .thenWaitUntil(() -> {
                    step[0]++;
                    // At step WARM the baseline is captured and that tick still runs unmeasured.
                    // Steps WARM+1 through 900 are measured, exactly MEASURE ticks. The loop ends
                    // at step 900 because the throw is skipped.
                    if (step[0] == WARM) {
                        scene.startMeasure();
                    }
                    scene.tick(step[0] > WARM);
                    if (step[0] < MEASURE + WARM) {
                        throw new GameTestAssertException("medindo");
                    }
                })
                .thenExecute(() -> scene.report(name))
                .thenSucceed();
    }

    /**
     * Roda at\u00e9 a Doca devolver a cota inteira ou at\u00e9 o limite de ticks.
     */
    private static void job(GameTestHelper helper, String name, int speed, int pushes) {
        DockMinMaxMedida scene = new DockMinMaxMedida(helper, RouterTier.ULTIMATE, speed);
        scene.pushes = pushes;
        int[] step = {0};
        helper.startSequence()
                .thenWaitUntil(scene::registered)
                .thenExecute(() -> {
                    scene.link();
                    // The quota is set before the first tick, and measuring starts at once with no
                    // warm-up.
                    scene.jobLeft = JOB_ORDERS;
                    scene.startMeasure();
                })
                .thenWaitUntil(() -> {
                    step[0]++;
                    scene.tick(true);
                    // Stops when 391 × 256 = 100096 items have come back or after JOB_LIMIT steps,
                    // whichever happens first; widening to long keeps the product from
                    // overflowing.
                    if (scene.returnedSince() < (long) JOB_ORDERS * 256
                            && step[0] < JOB_LIMIT) {
                        throw new GameTestAssertException("medindo");
                    }
                })
                .thenExecute(() -> scene.report(name))
                .thenSucceed();
    }

    private static void control(GameTestHelper helper, String name, int speed) {
        DockMinMaxMedida scene = new DockMinMaxMedida(helper, RouterTier.ULTIMATE, speed);
        int[] step = {0};
        helper.startSequence()
                .thenExecute(() -> {
                    // No Dock wait or link here. The factories are only prepared, and `idealTick`
                    // feeds them directly.
                    for (BlockPos rel : scene.factories) {
                        ChemicalTestSupport.mekanismSides(
                                helper.getLevel().getBlockEntity(helper.absolutePos(rel)));
                    }
                })
                .thenWaitUntil(() -> {
                    step[0]++;
                    scene.idealTick(step[0] > WARM);
                    if (step[0] < MEASURE + WARM) {
                        throw new GameTestAssertException("medindo");
                    }
                })
                .thenExecute(() -> scene.reportIdeal(name))
                .thenSucceed();
    }

}
