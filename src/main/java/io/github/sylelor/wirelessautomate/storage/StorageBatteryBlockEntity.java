package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** The battery: one {@code long} of energy, served as {@link BulkEnergy} and as Forge Energy. */
public class StorageBatteryBlockEntity extends ScalarStorageBlockEntity {
    private final IEnergyStorage handler = new ScalarEnergy(store());

    public StorageBatteryBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BATTERY.get(), pos, state, "energy");
    }

    @Override
    protected StorageKind defaultKind() {
        return StorageKind.BATTERY;
    }

    public IEnergyStorage handler() {
        return handler;
    }
}
