// Stand-in for Refined Storage's network building: adjacent RS blocks form one network, active while a controller is on it.
package com.refinedmods.refinedstorage.standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import com.refinedmods.refinedstorage.api.network.node.NetworkNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class RsWiring {
    private static final Set<BlockEntity> LIVE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    static {
        // The stub rescans all tracked blocks and rebuilds their networks on every server tick,
        // while Refined Storage updates a network when a block is placed or removed.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Pre.class, e -> rewire());
    }

    private RsWiring() {
    }

    /** Called by each networked block entity when it is made. */
    public static <T extends BlockEntity & RsWired> void track(T entity) {
        LIVE.add(entity);
    }

    private static boolean inWorld(BlockEntity be) {
        Level level = be.getLevel();
        return level instanceof net.minecraft.server.level.ServerLevel && !be.isRemoved() && level.isLoaded(be.getBlockPos()) && level.getBlockEntity(be.getBlockPos()) == be;
    }

    private static void leave(RsWired w) {
        if (w.getNode().getNetwork() instanceof MemoryNetwork old) {
            w.leaving(old);
            old.leave(w.getNode());
        }
    }

    /**
     * Joins every placed RS block to the network of the blocks it touches. A group keeps its network when only
     * blocks came or went; groups that merge get a new one. Storage is the sum of the group's disks.
     */
    public static void rewire() {
        List<BlockEntity> all;
        synchronized (LIVE) {
            all = new ArrayList<>(LIVE);
        }
        Set<BlockEntity> seen = new HashSet<>();
        for (BlockEntity start : all) {
            if (seen.contains(start)) continue;
            if (!inWorld(start)) {
                leave((RsWired) start);
                LIVE.remove(start);
                continue;
            }
            Set<BlockEntity> group = new LinkedHashSet<>();
            ArrayDeque<BlockEntity> todo = new ArrayDeque<>(List.of(start));
            while (!todo.isEmpty()) {
                BlockEntity be = todo.poll();
                if (!group.add(be)) continue;
                for (Direction d : Direction.values()) {
                    BlockPos at = be.getBlockPos().relative(d);
                    if (be.getLevel().isLoaded(at) && be.getLevel().getBlockEntity(at) instanceof RsWired
                            && be.getLevel().getBlockEntity(at) instanceof BlockEntity n && !n.isRemoved()) {
                        todo.add(n);
                    }
                }
            }
            seen.addAll(group);
            Set<MemoryNetwork> existing = new LinkedHashSet<>();
            for (BlockEntity be : group) {
                if (((RsWired) be).getNode().getNetwork() instanceof MemoryNetwork n) existing.add(n);
            }
            MemoryNetwork network = existing.size() == 1 ? existing.iterator().next() : new MemoryNetwork();
            Set<NetworkNode> members = new HashSet<>();
            for (BlockEntity be : group) members.add(((RsWired) be).getNode());
            for (NetworkNode node : network.nodes()) {
                if (!members.contains(node)) network.leave(node);
            }
            long capacity = 0;
            boolean controlled = false;
            for (BlockEntity be : group) {
                RsWired w = (RsWired) be;
                if (w.getNode().getNetwork() != network) {
                    leave(w);
                    network.join(w.getNode());
                    w.joined(network);
                }
                capacity += w.storageCapacity();
                controlled |= w.controls();
            }
            network.setCapacity(capacity);
            network.setPowered(controlled);
        }
    }
}
