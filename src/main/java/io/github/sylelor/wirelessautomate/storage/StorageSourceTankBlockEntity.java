package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.state.BlockState;

/** The Ars Nouveau Source tank: one {@code long} of Source, served as {@link BulkSource}. */
public class StorageSourceTankBlockEntity extends StorageBlockEntity {
    private final ScalarStore store = new ScalarStore(this::contentsChanged, this::capacity, this);

    public StorageSourceTankBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SOURCE_TANK.get(), pos, state);
    }

    @Override
    protected StorageKind defaultKind() {
        return StorageKind.SOURCE_TANK;
    }

    public ScalarStore store() {
        return store;
    }

    @Override
    public long total() {
        return store.stored();
    }

    @Override
    protected int types() {
        return store.stored() > 0 ? 1 : 0;
    }

    @Override
    protected ListTag contentsTag(HolderLookup.Provider registries) {
        return ScalarEnergy.amountTag(store.stored());
    }

    @Override
    protected void loadContentsTag(ListTag data, HolderLookup.Provider registries) {
        store.set(data.getCompound(0).getLong("count"));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (store.stored() > 0) tag.putLong("source", store.stored());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        store.set(tag.getLong("source"));
    }
}
