// Stand-in for AE2's grid building: adjacent AE2 blocks form one grid, powered while an energy cell is on it.
package appeng.standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class AeWiring {
    private static final Set<AeHostBlockEntity> LIVE =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    static {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Pre.class, e -> rewire());
    }

    private AeWiring() {
    }

    static void track(AeHostBlockEntity host) {
        LIVE.add(host);
    }

    private static boolean inWorld(AeHostBlockEntity host) {
        Level level = host.getLevel();
        return level instanceof net.minecraft.server.level.ServerLevel && !host.isRemoved() && level.isLoaded(host.getBlockPos())
                && level.getBlockEntity(host.getBlockPos()) == host;
    }

    /** Joins every placed AE2 block to the grid of the blocks it touches; a changed group gets a new grid. */
    public static void rewire() {
        List<AeHostBlockEntity> hosts;
        synchronized (LIVE) {
            hosts = new ArrayList<>(LIVE);
        }
        Set<AeHostBlockEntity> seen = new HashSet<>();
        for (AeHostBlockEntity start : hosts) {
            if (seen.contains(start)) continue;
            if (!inWorld(start)) {
                start.leave();
                LIVE.remove(start);
                continue;
            }
            Set<AeHostBlockEntity> group = new LinkedHashSet<>();
            ArrayDeque<AeHostBlockEntity> todo = new ArrayDeque<>(List.of(start));
            while (!todo.isEmpty()) {
                AeHostBlockEntity h = todo.poll();
                if (!group.add(h)) continue;
                for (Direction d : Direction.values()) {
                    BlockPos at = h.getBlockPos().relative(d);
                    // Any such neighbour on any side joins the group. AE2 links only through sides
                    // that expose a connection, so cables of different colours stay apart.
                    if (h.getLevel().isLoaded(at) && h.getLevel().getBlockEntity(at) instanceof AeHostBlockEntity n
                            && !n.isRemoved() && !group.contains(n)) {
                        todo.add(n);
                    }
                }
            }
            seen.addAll(group);
            MemoryGrid grid = start.grid();
            boolean same = grid != null && grid.size() == group.size();
            for (AeHostBlockEntity h : group) same &= h.grid() == grid;
            if (!same) {
                MemoryGrid fresh = new MemoryGrid();
                for (AeHostBlockEntity h : group) h.join(fresh);
            }
            // Power here needs only one block whose powers() is true. AE2 needs energy actually
            // stored or supplied.
            boolean powered = group.stream().anyMatch(AeHostBlockEntity::powers);
            for (AeHostBlockEntity h : group) {
                if (h.node != null) h.node.setPowered(powered);
            }
        }
    }
}
