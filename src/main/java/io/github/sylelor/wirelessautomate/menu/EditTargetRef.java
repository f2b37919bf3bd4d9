package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * An edit target together with what it pointed at: {@code pos} is the block of a machine
 * target and {@code block} the scanned block of a group target, so the target can be
 * re-resolved after the router's ids move.
 */
public record EditTargetRef(EditTarget target, @Nullable BlockPos pos, @Nullable ResourceLocation block) {
    /** The attached target's ref. */
    public static final EditTargetRef ATTACHED = new EditTargetRef(EditTarget.ATTACHED_TARGET, null, null);

    /** @return the target's ref, or null when it names a machine or group the router no longer tracks */
    @Nullable
    public static EditTargetRef resolve(final RouterBlockEntity router, final EditTarget target,
                                        @Nullable final BlockPos pos, @Nullable final ResourceLocation block) {
        // The attached target always resolves. Remote targets need an active range.
        if (target.attached()) return ATTACHED;
        if (!router.rangeActive()) return null;
        var remotes = router.remoteMachines();
        if (target.kind() == EditTarget.Kind.GROUP) {
            var group = remotes.group(target.id());
            // The id must still point at the same scanned block or machine position. Otherwise the
            // stale id resolves to null instead of to whatever now sits there.
            return group != null && block != null && group.block().equals(block)
                    ? new EditTargetRef(target, null, group.block()) : null;
        }
        var machine = remotes.machine(target.id());
        return machine != null && pos != null && machine.pos().equals(pos)
                ? new EditTargetRef(target, machine.pos(), null) : null;
    }

    /** @return this ref with its id re-indexed against the router's current target list */
    public EditTargetRef refresh(final RouterBlockEntity router) {
        if (target.attached()) return this;
        // Falls back to ATTACHED when the range is off or a remote target cannot be found.
        if (!router.rangeActive()) return ATTACHED;
        var remotes = router.remoteMachines();
        if (target.kind() == EditTarget.Kind.GROUP) {
            var group = remotes.group(target.id());
            if (group == null) return ATTACHED;
            // A group follows its id. If the id now names a different block, the ref takes on that
            // block.
            return group.block().equals(block) ? this : new EditTargetRef(target, null, group.block());
        }
        var machine = remotes.machine(target.id());
        if (machine != null && machine.pos().equals(pos)) return this; // fast path, id unmoved
        // A machine is found again by position. Example: a machine that moved from id 3 to id 2
        // becomes EditTarget.machine(2) with the same pos.
        int index = pos == null ? -1 : remotes.index(pos);
        return index < 0 ? ATTACHED : new EditTargetRef(EditTarget.machine(index), pos, null);
    }

    /**
     * @return the refreshed target, or null when a remote target can no longer be found
     */
    @Nullable
    public EditTarget current(final RouterBlockEntity router) {
        var fresh = refresh(router);
        // A remote ref that fell back to ATTACHED yields null. An attached ref stays attached.
        return fresh.target.attached() && !target.attached() ? null : fresh.target;
    }
}
