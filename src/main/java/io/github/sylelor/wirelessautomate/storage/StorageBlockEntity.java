package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * What every storage block shares: its kind and tier (from the block state), the capacity the
 * config gives them, the comparator signal, the I/O watch the signal screen leases, and the
 * once-per-tick neighbour notice. Breaking it with a drop parks the contents in
 * {@link StorageSavedData} and the item carries a {@link StorageContents} reference to them.
 */
public abstract class StorageBlockEntity extends BlockEntity {
    /** Set while this block waits in {@link StorageNeighbors}' queue. */
    boolean neighborsQueued;
    @Nullable private StorageWatch watch;
    /** The drop already carried the contents (or the upgrades) away; removal spills nothing. */
    boolean dropped;
    /** A contents reference read before the level was known. */
    @Nullable private UUID pendingContents;

    protected StorageBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The kind of the block this entity belongs to. */
    public StorageKind kind() {
        return getBlockState().getBlock() instanceof StorageBlock block ? block.kind() : defaultKind();
    }

    protected abstract StorageKind defaultKind();

    public RouterTier tier() {
        BlockState state = getBlockState();
        return state.hasProperty(RouterBlock.TIER) ? state.getValue(RouterBlock.TIER) : RouterTier.BASIC;
    }

    /** The configured capacity of this kind and tier; 0 or less is unbounded. */
    public long capacity() {
        return Config.storageCapacity(kind(), tier());
    }

    /** Everything held. */
    public abstract long total();

    /** Types held (1 for a non-empty scalar store). */
    protected abstract int types();

    /** Comparator output, 0..15. */
    public int signal() {
        return StorageMath.signal(total(), capacity());
    }

    public boolean isEmptyContents() {
        return total() <= 0;
    }

    // ---- watch ----

    /** The running watch, or null while nobody watches. */
    @Nullable
    public StorageWatch watch() {
        return watch;
    }

    public StorageWatch startWatch() {
        if (watch == null) watch = new StorageWatch();
        return watch;
    }

    public void stopWatch() {
        watch = null;
    }

    void inserted(@Nullable Object group, long amount) {
        if (watch != null) watch.inserted(group, amount);
    }

    void extracted(@Nullable Object group, long amount) {
        if (watch != null) watch.extracted(group, amount);
    }

    // ---- changes ----

    /** Every content change: saved later, and one neighbour notice at the end of the tick. */
    void contentsChanged() {
        if (level == null) return;
        level.blockEntityChanged(worldPosition);
        if (!level.isClientSide && !neighborsQueued && !isRemoved()) {
            neighborsQueued = true;
            StorageNeighbors.enqueue(this);
        }
    }

    /** The batched notice: comparators re-read and the attached router wakes. */
    public void flushNeighbors() {
        neighborsQueued = false;
        if (level == null || isRemoved()) return;
        level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
    }

    /** Server tick; the chest closes emptied slots and runs its compaction here. */
    void serverTick() {
        if (pendingContents != null) restoreContents(pendingContents);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (pendingContents != null) restoreContents(pendingContents);
    }

    // ---- contents as a tag (stash, drop) ----

    protected abstract ListTag contentsTag(HolderLookup.Provider registries);

    protected abstract void loadContentsTag(ListTag data, HolderLookup.Provider registries);

    /** The item this block drops: its tier, plus the contents reference and the kind's components. */
    ItemStack dropStack() {
        dropped = true;
        ItemStack stack = StorageBlockItem.withTier(getBlockState().getBlock().asItem(), tier());
        stack.applyComponents(collectComponents());
        MinecraftServer server = level == null ? null : level.getServer();
        if (!isEmptyContents() && server != null) {
            UUID id = UUID.randomUUID();
            StorageSavedData data = StorageSavedData.get(server);
            long now = server.overworld().getGameTime();
            data.put(id, kind(), tier(), contentsTag(level.registryAccess()), now);
            data.expire(now, StorageSavedData.DEFAULT_DAYS);
            stack.set(ModDataComponents.STORAGE_CONTENTS.get(), new StorageContents(id, types(), total()));
        }
        return stack;
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        StorageContents contents = input.get(ModDataComponents.STORAGE_CONTENTS.get());
        if (contents != null) {
            pendingContents = contents.id();
            if (level != null) restoreContents(contents.id());
        }
    }

    /** Takes the stashed contents back from the saved data (once: the entry leaves the stash). */
    private void restoreContents(UUID id) {
        if (level == null || level.isClientSide) return;
        MinecraftServer server = level.getServer();
        if (server == null) return;
        pendingContents = null;
        StorageSavedData data = StorageSavedData.get(server);
        StorageSavedData.Stored stored = data.contents().get(id);
        if (stored == null) return;
        if (stored.data() instanceof ListTag list) loadContentsTag(list, level.registryAccess());
        data.remove(id);
        contentsChanged();
    }
}
