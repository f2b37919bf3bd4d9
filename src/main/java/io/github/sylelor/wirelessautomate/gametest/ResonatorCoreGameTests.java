/*
 * Game tests for the resonance core block entity. They cover generation when the dial matches the
 * station, cut crystals yielding double, crystals draining over their configured life, recharging
 * with redstone, chambers per tier, extraction, tier-upgrade cards, item drops when the core
 * breaks, and the operator commands. Most tests receive a core through a callback from
 * ResonatorTestSupport.formed and advance it with ResonatorTestSupport.run in 20-tick batches, so
 * results do not wait on world ticking. Tests that change global Config values save the old value,
 * run in their own batch and restore the value in a finally block. The sequence-based tests
 * instead wait on the game's own ticking.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.BasePosition;
import io.github.sylelor.wirelessautomate.resonator.CoreMath;
import io.github.sylelor.wirelessautomate.resonator.CrystalCharge;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreItem;
import io.github.sylelor.wirelessautomate.resonator.ResonatorCasingBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorStatus;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * O Núcleo de Ressonância: geração na sintonia certa, cristal lapidado rendendo o dobro, vida e
 * recarga dos cristais, a redstone, as câmaras pelo tier, a carga parcial, o extract, o gerenciador,
 * o multiblock desmontado, os cartões de tier e o que cai ao quebrar o Núcleo.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorCoreGameTests {
    /**
     * Shared anchor of the built structure. Fixed offsets from it, such as (2,0,0), (0,0,2) and
     * (4,0,2), address individual structure blocks in the tests below.
     */
    private static final BlockPos ORIGIN = ResonatorTestSupport.ORIGIN;

    /**
     * Holds only static test methods and is never instantiated.
     */
    private ResonatorCoreGameTests() {
    }

    /**
     * Elite core with three crystals accepted, so Elite has at least three chambers. One 20-tick
     * batch is expected to yield 150,000, which is 50,000 per normal crystal, or 2,500 per crystal
     * per tick.
     */
    @GameTest(template = "empty7")
    public static void emSintoniaGeraOMaximoDosCristais(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            core.setStationForTest(98.0);
            core.setDial(98.0);
            for (int i = 0; i < 3; i++) {
                ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));
            }
            ResonatorTestSupport.run(helper.getLevel(), core, 20);
            helper.assertValueEqual(core.energy(), 50_000L * 3L, "energia de um lote");
        });
    }

    /**
     * The dial at 90 is off the station at 98. Over a full batch neither the normal crystal nor
     * the cut crystal gives energy or loses charge.
     */
    @GameTest(template = "empty7")
    public static void foraDaEstacaoNaoGeraNemGasta(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
            core.setStationForTest(98.0);
            core.setDial(90.0);
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 1000000));
            ResonatorTestSupport.run(helper.getLevel(), core, 20);
            helper.assertValueEqual(core.energy(), 0L, "energia fora da estação");
            helper.assertValueEqual(SignalCrystalItem.charge(core.crystals().get(0)), 1000000, "carga do cristal");
            helper.assertValueEqual(SignalCrystalItem.charge(core.crystals().get(1)), 1000000, "carga do lapidado");
        });
    }

    /**
     * Basic core with one cut crystal: 108 × 80 = 8,640 in 20 ticks, or 432 per tick. That is
     * twice the 54 × 80 = 4,320 that a normal crystal gives in extrairEnergia.
     */
    @GameTest(template = "empty7")
    public static void lapidadoRendeODobro(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            tuned(core);
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 1000000));
            ResonatorTestSupport.run(helper.getLevel(), core, 20);
            helper.assertValueEqual(core.energy(), 108L * 80L, "energia do lapidado");
        });
    }

    @GameTest(template = "empty7")
    public static void bufferCheioParaAGeracao(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            tuned(core);
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 1000000));
            // Runs at most 100 batches until the buffer reaches capacity. The cap keeps the loop
            // finite, and the assertion below fails if the buffer never fills.
            for (int i = 0; i < 100 && core.energy() < core.capacity(); i++) {
                ResonatorTestSupport.run(helper.getLevel(), core, 20);
            }
            helper.assertValueEqual(core.energy(), core.capacity(), "buffer cheio");
            // Charge is read after the buffer is full, so the next batch shows whether generation
            // still drains the crystal.
            int before = SignalCrystalItem.charge(core.crystals().get(0));

            // With the buffer at capacity, this whole batch must neither drain the crystal nor
            // push energy past capacity.
            ResonatorTestSupport.run(helper.getLevel(), core, 20);

            helper.assertValueEqual(SignalCrystalItem.charge(core.crystals().get(0)), before,
                    "a carga não muda com o buffer cheio");
            helper.assertValueEqual(core.energy(), core.capacity(), "energia não passa da capacidade");
        });
    }

    /**
     * Tests in this batch mutate shared Config values. Grouping them apart keeps other tests from
     * seeing the changed values while they run.
     */
    @GameTest(template = "empty7", batch = "wirelessautomate_config")
    public static void cristalGastaNaVidaDaConfig(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            // Saved so the finally block can restore the global setting even when an assertion
            // throws.
            long before = Config.CRYSTAL_LIFE_TICKS.get();
            try {
                // A life of 40 ticks turns the 1,000,000 charge into a drain of 25,000 per tick
                // while generating.
                Config.CRYSTAL_LIFE_TICKS.set(40L);
                tuned(core);
                ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));

                ResonatorTestSupport.run(helper.getLevel(), core, 20);

                // 40 ticks de vida, 20 ticks rodados: meia carga tirada.
                helper.assertValueEqual(SignalCrystalItem.charge(core.crystals().get(0)), 500000,
                        "meia vida depois de um lote");

                // The second batch uses up the remaining 500,000, which is the full 40-tick life,
                // so the crystal must read as dull.
                ResonatorTestSupport.run(helper.getLevel(), core, 20);
                helper.assertTrue(SignalCrystalItem.isDull(core.crystals().get(0)), "o cristal fica Opaco");
            } finally {
                // Restores the life value for every later test, whether this one passed or failed.
                Config.CRYSTAL_LIFE_TICKS.set(before);
            }
        });
    }

    @GameTest(template = "empty7", batch = "wirelessautomate_config")
    public static void redstoneRecarregaOOpaco(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            long before = Config.RECHARGE_TICKS.get();
            try {
                // With 40 ticks per recharge, two 20-tick batches complete exactly one recharge.
                Config.RECHARGE_TICKS.set(40L);
                // A crystal with zero charge. There is no tuned call here, so the recharge
                // expectations do not depend on the dial matching the station.
                ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 0));

                // addRedstone returns how many units were accepted. All 3 fit below the cap of 64.
                helper.assertValueEqual(core.addRedstone(3), 3, "redstone que entrou");
                ResonatorTestSupport.run(helper.getLevel(), core, 20);

                // recharge em 40 ticks, 20 rodados: ainda não encheu.
                helper.assertTrue(SignalCrystalItem.isDull(core.crystals().get(0)), "ainda Opaco no meio da recarga");

                ResonatorTestSupport.run(helper.getLevel(), core, 20);

                // 40 ticks rodados: a recarga terminou e gastou uma redstone.
                helper.assertTrue(SignalCrystalItem.isFull(core.crystals().get(0)), "o cristal fica cheio");
                // One completed recharge uses exactly one redstone: 3 − 1 = 2.
                helper.assertValueEqual(core.redstone(), 2, "sobra de redstone");
            } finally {
                Config.RECHARGE_TICKS.set(before);
            }
        });
    }

    @GameTest(template = "empty7", batch = "wirelessautomate_config")
    public static void bufferCheioNaoParaARecarga(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            long before = Config.RECHARGE_TICKS.get();
            try {
                // Same 40-tick recharge as above, so the two batches below complete one recharge.
                Config.RECHARGE_TICKS.set(40L);
                tuned(core);
                // O Lapidado enche o buffer com folga.
                ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 1000000));

                // Fills the buffer with the cut crystal, with the same 100-batch bound as the
                // other fill loops.
                for (int i = 0; i < 100 && core.energy() < core.capacity(); i++) {
                    ResonatorTestSupport.run(helper.getLevel(), core, 20);
                }
                helper.assertValueEqual(core.energy(), core.capacity(), "buffer cheio");

                // Troca o Lapidado gerador por um Opaco e manda redstone.
                core.takeLastCrystal();
                // The Basic core has one chamber, emptied by takeLastCrystal just above, so this
                // dull crystal lands in chamber 0.
                ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 0));
                // Both units fit. One is used by the recharge, which leaves the 1 checked further
                // down.
                helper.assertValueEqual(core.addRedstone(2), 2, "redstone que entrou");

                // A recarga segue com o buffer cheio.
                ResonatorTestSupport.run(helper.getLevel(), core, 20);
                helper.assertTrue(SignalCrystalItem.isDull(core.crystals().get(0)), "ainda Opaco no meio da recarga");

                ResonatorTestSupport.run(helper.getLevel(), core, 20);
                helper.assertTrue(SignalCrystalItem.isFull(core.crystals().get(0)), "o cristal fica cheio");
                // 2 − 1: the recharge used one redstone even though the buffer was full the whole
                // time.
                helper.assertValueEqual(core.redstone(), 1, "sobra de redstone");
                helper.assertValueEqual(core.energy(), core.capacity(), "o buffer continua cheio");

                // Com o buffer cheio, o cristal cheio não gasta.
                ResonatorTestSupport.run(helper.getLevel(), core, 20);
                // A full crystal is expected to read exactly 1,000,000, the same charge these
                // tests insert as a fresh crystal.
                helper.assertValueEqual(SignalCrystalItem.charge(core.crystals().get(0)), 1000000,
                        "o cristal cheio não gasta com o buffer cheio");
            } finally {
                Config.RECHARGE_TICKS.set(before);
            }
        });
    }

    /**
     * Sixty batches (1,200 ticks) without redstone leave a zero-charge crystal dull, so recharging
     * needs redstone in the core.
     */
    @GameTest(template = "empty7")
    public static void semRedstoneOOpacoFica(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 0));
            for (int i = 0; i < 60; i++) {
                ResonatorTestSupport.run(helper.getLevel(), core, 20);
            }
            helper.assertTrue(SignalCrystalItem.isDull(core.crystals().get(0)), "o cristal continua Opaco");
            helper.assertValueEqual(core.redstone(), 0, "sem redstone");
        });
    }

    /**
     * Redstone storage is capped at 64. The second call accepts only 64 − 50 = 14 and reports that
     * count.
     */
    @GameTest(template = "empty7")
    public static void redstoneTemTetoDe64(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            helper.assertValueEqual(core.addRedstone(50), 50, "a primeira leva entra inteira");
            helper.assertValueEqual(core.addRedstone(50), 14, "só até 64");
            helper.assertValueEqual(core.redstone(), 64, "redstone no teto");
        });
    }

    /**
     * Basic tier has one chamber. insertCrystal returns the part of the stack it could not take,
     * with the count intact.
     */
    @GameTest(template = "empty7")
    public static void camarasPeloTier(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            // Uma câmara: o segundo cristal não cabe e volta como sobra.
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));
            // The only chamber is occupied, so the whole one-item stack comes back.
            ItemStack sobra = core.insertCrystal(ResonatorTestSupport.crystal(false, 1000000));
            helper.assertValueEqual(sobra.getCount(), 1, "o Básico só tem uma câmara");

            // Item que não é cristal não entra.
            ItemStack outro = core.insertCrystal(new ItemStack(ModItems.RESONATOR_CRYSTAL_PORT.get()));
            // An item that is not a crystal is refused and returned untouched.
            helper.assertValueEqual(outro.getCount(), 1, "só cristais entram");

            // Tira o último cristal.
            ItemStack tirado = core.takeLastCrystal();
            // takeLastCrystal returns the removed stack.
            helper.assertTrue(tirado.is(ModItems.SIGNAL_CRYSTAL.get()), "tira o cristal");
            // crystals() keeps one entry per chamber, so the emptied chamber stays in the list as
            // an empty stack instead of shrinking it.
            helper.assertTrue(core.crystals().get(0).isEmpty(), "a câmara fica vazia");
        });
    }

    /**
     * Refilling a small gap drains only the ticks actually needed. With a Basic cut crystal at 432
     * per tick, a batch is 8,640, a tenth of that is 864, and 864 is exactly two ticks of
     * generation.
     */
    @GameTest(template = "empty7")
    public static void bufferQuaseCheioGastaSoOProporcional(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            tuned(core);
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 1000000));
            for (int i = 0; i < 100 && core.energy() < core.capacity(); i++) {
                ResonatorTestSupport.run(helper.getLevel(), core, 20);
            }
            // generationPerTick reports the core's current total per tick, so batch is one 20-tick
            // batch for this setup.
            long batch = core.generationPerTick() * 20L;
            // Opens a gap of exactly two ticks' output, which the next batch refills.
            core.extractEnergy(batch / 10, false); // tira um décimo de um lote

            int before = SignalCrystalItem.charge(core.crystals().get(0));
            ResonatorTestSupport.run(helper.getLevel(), core, 20);
            helper.assertValueEqual(core.energy(), core.capacity(), "o buffer encheu de novo");
            // Expected charge is the value before minus a two-tick drain, computed by
            // CrystalCharge.drain with the cut-crystal life from Config.crystalLifeTicks(true).
            helper.assertValueEqual(SignalCrystalItem.charge(core.crystals().get(0)),
                    CrystalCharge.drain(before, 2L, Config.crystalLifeTicks(true)), "gasto de 2 ticks");
        });
    }

    @GameTest(template = "empty7")
    public static void extrairEnergia(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            tuned(core);
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));
            ResonatorTestSupport.run(helper.getLevel(), core, 20);
            // Simulation reports the full 1,000 as available without removing it.
            helper.assertValueEqual(core.extractEnergy(1000L, true), 1000L, "simulado");
            helper.assertValueEqual(core.energy(), 54L * 80L, "a simulação não tira");
            // A real extract of 5,000 against 4,320 stored returns only the 4,320 it holds and
            // empties the buffer.
            helper.assertValueEqual(core.extractEnergy(5000L, false), 54L * 80L, "só o que tem");
            helper.assertValueEqual(core.energy(), 0L, "vazio");
        });
    }

    @GameTest(template = "empty7")
    public static void gerenciadorRodaOsLotes(GameTestHelper helper) {
        // Builds the structure without the formed helper, so nothing calls run. Energy can only
        // come from the core being ticked by the game.
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        // thenWaitUntil retries its assertion every tick until it passes or the test times out.
        // The second wait therefore passes once any positive energy has been produced by the
        // world's own ticking.
        helper.startSequence()
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, true))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    tuned(core);
                    ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));
                })
                .thenWaitUntil(() -> helper.assertTrue(ResonatorTestSupport.core(helper, corePos).energy() > 0L,
                        "o gerenciador ainda não rodou o lote"))
                .thenSucceed();
    }

    @GameTest(template = "empty7")
    public static void desmontadoNaoGera(GameTestHelper helper) {
        // Builds a formed structure, then breaks the block at ORIGIN + (2,0,0) without drops and
        // waits for the core to report unformed.
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        helper.startSequence()
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, true))
                .thenExecute(() -> helper.getLevel().destroyBlock(helper.absolutePos(ORIGIN.offset(2, 0, 0)), false))
                .thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, corePos, false))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    tuned(core);
                    ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));
                    // A batch run directly on an unformed core must leave energy and crystal
                    // charge where they were, even with the dial tuned.
                    long before = core.energy();
                    ResonatorTestSupport.run(helper.getLevel(), core, 20);
                    helper.assertValueEqual(core.energy(), before, "desmontado não gera");
                    helper.assertValueEqual(SignalCrystalItem.charge(core.crystals().get(0)), 1000000, "desmontado não gasta");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty7")
    public static void cliqueComCristalPoeNoNucleo(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            ServerPlayer player = ResonatorTestSupport.survivor(helper);
            // A three-crystal stack in hand. The click below should move exactly one into the
            // core.
            ItemStack hand = ResonatorTestSupport.crystal(false, 1000000).copyWithCount(3);
            player.setItemInHand(InteractionHand.MAIN_HAND, hand);

            // Goes through the block state's item-use path, the same path a player's click takes.
            core.getBlockState().useItemOn(hand, helper.getLevel(), player, InteractionHand.MAIN_HAND, ResonatorTestSupport.hit(core.getBlockPos()));

            helper.assertTrue(core.crystals().get(0).is(ModItems.SIGNAL_CRYSTAL.get()), "o cristal não entrou");
            // One crystal per click: 3 − 1 = 2 left in hand.
            helper.assertValueEqual(player.getMainHandItem().getCount(), 2, "cristais na mão");
        });
    }

    @GameTest(template = "empty7")
    public static void cliqueComRedstonePoeNoNucleo(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            ServerPlayer player = ResonatorTestSupport.survivor(helper);
            // 70 is above the 64 cap, so the click can only move part of the stack.
            ItemStack hand = new ItemStack(Items.REDSTONE, 70);
            player.setItemInHand(InteractionHand.MAIN_HAND, hand);

            core.getBlockState().useItemOn(hand, helper.getLevel(), player, InteractionHand.MAIN_HAND, ResonatorTestSupport.hit(core.getBlockPos()));

            helper.assertValueEqual(core.redstone(), 64, "redstone no Núcleo");
            // 64 moved in and 70 − 64 = 6 stay in the hand.
            helper.assertValueEqual(player.getMainHandItem().getCount(), 6, "sobra na mão");
        });
    }

    @GameTest(template = "empty7")
    public static void shiftCliqueTiraOUltimoCristal(GameTestHelper helper) {
        // Avançado: duas câmaras.
        ResonatorTestSupport.formed(helper, RouterTier.ADVANCED, core -> {
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 1000000));
            ServerPlayer player = ResonatorTestSupport.survivor(helper);
            // Sneaking plus an empty-hand use selects the path that removes a crystal.
            player.setShiftKeyDown(true);

            // With chamber 0 holding a normal crystal and chamber 1 a cut one, removal takes from
            // the last filled chamber, so the cut crystal comes out.
            core.getBlockState().useWithoutItem(helper.getLevel(), player, ResonatorTestSupport.hit(core.getBlockPos()));

            helper.assertTrue(player.getMainHandItem().is(ModItems.CUT_SIGNAL_CRYSTAL.get()),
                    "o último cristal não veio para a mão: " + player.getMainHandItem());
            helper.assertTrue(core.crystals().get(1).isEmpty(), "a última câmara não esvaziou");
            // Only the last chamber changes. The normal crystal stays in chamber 0.
            helper.assertTrue(core.crystals().get(0).is(ModItems.SIGNAL_CRYSTAL.get()), "a primeira câmara mudou");
        });
    }

    @GameTest(template = "empty7")
    public static void statusMostraOProblema(GameTestHelper helper) {
        BlockPos corePos = ResonatorTestSupport.build(helper, ORIGIN, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        // Troca a Porta por uma Laje: some a Porta de Cristal.
        helper.setBlock(ORIGIN.offset(0, 0, 2), ModBlocks.RESONATOR_CASING.get());
        // The casing placed at ORIGIN + (0,0,2) removes the crystal port. The core records a
        // problem only when it revalidates, so the test waits for lastProblem.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, corePos);
                    // A null check first, so a missing block entity makes the wait retry instead
                    // of throwing a NullPointerException.
                    helper.assertTrue(core != null && core.lastProblem() != null, "ainda não revalidou");
                })
                .thenExecute(() -> {
                    // ResonatorStatus.line turns the recorded problem into a translatable line.
                    // The key identifies which part is missing.
                    Component line = ResonatorStatus.line(ResonatorTestSupport.core(helper, corePos));
                    helper.assertTrue(line.getContents() instanceof TranslatableContents contents
                                    && contents.getKey().equals("block.wirelessautomate.resonance_core.problem.missing_crystal_port"),
                            "linha do status: " + line);
                })
                .thenSucceed();
    }

    /** O cartão sobe o Núcleo, a estrutura sobrevive, as câmaras crescem e o cartão é gasto junto. */
    @GameTest(template = "empty7")
    public static void cartaoSobeOTierEAumentaAsCamaras(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            // withHeart gives the player an Advanced heart, the one the Basic-to-Advanced card
            // needs.
            ServerPlayer player = ResonatorTestSupport.withHeart(ResonatorTestSupport.survivor(helper), RouterTier.ADVANCED);
            // Card that upgrades a Basic core to Advanced. The same card also succeeds in the
            // creative test and fails without the matching heart.
            ItemStack card = TierCoreItem.card(RouterTier.ADVANCED, RouterTier.BASIC);
            BlockPos pos = core.getBlockPos();

            // Calls the card item directly on the core position (see useCard), so the same card
            // stack can be checked for consumption afterwards.
            InteractionResult result = useCard(player, card, pos);

            helper.assertTrue(result.consumesAction(), "o cartão não subiu o Núcleo: " + result);
            BlockState state = helper.getLevel().getBlockState(pos);
            helper.assertTrue(state.getValue(RouterBlock.TIER) == RouterTier.ADVANCED, "tier: " + state);
            // The upgrade changes the tier in the block state but must keep the same block entity
            // object, with its contents and formed state.
            helper.assertTrue(helper.getLevel().getBlockEntity(pos) == core, "o block entity mudou");
            helper.assertTrue(core.formed(), "a estrutura desmontou");
            helper.assertValueEqual(core.chambers(), 2, "câmaras do Avançado");
            // Capacity is recomputed from two chambers and the Advanced per-crystal FE value
            // through CoreMath.buffer.
            helper.assertValueEqual(core.capacity(), CoreMath.buffer(2, Config.resonatorFePerCrystal(RouterTier.ADVANCED)),
                    "capacidade do Avançado");
            // The card stack is emptied and the Advanced heart is used up along with it.
            helper.assertTrue(card.isEmpty(), "o cartão não foi gasto");
            helper.assertValueEqual(hearts(player, RouterTier.ADVANCED), 0, "o Coração não foi gasto");
        });
    }

    /** Cartão de tier que não é o seguinte não gasta o Coração. */
    @GameTest(template = "empty7")
    public static void cartaoErradoRecusa(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            ServerPlayer player = ResonatorTestSupport.withHeart(ResonatorTestSupport.survivor(helper), RouterTier.ELITE);
            // An Elite-from-Advanced card on a Basic core is refused, even though the player holds
            // an Elite heart.
            ItemStack card = TierCoreItem.card(RouterTier.ELITE, RouterTier.ADVANCED);

            InteractionResult result = useCard(player, card, core.getBlockPos());

            // A refusal returns FAIL and leaves tier, card and heart unchanged.
            helper.assertTrue(result == InteractionResult.FAIL, "resultado: " + result);
            helper.assertTrue(core.tier() == RouterTier.BASIC, "o tier mudou");
            helper.assertValueEqual(card.getCount(), 1, "o cartão recusado foi gasto");
            helper.assertValueEqual(hearts(player, RouterTier.ELITE), 1, "o Coração foi gasto no cartão recusado");
        });
    }

    /** Sem o Coração, o cartão não sobe o Núcleo nem é gasto. */
    @GameTest(template = "empty7")
    public static void semCoracaoNaoSobe(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            ServerPlayer player = ResonatorTestSupport.survivor(helper);
            ItemStack card = TierCoreItem.card(RouterTier.ADVANCED, RouterTier.BASIC);
            // Capacity is saved so the test can show that nothing tier-derived changed after a
            // failed upgrade.
            long capacity = core.capacity();

            InteractionResult result = useCard(player, card, core.getBlockPos());

            helper.assertTrue(result == InteractionResult.FAIL, "resultado: " + result);
            helper.assertTrue(core.tier() == RouterTier.BASIC, "o tier mudou sem o Coração");
            helper.assertValueEqual(core.chambers(), 1, "câmaras sem o Coração");
            helper.assertValueEqual(core.capacity(), capacity, "capacidade sem o Coração");
            helper.assertValueEqual(card.getCount(), 1, "o cartão foi gasto sem o Coração");
        });
    }

    /** Coração de outro tier, mesmo no inventário, não autoriza a subida. */
    @GameTest(template = "empty7")
    public static void coracaoDeOutroTierNaoVale(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            ServerPlayer player = ResonatorTestSupport.withHeart(ResonatorTestSupport.survivor(helper), RouterTier.ELITE);
            // The player holds Elite and Basic hearts but no Advanced one, which is what the
            // Basic-to-Advanced card needs.
            ResonatorTestSupport.withHeart(player, RouterTier.BASIC);
            ItemStack card = TierCoreItem.card(RouterTier.ADVANCED, RouterTier.BASIC);

            InteractionResult result = useCard(player, card, core.getBlockPos());

            helper.assertTrue(result == InteractionResult.FAIL, "resultado: " + result);
            helper.assertTrue(core.tier() == RouterTier.BASIC, "subiu com o Coração de outro tier");
            // Neither of the unmatched hearts is used up by the refused attempt.
            helper.assertValueEqual(hearts(player, RouterTier.ELITE), 1, "o Coração Elite foi gasto");
            helper.assertValueEqual(hearts(player, RouterTier.BASIC), 1, "o Coração Básico foi gasto");
            helper.assertValueEqual(card.getCount(), 1, "o cartão foi gasto");
        });
    }

    /** No Criativo o Coração não é gasto. */
    @GameTest(template = "empty7")
    public static void criativoNaoGastaOCoracao(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            // Gives a heart and then switches to creative, so the test can show the heart stays.
            ServerPlayer player = ResonatorTestSupport.withHeart(TestPlayers.inLevel(helper), RouterTier.ADVANCED);
            player.setGameMode(GameType.CREATIVE);

            // In creative the upgrade succeeds and the Advanced heart count stays at 1.
            InteractionResult up = useCard(player, TierCoreItem.card(RouterTier.ADVANCED, RouterTier.BASIC), core.getBlockPos());
            helper.assertTrue(up.consumesAction() && core.tier() == RouterTier.ADVANCED, "não subiu: " + up);
            helper.assertValueEqual(hearts(player, RouterTier.ADVANCED), 1, "o criativo gastou o Coração");

            // Sem o Coração Elite, o criativo sobe mesmo assim.
            InteractionResult again = useCard(player, TierCoreItem.card(RouterTier.ELITE, RouterTier.ADVANCED), core.getBlockPos());
            // A creative player needs no heart at all: the Elite step succeeds with none in the
            // inventory.
            helper.assertTrue(again.consumesAction() && core.tier() == RouterTier.ELITE, "o criativo sem o Coração Elite não subiu: " + again);
        });
    }

    private static int hearts(ServerPlayer player, RouterTier tier) {
        // Counts the heart item registered for the given tier across the whole inventory.
        return player.getInventory().countItem(ModItems.RESONATOR_HEARTS.get(tier).get());
    }

    /** Quebrar o Núcleo no Avançado solta os cristais, a redstone e o próprio Núcleo no tier certo. */
    @GameTest(template = "empty")
    public static void quebrarNucleoDerrubaOsCristais(GameTestHelper helper) {
        // The "empty" template: a lone core block with no structure around it, so the break drops
        // are tested without a formed multiblock.
        BlockPos relative = new BlockPos(1, 1, 1);
        // The tier is set on the block state, and the dropped core item must carry it.
        helper.setBlock(relative, ModBlocks.RESONANCE_CORE.get().defaultBlockState().setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        // Crystals and redstone can be inserted into this unformed core.
        ResonanceCoreBlockEntity core = ResonatorTestSupport.core(helper, relative);
        ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));
        ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 1000000));
        helper.assertValueEqual(core.addRedstone(5), 5, "redstone que entrou");

        ServerPlayer player = ResonatorTestSupport.survivor(helper);
        // A diamond pickaxe in survival-style breaking, so the block's normal loot and content
        // drops are produced.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        BlockPos pos = helper.absolutePos(relative);
        // destroyBlock through the player's game mode returns true only if the block was actually
        // broken.
        helper.assertTrue(player.gameMode.destroyBlock(pos), "não quebrou o Núcleo");

        // dropped counts item entities within two blocks of the broken core.
        int[] counts = dropped(helper, pos);
        // Both the normal and the cut crystal are counted, because the instanceof check in dropped
        // matches both.
        helper.assertValueEqual(counts[0], 2, "cristais no chão");
        helper.assertValueEqual(counts[1], 5, "redstone no chão");
        // The ordinal of the dropped core item's tier must match Advanced. -1 would mean no core
        // item was found.
        helper.assertTrue(counts[2] == RouterTier.ADVANCED.ordinal(), "o Núcleo Avançado não caiu");

        helper.succeed();
    }

    /** Núcleo quebrado com a estrutura montada: derruba o conteúdo e desmonta a estrutura. */
    @GameTest(template = "empty7")
    public static void quebrarNucleoMontadoDerrubaEDesmonta(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 1000000));
            helper.assertValueEqual(core.addRedstone(3), 3, "redstone que entrou");

            ServerPlayer player = ResonatorTestSupport.survivor(helper);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
            // The core's position is already absolute, so it is passed straight to destroyBlock.
            BlockPos pos = core.getBlockPos();
            helper.assertTrue(player.gameMode.destroyBlock(pos), "não quebrou o Núcleo");

            int[] counts = dropped(helper, pos);
            helper.assertValueEqual(counts[0], 1, "cristais no chão");
            helper.assertValueEqual(counts[1], 3, "redstone no chão");
            // The broken core's block entity must be marked removed.
            helper.assertTrue(core.isRemoved(), "o block entity ficou");

            // a estrutura desmontou: a Laje ficou solta e a Porta deixou de estar montada
            BlockState casing = helper.getBlockState(ORIGIN);
            // Breaking the core must set the casing at ORIGIN back to the LOOSE position.
            helper.assertTrue(casing.getValue(ResonatorCasingBlock.POSITION) == BasePosition.LOOSE, "a laje continua montada: " + casing);
            // The part at ORIGIN + (4,0,2) must also drop its FORMED flag.
            BlockState port = helper.getBlockState(ORIGIN.offset(4, 0, 2));
            helper.assertTrue(!port.getValue(ResonatorPartBlock.FORMED), "a Porta continua montada: " + port);
        });
    }

    /** No Criativo, pôr cristal ou redstone no Núcleo não gasta o que está na mão. */
    @GameTest(template = "empty7")
    public static void criativoNaoGastaCristalNemRedstone(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            ServerPlayer player = TestPlayers.inLevel(helper);
            player.setGameMode(GameType.CREATIVE);

            // Same three-crystal stack as the survival test. Here the count must stay at 3 while
            // the core still receives a crystal.
            ItemStack crystals = ResonatorTestSupport.crystal(false, 1000000).copyWithCount(3);
            player.setItemInHand(InteractionHand.MAIN_HAND, crystals);
            core.getBlockState().useItemOn(crystals, helper.getLevel(), player, InteractionHand.MAIN_HAND, ResonatorTestSupport.hit(core.getBlockPos()));
            helper.assertTrue(core.crystals().get(0).is(ModItems.SIGNAL_CRYSTAL.get()), "o cristal não entrou");
            // The core gets a crystal while the creative hand keeps all 3.
            helper.assertValueEqual(crystals.getCount(), 3, "cristais na mão do criativo");

            // 10 is below the cap of 64, so all of it should reach the core.
            ItemStack redstone = new ItemStack(Items.REDSTONE, 10);
            player.setItemInHand(InteractionHand.MAIN_HAND, redstone);
            core.getBlockState().useItemOn(redstone, helper.getLevel(), player, InteractionHand.MAIN_HAND, ResonatorTestSupport.hit(core.getBlockPos()));
            helper.assertValueEqual(core.redstone(), 10, "redstone no Núcleo");
            // The creative hand keeps all 10 redstone.
            helper.assertValueEqual(redstone.getCount(), 10, "redstone na mão do criativo");
        });
    }

    /** O comando de operador move o dial. */
    @GameTest(template = "empty")
    public static void comandoDialMudaODial(GameTestHelper helper) {
        BlockPos relative = new BlockPos(1, 1, 1);
        helper.setBlock(relative, ModBlocks.RESONANCE_CORE.get());
        BlockPos pos = helper.absolutePos(relative);
        // Permission level 2 lets the operator command run. Output is suppressed so nothing is
        // printed.
        var source = helper.getLevel().getServer().createCommandSourceStack()
                .withPermission(2).withLevel(helper.getLevel()).withSuppressedOutput();

        // Targets the core by absolute coordinates and sets the dial to 97.42.
        helper.getLevel().getServer().getCommands().performPrefixedCommand(source,
                "wa resonator " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " dial 97.42");

        double dial = ResonatorTestSupport.core(helper, relative).dial();
        // 97.42 is expected to be stored as 97.4, so the dial drops the second decimal. The 1e-9
        // tolerance only absorbs floating-point error.
        helper.assertTrue(Math.abs(dial - 97.4) < 1e-9, "dial: " + dial);
        helper.succeed();
    }

    /** O /wa profile conta os Ressonadores montados. */
    @GameTest(template = "empty7")
    public static void perfilMostraORessonador(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            // commandLines collects the lines sent back by the profile command.
            List<Component> lines = ResonatorTestSupport.commandLines(helper, "wa profile");
            // Finds the resonator line by its translation key. A null result means the profile
            // output has no such line.
            TranslatableContents line = ResonatorTestSupport.line(lines, "command.wirelessautomate.profile.resonator");
            // The second argument of this line holds the count of formed resonators, which must
            // include this core.
            helper.assertTrue(line != null, "sem a linha do Ressonador: " + lines);
            // o Núcleo montado tem que contar.
            helper.assertTrue(((Integer) line.getArgs()[1]) >= 1, "o Núcleo montado não contou: " + line);
        });
    }

    /** {cristais, redstone, tier do Núcleo} caídos num raio do Núcleo. */
    private static int[] dropped(GameTestHelper helper, BlockPos absolute) {
        // Slots are {crystal count, redstone count, tier ordinal of the dropped core}. The last
        // slot starts at -1 so a missing core item fails the tier check.
        int[] counts = {0, 0, -1};
        // The box around the block grows by 2 in every direction, a 5×5×5 search, and catches
        // drops that scattered a little.
        for (ItemEntity drop : helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(absolute).inflate(2.0))) {
            ItemStack stack = drop.getItem();
            // The instanceof test counts any SignalCrystalItem stack, whether normal or cut, as a
            // crystal.
            if (stack.getItem() instanceof SignalCrystalItem) {
                counts[0] += stack.getCount();
            } else if (stack.is(Items.REDSTONE)) {
                counts[1] += stack.getCount();
            } else if (stack.is(ModItems.RESONANCE_CORE.get())) {
                // ResonanceCoreItem.tierOf reads the tier from the dropped stack. If several core
                // items are found, the last one seen wins.
                counts[2] = ResonanceCoreItem.tierOf(stack).ordinal();
            }
        }
        return counts;
    }

    private static InteractionResult useCard(ServerPlayer player, ItemStack card, BlockPos absolute) {
        // The card must be in the main hand because the UseOnContext below names that hand as its
        // source.
        player.setItemInHand(InteractionHand.MAIN_HAND, card);
        // Calls the item's useOn directly with a hit on the core's position, skipping the block's
        // item-use path. Because the card stack object itself is used, callers can check its count
        // afterwards.
        return card.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, ResonatorTestSupport.hit(absolute)));
    }

    private static void tuned(ResonanceCoreBlockEntity core) {
        // Station and dial set to the same value, 98, put the core in tune. Every test that needs
        // generation uses these values.
        core.setStationForTest(98.0);
        core.setDial(98.0);
    }
}
