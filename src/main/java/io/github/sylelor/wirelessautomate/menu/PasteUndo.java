package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.RouterPreset;
import io.github.sylelor.wirelessautomate.range.AttachedMember;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * How to reverse one paste-like action once.
 *
 * <p>It is a list of inverse changes applied in one batch, each one <b>only if</b> the current object still holds
 * the <b>after</b> value that the action set — that is, the player has not changed this object again since.
 * So undo never overwrites later changes: it only reverts objects the player has not touched after the action.</p>
 */
final class PasteUndo {

    /**
     * Key for the attached node's exception, kept in the same map as the packed block positions of
     * remote machines.
     */
    private static final long ATTACHED = Long.MIN_VALUE;

    /** Attached node settings before and after the action, or {@code null} if the action did not touch it. */
    @Nullable
    private final RouterPreset attachedBefore;
    @Nullable
    private final RouterPreset attachedAfter;

    /** Changed group profiles: group id with the values before and after. */
    private final List<ProfileChange> profiles;
    /** Changed exceptions of remote machines and of the attached node. */
    private final List<ExceptionChange> exceptions;

    /**
     * The attached member's group after the action. If the player switches the group afterwards,
     * the attached node is no longer the one the action changed, so it is not reverted.
     */
    private final int attachedGroup;

    private PasteUndo(@Nullable RouterPreset attachedBefore, @Nullable RouterPreset attachedAfter,
                      List<ProfileChange> profiles, List<ExceptionChange> exceptions, int attachedGroup) {
        this.attachedBefore = attachedBefore;
        this.attachedAfter = attachedAfter;
        this.profiles = profiles;
        this.exceptions = exceptions;
        this.attachedGroup = attachedGroup;
    }

    /** Snapshot of everything the action may change on the router. */
    record State(@Nullable RouterPreset attached, Int2ObjectMap<MachineConfig> profiles,
                 Long2ObjectMap<MachineConfig> exceptions, int attachedGroup,
                 Long2IntMap groups) {
        /**
         * Profiles and exceptions are filled only when touchedRemotes is set, so otherwise both
         * snapshots hold empty maps and no profile or exception change can be found. The attached
         * group is always read.
         */
        static State of(RouterBlockEntity router, boolean touchedAttached, boolean touchedRemotes) {
            Int2ObjectMap<MachineConfig> profiles = new Int2ObjectLinkedOpenHashMap<>();
            Long2ObjectMap<MachineConfig> exceptions = new Long2ObjectLinkedOpenHashMap<>();
            Long2IntMap groups = new Long2IntOpenHashMap();
            // A position missing from the map reads as -1, the same "no group" value used for the
            // attached node.
            groups.defaultReturnValue(-1);
            if (touchedRemotes) {
                RemoteMachines remotes = router.remoteMachines();
                for (MachineGroup group : remotes.groups()) {
                    profiles.put(group.id(), group.profile().copy());
                }
                for (RemoteMachine m : remotes.machines()) {
                groups.put(m.pos().asLong(), m.group());
                if (m.exception() != null) exceptions.put(m.pos().asLong(), m.exception().copy());
            }
            // The attached node's exception goes under the ATTACHED key, so it is diffed together
            // with remote machine exceptions.
            AttachedMember ms = remotes.attached();
            if (ms != null && ms.exception() != null) {
                exceptions.put(ATTACHED, ms.exception().copy());
            }
        }
        AttachedMember m = router.remoteMachines().attached();
        return new State(touchedAttached ? RouterPreset.copyOf(router) : null, profiles, exceptions,
                m == null ? -1 : m.group(), groups);
    }

        /** {@code true} if the attached node had an exception in this snapshot. */
        boolean hadAttachedException() {
            return exceptions.containsKey(ATTACHED);
        }

        @Nullable
        public RouterPreset attached() {
            return attached;
        }
    }

    private record ProfileChange(int group, MachineConfig before, MachineConfig after) {}

    private record ExceptionChange(long pos, @Nullable MachineConfig before, @Nullable MachineConfig after,
                                   int group) {

        @Nullable
        public MachineConfig before() {
            return before;
        }

        @Nullable
        public MachineConfig after() {
            return after;
        }
    }

