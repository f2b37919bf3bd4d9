package io.github.sylelor.wirelessautomate.network;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Direction;

/**
 * What a router is configured to do: the roles, face modes and networks of its attached machine,
 * its groups and its machines with their own configuration, gathered in one {@link #scan}.
 */
final class FaceSummary {
    /** Cached enum values. */
    private static final ResourceType[] TYPES = ResourceType.values();
    private static final Direction[] DIRECTIONS = Direction.values();
    private static final RemoteSide[] SIDES = RemoteSide.values();
    private static final PortMode[] MODES = PortMode.values();

    static {
        // `modes` packs two bits per (type, side) into one long.
        if (MODES.length > 4 || TYPES.length * SIDES.length * 2 > 64) {
            throw new IllegalStateException("Os modos das faces não cabem num long: "
                    + TYPES.length + " tipos × " + SIDES.length + " lados × " + MODES.length + " modos");
        }
    }

    /** {@link NodeIndex#roleOf(ResourceType, PortMode)} bits of everything active. */
    int roles;
    /**
     * Two bits per (type, side): the strongest mode declared for that face, by {@link #rank}.
     */
    long modes;
    /** The roles of the attached machine alone. */
    int attachedRoles;
    /** {@link NetworkOrder#bit} bits of the networks the attached machine's faces use. */
    long attachedNets;
    /** Per group, in group order: its roles and networks. */
    int[] groupRoles = new int[0];
    long[] groupNets = new long[0];
    /**
     * The machines with their own configuration, among the first 512, as parallel arrays.
     */
    int exceptionCount;
    int[] exceptionRoles = new int[0];
    long[] exceptionNets = new long[0];
    /** The group ids followed by at least one machine. */
    private final BitSet followed = new BitSet();

    /** Rebuilds the summary from the router, with network bits taken against `nets`. */
    void scan(RouterBlockEntity router, List<UUID> nets) {
        this.roles = 0;
        this.modes = 0;
        this.attachedNets = 0;
        int front = router.attachedFront();
        for (ResourceType type : TYPES) {
            for (RemoteSide side : SIDES) {
                // The side is relative to the attached machine's front. toAbsolute turns it into
                // the Direction index used for the router's face lookup.
                FaceConfig face = router.face(type, DIRECTIONS[side.toAbsolute(front)]);
                add(type, side, face.mode());
                attachedNets |= NetworkOrder.bit(nets, face.network());
            }
        }
        // At this point roles holds only the attached machine's faces.
        this.attachedRoles = roles;
        boolean enabled = router.rangeActive();
        RemoteMachines machines = router.remoteMachines();
        int groupCount = machines.groupCount();
        int machineCount = machines.size();
        // Exception slots are capped at 512. Later exception machines still feed roles and modes
        // but get no slot.
        grow(groupCount, Math.min(machineCount, 512));
        exceptionCount = 0;
        followed.clear();
        for (int i = 0; i < machineCount; i++) {
            RemoteMachine machine = machines.machine(i);
            MachineConfig exception = machine.exception();
            if (exception != null) {
                // With the range off, exceptions add no roles or modes, but their networks are
                // still recorded below.
                if (enabled) add(exception);
                if (i < 512) {
                    exceptionRoles[exceptionCount] = enabled ? rolesOf(exception) : 0;
                    exceptionNets[exceptionCount] = netsOf(exception, nets);
                    exceptionCount++;
                }
                // A machine with its own configuration does not count as following its group.
                continue;
            }
            // A negative group means the machine follows none.
            if (machine.group() >= 0) followed.set(machine.group());
        }
        for (int i = 0; i < groupCount; i++) {
            MachineGroup group = machines.groupAt(i);
            // Only followed groups feed the active roles and modes. The id check comes first
            // because BitSet.get throws on a negative index.
            if (enabled && group.id() >= 0 && followed.get(group.id())) add(group.profile());
            // Stored even when no machine follows the group.
            groupRoles[i] = enabled ? rolesOf(group.profile()) : 0;
            groupNets[i] = netsOf(group.profile(), nets);
        }
    }

    /**
     * Grows the arrays to exactly what this router uses; they never shrink.
     */
    private void grow(int groups, int exceptions) {
        // The arrays keep their length from earlier scans, so entries past the current group and
        // exception counts are stale. Read only up to those counts.
        if (groupRoles.length < groups) {
            groupRoles = Arrays.copyOf(groupRoles, groups);
            groupNets = Arrays.copyOf(groupNets, groups);
        }
        if (exceptionRoles.length < exceptions) {
            exceptionRoles = Arrays.copyOf(exceptionRoles, exceptions);
            exceptionNets = Arrays.copyOf(exceptionNets, exceptions);
        }
    }

    /** The roles of every face of the profile. */
    private static int rolesOf(MachineConfig profile) {
        int roles = 0;
        for (ResourceType type : TYPES) {
            for (RemoteSide side : SIDES) {
                roles |= NodeIndex.roleOf(type, profile.face(type, side).mode());
            }
        }
        return roles;
    }

    /** The networks the profile's faces use. */
    private static long netsOf(MachineConfig profile, List<UUID> nets) {
        long bits = 0;
        for (ResourceType type : TYPES) {
            for (RemoteSide side : SIDES) {
                bits |= NetworkOrder.bit(nets, profile.face(type, side).network());
            }
        }
        return bits;
    }

    private void add(MachineConfig profile) {
        for (ResourceType type : TYPES) {
            for (RemoteSide side : SIDES) add(type, side, profile.face(type, side).mode());
        }
    }

    private void add(ResourceType type, RemoteSide side, PortMode mode) {
        // NONE leaves both roles and modes untouched.
        if (mode == PortMode.NONE) return;
        roles |= NodeIndex.roleOf(type, mode);
        int shift = shift(type, side);
        // The stronger mode by rank wins, so EXTRACT beats INSERT, which beats BOTH.
        if (rank(mode) > rank(mode(modes, shift))) {
            // Clears the face's two bits, then writes the ordinal, which the static check keeps
            // under 4.
            modes = (modes & ~(0b11L << shift)) | ((long) mode.ordinal() << shift);
        }
    }

    static int shift(ResourceType type, RemoteSide side) {
        // Each pair takes two bits, with types major. Example: with n sides, type ordinal 1 and
        // side ordinal 2 start at bit (n + 2) × 2.
        return (type.ordinal() * SIDES.length + side.ordinal()) * 2;
    }

    static PortMode mode(long modes, int shift) {
        // The shift is unsigned, so the topmost pair reads correctly too.
        return MODES[(int) (modes >>> shift) & 0b11];
    }

    private static int rank(PortMode mode) {
        return switch (mode) {
            case NONE -> 0;
            case BOTH -> 1;
            case INSERT -> 2;
            case EXTRACT -> 3;
        };
    }
}
