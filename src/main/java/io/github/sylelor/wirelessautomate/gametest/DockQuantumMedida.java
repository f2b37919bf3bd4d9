/*
 * Measures how quickly the Dock moves crafted iron ingots back when a pattern provider, backed by
 * an advanced_ae crafting CPU, works through a large job. The constructor builds a
 * DockMinMaxMedida scene at ultimate tier. It then places the provider, energy cell and drive,
 * loads a cell and a processing pattern, and adds either the full 7x7x7 computer or only a core.
 * Callers must run ready, stock, plan and submit in that order, then call tick once per game tick
 * until done, and finally call report. From submit until report this object is the static
 * DockProbe listener. Its asked, offered and returned callbacks add into per-tick accumulators,
 * which tick folds into maxima and a timing list before zeroing them.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockProbe;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.network.NetworkManager;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * A Doca com o computador quântico do advanced_ae: a mesma cena de {@link DockMinMaxMedida}, com um provedor de
 * padrões da AE2 pedindo lingotes de ferro.
 */
final class DockQuantumMedida implements DockProbe.Listener {

    /**
     * The provider takes the scene's chest spot, with the energy cell to its west and the drive to
     * its east, so both touch it.
     */
    static final BlockPos PROVIDER = DockMinMaxMedida.CHEST;
    static final BlockPos ENERGY = PROVIDER.west();
    static final BlockPos DRIVE = PROVIDER.east();
    /**
     * Relative corner of the computer cube, which spans (2,2,1) to (8,8,7).
     */
    static final BlockPos CUBE_MIN = new BlockPos(2, 2, 1);
    static final int CUBE = 7;

    static final int TARGET = 100_000;
    static final int PER_JOB = 256;
    /**
     * Ceiling division of TARGET plus 64 by PER_JOB: (100000 + 64 + 255) / 256 = 391 orders, so
     * 391 * 256 = 100096 raw iron is stocked and expected back.
     */
    static final int ORDERS = (TARGET + 64 + PER_JOB - 1) / PER_JOB;

    final GameTestHelper helper;
    final DockMinMaxMedida scene;
    /** true monta o computador quântico inteiro; false põe só o núcleo acima do provedor. */
    final boolean fullComputer;
    /**
     * Filled by ready from the provider's network; report logs it.
     */
    int coProcessors;

    /**
     * asks counts every asked callback, and refusals are split into asksPending and asksOther by
     * whether the north side waits on pending work.
     */
    long asks;
    long asksPending;
    long asksOther;
    long offers;
    long accepted;
    long refusedPending;
    long refusedAllFull;
    long refusedBudget;
    long refusedOther;
    /**
     * Total time of all offers; refusedNanos is the refused share, and report takes accepted time
     * as the difference.
     */
    long deliveryNanos;
    long deliveryMaxOffer;
    long refusedNanos;
    /**
     * One entry per tick, holding that tick's delivery plus return nanoseconds; report sorts it
     * for percentiles.
     */
    final LongArrayList tickNanos = new LongArrayList();
    long returnNanos;
    long returnVisits;

    long ticks;
    /** Ticks em que pelo menos um empurrão aceitou. */
    long ticksWithPush;
    long maxAcceptedPerTick;
    long maxOffersPerTick;
    long maxDeliveryTick;
    long maxReturnTick;
    /**
     * Sum of the network budget's lastUsedNanos, read once per tick.
     */
    long engineNanos;

    /**
     * Per-tick accumulators, filled by the callbacks and zeroed at the end of each tick().
     */
    private long tickAccepted;
    private long tickOffers;
    private long tickDelivery;
    private long tickReturn;

    /** Tick em que tudo já tinha voltado; zero enquanto não voltou. */
    long allReturnedTick;

    DockQuantumMedida(GameTestHelper helper, int speed, boolean fullComputer) {
        this.helper = helper;
        this.fullComputer = fullComputer;
        this.scene = new DockMinMaxMedida(helper, RouterTier.ULTIMATE, speed, false);
        helper.setBlock(PROVIDER, Ae2DockGameTests.ae2("pattern_provider"));
        helper.setBlock(ENERGY, Ae2DockGameTests.ae2("creative_energy_cell"));
        helper.setBlock(DRIVE, Ae2DockGameTests.ae2("drive"));
        // A failed assertion ends the test here, before the network is ever waited on.
        helper.assertTrue(
            Ae2TestSupport.insertCell(helper.getLevel(), helper.absolutePos(DRIVE),
                ResourceLocation.fromNamespaceAndPath("ae2", "item_storage_cell_256k"), 0),
            "a célula não entrou");
        helper.assertTrue(
            Ae2TestSupport.installPattern(helper.getLevel(), helper.absolutePos(PROVIDER),
                Ae2TestSupport.processingPattern(Items.IRON_INGOT, PER_JOB, Items.RAW_IRON, PER_JOB)),
            "o padrão não entrou no provedor");
        if (fullComputer) {
            buildComputer(helper);
        } else {
            // Core-only variant: a single core placed directly above the provider, with no
            // structure shell.
            helper.setBlock(PROVIDER.above(), quantum("quantum_core"));
        }
    }

