// Stand-in for Refined Storage's controller and storage blocks: a controller runs the network, a storage block adds capacity.
package com.refinedmods.refinedstorage.standin;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Refined Storage uses separate controller and storage block classes; here one class covers both,
 * chosen by the flag.
 */
public class RsDeviceBlock extends BaseEntityBlock {
    private final boolean controller;
    private final long capacity;

    public RsDeviceBlock(boolean controller, long capacity, Properties properties) {
        super(properties);
        this.controller = controller;
        this.capacity = capacity;
    }

    public boolean controller() {
        return controller;
    }

    public long capacity() {
        return capacity;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(p -> new RsDeviceBlock(controller, capacity, p));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RsDeviceBlockEntity(pos, state);
    }
}
