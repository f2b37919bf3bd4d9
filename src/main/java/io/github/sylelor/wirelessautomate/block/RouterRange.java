package io.github.sylelor.wirelessautomate.block;

import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.RenameRouterPayload;
import io.github.sylelor.wirelessautomate.range.AttachedMember;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.GoneCheck;
import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteCapabilities;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RouterOwners;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Range administration over the live entity: linking and unlinking remote machines
 * (delivering their cards), renames, profile and exception edits, regrouping of
 * replaced machines, the {@link MachineCaches remote caches}, and the
 * {@link GoneCheck GONE} check, which is also where remote invalidations land.
 */
final class RouterRange {
    private final RouterBlockEntity router;
    private final RemoteMachines remotes;
    private final RouterRemoteCaches caches;
    /**
     * The check works on the GoneHost view below, not on the entity directly.
     */
    private final GoneCheck gone = new GoneCheck(new GoneHost());

    /**
     * Hands returned stacks to {@code recipient}'s inventory, or drops them at the
     * router when there is no recipient.
     */
    private void deliver(@Nullable Player recipient, List<ItemStack> stacks) {
        if (recipient == null) {
            dropAtRouter(stacks);
            return;
        }

        for (ItemStack stack : stacks) {
            // Each stack is handed over as a copy, so the stacks in the list stay unchanged.
            recipient.getInventory().placeItemBackInInventory(stack.copy());
        }
    }

