package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Read-only probes of the engine's ports. They never create ports: a router the engine has not
 * collected yet reads as having none.
 */
public final class NodeProbe {
    /** A full reading is trusted this long before the machine is read again. */
    private static final long FULL_TICKS = 10L;

    private NodeProbe() {}

    /** Whether the destination was full when last read, reading it again once the last reading aged. */
    static boolean isFull(Port port, long now) {
        if (port.fullAt >= 0L && now - port.fullAt < FULL_TICKS) return port.full;
        port.full = read(port);
        port.fullAt = now;
        return port.full;
    }

    private static boolean read(Port port) {
        switch (port.type) {
            case ITEM -> {
                IItemHandler items = port.machine.items(port.face);
                if (items == null || items.getSlots() == 0) return false;
                for (int i = 0; i < items.getSlots(); i++) {
                    ItemStack stack = items.getStackInSlot(i);
                    int limit = Math.min(items.getSlotLimit(i), stack.isEmpty() ? 64 : stack.getMaxStackSize());
                    if (stack.getCount() < limit) return refusedAll(port);
                }
                return true;
            }
            case FLUID -> {
                IFluidHandler fluids = port.machine.fluids(port.face);
                if (fluids == null || fluids.getTanks() == 0) return false;
                for (int i = 0; i < fluids.getTanks(); i++) {
                    if (fluids.getFluidInTank(i).getAmount() < fluids.getTankCapacity(i)) return false;
                }
                return true;
            }
            case ENERGY, SOURCE -> {
                ScalarAccess access = port.type == ResourceType.ENERGY ? NetworkManager.ENERGY : NetworkManager.SOURCE;
                Object handler = access.handler(port.machine, port.face);
                return handler != null && access.insert(handler, 1L, true) <= 0L;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * A destination with room that refused what it was last offered and never took an item (a
     * jammed machine) sleeps as full too.
     */
    private static boolean refusedAll(Port port) {
        return port.refusedThisPass && !port.tookThisPass && (port.hints == null || port.hints.learnedSize() == 0);
    }

    /** How many of the router's destination ports of that type (attached and remote) are full. */
    public static int fullDestinations(RouterBlockEntity router, ResourceType type, long now) {
        NodePorts ports = NetworkManager.get().nodePorts(router);
        Port[] collected = ports == null ? null : ports.collected(type);
        if (collected == null) return 0;
        int full = 0;
        for (Port port : collected) {
            if (port.destination && isFull(port, now)) full++;
        }
        return full;
    }

    /**
     * Adds the cumulative amounts the remote machine at {@code pos} received and gave, per type
     * ordinal. Flags: 1 a destination there is full, 2 something moved since the last sample.
     */
    public static int machineTotals(RouterBlockEntity router, long pos, long[] got, long[] gave, long now) {
        NodePorts ports = NetworkManager.get().nodePorts(router);
        if (ports == null) return 0;
        int flags = 0;
        for (Port port : ports.ports.values()) {
            if (!port.remote || port.machinePos.asLong() != pos) continue;
            int t = port.type.ordinal();
            got[t] += port.gotRead + port.got;
            gave[t] += port.gaveRead + port.gave;
            if (port.got > 0L || port.gave > 0L) flags |= 2;
            if (port.destination && isFull(port, now)) flags |= 1;
        }
        return flags;
    }
}
