package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.CacheOwner;
import io.github.sylelor.wirelessautomate.range.GoneCheck;
import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteIndex;
import io.github.sylelor.wirelessautomate.range.RemoteListener;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The dock's block entity: links machines to its six sides, keeps them in the remote index and
 * holds each side's pending contents.
 */
public class PatternDockBlockEntity extends BlockEntity
        implements RemoteListener, CacheOwner {

    public static final int SIDES = 6;

    /** Block event id announcing work on a side. */
    public static final int EVENT_WORK = 1;

    private final DockSide[] sides = new DockSide[SIDES];
    /** Every linked machine across all sides, keyed by packed position. */
    private final Long2ObjectOpenHashMap<DockMachine> machineAt = new Long2ObjectOpenHashMap<>();

    private boolean batching;
    private boolean batchDirty;

    /** Registered as a network visitor while the dock is loaded on the server. */
    private final DockReturn returns = new DockReturn(this);

    /** Per-face objects set through {@link #setAe2Face}; {@code null} until the first one is set. */
    private Object @Nullable [] ae2Faces;

    /** Set once a dropped item carries the pending contents, so they are not dropped again. */
    private boolean dropExpected;

    /** Game time of the last work event sent. */
    private long lastWorkSent = Long.MIN_VALUE;

    /** Work events received on the server. */
    private int workEvents;
    /** Side of the last work event, {@code -1} before any. */
    private int lastWorkSide = -1;

    /** Client-side work state, created on first use. */
    @Nullable
    private DockWork work;

    /** Computed once: the block never moves. */
    @Nullable
    private AABB renderBox;

    private final GoneCheck gone = new GoneCheck(new GoneHost());

    public PatternDockBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PATTERN_DOCK.get(), pos, state);
    }

    public RouterTier tier() {
        return getBlockState().getValue(RouterBlock.TIER);
    }

    /**
     * The side must be in 0 to 5. The result is null while that side is unused.
     */
    public @Nullable DockSide side(int side) {
        return sides[side];
    }

    public @Nullable DockMachine machineAt(BlockPos pos) {
        return machineAt.get(pos.asLong());
    }

    @Nullable
    DockMachine machineAt(long pos) {
        return machineAt.get(pos);
    }

    public int machineCount() {
        return machineAt.size();
    }

    public int activeCount() {
        int active = 0;
        for (DockMachine machine : machineAt.values()) {
            if (machine.active()) {
                active++;
            }
        }
        return active;
    }

    /**
     * Runs {@code changes} and applies the resulting link changes once afterwards instead of
     * once per mutation.
     */
    public void batchChanges(Runnable changes) {
        // A nested call only runs its changes, so the outermost call applies the link changes
        // exactly once. The finally block clears the flag and applies pending changes even when
        // the changes throw, so a failed batch does not leave later links deferred forever.
        if (batching) {
            changes.run();
            return;
        }
        batching = true;
        try {
            changes.run();
        } finally {
            batching = false;
            if (batchDirty) {
                batchDirty = false;
                linksChanged();
            }
        }
    }

    /** Links a machine into a side, keeping one block kind per side. */
    public boolean link(int side, BlockPos pos, ResourceLocation block, int front) {
        // A position belongs to at most one side. A second link at the same position is refused
        // without changing anything.
        if (machineAt.containsKey(pos.asLong())) return false;
        DockSide s = sides[side];
        if (s == null) {
            s = new DockSide(side);
            sides[side] = s;
        }
        // The first machine fixes the side's block kind. Later machines of another kind are
        // refused.
        if (s.block() == null) {
            s.assignBlock(block);
        } else if (!s.block().equals(block)) {
            return false;
        }
        DockMachine machine = new DockMachine(side, pos, front);
        s.addMachine(machine);
        machineAt.put(pos.asLong(), machine);
        linksChanged();
        // Schedule a check that the new machine is really there.
        gone.suspect(pos);
        // Loose pending items may now go to the new machine.
        if (s.loose() != null) {
            DockPending.flushSoon(this, s, null);
        }
        return true;
    }

    /** Unlinks a machine; the side is cleared once it has no machines and keeps nothing pending. */
    public boolean unlink(int side, BlockPos pos) {
        DockSide s = sides[side];
        DockMachine machine = s == null ? null : s.removeMachine(pos);
        if (machine == null) return false;
        machine.discard();
        machineAt.remove(pos.asLong());
        // A side that still keeps pending contents survives with no machines, so those contents
        // are not lost. A cleared side drops its block kind, so the next link may choose a new
        // one.
        if (s.machines().isEmpty() && !s.keepsPending()) {
            s.assignBlock(null);
            sides[side] = null;
        } else if (s.loose() != null) {
            DockPending.flushSoon(this, s, null);
        }
        linksChanged();
        return true;
    }

    public DockReturn returns() {
        return returns;
    }

    /** The object set for a face; {@code null} if none was set. */
    @Nullable
    public Object ae2Face(int side) {
        return ae2Faces == null ? null : ae2Faces[side];
    }

    public void setAe2Face(int side, Object crafting) {
        // The array of SIDES entries is allocated only when the first face is set.
        if (ae2Faces == null) ae2Faces = new Object[SIDES];
        ae2Faces[side] = crafting;
    }

    /**
     * Refreshes the index after the dock's reach changed and, on the server, recomputes the
     * return rates and wakes every linked machine.
     */
    public void reachChanged() {
        refreshIndex();
        if (level == null || level.isClientSide) return;
        returns.refreshRates();
        wakeReturns();
    }

    private void wakeReturns() {
        for (DockMachine machine : machineAt.values()) {
            returns.wake(machine);
        }
    }

    public void saveChanged() {
        if (level != null) {
            level.blockEntityChanged(worldPosition);
        }
    }

    private void linksChanged() {
        if (batching) {
            // Inside a batch this only marks the dock dirty. batchChanges then saves and refreshes
            // the index once at the end.
            batchDirty = true;
        } else {
            saveChanged();
            refreshIndex();
        }
    }

    private void refreshIndex() {
        // Does nothing until the level is set on the server. A refresh during loading therefore
        // waits for onLoad, which calls this again.
        if (level == null || level.isClientSide || isRemoved()) return;
        RouterTier tier = tier();
        int radius = Config.dockRadius(tier);
        int maxMachines = Config.dockMaxMachines(tier);
        List<RemoteMachine> active = new ArrayList<>(Math.min(machineAt.size(), maxMachines));
        for (DockSide side : sides) {
            if (side == null) continue;
            int inside = 0;
            int busy = 0;
            for (DockMachine machine : side.machines()) {
                BlockPos pos = machine.pos();
                // The machine cap is filled in side order 0 to 5, then in each side's machine
                // order. A machine past the cap is inactive even when in range. Range is Chebyshev
                // distance: with radius 8, an offset of (8, -3, 5) has distance 8 and is inside,
                // while (9, 0, 0) is outside.
                boolean within = active.size() < maxMachines
                        && RangeRules.chebyshev(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
                        pos.getX(), pos.getY(), pos.getZ()) <= radius;
                machine.setActive(within);
                if (within) {
                    active.add(machine.remote());
                    inside++;
                    if (machine.pending() != null) busy++;
                }
            }
            side.setActiveMachines(inside, busy);
        }
        RemoteIndex.get().update(this, active);
        // Unlike the remote index, this receives every linked position, including machines outside
        // the range or past the cap.
        DockIndex.get().update(this, level, machineAt.keySet().toLongArray());
    }

    private void leave() {
        if (level == null || level.isClientSide) return;
        RemoteIndex.get().remove(this);
        DockIndex.get().remove(this);
        NetworkManager.get().removeVisitor(returns);
        returns.discard();
        for (DockMachine machine : machineAt.values()) {
            machine.discard();
        }
        gone.stop();
    }

    /**
     * Host for the vanished-machine checks: a linked machine stays while its block still matches
     * its side's block.
     */
    private final class GoneHost implements GoneCheck.Host {
        @Override
        public @Nullable Level goneLevel() {
            return level;
        }

        @Override
        public void allMachines(LongArrayList out) {
            out.addAll(machineAt.keySet());
        }

        @Override
        public boolean stays(BlockPos target, Block block) {
            DockMachine machine = machineAt.get(target.asLong());
            if (machine == null) {
                // Positions already unlinked count as staying, so they are not unlinked a second
                // time.
                return true; // Already unlinked.
            }
            DockSide dockSide = sides[machine.side()];
            if (dockSide == null || !dockSide.isSideBlock(block)) {
                return false;
            }
            // Watching is restored here whenever the block is confirmed, for example after
            // machineInvalidated cleared it.
            if (!machine.watched()) {
                machine.caches(PatternDockBlockEntity.this).watch();
                machine.setWatched(true);
            }
            return true;
        }

        @Override
        public void unlinkGone(LongArrayList positions) {
            // Batched so that unlinking many positions saves and refreshes the index once.
            batchChanges(() -> {
                for (int i = 0, n = positions.size(); i < n; i++) {
                    DockMachine machine = machineAt.get(positions.getLong(i));
                    if (machine != null) {
                        unlink(machine.side(), machine.pos());
                    }
                }
            });
        }
    }

    // MACHINE TARGETS

    /** Marks a machine changed, wakes it and flushes pending items that may now fit. */
    void machineChanged(DockMachine machine) {
        machine.markChanged();
        machine.wake();
        returns.wake(machine);
        DockSide dockSide = sides[machine.side()];
        if (dockSide == null) {
            return;
        }
        // Flush the machine's own pending items first, then the side's loose ones.
        if (machine.pending() != null) {
            DockPending.flushSoon(this, dockSide, machine);
        }
        if (dockSide.loose() != null) {
            DockPending.flushSoon(this, dockSide, null);
        }
    }

    /** Whether any side keeps pending contents. */
    public boolean hasPending() {
        for (DockSide side : sides) {
            if (side != null && side.keepsPending()) {
                return true;
            }
        }
        return false;
    }

    /** The dropped item already carries the pending contents. */
    void expectDrop() {
        dropExpected = true;
    }

    /** Drops the pending items into the world unless a dropped item already carries them. */
    void dropPendingWithoutItem() {
        if (dropExpected || level == null || level.isClientSide) {
            return;
        }
        for (DockSide side : sides) {
            if (side == null || !side.hasPending()) {
                continue;
            }
            for (DockPendingLot.Line<ItemStack> line : side.pendingTotal().items()) {
                int max = line.key().getMaxStackSize();
                // Splits each line into stacks of at most the item's max size. For example, 150
                // items with a max of 64 drop as 64, 64 and 22. The cast is within range because
                // the count never exceeds max.
                for (long left = line.amount(); left > 0; left -= max) {
                    Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(),
                            worldPosition.getZ(), line.key().copyWithCount((int) Math.min(left, max)));
                }
            }
        }
    }

    /**
     * Falls back to the built-in registries when there is no level yet.
     */
    private HolderLookup.Provider registries() {
        return level != null ? level.registryAccess()
                : RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        List<DockPendingContents.Side> pending = new ArrayList<>(0);
        for (DockSide side : sides) {
            // A side without a block kind is skipped, since restoring it needs that kind.
            if (side == null || !side.keepsPending() || side.block() == null) {
                continue;
            }
            pending.add(DockPendingContents.Side.of(
                    side.side(), side.block(), side.pendingTotal(), side.rawChemicals(), registries()));
        }
        if (!pending.isEmpty()) {
            components.set(ModDataComponents.PATTERN_DOCK_PENDING.get(),
                    new DockPendingContents(pending));
            // The item now carries the pending contents, so they are not dropped separately.
            dropExpected = true;
        }
    }

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        DockPendingContents contents = input.get(ModDataComponents.PATTERN_DOCK_PENDING.get());
        if (contents == null) {
            return;
        }
        for (DockPendingContents.Side saved : contents.sides()) {
            DockSide side = sides[saved.side()];
            if (side == null) {
                side = new DockSide(saved.side());
                sides[saved.side()] = side;
            }
            // A restored side adopts the saved block kind only when it has none yet.
            if (side.block() == null) {
                side.assignBlock(saved.block());
            } else if (!side.block().equals(saved.block()) || side.keepsPending()) {
                // A conflicting or already-restored side: keep what was recorded there first.
                continue;
            }
            // Restored as loose items; without a level the chemical tags stay raw.
            DockPendingLot lot = saved.lot();
            // With a level, tags that addChemicalTag hands back stay raw. Without a level, every
            // tag stays raw until onLoad reads them.
            if (level != null) {
                List<CompoundTag> raw = new ArrayList<>(0);
                for (CompoundTag tag : saved.chemicals()) {
                    lot.addChemicalTag(tag, level.registryAccess(), raw::add);
                }
                side.addLooseLot(lot, raw);
            } else {
                side.addLooseLot(lot, saved.chemicals());
            }
        }
    }

    // REMOTE LISTENER

    /**
     * A linked machine changed: updates its stored front from a known state, wakes it, and
     * schedules a check when it is unwatched or its block no longer matches the side.
     */
    @Override
    public void remoteMachineChanged(RemoteMachine remote, @Nullable BlockState state) {
        DockMachine machine = machineAt.get(remote.pos().asLong());
        if (machine == null) {
            return;
        }
        // The front is updated only from a known state, and never while NetworkManager is
        // visiting.
        if (state != null && !NetworkManager.visiting()) {
            int front = RemoteMachines.frontOf(state);
            if (front != machine.front()) {
                machine.setFront(front);
                saveChanged();
            }
        }
        machineChanged(machine);
        if (!machine.watched() || (state != null && !sides[machine.side()].isSideBlock(state.getBlock()))) {
            gone.suspect(machine.pos());
        }
    }

    @Override
    public void machineInvalidated(MachineCaches caches, ResourceType type, Direction face) {
        DockMachine machine = machineAt.get(caches.pos().asLong());
        // Ignores invalidations from a caches object that is no longer this machine's current one.
        if (machine == null || machine.cachesIfCreated() != caches) {
            return;
        }
        // Clearing the flag makes the next successful stays() check watch the new caches.
        machine.setWatched(false);
        machineChanged(machine);
        // The caches went away; check whether the machine is still there.
        gone.suspect(machine.pos());
    }

    @Override
    public @Nullable Level listenerLevel() {
        return level;
    }

    @Override
    public BlockPos listenerPos() {
        return worldPosition;
    }

    // ANIMATION EVENT

    /**
     * Sends a work block event for a side, as often as {@link DockWork#shouldSend} allows and
     * only where blocks tick.
     */
    public void signalWork(int side, long gameTime) {
        // Rate-limited through DockWork.shouldSend. lastWorkSent moves only when an event is
        // actually sent.
        if (level == null || level.isClientSide || !DockWork.shouldSend(gameTime, lastWorkSent)) {
            return;
        }
        // Skips positions where blocks do not tick, without updating lastWorkSent.
        if (!level.shouldTickBlocksAt(worldPosition)) {
            return;
        }
        lastWorkSent = gameTime;
        level.blockEvent(worldPosition, getBlockState().getBlock(), EVENT_WORK, side);
    }

    /** The {@link #signalWork} announcements received by this block entity. */
    public int workEvents() {
        return workEvents;
    }

    /** The side of the last {@link #signalWork} announcement, {@code -1} before any. */
    public int lastWorkSide() {
        return lastWorkSide;
    }

    /** The block's box, slightly inflated, for the renderer. */
    public AABB renderBox() {
        AABB box = renderBox;
        if (box == null) {
            // Inflating by 0.1 on every face gives a box 1.2 blocks wide.
            renderBox = box = new AABB(worldPosition).inflate(0.1);
        }
        return box;
    }

    /** The client's work state for the renderer, created on first use. */
    public DockWork work() {
        if (work == null) {
            work = new DockWork();
        }
        return work;
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        // The side parameter is bounds-checked, so a bad value never reaches the side arrays.
        // Other ids go to the superclass.
        if (id == EVENT_WORK && param >= 0 && param < SIDES) {
            if (level != null && level.isClientSide) {
                work().event(level.getGameTime(), param);
            } else {
                workEvents++;
                lastWorkSide = param;
            }
            return true;
        }
        return super.triggerEvent(id, param);
    }

    // CacheOwner lifecycle

    @Override
    public @Nullable Level ownerLevel() {
        return level;
    }

    @Override
    public boolean ownerRemoved() {
        return isRemoved();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        refreshIndex();
        // Raw chemical tags are read first, before rates are computed and machines are woken. The
        // vanished-machine check starts only if anything is linked.
        if (level != null && !level.isClientSide) {
            // Read the chemical tags kept raw now that the level's registries are available.
            for (DockSide side : sides) {
                if (side != null) side.readRawChemicals(level.registryAccess());
            }
            returns.refreshRates();
            NetworkManager.get().addVisitor(returns);
            wakeReturns();
            gone.start(!machineAt.isEmpty());
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Both chunk unload and removal leave the indexes and the network, and stop the checks.
        leave();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        leave();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag sidesTag = new ListTag();
        for (DockSide side : sides) {
            if (side != null) {
                sidesTag.add(side.save(registries));
            }
        }
        // No sides means no tag. Loading then reads an empty list and leaves every side empty.
        if (!sidesTag.isEmpty()) {
            tag.put("sides", sidesTag);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Old machines are discarded before the maps are replaced, so none stays registered.
        for (DockMachine machine : machineAt.values()) {
            machine.discard();
        }
        machineAt.clear();
        Arrays.fill(sides, null);
        ListTag sidesTag = tag.getList("sides", Tag.TAG_COMPOUND);
        for (int i = 0; i < sidesTag.size(); i++) {
            DockSide side = DockSide.load(sidesTag.getCompound(i), registries);
            // Of duplicate entries for one side, the first wins. For one position, the first side
            // loaded keeps it in the lookup.
            if (side != null && sides[side.side()] == null) {
                sides[side.side()] = side;
                for (DockMachine machine : side.machines()) {
                    machineAt.putIfAbsent(machine.pos().asLong(), machine);
                }
            }
        }
        refreshIndex();
    }
}
