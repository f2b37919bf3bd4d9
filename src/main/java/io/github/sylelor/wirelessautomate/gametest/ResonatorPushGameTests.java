/*
 * Game tests for how the Armilar's energy port pushes each tick's generation into a neighbour.
 * Each test builds an Armilar, tunes the core, inserts crystals and puts a test sink one block
 * east of the port. It then samples the sink's counters once per tick and compares each tick's
 * change with `generationPerTick`. State the sequence lambdas need across steps lives in
 * one-element arrays. The first sample of every run is left out of the score, so a run of `ticks`
 * samples must score `ticks - 1`. Sinks are looked up in `TestEnergySinks` by absolute position,
 * and each test forgets its positions when done.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorMembers;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * O empurrão de energia da Armilar Ressonante pela Porta: o que a geração de um tick entrega aos
 * receptores ao lado, em FE ou em long, e quem não pode receber.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorPushGameTests {

    /**
     * Holds only static test methods and is never instantiated.
     */
    private ResonatorPushGameTests() {}

    /**
     * Positions relative to the test structure, shared with the other resonator tests so the port
     * lands at the same spot for every layout built from `ORIGIN`.
     */
    private static final BlockPos ORIGIN = ResonatorTestSupport.ORIGIN;
    private static final BlockPos ENERGY_PORT = ResonatorTestSupport.ENERGY_PORT;
    /**
     * The sink spot, one block east of the port; in the last test a piece of a second Armilar sits
     * here instead.
     */
    private static final BlockPos OUTSIDE = ENERGY_PORT.east();

    /**
     * Idle ticks between placing a sink and the first sample.
     */
    private static final int WARM = 3;

    /**
     * Sets station and dial to the same value; each test calls this before inserting a crystal and
     * reading `generationPerTick`.
     */
    private static void tuned(ResonanceCoreBlockEntity core) {
        core.setStationForTest(98.0D);
        core.setDial(98.0D);
    }

    /**
     * Um receptor FE ao lado da Porta recebe a geração inteira de um tick, tick após tick.
     */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void receptorAoLadoRecebeACadaTick(GameTestHelper helper) {
        // `build` returns the core position in structure coordinates, the form that `core` and
        // `assertFormed` take.
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN, ResonatorTestSupport.Layout.ARMILAR,
                RouterTier.BASIC);
        // `TestEnergySinks` is keyed by absolute position, while `helper.setBlock` below takes the
        // relative `OUTSIDE`, so both forms are kept.
        BlockPos sinkAt = helper.absolutePos(OUTSIDE);

        // One-element arrays act as mutable cells, because the sequence lambdas may only capture
        // effectively final locals.
        long[] perTick = new long[1];
        long[] last = new long[1];
        int[] served = new int[1];
        int[] seen = new int[1];
        TestEnergySinks.FeSink[] sink = new TestEnergySinks.FeSink[1];
        // 30 samples, of which the first is skipped, so 29 must match.
        int ticks = 30;

        // Steps run in order: wait for formation, set up, idle `WARM` ticks, sample once per tick
        // for `ticks` ticks, then assert.
        helper.startSequence()
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, true))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    tuned(core);
                    // `insertCrystal` returns what it did not take, so an empty stack means the
                    // crystal was fully accepted.
                    helper.assertTrue(core.insertCrystal(ResonatorTestSupport.crystal(false, 1_000_000)).isEmpty(),
                            "o cristal não entrou");
                    // Read after the crystal is in, since the generation depends on it; this is
                    // the exact per-tick delta the samples must show.
                    perTick[0] = core.generationPerTick();
                    helper.assertTrue(perTick[0] > 0, "sem geração");
                    // Clears any sink recorded here by an earlier test before the new block is
                    // placed and looked up.
                    TestEnergySinks.forget(sinkAt);
                    helper.setBlock(OUTSIDE, TestEnergySinks.FE_SINK.defaultBlockState());
                    sink[0] = TestEnergySinks.fe(sinkAt);
                })
                .thenIdle(WARM)
                .thenExecuteFor(ticks, () -> {
                    // a cada medição sai o delta desde a anterior; a primeira medição não entra no placar
                    long delta = sink[0].received - last[0];
                    // `last` is updated on every sample, including the skipped one, so each later
                    // delta covers exactly one tick.
                    last[0] = sink[0].received;
                    // `seen[0]++ > 0` is false only on the first sample, whose delta counts from
                    // zero and so covers every tick since the sink was placed, not one.
                    if (seen[0]++ > 0 && delta == perTick[0]) {
                        served[0]++;
                    }
                })
                .thenExecute(() -> {
                    // Every scored tick must have delivered the full generation, with no tick
                    // short.
                    helper.assertValueEqual(served[0], ticks - 1,
                            "ticks em que o receptor recebeu a geração de um tick");
                    // The chamber view's flow array must hold one entry, and it must be lit (above
                    // zero) once energy has been pushed.
                    byte[] flows = ChamberView.of(ResonatorTestSupport.core(helper, corePos), -1L).flows();
                    helper.assertTrue(flows.length == 1 && flows[0] > 0,
                            "a faixa de vazão não acendeu com o empurrão: " + Arrays.toString(flows));
                    // Drops this position from the sink registry so later tests start with fresh
                    // counters.
                    TestEnergySinks.forget(sinkAt);
                })
                .thenSucceed();
    }

    /**
     * Com todas as câmaras no cristal de Tier 4, a geração passa de {@link Integer#MAX_VALUE} por tick, e o
     * receptor long a recebe inteira numa única chamada por tick.
     */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void capabilityLongEntregaMaisQueIntNumTick(GameTestHelper helper) {
        // The ULTIMATE tier is needed so that full chambers can generate more than an int per
        // tick.
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN, ResonatorTestSupport.Layout.ARMILAR,
                RouterTier.ULTIMATE);
        BlockPos sinkAt = helper.absolutePos(OUTSIDE);

        long[] perTick = new long[1];
        long[] last = new long[1];
        int[] lastCalls = new int[1];
        int[] served = new int[1];
        int[] seen = new int[1];
        // A sink that counts both energy received as a long and the number of calls made.
        TestEnergySinks.BulkSink[] sink = new TestEnergySinks.BulkSink[1];
        // 5 samples, 4 scored.
        int ticks = 5;

        helper.startSequence()
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, true))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    tuned(core);
                    // Fills every chamber the core reports, so an ULTIMATE crystal must be
                    // accepted into each one.
                    for (int i = 0; i < core.chambers(); i++) {
                        ItemStack stack = new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.ULTIMATE).get());
                        helper.assertTrue(core.insertCrystal(stack).isEmpty(), "o cristal " + i + " não entrou");
                    }
                    perTick[0] = core.generationPerTick();
                    // Above `Integer.MAX_VALUE`, one tick's generation cannot fit in a single
                    // int-sized transfer, which is what the long path is tested for.
                    helper.assertTrue(perTick[0] > Integer.MAX_VALUE,
                            "a geração não passa do int: " + perTick[0]);
                    // The generation must also stay within the core's per-tick output cap, or the
                    // expected delta would not be the full generation.
                    helper.assertTrue(perTick[0] <= core.maxOutput(),
                            "a geração passa do máximo por tick");
                    TestEnergySinks.forget(sinkAt);
                    helper.setBlock(OUTSIDE, TestEnergySinks.BULK_SINK.defaultBlockState());
                    sink[0] = TestEnergySinks.bulk(sinkAt);
                })
                .thenIdle(WARM)
                .thenExecuteFor(ticks, () -> {
                    // o delta e as chamadas são medidos desde a mesma medição anterior
                    long delta = sink[0].received - last[0];
                    // Calls are diffed against the same previous sample as `received`, so both
                    // describe the same tick.
                    int calls = sink[0].calls - lastCalls[0];
                    last[0] = sink[0].received;
                    lastCalls[0] = sink[0].calls;
                    // A tick scores only if the whole generation arrived in exactly one call.
                    if (seen[0]++ > 0 && delta == perTick[0] && calls == 1) {
                        served[0]++;
                    }
                })
                .thenExecute(() -> {
                    // Each of the 4 scored ticks must have been one long call carrying the full
                    // generation.
                    helper.assertValueEqual(served[0], ticks - 1,
                            "ticks em que uma chamada long entregou a geração de um tick, acima do int");
                    TestEnergySinks.forget(sinkAt);
                })
                .thenSucceed();
    }

    /**
     * O teto é de chamadas, não de FE: com o receptor aceitando um décimo da geração por chamada, cada tick
     * faz o número máximo de chamadas, o resto fica no buffer, e buffer mais recebido sobem a geração de
     * cada tick.
     */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void tetoDeChamadasFENaoPerdeEnergia(GameTestHelper helper) {
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN, ResonatorTestSupport.Layout.ARMILAR,
                RouterTier.BASIC);
        BlockPos sinkAt = helper.absolutePos(OUTSIDE);

        long[] perTick = new long[1];
        long[] lastTotal = new long[1];
        // Previous sink total, kept apart from `lastTotal`, which also includes the core's buffer.
        long[] lastReceived = new long[1];
        int[] lastCalls = new int[1];
        // Ticks where buffer plus delivered rose by exactly one tick's generation.
        int[] conserved = new int[1];
        // Ticks where the sink saw exactly `maxCalls` calls, each of `perCall`.
        int[] capped = new int[1];
        int[] seen = new int[1];
        TestEnergySinks.FeSink[] sink = new TestEnergySinks.FeSink[1];
        int ticks = 20;
        // With each call taking a tenth of the generation, 4 calls deliver 40% and the rest must
        // stay in the buffer.
        int maxCalls = 4; // chamadas FE esperadas por tick

        helper.startSequence()
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, true))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    tuned(core);
                    helper.assertTrue(core.insertCrystal(ResonatorTestSupport.crystal(false, 1_000_000)).isEmpty(),
                            "o cristal não entrou");
                    perTick[0] = core.generationPerTick();
                    // A floor of 100 keeps `perTick / 10` at 10 or more, so each call moves a real
                    // amount.
                    helper.assertTrue(perTick[0] >= 100, "geração pequena demais para o teste: " + perTick[0]);
                    // cada chamada aceita um décimo da geração de um tick
                    TestEnergySinks.forget(sinkAt);
                    helper.setBlock(OUTSIDE, TestEnergySinks.FE_SINK.defaultBlockState());
                    sink[0] = TestEnergySinks.fe(sinkAt);
                    // Truncating division: a generation of 1005 gives 100 per call, so 4 calls
                    // move 400 and 605 goes to the buffer each tick.
                    sink[0].perCall = (int) (perTick[0] / 10);
                })
                .thenIdle(WARM)
                .thenExecuteFor(ticks, () -> {
                    // buffer mais recebido tem de subir exatamente a geração de um tick
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    // Energy is conserved when buffer plus delivered grows by the generation;
                    // energy moved from buffer to sink leaves the sum unchanged.
                    long total = core.energy() + sink[0].received;
                    if (seen[0]++ > 0) {
                        // For example, a generation of 1000 with 400 delivered must raise the
                        // buffer by 600, so the sum rises by 1000.
                        if (total - lastTotal[0] == perTick[0]) {
                            conserved[0]++;
                        }
                        // Capped means both the call count and the amount delivered match: 4 calls
                        // of `perCall` each, no more and no less.
                        if (sink[0].calls - lastCalls[0] == maxCalls
                                && sink[0].received - lastReceived[0] == (long) maxCalls * sink[0].perCall) {
                            capped[0]++;
                        }
                    }
                    // The previous values are saved after the checks and on every sample, so each
                    // delta spans one tick.
                    lastTotal[0] = total;
                    lastReceived[0] = sink[0].received;
                    lastCalls[0] = sink[0].calls;
                })
                .thenExecute(() -> {
                    helper.assertValueEqual(conserved[0], ticks - 1,
                            "ticks em que buffer + recebido subiu a geração de um tick");
                    helper.assertValueEqual(capped[0], ticks - 1,
                            "ticks com " + maxCalls + " chamadas de " + sink[0].perCall);
                    // The undelivered 60% of each tick must show up as stored energy.
                    helper.assertTrue(ResonatorTestSupport.core(helper, corePos).energy() > 0,
                            "o resto sumiu do buffer");
                    TestEnergySinks.forget(sinkAt);
                })
                .thenSucceed();
    }

    /**
     * Uma peça da própria Armilar ao lado da Porta não recebe energia, nem em FE nem em long.
     */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void membroDaArmilarAoLadoNaoRecebe(GameTestHelper helper) {
        // Absolute port position, used to look up members and sink counters around it.
        BlockPos portAt = helper.absolutePos(ENERGY_PORT);
        // Forgets and then probes all six neighbours of the port before the build, and the loop
        // after the run reads these same positions with `fe` and `bulk`.
        for (Direction face : Direction.values()) {
            TestEnergySinks.forget(portAt.relative(face));
            TestEnergySinks.probe(portAt.relative(face));
        }

        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN, ResonatorTestSupport.Layout.ARMILAR,
                RouterTier.BASIC);
        // fora: a prova de que a Porta entrega, e de que o empurrão rodou
        BlockPos outsideAt = helper.absolutePos(OUTSIDE);
        // A mutable cell for the sink outside, read in a later step.
        TestEnergySinks.FeSink[] outside = new TestEnergySinks.FeSink[1];

        helper.startSequence()
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, true))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    tuned(core);
                    helper.assertTrue(core.insertCrystal(ResonatorTestSupport.crystal(false, 1_000_000)).isEmpty(),
                            "o cristal não entrou");
                    // A real sink outside proves the push ran at all, so zero counters on the
                    // members are not just the result of no push.
                    helper.setBlock(OUTSIDE, TestEnergySinks.FE_SINK.defaultBlockState());
                    outside[0] = TestEnergySinks.fe(outsideAt);
                })
                .thenIdle(10)
                .thenExecute(() -> {
                    // Ten idle ticks with a crystal in must have delivered something to the
                    // outside sink.
                    helper.assertTrue(outside[0].received > 0,
                            "o receptor de fora não recebeu: o empurrão não rodou");
                    int members = 0;
                    for (Direction face : Direction.values()) {
                        BlockPos at = portAt.relative(face);
                        // Positions with no owner in `ResonatorMembers` are not Armilar pieces and
                        // are skipped.
                        if (ResonatorMembers.owner(helper.getLevel().dimension(), at) == null) {
                            continue;
                        }
                        members++;
                        // Neither the FE counter nor the long counter of a member may have moved.
                        helper.assertValueEqual(TestEnergySinks.fe(at).received, 0L, "membro " + face + " recebeu FE");
                        helper.assertValueEqual(TestEnergySinks.bulk(at).received, 0L, "membro " + face + " recebeu long");
                    }
                    // Without at least one member next to the port, the zero checks above would
                    // pass with nothing tested.
                    helper.assertTrue(members >= 1, "a Porta não tem membro ao lado, o teste não prova nada");
                    // Clears the six positions registered before the build.
                    for (Direction face : Direction.values()) {
                        TestEnergySinks.forget(portAt.relative(face));
                    }
                })
                .thenSucceed();
    }

    /**
     * Um receptor que recusa a entrega em long recebe a geração de cada tick pelo FE.
     */
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void bulkRecusaERecuaParaFE(GameTestHelper helper) {
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN, ResonatorTestSupport.Layout.ARMILAR,
                RouterTier.BASIC);
        BlockPos sinkAt = helper.absolutePos(OUTSIDE);

        long[] perTick = new long[1];
        long[] last = new long[1];
        int[] served = new int[1];
        int[] seen = new int[1];
        TestEnergySinks.FeSink[] sink = new TestEnergySinks.FeSink[1];
        // 10 samples, 9 scored.
        int ticks = 10;

        helper.startSequence()
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, true))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    tuned(core);
                    helper.assertTrue(core.insertCrystal(ResonatorTestSupport.crystal(false, 1_000_000)).isEmpty(),
                            "o cristal não entrou");
                    perTick[0] = core.generationPerTick();
                    TestEnergySinks.forget(sinkAt);
                    // A sink block that takes energy both ways, read through its FE counter; a
                    // full generation on that counter means delivery arrived by FE.
                    helper.setBlock(OUTSIDE, TestEnergySinks.BOTH_SINK.defaultBlockState());
                    sink[0] = TestEnergySinks.fe(sinkAt);
                })
                .thenIdle(WARM)
                .thenExecuteFor(ticks, () -> {
                    // o recebido sobe pelo FE, depois da recusa da long
                    long delta = sink[0].received - last[0];
                    last[0] = sink[0].received;
                    // Scores the same way as the first test: first sample skipped, then an exact
                    // one-tick generation each tick.
                    if (seen[0]++ > 0 && delta == perTick[0]) {
                        served[0]++;
                    }
                })
                .thenExecute(() -> {
                    // Every scored tick must have received the full generation over FE.
                    helper.assertValueEqual(served[0], ticks - 1,
                            "ticks em que o FE recebeu depois da recusa da long");
                    TestEnergySinks.forget(sinkAt);
                })
                .thenSucceed();
    }

    /**
     * A peça ao lado da Porta que é membro de uma segunda Armilar não recebe; quando a segunda desmonta,
     * um receptor posto no lugar passa a receber.
     */
    @GameTest(template = "empty11", timeoutTicks = 300)
    public static void vizinhoQueDeixaDeSerMembroPassaARecerber(GameTestHelper helper) {
        // The second Armilar's origin in the larger `empty11` structure, placed so that one of its
        // pieces sits at `OUTSIDE` beside the first one's port.
        BlockPos second = new BlockPos(6, 1, 1);
        // The second is built before the first, and the wait below requires both to form.
        BlockPos secondCore = ResonatorTestSupport.build(helper, second, ResonatorTestSupport.Layout.ARMILAR,
                RouterTier.BASIC);
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN, ResonatorTestSupport.Layout.ARMILAR,
                RouterTier.BASIC);
        // ao lado da Porta da primeira, e peça da segunda
        BlockPos touching = OUTSIDE;
        BlockPos touchingAt = helper.absolutePos(touching);

        TestEnergySinks.FeSink[] sink = new TestEnergySinks.FeSink[1];
        // Forgets and probes the touching spot before either Armilar forms, so `fe(touchingAt)`
        // can be read there while it is still a member piece.
        TestEnergySinks.forget(touchingAt);
        TestEnergySinks.probe(touchingAt);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    ResonatorTestSupport.assertFormed(helper, corePos, true);
                    ResonatorTestSupport.assertFormed(helper, secondCore, true);
                })
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    tuned(core);
                    helper.assertTrue(core.insertCrystal(ResonatorTestSupport.crystal(false, 1_000_000)).isEmpty(),
                            "o cristal não entrou");
                    // The setup is only meaningful if the piece beside the port is registered as a
                    // member.
                    helper.assertTrue(ResonatorMembers.owner(helper.getLevel().dimension(), touchingAt) != null,
                            "a peça ao lado da Porta não é membro da segunda Armilar");
                    sink[0] = TestEnergySinks.fe(touchingAt);
                })
                .thenIdle(10)
                .thenExecute(() -> {
                    // After 10 ticks with a crystal in, a member of the second Armilar must still
                    // have received nothing.
                    helper.assertValueEqual(sink[0].received, 0L, "o membro da segunda Armilar recebeu");
                    // quebra uma peça da segunda, que desmonta
                    helper.getLevel().destroyBlock(helper.absolutePos(second.offset(2, 1, 2)), false);
                })
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, secondCore, false))
                .thenExecute(() -> {
                    // Disassembly must clear the piece's entry in the member index, or the port
                    // would keep skipping this position.
                    helper.assertTrue(ResonatorMembers.owner(helper.getLevel().dimension(), touchingAt) == null,
                            "a peça seguiu com dono depois da desmontagem");
                    // Forgets the probe counters before placing a real sink in the former member's
                    // place.
                    TestEnergySinks.forget(touchingAt);
                    helper.setBlock(touching, TestEnergySinks.FE_SINK.defaultBlockState());
                    sink[0] = TestEnergySinks.fe(touchingAt);
                })
                .thenIdle(5)
                .thenExecute(() -> {
                    // Five ticks after the sink is placed, it must have received energy, now that
                    // the position no longer has an owner.
                    helper.assertTrue(sink[0].received > 0L, "o receptor no lugar do ex-membro não recebeu");
                    TestEnergySinks.forget(touchingAt);
                })
                .thenSucceed();
    }
}
