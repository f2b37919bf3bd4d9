package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** The battery: one {@code long} of energy, served as {@link BulkEnergy} and as Forge Energy. */
public class StorageBatteryBlockEntity extends StorageBlockEntity {
    private final ScalarStore store = new ScalarStore(this::contentsChanged, this::capacity, this);
    private final IEnergyStorage handler = new ScalarEnergy(store);

    public StorageBatteryBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BATTERY.get(), pos, state);
    }

    @Override
    protected StorageKind defaultKind() {
        return StorageKind.BATTERY;
    }

    public ScalarStore store() {
        return store;
    }

    public IEnergyStorage handler() {
        return handler;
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
        if (store.stored() > 0) tag.putLong("energy", store.stored());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        store.set(tag.getLong("energy"));
    }
}
