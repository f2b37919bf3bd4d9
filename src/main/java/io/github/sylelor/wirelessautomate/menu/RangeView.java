/*
 * RangeView carries the range screen's data as one immutable value that the server fills in,
 * encode writes into a RegistryFriendlyByteBuf, and decode rebuilds on the client. The query
 * methods scan the group and machine lists in order, and the differs mask is read through
 * differsBit. A view with radius zero counts as absent: encode then writes only a false flag, and
 * decode turns that flag into EMPTY.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Snapshot of the range screen data, computed on the server and sent to the client.
 */
public record RangeView(int radius, int max, List<GroupView> groups, List<MachineView> machines,
                        EditTarget target, Direction face, int differs, boolean attachedException,
                        boolean attachedShown) {

    /** Number of block sides: one bit for each in {@link #differs}. */
    private static final int SIDE_COUNT = 6;

    /**
     * Radius 0 makes present() false, so any view without a radius decodes back as this constant,
     * whatever its other fields held.
     */
    public static final RangeView EMPTY = new RangeView(0, 0, List.of(), List.of(),
            EditTarget.ATTACHED_TARGET, Direction.NORTH, 0, false, true);

    /** State of a machine entry in the list. */
    public enum MachineState {
        /**
         * The state goes over the wire with writeEnum and readEnum, which use the ordinal, so
         * client and server need these constants in the same order.
         */
        LOADED,
        UNLOADED,
        MISSING,
        OUT_OF_RANGE,
        OVER_LIMIT,
        REPLACED
    }

    /** A group: its {@code id}, its {@code block}, name and member counts. */
    public record GroupView(int id, ResourceLocation block, String name, int count, int exceptions, boolean attached,
                            boolean blank) {
        /**
         * Keeps blank false for groups built without it.
         */
        public GroupView(int id, ResourceLocation block, String name, int count, int exceptions, boolean attached) {
            this(id, block, name, count, exceptions, attached, false);
        }

        /** Number of remote members: the attached machine is not counted. */
        public int remotes() {
            // The attached machine is included in count, so count 5 with attached true gives 4
            // remotes.
            return attached ? count - 1 : count;
        }
    }

    /** A machine entry: position, {@code group} (by its id), distance and exception flag. */
    public record MachineView(BlockPos pos, int group, int distance, boolean exception,
                              MachineState state, @Nullable ResourceLocation replacedBy,
                              String label) {
    }

    /** Bit index of a resource type and remote side in {@link #differs}. */
    public static int differsBit(ResourceType type, RemoteSide side) {
        // Each resource type owns SIDE_COUNT consecutive bits, one per side; type ordinal 2 and
        // side ordinal 3 give bit 2 * 6 + 3 = 15.
        return type.ordinal() * SIDE_COUNT + side.ordinal();
    }

    public boolean differs(ResourceType type, RemoteSide side) {
        // Shift binds tighter than the bitwise and, so the chosen bit is moved to position 0
        // before it is masked; a mask with bit 15 set answers true for bit 15.
        return (differs >> differsBit(type, side) & 1) != 0;
    }

    public boolean present() {
        return radius > 0;
    }

    @Nullable
    public GroupView group(int id) {
        for (GroupView group : groups) {
            // With duplicate ids, the first matching group wins; null means no group has that id.
            if (group.id == id) return group;
        }
        return null;
    }

    /** Id of the attached node's group, or {@code -1} if there is none. */
    public int attachedGroup() {
        for (GroupView group : groups) {
            // The first group flagged as attached wins.
            if (group.attached) return group.id;
        }
        return -1;
    }

    @Nullable
    public MachineView machine(int index) {
        // An index outside the list gives null instead of throwing.
        return index >= 0 && index < machines.size() ? machines.get(index) : null;
    }

    /** Number of machines counted against the limit: out-of-range and over-limit entries are not counted. */
    public int used() {
        int used = 0;
        for (MachineView machine : machines) {
            // Loaded, unloaded, missing and replaced entries all count.
            if (machine.state != MachineState.OUT_OF_RANGE && machine.state != MachineState.OVER_LIMIT) used++;
        }
        return used;
    }

    static void encode(RegistryFriendlyByteBuf buf, RangeView view) {
        buf.writeBoolean(view.present());
        // Every field after the flag must be read by decode in exactly this order, since the
        // buffer carries no field names.
        if (!view.present()) return;
        buf.writeVarInt(view.radius);
        buf.writeVarInt(view.max);
        // The target is split into its kind and id; decode builds a new EditTarget from the two.
        buf.writeEnum(view.target.kind());
        buf.writeVarInt(view.target.id());
        buf.writeEnum(view.face);
        buf.writeVarInt(view.differs);
        buf.writeBoolean(view.attachedException);
        buf.writeBoolean(view.attachedShown);
        buf.writeVarInt(view.groups.size());
        for (GroupView group : view.groups) {
            buf.writeVarInt(group.id);
            buf.writeResourceLocation(group.block);
            // Names are limited to 64 characters on write, and decode reads them with the same
            // limit.
            buf.writeUtf(group.name, 64);
            buf.writeVarInt(group.count);
            buf.writeVarInt(group.exceptions);
            buf.writeBoolean(group.attached);
            buf.writeBoolean(group.blank);
        }
        buf.writeVarInt(view.machines.size());
        for (MachineView machine : view.machines) {
            buf.writeBlockPos(machine.pos);
            buf.writeVarInt(machine.group);
            buf.writeVarInt(machine.distance);
            buf.writeBoolean(machine.exception);
            buf.writeEnum(machine.state);
            // writeOptional puts a presence flag before the location, so a null replacedBy is sent
            // as the flag alone.
            buf.writeOptional(Optional.ofNullable(machine.replacedBy), FriendlyByteBuf::writeResourceLocation);
            buf.writeUtf(machine.label, 64);
        }
    }

    static RangeView decode(RegistryFriendlyByteBuf buf) {
        if (!buf.readBoolean()) return EMPTY;
        int radius = buf.readVarInt();
        int max = buf.readVarInt();
        EditTarget target = new EditTarget(buf.readEnum(EditTarget.Kind.class), buf.readVarInt());
        Direction face = buf.readEnum(Direction.class);
        int differs = buf.readVarInt();
        boolean attachedException = buf.readBoolean();
        boolean attachedShown = buf.readBoolean();
        int groupCount = buf.readVarInt();
        List<GroupView> groups = new ArrayList<>(groupCount);
        for (int i = 0; i < groupCount; i++) {
            // Java evaluates arguments from left to right, so this constructor call reads the
            // fields in the order encode wrote them.
            groups.add(new GroupView(buf.readVarInt(), buf.readResourceLocation(), buf.readUtf(64),
                    buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean()));
        }
        int machineCount = buf.readVarInt();
        List<MachineView> machines = new ArrayList<>(machineCount);
        for (int i = 0; i < machineCount; i++) {
            machines.add(new MachineView(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(),
                    buf.readBoolean(), buf.readEnum(MachineState.class),
                    buf.readOptional(FriendlyByteBuf::readResourceLocation).orElse(null), buf.readUtf(64)));
        }
        // List.copyOf gives lists that cannot be changed, keeping the decoded view immutable.
        return new RangeView(radius, max, List.copyOf(groups), List.copyOf(machines),
                target, face, differs, attachedException, attachedShown);
    }
}