    static Block quantum(String path) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("advanced_ae", path));
    }

    /**
     * Cubo 7x7x7: casca de estrutura, núcleo no centro, um multithreader num canto de dentro e aceleradores no resto.
     */
    static void buildComputer(GameTestHelper helper) {
        Block structure = quantum("quantum_structure");
        Block core = quantum("quantum_core");
        Block threader = quantum("quantum_multi_threader");
        Block accelerator = quantum("quantum_accelerator");
        // With CUBE = 7, last is 6 and middle is 3.
        int last = CUBE - 1;
        int middle = (CUBE - 1) / 2;
        for (int x = 0; x < CUBE; x++) {
            for (int y = 0; y < CUBE; y++) {
                for (int z = 0; z < CUBE; z++) {
                    // A block is shell if any coordinate lies on a face, giving 343 - 125 = 218
                    // structure blocks. Of the 125 inner blocks, the core takes (3,3,3), the
                    // threader (1,1,1), and 123 become accelerators.
                    boolean shell = x == 0 || y == 0 || z == 0 || x == last || y == last || z == last;
                    Block block;
                    if (shell) {
                        block = structure;
                    } else if (x == middle && y == middle && z == middle) {
                        block = core;
                    } else if (x == 1 && y == 1 && z == 1) {
                        block = threader;
                    } else {
                        block = accelerator;
                    }
                    helper.setBlock(CUBE_MIN.offset(x, y, z), block);
                }
            }
        }
    }

    /**
     * Throws while the network is not up, so the surrounding thenWaitUntil retries it every tick.
     */
    void ready() {
        String missing = Ae2TestSupport.notReady(helper.getLevel(), helper.absolutePos(PROVIDER), Items.IRON_INGOT);
        if (missing != null) {
            throw new GameTestAssertException("a rede ainda não subiu: " + missing);
        }
        coProcessors = Ae2TestSupport.coProcessors(helper.getLevel(), helper.absolutePos(PROVIDER));
        String cpus = Ae2TestSupport.cpus(helper.getLevel(), helper.absolutePos(PROVIDER));
        // && binds tighter than ||, so this fails on any other CPU name, and on fewer than 1000
        // co-processors only for the full computer; the core-only variant needs just the CPU name.
        if (!cpus.equals("AdvCraftingCPU") || fullComputer && coProcessors < 1000) {
            throw new GameTestAssertException("CPUs " + cpus + ", coprocessadores " + coProcessors);
        }
    }

    /** O minério todo na célula já na largada. */
    void stock() {
        // Asks for 391 * 256 = 100096 raw iron and fails unless every item was inserted.
        long in = Ae2TestSupport.stock(helper.getLevel(), helper.absolutePos(PROVIDER), Items.RAW_IRON,
            (long) ORDERS * PER_JOB);
        helper.assertTrue(in == (long) ORDERS * PER_JOB, "o minério não coube: " + in);
    }

    /**
     * The plan is opaque here; the test polls Ae2TestSupport.planned on it before submitting.
     */
    Object plan() {
        return Ae2TestSupport.plan(helper.getLevel(), helper.absolutePos(PROVIDER), Items.IRON_INGOT, TARGET);
    }

    void submit(Object plan) {
        // Measurement starts before the listener is set and before submitting, so returnedSince
        // counts every item that comes back from this job.
        scene.startMeasure();
        DockProbe.listener = this;
        String error = Ae2TestSupport.submit(helper.getLevel(), helper.absolutePos(PROVIDER), plan);
        if (error != null) {
            // Clears the static listener on error so later tests get no callbacks into this
            // object.
            DockProbe.listener = null;
            throw new GameTestAssertException(error);
        }
    }

    /**
     * Needs both conditions: all 100096 items returned, and the provider no longer requesting
     * ingots.
     */
    boolean done() {
        return scene.returnedSince() >= (long) ORDERS * PER_JOB
            && !Ae2TestSupport.requesting(helper.getLevel(), helper.absolutePos(PROVIDER), Items.IRON_INGOT);
    }

    void tick() {
        scene.tick(true);
        // ticks is incremented before the check, so allReturnedTick is at least 1 once set, and
        // zero keeps meaning "not yet".
        ticks++;
        if (allReturnedTick == 0L && scene.returnedSince() >= (long) ORDERS * PER_JOB) {
            allReturnedTick = ticks;
        }
        engineNanos += NetworkManager.get().budget().lastUsedNanos();
        if (tickAccepted > 0) ticksWithPush++;
        maxAcceptedPerTick = Math.max(maxAcceptedPerTick, tickAccepted);
        maxOffersPerTick = Math.max(maxOffersPerTick, tickOffers);
        maxDeliveryTick = Math.max(maxDeliveryTick, tickDelivery);
        maxReturnTick = Math.max(maxReturnTick, tickReturn);
        // Stored before the accumulators are zeroed below; each entry covers exactly one tick.
        tickNanos.add(tickDelivery + tickReturn);
        tickAccepted = 0;
        tickOffers = 0;
        tickDelivery = 0;
        tickReturn = 0;
    }

    @Override
    public void asked(boolean accepts) {
        asks++;
        // Only refusals are classified; a side that is absent counts as "other".
        if (!accepts) {
            DockSide side = scene.dock.side(DockMinMaxMedida.NORTH);
            if (side != null && side.waitingOnPending()) asksPending++;
            else asksOther++;
        }
    }

    @Override
    public void offered(boolean ok, int reason, long nanos) {
        offers++;
        tickOffers++;
        deliveryNanos += nanos;
        tickDelivery += nanos;
        deliveryMaxOffer = Math.max(deliveryMaxOffer, nanos);
        if (ok) {
            accepted++;
            tickAccepted++;
        } else {
            // Refused offers also count toward deliveryNanos above, which is why report subtracts
            // refusedNanos to get the accepted time.
            refusedNanos += nanos;
            // Motivos da recusa: 4 pendente, 5 todas cheias, 6 orçamento.
            if (reason == 4) refusedPending++;
            else if (reason == 5) refusedAllFull++;
            else if (reason == 6) refusedBudget++;
            else refusedOther++;
        }
    }

    @Override
    public void returned(long nanos) {
        returnNanos += nanos;
        tickReturn += nanos;
        returnVisits++;
    }

    void report(String name) {
        // Detaches the listener first, so no callback changes the counters while they are logged.
        DockProbe.listener = null;
        long returned = scene.returnedSince();
        // At 20 ticks per second, for example 2000 ticks give 100 s.
        double seconds = ticks / 20.0;
        double rate = returned / seconds;
        WirelessAutomate.LOGGER.info(String.format(Locale.ROOT,
            "MEDIDA doca-quantum %s coprocessadores=%d speed=%d: %d lingotes em %d ticks (%.1f s), %.1f itens/s; "
                + "empurrões aceitos %d (%.2f por tick, max %d; ticks com empurrão %.1f%%); "
                + "perguntas %d (não: pendente %d, outro %d); "
                + "ofertas %d (max %d por tick): recusadas pendente %d, todas cheias %d, orçamento %d, outras %d; "
                + "entrega %.4f ms/tick (max %.3f), %.1f µs por oferta (max %.1f); "
                + "volta %.4f ms/tick (max %.3f), %d visitas, %.1f µs por visita, %.1f ns por item; "
                + "motor (lastUsed, com a dívida) %.4f ms/tick",
            name, coProcessors, scene.speed, returned, ticks, seconds, rate,
            accepted, (double) accepted / ticks, maxAcceptedPerTick,
            100.0 * ticksWithPush / ticks,
            asks, asksPending, asksOther,
            offers, maxOffersPerTick,
            refusedPending, refusedAllFull, refusedBudget, refusedOther,
            deliveryNanos / 1_000_000.0 / ticks, maxDeliveryTick / 1_000_000.0,
            offers == 0 ? 0.0 : deliveryNanos / 1000.0 / offers, deliveryMaxOffer / 1000.0,
            returnNanos / 1_000_000.0 / ticks, maxReturnTick / 1_000_000.0,
            returnVisits, returnVisits == 0 ? 0.0 : returnNanos / 1000.0 / returnVisits,
            returned == 0 ? 0.0 : (double) returnNanos / returned,
            engineNanos / 1_000_000.0 / ticks));
        long[] sorted = tickNanos.toLongArray();
        LongArrays.quickSort(sorted);
        long over = 0;
        // Counts ticks whose delivery plus return exceeded 1 ms (1_000_000 ns).
        for (long n : sorted) if (n > 1_000_000) over++;
        // Offers that were not accepted, matching the sum of the four refusal counters.
        long refused = offers - accepted;
        // O ritmo até a última volta.
        WirelessAutomate.LOGGER.info(String.format(Locale.ROOT,
            "MEDIDA doca-quantum %s tudo devolvido no tick %d: %.1f itens/s ate a ultima volta",
            name, allReturnedTick, allReturnedTick == 0 ? 0.0 : returned / (allReturnedTick / 20.0)));
        WirelessAutomate.LOGGER.info(String.format(Locale.ROOT,
            "MEDIDA doca-quantum %s por tick (entrega + volta): p50 %.4f ms, p99 %.4f ms, max %.3f ms, "
                + "acima de 1 ms em %d de %d ticks; oferta recusada %.1f µs cada (%d), aceita %.1f µs cada",
            name, percentile(sorted, 0.50) / 1_000_000.0, percentile(sorted, 0.99) / 1_000_000.0,
            sorted.length == 0 ? 0.0 : sorted[sorted.length - 1] / 1_000_000.0,
            over, sorted.length,
            refused == 0 ? 0.0 : refusedNanos / 1000.0 / refused, refused,
            accepted == 0 ? 0.0 : (deliveryNanos - refusedNanos) / 1000.0 / accepted));
        scene.report(name);
    }

    /**
     * Nearest rank by flooring p * n and clamping to the last index: with 200 samples, p 0.99
     * picks index 198 and p 0.5 picks index 100; an empty array gives 0.
     */
    private static long percentile(long[] sorted, double p) {
        return sorted.length == 0 ? 0 : sorted[Math.min(sorted.length - 1, (int) (p * sorted.length))];
    }
}
