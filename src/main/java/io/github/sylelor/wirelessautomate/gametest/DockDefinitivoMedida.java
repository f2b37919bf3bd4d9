/*
 * Runs a game-test throughput measurement of the pattern dock feeding a row of accelerated
 * smelting factories from an AE2 pattern provider. The constructor builds the layout and either a
 * crafting CPU or a quantum computer. link wires each factory to the dock's north side, ready and
 * stock check and fill the network, and plan and submit start the job. submit records baselines
 * and installs this object as the static DockProbe listener, whose asked, offered and returned
 * callbacks accumulate counts and nanoseconds that tick folds into per-tick maxima and then
 * resets. tick also drives the factories and samples slots and pending state, and report clears
 * the listener and logs the totals.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.dock.DockPendingContents;
import io.github.sylelor.wirelessautomate.dock.DockProbe;
import io.github.sylelor.wirelessautomate.dock.DockSide;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlock;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The counters here are only ever incremented or maxed; the three per-tick accumulators and
 * pendingRun are the only ones that get reset, so one instance accumulates a single run.
 */
final class DockDefinitivoMedida implements DockProbe.Listener {
    static final BlockPos DOCK = new BlockPos(5, 1, 2);
    static final BlockPos PROVIDER = DOCK.north();
    static final BlockPos ENERGY = PROVIDER.west();
    static final BlockPos DRIVE = PROVIDER.east();
    /**
     * Side index passed to link and side: the ordinal of NORTH, which is 2 in Direction's
     * declaration order.
     */
    static final int NORTH = Direction.NORTH.ordinal();

    /**
     * Used both to look up the factory block in the registry and as the machine id given to link.
     */
    static final ResourceLocation FACTORY_ID =
            ResourceLocation.fromNamespaceAndPath("mekanism_extras", "infinite_smelting_factory");
    // Parallel processes in each factory.
    static final int PROCESSES = 17;
    // Capacity of one output slot.
    static final int SLOT_LIMIT = 4096;
    // Factory ticks per game tick.
    static final int SPEED = 256;

    final GameTestHelper helper;
    final PatternDockBlockEntity dock;
    final List<BlockPos> factories = new ArrayList<>();
    final int perJob;
    final long target;
    /**
     * Target rounded up to whole pattern runs: target 1000 with perJob 64 gives (1000 + 63) / 64 =
     * 16 orders, so stock inserts 1024 raw iron.
     */
    final long orders;
    final boolean quantum;
    int coProcessors;
    int upgrades;

    long asks;
    long asksPending;
    long offers;
    long accepted;
    long refusedPending;
    long refusedAllFull;
    long refusedBudget;
    long refusedOther;
    long deliveryNanos;
    long deliveryMaxOffer;
    long returnNanos;
    long returnVisits;
    final LongArrayList tickNanos = new LongArrayList();
    long maxAcceptedPerTick;
    long maxDeliveryTick;
    long maxReturnTick;
    /**
     * Filled by the callbacks between two tick calls; tick folds them into the max fields and
     * tickNanos, then zeroes them.
     */
    private long tickAccepted;
    private long tickDelivery;
    private long tickReturn;

    long ticks;
    /**
     * Baselines taken in submit, so returnedSince and made cover only this job.
     */
    long returnedStart;
    long heldStart;
    /**
     * Sum over ticks of every output-slot count; divided by ticks in report, it gives the mean
     * number of items sitting in outputs.
     */
    long heldSum;
    long made;
    long idleFactoryTicks;
    long fullOutputSlotTicks;
    long emptyInputSlotTicks;
    long pendingTicks;
    long pendingMax;
    /**
     * Consecutive ticks with pending contents, reset on any tick without them; pendingRunMax keeps
     * the longest streak.
     */
    long pendingRun;
    long pendingRunMax;
    long waitingTicks;
    /**
     * Largest serialized sizes in bytes, sampled only when pendingMax rises.
     */
    long nbtMax;
    long componentMax;
    // What each accelerated outer tick actually produced, so the regime can be read apart from
    // the ramp-up and the drain.
    final LongArrayList madePerTick = new LongArrayList();
    /**
     * The ticks value when an offer was last accepted; it bounds the regime window in report.
     */
    long lastPushTick;
    /**
     * First tick count at which everything had been returned; 0 means that has not happened yet.
     */
    long allReturnedTick;