    /** Drops the stacks at the router's position. */
    private void dropAtRouter(List<ItemStack> stacks) {
        Level level = router.getLevel();

        if (level == null) {
            return;
        }

        BlockPos worldPosition = router.getBlockPos();

        for (ItemStack stack : stacks) {
            Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), stack);
        }
    }

    RouterRange(RouterBlockEntity router, RemoteMachines remotes) {
        this.router = router;
        this.remotes = remotes;
        this.caches = new RouterRemoteCaches(router);
    }

    /** The capability caches of the remote machine at {@code pos}. */
    MachineCaches caches(BlockPos pos) {
        return caches.get(pos);
    }

    /**
     * Link the machine at {@code pos}. Returns {@code false} when the target is the
     * router itself, unloaded, air, or the link was refused.
     */
    boolean link(BlockPos pos, @Nullable UUID network) {
        Level level = router.getLevel();

        // A router cannot link itself, and links are only made on the server at loaded positions.
        if (level == null || level.isClientSide() || !level.isLoaded(pos) || pos.equals(router.getBlockPos())) {
            return false;
        }

        BlockState state = level.getBlockState(pos);

        if (state.isAir()) {
            return false;
        }
        // The link stores the block id and the front read now. false means the link was refused.
        if (!remotes.link(pos, BuiltInRegistries.BLOCK.getKey(state.getBlock()),
                RemoteMachines.frontOf(state), network)) {
            return false;
        }

        remotesChanged();
        router.changed(NetworkManager.ALL_TYPES);
        // A new link may already be gone: queue a check.
        gone.suspect(pos);

        return true;
    }

    /**
     * Unlink one machine and deliver its cards. Returns the number of cards, or -1
     * when nothing was unlinked.
     */
    int unlink(int index, @Nullable Player recipient) {
        Level level = router.getLevel();

        // The index is checked first, so -1 means nothing was unlinked and 0 means a machine with
        // no cards.
        if (level == null || level.isClientSide() || remotes.machine(index) == null) {
            return -1;
        }

        List<ItemStack> cards = remotes.unlink(index);
        deliver(recipient, cards);
        pruneCaches();
        remotesChanged();
        router.changed(NetworkManager.ALL_TYPES);

        return cards.size();
    }

    /**
     * Unlink a whole group and deliver its cards. Returns the result as given by
     * {@link RemoteMachines#unlinkGroup}, {@code null} included.
     */
    RemoteMachines.@Nullable GroupUnlink unlinkGroup(int group, @Nullable Player recipient) {
        RemoteMachines.GroupUnlink result = remotes.unlinkGroup(group);

        // A null or unchanged result is returned without delivering cards or reporting a change.
        if (result == null || !result.changed()) {
            return result;
        }

        deliver(recipient, result.cards());

        // The caches and the index are only refreshed when machines left. The change is reported
        // either way.
        if (result.machines() > 0) {
            pruneCaches();
            remotesChanged();
        }

        router.changed(NetworkManager.ALL_TYPES);

        return result;
    }

    /**
     * Rename a group or a machine. Returns {@code false} when nothing was renamed
     * (unknown target, unchanged text).
     */
    boolean rename(EditTarget target, String name) {
        // The text is cleaned before comparing, so a name that only differs in what clean removes
        // counts as unchanged.
        String clean = RenameRouterPayload.clean(name);

        switch (target.kind()) {
            case MACHINE -> {
                RemoteMachine machine = remotes.machine(target.id());
                if (machine != null && !machine.label().equals(clean)) {
                    machine.setLabel(clean);
                } else {
                    return false;
                }
            }
            case GROUP -> {
                MachineGroup group = remotes.group(target.id());
                if (group != null && !group.name().equals(clean)) {
                    group.setName(clean);
                } else {
                    return false;
                }
            }
            default -> {
                return false;
            }
        }

        // A rename is reported through nameChanged only, not through changed(ALL_TYPES).
        router.nameChanged();
        return true;
    }

    /**
     * Drop a machine's exception so it follows its group profile again.
     *
     * @return true when an exception was dropped.
     */
    boolean revertToProfile(int index) {
        RemoteMachine machine = remotes.machine(index);

        if (machine == null || !machine.hasException()) {
            return false;
        }

        machine.setException(null);
        router.changed(NetworkManager.ALL_TYPES);

        return true;
    }

    /** Drop the exceptions of every member of a group; returns how many were dropped. */
    int revertGroupToProfile(int group) {
        int reverted = 0;
        AttachedMember member = remotes.attached();

        // When the group holds the attached member, that member is counted once.
        if (remotes.groupHasAttached(group) && member.hasException()) {
            member.setException(null);
            reverted++;
        }

        for (RemoteMachine machine : remotes.machines()) {
            if (machine.group() == group && machine.hasException()) {
                machine.setException(null);
                reverted++;
            }
        }

        if (reverted > 0) {
            router.changed(NetworkManager.ALL_TYPES);
        }

        return reverted;
    }

    /** Replace a group's profile; exceptions now equal to their profile are dropped. */
    boolean setGroupProfile(int group, MachineConfig config) {
        MachineGroup target = remotes.group(group);

        // When copyFrom returns false, nothing is touched and no change is reported.
        if (target == null || !target.profile().copyFrom(config)) {
            return false;
        }

        // This pass covers every exception in the range, not only this group's.
        RouterFaces.dropExceptionsLikeProfile(remotes);
        router.changed(NetworkManager.ALL_TYPES);

        return true;
    }

    /** Store a machine-local exception, collapsing one identical to its inherited profile. */
    boolean setMachineException(int index, @Nullable MachineConfig config) {
        RemoteMachine machine = remotes.machine(index);

        if (machine == null) {
            return false;
        }

        // next is null when config is null or equal to the group profile. Otherwise a copy is
        // stored, not the caller's object.
        MachineConfig next = config != null && !config.sameAs(remotes.groupOf(machine).profile())
                ? config.copy()
                : null;
        MachineConfig now = machine.exception();

        // No change when both are null or both hold the same config.
        if (now == null ? next == null : next != null && now.sameAs(next)) {
            return false;
        }

        machine.setException(next);
        router.changed(NetworkManager.ALL_TYPES);

        return true;
    }

    /**
     * The id of the block now standing at {@code machine}'s position when it differs
     * from the group's block and still offers a capability, or {@code null}. Only
     * answered for active reach, with the range active and the position loaded.
     */
    @Nullable
    ResourceLocation replacedBy(RemoteMachine machine, RangeRules.Reach reach) {
        Level level = router.getLevel();
        // Only active reach is answered. Inactive, unloaded or range-off machines are never
        // reported as replaced.
        if (level == null || reach != RangeRules.Reach.ACTIVE || !router.rangeActive()
                || !level.isLoaded(machine.pos())) {
            return null;
        }
        BlockState state = level.getBlockState(machine.pos());
        if (state.isAir()) {
            return null;
        }
        ResourceLocation block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // The group's own block standing there means the machine was not replaced.
        if (block.equals(remotes.groupOf(machine).block())) {
            return null;
        }
        // The new block must still offer some capability to count as a replacement.
        return RemoteCapabilities.any(level, machine.pos()) ? block : null;
    }

    /**
     * Move the given machines whose blocks were replaced into groups of their new
     * blocks, refresh their fronts and deliver the returned cards.
     *
     * @return the regroup result, or {@link RemoteMachines.Regroup#EMPTY} off the server.
     */
    RemoteMachines.Regroup updateReplaced(List<Integer> replaced, @Nullable Player recipient) {
        Level level = router.getLevel();

        if (level == null || level.isClientSide) {
            return RemoteMachines.Regroup.EMPTY;
        }

        // reach is indexed by machine index, the same index used for replaced.
        RangeRules.Reach[] reach = router.machineReach();
        // Insertion order keeps the regroup in the order of replaced.
        Map<Integer, ResourceLocation> blocks = new LinkedHashMap<>();

        for (int index : replaced) {
            RemoteMachine machine = remotes.machine(index);
            // Unknown indices and machines not replaced are skipped.
            ResourceLocation block = machine == null ? null : replacedBy(machine, reach[index]);

            if (block != null) {
                blocks.put(index, block);
            }
        }

        RemoteMachines.Regroup result = remotes.regroup(blocks);

        if (result.isEmpty()) {
            return result;
        }

        // Each moved machine gets its front read from the block now at its position.
        for (int index : result.destinations().keySet()) {
            RemoteMachine machine = remotes.machine(index);

            storeFront(machine, level.getBlockState(machine.pos()));
        }

        deliver(recipient, result.cards());
        pruneCaches();
        remotesChanged();
        router.changed(NetworkManager.ALL_TYPES);

        return result;
    }

    /** Drop the caches of machines no longer in active reach. */
    void pruneCaches() {
        if (caches.isEmpty()) {
            return;
        }

        // With the range off, a null reach drops every cache.
        caches.prune(router.rangeActive() ? router.machineReach() : null, remotes);
    }

    /**
     * The linked machines changed: refresh the remote index and the owner registry.
     * Server only.
     */
    void remotesChanged() {
        Level level = router.getLevel();

        if (level != null && !level.isClientSide) {
            RemoteIndex.get().update(router);
            ownersChanged();
        }
    }

    /**
     * Publish the positions of the linked machines to the owner registry, or remove
     * the router from it when it has none or is removed. Server only.
     */
    void ownersChanged() {
        Level level = router.getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        int size = remotes.size();
        // A router with no machines, or one already removed, leaves the registry instead of
        // publishing an empty list.
        if (size == 0 || router.isRemoved()) {
            RouterOwners.get().remove(router);
            return;
        }
        // Positions follow machine order, one long per machine.
        long[] positions = new long[size];
        List<RemoteMachine> machines = remotes.machines();
        for (int i = 0; i < size; i++) {
            positions[i] = machines.get(i).pos().asLong();
        }
        RouterOwners.get().update(router, level, positions);
    }

    /**
     * A remote's block changed: refresh its front unless the manager is visiting,
     * wake the manager for it, and queue a GONE check when it is not watched.
     */
    void machineChanged(RemoteMachine machine, @Nullable BlockState state) {
        // The front is not refreshed while the manager is visiting. The wake and the check still
        // happen.
        if (state != null && !NetworkManager.visiting()) {
            refreshFront(machine, state);
        }
        NetworkManager.get().wakeMachine(router, machine.pos());
        // A watched machine skips the queued GONE check.
        if (!machine.watched()) {
            gone.suspect(machine.pos());
        }
    }

    private boolean refreshFront(RemoteMachine machine, BlockState state) {
        if (!storeFront(machine, state)) {
            return false;
        }
        router.changed(NetworkManager.ALL_TYPES);
        return true;
    }

    /** Re-read a remote's replaced flag and front; returns whether either changed. */
    boolean rereadRemote(RemoteMachine machine) {
        Level level = router.getLevel();
        if (level == null || level.isClientSide || !level.isLoaded(machine.pos())) {
            return false;
        }
        BlockState state = level.getBlockState(machine.pos());
        // The non-short-circuit | makes both stores run, even when the first reports a change.
        return storeReplaced(machine, state) | storeFront(machine, state);
    }

    private boolean storeReplaced(RemoteMachine machine, BlockState state) {
        boolean replaced = !BuiltInRegistries.BLOCK.getKey(state.getBlock())
                .equals(remotes.groupOf(machine).block());
        if (replaced == machine.replaced()) {
            return false;
        }
        machine.setReplaced(replaced);
        return true;
    }

    private boolean storeFront(RemoteMachine machine, BlockState state) {
        int front = RemoteMachines.frontOf(state);
        if (front == machine.front()) {
            return false;
        }
        machine.setFront(front);
        // The front is saved state, so the version is bumped and the entity marked changed.
        router.bumpChangeVersion();
        router.setChanged();
        return true;
    }

    /**
     * A remote's capability was invalidated: stop watching it, queue a GONE check,
     * and either report a changed block or front, or pass the change to the manager.
     */
    void invalidated(Level level, BlockPos pos, ResourceType type, Direction machineFace) {
        // machine is null when pos is no longer linked. Then only the manager is told.
        RemoteMachine machine = remotes.machine(remotes.index(pos));
        if (machine != null) {
            machine.setWatched(false);
            gone.suspect(pos);
        }
        if (level.isLoaded(pos) && machine != null) {
            BlockState state = level.getBlockState(pos);
            // This runs before storeFront and outside the condition, so both flags are stored.
            boolean swapped = storeReplaced(machine, state);
            if (storeFront(machine, state) || swapped) {
                router.changed(NetworkManager.ALL_TYPES);
                return;
            }
            // A replaced machine with an unchanged front gets its caches re-watched instead of a
            // report to the manager.
            if (machine.replaced()) {
                caches(pos).watchSoon();
                return;
            }
        }
        NetworkManager.get().capabilityChanged(router, pos, type, machineFace);
    }

    /** Start the GONE check, with a pass when there are linked machines. */
    void goneStart() {
        // A pass is only requested when machines are linked.
        gone.start(remotes.size() > 0);
    }

    void goneStop() {
        gone.stop();
    }

    /** The view of this router the {@link GoneCheck} works on. */
    private final class GoneHost implements GoneCheck.Host {
        @Override
        @Nullable
        public Level goneLevel() {
            return router.getLevel();
        }

        @Override
        public void allMachines(LongArrayList out) {
            int n = remotes.size();
            for (int i = 0; i < n; i++) {
                out.add(remotes.machine(i).pos().asLong());
            }
        }

        @Override
        public boolean stays(BlockPos pos, Block block) {
            RemoteMachine machine = remotes.machine(remotes.index(pos));
            if (machine == null) {
                // A position no longer linked stays, so it is never unlinked here.
                return true;
            }
            if (!BuiltInRegistries.BLOCK.getKey(block).equals(remotes.groupOf(machine).block())) {
                // A block id other than the group's block counts as gone.
                return false;
            }
            // Watching resumes only for positions the remote index holds.
            if (!machine.watched() && RemoteIndex.get().isIndexed(router, pos)) {
                caches(pos).watch();
                machine.setWatched(true);
            }
            return true;
        }

        @Override
        public void unlinkGone(LongArrayList gone) {
            // The unlinks run inside batchChanges, so their change reports are batched.
            router.batchChanges(() -> {
                int n = gone.size();
                for (int i = 0; i < n; i++) {
                    // The index is looked up at each step, after the earlier unlinks. A null
                    // recipient drops the cards at the router.
                    unlink(remotes.index(BlockPos.of(gone.getLong(i))), null);
                }
            });
        }
    }
}
