// Stand-in for Refined Storage's AbstractNetworkNodeContainerBlockEntity: a block entity carrying one main network node.
package com.refinedmods.refinedstorage.common.api.support.network;

import java.util.Set;

import com.refinedmods.refinedstorage.api.network.node.NetworkNode;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractNetworkNodeContainerBlockEntity<T extends NetworkNode> extends BlockEntity {
    protected final T mainNode;
    private final InWorldNetworkNodeContainer container;

    protected AbstractNetworkNodeContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, T node) {
        super(type, pos, state);
        this.mainNode = node;
        this.container = () -> mainNode;
    }

    public NetworkNodeContainerProvider getContainerProvider() {
        return () -> Set.of(container);
    }
}