    DockDefinitivoMedida(GameTestHelper helper, int count, int perJob, long target, boolean quantum) {
        this.helper = helper;
        this.perJob = perJob;
        this.target = target;
        this.orders = (target + perJob - 1) / perJob;
        this.quantum = quantum;
        helper.setBlock(DOCK, ModBlocks.PATTERN_DOCK.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.ULTIMATE));
        // Factories in a row, one block apart.
        for (int i = 0; i < count; i++) {
            // x steps by 2: i = 0 gives (1, 1, 5) and i = 2 gives (5, 1, 5), leaving a gap between
            // neighbours.
            BlockPos pos = new BlockPos(1 + 2 * i, 1, 5);
            helper.setBlock(pos, BuiltInRegistries.BLOCK.get(FACTORY_ID).defaultBlockState());
            factories.add(pos);
        }
        // Read back only after the dock block is placed, since placing the block creates the
        // entity.
        this.dock = (PatternDockBlockEntity) helper.getBlockEntity(DOCK);
        helper.setBlock(PROVIDER, Ae2DockGameTests.ae2("pattern_provider"));
        helper.setBlock(ENERGY, Ae2DockGameTests.ae2("creative_energy_cell"));
        helper.setBlock(DRIVE, Ae2DockGameTests.ae2("drive"));
        ResourceLocation cell = ResourceLocation.fromNamespaceAndPath("ae2", "item_storage_cell_256k");
        // Two 256k item cells go into drive slots 0 and 1; the test fails if either insertion
        // returns false.
        helper.assertTrue(Ae2TestSupport.insertCell(helper.getLevel(), helper.absolutePos(DRIVE), cell, 0)
                        && Ae2TestSupport.insertCell(helper.getLevel(), helper.absolutePos(DRIVE), cell, 1),
                "as células não entraram");
        // A single processing pattern: perJob raw iron into perJob iron ingots.
        helper.assertTrue(Ae2TestSupport.installPattern(helper.getLevel(),
                        helper.absolutePos(PROVIDER),
                        Ae2TestSupport.processingPattern(Items.IRON_INGOT, perJob, Items.RAW_IRON, perJob)),
                "o padrão não entrou no provedor");
        // ready later checks a co-processor count that depends on this choice.
        if (quantum) {
            DockQuantumMedida.buildComputer(helper);
        }
        else {
            buildCpu();
        }
    }

    // A 3x3x3 crafting CPU: 11 storages of 256k, the remaining 16 blocks accelerators.
    private void buildCpu() {
        Block storage = Ae2DockGameTests.ae2("256k_crafting_storage");
        Block accelerator = Ae2DockGameTests.ae2("crafting_accelerator");
        int placed = 0;
        for (int x = 4; x <= 6; x++) {
            for (int y = 2; y <= 4; y++) {
                for (int z = 0; z <= 2; z++) {
                    // The post-increment makes the first 11 positions visited storage: all nine at
                    // x = 4, then z = 0 and 1 at x = 5, y = 2. The remaining 16 accelerators match
                    // the PROCESSES - 1 co-processors that ready requires for this build.
                    helper.setBlock(new BlockPos(x, y, z), placed++ < 11 ? storage : accelerator);
                }
            }
        }
    }

    void registered() {
        // Throws a GameTestAssertException unless NetworkManager reports the dock's returns()
        // object as a visitor.
        if (!NetworkManager.get().hasVisitor(dock.returns())) {
            throw new GameTestAssertException("a volta da Doca não está no motor");
        }
    }

    void link() {
        for (BlockPos rel : factories) {
            BlockPos pos = helper.absolutePos(rel);
            BlockState state = helper.getLevel().getBlockState(pos);
            BlockEntity be = helper.getLevel().getBlockEntity(pos);
            // Configure the factory's sides for automation and install its upgrades.
            ChemicalTestSupport.mekanismSides(be);
            upgrades += ChemicalTestSupport.mekanismUpgrades(be, "CREATIVE", 1, "SPEED", 8, "ENERGY", 8);
            // Each factory's front comes from its block state. Upgrade counts are summed for the
            // report.
            helper.assertTrue(dock.link(NORTH, pos, FACTORY_ID, RemoteMachines.frontOf(state)), "não vinculou");
        }
        DockSide side = dock.side(NORTH);
        // TOP inserts and BOTTOM extracts, matching tick, which reads input from UP and output
        // from DOWN.
        side.profile().face(ResourceType.ITEM, RemoteSide.TOP).setMode(PortMode.INSERT);
        side.profile().face(ResourceType.ITEM, RemoteSide.BOTTOM).setMode(PortMode.EXTRACT);
    }

    void ready() {
        String missing = Ae2TestSupport.notReady(helper.getLevel(),
                helper.absolutePos(PROVIDER), Items.IRON_INGOT);
        // notReady returns null when nothing is missing; otherwise its description becomes the
        // failure message.
        if (missing != null) {
            throw new GameTestAssertException("a rede ainda não subiu: " + missing);
        }
        coProcessors = Ae2TestSupport.coProcessors(helper.getLevel(), helper.absolutePos(PROVIDER));
        // The quantum build needs at least 1000 co-processors. The CPU build needs exactly
        // PROCESSES - 1 = 16.
        if (quantum ? coProcessors < 1000
                : (coProcessors != PROCESSES - 1)) {
            throw new GameTestAssertException("CPUs " + Ae2TestSupport.cpus(helper.getLevel(),
                    helper.absolutePos(PROVIDER)) + ", coprocessadores " + coProcessors);
        }
    }

    void stock() {
        // A whole number of pattern runs. The assertion fails if any part of it did not fit.
        long want = orders * perJob;
        long in = Ae2TestSupport.stock(helper.getLevel(), helper.absolutePos(PROVIDER),
                Items.RAW_IRON, want);
        helper.assertTrue(in == want, "o minério não coube: " + in);
    }

    Object plan() {
        return Ae2TestSupport.plan(helper.getLevel(), helper.absolutePos(PROVIDER),
                Items.IRON_INGOT, target);
    }

    void submit(Object plan) {
        returnedStart = dock.side(NORTH).returned();
        // Baselines come before the listener and the submission, so growth measured later belongs
        // to this job.
        heldStart = held();
        // Listener set before submitting so the first offers are counted.
        DockProbe.listener = this;
        String error = Ae2TestSupport.submit(helper.getLevel(), helper.absolutePos(PROVIDER), plan);
        if (error != null) {
            // Cleared again before failing, so offers after a failed submit are not counted into
            // this object.
            DockProbe.listener = null;
            throw new GameTestAssertException(error);
        }
    }

    long returnedSince() {
        // Before submit has set returnedStart, this includes everything returned so far.
        return dock.side(NORTH).returned() - returnedStart;
    }

    boolean done() {
        // Both must hold: every ordered item is back, and the provider no longer requests ingots.
        return returnedSince() >= orders * perJob
                && !Ae2TestSupport.requesting(helper.getLevel(),
                helper.absolutePos(PROVIDER), Items.IRON_INGOT);
    }

    // Runs every factory at accelerated speed and records production, pending state and slot usage.
    void tick() {
        ServerLevel level = helper.getLevel();
        long tickMade = 0;
        for (BlockPos rel : factories) {
            BlockPos pos = helper.absolutePos(rel);
            // The before and after counts bracket only the extra ticks, so the level's own tick
            // falls outside them. A factory whose output did not grow counts as idle.
            long before = sum(level, pos, Direction.DOWN);
            accelerate(level, pos);
            long produced = sum(level, pos, Direction.DOWN) - before;
            tickMade += produced;
            if (produced <= 0) {
                idleFactoryTicks++;
            }
        }
        madePerTick.add(tickMade);
        ticks++;
        // The zero check keeps only the first tick at which the returned count reached the order
        // total.
        if (allReturnedTick == 0 && returnedSince() >= orders * perJob) {
            allReturnedTick = ticks;
        }
        DockSide side = dock.side(NORTH);
        if (side.hasPending()) {
            pendingTicks++;
            pendingRun++;
            pendingRunMax = Math.max(pendingRunMax, pendingRun);
            long items = side.pendingTotal().itemCount();
            // Serialization runs only on a new pending maximum, so at most once per rise.
            if (items > pendingMax) {
                pendingMax = items;
                measureNbt();
            }
        }
        else {
            pendingRun = 0;
        }
        if (side.waitingOnPending()) {
            waitingTicks++;
        }
        for (BlockPos rel : factories) {
            BlockPos pos = helper.absolutePos(rel);
            IItemHandler in = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
            IItemHandler out = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.DOWN);
            // The null check in the loop condition skips a missing handler. Each empty input slot
            // adds one tick.
            for (int s = 0; in != null && s < in.getSlots(); s++) {
                if (in.getStackInSlot(s).isEmpty()) {
                    emptyInputSlotTicks++;
                }
            }
            for (int s = 0; out != null && s < out.getSlots(); s++) {
                int count = out.getStackInSlot(s).getCount();
                heldSum += count;
                // Each output slot holding 4096 or more adds one full-slot tick, and every count
                // adds into heldSum.
                if (count >= 4096) {
                    fullOutputSlotTicks++;
                }
            }
        }
        // Callback totals since the previous tick are credited to this tick, then zeroed so the
        // next tick starts clean.
        maxAcceptedPerTick = Math.max(maxAcceptedPerTick, tickAccepted);
        maxDeliveryTick = Math.max(maxDeliveryTick, tickDelivery);
        maxReturnTick = Math.max(maxReturnTick, tickReturn);
        // One entry per tick, delivery plus return time, which feeds the percentiles in report.
        tickNanos.add(tickDelivery + tickReturn);
        tickAccepted = 0;
        tickDelivery = 0;
        tickReturn = 0;
    }

    // Extra ticks on top of the level's own one, SPEED ticks in total.
    private static void accelerate(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        // The ticker comes from the block state for the entity's type. The unchecked cast lets it
        // tick a plain BlockEntity.
        BlockEntityTicker<BlockEntity> ticker = state.getTicker(level, (BlockEntityType<BlockEntity>) be.getType());
        // Starts at 1 because the level already ticks the factory once, so this adds SPEED - 1 =
        // 255 calls. Without a ticker it does nothing.
        for (int i = 1; i < SPEED && ticker != null; i++) {
            ticker.tick(level, pos, state, be);
        }
    }

    private static long sum(ServerLevel level, BlockPos pos, Direction face) {
        // The total is 0 when the block exposes no handler on that face.
        IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, face);
        long total = 0;
        for (int s = 0; h != null && s < h.getSlots(); s++) {
            total += h.getStackInSlot(s).getCount();
        }
        return total;
    }

    private long held() {
        // Items in all factories' output handlers right now. submit and report take it before and
        // after to measure growth.
        long total = 0;
        for (BlockPos rel : factories) {
            total += sum(helper.getLevel(), helper.absolutePos(rel), Direction.DOWN);
        }
        return total;
    }

    @Override
    public void asked(boolean accepts) {
        asks++;
        if (!accepts) {
            DockSide side = dock.side(NORTH);
            // A refusal while the north side is waiting on pending also counts in asksPending. The
            // null check covers a missing side.
            if (side != null && side.waitingOnPending()) {
                asksPending++;
            }
        }
    }

    @Override
    public void offered(boolean ok, int reason, long nanos) {
        offers++;
        // Offer time goes into both the run total and the tick total, and the slowest single offer
        // is kept.
        deliveryNanos += nanos;
        tickDelivery += nanos;
        deliveryMaxOffer = Math.max(deliveryMaxOffer, nanos);
        if (ok) {
            accepted++;
            tickAccepted++;
            // Stamps the current tick count so report knows when pushing stopped.
            lastPushTick = ticks;
        }
        else if (reason == 4) {
            refusedPending++;
        }
        else if (reason == 5) {
            refusedAllFull++;
        }
        else if (reason == 6) {
            refusedBudget++;
        }
        else {
            refusedOther++;
        }
    }

    @Override
    public void returned(long nanos) {
        // Each return visit adds its time to the run total and the tick total.
        returnNanos += nanos;
        tickReturn += nanos;
        returnVisits++;
    }

    void report(String name) {
        // Cleared first so no callback changes the totals while they are read.
        DockProbe.listener = null;
        long returned = returnedSince();
        long heldNow = held();
        // Returned items plus growth in output slots since submit: 900 returned, heldStart 40 and
        // heldNow 100 give 960.
        made = returned + heldNow - heldStart;
        int count = factories.size();
        double seconds = ticks / 20.0;
        double rate = returned / seconds;
        // Ceiling: every process of every factory finishing one item per accelerated tick.
        double ceiling = count * PROCESSES * 256.0 * 20.0;
        // Denominator for the empty-input and full-output percentages.
        long slots = ticks * count * PROCESSES;
        WirelessAutomate.LOGGER.info(String.format(Locale.ROOT,
                "MEDIDA doca-definitivo %s fabricas=%d padrao=%d coprocessadores=%d upgrades=%d: %d lingotes em %d ticks (%.1f s), %.1f itens/s (teto %.0f/s, %.1f%%); feito %d (%.1f%% do teto); fabricas paradas %.1f%% dos ticks; processos sem entrada %.1f%%; saidas cheias %.1f%%; media nas saidas %.0f itens; lado com pendente %.1f%% dos ticks (max %d itens, %d ticks seguidos); lado esperando (toda maquina com pendente) %.1f%% dos ticks; NBT da Doca max %d bytes, componente max %d bytes",
                name, count, perJob, coProcessors, upgrades, returned, ticks, seconds, rate,
                ceiling, 100.0 * rate / ceiling, made, 100.0 * made / (ticks * ceiling / 20.0),
                100.0 * idleFactoryTicks / (ticks * count), 100.0 * emptyInputSlotTicks / slots,
                100.0 * fullOutputSlotTicks / slots, (double) heldSum / ticks,
                100.0 * pendingTicks / ticks, pendingMax, pendingRunMax,
                100.0 * waitingTicks / ticks, nbtMax, componentMax));
        long regimeMade = 0;
        int regimeTicks = 0;
        // Skips the first five outer ticks of ramp-up and stops before lastPushTick, after which
        // only the drain remains. With lastPushTick at 5 or less the window is empty and 0 is
        // logged.
        for (int t = 5; t < lastPushTick && t < madePerTick.size(); t++) {
            regimeMade += madePerTick.getLong(t);
            regimeTicks++;
        }
        // Per outer tick, each process can finish one item in each of the 255 extra ticks: 4
        // factories give 4 * 17 * 255 = 17340.
        double regimeCeiling = count * PROCESSES * (256.0 - 1.0);
        // Rate up to the tick when everything was back; 0 when that never happened.
        double returnRate = allReturnedTick == 0 ? 0 : returned / (allReturnedTick / 20.0);
        WirelessAutomate.LOGGER.info(String.format(Locale.ROOT,
                "MEDIDA doca-definitivo %s tudo devolvido no tick %d: %.1f itens/s ate a ultima volta (%.1f%% do teto)",
                name, allReturnedTick, returnRate, 100.0 * returnRate / ceiling));
        WirelessAutomate.LOGGER.info(String.format(Locale.ROOT,
                "MEDIDA doca-definitivo %s regime (tick 5 ao %d, o do ultimo empurrao): %.0f%% do teto dos ticks acelerados",
                name, lastPushTick,
                regimeTicks == 0 ? 0 : 100.0 * regimeMade / (regimeTicks * regimeCeiling)));
        long[] sorted = tickNanos.toLongArray();
        // Sorted for the percentiles and the max. over counts ticks above 1 ms (1,000,000 ns).
        LongArrays.quickSort(sorted);
        long over = 0;
        for (long n : sorted) {
            if (n > 1_000_000) {
                over++;
            }
        }
        WirelessAutomate.LOGGER.info(String.format(Locale.ROOT,
                "MEDIDA doca-definitivo %s empurroes aceitos %d (%.2f por tick, max %d); perguntas %d (nao, pendente %d); ofertas %d: recusadas pendente %d, todas cheias %d, orcamento %d, outras %d; entrega %.4f ms/tick (max %.3f), %.1f us por oferta (max %.1f); volta %.4f ms/tick (max %.3f), %d visitas, %.1f us por visita, %.1f ns por item; por tick p50 %.4f, p99 %.4f, max %.3f ms, acima de 1 ms em %d de %d",
                name, accepted, (double) accepted / ticks, maxAcceptedPerTick, asks, asksPending, offers,
                refusedPending, refusedAllFull, refusedBudget, refusedOther,
                deliveryNanos / 1e6 / ticks, maxDeliveryTick / 1e6,
                offers == 0 ? 0 : deliveryNanos / 1e3 / offers, deliveryMaxOffer / 1e3,
                returnNanos / 1e6 / ticks, maxReturnTick / 1e6, returnVisits,
                returnVisits == 0 ? 0 : returnNanos / 1e3 / returnVisits,
                returned == 0 ? 0 : (double) returnNanos / returned, percentile(sorted, 0.50) / 1e6,
                percentile(sorted, 0.99) / 1e6, sorted.length == 0 ? 0 : sorted[sorted.length - 1] / 1e6,
                over, sorted.length));
    }

    private void measureNbt() {
        RegistryAccess registries = helper.getLevel().registryAccess();
        // Size of the dock's full saved NBT.
        nbtMax = Math.max(nbtMax, bytes(dock.saveWithoutMetadata(registries)));
        DockPendingContents contents = dock.collectComponents().get(ModDataComponents.PATTERN_DOCK_PENDING.get());
        if (contents != null) {
            // The pending component encoded with its codec; getOrThrow throws if encoding fails.
            Tag tag = DockPendingContents.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE),
                    contents).getOrThrow();
            CompoundTag wrapper = new CompoundTag();
            // Wrapped under key c because bytes writes only a CompoundTag.
            wrapper.put("c", tag);
            componentMax = Math.max(componentMax, bytes(wrapper));
        }
    }

    private static long bytes(CompoundTag tag) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the tag uncompressed to memory and returns its length. The IOException is
        // rethrown unchecked.
        try (DataOutputStream data = new DataOutputStream(out)) {
            NbtIo.write(tag, data);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.size();
    }

    private static long percentile(long[] sorted, double p) {
        // Index p * length, clamped to the last entry: with 100 samples, p 0.5 reads index 50 and
        // p 0.99 reads index 99. An empty array gives 0.
        return sorted.length == 0 ? 0 : sorted[Math.min(sorted.length - 1, (int) (p * sorted.length))];
    }
}
