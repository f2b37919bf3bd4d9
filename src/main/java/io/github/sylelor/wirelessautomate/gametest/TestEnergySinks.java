package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.storage.BulkEnergy;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Fake energy neighbours for game tests. Vanilla blocks get FE and bulk sinks keyed by
 * position; the resonator blocks only expose sinks at positions opted in through
 * {@link #probe}. Nothing is registered unless the game-test system property is set.
 */
@EventBusSubscriber(modid = "wirelessautomate")
public final class TestEnergySinks {
    /** Exposes only an FE sink. */
    public static final Block FE_SINK = Blocks.GILDED_BLACKSTONE;
    /** Exposes only a bulk sink. */
    public static final Block BULK_SINK = Blocks.NETHERITE_BLOCK;
    /** Offers both: an FE sink and a bulk gauge that refuses everything. */
    public static final Block BOTH_SINK = Blocks.SEA_LANTERN;
    /** Sinks are registered only when the game-test system property is set. */
    private static final boolean ENABLED = Boolean.getBoolean("wirelessautomate.gameTests");
    private static final Map<BlockPos, FeSink> FE = new ConcurrentHashMap<>();
    private static final Map<BlockPos, BulkSink> BULK = new ConcurrentHashMap<>();
    /** Positions that expose the gauges, so a machine is invisible until it opts in. */
    private static final Set<BlockPos> PROBED = ConcurrentHashMap.newKeySet();

    private TestEnergySinks() {}

    @SubscribeEvent
    static void register(RegisterCapabilitiesEvent event) {
        // With the property unset, no block gets these capabilities.
        if (!ENABLED) return;
        event.registerBlock(Capabilities.EnergyStorage.BLOCK, (level, pos, state, be, side) -> fe(pos), FE_SINK);
        event.registerBlock(BulkEnergy.BLOCK, (level, pos, state, be, side) -> bulk(pos), BULK_SINK);
        event.registerBlock(Capabilities.EnergyStorage.BLOCK, (level, pos, state, be, side) -> fe(pos), BOTH_SINK);
        // The bulk lookup on this block finds a gauge that takes nothing. Energy delivered here
        // can only show up on the FE sink's counters.
        event.registerBlock(BulkEnergy.BLOCK, (level, pos, state, be, side) -> RefusingBulk.INSTANCE, BOTH_SINK);

        for (var block : new Block[]{
                ModBlocks.RESONATOR_CASING.get(), ModBlocks.RESONATOR_COLUMN.get(), ModBlocks.RESONATOR_CRADLE.get(),
                ModBlocks.RESONATOR_CRYSTAL_PORT.get(), ModBlocks.RESONATOR_TUNER.get(), ModBlocks.RESONANCE_CORE.get()
        }) {
            // Returning null gives no capability. An unprobed resonator block shows no gauge, even
            // though it is registered.
            event.registerBlock(Capabilities.EnergyStorage.BLOCK, (level, pos, state, be, side) -> PROBED.contains(pos) ? fe(pos) : null, block);
            event.registerBlock(BulkEnergy.BLOCK, (level, pos, state, be, side) -> PROBED.contains(pos) ? bulk(pos) : null, block);
        }
    }

    static FeSink fe(BlockPos pos) {
        // Keys are stored as immutable copies because lookups may pass a mutable position. A key
        // that changed later would break the map. Each position keeps one sink, so its counters
        // add up across lookups until forget.
        return FE.computeIfAbsent(pos.immutable(), p -> new FeSink());
    }

    static BulkSink bulk(BlockPos pos) {
        return BULK.computeIfAbsent(pos.immutable(), p -> new BulkSink());
    }

    /** Opts the machine at {@code pos} into exposing the gauges. */
    static void probe(BlockPos pos) {
        PROBED.add(pos.immutable());
    }

    /** Forgets one machine's tanks and its opt-in. */
    static void forget(BlockPos pos) {
        // BlockPos equality is by coordinates, so a mutable position removes the same entries.
        FE.remove(pos);
        BULK.remove(pos);
        PROBED.remove(pos);
    }

    /** Bulk gauge with no capacity that accepts and yields nothing. */
    enum RefusingBulk implements BulkEnergy {
        INSTANCE;

        @Override public long stored() { return 0L; }
        @Override public long capacity() { return 0L; }
        @Override public long insert(long amount, boolean simulate) { return 0L; }
        @Override public long extract(long amount, boolean simulate) { return 0L; }
    }

    /** FE-only peripheral: takes up to {@code perCall} per insertion and counts real insertions. */
    static final class FeSink implements IEnergyStorage {
        int perCall = Integer.MAX_VALUE;
        long received;
        int calls;

        @Override public int receiveEnergy(int toReceive, boolean simulate) {
            // The offer is capped at perCall and floored at zero. For example, perCall 100 and an
            // offer of 250 gives 100, and an offer of -5 gives 0.
            int taken = Math.max(0, Math.min(toReceive, perCall));
            // Simulated calls change neither counter, so calls and received reflect only real
            // insertions.
            if (!simulate) {
                calls++;
                received += taken;
            }
            return taken;
        }

        @Override public int extractEnergy(int toExtract, boolean simulate) { return 0; }
        @Override public int getEnergyStored() { return 0; }
        /**
         * Capacity is reported as the maximum while stored stays 0, so the sink always appears to
         * have room.
         */
        @Override public int getMaxEnergyStored() { return Integer.MAX_VALUE; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    }

    /** Bulk peripheral: accepts any non-negative amount and counts real insertions, storing nothing. */
    static final class BulkSink implements BulkEnergy {
        long received;
        int calls;

        @Override public long stored() { return 0L; }
        @Override public long capacity() { return 0L; }
        @Override public long insert(long amount, boolean simulate) {
            // There is no cap: any non-negative offer is taken in full, and a negative one counts
            // as 0.
            long taken = Math.max(0L, amount);
            if (!simulate) {
                calls++;
                received += taken;
            }
            return taken;
        }

        @Override public long extract(long amount, boolean simulate) { return 0L; }
    }
}
