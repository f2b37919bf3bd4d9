package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The Ars Nouveau Source tank: one {@code long} of Source, served as {@link BulkSource}. */
public class StorageSourceTankBlockEntity extends ScalarStorageBlockEntity {

    public StorageSourceTankBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SOURCE_TANK.get(), pos, state, "source");
    }

    @Override
    protected StorageKind defaultKind() {
        return StorageKind.SOURCE_TANK;
    }
}
