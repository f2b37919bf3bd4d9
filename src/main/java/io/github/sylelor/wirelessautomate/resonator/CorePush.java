package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.storage.BulkEnergy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * The core's outbound energy handles. Each port offers energy to its
 * neighbours through the bulk capability first; the FE capability is used
 * only where the bulk side is absent or refused, and then for at most
 * {@link #MAX_FE_CALLS} calls per face.
 */
final class CorePush {
    static final int MAX_FE_CALLS = 4;

    /**
     * Caches the face array once rather than cloning it on every rebuild.
     */
    private static final Direction[] FACES = Direction.values();
    private static final Port[] NO_PORTS = new Port[0];
    private static final BulkEnergy[] NO_BULK = new BulkEnergy[0];
    private static final IEnergyStorage[] NO_FE = new IEnergyStorage[0];
    private static final boolean[] NO_FLAGS = new boolean[0];

    private static final class Port {
        // One neighbour and its capability caches per face; the resolved
        // handles skip neighbours owned by a formation.
        final java.util.List<BlockPos> neighbors = new java.util.ArrayList<>(6);
        final java.util.List<net.neoforged.neoforge.capabilities.BlockCapabilityCache<BulkEnergy, @Nullable Direction>> bulkCaches = new java.util.ArrayList<>(6);
        final java.util.List<net.neoforged.neoforge.capabilities.BlockCapabilityCache<IEnergyStorage, @Nullable Direction>> feCaches = new java.util.ArrayList<>(6);
        BulkEnergy[] bulks = NO_BULK;
        IEnergyStorage[] fes = NO_FE;
        boolean[] refused = NO_FLAGS;
    }

    /** The last layout the caches were built for, so a rebuild triggers only on change. */
    private List<BlockPos> built = List.of();
    private Port[] ports = NO_PORTS;
    private ResourceKey<Level> dimension = Level.OVERWORLD;
    /** Set by the capability caches when a neighbour's capability may have changed. */
    private boolean dirty;
    /** True once at least one port face resolved a capability; gates the whole push path. */
    private boolean active;
    /** Invalidate-all key: cache callbacks from a released structure become no-ops. */
    private int generation;

    /**
     * (Re)builds the per-port caches whenever the layout changes, and tears
     * them down when the port list empties. The handles are resolved on the
     * next push.
     */
    void rebuild(ServerLevel level, ResonanceCoreBlockEntity core, List<BlockPos> energyPorts) {
        // Skips the rebuild when the layout is unchanged and caches exist. After a release, the
        // ports are empty, so the same layout is rebuilt.
        if (built.equals(energyPorts) && (ports.length > 0 || energyPorts.isEmpty())) return;
        // Releasing first bumps the generation, which turns the old caches' callbacks into no-ops.
        release();
        if (energyPorts.isEmpty()) return;

        built = List.copyOf(energyPorts);
        dimension = level.dimension();
        // Each cache's validity check compares against this captured generation.
        int created = generation;
        ports = new Port[built.size()];
        for (int i = 0; i < ports.length; i++) {
            BlockPos at = built.get(i);
            Port port = new Port();
            for (Direction face : FACES) {
                BlockPos neighbor = at.relative(face).immutable();
                port.neighbors.add(neighbor);
                Direction side = face.getOpposite(); // the face as the neighbour sees it
                port.bulkCaches.add(net.neoforged.neoforge.capabilities.BlockCapabilityCache.create(
                        BulkEnergy.BLOCK, level, neighbor, side,
                        () -> generation == created && !core.isRemoved(), () -> dirty = true));
                port.feCaches.add(net.neoforged.neoforge.capabilities.BlockCapabilityCache.create(
                        Capabilities.EnergyStorage.BLOCK, level, neighbor, side,
                        () -> generation == created && !core.isRemoved(), () -> dirty = true));
            }
            ports[i] = port;
        }
        // Forces the handles to be resolved on the first push.
        dirty = true;
    }

    /** Drops every cache, invalidating stale callbacks through the generation key. */
    void release() {
        generation++;
        built = List.of();
        ports = NO_PORTS;
        dirty = false;
        active = false;
    }

    boolean canPush(ResonanceCoreBlockEntity core) {
        // A dirty flag alone is enough, so the next push gets to resolve the handles even while
        // nothing is active.
        return (active || dirty) && core.energy() > 0;
    }

    private void resolve() {
        // Cleared before resolving, so an invalidation that arrives during or after it marks the
        // caches dirty again.
        dirty = false;
        active = false;
        for (Port port : ports) {
            int count = 0;
            int faces = port.bulkCaches.size();
            BulkEnergy[] bulks = new BulkEnergy[faces];
            IEnergyStorage[] fes = new IEnergyStorage[faces];
            for (int i = 0; i < faces; i++) {
                BulkEnergy bulk = port.bulkCaches.get(i).getCapability();
                IEnergyStorage fe = port.feCaches.get(i).getCapability();
                if ((bulk != null || fe != null)
                        && ResonatorMembers.owner(dimension, port.neighbors.get(i)) == null) {
                    // The kept bulk and FE handles share an index, and either of them may be null.
                    bulks[count] = bulk; fes[count] = fe; count++;
                }
            }
            port.bulks = count == 0 ? NO_BULK : java.util.Arrays.copyOf(bulks, count);
            port.fes = count == 0 ? NO_FE : java.util.Arrays.copyOf(fes, count);
            // Refusal flags start false on every resolve.
            port.refused = count == 0 ? NO_FLAGS : new boolean[count];
            active |= count > 0;
        }
    }

    /** Pushes stored energy into every port's neighbours, each port capped at the peak output. */
    void push(ResonanceCoreBlockEntity core) {
        if (dirty) resolve();
        if (!active) return;

        long maxOutput = core.maxOutput();
        long moved = 0;
        for (int i = 0; i < ports.length; i++) {
            // Re-read for each port because earlier ports drain the store. Each port is also
            // capped at peak output. For example, with 100k stored and a 60k peak, the first port
            // gets up to 60k and the next port gets what is left.
            long room = core.energy();
            if (room <= 0) break;
            long sent = pushPort(core, ports[i], Math.min(room, maxOutput));
            if (sent > 0) {
                // Flow is recorded by port index.
                core.flow().add(i, sent);
                moved += sent;
            }
        }
        if (moved > 0) {
            core.markUnsaved();
        }
    }

    private static long pushPort(ResonanceCoreBlockEntity core, Port port, long budget) {
        long rest = budget;
        for (int i = 0; i < port.bulks.length; i++) {
            BulkEnergy bulk = port.bulks[i];
            if (bulk == null || rest <= 0) continue;
            // Clamped so a handler reporting more than it was offered cannot drain extra energy.
            long accepted = Math.min(rest, bulk.insert(rest, false));
            // Records a refusal so the FE fallback can use this face during the same push.
            port.refused[i] = accepted <= 0;
            if (accepted > 0) {
                core.removePushed(accepted);
                rest -= accepted;
            }
        }
        for (int i = 0; i < port.fes.length; i++) {
            IEnergyStorage storage = port.fes[i];
            // FE is tried only where the face has no bulk handle or its bulk handle refused.
            if (storage == null || port.bulks[i] != null && !port.refused[i]) continue;
            for (int call = 0; call < MAX_FE_CALLS && rest > 0; call++) {
                // FE takes an int, so the request is clamped. The call loop sends the rest over
                // later calls.
                int ask = (int) Math.min(rest, Integer.MAX_VALUE);
                int accepted = Math.min(ask, storage.receiveEnergy(ask, false));
                // A face that accepts nothing is left for this push.
                if (accepted <= 0) break;
                core.removePushed(accepted);
                rest -= accepted;
            }
        }
        return budget - rest;
    }
}
