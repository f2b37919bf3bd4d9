/*
 * Builds display text for groups and machines: a group shows its name or its block's name, and a
 * machine shows its label or its group name with a per-group instance number. Anything that cannot
 * be found shows "?".
 */
package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.block.RouterBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

/** The readable names the range UI presents for groups and machines. */
public final class MachineNames {
    private MachineNames() {
    }

    public static Component group(MachineGroup group) {
        if (!group.name().isEmpty()) {
            return Component.literal(group.name());
        }
        // An unnamed group reads as the name of its block.
        return RouterBlock.machineName(BuiltInRegistries.BLOCK.get(group.block()));
    }

    public static Component machine(RemoteMachines remotes, BlockPos pos) {
        int index = remotes.index(pos);
        // A negative index means the position is not registered, which yields "?".
        RemoteMachine remote = index < 0 ? null : remotes.machine(index);
        if (remote == null) {
            return Component.literal("?");
        }
        if (!remote.label().isEmpty()) {
            return Component.literal(remote.label());
        }
        // Counts machines of the same group from the start of the list through this one, so the
        // first is 1; for machines [g1, g2, g1], the one at index 2 gets 2.
        int instance = 0;
        List<RemoteMachine> all = remotes.machines();
        for (int i = 0; i <= index; i++) {
            if (all.get(i).group() == remote.group()) {
                instance++;
            }
        }
        MachineGroup group = remotes.group(remote.group());
        return Component.translatable("gui.wirelessautomate.router.range.machine.name", group == null ? Component.literal("?") : group(group), instance);
    }

    /** The name of the group this machine belongs to, or "?" when unknown. */
    public static Component groupOf(RemoteMachines remotes, BlockPos pos) {
        int index = remotes.index(pos);
        RemoteMachine remote = index < 0 ? null : remotes.machine(index);
        MachineGroup group = remote == null ? null : remotes.group(remote.group());
        return group == null ? Component.literal("?") : group(group);
    }
}
