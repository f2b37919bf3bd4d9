/*
 * Game tests for the resonance core. They check that automatic mode moves the dial toward the
 * station a little at a time and caps efficiency at the tier limit, while manual mode has no cap
 * and leaves the dial alone. Other tests cover when the tuner piece allows or drops automatic
 * mode, how the status line and the info command report the mode, the formation timestamp, the
 * read-only crystal list, and NBT persistence. Most tests receive an already formed core from
 * ResonatorTestSupport.formed. Tests that span several ticks build the structure themselves and
 * use a sequence.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.resonator.CoreMath;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorFormation;
import io.github.sylelor.wirelessautomate.resonator.ResonatorStatus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Automático, Sintonizador, identidade da estrutura e a lista dos cristais. */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorTunerGameTests {
    /**
     * Only static test methods live here, so the class cannot be instantiated.
     */
    private ResonatorTunerGameTests() {
    }

    /**
     * One block east of the origin: the identity test destroys and re-places this block to break
     * the structure and form it again.
     */
    private static final BlockPos EDGE = ResonatorTestSupport.ORIGIN.offset(1, 0, 0);
    /** Posição do Sintonizador na armilar. */
    private static final BlockPos TUNER = ResonatorTestSupport.ORIGIN.offset(2, 0, 0);

    // --- Sintonizador: velocidade e teto ---

    @GameTest(template = "empty7")
    public static void sintonizadorAndaAteMeioMhzPorPasso(GameTestHelper helper) {
        // Station 98 and dial 90 in automatic mode: 20 batches of 20 ticks (400 ticks) must move
        // the dial only to 90.5, and 20 more to 91.0. The dial creeps toward the station instead
        // of jumping to it.
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            core.setStationForTest(98.0);
            core.setDial(90.0);
            // setAuto reports whether the mode was accepted; the default ELITE layout has a tuner,
            // so it must return true.
            helper.assertTrue(core.setAuto(true), "o automático não ligou com o Sintonizador");
            batches(helper, core, 20);
            assertDial(helper, core, 90.5);
            batches(helper, core, 20);
            assertDial(helper, core, 91.0);
        });
    }

    @GameTest(template = "empty7")
    public static void sintonizadorParaNoTeto(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            // Dial já na estação.
            core.setStationForTest(98.0);
            // With the dial exactly on the station, the only limit left on efficiency is the tier
            // cap.
            core.setDial(98.0);
            helper.assertTrue(core.setAuto(true), "o automático não ligou");
            // Three crystals are inserted, and each insertion is checked, so raw efficiency can
            // reach 1.0.
            for (int i = 0; i < 3; i++) {
                ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 1_000_000));
            }
            // Sem o teto, a eficiência seria 1.0. O teto do ELITE é 0.9.
            assertNear(helper, core.efficiency(), 0.9, "eficiência no automático");
            assertNear(helper, core.rawEfficiency(), 1.0, "eficiência sem o teto");
            // One 20-tick batch must produce exactly perTick at the capped 0.9, times 20, so the
            // cap shows up in the energy generated and not only in the reported figure.
            ResonatorTestSupport.run(helper.getLevel(), core, 20);
            helper.assertValueEqual(core.energy(), CoreMath.perTick(10_000L, 6, 0.9) * 20L,
                    "energia de um lote");
        });
    }

    @GameTest(template = "empty7")
    public static void manualNaoTemTeto(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            core.setStationForTest(98.0);
            core.setDial(98.0);
            // A newly formed core starts in manual mode, and this test relies on that.
            helper.assertTrue(!core.auto(), "o Núcleo começou no automático");
            for (int i = 0; i < 3; i++) {
                ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 1_000_000));
            }
            // Same setup as the cap test but in manual: efficiency stays at the full 1.0, so the
            // cap applies only in automatic mode.
            assertNear(helper, core.efficiency(), 1.0, "eficiência no manual");
        });
    }

    // --- Sintonizador: a exigência da peça ---

    @GameTest(template = "empty7")
    public static void semSintonizadorNaoLigaOAutomatico(GameTestHelper helper) {
        // Estrutura sem a peça: sem Sintonizador não há automático, e ponto.
        ResonatorTestSupport.formed(helper, ResonatorTestSupport.Layout.SEM_SINTONIZADOR, RouterTier.BASIC, core -> {
            helper.assertTrue(!core.hasTuner(), "Sintonizador numa estrutura sem ele");
            // Without a tuner, setAuto must refuse (return false) and leave the mode unchanged.
            helper.assertTrue(!core.setAuto(true), "o automático ligou sem Sintonizador");
            helper.assertTrue(!core.auto(), "o modo mudou");
        });
    }

    @GameTest(template = "empty7")
    public static void pecaQueSaiVoltaAoManual(GameTestHelper helper) {
        // Built by hand rather than through formed() because the checks have to run over several
        // ticks.
        BlockPos corePos = ResonatorTestSupport.build(helper, ResonatorTestSupport.ORIGIN,
                ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        helper.startSequence()
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, true))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    core.setStationForTest(98.0);
                    core.setDial(94.0);
                    helper.assertTrue(core.setAuto(true), "o automático não ligou");
                    // Troca o Sintonizador por uma carcaça: a peça some.
                    helper.setBlock(TUNER, ModBlocks.RESONATOR_CASING.get());
                    // Revalidating immediately makes the core notice the missing piece within this
                    // same step.
                    ResonatorFormation.revalidate(helper.getLevel(), core);
                    // Checked once right away and again after two idle ticks, so later ticks
                    // cannot turn automatic mode back on or move the dial.
                    assertManualWithoutTuner(helper, core);
                })
                .thenIdle(2)
                .thenExecute(() -> assertManualWithoutTuner(helper, ResonatorTestSupport.core(helper, corePos)))
                .thenSucceed();
    }

    /**
     * The core must be formed with no tuner, in manual mode, and the dial must stay at the 94.0
     * set before the swap.
     */
    private static void assertManualWithoutTuner(GameTestHelper helper, ResonanceCoreBlockEntity core) {
        helper.assertTrue(core.formed() && !core.hasTuner(), "não remontou sem o Sintonizador");
        helper.assertTrue(!core.auto(), "continuou no automático sem a peça");
        assertDial(helper, core, 94.0);
    }

    @GameTest(template = "empty7")
    public static void manualNaoMexeNoDial(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            core.setStationForTest(98.0);
            core.setDial(90.0);
            helper.assertTrue(!core.auto(), "o Núcleo começou no automático");
            // 40 batches (800 ticks), twice what moved the dial by 1.0 in automatic mode, must
            // leave a manual dial exactly at 90.0.
            batches(helper, core, 40);
            assertDial(helper, core, 90.0);
        });
    }

    // --- Status e comando ---

    @GameTest(template = "empty7")
    public static void statusEComandoMostramOModo(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            assertStatusMode(helper, core, "mode.manual");
            helper.assertTrue(core.setAuto(true), "o automático não ligou");
            assertStatusMode(helper, core, "mode.auto");

            // The command takes the core's absolute coordinates, for example "wa resonator x y z
            // info".
            BlockPos pos = core.getBlockPos();
            List<Component> lines = ResonatorTestSupport.commandLines(helper,
                    "wa resonator " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " info");
            TranslatableContents mode = ResonatorTestSupport.line(lines,
                    "command.wirelessautomate.resonator.info.mode");
            helper.assertTrue(mode != null, "sem a linha do modo: " + lines);
            // The first argument of the mode line must be the automatic mode key, and the second
            // must be the "yes" key.
            assertKey(helper, mode.getArgs()[0], "block.wirelessautomate.resonance_core.mode.auto");
            assertKey(helper, mode.getArgs()[1], "command.wirelessautomate.resonator.yes");
        });
    }

    @GameTest(template = "empty7")
    public static void nucleoMontadoSemTempoGanhaZero(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            // Simula um Núcleo montado, mas sem o carimbo do tempo.
            CompoundTag tag = core.saveWithoutMetadata(helper.getLevel().registryAccess());
            tag.remove("formed_at");
            core.loadWithComponents(tag, helper.getLevel().registryAccess());
            helper.assertValueEqual(core.formedAt(), -1L, "o tempo antes da revalidação");

            // Revalidation must then set the timestamp to 0, not leave it at -1.
            ResonatorFormation.revalidate(helper.getLevel(), core);
            helper.assertValueEqual(core.formedAt(), 0L, "o tempo depois da revalidação");
        });
    }

    private static void assertStatusMode(GameTestHelper helper, ResonanceCoreBlockEntity core, String mode) {
        Component line = ResonatorStatus.line(core);
        // The status line must be translatable with exactly six arguments; the sixth (index 5) is
        // the mode key.
        helper.assertTrue(line.getContents() instanceof TranslatableContents contents
                && contents.getArgs().length == 6, "linha do status: " + line);
        // The cast is repeated because the pattern variable from the condition above is not in
        // scope here.
        assertKey(helper, ((TranslatableContents) line.getContents()).getArgs()[5],
                "block.wirelessautomate.resonance_core." + mode);
    }

    private static void assertKey(GameTestHelper helper, Object arg, String key) {
        // Passes only if arg is a Component with translatable contents whose key equals key
        // exactly; anything else fails, and the message shows what arrived.
        helper.assertTrue(arg instanceof Component component
                && component.getContents() instanceof TranslatableContents contents
                && contents.getKey().equals(key), "esperava " + key + ", veio " + arg);
    }

    // --- Identidade e ciclo monta/desmonta/remonta ---

    @GameTest(template = "empty7")
    public static void estruturaConhecida(GameTestHelper helper) {
        BlockPos corePos = ResonatorTestSupport.build(helper, ResonatorTestSupport.ORIGIN,
                ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        // A one-element array lets the lambdas store the first timestamp, since a local captured
        // by a lambda must be effectively final.
        long[] first = new long[1];
        helper.startSequence()
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, true))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    helper.assertTrue(core.hasTuner(), "sem o Sintonizador");
                    helper.assertValueEqual(core.energyPorts(), 1, "Portas de Energia");
                    helper.assertValueEqual(core.crystalPorts(), 1, "Portas de Cristais");
                    helper.assertTrue(core.formedAt() >= 0L, "sem o tempo da montagem");
                    first[0] = core.formedAt();
                    // Destroys EDGE without drops, which breaks the structure; the sequence then
                    // waits for the core to report it is no longer formed.
                    helper.getLevel().destroyBlock(helper.absolutePos(EDGE), false);
                })
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, false))
                .thenExecute(() -> helper.setBlock(EDGE, ModBlocks.RESONATOR_CASING.get()))
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, true))
                .thenExecute(() -> {
                    long again = ResonatorTestSupport.core(helper, corePos).formedAt();
                    // Forming again happens later in game time, so the new timestamp must be
                    // strictly greater than the first.
                    helper.assertTrue(again > first[0],
                            "remontar não mudou o tempo: " + first[0] + " → " + again);
                })
                .thenSucceed();
    }

    // --- Leitura da lista dos cristais ---

    @GameTest(template = "empty")
    public static void cristaisSoLeitura(GameTestHelper helper) {
        // Uses the plain "empty" template and places a lone core: the crystal list can be reached
        // without any formed structure.
        BlockPos relative = new BlockPos(1, 1, 1);
        helper.setBlock(relative, ModBlocks.RESONANCE_CORE.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.BASIC));
        ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, relative);

        boolean refused = false;
        // The list returned by crystals() must reject writes with UnsupportedOperationException.
        try {
            core.crystals().set(0, ItemStack.EMPTY);
        } catch (UnsupportedOperationException expected) {
            refused = true;
        }
        helper.assertTrue(refused, "a lista dos cristais aceitou escrita");

        // setCrystalAt is the only write path: putting a crystal in slot 0 and then EMPTY must
        // show up when read back through crystals().
        core.setCrystalAt(0, ResonatorTestSupport.crystal(false, 1_000_000));
        helper.assertTrue(!core.crystals().get(0).isEmpty(), "o setCrystalAt não pôs");
        core.setCrystalAt(0, ItemStack.EMPTY);
        helper.assertTrue(core.crystals().get(0).isEmpty(), "o setCrystalAt não tirou");
        helper.succeed();
    }

    // --- Persistência ---

    @GameTest(template = "empty7")
    public static void modoSobreviveAoNbt(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            helper.assertTrue(core.setAuto(true), "o automático não ligou");
            CompoundTag tag = core.saveWithoutMetadata(helper.getLevel().registryAccess());

            // A fresh block entity at the same position and state loads the saved tag, so every
            // value checked must come from NBT alone, with no revalidation.
            ResonanceCoreBlockEntity copy = new ResonanceCoreBlockEntity(core.getBlockPos(), core.getBlockState());
            copy.loadWithComponents(tag, helper.getLevel().registryAccess());
            helper.assertTrue(copy.auto(), "o modo não voltou");
            helper.assertTrue(copy.hasTuner(), "o Sintonizador não voltou");
            helper.assertValueEqual(copy.energyPorts(), core.energyPorts(), "Portas de Energia");
            helper.assertValueEqual(copy.crystalPorts(), core.crystalPorts(), "Portas de Cristais");
            helper.assertValueEqual(copy.formedAt(), core.formedAt(), "tempo da montagem");
        });
    }

    // --- Ajudantes ---

    private static void batches(GameTestHelper helper, ResonanceCoreBlockEntity core, int count) {
        // Runs count batches of 20 ticks each, so for example 20 batches are 400 ticks.
        for (int i = 0; i < count; i++) {
            ResonatorTestSupport.run(helper.getLevel(), core, 20);
        }
    }

    private static void assertDial(GameTestHelper helper, ResonanceCoreBlockEntity core, double expected) {
        assertNear(helper, core.dial(), expected, "dial");
    }

    /** Frequência é ponto flutuante: compara com folga, nunca com igualdade. */
    private static void assertNear(GameTestHelper helper, double actual, double expected, String what) {
        // Absolute tolerance of 1e-9: far below the 0.5 steps of the dial, yet it absorbs rounding
        // error in the arithmetic.
        helper.assertTrue(Math.abs(actual - expected) < 1e-9, what + ": " + actual + " em vez de " + expected);
    }
}