    /** The difference between the two snapshots, or {@code null} if the action did not actually change anything. */
    @Nullable
    static PasteUndo between(State before, State after, boolean touchedAttached) {
        List<ProfileChange> profiles = new ArrayList<>();
        // Only groups present after the action are walked, so a group the action removed is never
        // recorded or restored.
        ObjectIterator<Int2ObjectMap.Entry<MachineConfig>> itr = after.profiles().int2ObjectEntrySet().iterator();
        while (itr.hasNext()) {
            Int2ObjectMap.Entry<MachineConfig> e = itr.next();
            MachineConfig was = before.profiles().get(e.getIntKey());
            if (was == null || was.sameAs(e.getValue())) continue; // group did not exist before — nothing to restore
            profiles.add(new ProfileChange(e.getIntKey(), was, e.getValue()));
        }
        // The union of both key sets means an exception that was added (before is null) or removed
        // (after is null) also counts as a change.
        LongLinkedOpenHashSet positions = new LongLinkedOpenHashSet(before.exceptions().keySet());
        positions.addAll(after.exceptions().keySet());
        List<ExceptionChange> exceptions = new ArrayList<>();
        LongListIterator pos = positions.iterator();
        while (pos.hasNext()) {
            long p = pos.next();
            MachineConfig was = before.exceptions().get(p);
            MachineConfig now = after.exceptions().get(p);
            if (!same(was, now)) {
                // The group is taken from the after snapshot. A position with no machine there
                // records -1.
                exceptions.add(new ExceptionChange(p, was, now,
                        p == ATTACHED ? after.attachedGroup() : after.groups().get(p)));
            }
        }
        // A touched attached node alone is enough to return an undo, even if its preset did not
        // change.
        if (!touchedAttached && profiles.isEmpty() && exceptions.isEmpty()) return null;
        return new PasteUndo(touchedAttached ? before.attached() : null,
                touchedAttached ? after.attached() : null,
                List.copyOf(profiles), List.copyOf(exceptions), after.attachedGroup());
    }

    /**
     * Reverts the action in one batch. Each object gets its <b>previous</b> value back only if it is still
     * the same object and still holds the "after" value the action set. Returns the number of restored objects.
     */
    int restore(RouterBlockEntity router) {
        // An array, because the lambda below cannot assign a local counter.
        int[] applied = new int[1];
        router.batchChanges(() -> {
            AttachedMember member = router.remoteMachines().attached();
            // The attached preset is reverted only while the node is in the recorded group and its
            // current preset still equals the after value.
            if (attachedBefore != null
                    && (member == null ? -1 : member.group()) == attachedGroup // attached node is still in the same group
                    && RouterPreset.copyOf(router).equals(attachedAfter)
                    ) {
                attachedBefore.restoreTo(router);
                applied[0]++;
            }
            RemoteMachines remotes = router.remoteMachines();
            for (ProfileChange c : profiles) {
                MachineGroup group = remotes.group(c.group());
                // A change counts only if the group still exists, still holds the after profile
                // and setGroupProfile reports success.
                if (group != null && group.profile().sameAs(c.after()) &&
                        router.setGroupProfile(c.group(), c.before())) {// if the group is deleted, we do nothing
                    applied[0]++;
                }
            }
            for (ExceptionChange c : exceptions) {
                if (c.pos() == ATTACHED) {
                    AttachedMember m = remotes.attached();
                    // The attached exception is reverted only while the node exists, is in the
                    // recorded group and still holds the after value.
                    if (m != null
                            && m.group() == c.group() &&
                            same(m.exception(), c.after()) && router.setAttachedException(c.before())) {
                        applied[0]++;
                    }
                    continue;
                }
                // Lookup by position, so a machine that was moved or removed meanwhile does not
                // match. The group check below also skips machines that changed group.
                int index = remotes.index(BlockPos.of(c.pos()));
                RemoteMachine m = remotes.machine(index);
                if (m != null && m.group() == c.group() && same(m.exception(), c.after())) {
                    router.setMachineException(index, c.before()); // before == null clears the exception
                    applied[0]++;
                }
            }
        });
        return applied[0];
    }

    private static boolean same(@Nullable MachineConfig a, @Nullable MachineConfig b) {
        // Two nulls are the same; null and a value never are.
        return a == null ? b == null : b != null && a.sameAs(b);
    }
}
